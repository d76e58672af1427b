package com.alnorel.wordfindlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Shows WordDetail rows in list_item_score. The position is the rank, the total points are the
 * info, and the level is the badge. The max-point word, its points and the word count form the
 * max-word line, and the country names the flag drawable.
 */
public class ScoreAdapter extends ArrayAdapter {

    private Context context;
    private List<WordDetail> entries;
    private int[] colors = new int[]{0x30FFFFFF, 0x30D9D9D9};

    @Override
    public Object getItem(int i) {
        return getEntry(i);
    }

    public ScoreAdapter(Context context, int itemResourceId, List objects) {
        super(context, itemResourceId, objects);
        this.context = context;
        this.entries = objects;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return entries != null ? entries.size() : 0;
    }

    public WordDetail getEntry(int position) {
        return entries.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScoreRowHolder holder;

        WordDetail item = getEntry(position);
        View row = convertView;
        if (row == null) {
            holder = new ScoreRowHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.list_item_score, parent, false);
            holder.rankView = (TextView) row.findViewById(R.id.score_rank);
            holder.nameView = (TextView) row.findViewById(R.id.player_name);
            holder.infoView = (TextView) row.findViewById(R.id.score_info);
            holder.badgeView = (TextView) row.findViewById(R.id.badge);
            holder.colorView = row.findViewById(R.id.color);
            holder.maxWordView = (TextView) row.findViewById(R.id.maxWord);
            holder.flagView = (ImageView) row.findViewById(R.id.country);

            // Typefaces are set once per inflated row, and recycled rows keep them.
            holder.maxWordView.setTypeface(((GameApplication) context.getApplicationContext()).getRegularTypeface());
            holder.infoView.setTypeface(((GameApplication) context.getApplicationContext()).getSemiBoldTypeface());
            holder.rankView.setTypeface(((GameApplication) context.getApplicationContext()).getSemiBoldTypeface());
            row.setTag(holder);
        } else {
            holder = (ScoreRowHolder) row.getTag();
        }

        // The adapter's context must be the GameApplication object itself. WordGameResult passes
        // getApplicationContext().
        GameApplication app = (GameApplication) context;

        holder.nameView.setText(item.getUserName());

        // The player's own row is lit; a recycled row loses the light.
        if (app.getPlayerProfile().getNick().equals(item.getUserName())) {
            holder.nameView.setBackgroundColor(0xFFFFFCCF);
        } else {
            holder.nameView.setBackgroundColor(0);
        }

        holder.rankView.setText("" + (item.getPosition()) );
        holder.infoView.setText("" + item.getTotalPoints());
        holder.badgeView.setText("" + item.getLevel());

        String maxWord = "";

        if (item.getMaxPointWord() != null) {
            if (item.getMaxPointWord().length() > 0) {
                // With a non-empty max-point word the line reads "word (points) · N count".
                // Otherwise it reads only "N count".
                maxWord = item.getMaxPointWord().toLowerCase(((GameApplication) context).getLocale()) + " (" + item.getMaxPoints() + ") \u00b7 ";
                holder.maxWordView.setVisibility(View.VISIBLE);
            } else
                holder.maxWordView.setVisibility(View.GONE);
        } else
            holder.maxWordView.setVisibility(View.GONE);

        maxWord = maxWord + item.getTotalWords() + " " + context.getString(R.string.count);

        holder.maxWordView.setText(maxWord);

        // Positions below 4 get the semi-bold name font and the rest get regular. Both branches set a
        // font, so a recycled row never keeps the other one.
        if (item.getPosition() < 4) {
            holder.nameView
                    .setTypeface(((GameApplication) context.getApplicationContext()).getSemiBoldTypeface());
        } else {
            holder.nameView
                    .setTypeface(((GameApplication) context.getApplicationContext()).getRegularTypeface());
        }
        if (item.getCountry() != null && !item.getCountry().equals("")){
            // The country is lowercased with the English locale and used as a drawable name.
            holder.flagView.setImageResource(getFlagResourceId(context, item.getCountry().toLowerCase(Locale.ENGLISH)));
        }
        return row;
    }

    /**
     * Resources.getIdentifier returns 0 when this package has no drawable with that name.
     */
    public static int getFlagResourceId(Context context, String country) {
        return context.getResources().getIdentifier(country, "drawable", context.getPackageName());
    }

    private final class ScoreRowHolder {
        public TextView rankView;
        public TextView nameView;
        public TextView infoView;
        public TextView badgeView;
        public View colorView;
        public TextView maxWordView;
        public ImageView flagView;
    }
}
