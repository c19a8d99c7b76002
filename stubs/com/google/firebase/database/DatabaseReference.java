// Stand-in for Firebase Realtime Database's DatabaseReference: reads and writes the in-memory tree,
// for running the app under Robolectric.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, 0);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, FirebaseDatabase.join(this.path, path));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public Task<Void> setValue(Object value) {
        return updateChildren(Collections.singletonMap("", value));
    }

    /** Writes each value at its path (relative to this one) as one change; null deletes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        long now = System.currentTimeMillis();
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(FirebaseDatabase.join(path, e.getKey()), FirebaseDatabase.normalize(e.getValue(), now));
        }
        db.write(writes);
        return Tasks.forResult(null);
    }

    /** Runs the handler on the main looper with the current value, commits, then calls onComplete. */
    public void runTransaction(final Transaction.Handler handler) {
        db.post(new Runnable() {
            @Override
            public void run() {
                MutableData data = new MutableData(FirebaseDatabase.get(db.root, path));
                Transaction.Result result = handler.doTransaction(data);
                final boolean committed = result.data != null;
                if (committed) {
                    db.write(Collections.singletonMap(path, result.data.value));
                }
                final DataSnapshot snapshot = new DataSnapshot(DatabaseReference.this, FirebaseDatabase.get(db.root, path), null);
                db.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onComplete(null, committed, snapshot);
                    }
                });
            }
        });
    }
}
