/*
 * Shows the player's words from the finished round while the next game is prepared. Picking a
 * word, by tapping the list or pressing the shuffle button, highlights its letter path on a grid
 * of buttons, draws connector lines over the layout, and shows the word's score and definition.
 * onCreate gets the shared controller from the application and hands this activity to it, then
 * builds the list, the grid buttons and the listeners. The grid buttons are collected in layout
 * order, so a path index from WordGrid maps directly to a button. showCountdown, showPoints and
 * showCaption wrap their view updates in runOnUiThread, so callers off the main thread can use
 * them.
 */
package com.alnorel.wordfindlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

// My last game details between results and new game
public class MyResults extends Activity {
    // Controller
    GameController gameController;
    // Game application
    GameApplication gameApp;
    // The session's game client
    GameClient client;
    // My list of words
    ArrayList<String> wordList;
    // Result of the game.
    TextView resultText;
    // Points of player
    private TextView pointsText;
    // Number of remaining seconds to next game
    TextView nextGameText;
    // Words which player formed in game
    private WordListAdapter wordAdapter;
    // Letter buttons of the grid
    private ArrayList<View> wordButtons;
    /**
     * Holds LinearLayout rows whose Button children are the letter cells; createWordButtons walks
     * it to fill wordButtons.
     */
    private LinearLayout buttonsLayout;
    /**
     * Shows the chosen word followed by its grid score in parentheses.
     */
    private TextView titleText;
    /**
     * Shows the chosen word's definition and scrolls when it is long.
     */
    private TextView meaningText;
    /**
     * Caption text that showCaption replaces.
     */
    private TextView captionText;
    // Main layout of activity
    private ViewGroup mainLayout;
    /**
     * Words already shown by the shuffle button. Only that button adds to this set, and nothing in
     * this class clears it, so list taps can repeat a word but shuffle presses cannot.
     */
    private HashSet<String> usedWords = new HashSet<String>();
    float scrollOffset = 0;
    // Keeps word lines
    ArrayList<View> wordLines = new ArrayList<View>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes hardware boutons affect to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setStatusBarColor exists only from Lollipop on, and it takes effect only when the window
        // draws the system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));
        }
        // Low-profile mode dims the system bars while this screen is shown.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        setContentView(R.layout.my_result);
        // Forces the window to fill the screen whatever size the theme gives it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

        // The cast requires the application class to be GameApplication, which holds the session
        // controller.
        gameApp = (GameApplication) getApplicationContext();
        // Get controller object
        gameController = gameApp.getSession();
        // If there is no round finish activity
        if (gameController.getRound() == null) {
            // finish() does not end onCreate by itself, so the return stops the setup below from
            // running without a round.
            finish();
            return;
        }
        // The session's client
        client = gameController.getClient();
        // Pass activity to the game controller
        gameController.setActivity(this);
        // List of my words
        ListView wordsList = (ListView) findViewById(R.id.wordsAllList);
        // Get forwarded list
        wordList = gameController.state.getSortedWords();
        // Letter strings in grid order: entry k labels button k, and WordGrid paths use these same
        // indexes.
        final String[] letters = gameController.state.getLetters();
        // Result text
        captionText = (TextView) findViewById(R.id.my_result_caption);

        titleText = (TextView) findViewById(R.id.titleWord);
        meaningText = (TextView) findViewById(R.id.wordMeaningText);
        meaningText.setMovementMethod(new ScrollingMovementMethod());
        // A single grid instance is shared by both listeners; each one reads getScore only after
        // drawWordLines has called findWordPath on it.
        final WordGrid grid = new WordGrid(16, gameController);

        // List position i is also the index into wordList, which both click paths rely on.
        wordAdapter = new WordListAdapter(this.getApplicationContext(), R.layout.word_item, wordList);
        wordsList.setAdapter(wordAdapter);
        wordsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // If no path is found, drawWordLines returns early and the old highlights stay,
                // but the title and meaning below still change to the tapped word.
                drawWordLines(letters, grid, i);
                titleText.setText(wordList.get(i) + " (" + grid.getScore() + ")");
                meaningText.setText(gameController.getDefinition(wordList.get(i)));
            }
        });

        resultText = (TextView) findViewById(R.id.myresult);
        pointsText = (TextView) findViewById(R.id.point);
        nextGameText = (TextView) findViewById(R.id.nextGame);

        buttonsLayout = (LinearLayout) findViewById(R.id.buttonsLayout);

        final Button mixButton = (Button) findViewById(R.id.mixButton);
        final Button pauseButton = (Button) findViewById(R.id.pauseButton);

        // The labels set below are glyph codepoints of this icon font, so the typeface has to be
        // applied for them to render as icons.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome.otf");
        mixButton.setTypeface(iconFont);
        mixButton.setText("\uf074");
        pauseButton.setTypeface(iconFont);
        pauseButton.setText("\uf04c");

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon follows the controller's running flag. userPaused is set only on the
                // pause branch, and nothing here resets it on resume.
                if (gameController.running) {
                    gameController.pause();
                    pauseButton.setText("\uf04b");
                    gameController.userPaused = true;
                    Toast.makeText(MyResults.this, R.string.gamePaused, Toast.LENGTH_LONG).
                            show();
                } else {
                    gameController.resume();
                    pauseButton.setText("\uf04c");
                }
            }
        });

        mixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Random rnd = new Random();
                int loopcount = 0;
                // Nothing to pick from an empty list
                if (wordList.isEmpty())
                    return;
                // loopcount is incremented before the check and reaches 10 at the start of the
                // tenth pass, so at most nine random picks are tried. If none qualifies, the press
                // changes nothing.
                while (true) {
                    if (++loopcount == 10)
                        break;
                    int index = rnd.nextInt(wordList.size());
                    // A word qualifies only if it has a definition, is at least four characters
                    // long and has not been shown by this button before.
                    if (gameController.getDefinition(wordList.get(index)) != null && wordList.get(index).length() >= 4 && !usedWords.contains(wordList.get(index))) {
                        drawWordLines(letters, grid, index);
                        titleText.setText(wordList.get(index) + " (" + grid.getScore() + ")");
                        meaningText.setText(gameController.getDefinition(wordList.get(index)));
                        // Once every qualifying word has been recorded here, further presses
                        // always fall through the nine tries.
                        usedWords.add(wordList.get(index));
                        break;
                    }
                }
            }
        });

        wordButtons = new ArrayList<View>();
        // wordButtons has to be filled before any listener fires, because drawWordLines indexes it
        // by grid position.
        createWordButtons(gameController.getWordPlacements(), letters);

        adLayout = (LinearLayout) findViewById(R.id.gameAdR);

        // Posted so it runs after the first layout pass, when the visible frame is known. r.top is
        // the height of the area above the window content, and drawWordLines subtracts it from
        // on-screen coordinates.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                statusBarOffset = r.top;

            }
        });
    }

    /**
     * Stays 0 until the posted runnable runs, so lines drawn before then would be offset by the
     * status bar height.
     */
    int statusBarOffset=0;

    /**
     * Highlights the path of wordList[i] and replaces the previous connector lines with one
     * LineView for each pair of consecutive letters. Every button in letters is first reset to
     * gray; then the first path cell gets the dark orange background and the rest the lighter one.
     * A word of n letters adds n-1 lines to mainLayout, and they are recorded in wordLines so the
     * next call can remove them.
     */
    private void drawWordLines(String[] letters, WordGrid grid, int i) {
        int[] path = grid.findWordPath(letters, wordList.get(i));
        // With no path, both the highlights and the lines from the previous word stay unchanged.
        if (path == null) return;
        // Resets the first letters.length buttons to gray. wordButtons needs at least that many
        // entries.
        for (int c = 0; c < letters.length; c++) {
            wordButtons.get(c).setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_bg_button_mini));
        }
        wordButtons.get(path[0]).setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_bg_button_mini_dark));
        for (int k = 1; k < path.length; k++) {
            wordButtons.get(path[k]).setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_bg_button_mini));
        }

        // Old lines must be detached before the list is cleared, otherwise they stay drawn with
        // nothing left to remove them.
        for (View v : wordLines) {
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
        }
        // Clear last word lines
        wordLines.clear();
        // Reused buffers that getLocationOnScreen fills with x and y.
        int[] loc1 = new int[2];
        int[] loc2 = new int[2];

        for (int z = 0; z < path.length - 1; z++) {
            LineView line = new LineView(this.getApplicationContext());
            wordButtons.get(path[z]).getLocationOnScreen(loc1);
            wordButtons.get(path[z + 1]).getLocationOnScreen(loc2);
            // direction is a step pair between two cells. Each of the eight cases joins the facing
            // edges or corners of the two buttons, inset by iLoc. For (1,0), with the first button
            // at x 100, y 300, size 80, the next at x 190 and an offset of 24, the line runs from
            // (175, 316) to (195, 316).
            int[] direction = grid.getDirection(path[z], path[(z + 1)]);
            // A 5-pixel inset keeps line ends inside the button edges rather than on them.
            int iLoc = 5;
            // Runs from the first button's top-right corner to the next button's bottom-left
            // corner.
            if (direction[0] == 1 && direction[1] == 1) {
                line.setLine(loc1[0] + wordButtons.get(path[z]).getWidth() - iLoc, (loc1[1]-statusBarOffset) + iLoc, loc2[0] + iLoc, (loc2[1] + wordButtons.get(path[z + 1]).getHeight() - statusBarOffset) - iLoc);
            } else if (direction[0] == 0 && direction[1] == 1) {
                line.setLine(loc1[0] + wordButtons.get(path[z]).getWidth() / 2, (loc1[1]-statusBarOffset) + iLoc, loc2[0] + (wordButtons.get(path[z + 1]).getWidth() / 2), (loc2[1] + wordButtons.get(path[z + 1]).getHeight() - statusBarOffset) - iLoc);
            } else if (direction[0] == -1 && direction[1] == 1) {
                line.setLine(loc1[0] + iLoc, (loc1[1]-statusBarOffset) + iLoc, loc2[0] + wordButtons.get(path[z + 1]).getWidth() - iLoc, (loc2[1] + wordButtons.get(path[z + 1]).getHeight() - statusBarOffset) - iLoc);
            } else if (direction[0] == -1 && direction[1] == 0) {
                // Runs horizontally from the first button's left edge to the next button's right
                // edge, both at mid height.
                line.setLine(loc1[0] + iLoc, (loc1[1] + wordButtons.get(path[z]).getHeight() / 2)-statusBarOffset, loc2[0] + wordButtons.get(path[z + 1]).getWidth() - iLoc, (loc2[1] + wordButtons.get(path[z + 1]).getHeight() / 2)-statusBarOffset);
            } else if (direction[0] == -1 && direction[1] == -1) {
                line.setLine(loc1[0] + iLoc, (loc1[1] + (wordButtons.get(path[z]).getHeight()) - statusBarOffset) - iLoc, loc2[0] + wordButtons.get(path[z + 1]).getWidth() - iLoc, (loc2[1]-statusBarOffset) + iLoc);
            } else if (direction[0] == 0 && direction[1] == -1) {
                line.setLine(loc1[0] + wordButtons.get(path[z]).getWidth() / 2, (loc1[1] + (wordButtons.get(path[z]).getHeight()) - statusBarOffset) - iLoc, loc2[0] + (wordButtons.get(path[z + 1]).getWidth() / 2), (loc2[1]-statusBarOffset) + iLoc);
            } else if (direction[0] == 1 && direction[1] == -1) {
                line.setLine(loc1[0] + wordButtons.get(path[z]).getWidth() - iLoc, (loc1[1] + wordButtons.get(path[z]).getHeight() - statusBarOffset) - iLoc, loc2[0] + iLoc, (loc2[1]-statusBarOffset) + iLoc);
            } else if (direction[0] == 1 && direction[1] == 0) {
                line.setLine(loc1[0] + wordButtons.get(path[z]).getWidth() - iLoc, (loc1[1] + wordButtons.get(path[z]).getHeight() / 2)-statusBarOffset, loc2[0] + iLoc, (loc2[1] + wordButtons.get(path[z + 1]).getHeight() / 2)-statusBarOffset);
            }
            // The line is added to mainLayout itself, so its coordinates come from screen
            // positions minus statusBarOffset.
            mainLayout.addView(line);
            wordLines.add(line);
        }

    }

    // Shows countdown
    public void showCountdown(final int seconds) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Negative values are clamped to 0, and 0 is then skipped, so the text keeps the
                // last positive count it showed.
                int s = seconds;
                if (s < 0)
                    s = 0;
                if (s != 0)
                    nextGameText.setText(getString(R.string.ResultsAreCalculating) + " " + s + " " + getString(R.string.SecondsLeft));

            }
        });
    }

    // Shows points of player
    public void showPoints(final int points, final int bonus) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The text is set only when it differs from the decimal form of points, which
                // avoids redundant relayouts on repeated updates.
                if (!pointsText.getText().equals("" + points)) {
                    pointsText.setText("" + points);
                }

            }
        });
    }

    public void showCaption(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The caption is replaced only when the new text differs from the current one.
                if (!captionText.getText().equals(text)) {
                    captionText.setText(text);
                }

            }
        });
    }

    @Override
    // Listener for back button
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and routed to the exit prompt instead of the default behaviour;
        // all other keys use default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Show exit prompt dialog
        showExitDialog();
    }

    // Show exit prompt dialog
    private void showExitDialog() {
        // Yes leaves the game through the controller and then closes the screen. No has a null
        // listener, so it only dismisses the dialog.
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme))
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(getString(R.string.closeGame))
                .setMessage(getString(R.string.wantToCloseGame))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // If player say yes finish game.
                        gameController.leaveGame();
                        finish();
                    }

                })
                .setNegativeButton(getString(R.string.no), null).show();

    }

    // Create grid of words with forwarded placements
    private void createWordButtons(int[][] placements, String[] letters) {
        // Counter of letters
        int counter = 0;
        // Only two levels are walked: direct LinearLayout children and their Button children, in
        // layout order. The k-th button found gets letters[k] as its text and index k as its tag,
        // and it is stored at wordButtons index k. letters needs at least as many entries as there
        // are buttons.
        for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
            if (buttonsLayout.getChildAt(i) instanceof LinearLayout) {
                for (int c = 0; c < ((LinearLayout) buttonsLayout.getChildAt(i)).getChildCount(); c++) {
                    if (((LinearLayout) buttonsLayout.getChildAt(i)).getChildAt(c) != null && (((LinearLayout) buttonsLayout.getChildAt(i)).getChildAt(c) instanceof Button)) {
                        // Get button view from grid layout.
                        Button bView = (Button) ((LinearLayout) buttonsLayout.getChildAt(i)).getChildAt(c);
                        wordButtons.add(((LinearLayout) buttonsLayout.getChildAt(i)).getChildAt(c));
                        // Button does not have click effect
                        bView.setClickable(false);
                        // Give current letter index tag as id of a button
                        bView.setTag(counter);
                        bView.setText(letters[counter]);
                        counter += 1;
                    }
                }
            }
        }
    }

    private LinearLayout adLayout;

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is requested on every resume while ads are on; otherwise the container is
        // removed from the layout.
        if (gameController.isAdsEnabled()) {
            AppUtils.showBanner(gameController, this, R.id.gameAdR, false);
            adLayout.setVisibility(View.VISIBLE);
        } else {
            adLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font settings to views inflated by
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
