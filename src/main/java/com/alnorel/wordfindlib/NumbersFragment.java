/*
 * Shows the statistics list of a profile. onCreateView takes the ProfileData stored in the
 * fragment arguments under PROFILE_INFO_KEY, inflates the stats layout and binds a ProfileAdapter
 * over its getInfoStats() entries. The arguments must be set before the view is created.
 */
package com.alnorel.wordfindlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

public final class NumbersFragment extends Fragment {
    public ListView statsList;
    public static String
            PROFILE_INFO_KEY = "PROFILE_INFO";
    public NumbersFragment() {


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must hold a ProfileData under PROFILE_INFO_KEY. With no arguments this line
        // throws, and with the key missing the getInfoStats() call below throws.
        ProfileData profileData = (ProfileData) getArguments().getSerializable(PROFILE_INFO_KEY);
        View rootView = inflater.inflate(com.alnorel.wordfindlib.R.layout.profile_fragment_stats, container, false);
        statsList=((ListView)rootView.findViewById( com.alnorel.wordfindlib.R.id.profile_detail_list2));
        // The adapter is given the application context rather than the activity.
        final ProfileAdapter adapter = new ProfileAdapter(getActivity().getApplicationContext(), com.alnorel.wordfindlib.R.layout.profile_item, profileData.getInfoStats());
        statsList.setAdapter(adapter);

        return rootView;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
