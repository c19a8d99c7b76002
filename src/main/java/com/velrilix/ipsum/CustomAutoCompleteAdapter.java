/*
 * Serves autocomplete suggestions plus one extra row at the end that shows the footer text and
 * calls the registered listener when tapped. The full list stays in items, while the parent
 * ArrayAdapter holds a separate mutable copy that each filter pass clears and refills with the
 * matches. getCount and getItem both count one position past the parent's rows, and that position
 * is the footer.
 */
package com.velrilix.ipsum;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Suggestions for an AutoCompleteTextView: the items that match what is typed, then always a last
 * row with the footer text, which calls the OnFooterClickListener when chosen.
 */
public class CustomAutoCompleteAdapter extends ArrayAdapter<String> {

    public interface OnFooterClickListener {
        void onFooterClicked();
    }

    private final List<String> items;
    private final String footer;
    private OnFooterClickListener onFooterClickListener;

    public CustomAutoCompleteAdapter(Context context, int resource, String[] items, String footer) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the
        // clear and addAll in publishResults would throw on it.
        super(context, resource, new ArrayList<>(Arrays.asList(items)));
        this.items = Arrays.asList(items);
        this.footer = footer;
    }

    public void setOnFooterClickListener(OnFooterClickListener onFooterClickListener) {
        this.onFooterClickListener = onFooterClickListener;
    }

    @Override
    public int getCount() {
        // With 3 matching items the count is 4 and position 3 is the footer.
        return super.getCount() + 1;
    }

    @Override
    public String getItem(int position) {
        return position < super.getCount() ? super.getItem(position) : footer;
    }

    // Matches the items whose text or one of its words starts with what is typed. The footer row
    // counts as a match, so the list also opens when no item matches.
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null or empty prefix matches every item, since every string starts with the
                // empty string. Example: typing "ken" matches "Africa | Kenya" through " ken", but
                // not "Token".
                String prefix = constraint == null ? "" : constraint.toString().toLowerCase();
                List<String> matches = new ArrayList<>();
                for (String item : items) {
                    String text = item.toLowerCase();
                    if (text.startsWith(prefix) || text.contains(" " + prefix)) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size() + 1;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Notifications are off during clear and addAll so the list redraws once, at
                // notifyDataSetChanged, which also turns them back on.
                setNotifyOnChange(false);
                clear();
                addAll((List<String>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (position < super.getCount()) {
            // setOnClickListener makes a view clickable, so a recycled footer view is reset here;
            // item rows stay non-clickable and their taps reach the list's own selection.
            view.setClickable(false);
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onFooterClickListener != null) {
                        onFooterClickListener.onFooterClicked();
                    }
                }
            });
        }
        return view;
    }
}
