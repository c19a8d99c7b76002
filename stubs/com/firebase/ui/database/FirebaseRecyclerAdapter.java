// Stand-in for FirebaseUI's FirebaseRecyclerAdapter: a RecyclerView adapter over a query's
// children, kept in step while listening, for running the app under Robolectric.
package com.firebase.ui.database;

import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final FirebaseRecyclerOptions<T> options;
    private List<DataSnapshot> snapshots = new ArrayList<>();
    /** The parsed model of each snapshot; kept while its child's data is unchanged. */
    private List<T> models = new ArrayList<>();
    private boolean listening;

    private final ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot data) {
            Map<String, Integer> oldIndex = new HashMap<>();
            for (int i = 0; i < snapshots.size(); i++) {
                oldIndex.put(snapshots.get(i).getKey(), i);
            }
            List<DataSnapshot> newSnapshots = new ArrayList<>();
            List<T> newModels = new ArrayList<>();
            for (DataSnapshot child : data.getChildren()) {
                Integer i = oldIndex.get(child.getKey());
                boolean same = i != null && Objects.equals(snapshots.get(i).getValue(), child.getValue());
                newSnapshots.add(child);
                newModels.add(same ? models.get(i) : child.getValue(options.modelClass));
            }
            snapshots = newSnapshots;
            models = newModels;
            // Every update redraws the whole list here, whereas FirebaseUI's adapter reports
            // single inserts, changes, moves and removals and then calls onDataChanged.
            notifyDataSetChanged();
        }

        // A cancelled query is dropped silently here; FirebaseUI passes the error to the adapter's
        // onError.
        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        if (!listening) {
            listening = true;
            options.query.addValueEventListener(listener);
        }
    }

    public void stopListening() {
        listening = false;
        options.query.removeEventListener(listener);
        snapshots = new ArrayList<>();
        models = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    public T getItem(int position) {
        return models.get(position);
    }

    public DatabaseReference getRef(int position) {
        return snapshots.get(position).getRef();
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);
}
