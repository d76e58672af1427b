/*
 * Shows one tab for each StatsDetail the controller holds, labelled with that entry's title, under
 * a heading taken from the launching intent's name extra. Each tab is a StatDetailFragment given
 * its entry and the intent's type extra. The ad banner is refreshed on every resume, stopping the
 * activity finishes it, and destroying it calls the controller's release.
 */
package com.alnorel.wordfindlib;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StatDetail extends FragmentActivity {

    float scrollOffset = 0;
    GameController gameController;
    GameApplication gameApp;
    GameClient client;

    private View adLayout;

    private PagerAdapter pagerAdapter;
    ViewPager pager;
    PageIndicator tabIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes hardware boutons affect to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stat_detail);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        gameApp = (GameApplication) getApplicationContext();
        // Get controller object
        gameController = gameApp.getSession();
        // The session's client
        client = gameController.getClient();

        ArrayList<StatsDetail> statsList = gameController.getStatsList();
        // The launching intent has to carry extras with both name and type.
        String name = getIntent().getExtras().getString("name");
        int type = getIntent().getExtras().getInt("type");
        TextView statName = (TextView) findViewById(R.id.statName);
        statName.setText(name);
        adLayout = findViewById(R.id.gameAdM);
        ArrayList<String> titles = new ArrayList<String>();
        pagerAdapter = new PagerAdapter(this);
        // With no stats list, onCreate returns before the pager is looked up, so no tabs are
        // attached.
        if (statsList == null) return;
        // Tab i gets entry i and title i, which keeps the titles and tabs aligned.
        for (int i = 0; i < statsList.size(); i++) {
            Bundle args = new Bundle();
            args.putSerializable(StatDetailFragment.DETAIL_KEY, statsList.get(i));
            args.putSerializable(StatDetailFragment.TYPE_KEY,  type);
            pagerAdapter.addTab(StatDetailFragment.class, args);
            titles.add(statsList.get(i).getTitle());
        }
        pagerAdapter.setTitles(titles.toArray(new String[0]));
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        tabIndicator.setViewPager(pager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With ads on, the banner is requested on every resume; with ads off, the container is
        // removed from the layout.
        if (gameController.isAdsEnabled()) {
            AppUtils.showBanner(gameController, this, R.id.gameAdM, false);
        } else {
            adLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, and because onStop finishes the activity, that happens each time
        // the user leaves this screen.
        gameController.release();
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
