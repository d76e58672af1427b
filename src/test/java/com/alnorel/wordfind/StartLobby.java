/*
 * Drives a full cold start into the lobby and records what it shows. A local GameServer lives for
 * the whole method and is torn down in finally. MainActivity is set up, and the language
 * AlertDialog that comes first is read and its first item clicked. Once the lobby buttons are
 * visible, their labels and the drawn screen are captured. The helper languageList filters the
 * shadowed dialogs, and addButtons walks the view tree.
 */
package com.alnorel.wordfind;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alnorel.wordfindlib.MainActivity;
import com.alnorel.wordfindlib.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

/**
 * Starts the app as its host does (GameApplicationEn, then MainActivity) against the stand-in
 * server, picks the first puzzle language, waits for the lobby, prints what it shows and writes
 * a picture of it to lobby.png in the build directory. Not a test (the suite runs *Test only):
 * mvn -B -q test -Dtest=StartLobby -Dsurefire.failIfNoSpecifiedTests=false -DredirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartLobby {

    @Test
    public void start() throws Exception {
        GameServer server = TestSupport.startServer(90, 20);
        try {
            System.out.println("Stand-in server: " + server.getUrl());
            System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
            // setup() runs create, start and resume, so the activity begins its server calls at
            // once. The dialog turns up later, which is why the waits that follow are needed.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            // No language stored yet: the language list comes first.
            TestSupport.waitFor("the language list", 30, () -> languageList() != null);
            AlertDialog list = languageList();
            ListView items = list.getListView();
            List<String> names = new ArrayList<String>();
            // Reads the items through the adapter, which holds every item whether or not the
            // ListView has made a row view for it.
            for (int i = 0; i < items.getCount(); i++)
                names.add(items.getAdapter().getItem(i).toString());
            System.out.println("Puzzle languages: " + names + ", picking " + names.get(0));
            // names.get(0) above throws if the list came back empty. Clicking the first item lets
            // the lobby go on to load.
            shadowOf(list).clickOnItem(0);

            // Fetched once. The lambda below polls this same view's visibility until MainActivity
            // shows it.
            View lobby = activity.findViewById(R.id.mainButtons);
            TestSupport.waitFor("the lobby", 30, () -> lobby.getVisibility() == View.VISIBLE);
            System.out.println("Lobby:");
            System.out.println("  language: " + ((TextView) activity.findViewById(R.id.langText)).getText());
            System.out.println("  players: " + ((TextView) activity.findViewById(R.id.onlinePlayerText)).getText());
            List<String> labels = new ArrayList<String>();
            // Collects only visible buttons, nested groups included, in layout order.
            addButtons((ViewGroup) lobby, labels);
            System.out.println("  buttons: " + labels);

            View screen = activity.getWindow().getDecorView();
            // Sized to the decor view. Under NATIVE graphics mode, draw() paints real pixels. At
            // xhdpi each dp is two pixels, so the 360dp-wide qualifier gives a picture 720 pixels
            // across.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The class lies in <build dir>/test-classes/com/alnorel/wordfind.
            File buildDir = new File(StartLobby.class.getResource("StartLobby.class").toURI())
                    .getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
            // Five getParentFile calls climb from the class file past com/alnorel/wordfind and
            // test-classes. Moving the class to another package changes that count.
            File png = new File(buildDir, "lobby.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // The quality argument of 100 has no effect on PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "): " + png);
        } finally {
            // Runs even when a wait times out, so the server does not outlive the method.
            TestSupport.tearDown(server);
        }
    }

    /**
     * Returns the newest shadowed AlertDialog only while it is showing and is not a
     * ProgressDialog, which extends AlertDialog. This keeps a progress dialog from being taken for
     * the language list. Otherwise it returns null, and waitFor keeps polling.
     */
    private static AlertDialog languageList() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
    }

    /**
     * A depth-first walk that appends each visible Button's text. An invisible or gone group is
     * skipped together with everything inside it.
     */
    private static void addButtons(ViewGroup group, List<String> labels) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE)
                continue;
            if (child instanceof Button)
                labels.add(((Button) child).getText().toString());
            else if (child instanceof ViewGroup)
                addButtons((ViewGroup) child, labels);
        }
    }
}
