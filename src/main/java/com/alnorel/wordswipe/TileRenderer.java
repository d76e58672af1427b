/*
 * Draws the letter board onto the view's canvas from prerendered bitmaps: each cell's text and
 * point value and its level icon are rasterized into tightly cropped bitmaps, then handed to
 * Cell.draw or Cell.drawResult. Layout is worked out on the first draw from the view's size; that
 * step also builds the digit and icon bitmaps, registers cells with the Grid and calls
 * listener.onStart. setLetters only updates cell content and marks the letter bitmaps stale, and
 * the next draw or drawAnimated rebuilds them. drawAnimated plays the quarter-turn rotation for
 * state 1 and the result highlight otherwise, and returns whether the animation has finished.
 */
package com.alnorel.wordswipe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;


public class TileRenderer {
	private MySurfaceView view;
    /**
     * Pixel gap used both as the board margin and as the inset on each side of a cell; cellSize
     * subtracts it twice.
     */
    private int padding = 2;
    boolean initialized = false;
    int frameCount = 0;
    float scale = 1;
    private boolean pendingUpdate = false;
    
    private Paint whitePaint;
    /**
     * Per-tile vertical adjustment filled by createLetterBitmaps, in the same order as
     * letterBitmaps.
     */
    public  int[] letterOffsets = new int[16];
    float rotationAngle = 0;
    private int boardWidth, boardHeight;
    
    private int tileSize,cellSize;
    private int offsetX, offsetY;

    private Rect textBounds;
    private Paint letterPaint;
    private Paint digitPaint;
    private Paint bitmapPaint;
    
    Bitmap[] letterBitmaps;
    Bitmap[] digitBitmaps;
    
    Bitmap[] iconBitmaps;
    private Canvas bitmapCanvas;
    private Rect dstRect;
    private Rect srcRect;
    private Typeface regularTypeface;
    private Typeface boldTypeface;

    private String[] pendingLetters;
    private Grid board = null;

    public TileRenderer(MySurfaceView view) {
        this.view = view;
        strokePaint = new Paint();
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
		// A failed font load is ignored and leaves that typeface field null; createLetterBitmaps
		// then keeps letterPaint's earlier typeface.
		try {
			semiBoldTypeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/ErcuSemiBold.ttf");
			regularFont = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/OpenSansRegular.ttf");
		} catch (Exception e) {
		}
    }
    /**
     * Rasterizes the values 1 to 12 with digitPaint into bitmaps cropped to each value's text
     * bounds, recycling any earlier set first; digitBitmaps[n - 1] holds value n.
     */
    private void createDigitBitmaps() {
        int[] numbers = {1,2,3,4,5,6,7,8,9,10,11,12};
        if(digitBitmaps!=null)
        {
        	for( Bitmap b : digitBitmaps)
        	{
        		b.recycle();
        	}
        }
        digitBitmaps = new Bitmap[12];
        int index = 0;
        for (int number : numbers) {
        	digitPaint.getTextBounds(number+"", 0, (number+"").length(), srcRect);
            Bitmap bitmap = Bitmap.createBitmap(Math.abs(srcRect.right - srcRect.left), Math.abs(srcRect.top - srcRect.bottom), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
            
            bitmapCanvas.setBitmap(bitmap);
            // Drawing at (-left, height - bottom) moves the text bounds onto the bitmap origin.
            // Example: bounds left 1, top -14, bottom 0 give a 14-pixel-high bitmap with the
            // baseline at y = 14.
            bitmapCanvas.drawText(""+number, -srcRect.left, srcRect.height()-srcRect.bottom, digitPaint);
            
            digitBitmaps[index] = bitmap;
            index++;
        }
    }

    /**
     * setBoard must have been called first, since the cell update locks on board.
     */
    public void setLetters(String[] letters,int[] scores,int[] numbers) 
    {
        pendingLetters = letters;
        pendingUpdate = true;
        int i = 0;
        synchronized(board)
        {
        for(Cell c:board.getCells())
        {
        	c.setSelected(false);
        	c.setHighlighted(false);
        	c.setAnimating(false);
        	// letters, scores and numbers are indexed in board cell order and need at least one
        	// entry per cell.
        	c.setContent(letters[i],scores[i],numbers[i]);
            i++;
        }
        }
		// Both flags are set so the render loop takes a pass without any touch event and actually
		// draws it.
		view.thread.needsDraw = true;
		view.thread.redrawRequested = true;
    }

    /**
     * Rebuilds one cropped bitmap per letter string, in board order, recycling the previous set;
     * the arrays hold 16 entries.
     */
    public void createLetterBitmaps(String[] letters) {
    	if(letterBitmaps!=null)
    	{
    		for(Bitmap b: letterBitmaps)
    		{
    			if(b!=null)
    				b.recycle();
    		}
    	}
        letterBitmaps = new Bitmap[16];
        int index = 0;
        int textSize;
        for (String letter : letters) {
           // longer texts get a smaller font so they still fit into the tile
           if(letter.length()>=3)
           {
        	   // Example: with tileSize 57, a four-character text gets 57 * 2 / 4 = 28, while one
        	   // or two characters keep 57.
        	   textSize = (tileSize*2/letter.length());
            
           }
           else
           {
        	   textSize = tileSize;
           }
           
           letterPaint.setTextSize(textSize);
           if(semiBoldTypeface!=null)
           {
        	   letterPaint.setTypeface(semiBoldTypeface);
           }
           letterPaint.getTextBounds(letter, 0, letter.length(), textBounds);
            
            Bitmap bitmap = Bitmap.createBitmap(Math.abs(textBounds.right - textBounds.left), Math.abs(textBounds.top - textBounds.bottom), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
            
            bitmapCanvas.setBitmap(bitmap);
            bitmapCanvas.drawText(letter, -textBounds.left, textBounds.height()-textBounds.bottom, letterPaint);
            // With the full tileSize the second term is 0, so the offset is just the text's
            // descent below the baseline.
            letterOffsets[index] = textBounds.bottom-(tileSize-textSize)/2;
           
           letterBitmaps[index] = bitmap;
           index++;
        }
    }
    
    /**
     * Slots 1 and 2 hold the level-2 and level-3 icons that iconFor returns; the other slots stay
     * null. Each icon is copied from the cached resource into a new cellSize/3 square, so
     * recycling it here leaves the cache's bitmap alone.
     */
    private void createIconBitmaps() {
        if (iconBitmaps != null) {
        	if (iconBitmaps[1] != null) iconBitmaps[1].recycle(); iconBitmaps[1] = null;
        	if (iconBitmaps[2] != null) iconBitmaps[2].recycle(); iconBitmaps[2] = null;
        }
        iconBitmaps = new Bitmap[5];
        Bitmap bitmap = Bitmap.createBitmap(cellSize / 3, cellSize / 3, Bitmap.Config.ARGB_8888);
        
        bitmapCanvas.setBitmap(bitmap);
        bitmapCanvas.drawBitmap(view.bitmapCache.getBitmap(R.drawable.x22, cellSize / 3, cellSize / 3), 0, 0, bitmapPaint);
    	iconBitmaps[1] = bitmap;
    	
    	bitmap = Bitmap.createBitmap(cellSize / 3, cellSize / 3, Bitmap.Config.ARGB_8888);
        bitmapCanvas.setBitmap(bitmap);
        bitmapCanvas.drawBitmap(view.bitmapCache.getBitmap(R.drawable.m3, cellSize / 3, cellSize / 3), 0, 0, bitmapPaint);
    	iconBitmaps[2] = bitmap;
    }

    /**
     * Must be called before setLetters, draw or drawAnimated, all of which lock on the board.
     */
    public void setBoard(Grid _board)
    {
    	board= _board;
    }
    
    public void draw(Canvas canvas,boolean[] selected) {
        drawBoard(board,canvas,selected);
    }

    private void drawBoard(Grid board, Canvas canvas,boolean[] selected) {
    	int i=0;
    	Bitmap bmp;
        // The first draw needs the view's real size, so layout is done here rather than in the
        // constructor.
        if (!initialized) {
        	 setupLayout(board);
        }
        // Letter bitmaps are rebuilt here, on the drawing path, after setLetters marks them stale.
        if(pendingUpdate)
        {
        	pendingUpdate = false;
        	createLetterBitmaps(pendingLetters);
        }
        synchronized(board)
        {
	        if(board!=null)
	        {
	        	for (Cell cell : board.getCells())
	        	{	
	        		// Points from 1 to 12 pick digitBitmaps[points - 1]; any other value shows the
	        		// bitmap for 1.
	        		if(cell.points>=1 && cell.points<=digitBitmaps.length)
	        		{
	        			bmp = digitBitmaps[cell.points - 1];
	        		}
	        		else
	        		{
	        			bmp = digitBitmaps[0];
	        		}
	        		if(selected[i])
	        		{
	        			cell.draw(canvas, padding, padding, cellSize, cellSize, offsetX, offsetY, selected[i], view.bitmapCache.getBitmap(R.drawable.button_orange6, cellSize,cellSize), letterBitmaps[i],bmp,iconFor(cell.level),letterOffsets[i]);
	        		}else{
	        			cell.draw(canvas, padding, padding, cellSize, cellSize, offsetX, offsetY, selected[i], view.bitmapCache.getBitmap(R.drawable.button_gray12, cellSize,cellSize), letterBitmaps[i],bmp,iconFor(cell.level),letterOffsets[i]);
	        		}
	        		// Cells are registered with the Grid only during the first pass, after each
	        		// has been drawn once.
	        		if(!initialized)
	        		{
	        			updateTile(board, i, cell);
	        		}
	        		i++;
	        	}
	        }
	        if(!initialized){ initialized = true;}
        }
    }

	/**
	 * Registers the cell with the Grid and fills its row and column lookup maps.
	 */
	private void updateTile(Grid board, int i, Cell cell) {
		board.registerCell(cell);
		// These two entries are put on every call; the entries keyed by the cell's own coordinates
		// are added only for index 15.
		board.rowByY.put(-100f, 0);
		board.columnByX.put(-100f, 0);
		if(i==15)
		{
			board.rowByY.put(cell.y, cell.row);
			board.columnByX.put(cell.x, cell.column);
		}
	}
    
    /**
     * Levels 2 and 3 get an icon; any other level gets null.
     */
    private Bitmap iconFor(int s)
    {
    	if(s==2)
    	{
    		return iconBitmaps[1];
    	}
    	else if(s==3)
    	{
    		return iconBitmaps[2];
    	}
    	return null;
    }
    /**
     * Derives all sizes from the view. Example with view width 400 and stroke width 0: boardWidth
     * = 400 - 4 = 396, cellSize = 396 / 4 - 4 = 95, tileSize = 95 * 3 / 5 = 57, digit text size
     * 19, icons 31 pixels square.
     */
    private void setupLayout(Grid board) 
    {
    	offsetX = padding; 
        offsetY = padding;
        boardWidth = view .getWidth() - (padding * 2)- (int)strokePaint.getStrokeWidth() * 2;
        boardHeight = view.getHeight() - (padding * 2)- (int)strokePaint.getStrokeWidth()*  2;
        cellSize = (boardWidth / 4) - (offsetX * 2); 
        
        // Cell geometry is stored on the Grid as well, using the same padding and stroke width as
        // the layout.
        board.halfCellSize = cellSize/2;
        board.minX = padding + strokePaint.getStrokeWidth();
        board.minY = padding + strokePaint.getStrokeWidth();
        scale = 5;
        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(Color.WHITE);
        letterPaint = new Paint();
        letterPaint.setAntiAlias(true);
        letterPaint.setColor(Color.parseColor("#535353"));
        
        boldTypeface = regularFont;
        regularTypeface = regularFont;
        
        whitePaint.setTypeface(boldTypeface);
        letterPaint.setTypeface(regularTypeface);
        
        digitPaint = new Paint();
        digitPaint.setAntiAlias(true);
        digitPaint.setColor(Color.parseColor("#535353"));
        digitPaint.setTypeface(boldTypeface);
        
        textBounds = new Rect();
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        srcRect = new Rect();
        dstRect = new Rect();

        // Letters and digits are sized from tileSize, three fifths of the cell, not from the full
        // cell.
        tileSize = cellSize*3/5;
        digitPaint.setTextSize(tileSize/3);
        whitePaint.setTextSize(tileSize/3);
        bitmapCanvas = new Canvas();
        // preload the tile backgrounds into the cache
        view.bitmapCache.getBitmap(R.drawable.button_gray12, cellSize,cellSize);
        view.bitmapCache.getBitmap(R.drawable.button_orange5, cellSize, cellSize);
        view.bitmapCache.getBitmap(R.drawable.button_blue3, cellSize, cellSize);
        view.bitmapCache.getBitmap(R.drawable.button_green8, cellSize, cellSize);
        createDigitBitmaps();
        createIconBitmaps();
        // Called once, from the first draw, after every size and bitmap is ready.
        view.listener.onStart();
        // At 50 frames a second this gives 10.8 degrees per frame.
        rotationStep = 540f / GameThread.framesPerSecond;
    }
   float rotationStep;
   
    /**
     * Draws one frame of the post-word animation and returns true once it has finished, which lets
     * the caller move on.
     */
    public boolean drawAnimated(Canvas canvas,boolean[] isSelected,boolean correct,boolean warning,int state,long t) 
    {
    	int i=0;
    	Bitmap bmp;
        if(pendingUpdate)
        {
        	pendingUpdate = false;
        	createLetterBitmaps(pendingLetters);
        }
        frameCount++;
        boolean isDone = true;
	    // Selected tiles are tinted green for a correct word, blue for a warning, and red
	    // otherwise.
	    Bitmap highlight = correct?view.bitmapCache.getBitmap(R.drawable.button_green8, cellSize,cellSize):(warning?view.bitmapCache.getBitmap(R.drawable.button_blue3, cellSize,cellSize):view.bitmapCache.getBitmap(R.drawable.button_red4, cellSize,cellSize));
        synchronized (board) {
            if(board!=null)
            {
            	// state 1 rotates the whole board until it has turned by 90 degrees
            	if(state == 1)
        		{
            		// The rotation steps as if at 20 frames a second, 27 degrees per frame. 90
            		// degrees is reached on the fourth frame, after which 50 is restored.
            		GameThread.framesPerSecond = 20;
            		rotationStep = 540f / GameThread.framesPerSecond;
            		rotationAngle += rotationStep;
    	        	canvas.save();
            		// The rotation pivots on the centre of the board area, not of the whole view.
            		canvas.rotate(rotationAngle, boardWidth/2, boardHeight/2);
            		isDone = false;
        		}
		        for (Cell cell : board.getCells())
		        {	
		        	if(cell.points>=1 && cell.points<=digitBitmaps.length)
	        		{
	        			bmp = digitBitmaps[cell.points - 1];
	        		}
	        		else
	        		{
	        			bmp = digitBitmaps[0];
	        		}
		        	// During rotation every tile is drawn plain gray, selected or not.
		        	if(state==1)
		        	{
		        		cell.draw(canvas, padding, padding, cellSize, cellSize, offsetX, offsetY, isSelected[i], view.bitmapCache.getBitmap(R.drawable.button_gray12, cellSize,cellSize), letterBitmaps[i],bmp,iconFor(cell.level),letterOffsets[i]);
		        	}
		        	else
		        	{
		        	  	if(isSelected[i])
				        {
						    // Each selected tile overwrites isDone, so the returned value comes
						    // from the last selected tile in board order; unselected tiles leave
						    // it unchanged.
						    isDone = cell.drawResult(canvas, padding, padding, cellSize, cellSize, offsetX, offsetY, isSelected[i],  view.bitmapCache.getBitmap(R.drawable.button_gray12, cellSize,cellSize), letterBitmaps[i],bmp,iconFor(cell.level),highlight,letterOffsets[i],correct,t);
				        }
				        else
				        {
		        			cell.draw(canvas, padding, padding, cellSize, cellSize, offsetX, offsetY, isSelected[i], view.bitmapCache.getBitmap(R.drawable.button_gray12, cellSize,cellSize), letterBitmaps[i],bmp,iconFor(cell.level),letterOffsets[i]);
				        }	
		        	}
			        i++;
		        }
		        if(state==1){
		        	canvas.restore();
		        }
		        if(state==1)
		        {
		        	// Once the angle reaches 90 the angle and framesPerSecond are restored and the
		        	// listener is told the turn is over.
		        	if(rotationAngle>=90)
		        	{
		        		rotationAngle = 0;
		        		GameThread.framesPerSecond = 50;
		        		view.listener.onTurnFinished();
		        		isDone = true;
		        	}
		        	else
		        	{
		        		isDone = false;
		        	}
		        }
            }
        }
        return isDone; 
    }
    
    /**
     * Only its stroke width enters the layout; Paint's default width of 0 adds no margin.
     */
    Paint strokePaint;
	 Typeface semiBoldTypeface;
	 Typeface regularFont;
	/**
	 * Recycles only the bitmaps this renderer built; backgrounds from view.bitmapCache stay cached.
	 * Nothing can be drawn after this call.
	 */
	public void release() {
		if(digitBitmaps!=null){
			for(Bitmap bmp : digitBitmaps){
				if(bmp!=null)bmp.recycle();
			}
		}
		digitBitmaps = null;
		if(iconBitmaps!=null){
			for(Bitmap bmp : iconBitmaps){
				if(bmp!=null)bmp.recycle();
			}
		}
		iconBitmaps = null;
		
		if(letterBitmaps!=null){
			for(Bitmap bmp : letterBitmaps){
				if(bmp!=null)bmp.recycle();
			}
		}
		
		letterBitmaps = null;
		// With view and bitmapCanvas set to null, this renderer can no longer reach the cache or
		// build bitmaps.
		view = null;
		bitmapCanvas = null;
		
	}
}
