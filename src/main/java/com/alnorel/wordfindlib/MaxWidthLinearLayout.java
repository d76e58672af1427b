/*
 * RelativeLayout whose measured width is capped at a maximum, read from the maxWidth styleable
 * attribute when inflated from XML. Only the width spec is changed; height and the placement of
 * children are left to RelativeLayout.
 */
package com.alnorel.wordfindlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MaxWidthLinearLayout extends RelativeLayout {
	
    /**
     * Default cap used only by the constructor for layouts built in code; the XML constructor
     * replaces it.
     */
    private int maxWidth = 400;
	
    public MaxWidthLinearLayout(Context context) {
        super(context);
    }
	
	public MaxWidthLinearLayout(Context context, AttributeSet attrs)  {
	    super(context, attrs);
	    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);

	    // When the attribute is absent, the cap is Integer.MAX_VALUE, which never applies.
	    maxWidth = a.getDimensionPixelSize(
	            R.styleable.MaxWidthLinearLayout_maxWidth,
	            Integer.MAX_VALUE);
	    
	    a.recycle();
	 }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		
		// Adjust the width spec with given max
		if (maxWidth > 0 && maxWidth < measuredWidth) {

			// Keeps the parent's mode and shrinks only the size. With maxWidth 400 and an EXACTLY
			// 1080 spec, children measure against EXACTLY 400, while a 300 spec is left as it is.
			int measureMode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, measureMode);

		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}	

}
