/*
 * attach swaps a fresh GameThread bound to a Holder into the view, and the test then calls
 * surfaceCreated itself, since the holder drops callbacks. waitDrawn and waitIdle poll the view's
 * fields from the test thread while the render thread works. touch and swipe turn cell indexes
 * into MotionEvents at each cell's stored x and y, so they need the board drawn first.
 */
package com.alnorel.wordswipe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.alnorel.wordfindlib.TestSupport;

import org.robolectric.shadows.ShadowLooper;

/**
 * Runs a board's render thread under Robolectric, whose SurfaceView has no surface: a holder
 * whose canvas draws into a bitmap stands in for the display, and touches go to the view as
 * MotionEvents.
 */
public final class BoardSupport {

    private BoardSupport() {
    }

    /** The display's surface: a bitmap the size of the view. */
    public static class Holder implements SurfaceHolder {
        private final MySurfaceView view;
        private final Surface surface = new Surface() {
            @Override public boolean isValid() { return true; }
        };
        /**
         * Volatile because it may be created inside lockCanvas on the render thread while the test
         * thread reads it.
         */
        public volatile Bitmap bitmap;

        Holder(MySurfaceView view) {
            this.view = view;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // Made on first lock at the view's current size, so the view must be laid out first:
            // Bitmap.createBitmap throws for a zero width or height.
            if (bitmap == null)
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(bitmap);
        }

        @Override public Canvas lockCanvas() { return lockCanvas(null); }
        @Override public Surface getSurface() { return surface; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, view.getWidth(), view.getHeight()); }
        @Override public boolean isCreating() { return false; }
        /**
         * Nothing is posted; the frame simply stays in the bitmap.
         */
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        /**
         * Callbacks are dropped, so tests must call surfaceCreated and surfaceDestroyed
         * themselves.
         */
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }

    /**
     * Gives the board a render thread drawing on a Holder. Call the view's surfaceCreated with
     * it once the view is laid out, and surfaceDestroyed at the end.
     */
    public static Holder attach(MySurfaceView view) {
        Holder holder = new Holder(view);
        // The new thread keeps the draw the board's own thread was asked for (letters given).
        boolean redraw = view.thread.redrawRequested;
        view.thread = new GameThread(view, holder);
        view.thread.redrawRequested = redraw;
        return holder;
    }

    public static Cell[] cells(MySurfaceView view) {
        return view.grid.getCells();
    }

    /** Waits until the render thread has drawn the board once (the cells know their places). */
    public static void waitDrawn(final MySurfaceView view) {
        // Cell places stay at 0 until a frame is drawn, so a positive x on the last cell marks the
        // first frame.
        TestSupport.waitFor("the board drawn", 20, () -> cells(view)[15].x > 0);
    }

    public static void touch(MySurfaceView view, int action, int cell) {
        Cell target = cells(view)[cell];
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, target.x, target.y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Down on the first cell, over the others, up on the last; then waits for the board. */
    public static void swipe(MySurfaceView view, int... path) {
        for (int i = 0; i < path.length; i++)
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, path[i]);
        // UP repeats the last cell, so a one-cell path is a DOWN and an UP on the same place.
        touch(view, MotionEvent.ACTION_UP, path[path.length - 1]);
        waitIdle(view);
    }

    /** Waits until every queued touch is handled and the board is back at rest. */
    public static void waitIdle(final MySurfaceView view) {
        TestSupport.waitFor("the board at rest", 20,
                () -> view.touchQueue.peekId() == -1 && view.renderState == 0);
        // Then runs every task waiting on the main looper, so work the board posted there is done
        // before the test checks.
        ShadowLooper.idleMainLooper();
    }
}
