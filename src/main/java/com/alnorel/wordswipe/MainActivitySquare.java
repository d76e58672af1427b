/*
 * Full-screen activity hosting the board view. It installs a GameListener that writes game events
 * into a status TextView, then fills the board with random letters. Each listener callback posts
 * its UI work through runOnUiThread, so the views are touched on the UI thread whichever thread
 * calls the listener.
 */
package com.alnorel.wordswipe;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;


public class MainActivitySquare extends Activity {
    private TextView statusText;
    private MySurfaceView surfaceView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        surfaceView = (MySurfaceView) findViewById(R.id.mySurfaceView);
        statusText = (TextView) findViewById(R.id.text);
        // The listener is set before the letters, so the view has it from the first event onward.
        surfaceView.listener = new GameListener() {
            @Override
            public void onTurnFinished() {

            }

            @Override
            public void onStart() {

                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainActivitySquare.this, "Basla", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onTileAdded(final int index, String text) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        // A tile added at index 5 shows as "5".
                        statusText.setText(""+index);
                    }
                });
            }

            @Override
            public void onBoardReset(int animationKind) {

            }

            @Override
            public void onTileRemoved(final int index, String text) {


                runOnUiThread(new Runnable() {
                    public void run() {
                        // The taken-back tile's index is shown with a minus sign, so 5 shows as "-5".
                        statusText.setText("-"+index);
                    }
                });
            }

            @Override
            public void onTextChanged(final String text) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        statusText.setText(text);
                    }
                });
            }

            @Override
            public int onResult(final String word, final int score, final int maxLevel, ArrayList<Integer> cells) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        // The word and its score are shown together, for example "CAT 3".
                        statusText.setText(word + " "+ score);
                    }
                });
                // Always returns 0 here. maxLevel and cells are not used.
                return 0;

            }
        };
        // Hands the view a reference to this activity.
        surfaceView.setActivity(this);

        // The board's letters: 16 drawn at random from A-Z, a point each and no multiplier.
        String[] letters = new String[16];
        int[] points = new int[16];
        int[] levels = new int[16];
        Random random = new Random();
        for (int i = 0; i < 16; i++) {
            // nextInt(26) gives 0 to 25, so each letter is A through Z; for example, 2 gives 'C'.
            letters[i] = "" + (char) ('A' + random.nextInt(26));
            points[i] = 1;
            levels[i] = 1;
        }
        // setLetters does nothing until the view is ready, and the view's init sets ready as its
        // last step during construction.
        surfaceView.setLetters(letters, points, levels);
    }

}
