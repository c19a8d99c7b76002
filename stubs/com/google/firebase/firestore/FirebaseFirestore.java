// Stand-in for Cloud Firestore's FirebaseFirestore: one in-memory store per process, for running the app under Robolectric.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static Object app;
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Watch> watches = new ArrayList<>();

    public static synchronized FirebaseFirestore getInstance() {
        // One instance per app process: under Robolectric each test starts a new Application.
        if (instance == null || app != ActivityThread.currentApplication()) {
            app = ActivityThread.currentApplication();
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(name);
    }

    static Object norm(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }

    // Copies of the documents the query matches, ordered by id.
    private synchronized Map<String, Map<String, Object>> matching(Query query) {
        Map<String, Map<String, Object>> result = new TreeMap<>();
        TreeMap<String, Map<String, Object>> docs = collections.get(query.collection);
        if (docs != null) {
            for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
                if (query.matches(e.getValue())) {
                    result.put(e.getKey(), new HashMap<>(e.getValue()));
                }
            }
        }
        return result;
    }

    private static QuerySnapshot snapshot(Map<String, Map<String, Object>> docs) {
        List<QueryDocumentSnapshot> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
            list.add(new QueryDocumentSnapshot(e.getKey(), e.getValue()));
        }
        return new QuerySnapshot(list);
    }

    QuerySnapshot run(Query query) {
        return snapshot(matching(query));
    }

    synchronized void write(String collection, String id, Map<String, Object> values, boolean merge) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collection);
        if (docs == null) {
            docs = new TreeMap<>();
            collections.put(collection, docs);
        }
        // Merge replaces only top-level fields, so a nested map written with merge overwrites the
        // stored one whole, while the real merge combines nested maps.
        Map<String, Object> doc = merge && docs.containsKey(id) ? docs.get(id) : new HashMap<String, Object>();
        Date now = new Date();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // Any FieldValue becomes the local write time; the real client takes the time from the
            // server.
            doc.put(e.getKey(), e.getValue() instanceof FieldValue ? now : norm(e.getValue()));
        }
        docs.put(id, doc);
        for (Watch w : new ArrayList<>(watches)) {
            w.check();
        }
    }

    synchronized ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        Watch w = new Watch(query, listener);
        watches.add(w);
        w.check();
        return w;
    }

    // A snapshot listener: posts to the main thread when its matching documents differ from the last ones sent.
    private class Watch implements ListenerRegistration {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        Map<String, Map<String, Object>> last;
        volatile boolean removed;

        Watch(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        void check() {
            Map<String, Map<String, Object>> docs = matching(query);
            if (docs.equals(last)) {
                return;
            }
            last = docs;
            final QuerySnapshot snapshot = snapshot(docs);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!removed) {
                        listener.onEvent(snapshot, null);
                    }
                }
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.this) {
                watches.remove(this);
            }
        }
    }
}
