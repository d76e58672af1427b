/*
 * Binds RankedEntry items into stat_detail_item rows of a ListView, showing each one's name,
 * value, rank and badge. A row is inflated only when no recycled one is passed; its four views are
 * kept in a holder set as the row's tag, and all four texts are rewritten for every position.
 * Fonts come from the application context, which must be a GameApplication.
 */
package com.alnorel.wordfindlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class StatDetailAdapter extends ArrayAdapter {

    private Context context;
    private List<RankedEntry> entries;
    private int[] colors = new int[]{0x30FFFFFF, 0x30D9D9D9};

    @Override
    public Object getItem(int i) {
        return getStat(i);
    }

    public StatDetailAdapter(Context context, int itemResourceId, List objects) {
        super(context, itemResourceId, objects);
        this.context = context;
        this.entries = objects;
    }

    @Override
    public int getCount() {
        // With no null check here, a null list throws NullPointerException as soon as the ListView
        // asks for the count.
        return entries.size();
    }

    public RankedEntry getStat(int position) {
        return entries.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StatDetailHolder holder;

        RankedEntry item = getStat(position);
        View row = convertView;
        if (row == null) {
            holder = new StatDetailHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            // The row layout is fixed here; the itemResourceId given to the constructor only
            // reaches the ArrayAdapter superclass.
            row = inflater.inflate(R.layout.stat_detail_item, parent, false);
            holder.nameView = (TextView) row.findViewById(R.id.stat_name);
            holder.valueView = (TextView) row.findViewById(R.id.stat_value);
            holder.posView = (TextView) row.findViewById(R.id.pos);
            holder.badgeView = (TextView) row.findViewById(R.id.badge);
            holder.nameView.setTypeface(((GameApplication) context.getApplicationContext()).getRegularTypeface());
            holder.valueView.setTypeface(((GameApplication) context.getApplicationContext()).getRegularTypeface());
            holder.badgeView.setTypeface(((GameApplication) context.getApplicationContext()).getSemiBoldTypeface());
            holder.posView.setTypeface(((GameApplication) context.getApplicationContext()).getSemiBoldTypeface());
            row.setTag(holder);
        } else {
            holder = (StatDetailHolder) row.getTag();
        }

        holder.nameView.setText(item.getName());
        holder.valueView.setText(item.getValue());
        // Only the rank is turned into text by concatenation; the name, value and badge go
        // straight to setText.
        holder.posView.setText(""+ item.getRank());
        holder.badgeView.setText(item.getBadge());

        return row;
    }

    /**
     * Holds the four child views looked up once per inflated row, so recycled rows skip
     * findViewById.
     */
    private final class StatDetailHolder {
        public TextView nameView;
        public TextView valueView;
        public TextView posView;
        public TextView badgeView;
    }
}
