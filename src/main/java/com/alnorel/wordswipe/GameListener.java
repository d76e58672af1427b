package com.alnorel.wordswipe;

import java.util.ArrayList;

/** Callbacks from the board. GameThread and TileRenderer call them on the render thread. */
public interface GameListener {
	/**
	 * A swipe ended. score is the sum of the tiles' points, maxLevel the highest tile level (at
	 * least 1), cells the selected indices in order. Returns 1 (accepted), 2 (already found) or
	 * 0 (not accepted); the board colours the tiles by it.
	 */
	int onResult(String word, int score, int maxLevel, ArrayList<Integer> cells);

	/** The layout is known and the board has been drawn once. */
	void onStart();

	/** The board was reset after an animation; animationKind is the view's (1 after the quarter turn). */
	void onBoardReset(int animationKind);

	/**
	 * The last tile was taken back by moving onto the tile before it; index and text are those
	 * of that earlier tile.
	 */
	void onTileRemoved(int index, String text);

	/** The text swiped so far. */
	void onTextChanged(String text);

	/** The board finished its quarter turn. */
	void onTurnFinished();

	/** A tile joined the word; text is what it added. */
	void onTileAdded(int index, String text);
}
