/*
 * RelativeLayout measured as if the height spec were the width spec. The measured width is then
 * capped at maxWidth or, below the cap, narrowed by 10 dp. When built from XML, maxWidth and
 * density come from layout attributes and display metrics.
 */
package com.alnorel.wordswipe;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;


public class MaxWidthSquareLinearLayout extends RelativeLayout
{
   private float density;
    /**
     * The XML constructor overwrites this with the maxWidth attribute, or Integer.MAX_VALUE when
     * the attribute is absent. The code-only constructor keeps 400 and leaves density at 0.
     */
    private int maxWidth=400;
    public MaxWidthSquareLinearLayout(Context ctx)
    {
        super(ctx);
    }

    public MaxWidthSquareLinearLayout(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
        this.density = ctx.getResources().getDisplayMetrics().density;
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
        this.maxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth, Integer.MAX_VALUE);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The width spec is passed for both dimensions, so the height is bounded by the available
        // width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        if (getMeasuredWidth() > maxWidth) {
            // Example: with density 2 and a measured width of 700, a maxWidth of 600 gives 600,
            // while an unset maxWidth gives 700 - 20 = 680. With density 0, no width is removed.
            setMeasuredDimension(maxWidth, getMeasuredHeight());
        }else
            setMeasuredDimension(getMeasuredWidth()-(int) (density*10), getMeasuredHeight());

    }
}
