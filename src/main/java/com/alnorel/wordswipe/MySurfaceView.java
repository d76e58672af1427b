/*
 * SurfaceView that draws the 4×4 board and collects touches for it. init creates the Grid, the
 * TileRenderer, the BitmapCache, a touch RingBuffer and a GameThread. onTouch filters motion
 * events and queues them for the thread. onDraw draws either a static frame or an animation step,
 * depending on renderState. Surface callbacks start and stop the thread. Only when the hosting
 * activity is finishing does surfaceDestroyed release the renderer and cache and swap in a
 * listener that ignores events.
 */
package com.alnorel.wordswipe;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;


public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
	
	/**
	 * gridWidth and gridSide are set in init from the display size and rotation.
	 */
	private int screenWidth,screenHeight,gridWidth,gridSide;
	private float density;
	private RectF screenRect;
	private Paint fillPaint;
	Grid grid;
	Context context;
	public MainActivitySquare activity;
	Paint clearPaint = new Paint();
	String tag = "MySurfaceView";
	public BitmapCache bitmapCache;
	int originX,originY;
	/**
	 * One flag per board cell, indexed like Grid.cells, passed to the renderer on every draw.
	 */
	public boolean[] cellSelected = new boolean[16];
	public boolean alreadyFound;
	private int maxWidth;
	/**
	 * Queue of pending touch events.
	 */
	RingBuffer touchQueue;
	public GameThread thread;
	TileRenderer renderer;
	/**
	 * 0 means a plain draw. Any other value makes onDraw run drawAnimated and makes onTouch drop
	 * touches.
	 */
	public int renderState = 0;
	public boolean wordAccepted = false;
	public GameListener listener;
	/**
	 * Installed by surfaceDestroyed when the screen finishes, so later game events reach nothing.
	 */
	public GameListener noopListener = new GameListener(){
		public int onResult(String word, int score, int maxLevel, ArrayList<Integer> cells) {return 0;}
		public void onStart() {}
		public void onBoardReset(int animationKind) {}
		public void onTileRemoved(int index, String text) {}
		@Override
		public void onTextChanged(String text) {

		}

		public void onTurnFinished() {}
		public void onTileAdded(int index, String text) {}
	};

	public boolean ready = false;
	public int animationKind = 0;

	public MySurfaceView(Context context) {
		super(context);
		init(context);
	}

	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		// Reads the same maxWidth attribute as MaxWidthSquareLinearLayout.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
		this.maxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth, Integer.MAX_VALUE);
		a.recycle();

	}

	public void queueTouch(int ev, float x, float y) {
		touchQueue.offer(ev,x,y);
	}

	private void init(Context context) {
		this.context = context;
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// When rotated sideways the grid takes two thirds of the screen width
		int orientation;
		// getRotation is tried first, with getOrientation as the fallback when the method is
		// missing.
		try {orientation = display.getRotation(); } catch (NoSuchMethodError nsme) {orientation = display.getOrientation();};
		if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) {
			screenWidth = display.getWidth(); // deprecated
			screenHeight = display.getHeight(); // deprecated
			// Integer division comes first: a width of 1000 gives 1000 / 3 * 2 = 666.
			gridWidth = screenWidth/3*2;
			gridSide = screenHeight;
		} else {
			screenWidth = display.getWidth(); // deprecated
			screenHeight = display.getHeight(); // deprecated
			gridWidth = gridSide = screenWidth;
		}
		bitmapCache = new BitmapCache(context);
		// The touch queue is created with a size of 1000.
		touchQueue = new RingBuffer(1000);
		renderer = new TileRenderer(MySurfaceView.this);
		grid = new Grid();
		renderer.setBoard(grid);
		int[] loc = new int[2];
		// The on-screen position is read once, here, and onTouch uses it to bound moves.
		getLocationOnScreen(loc);
		originX = loc[0];
		originY = loc[1];
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;
		screenRect = new RectF(0, 0, dm.widthPixels, dm.heightPixels);
		getHolder().addCallback(this);
		setFocusable(true);
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.RGBA_8888);
		// With CLEAR, drawPaint wipes every pixel to transparent. Together with RGBA_8888 and
		// setZOrderOnTop, the views behind the surface show through.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// The thread is only created here; surfaceCreated starts it.
		thread = new GameThread(this, getHolder());
		this.setOnTouchListener(this);
		fillPaint = new Paint();
		fillPaint.setDither(true);
		fillPaint.setColor(0xFF000000);
		// Set last, so onDraw and setLetters do nothing until initialisation has finished.
		ready = true;
	}

	@Override
	public void onDraw(Canvas c) {

		if (c == null) return;
		if (!ready) return;

		c.drawPaint(clearPaint);

		if (renderer == null) return;

		// In plain state, a single draw is made and no further frame is requested.
		if (renderState == 0) {
			renderer.draw(c, cellSelected);
			return;
		} else {
			// A false result from drawAnimated sets state 1 and true sets state 2. Either way,
			// needsDraw asks the thread for another frame.
			if (!renderer.drawAnimated(c, cellSelected, wordAccepted, alreadyFound, animationKind, thread.elapsed))
				renderState = 1;
			else
				renderState = 2;
			thread.needsDraw = true;
		}

	}

	public void setLetters(String[] letters, int[] points, int[] levels) {
		if (!ready) return;
		if (renderer != null)
			renderer.setLetters(letters, points, levels);
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		startThread();
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared while the thread stops, so onDraw and setLetters do nothing meanwhile.
		ready = false;
		stopThread();
		if (renderer == null) return;
		// Only a finishing screen releases the board. A surface destroyed in the background comes
		// back through surfaceCreated, which draws the same board again.
		if (getContext() instanceof Activity && !((Activity) getContext()).isFinishing()) {
			ready = true;
			return;
		}
		// From here on, the renderer and cache are gone, and onDraw returns early on the null
		// renderer.
		renderer.release();
		renderer = null;
		if (bitmapCache != null) {
			bitmapCache.clear();
		}
		bitmapCache = null;
		listener = noopListener;
	}

	public void setActivity(MainActivitySquare activity) {
		this.activity = activity;
	}

    public void startThread() {
		// A Thread object cannot be started twice, so a terminated one is replaced. The new thread
		// is told to redraw if the renderer already holds a board.
		if (thread.getState() == Thread.State.TERMINATED) {
			thread = new GameThread(this, getHolder());
			thread.redrawRequested = renderer != null && renderer.initialized;
		}
		thread.setRunning(true);
		// start() is valid only on a thread that has never run, so this must not be called while
		// the current thread is alive.
		thread.start();
	}
    public void stopThread() {
		boolean retry = true;
		thread.setRunning(false);
		// join is retried until the thread has ended, so the caller blocks until then and
		// interrupts are ignored.
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {}
		}
	}
	/**
	 * The far-off starting values keep the first MOVE from falling inside the slop box.
	 */
	float lastX = -1000, lastY = -1000;
	int touchSlop = 2;
	float touchX = 0;
	float touchY = 0;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_UP)) {
			// Drops a MOVE that stays within 2 px of the last queued point on both axes. With the
			// last point at (100,100), (101,99) is dropped and (103,100) is queued.
			if ((event.getAction() == MotionEvent.ACTION_MOVE) && (lastX - event.getX() < touchSlop) && (lastX - event.getX() > -touchSlop) && (lastY - event.getY() < touchSlop) && (lastY - event.getY() > -touchSlop))
				return true;
			// Drops a MOVE more than 10 px outside the view's bounds, measured from originX and
			// originY.
			if ((event.getAction() == MotionEvent.ACTION_MOVE) && ((touchX < originX-10) || (touchY < originY-10) || (touchX > originX + this.getWidth()+10) || (touchY > originY + this.getHeight()+10)))
				return true;
			// Touches are discarded while an animation runs.
			if (renderState > 0) return true;
			lastX = event.getX();
			lastY = event.getY();
			queueTouch(event.getAction(), event.getX(), event.getY());
			try {
				// Sleeping 16 ms after each queued event limits queuing to about 62 events a
				// second.
				Thread.sleep(16);
			} catch (InterruptedException e) {
				Log.v("App: ","Error 2");
			}
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			lastX = -1000;
			lastY = -1000;
			return false;
		}
		return false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

}
