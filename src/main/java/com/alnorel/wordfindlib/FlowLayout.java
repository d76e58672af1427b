/*
 * ViewGroup that lays children out left to right and wraps to a new row when the next child would
 * cross the width. onMeasure measures each visible child, counts the wraps and stores one shared
 * row height, the tallest child plus its vertical margin. onLayout then repeats the same wrapping
 * and places the rows that far apart. Gone children are skipped in both passes, and every child
 * must carry FlowLayoutParams because both passes cast to them.
 */
package com.alnorel.wordfindlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
    /**
     * Per-child gaps. The horizontal gap follows each child in its row, and the vertical gap is
     * added to the child's height when the shared row height is computed. The 0×0 base size is not
     * read, because children are measured with this layout's own specs.
     */
    public static class FlowLayoutParams extends LayoutParams {
        public final int horizontalMargin;
        public final int verticalMargin;

        public FlowLayoutParams(int horizontalMargin, int verticalMargin) {
            super(0, 0);
            this.horizontalMargin = horizontalMargin;
            this.verticalMargin = verticalMargin;
        }
    }

    /**
     * Written by onMeasure and read by onLayout, so a measure pass must come before layout.
     */
    private int rowHeight;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

        // Wrapping needs a bounded width. This check runs only when Java assertions are enabled.
        assert MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED;

        final int width = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightSpec) - getPaddingTop() - getPaddingBottom();
        final int count = getChildCount();
        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();

        int heightMode = MeasureSpec.getMode(heightSpec);

        final int childHeightMeasureSpec;
        if (heightMode == MeasureSpec.AT_MOST) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        int lineHeight = 0;
        int rows = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final FlowLayoutParams lp =
                        (FlowLayoutParams) child.getLayoutParams();

                // Each child may be at most the content width. Its height spec is bounded only
                // when the parent's height is AT_MOST.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightMeasureSpec);
                final int childWidth = child.getMeasuredWidth();
                // lineHeight is a maximum over all children and is never reset per row. Rows are
                // counted, and every row is spaced by the final maximum, as onLayout places them.
                lineHeight = Math.max(lineHeight,
                        child.getMeasuredHeight()
                                + lp.verticalMargin);

                // Example: content width 300, no padding, three 120 px children with 1 px gaps.
                // xpos goes 0 → 121 → 242. Then 242 + 120 > 300, so the third child wraps, rows
                // becomes 1 and xpos ends at 121.
                if (xpos + childWidth > width) {
                    xpos = getPaddingLeft();
                    rows++;
                }

                xpos += childWidth + lp.horizontalMargin;
            }
        }
        this.rowHeight = lineHeight;
        // Padding cancels out, leaving rows × lineHeight, the top of the last row within the
        // content. With 40 px children plus the 1 px margin, that gives 41 here and 82 as the
        // content height below.
        ypos += rows * lineHeight - getPaddingTop();

        // An unspecified height takes the content height. At-most takes the smaller of the content
        // height and the limit. Exactly keeps the given size. The padding is added back to both.
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) {
            height = ypos + lineHeight;

        } else if (MeasureSpec.getMode(heightSpec) == MeasureSpec.AT_MOST) {
            if (ypos + lineHeight < height) {
                height = ypos + lineHeight;
            }
        }
        // The measured width always fills the spec's size, even under AT_MOST.
        setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(), height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Every child added without explicit params gets 1 px gaps.
        return new FlowLayoutParams(1, 1);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children declared in a layout file get the same default spacing.
        return new FlowLayoutParams(1, 1);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Params of any other type are rejected, and both passes depend on the cast succeeding.
        if (p instanceof FlowLayoutParams) {
            return true;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        // Full view width, padding included, whereas onMeasure wrapped against the width without
        // padding.
        final int width = r - l;
        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int childw = child.getMeasuredWidth();
                final int childh = child.getMeasuredHeight();
                final FlowLayoutParams lp =
                        (FlowLayoutParams) child.getLayoutParams();

                if (xpos + childw > width) {
                    xpos = getPaddingLeft();
                    // Every row advances by the same measured height, which already includes the
                    // vertical margin.
                    ypos += rowHeight;
                }

                // Each child gets its measured size, aligned to the top of its row.
                child.layout(xpos, ypos, xpos + childw, ypos + childh);
                xpos += childw + lp.horizontalMargin;
            }
        }
    }

}
