/*
 * Maps touch points onto a 4×4 letter board whose cells are indexed as column + row * 4. A first
 * touch is resolved through the sorted edge maps that registerCell fills. Each later touch moves
 * from the current cell only to its neighbour in the touch direction, and only when that
 * neighbour's centre is at least as close and the pair is listed in connections. registerCell and
 * the minX, minY and halfCellSize fields must be set before findCell gives useful answers.
 */
package com.alnorel.wordswipe;

import android.graphics.Color;

import java.util.HashSet;
import java.util.SortedMap;
import java.util.TreeMap;

public class Grid {

    Cell[] cells;
	public float minX;
	public float minY;
	public int halfCellSize;
	/**
	 * Maps each cell's left edge to its column, and rowByY maps each top edge to its row; both are
	 * sorted, so columnAt and rowAt can use headMap.
	 */
	public SortedMap<Float, Integer> columnByX = new TreeMap<Float, Integer>();
	public SortedMap<Float, Integer> rowByY = new TreeMap<Float, Integer>();

	/**
	 * Lists every cell touching each index, diagonals included. For example, 5 (row 1, column 1)
	 * has all eight surrounding cells, while corner 0 has three.
	 */
	int[][] neighbors = new int[][] {
      { 1, 4, 5 }, // 0
      { 0, 2, 4, 5, 6 }, // 1
      { 1, 3, 5, 6, 7 }, // 2
      { 2, 6, 7 }, // 3
      { 0, 1, 5, 8, 9 }, // 4
      { 0, 1, 2, 4, 6, 8, 9, 10 }, // 5
      { 1, 2, 3, 5, 7, 9, 10, 11 }, // 6
      { 2, 3, 6, 10, 11 }, // 7
      { 4, 5, 9, 12, 13 }, // 8
      { 4, 5, 6, 8, 10, 12, 13, 14 }, // 9
      { 5, 6, 7, 9, 11, 13, 14, 15 }, // 10
      { 6, 7, 10, 14, 15 }, // 11
      { 8, 9, 13 }, // 12
      { 8, 9, 10, 12, 14 }, // 13
      { 9, 10, 11, 13, 15 }, // 14
      { 10, 11, 14 }, // 15
  };

	/**
	 * The eight columns follow row 5: left, up-left, up, up-right, right, down-right, down,
	 * down-left. A -1 marks a step off the board, as at the top of row 0.
	 */
	int[][] neighborByDirection = new int[][] {
		{ -1, -1, -1, -1,  1,  5,  4, -1 }, // 0
		{  0, -1, -1, -1,  2,  6,  5,  4 }, // 1
		{  1, -1, -1, -1,  3,  7,  6,  5 }, // 2
		{  2, -1, -1, -1, -1, -1,  7,  6 }, // 3
		{ -1, -1,  0,  1,  5,  9,  8, -1 }, // 4
		{  4,  0,  1,  2,  6, 10,  9,  8 }, // 5
		{  5,  1,  2,  3,  7, 11, 10,  9 }, // 6
		{  6,  2,  3, -1, -1, -1, 11, 10 }, // 7
		{ -1, -1,  4,  5,  9, 13, 12, -1 }, // 8
		{  8,  4,  5,  6, 10, 14, 13, 12 }, // 9
		{  9,  5,  6,  7, 11, 15, 14, 13 }, // 10
		{ 10,  6,  7, -1, -1, -1, 15, 14 }, // 11
		{ -1, -1,  8,  9, 13, -1, -1, -1 }, // 12
		{ 12,  8,  9, 10, 14, -1, -1, -1 }, // 13
		{ 13,  9, 10, 11, 15, -1, -1, -1 }, // 14
		{ 14, 10, 11, -1, -1, -1, -1, -1 }  // 15
	};
	private int selectedColor;
	private int pathColor;
	private int endColor;

	public Grid() {
        this.cells = new Cell[4*4];
        for (int i=0; i<cells.length; i++) {
            this.cells[i] = new Cell(i);
        }
        selectedColor = Color.parseColor("#FFa500ff");
        pathColor = Color.parseColor("#FFf79608");
        endColor = Color.parseColor("#FFff6600");
        // Built once, here; findCell's step test depends on connections being filled.
        buildConnections();
	}

	public Cell[] getCells() {
		return cells;
	}

	/**
	 * Keys are exact float edges, so a second cell with the same edge overwrites the mapping.
	 */
	public void registerCell(Cell cell) {
		rowByY.put(cell.top, cell.row);
		columnByX.put(cell.left, cell.column);
	}

	/**
	 * With no current cell, the touch is located absolutely. Otherwise only a one-step move from
	 * the current cell is considered. Returns null when the touch lies left of minX or above minY,
	 * or when no valid cell is found.
	 */
	public Cell findCell(int x, int y, Cell cell) {
		if (x < minX || y < minY)
			return null;

		if (cell == null) {
            int row = rowAt(y);
            int column = columnAt(x);
            // For example, row 2 and column 1 give index 1 + 2 * 4 = 9.
            if (row >=0 && column >= 0)
            	return cells[column + row * 4];
            else
            	return null;
		} else {
			// Squared distance from the touch to the centre of the current cell (left or top plus
			// halfCellSize). Only comparisons are made, so no square root is needed.
			float distanceSq = (x - cell.left  - halfCellSize)*(x - cell.left  - halfCellSize)
								 + (y - cell.top  - halfCellSize)*(y - cell.top  - halfCellSize);

			// The offset is taken from cell.x and cell.y, with y passed before x.
			int direction = Direction.directionOf(y - cell.y, x - cell.x);
			int nextIndex = neighborByDirection[cell.index][direction];
			if (nextIndex == -1)
				return null;
			Cell nextCell = cells[nextIndex];
			float nextDistanceSq = (x - nextCell.left  - halfCellSize)*(x - nextCell.left  - halfCellSize)
								 + (y - nextCell.top  - halfCellSize)*(y - nextCell.top  - halfCellSize);

			// Step only to the neighbour in the touch direction, if it is closer and connected
			if (nextDistanceSq <= distanceSq && connections.contains((cell.index + "-" + nextIndex))) {
				// Because the test is <=, a touch exactly midway between the two centres moves to
				// the neighbour.
				return cells[nextIndex];
			} else {
                return null;
			}
		}
	}

	public int columnAt(float x) {
		// headMap keeps keys strictly below x, so the column is the one with the largest edge
		// left of x. With edges 50, 150, 250, 350, x = 200 gives the column of 150, and x ≤ 50
		// gives -1.
		SortedMap<Float, Integer> before = columnByX.headMap(x);
		if (before == null || before.size() <= 0)
            return -1;
        if (before.lastKey() != null)
        	return columnByX.get(before.lastKey());
        else
        	return -1;
	}

	/**
	 * Same rule as columnAt, applied to top edges: y at or above the first edge gives -1.
	 */
	public int rowAt(float y) {
		SortedMap<Float, Integer> before = rowByY.headMap(y);
		if (before == null || before.size() <= 0)
            return -1;
        if (before.lastKey() != null)
        	return rowByY.get(before.lastKey());
        else
        	return -1;
	}

	/**
	 * Holds "from-to" index strings such as "5-10", the same form findCell builds to test a step.
	 */
	HashSet<String> connections;

	private void buildConnections() {
		connections = new HashSet<String>();
		for (int i=0; i<neighbors.length; i++){
			for (int j=0; j<neighbors[i].length; j++) {
				connections.add(i+"-"+neighbors[i][j]);
			}
		}
	}

}
