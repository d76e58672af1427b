/*
 * Maps a swipe's screen offset to one of eight direction numbers.
 */
package com.alnorel.wordswipe;

/**
 * The eight directions, 0 to 7 in the order of Grid.neighborByDirection: W, NW, N, NE, E, SE, S, SW.
 */
public class Direction {
	/**
	 * dy grows downwards, as on the screen. Each direction covers 45 degrees around its axis, so
	 * (dy, dx) = (-10, 3) is N and (-10, 10) is NE. (0, 0) gives E.
	 */
	public static int directionOf(float dy, float dx) {
		// atan2 gives -180..180 with E at 0 and S at 90; W (+-180) lands on 0 and 8.
		double angle = Math.toDegrees(Math.atan2(dy, dx));
		// Example: straight down, (1, 0), is 90 degrees, and (90 + 180) / 45 = 6, which is S.
		return (int) Math.round((angle + 180) / 45) % 8;
	}
}
