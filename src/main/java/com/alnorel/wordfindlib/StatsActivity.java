/*
 * Shows the scoreboard in a list and opens a detail screen for a tapped entry, working through the
 * shared game session held by GameApplication. onCreate installs its own GameCallback, keeping the
 * previous one. It then shows a blocking progress dialog and asks the session for the scoreboard.
 * onStatsReceived fills the list, a tap requests that entry's details, and onStatDetailsReceived
 * then starts StatDetail. Each request is paired with a 10-second TimeoutTask on the session's
 * timer, which a reply cancels, and leaving with Back releases the session and restores the
 * earlier callback.
 */
package com.alnorel.wordfindlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StatsActivity extends Activity {
    GameApplication application;
    GameController game;
    GameClient client;
    ProgressDialog progressDialog;
    float ratio=0;
    private ArrayList<ProfileEntry> entries;
    private int type;
    private LinearLayout adContainer;
    /**
     * The callback the session had before this screen; finishScreen puts it back so the earlier
     * screen receives events again.
     */
    private GameController.GameCallback previousCallback;
    /**
     * Only the scoreboard and stat-detail events act; every other session event is ignored while
     * this screen owns the callback.
     */
    GameController.GameCallback callback = new GameController.GameCallback() {
        @Override
        public void onGameStarted() {

        }

        @Override
        public void openMyResults() {

        }

        @Override
        public void clearWords() {

        }

        @Override
        public void onConnectionError(String message) {

        }

        @Override
        public void showToast(String text) {
        }

        @Override
        public void showDialogLayout(int seconds) {

        }

        @Override
        public void onPlayerCount(int count) {
        }

        @Override
        public void showResults(int totalUsers) {
        }

        @Override
        public void onProfileLoaded(ArrayList<ProfileEntry> info, ArrayList<ProfileEntry> infoStats, int level, int percent) {

        }

        @Override
        public void onStatsReceived(final ArrayList<ProfileEntry> rankW) {
            // Cancelling first stops a pending timeout from dismissing the dialog and toasting
            // after the answer has come; if the timeout already fired, the list is still filled.
            if (timeoutTask != null) {
                timeoutTask.cancel();
            }
            // runOnUiThread lets the view work run on the UI thread, whichever thread delivers the
            // event.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListView listView = (ListView) findViewById(R.id.stats_list);
                    // Rows are read from the session's scoreboard and kept in the field, so the
                    // click listener indexes the same list the adapter shows.
                    entries = game.getScoreboard();
                    StatsAdapter adapter = new StatsAdapter(getApplicationContext(), R.layout.stats_item, entries);
                    if (listView != null) {
                        listView.setAdapter(adapter);
                        /* ListView Item Click Listener */
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                showProgress(getString(R.string.gettingList));
                                selectedName = entries.get(position).name;
                                type = entries.get(position).type;
                                // Name and type are saved for onStatDetailsReceived, which passes
                                // them to StatDetail; Integer.parseInt throws
                                // NumberFormatException if the entry id is not numeric.
                                game.requestStatDetail(Integer.parseInt(entries.get(position).getId()));
                            }

                        });
                    }
                    if(progressDialog!=null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });
        }

        @Override
        public void onTimeLeft(int seconds) {

        }

        @Override
        public void onStatDetailsReceived(final ArrayList<StatsDetail> rankWDetails) {
            if (timeoutTask != null) {
                timeoutTask.cancel();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the name and type are put in the intent as extras; the received detail
                    // list is not.
                    Intent intent = new Intent(getApplicationContext(), StatDetail.class);
                    intent.putExtra("name",selectedName);
                    intent.putExtra("type",type);
                    startActivity(intent);
                    if(progressDialog!=null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });
        }

        @Override
        public void showWordList(ArrayList<WordCount> counts) {

        }

        @Override
        public void updatePoints(int points, int added) {

        }

        @Override
        public void onNewVersion(String message, String packageName) {

        }

        @Override
        public void onLoginResult(boolean success, String message) {

        }

        @Override
        public void onNickChanged(boolean success, String message, String nick) {

        }

        @Override
        public void onEmailApprovalResult(boolean success, String message) {

        }
    };
    /**
     * Set on a tap and read when the details arrive.
     */
    String selectedName = "";
    /**
     * Each showProgress call that schedules a timeout cancels this task first, so at most one such
     * task is pending.
     */
    private TimeoutTask timeoutTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stats);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // получение глобальных данных
        application = (GameApplication) getApplicationContext();
        // получение игровой сессии
        game = application.getSession();
        this.client = game.getClient();
        // Read before setCallback below overwrites it.
        this.previousCallback = game.getCallback();
        // установка игрового слушателя
        game.setCallback(callback);


        // The timeout is scheduled before the request is sent, so a reply always finds a task to
        // cancel.
        showProgress(getString(R.string.gettingScoreboard),true);
        game.requestScoreboard();
        // Looked up here and used in onResume, which runs after onCreate.
        adContainer = (LinearLayout) findViewById(R.id.gameAdM);
    }

    /**
     * Replaces any showing dialog with a non-cancelable spinner; with timeOut false, no timer is
     * scheduled and any earlier pending timeout keeps running.
     */
    public void showProgress(String message, boolean timeOut) {
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        if (timeOut) {
            if (timeoutTask != null) {
                timeoutTask.cancel();
            }

            timeoutTask = new TimeoutTask();
            // Fires after 10000 ms on the session's shared timer unless a stats reply or onDestroy
            // cancels it first.
            this.game.timer.schedule(timeoutTask, 10000);
        }
    }
    /**
     * Behaves like showProgress(message, true).
     */
    public void showProgress(String message) {
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }

        timeoutTask = new TimeoutTask();
        this.game.timer.schedule(timeoutTask, 10000);
    }

    /**
     * Runs on the timer thread, so the dismissal and toast are posted to the UI thread; the
     * isFinishing check skips them once the screen is closing.
     */
    class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    if(progressDialog!=null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getString(R.string.serverResponseTimeOut), Toast.LENGTH_LONG).show();
                }

            });
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows a banner when the session allows ads; otherwise the container is hidden so it
        // takes no space.
        if (game.isAdsEnabled()) {
            AppUtils.showBanner(game, this, R.id.gameAdM, false);
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing before the window goes away keeps the dialog from outliving the activity, and
        // cancelling the timeout stops it firing for this destroyed screen.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (timeoutTask != null)
            timeoutTask.cancel();
        game.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here, as the default handling would call onBackPressed again on key up.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        finishScreen();
    }

    /**
     * Restoring previousCallback before finish hands session events back to the prior screen;
     * clearing the field drops the reference.
     */
    private void finishScreen() {
        game.release();
        game.setCallback(previousCallback);
        previousCallback = null;
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font handling to views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
