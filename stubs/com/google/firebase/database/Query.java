// Stand-in for Firebase Realtime Database's Query: a location in the in-memory tree, optionally
// ordered by a child and limited, for running the app under Robolectric.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final String path;
    final String orderBy;
    final int limit;

    Query(FirebaseDatabase db, String path, String orderBy, int limit) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, limit);
    }

    public Query limitToFirst(int limit) {
        return new Query(db, path, orderBy, limit);
    }

    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(this, listener, null);
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        db.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot());
            }
        });
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(this, null, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(listener);
    }

    /** The current data this query sees: the node, cut to the first limit children in query order. */
    DataSnapshot snapshot() {
        Object value = FirebaseDatabase.get(db.root, path);
        if (limit > 0 && value instanceof Map) {
            Map<?, ?> all = (Map<?, ?>) value;
            List<String> keys = DataSnapshot.sortedKeys(all, orderBy);
            Map<String, Object> kept = new HashMap<>();
            for (String k : keys.subList(0, Math.min(limit, keys.size()))) {
                kept.put(k, all.get(k));
            }
            value = kept.isEmpty() ? null : kept;
        }
        return new DataSnapshot(new DatabaseReference(db, path), value, orderBy);
    }
}
