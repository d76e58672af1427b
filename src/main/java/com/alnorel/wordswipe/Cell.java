/*
 * Holds one board tile's text, points and level along with its draw state, and paints it. draw and
 * drawResult both go through drawTile, which recomputes the tile's screen position from its row
 * and column on every frame. drawResult also runs a short timer over successive calls, switching
 * the tile from the highlight bitmap back to the normal one once the time is up.
 */
package com.alnorel.wordswipe;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * One tile of the board. Its place on the screen is known after the first draw: left and
 * top hold the tile's top-left corner (Grid adds half a cell), x and y its centre.
 */
public class Cell {
	/** How long the result colour stays on a tile after a swipe, in milliseconds. */
	static final long RESULT_MILLIS = 300;

	public int index;
	public int row;
	public int column;
	public float x;
	public float y;
	public float left;
	public float top;
	public String text = "";
	public int points;
	public int level = 1;
	/** The text ends with '-': it starts a word and adds itself without the dash. */
	public boolean isPrefix;
	/** The text starts with '-': it ends a word and adds itself without the dash. */
	public boolean isSuffix;
	private boolean selected;
	private boolean highlighted;
	private boolean animating;
	private long animationTime;

	public Cell(int index) {
		this.index = index;
		// Four columns are assumed: index 6 is row 1, column 2.
		this.row = index / 4;
		this.column = index % 4;
	}

	public void setContent(String text, int points, int level) {
		this.text = text;
		this.points = points;
		this.level = level;
		// A text of just "-" sets both flags.
		isPrefix = text.endsWith("-");
		isSuffix = text.startsWith("-");
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public void setAnimating(boolean animating) {
		this.animating = animating;
	}

	/**
	 * Each column takes width + 2 * padX, starting at offsetX; rows likewise. The letter bitmap
	 * is centred horizontally, and its bottom sits letterOffset below a baseline at 7/10 of the
	 * tile. The points go to the top-left corner, the level icon (if any) to the top-right.
	 */
	public void draw(Canvas canvas, int padX, int padY, int width, int height, int offsetX, int offsetY,
			boolean selected, Bitmap background, Bitmap letter, Bitmap digit, Bitmap icon, int letterOffset) {
		this.selected = selected;
		drawTile(canvas, padX, padY, width, height, offsetX, offsetY, background, letter, digit, icon, letterOffset);
	}

	/**
	 * Draws the tile on the highlight background until RESULT_MILLIS have passed, counting the
	 * frame times t from the second call on (the first t also holds the time before the swipe
	 * ended). Then draws it on background and returns true.
	 */
	public boolean drawResult(Canvas canvas, int padX, int padY, int width, int height, int offsetX, int offsetY,
			boolean selected, Bitmap background, Bitmap letter, Bitmap digit, Bitmap icon, Bitmap highlight,
			int letterOffset, boolean correct, long t) {
		this.selected = selected;
		if (!animating) {
			animating = true;
			highlighted = true;
			// The first call ignores t and starts at 0. With t of 16, each later call adds 16, so
			// the 20th call reaches 304 and ends the highlight.
			animationTime = 0;
		} else {
			animationTime += t;
		}
		if (animationTime >= RESULT_MILLIS) {
			animating = false;
			highlighted = false;
		}
		drawTile(canvas, padX, padY, width, height, offsetX, offsetY, highlighted ? highlight : background, letter, digit, icon, letterOffset);
		// Once it returns true, animating is false again, so another call starts a new highlight.
		return !animating;
	}

	private void drawTile(Canvas canvas, int padX, int padY, int width, int height, int offsetX, int offsetY,
			Bitmap background, Bitmap letter, Bitmap digit, Bitmap icon, int letterOffset) {
		// Example: offsetX 10, padX 5, width 100 and column 2 give left = 10 + 2 * 110 + 5 = 235
		// and x = 285.
		left = offsetX + column * (width + 2 * padX) + padX;
		top = offsetY + row * (height + 2 * padY) + padY;
		x = left + width / 2f;
		y = top + height / 2f;

		canvas.drawBitmap(background, left, top, null);
		// With top 100 and height 80 the baseline is 156; a 40-pixel-high letter with letterOffset
		// 4 is drawn from y = 120.
		float baseline = top + height * 7 / 10f;
		canvas.drawBitmap(letter, x - letter.getWidth() / 2f, baseline - letter.getHeight() + letterOffset, null);
		canvas.drawBitmap(digit, left + width / 10f, top + height / 10f, null);
		if (icon != null)
			canvas.drawBitmap(icon, left + width - icon.getWidth() - width / 20f, top + height / 20f, null);
	}
}
