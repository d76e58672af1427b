/*
 * Prepares the application with initServices, then opens the LanguageListDialog activity. It
 * checks that the list holds English then Turkish, that picking an item finishes the activity, and
 * that back finishes it with RESULT_CANCELED. The back check builds a second instance, because the
 * first one finished on the pick.
 */
package com.alnorel.wordfindlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageListDialogTest {

    @After
    public void tearDown() {
        TestSupport.tearDown(null);
    }

    @Test
    public void listsEnglishAndTurkishAPickClosesItAndBackCancels() {
        ((GameApplication) RuntimeEnvironment.getApplication()).initServices();
        LanguageListDialog dialog = Robolectric.buildActivity(LanguageListDialog.class).setup().get();
        ListView list = dialog.findViewById(R.id.game_list);
        assertEquals(2, list.getCount());
        assertEquals("English", list.getItemAtPosition(0));
        assertEquals("Turkish", list.getItemAtPosition(1));
        assertFalse(dialog.isFinishing());
        // Runs the list's item listener for position 1, the same way a tap on Turkish would.
        shadowOf(list).performItemClick(1);
        assertTrue(dialog.isFinishing());

        dialog = Robolectric.buildActivity(LanguageListDialog.class).setup().get();
        dialog.onBackPressed();
        assertTrue(dialog.isFinishing());
        // Only the back path's result code is checked here.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
    }
}
