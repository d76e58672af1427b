/*
 * Draws text twice, first with a stroke paint and then with a fill paint on top, to give it an
 * outline. initPaints rebuilds both paints from the view's current size, colour and typeface
 * whenever one of those setters runs. setShadowLayer is repurposed to set the outline: its radius
 * becomes the stroke width and its colour the stroke colour, and the base shadow is still applied.
 * onMeasure sizes the view with the stroke paint and adds room for the stroke, while onDraw builds
 * centred StaticLayouts of getText() at the view's width on every frame.
 */
package com.alnorel.wordfindlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView
        extends TextView {

    private TextPaint fillPaint;
    private TextPaint strokePaint;

    private int fillColor;

    /**
     * Both stay 0 until setShadowLayer runs, and colour 0 is fully transparent, so until then the
     * stroke pass draws nothing visible.
     */
    private int strokeColor;
    private float strokeWidth;

    private String textContent = "";
    private int ascentValue = 0;
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;
    private boolean includePad = true;

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super so that getTextSize, getCurrentTextColor and getTypeface already
        // reflect the XML attributes.
        initPaints();
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Creates new paint objects on every call instead of changing the existing ones.
     */
    private void initPaints() {
        fillPaint = new TextPaint();
        fillPaint.setAntiAlias(true);
        fillPaint.setTextSize(getTextSize());
        fillPaint.setColor(getCurrentTextColor());
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setTypeface(getTypeface());

        strokePaint = new TextPaint();
        strokePaint.setAntiAlias(true);
        strokePaint.setTextSize(getTextSize());
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setTypeface(getTypeface());
        strokePaint.setStrokeWidth(strokeWidth);
    }

    public void setText(String text) {
        super.setText(text);
        this.textContent = text.toString();
        // requestLayout is needed because onMeasure derives the size from the text.
        requestLayout();
        invalidate();
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);

        requestLayout();
        invalidate();
        initPaints();
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        this.fillColor = color;
        invalidate();
        initPaints();
    }

    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        super.setShadowLayer(radius, dx, dy, color);
        // For example, setShadowLayer(3, 0, 0, color) gives a 3-pixel outline in that colour.
        this.strokeWidth = radius;
        this.strokeColor = color;
        requestLayout();
        invalidate();
        initPaints();
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf, style);
        requestLayout();
        invalidate();
        initPaints();
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        requestLayout();
        invalidate();
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke goes first so the fill covers its inner half and only the outer part shows as
        // an outline.
        StaticLayout strokeLayout = new StaticLayout(getText(), strokePaint, getWidth(), Layout.Alignment.ALIGN_CENTER, lineSpacingMultiplier, lineSpacingExtra, includePad);
        strokeLayout.draw(canvas);

        StaticLayout fillLayout = new StaticLayout(getText(), fillPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, lineSpacingMultiplier, lineSpacingExtra, includePad);
        fillLayout.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        StaticLayout strokeLayout = new StaticLayout(getText(), strokePaint, measureWidth(widthMeasureSpec), Layout.Alignment.ALIGN_CENTER, lineSpacingMultiplier, lineSpacingExtra, includePad);
        // Adds room for the stroke on both sides plus one pixel, so a stroke width of 3 gives a
        // pad of 7.
        int pad = (int) ((2 * strokeWidth) + 1);
        // Height is the line count times the height of a single line, so a two-line text is twice
        // the single-line height plus pad. An exact or at-most size still bounds both.
        setMeasuredDimension(resolveSize(measureWidth(widthMeasureSpec) + pad, widthMeasureSpec), resolveSize(strokeLayout.getLineCount() * measureHeight(heightMeasureSpec) + pad, heightMeasureSpec));
    }

    /**
     * With EXACTLY, returns the spec size; otherwise returns the single-line text width from the
     * stroke paint plus horizontal padding, capped by the size under AT_MOST.
     */
    private int measureWidth(int widthMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            // We were told how big to be
        } else {
            // Measure the text
            int textWidth = (int) strokePaint.measureText(getText().toString()) + getPaddingLeft() + getPaddingRight();
            if (mode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                width = Math.min(textWidth, width);
            } else {
                width = textWidth;
            }
        }
        return width;
    }

    private int measureHeight(int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Gives a one-line height of descent minus ascent plus padding, so an ascent of -30 and a
        // descent of 8 with no padding gives 38.
        ascentValue = (int) strokePaint.ascent();
        if (mode == MeasureSpec.EXACTLY) {
            // We were told how big to be
        } else {
            // Measure the text (beware: ascent is a negative number)
            int textHeight = (int) (-ascentValue + strokePaint.descent()) + getPaddingTop() + getPaddingBottom();
            if (mode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                height = Math.min(textHeight, height);
            } else {
                height = textHeight;
            }
        }
        return height;
    }
}
