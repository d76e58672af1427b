/*
 * A MySurfaceView that sizes itself from the width it is given. It measures with the width spec
 * for both sides, then either caps the width at the styled maxWidth or trims 15dp off it. maxWidth
 * comes from the MaxWidthLinearLayout attributes and defaults to Integer.MAX_VALUE, so without
 * that attribute the cap never applies.
 */
package com.alnorel.wordfindlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.alnorel.wordswipe.MySurfaceView;

public class WordGameSurface extends MySurfaceView {

    private GameController gameController;
    private GameApplication app;
    private int maxWidth;
    private float density;


    public WordGameSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in the layout editor, where app and gameController stay null.
        if (!isInEditMode()) {
            app = (GameApplication) context.getApplicationContext();
            gameController = app.getSession();
        }
        density = context.getResources().getDisplayMetrics().density;

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
        maxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth, Integer.MAX_VALUE);
        // The TypedArray is recycled once maxWidth has been read from it.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is used for both dimensions.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        // The height stays as measured from the width spec, so a 720px width with maxWidth 600px
        // ends up 600 by 720.
        int measuredWidth = getMeasuredWidth();

        // Above the cap, the width becomes exactly maxWidth. Otherwise 15dp is subtracted, e.g.
        // 30px at density 2.
        if (measuredWidth > maxWidth)
            setMeasuredDimension(maxWidth, getMeasuredHeight());
        else
            setMeasuredDimension(getMeasuredWidth() - (int) (15 * density), getMeasuredHeight());
    }
}
