package com.alnorel.wordfindlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * This class will show a rate dialog if it is due.
 */
public class AppRater {

    /**
     * This method will check the app's launch count and the first launch date. If it is due,
     * it will show the 'rate the app' dialog.
     *
     * @param mContext The current context
     *
     * @return returns true if the dialog is shown, else false.
     */

    public static boolean showRateDialogIfDue(Context mContext){

            boolean shown = false;

            final SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences("apprater", Context.MODE_PRIVATE);

            // Once this flag is set, launches are no longer counted and nothing is written.
            if (prefs.getBoolean("dontshowagain", false)) { return false; }

            SharedPreferences.Editor editor = prefs.edit();

            // Increment launch counter
            long launch_count = prefs.getLong("launch_count", 0) + 1;

            editor.putLong("launch_count", launch_count);

            // Get date of first launch
            long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
            // A stored 0 means no first launch was recorded yet, so this launch becomes the start
            // date.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            // Wait for 7 launches and 3 days to show the rate dialog...
            if (launch_count >= 7) {
                // Three days is 259,200,000 ms, which still fits in int arithmetic before it is
                // widened for the long addition.
                if (System.currentTimeMillis() >= date_firstLaunch +
                        (3 * 24 * 60 * 60 * 1000)) {
                    // This method never resets the counter or the date, so later launches keep
                    // qualifying until dontshowagain is set.
                    showRateDialog(mContext, editor);
                    shown = true;
                }
            }

            // commit writes synchronously, so the new count and date are stored before this method
            // returns.
            editor.commit();

    return shown;

    }

    /**
     * This method starts the rate dialog activity.
     *
     * @param mContext   the current context
     * @param editor     the shared prefs editor
     */

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {

        // The activity is started from the given context, and this method writes no preferences
        // itself.
        mContext.startActivity(new Intent(mContext, RateDialog.class));
    }

}
