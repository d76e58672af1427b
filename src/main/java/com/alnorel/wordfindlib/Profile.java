/*
 * Shows the player's profile in two tabs once a load request completes. onCreate replaces the
 * controller's callback with its own, keeping the previous one, then shows a progress dialog and
 * calls loadProfile. onProfileLoaded stores the data on the controller and adds the Profile and
 * Numbers tabs. onStop puts the previous callback back and finishes the activity, so every visit
 * starts again in onCreate. A successful nickname change reloads the profile through the same
 * path.
 */
package com.alnorel.wordfindlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Profile extends FragmentActivity {
    // Player profile details
    // Controller
    GameController gameController;
    // App holder
    GameApplication gameApp;
    // The session's client
    GameClient client;
    // Callback listener
    private GameController.GameCallback previousCallback;
    // Profile callback
    ProfileCallback profileCallback = new ProfileCallback();
    float scrollOffset = 0;
    // Progress dialog for activity
    private ProgressDialog progressDialog;
    // Adapter holder of tab
    private PagerAdapter pagerAdapter;
    // Pager holder of tab
    ViewPager pager;
    // Indicator of pager of tab
    PageIndicator tabIndicator;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Makes hardware boutons affect to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.profile);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The cast requires the application class to be GameApplication, which holds the session
        // controller.
        gameApp = (GameApplication)getApplicationContext();
        // Get controller object
        gameController = gameApp.getSession();
        // The session's client
        client = gameController.getClient();
        // Keep previous callback of controller
        previousCallback = gameController.getCallback();
        // Set callback handler of controller
        gameController.setCallback(profileCallback);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.gameAdR);
        // With ads on, a banner is placed in the container; with ads off, the container is removed
        // from the layout.
        if (gameController.isAdsEnabled()) {
            AppUtils.showBanner(gameController, this, R.id.gameAdR, false);
        } else {
            adLayout.setVisibility(View.GONE);
        }
        // Show loading dialog
        showLoading(getString(R.string.yourProfileIsLoading));
        // Create adapter of pager
        pagerAdapter = new PagerAdapter(this);
        // Find pager from activity layout
        pager = (ViewPager)findViewById(R.id.pager);
        // Set adapter
        pager.setAdapter(pagerAdapter);
        // Get indicator from layout
        tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        // Connect indicator to pager
        tabIndicator.setViewPager(pager);
        // Load profile
        gameController.loadProfile();
    }

    // Show progress dialog
    public void showLoading(String message) {
        // Any dialog still showing is dismissed before a new one is made, so repeated calls leave
        // a single dialog on screen.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // The themed wrapper gives the dialog the app's dialog style instead of the activity
        // theme.
        progressDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
        progressDialog.setTitle("");
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller holds a single callback, so this reinstalls ours after any other screen
        // has set its own.
        gameController.setCallback(profileCallback);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Restore previous callback
        gameController.setCallback(previousCallback);
        // Dropped because the activity finishes below, so the stored callback cannot be restored
        // twice.
        previousCallback = null;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Finishing on stop means leaving this screen, even to the background, ends it.
        finish();
    }

    /**
     * Only onProfileLoaded, onNickChanged and onEmailApprovalResult act; the other methods are
     * empty. The acting ones do their view work inside runOnUiThread.
     */
    private final class ProfileCallback implements GameController.GameCallback{

        @Override
        public void onNewVersion(String message, String packageName) {
        }

        @Override
        public void onGameStarted() {
        }

        @Override
        public void clearWords() {
        }

        @Override
        public void onTimeLeft(int seconds) {
        }

        @Override
        public void showDialogLayout(int seconds) {
        }

        @Override
        public void openMyResults() {
        }

        @Override
        public void showWordList(ArrayList<WordCount> words) {

        }

        @Override
        public void updatePoints(int points, int added) {
        }

        @Override
        public void showToast(String text) {
        }

        @Override
        public void onLoginResult(boolean success, String message) {
        }

        @Override
        public void onProfileLoaded(final ArrayList<ProfileEntry> info, final ArrayList<ProfileEntry> infoStats, final int level, final int percent) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Builds the profile from the reported level, the next level (level + 1) and
                    // the progress percent.
                    ProfileData profile = new ProfileData(percent, level, level+1, info, infoStats);
                    gameController.setProfileInfo(profile);
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    Bundle args = new Bundle();
                    args.putSerializable(ProfileFragment.PROFILE_INFO_KEY, profile);
                // Tabs are added only while the adapter is empty, so a reload after a nickname
                // change updates the controller's profile info without adding the tabs a second
                // time.
                if(pagerAdapter.getCount()==0) {
                    pagerAdapter.addTab(ProfileFragment.class, args);
                    pagerAdapter.addTab(NumbersFragment.class, args);
                    // The titles are given in the same order as the tabs were added.
                    pagerAdapter.setTitles(new String[]{getString(R.string.profile), getString(R.string.numbers)});
                    // Both the pager adapter and the indicator are notified so the new tabs and
                    // their labels appear.
                    pagerAdapter.notifyDataSetChanged();
                    tabIndicator.notifyDataSetChanged();

                }}
            });
        }

        @Override
        public void onStatsReceived(ArrayList<ProfileEntry> stats) {

        }

        @Override
        public void onStatDetailsReceived(ArrayList<StatsDetail> details) {

        }

        @Override
        public void onNickChanged(final boolean success, final String message, final String nick) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // On success the controller's dialog is hidden and this screen's own loading
                    // dialog is shown while loadProfile runs; the result comes back through
                    // onProfileLoaded.
                    if (success) {
                        AppUtils.showToast(Profile.this, getString(R.string.yourNickChangedSuccessfully), Toast.LENGTH_LONG);
                        gameController.getLoadingDialog().hide();
                        showLoading(getString(R.string.yourProfileIsLoading));
                        gameController.loadProfile();
                    } else {
                        AppUtils.showToast(Profile.this, message, Toast.LENGTH_LONG);
                        gameController.getLoadingDialog().hide();
                    }

                }
            });
        }

        @Override
        public void onPlayerCount(int count) {

        }

        @Override
        public void showResults(int totalUsers) {

        }

        @Override
        public void onConnectionError(String message) {

        }

        @Override
        public void onEmailApprovalResult(final boolean success, final String message) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The message is shown whether or not the approval succeeded.
                    AppUtils.showToast(Profile.this, message, Toast.LENGTH_LONG);
                    gameController.getLoadingDialog().hide();
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font settings to views inflated by
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
