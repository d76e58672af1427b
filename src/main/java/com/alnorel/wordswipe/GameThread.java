/*
 * Runs the render loop on its own thread and turns queued touch events from the view into a word
 * selection. Each pass, while running is true, locks on the view, consumes at most one touch event
 * through updateSelection, resets the game when renderState is 2, draws through view.draw when
 * needsDraw is set, and then sleeps to hold the frame interval. The selection state
 * (selectedIndices, textBuilder, score, maxLevel, canExtend) is kept in step with the view's
 * cellSelected array and reported to view.listener. setRunning(true) must be called before start,
 * or run exits at once.
 */
package com.alnorel.wordswipe;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public class GameThread extends Thread {
	/**
	 * Lets other code, such as TileRenderer.setLetters, force one pass of the loop without a touch
	 * event; that pass clears it again.
	 */
	public boolean redrawRequested = false;
	int score = 0;
	int maxLevel = 1;
	/**
	 * Cell indices in the order they were selected; the last entry is the tile the next touch
	 * extends from or steps back off.
	 */
	ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
	/**
	 * Computed once at construction from the static field: 1000/50 = 20 ms between frames. Later
	 * changes to framesPerSecond leave this unchanged.
	 */
	long frameInterval = 1000/framesPerSecond;
	static long framesPerSecond = 50;
	long lastFrameTime = 0;
	public long elapsed = 0;
	private long startTime;
    private long lastTime;
    private boolean dirty = false;
    /**
     * Gates drawing in run: it stays true for the whole of renderState 1, so animation frames keep
     * drawing, and is cleared after any other frame is drawn.
     */
    public boolean needsDraw = true;
    private MySurfaceView view;
    private SurfaceHolder holder;
    StringBuilder textBuilder;
    private boolean running;
	String currentText = "";
	int state = 0;
	long frameStart,sleepMillis;
	int touchX,touchY;
	public GameThread(MySurfaceView view, SurfaceHolder holder) {
        this.holder = holder;
        this.view = view;
        this.running = false;
        textBuilder = new StringBuilder();
        startTime = SystemClock.uptimeMillis();
        lastTime = 0;
    }

    public void setRunning(boolean run) {
        this.running = run;
    }

    @Override
    public void run() {
    	lastFrameTime = System.currentTimeMillis();
        while (running) {
	        frameStart = System.currentTimeMillis();
	        Canvas canvas = null;
            try {
            	synchronized (view) {
	            	// A pass does work only when a touch event is waiting, a redraw was asked for,
	            	// or renderState is 1 or 2; otherwise the loop only sleeps.
	            	if (view.touchQueue.peekId() != -1 || this.redrawRequested==true || view.renderState == 1
							|| view.renderState == 2) {
		            	long curFrameTime = System.currentTimeMillis();
	                	// elapsed is measured from the previous pass that did work, not from the
	                	// previous loop iteration.
	                	elapsed = System.currentTimeMillis() - lastFrameTime;
	                	updateSelection();
		            	lastFrameTime = curFrameTime;
		            	if (view.renderState == 2) {
		            		// renderState 2 is handled after the pending event is consumed; reset
		            		// sets needsDraw, so the cleared board is drawn in this same pass.
		            		resetGame();
		            	}
		                if (holder.getSurface().isValid() && needsDraw) {
		                	canvas = holder.lockCanvas(null);
		                    synchronized (holder) {
		                    	view.draw(canvas);
		                    	if (view.renderState != 1) needsDraw = false;	
		                    }
		                }
	            	    if (redrawRequested == true) 
		            	{
	            	    	redrawRequested = false;
		            	}
	            	}
                } 
            }
            catch(NoSuchElementException e){}
            finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
                // Example: a pass that took 8 ms sleeps 20 - 8 = 12 ms; a pass of 20 ms or more
                // sleeps a flat 10 ms, so the loop always pauses.
                sleepMillis = frameInterval - (System.currentTimeMillis()-frameStart);
                try {
                	if (sleepMillis > 0) sleep(sleepMillis);
                	else sleep(10);
                }
                catch(Exception ex) {
                }
            }
        }
    }

    /**
     * Cleared once a suffix tile is added, so no further tile joins the word; set again on
     * ACTION_UP.
     */
    boolean canExtend = true;
   
	private void resetGame() {
		reset();
	}

	/**
	 * Clears all selection and scoring state under the view lock, returns renderState to 0 and
	 * tells the listener, passing the view's current animationKind.
	 */
	private void reset() {   
		synchronized (view) {
			for(int i=0;i<view.cellSelected.length;i++){
				view.cellSelected[i] = false;
			}
	    	view.renderState = 0;
	    	textBuilder.setLength(0);
    		needsDraw = true;
	        score = 0;
	        maxLevel = 1;
	        selectedIndices.clear();
	        view.listener.onBoardReset(view.animationKind);
		}
	}
	

	
	/**
	 * Handles the head of view.touchQueue, if any. ACTION_UP ends the word and submits it; any
	 * other id is read as a pointer position that may add the tile under it or step back off the
	 * last tile. The event is polled at the end whether or not it changed the selection.
	 */
	private void updateSelection(){
		synchronized(view) {
			if(view.touchQueue.peekId()!=-1)
			{
				if(view.touchQueue.peekId()==MotionEvent.ACTION_UP)
				{
					view.renderState = 1;
					view.animationKind = 0;
					for(int index: selectedIndices) { 
						Cell selectedCell = view.grid.cells[index];
				        // maxLevel starts at 1 (and is set back to 1 by reset), so a word made
				        // only of level-1 tiles reports 1.
				        if(selectedCell.level>maxLevel){ maxLevel = selectedCell.level; }
					}
					// The returned code sets the feedback flags: 1 marks the word accepted, 2
					// marks it already found, any other value sets neither.
					int res = view.listener.onResult(textBuilder.toString(), score, maxLevel, selectedIndices);
					view.wordAccepted = (res==1); 
					view.alreadyFound = (res==2);
				    needsDraw = true;
					this.canExtend = true;
				}
				else
				{
					touchX = (int) view.touchQueue.peekX();
					touchY = (int) view.touchQueue.peekY();

					Cell lastCell = null;
					int lastCellIndex = selectedIndices.size() - 1;
					if(selectedIndices.size()>0) {
						int lastCellID = selectedIndices.get(lastCellIndex);
						lastCell = view.grid.cells[lastCellID];
					}
					// lastCell is null while nothing is selected; it is passed to findCell
					// together with the touch point.
					Cell currentCell = view.grid.findCell(touchX, touchY, lastCell);
	    			currentText = "";
	        		if(currentCell!= null)
	        		{
	        			if(view.cellSelected[currentCell.index]==false)
	        			{
	        				boolean noClear = false;
	        				// A prefix tile of two or more characters can only start a word: once
	        				// text exists it is skipped and the frame is not marked for drawing.
	        				if(currentCell.text.length() >= 2 && textBuilder.length() != 0 && currentCell.isPrefix) {
	    	        			Log.d("letter","isPrefix Yes");
	        					needsDraw = false;
	        					noClear = true;
	    	        		}
	        				if (!(noClear==true) && this.canExtend) {
	    		            	view.cellSelected[currentCell.index] = true;
	    		                selectedIndices.add(currentCell.index);
	    					    // Prefix tiles contribute all but their last character and suffix
	    					    // tiles all but their first; e.g. a suffix tile with text "xyz"
	    					    // appends "yz" and ends extension.
	    					    if(currentCell.isPrefix) currentText = currentCell.text.substring(0,currentCell.text.length()-1);
	    			            else if(currentCell.isSuffix) {
	    			            	currentText = currentCell.text.substring(1,currentCell.text.length());
	    			            	this.canExtend = false;
							    }
	    					    else currentText = currentCell.text;
	    			            textBuilder.append(currentText);
					        	if(view.listener!=null) view.listener.onTileAdded(currentCell.index, currentText);
					        	needsDraw = true;
	    			            score+=currentCell.points;
	        				}
	        			}
	        			else
	        			{
	        				// moving back onto the previous cell deselects the last one
	        				if(selectedIndices.size()>=2) {
		        				// Only a touch on the second-to-last selected tile undoes a step;
		        				// lastCell is non-null here because at least two tiles are
		        				// selected.
		        				int lastCellID = selectedIndices.get(selectedIndices.size()-2);
		        				if(currentCell.index==lastCellID){
			        				view.cellSelected[lastCell.index] = false;
			        				selectedIndices.remove(lastCellIndex);
		        					int removeCount = 0;
		        					// The trim length matches what was appended for that tile:
		        					// e.g. a prefix tile "ab" removes 1 character, a plain tile
		        					// "ab" removes 2.
		        					if(lastCell.isPrefix) removeCount = lastCell.text.substring(0,lastCell.text.length()-1).length();
		        					else if(lastCell.isSuffix) removeCount = lastCell.text.substring(1,lastCell.text.length()).length();
		        					else removeCount = lastCell.text.length();
		        					textBuilder.setLength(textBuilder.length()- removeCount);
		        					score -= lastCell.points;
									if(view.listener!=null) view.listener.onTileRemoved(lastCell.index, lastCell.text);
									needsDraw = true;
			        			}
		        			}
	        			}
	        		}
				}
				// The listener hears about text changes only when this event left the frame marked
				// for drawing.
				if(needsDraw && view.listener!=null) view.listener.onTextChanged(textBuilder.toString());
				view.touchQueue.poll();
			}
		}
		
		
	}
	/**
	 * Returns the highest level among the given cells, never below 1, so an empty array gives 1.
	 */
	public int maxLevelOf(int[] indices)
	{
		synchronized(view) {
    		int lvl = 1;
    		for(int index: indices) { 
    			Cell selectedCell = view.grid.cells[index];
 		        if(selectedCell.level>lvl){ lvl = selectedCell.level; }
    		}
    		return lvl;
		}
	}
}
