// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable view of part of the
// in-memory tree, with field-name mapping to model classes, for running the app under Robolectric.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps one node of the tree (nested Maps with String, Boolean or Number leaves) together with its
 * reference. getChildren sorts the keys by the query's ordering child, then by key. getValue
 * copies maps, and getValue(Class) turns them into model classes through convert and toObject.
 */
public class DataSnapshot {
    final DatabaseReference ref;
    final Object value;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object value, String orderBy) {
        this.ref = ref;
        this.value = value;
        this.orderBy = orderBy;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.get(value, FirebaseDatabase.join("", path)), null);
    }

    /** Children in query order: by the ordering child's value (then key), or by key. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) value;
            for (String k : sortedKeys(m, orderBy)) {
                children.add(new DataSnapshot(ref.child(k), m.get(k), null));
            }
        }
        return children;
    }

    public Object getValue() {
        return copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return convert(value, valueType);
    }

    static List<String> sortedKeys(final Map<?, ?> m, final String orderBy) {
        List<String> keys = new ArrayList<>();
        for (Object k : m.keySet()) {
            keys.add((String) k);
        }
        keys.sort((a, b) -> {
            int c = orderBy == null ? 0 : compareValues(FirebaseDatabase.get(m.get(a), orderBy), FirebaseDatabase.get(m.get(b), orderBy));
            return c != 0 ? c : compareKeys(a, b);
        });
        return keys;
    }

    /** Missing first, then false, true, numbers ascending, strings, then maps. */
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null) {
            return c;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    /** Keys that are 32-bit integers come first, numerically; the rest as strings. */
    private static int compareKeys(String a, String b) {
        Integer x = asInt(a);
        Integer y = asInt(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        try {
            return key.matches("-?(0|[1-9][0-9]*)") ? Integer.valueOf(key) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object copy(Object v) {
        if (!(v instanceof Map)) {
            return v;
        }
        Map<String, Object> m = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
            m.put((String) e.getKey(), copy(e.getValue()));
        }
        return m;
    }

    /** Converts a tree value to the class: Long to int/Integer/long, maps copied, POJOs filled by field name. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object v, Class<T> type) {
        if (v == null) {
            return null;
        }
        Object r;
        if (type == Object.class || (type == Map.class && v instanceof Map)) {
            r = copy(v);
        } else if (v instanceof Number && (type == Integer.class || type == int.class)) {
            r = ((Number) v).intValue();
        } else if (v instanceof Number && (type == Long.class || type == long.class)) {
            r = ((Number) v).longValue();
        } else if (v instanceof Number && (type == Double.class || type == double.class)) {
            r = ((Number) v).doubleValue();
        } else if ((v instanceof Boolean && (type == Boolean.class || type == boolean.class))
                || (v instanceof String && type == String.class)) {
            r = v;
        } else if (v instanceof Map && !type.isPrimitive() && !type.getName().startsWith("java.")) {
            r = toObject((Map<?, ?>) v, type);
        } else {
            throw new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + type.getName());
        }
        return (T) r;
    }

    private static <T> T toObject(Map<?, ?> m, Class<T> type) {
        try {
            T o = type.getDeclaredConstructor().newInstance();
            // Only public fields are filled here; Firebase's own mapper also uses public getters
            // and setters, which this stub ignores.
            for (Field f : type.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class) && m.containsKey(f.getName())) {
                    f.set(o, convert(m.get(f.getName()), f.getType()));
                }
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot map to " + type.getName(), e);
        }
    }
}
