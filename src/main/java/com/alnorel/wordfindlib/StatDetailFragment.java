/*
 * Shows one StatsDetail: the player's own rank, score and nick in a top row when the rank is
 * positive, and its RankedEntry list below. The detail and the type are read from the saved state
 * when present, otherwise from the arguments under DETAIL_KEY and TYPE_KEY, so a caller must put
 * both in the arguments. Type 1 lists its entries with HighScoreAdapter and every other type with
 * StatDetailAdapter.
 */
package com.alnorel.wordfindlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 */
public final class StatDetailFragment extends Fragment {

    /**
     * Bundle keys shared by the arguments and the saved state.
     */
    public static String DETAIL_KEY = "STATS_DETAIL";
    public static String TYPE_KEY = "STATS_TYPE";

    StatsDetail statsDetail;
    int statsType;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.stat_detail_fragment_list, container, false);

        // Saved state is read before the arguments, so a recreated fragment shows the detail it
        // last saved.
        if (savedInstanceState != null && savedInstanceState.containsKey(DETAIL_KEY))
            statsDetail = (StatsDetail) savedInstanceState.getSerializable(DETAIL_KEY);
        else
            statsDetail = (StatsDetail) getArguments().getSerializable(DETAIL_KEY);

        // onSaveInstanceState stores only DETAIL_KEY, so after recreation statsType is read from
        // the arguments again.
        if (savedInstanceState != null && savedInstanceState.containsKey(TYPE_KEY))
            statsType = savedInstanceState.getInt(TYPE_KEY);
        else
            statsType = getArguments().getInt(TYPE_KEY);

        // A rank of zero or less hides the whole personal result row.
        if (statsDetail.getRank() > 0) {
            TextView resultView = (TextView) v.findViewById(R.id.myresult);
            resultView.setText(""+statsDetail.getRank());

            TextView scoreView = (TextView) v.findViewById(R.id.my_score);
            scoreView.setText(""+statsDetail.getScore());

            TextView nameView = (TextView) v.findViewById(R.id.my_name);
            nameView.setText(((GameApplication) getActivity().getApplicationContext()).getPlayerProfile().getNick());

            resultView.setTypeface(((GameApplication) getActivity().getApplicationContext()).getRegularTypeface());
            nameView.setTypeface(((GameApplication) getActivity().getApplicationContext()).getSemiBoldTypeface());
            scoreView.setTypeface(((GameApplication) getActivity().getApplicationContext()).getSemiBoldTypeface());
        } else {
            LinearLayout resultLayout = (LinearLayout) v.findViewById(R.id.myresultlayout);
            resultLayout.setVisibility(View.GONE);
        }

        ArrayList<RankedEntry> entries = statsDetail.getEntries();
        ListView listDetail = (ListView) v.findViewById(R.id.stat_detail_list);
        // The adapter is chosen by the detail's own type, not by statsType; both adapters get the
        // application context because they cast it to GameApplication, and profile_item only
        // reaches ArrayAdapter since each adapter inflates its own layout.
        if (statsDetail.getType() == 1)
            listDetail.setAdapter(new HighScoreAdapter(getActivity().getApplicationContext(), R.layout.profile_item, entries));
        else
            listDetail.setAdapter(new StatDetailAdapter(getActivity().getApplicationContext(), R.layout.profile_item, entries));
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DETAIL_KEY, statsDetail);
    }
}
