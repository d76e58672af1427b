/*
 * Draws a single round-capped line between two points. setLine stores the ends and calls
 * invalidate, so onDraw paints the new line on a later frame.
 */
package com.alnorel.wordfindlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * One straight line over its parent, in the parent's coordinates. Added without layout params,
 * it fills the parent.
 */
public class LineView extends View {

    private Paint paint;
    private float x1, y1, x2, y2;

    public LineView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#FFff6600"));
        // Four density-independent pixels: on a screen with density 2 the stroke is 8 pixels wide.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setLine(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }
}
