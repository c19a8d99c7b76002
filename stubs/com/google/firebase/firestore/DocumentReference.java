// Stand-in for Cloud Firestore's DocumentReference: writes a document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public class DocumentReference {
    private final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public Task<Void> set(Map<String, Object> data) {
        return set(data, null);
    }

    // With SetOptions.merge() only the given fields change; otherwise the document is replaced.
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        FirebaseFirestore.getInstance().write(collection, id, data, options != null);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
