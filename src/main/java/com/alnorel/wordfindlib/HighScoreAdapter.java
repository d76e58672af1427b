/*
 * Binds RankedEntry rows into the list_item_score layout of a ListView. The list given to the
 * constructor is kept as entries, and getCount, getItem and getView all read it, so getItem
 * returns a RankedEntry. getView inflates a row only when no recycled one is passed, keeps its
 * child views in a holder set as the row's tag, and on every call rewrites the name, highlight,
 * rank, value, badge, max word, name font and flag. The context must be the GameApplication,
 * because both fonts and the player profile come from it.
 */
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

public class HighScoreAdapter extends ArrayAdapter {

    private Context context;
    private List<RankedEntry> entries;
    private int[] colors = new int[]{0x30FFFFFF, 0x30D9D9D9};

    @Override
    public Object getItem(int i) {
        return getEntry(i);
    }

    public HighScoreAdapter(Context context, int itemResourceId, List objects) {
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
    public RankedEntry getEntry(int position) {
        return entries.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HighScoreHolder holder;

        RankedEntry item = getEntry(position);
        View row = convertView;
        // Inflation, view lookup and the fonts that never change per item happen only for a new
        // row; a recycled row gets its holder back from the tag.
        if (row == null) {
            holder = new HighScoreHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.list_item_score, parent, false);
            holder.rankView = (TextView) row.findViewById(R.id.score_rank);
            holder.nameView = (TextView) row.findViewById(R.id.player_name);
            holder.infoView = (TextView) row.findViewById(R.id.score_info);
            holder.badgeView = (TextView) row.findViewById(R.id.badge);
            holder.colorView = row.findViewById(R.id.color);
            holder.maxWordView = (TextView) row.findViewById(R.id.maxWord);
            holder.flagView = (ImageView) row.findViewById(R.id.country);

            holder.maxWordView.setTypeface(((GameApplication) context.getApplicationContext()).getRegularTypeface());
            holder.infoView.setTypeface(((GameApplication) context.getApplicationContext()).getSemiBoldTypeface());
            holder.rankView.setTypeface(((GameApplication) context.getApplicationContext()).getSemiBoldTypeface());
            row.setTag(holder);
        } else {
            holder = (HighScoreHolder) row.getTag();
        }

        // The context itself is cast, not its application context, so this adapter must be built
        // with the application context, as StatDetailFragment does.
        GameApplication app = (GameApplication) context;

        holder.nameView.setText(item.getName());

        // The player's own row is lit; a recycled row loses the light.
        if (app.getPlayerProfile().getNick().equals(item.getName())) {
            holder.nameView.setBackgroundColor(0xFFFFFCCF);
        } else {
            holder.nameView.setBackgroundColor(0);
        }

        holder.rankView.setText("" + item.getRank());
        holder.infoView.setText("" + item.getValue());
        holder.badgeView.setText("" + item.getBadge());

        // A null or empty max word hides the line and clears its text, so a recycled row never
        // shows an earlier word.
        String maxWord = "";

        if (item.getMaxWord() != null) {
            if (!item.getMaxWord().equals("")) {
                holder.maxWordView.setVisibility(View.VISIBLE);
                maxWord = item.getMaxWord();
            } else
                holder.maxWordView.setVisibility(View.GONE);
        } else
            holder.maxWordView.setVisibility(View.GONE);

        holder.maxWordView.setText(maxWord);

        // Ranks below 4 (1, 2 and 3) get the semi-bold name font and the rest get regular; both
        // branches set a font, so a recycled row never keeps the wrong one.
        if (item.getRank() < 4) {
            holder.nameView
                    .setTypeface(((GameApplication) context.getApplicationContext()).getSemiBoldTypeface());
        } else {
            holder.nameView
                    .setTypeface(((GameApplication) context.getApplicationContext()).getRegularTypeface());
        }
        // A null or empty country falls back to "us"; otherwise it is lowercased with the English
        // locale, e.g. "DE" becomes "de", which then names the flag drawable.
        String nationality = "us";

        if (item.getCountry() != null) {
            if (!item.getCountry().equals(""))
                nationality = item.getCountry().toLowerCase(Locale.ENGLISH);
            else
                nationality = "us";
        }

        holder.flagView.setImageResource(getFlagResourceId(context, nationality
                .toLowerCase(Locale.ENGLISH)));

        return row;
    }
    /**
     * Looks the name up as a drawable in the app's own package; getIdentifier returns 0 when no
     * drawable has that name.
     */
    public static int getFlagResourceId(Context context, String country) {
        return context.getResources().getIdentifier(country, "drawable", context.getPackageName());
    }

    /**
     * Holds the child views looked up once per inflated row, so recycled rows skip findViewById.
     */
    private final class HighScoreHolder {
        public TextView rankView;
        public TextView nameView;
        public TextView infoView;
        public TextView badgeView;
        public View colorView;
        public TextView maxWordView;
        public ImageView flagView;
    }
}
