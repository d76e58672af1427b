/*
 * Binds each WordCount to a listitem row and caches the row's two TextViews in a ViewHolder stored
 * as the view's tag. This way findViewById and the typeface lookups run only when a row is first
 * inflated, and recycled rows are just refilled.
 */
package com.alnorel.wordfindlib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows WordCount rows as the word length and "found/count". The adapter keeps its own copy of
 * the list, so clear() empties only the copy; the WordCount objects are shared, so
 * notifyDataSetChanged shows their new found counts. Rows are inflated through the owner
 * activity while there is one.
 */
public class WordCountAdapter extends ArrayAdapter<WordCount> {

    private Activity owner;

    public WordCountAdapter(Activity activity, int itemResourceId, List<WordCount> items) {
        // The base adapter holds the application context, not the activity, plus a copy of items;
        // owner is the only reference to the activity, and setOwner(null) drops it.
        super(activity.getApplicationContext(), itemResourceId, new ArrayList<WordCount>(items));
        this.owner = activity;
    }

    public void setOwner(Activity owner) {
        this.owner = owner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        WordCount item = getItem(position);
        View row = convertView;
        if (row == null) {
            // Inflating with the activity's context gives rows its theme; after setOwner(null) the
            // application context is used.
            Context context = owner != null ? owner : getContext();
            row = LayoutInflater.from(context).inflate(R.layout.listitem, parent, false);
            holder = new ViewHolder();
            holder.lengthView = (TextView) row.findViewById(R.id.word_length);
            holder.countView = (TextView) row.findViewById(R.id.word_count);
            holder.lengthView.setTypeface(((GameApplication) getContext().getApplicationContext()).getSemiBoldTypeface());
            holder.countView.setTypeface(((GameApplication) getContext().getApplicationContext()).getSemiBoldTypeface());
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Prefixed with "" to make a String: setText(int) would treat the length as a string
        // resource id.
        holder.lengthView.setText("" + item.getLength());
        holder.countView.setText(item.getFound() + "/" + item.getCount());

        return row;
    }

    private final class ViewHolder {
        public TextView lengthView;
        public TextView countView;
    }
}
