// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory JSON tree per process,
// for running the app under Robolectric. Listeners are called on the main looper.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;
    private static Object app;

    /** The tree: nested Map<String, Object> with String, Long, Double and Boolean leaves; null when empty. */
    Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private long pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        // One instance per app process: under Robolectric each test starts a new Application.
        if (instance == null || app != ActivityThread.currentApplication()) {
            app = ActivityThread.currentApplication();
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    private FirebaseDatabase() {
        // The tree is seeded from a local JSON file when one exists, whereas the real client
        // starts with no local data and loads it from the server.
        File seed = new File("stubs/database.json");
        if (seed.exists()) {
            try {
                String json = new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8);
                root = normalize(fromJson(new JSONObject(json)), 0);
            } catch (Exception e) {
                throw new DatabaseException("Cannot read " + seed, e);
            }
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized String pushKey() {
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCount++;
        // The first 8 characters encode the time as real push IDs do, but the last 12 come from a
        // per-process counter instead of the random characters the real client uses.
        return encode(lastPushTime, 8) + encode(pushCount, 12);
    }

    private static String encode(long value, int width) {
        char[] chars = new char[width];
        for (int i = width - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value & 63));
            value >>>= 6;
        }
        return new String(chars);
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Applies all writes (absolute path -> normalized value, null deletes) as one change. */
    synchronized void write(Map<String, Object> writes) {
        for (Map.Entry<String, Object> e : writes.entrySet()) {
            root = put(root, segments(e.getKey()), 0, e.getValue());
        }
        for (Registration r : new ArrayList<>(registrations)) {
            r.update();
        }
    }

    synchronized void register(Query query, ValueEventListener value, ChildEventListener child) {
        Registration r = new Registration(query, value, child);
        registrations.add(r);
        r.update();
    }

    synchronized void unregister(Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.value == listener || r.child == listener) {
                it.remove();
            }
        }
    }

    private synchronized boolean active(Registration r) {
        return registrations.contains(r);
    }

    /** One listener on one query; remembers what it was last told so that only changes are sent. */
    private class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        DataSnapshot last;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }

        void update() {
            final DataSnapshot before = last;
            final DataSnapshot now = query.snapshot();
            if (before != null && Objects.equals(before.value, now.value)) {
                return;
            }
            last = now;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!active(Registration.this)) {
                        return;
                    }
                    // onCancelled is never called here, whereas the real client calls it when the
                    // server refuses the read.
                    if (value != null) {
                        value.onDataChange(now);
                    } else {
                        childEvents(before, now);
                    }
                }
            });
        }

        private void childEvents(DataSnapshot before, DataSnapshot now) {
            Map<?, ?> old = before != null && before.value instanceof Map ? (Map<?, ?>) before.value : Collections.emptyMap();
            Map<?, ?> cur = now.value instanceof Map ? (Map<?, ?>) now.value : Collections.emptyMap();
            if (before != null) {
                for (DataSnapshot c : before.getChildren()) {
                    if (!cur.containsKey(c.getKey())) {
                        child.onChildRemoved(c);
                    }
                }
            }
            String previous = null;
            // onChildMoved is never sent, even with orderByChild, unlike the real client.
            for (DataSnapshot c : now.getChildren()) {
                if (!old.containsKey(c.getKey())) {
                    child.onChildAdded(c, previous);
                } else if (!old.get(c.getKey()).equals(c.value)) {
                    child.onChildChanged(c, previous);
                }
                previous = c.getKey();
            }
        }
    }

    // ---- tree helpers ----

    static String join(String base, String path) {
        StringBuilder b = new StringBuilder(base);
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                b.append(b.length() > 0 ? "/" : "").append(s);
            }
        }
        return b.toString();
    }

    private static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static Object get(Object node, String path) {
        for (String s : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        }
        return node;
    }

    /** Returns a copy of node with value at segs[i..]; maps on the path are copied, empty ones dropped. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(copy.get(segs[i]), segs, i + 1, value);
        if (child == null) {
            copy.remove(segs[i]);
        } else {
            copy.put(segs[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** Turns a written value into tree form: ints to Long, maps/lists/POJOs (public fields) to maps. */
    static Object normalize(Object v, long now) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long) {
            return v;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        Map<String, Object> m = new HashMap<>();
        if (v instanceof Map) {
            if (v.equals(ServerValue.TIMESTAMP)) {
                // ServerValue.TIMESTAMP becomes this device's clock time, where the real database
                // substitutes the server's time.
                return now;
            }
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                putChild(m, String.valueOf(e.getKey()), normalize(e.getValue(), now));
            }
        } else if (v instanceof List) {
            int i = 0;
            for (Object o : (List<?>) v) {
                putChild(m, String.valueOf(i++), normalize(o, now));
            }
        } else {
            // Only public fields are read; the real mapper also reads bean getters.
            for (Field f : v.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class)) {
                    try {
                        putChild(m, f.getName(), normalize(f.get(v), now));
                    } catch (IllegalAccessException e) {
                        throw new DatabaseException("Cannot read field " + f, e);
                    }
                }
            }
        }
        return m.isEmpty() ? null : m;
    }

    private static void putChild(Map<String, Object> m, String key, Object value) {
        if (value != null) {
            m.put(key, value);
        }
    }

    private static Object fromJson(Object j) throws Exception {
        if (j instanceof JSONObject) {
            JSONObject o = (JSONObject) j;
            Map<String, Object> m = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromJson(o.get(k)));
            }
            return m;
        }
        if (j instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) j).length(); i++) {
                l.add(fromJson(((JSONArray) j).get(i)));
            }
            return l;
        }
        return j == JSONObject.NULL ? null : j;
    }
}
