// Stand-in for Cloud Firestore's Query: chained equality filters over one in-memory collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final String collection;
    private final List<Object[]> filters;

    Query(String collection, List<Object[]> filters) {
        this.collection = collection;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, FirebaseFirestore.norm(value)});
        return new Query(collection, more);
    }

    boolean matches(Map<String, Object> doc) {
        for (Object[] f : filters) {
            // Numbers must match in type here, so a stored Long 1 does not match 1.0, though
            // Firestore compares them by value.
            if (!doc.containsKey(f[0]) || !Objects.equals(doc.get(f[0]), f[1])) {
                return false;
            }
        }
        return true;
    }

    public Task<QuerySnapshot> get() {
        TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        source.setResult(FirebaseFirestore.getInstance().run(this));
        return source.getTask();
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return FirebaseFirestore.getInstance().listen(this, listener);
    }
}
