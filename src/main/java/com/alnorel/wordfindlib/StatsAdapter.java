/*
 * Binds ProfileEntry items, each a name and a detail text, into stats_item rows of a ListView. A
 * row is inflated only when no recycled one is passed; its two views are kept in a holder set as
 * the row's tag, and both texts are rewritten for every position. Fonts come from the application
 * context, which must be a GameApplication.
 */
package com.alnorel.wordfindlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class StatsAdapter extends ArrayAdapter {

    private Context context;
    private List<ProfileEntry> entries;
    private int[] colors = new int[]{0x30FFFFFF, 0x30D9D9D9};

    @Override
    public Object getItem(int i) {
        return getStat(i);
    }

    public StatsAdapter(Context context, int itemResourceId, List objects) {
        super(context, itemResourceId, objects);
        this.context = context;
        this.entries = objects;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView gets zero rows instead of a
        // NullPointerException.
        return entries != null ? entries.size() : 0;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, as List.get does.
     */
    public ProfileEntry getStat(int position) {
        return entries.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StatsHolder holder;

        ProfileEntry item = getStat(position);
        View row = convertView;
        if (row == null) {
            holder = new StatsHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.stats_item, parent, false);
            holder.nameView = (TextView) row.findViewById(R.id.stat_name);
            holder.detailView = (TextView) row.findViewById(R.id.stat_detail);

            // The tag holds the same holder object, so setting the fonts after the tag still
            // reaches the recycled row.
            row.setTag(holder);
            holder.nameView.setTypeface(((GameApplication) context.getApplicationContext()).getSemiBoldTypeface());
            holder.detailView.setTypeface(((GameApplication) context.getApplicationContext()).getSemiBoldTypeface());
        } else {
            holder = (StatsHolder) row.getTag();
        }

        holder.nameView.setText(item.getName());
        holder.detailView.setText(item.getDetail());

        return row;
    }

    /**
     * Holds the two child views looked up once per inflated row.
     */
    private final class StatsHolder {
        public TextView nameView;
        public TextView detailView;
    }
}
