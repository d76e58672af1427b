/*
 * Plain list adapter that inflates word_item only when no row is recycled and sets the semi-bold
 * typeface only then, since a recycled row keeps it; the text is set on every bind.
 */
package com.alnorel.wordfindlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** Shows the round's words, one per row of word_item. */
public class WordListAdapter extends ArrayAdapter<String> {

    public WordListAdapter(Context context, int itemResourceId, List<String> words) {
        super(context, itemResourceId, words);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // The TextView is looked up again on every bind, as no holder is kept.
            row = LayoutInflater.from(getContext()).inflate(R.layout.word_item, parent, false);
            ((TextView) row.findViewById(R.id.word_text)).setTypeface(((GameApplication) getContext().getApplicationContext()).getSemiBoldTypeface());
        }
        ((TextView) row.findViewById(R.id.word_text)).setText(getItem(position));
        return row;
    }
}
