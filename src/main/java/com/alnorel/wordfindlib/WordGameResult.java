/*
 * Activity for the result screen between rounds. onCreate builds the views with an empty score
 * list and adapter, registers this activity with the session's GameController, and calls
 * onResultScreenCreated as its last step. The controller then pushes data through
 * showNextGameCountdown, updateScores, addHighScores and updateTotalUsers; each posts its work
 * with runOnUiThread, so any thread may call them. Back opens a confirmation that leaves the game
 * and finishes the activity.
 */
package com.alnorel.wordfindlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WordGameResult
        extends Activity {

    /**
     * The session shared through GameApplication; it is also the source of the GameClient and of
     * the ad setting.
     */
    GameController gameController;
    GameApplication app;
    GameClient client;
    TextView resultText, nextGameText, totalUsersText;
    private TextView myNameText;
    private TextView myScoreText;
    private TextView badgeText;
    private ListView highscoresList;
    private ArrayList<WordDetail> scores;
    private ScoreAdapter scoreAdapter;
    private LinearLayout myLayout;
    private LinearLayout adLayout;
    private TextView maxWordText;
    private FrameLayout loadingLayout;

    float scale = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Requesting a window feature has to happen before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        setContentView(R.layout.result);

        loadingLayout = (FrameLayout) findViewById(R.id.loadingLayout);
        // The loading overlay stays visible until addHighScores delivers the first rows.
        loadingLayout.setVisibility(View.VISIBLE);

        app = (GameApplication) getApplicationContext();
        gameController = app.getSession();
        client = gameController.getClient();
        gameController.setResultScreen(this);

        // Icons are drawn as glyphs of the FontAwesome font loaded from the app's assets.
        final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome.otf");
        TextView totalUsersIcon = (TextView) findViewById(R.id.totalUserIcon);
        totalUsersIcon.setTypeface(font);
        totalUsersIcon.setText("\uf0c0");

        totalUsersText = (TextView) findViewById(R.id.totalUserText);
        badgeText = (TextView) findViewById(R.id.badge);

        highscoresList = (ListView) findViewById(R.id.highscores_list);
        // This is the list the adapter shows; addHighScores appends to it and then notifies the
        // adapter.
        scores = new ArrayList<WordDetail>();
        // The application context is passed because ScoreAdapter casts its context to
        // GameApplication.
        scoreAdapter = new ScoreAdapter(getApplicationContext(), R.layout.list_item_score, scores);
        if (highscoresList != null && scoreAdapter != null) {
            highscoresList.setAdapter(scoreAdapter);
        }

        myLayout = (LinearLayout) findViewById(R.id.mylayout);
        resultText = (TextView) findViewById(R.id.myresult);
        myNameText = (TextView) findViewById(R.id.my_name);
        myScoreText = (TextView) findViewById(R.id.my_score);
        maxWordText = (TextView) findViewById(R.id.maxWord);

        myNameText.setTypeface(app.getSemiBoldTypeface());
        myScoreText.setTypeface(app.getSemiBoldTypeface());
        resultText.setTypeface(app.getSemiBoldTypeface());

        final Button pauseButton = (Button) findViewById(R.id.pauseButton);
        pauseButton.setTypeface(font);
        pauseButton.setText("\uf04c");
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the controller's running flag: a running game is paused, marked
                // userPaused and shown in a toast; otherwise it resumes. The button then shows the
                // other glyph.
                if (gameController.running) {
                    gameController.pause();
                    pauseButton.setText("\uf04b");
                    gameController.userPaused = true;
                    Toast.makeText(WordGameResult.this, R.string.gamePaused, Toast.LENGTH_LONG).show();
                } else {
                    gameController.resume();
                    pauseButton.setText("\uf04c");
                }

            }
        });

        nextGameText = (TextView) findViewById(R.id.nextGame);

        adLayout = (LinearLayout) findViewById(R.id.gameAdR);
        // Called after every view field is set, so any update that it triggers finds the views
        // ready.
        gameController.onResultScreenCreated();

    }

    /**
     * Negative seconds are clamped to 0, and 0 leaves the previous text in place; 5 shows the
     * nextGame string, then 5, then the SecondsLaterStarting string.
     */
    public void showNextGameCountdown(final int i) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int value = i;
                if (value < 0)
                    value = 0;
                if (value != 0) {
                    nextGameText.setText(getString(R.string.nextGame) + " " + value + " " + getString(R.string.SecondsLaterStarting));
                }
            }

        });
    }

    /**
     * Score and place are compared as text, e.g. score 120 matches a view showing "120".
     */
    public void updateScores(final int level, final int score, final int place, final String maxWord) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If both the score and place texts already match, the whole update is skipped,
                // including level, name and max word.
                if (myScoreText.getText().equals("" + score) && resultText.getText().equals("" + place)) {

                } else {
                    resultText.setText("" + place);
                    myScoreText.setText("" + score);
                    badgeText.setText("" + level);
                    // The nick is uppercased with the English locale, so the result does not
                    // depend on the device language.
                    myNameText.setText("" + app.getPlayerProfile().getNick().toUpperCase(Locale.ENGLISH));
                    // A null max word leaves the earlier text; any other value is lowercased with
                    // the app's locale.
                    if (maxWord != null) {
                        maxWordText.setText(maxWord.toLowerCase(app.getLocale()));
                    }
                }
            }

        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is sent through onBackPressed and consumed, so it opens the exit
        // confirmation instead of closing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Yes leaves the game through the controller and then finishes this activity; No only closes
     * the dialog.
     */
    private void confirmExit() {
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme))
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(getString(R.string.closeGame))
                .setMessage(getString(R.string.wantToCloseGame))
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                gameController.leaveGame();
                                WordGameResult.this.finish();
                            }
                        }).setNegativeButton(getString(R.string.no), null).show();
    }


    /**
     * Rows are appended, not replaced, so each call adds to what is shown; the loading overlay is
     * hidden even when the list given is empty.
     */
    public void addHighScores(final ArrayList<WordDetail> sscores) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scores.addAll(sscores);
                scoreAdapter.notifyDataSetChanged();
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, so the banner follows the controller's current ad setting.
        if (gameController.isAdsEnabled()) {
            AppUtils.showBanner(gameController, this, R.id.gameAdR, false);
            adLayout.setVisibility(View.VISIBLE);
        } else
            adLayout.setVisibility(View.GONE);
    }


    public void updateTotalUsers(final int totalUsers) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Counts of zero or less are ignored, and a value already shown is not set again.
                if (totalUsers > 0)
                    if (!totalUsersText.getText().equals("" + totalUsers)) {
                        totalUsersText.setText("" + totalUsers);
                    }
            }
        });

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that views inflated by this activity get its
        // font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


}
