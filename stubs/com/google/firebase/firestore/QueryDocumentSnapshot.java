// Stand-in for Cloud Firestore's QueryDocumentSnapshot: one document's id and a copy of its fields.
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class QueryDocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    // Fills the public fields named like the document's fields; numbers are converted to the field's type.
    public <T> T toObject(Class<T> type) {
        try {
            T object = type.getDeclaredConstructor().newInstance();
            // Only public fields are set, not setters as the real mapper also uses, and intValue
            // truncates an out-of-range number where the real mapper throws.
            for (Field f : type.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !data.containsKey(f.getName())) {
                    continue;
                }
                Object v = data.get(f.getName());
                Class<?> t = f.getType();
                if (v instanceof Number) {
                    Number n = (Number) v;
                    if (t == Integer.class || t == int.class) {
                        v = n.intValue();
                    } else if (t == Long.class || t == long.class) {
                        v = n.longValue();
                    } else if (t == Double.class || t == double.class) {
                        v = n.doubleValue();
                    }
                }
                if (v != null || !t.isPrimitive()) {
                    f.set(object, v);
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not map document " + id + " to " + type.getName(), e);
        }
    }
}
