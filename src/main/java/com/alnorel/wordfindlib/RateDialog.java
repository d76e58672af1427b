/*
 * Activity shown as the rate prompt. Each of its three buttons finishes it, and the two that end
 * the prompt first record that choice in shared preferences, so the flag is written even when no
 * store app can open the page.
 */
package com.alnorel.wordfindlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * The rate prompt AppRater opens. Rate opens this package's store page and Never stops the
 * prompt for good (both set dontshowagain in the apprater prefs); Later only closes it.
 */
public class RateDialog extends Activity {

    public static final int GOOGLE_PLAY = 1;
    public static final int SLIDEME = 2;
    public static final int AMAZON = 3;
    public static final int SAMSUNG = 4;

    /** The store this build is published in. */
    public static int market = GOOGLE_PLAY;
    /** Sent to the server as appS with every request. */
    public static int appS = market;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_dialog);
        setTitle(R.string.rate_title);

        Button rateButton = (Button) findViewById(R.id.rate_button);
        Button laterButton = (Button) findViewById(R.id.later_button);
        Button neverButton = (Button) findViewById(R.id.never_button);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before the store is opened, so the prompt stays off even if the store
                // link fails.
                dontShowAgain();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(RateDialog.this, getString(R.string.couldntFindMarket), Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        neverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dontShowAgain();
                finish();
            }
        });
    }

    private void dontShowAgain() {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("apprater", MODE_PRIVATE).edit();
        editor.putBoolean("dontshowagain", true);
        // commit writes synchronously, so the flag is stored before finish closes the activity.
        editor.commit();
    }
}
