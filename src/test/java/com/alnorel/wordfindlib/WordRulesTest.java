/*
 * Tests word rules of the shared library on a 4 by 4 board: WordGrid path finding and scoring
 * against a fixed round, the decryption and bar-splitting of a round's word list as
 * ServerMessageHandler reports it on joining, which round-result rows are kept, and how FlowLayout
 * and OutlineTextView measure and draw. Every listener call from the handler goes through a
 * dynamic proxy into calls, so a test reads the arguments of the latest call by method name.
 */
package com.alnorel.wordfindlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WordRulesTest {

    /**
     * Keyed by listener method name; a later call with the same name replaces the earlier
     * arguments, so tests only ever see the most recent call.
     */
    final Map<String, Object[]> calls = new HashMap<String, Object[]>();
    /**
     * The proxy implements GameClient.GameListener with no written class: every method records its
     * arguments and returns null.
     */
    final ServerMessageHandler handler = new ServerMessageHandler((GameApplication) RuntimeEnvironment.getApplication(),
            (GameClient.GameListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {GameClient.GameListener.class}, (proxy, method, args) -> {
                        calls.put(method.getName(), args);
                        return null;
                    }));

    @After
    public void tearDown() {
        TestSupport.tearDown(null);
    }

    @Test
    public void wordGridFindsPathsOverNeighboursWithPrefixAndSuffixTiles() {
        // Row-major, index row * 4 + column: row 0 is K A T E, row 1 R S L O, row 2 M N -ING P,
        // row 3 QU- I D U, so S is cell 5 at row 1, column 1.
        String[] board = {"K", "A", "T", "E", "R", "S", "L", "O", "M", "N", "-ING", "P", "QU-", "I", "D", "U"};
        // Cell points repeat 1 2 3 4, the bonus array is read by word length (3 letters give 2, 4
        // give 3), and only cell 12 carries a multiplier, 3.
        final GameState finished = new GameState(new int[18], new String[0], board, 0, 0, "en0",
                new int[] {0, 0, 0, 2, 3, 5}, new int[] {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 5, 1, 2, 3},
                "1,1,1,1,1,1,1,1,1,1,1,1,3,1,1,1", 0, "key1");
        // getRound is overridden so the grid scores against this fixed state.
        WordGrid grid = new WordGrid(16, new GameController(new PlayerProfile(), (GameApplication) RuntimeEnvironment.getApplication()) {
            @Override
            public GameState getRound() {
                return finished;
            }
        });
        assertArrayEquals(new int[] {0, 1, 2}, grid.findWordPath(board, "KAT"));
        assertEquals(1 + 2 + 3 + 2, grid.getScore());
        assertArrayEquals(new int[] {5, 6, 7, 2}, grid.findWordPath(board, "SLOT"));
        assertArrayEquals(new int[] {12, 13, 14}, grid.findWordPath(board, "QUID"));
        // QUID takes three cells but counts four letters: (5 + 1 + 2) times cell 12's multiplier 3
        // is 24, plus the four-letter bonus 3, gives 27.
        assertEquals((5 + 1 + 2) * 3 + 3, grid.getScore());
        // -ING is a single cell, so SING is a two-cell path from S to its diagonal neighbour.
        assertArrayEquals(new int[] {5, 10}, grid.findWordPath(board, "SING"));
        // S and E are not neighbours; a prefix tile only starts a word, a suffix only ends one
        assertNull(grid.findWordPath(board, "KASE"));
        // A failed search leaves the score at 0 instead of keeping QUID's 27.
        assertEquals(0, grid.getScore());
        assertNull(grid.findWordPath(board, "NIQU"));
        assertNull(grid.findWordPath(board, "SINGP"));
        // a cell is used once
        assertNull(grid.findWordPath(board, "KAK"));
        // Directions come as column change then row change, with up positive: from 5 to 2 is one
        // right and one up, {1, 1}; to 9, a row down, is {0, -1}.
        assertArrayEquals(new int[] {1, 1}, grid.getDirection(5, 2));
        assertArrayEquals(new int[] {-1, 0}, grid.getDirection(5, 4));
        assertArrayEquals(new int[] {0, -1}, grid.getDirection(5, 9));
    }

    /**
     * Feeds a game-start message whose word list wE is sealed under the key in p, and returns the
     * GameState the handler passed to onGameJoined.
     */
    private GameState join(String wordsEncrypted) throws Exception {
        JSONObject game = new JSONObject().put("secretGame", 0).put("totalPoint", 0)
                .put("wordCount", new JSONArray("[0,0,0,2]")).put("lA", new JSONArray(Arrays.asList("A", "B")))
                .put("multiplePoints", "1,2").put("wE", wordsEncrypted).put("p", "key1").put("roundId", "en0");
        handler.handleGameStart(new JSONObject().put("timeLeft", 40).put("gameLength", 60).put("game", game)
                .put("userId", "u1").put("pointPerWord", new JSONArray("[0,0,0,2]")).put("actionToDo", 0)
                .put("isProActive", false).put("proLength", 0).put("isUserPro", false));
        return (GameState) calls.get("onGameJoined")[0];
    }

    @Test
    public void wordListIsDecryptedWithTheRoundKeyAndSplitAtBars() throws Exception {
        String sealed = AppUtils.encrypt("key1", "CAT|DOGS|ÇAY");
        assertEquals("CAT|DOGS|ÇAY", AppUtils.decrypt("key1", sealed));
        try {
            AppUtils.decrypt("key2", sealed);
            fail("decrypted with another key");
        } catch (Exception expected) {
        }
        // The list is opened with p's key and split at each bar, and the non-ASCII letter survives
        // the round trip.
        assertEquals(Arrays.asList("CAT", "DOGS", "ÇAY"), Arrays.asList(join(sealed).getWords()));
        // An empty list comes back as a single empty word, not as no words.
        assertEquals(Arrays.asList(""), Arrays.asList(join(AppUtils.encrypt("key1", "")).getWords()));
        // sealed with another key: the text stays as it came
        String foreign = AppUtils.encrypt("key2", "CAT|DOGS");
        assertEquals(Arrays.asList(foreign), Arrays.asList(join(foreign).getWords()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void roundEndSkipsRowsMissingAField() throws Exception {
        JSONArray rows = new JSONArray();
        String[] names = {"ann", "bob", "cem"};
        for (int i = 0; i < names.length; i++) {
            JSONObject row = new JSONObject().put("userName", names[i]).put("pos", i + 1).put("totalPoint", 30 - i)
                    .put("l", 1).put("gt", 0).put("mP", 9).put("tw", 3).put("mPw", "CAT").put("ctr", "us");
            if (i == 1)
                row.remove("mPw");
            rows.put(row);
        }
        handler.handleRoundEnd(new JSONObject().put("timeLeft", 12).put("roundResults", rows).put("s", 30)
                .put("p", 2).put("t", 3).put("l", 4), null, 2);
        // args[0] holds the kept rows and args[1] to args[6] the values checked below, where s and
        // p come first, then l before t, unlike the message's key order.
        Object[] args = calls.get("onRoundResultReceived");
        List<String> kept = new ArrayList<String>();
        for (WordDetail row : (ArrayList<WordDetail>) args[0])
            kept.add(row.getPosition() + " " + row.getUserName() + " " + row.getTotalPoints() + " " + row.getMaxPointWord());
        // Names come back upper-cased, and bob's row is dropped whole rather than kept with an
        // empty word.
        assertEquals(Arrays.asList("1 ANN 30 CAT", "3 CEM 28 CAT"), kept);
        // seconds to the next round less the clock difference; no popup time without sL
        assertEquals(Arrays.asList(10, 30, 2, 4, 3, -1), Arrays.asList(args).subList(1, 7));
    }

    /**
     * A view that ignores its measure specs and always reports the given size, so the flow's row
     * sizes are known in advance.
     */
    private static View box(Context context, final int width, final int height) {
        return new View(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                setMeasuredDimension(width, height);
            }
        };
    }

    @Test
    public void foundWordsLayoutCountsItsPaddingAndGivesEveryRowTheTallestHeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlowLayout flow = new FlowLayout(activity);
        flow.setPadding(4, 4, 4, 4);
        // Two short words, then a taller one in the second row.
        for (int height : new int[] {10, 10, 10, 30})
            flow.addView(box(activity, 30, height), new FlowLayout.FlowLayoutParams(10, 10));
        // A child from a layout file gets its params as the inflater asks for them.
        flow.addView(new TextView(activity), flow.generateLayoutParams(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "wrap_content")
                .addAttribute(android.R.attr.layout_height, "wrap_content").build()));

        // An unspecified height lets the layout report its own height, which must then include the
        // bottom padding and each row's tallest child.
        flow.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(100, flow.getMeasuredWidth());
        flow.layout(0, 0, 100, flow.getMeasuredHeight());
        for (int i = 0; i < flow.getChildCount(); i++)
            assertTrue("child " + i, flow.getChildAt(i).getBottom() + 4 <= flow.getMeasuredHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void outlinedTitleMeasuresItsLayoutTextKeepsAnExactSizeAndFillsWithTheLayoutColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attributes reach the view as a layout file would give them: green text, a red shadow
        // colour and a shadow radius of 2.
        OutlineTextView title = new OutlineTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Stats").addAttribute(android.R.attr.textSize, "28sp")
                .addAttribute(android.R.attr.textColor, "#FF00FF00").addAttribute(android.R.attr.shadowColor, "#FFFF0000")
                .addAttribute(android.R.attr.shadowRadius, "2").build());
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Unspecified both ways, the width must come from the measured text instead of a zero
        // default.
        title.measure(unspecified, unspecified);
        assertTrue(title.getMeasuredWidth() > 50);

        title.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(300, title.getMeasuredWidth());
        assertEquals(100, title.getMeasuredHeight());
        title.layout(0, 0, 300, 100);
        Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels into the bitmap, so colours can be
        // counted.
        title.draw(new Canvas(bitmap));
        int filled = 0;
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 100; y++)
                if (bitmap.getPixel(x, y) == Color.GREEN)
                    filled++;
        assertTrue(filled > 20);
    }
}
