package com.velrilix.ipsum;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Suggestions for an AutoCompleteTextView: the items that match what is typed, then always a last
 * row with the footer text, which calls the OnFooterClickListener when chosen.
 */
public class CustomAutoCompleteAdapter extends ArrayAdapter<String> {

    public interface OnFooterClickListener {
        void onFooterClicked();
    }

    private final String footer;
    private OnFooterClickListener onFooterClickListener;

    public CustomAutoCompleteAdapter(Context context, int resource, String[] items, String footer) {
        super(context, resource, items);
        this.footer = footer;
    }

    public void setOnFooterClickListener(OnFooterClickListener onFooterClickListener) {
        this.onFooterClickListener = onFooterClickListener;
    }

    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public String getItem(int position) {
        return position < super.getCount() ? super.getItem(position) : footer;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (position < super.getCount()) {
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
