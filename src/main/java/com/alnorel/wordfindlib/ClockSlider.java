/*
 * Custom view that draws a ring split into an accent arc, a 2-degree white marker and a grey
 * remainder, with a localized level label and the level number centred inside. The size of the
 * accent arc comes from the minutes value. Geometry and text sizes are recomputed lazily in
 * onDraw, and only when the view's size differs from the cached one. Setters update the state and,
 * for start and minutes, post a redraw. Touches are consumed without effect.
 */
package com.alnorel.wordfindlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class ClockSlider extends View {
    /**
     * Pixels subtracted from the smaller view dimension to give the ring size.
     */
    private static final int MARGIN = 12;

    // geometry
    private int viewWidth, viewHeight, centerX, centerY;
    /**
     * Used as the side length of the outer oval, so it spans the whole ring and not its
     * half-width.
     */
    private int radius;
    private RectF outerOval;
    private RectF innerOval;
    private RectF innerRing;
    private final Path arcPath = new Path();
    private RectF sliderBounds;
    private RectF handleBounds;
    private RectF labelBounds;

    private float volume = .8f;

    // paints
    private Paint greyPaint = new Paint();
    private Paint accentPaint = new Paint();
    private Paint whitePaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint smallTextPaint = new Paint();
    private Paint midTextPaint = new Paint();
    private Paint tinyTextPaint = new Paint();
    private Paint shadowPaint = new Paint();

    private Calendar startTime = new GregorianCalendar();
    /**
     * Arc degrees as Canvas uses them: 0 is three o'clock, and positive sweeps run clockwise.
     */
    private int startAngle = 0;

    private Calendar endTime = new GregorianCalendar();
    /**
     * Drives the accent sweep, at half a degree per minute.
     */
    private int minutes = 0;
    /**
     * Setting this does not request a redraw. The new number appears on the next draw.
     */
    int levelNo = 1;

    public ClockSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        // configure paints

        greyPaint.setColor(Color.rgb(0x73, 0x73, 0x73));
        greyPaint.setAntiAlias(true);

        accentPaint.setColor(Color.rgb(0xff, 0x00, 0xa5));
        accentPaint.setAntiAlias(true);

        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true);

        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        textPaint.setSubpixelText(true);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        smallTextPaint = new Paint(textPaint);
        smallTextPaint.setTypeface(Typeface.SANS_SERIF);

        midTextPaint = new Paint(textPaint);
        midTextPaint.setColor(greyPaint.getColor());

        tinyTextPaint = new Paint(textPaint);
        tinyTextPaint.setTextAlign(Paint.Align.LEFT);
        tinyTextPaint.setColor(greyPaint.getColor());

        // Grey at alpha 0x66 (40%).
        shadowPaint.setColor(0x66_73_73_73);
        shadowPaint.setAntiAlias(true);
    }

    /**
     * Also does not request a redraw.
     */
    public void setColor(int color) {
        accentPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Starts from 0×0, so the first non-empty draw computes the geometry. Until then outerOval
        // stays null, and drawArc skips drawing.
        if (getWidth() != viewWidth || getHeight() != viewHeight) {
            viewWidth = getWidth();
            viewHeight = getHeight();

            centerX = (viewWidth / 2);
            centerY = (viewHeight / 2);

            // Example: a 400×280 view gives 280 − 12 = 268, a ringWidth of 268 / 15 = 17, and an
            // outer oval of (66, 6, 334, 274).
            radius = Math.min(viewWidth, viewHeight) - MARGIN;

            final int ringWidth = radius / 15;

            {
                int left, top, right, bottom;
                left = (viewWidth - radius) / 2;
                top = (viewHeight - radius) / 2;
                bottom = top + radius;
                right = left + radius;
                outerOval = new RectF(left, top, right, bottom);

                left += ringWidth;
                top += ringWidth;
                right = left + radius - ringWidth * 2;
                bottom = top + radius - ringWidth * 2;
                // Inset by one ringWidth on every side. For the example this is (83, 23, 317,
                // 257), so the ring band is 17 px thick.
                innerOval = new RectF(left, top, right, bottom);

                left += ringWidth;
                top += ringWidth;
                right = left + radius - ringWidth * 4;
                bottom = top + radius - ringWidth * 4;
                innerRing = new RectF(left, top, right, bottom);
            }

            {
                final int size = 12;
                int left, top, right, bottom;

                // the slider sits on the bottom edge of the outer ring
                bottom = (int) outerOval.bottom;
                // Clamped to the view with a 12 px edge. For the example: left = max(12, 200 −
                // 268) = 12, right = min(388, 468) = 388, top = 274 − 376 / 2 = 86.
                left = Math.max(size, (centerX - radius));
                right = Math.min(viewWidth - size, (centerX + radius));
                top = bottom - (right - left) / 2;
                sliderBounds = new RectF(left, top, right, bottom);

                final float handleWidth = radius * .25f;
                // Keeps the handle at the same aspect ratio as the slider bounds.
                final float handleHeight = handleWidth / sliderBounds.width() * sliderBounds.height();
                handleBounds = new RectF(sliderBounds.left, sliderBounds.bottom - handleHeight,
                        sliderBounds.left + handleWidth, sliderBounds.bottom);
                labelBounds = new RectF(handleBounds.left - handleBounds.width() * .25f,
                        handleBounds.top - handleBounds.height() * .5f,
                        handleBounds.right + handleBounds.width() * .1f,
                        handleBounds.bottom + handleBounds.height() * .25f);
            }

            // Text scales with the ring: 268 × 0.4 ≈ 107 px for the level number in the example.
            textPaint.setTextSize(radius * .4f);
            smallTextPaint.setTextSize(radius * .2f);
            midTextPaint.setTextSize(radius * .13f);
            tinyTextPaint.setTextSize(radius * .08f);
        }
        drawRing(canvas);
        drawLevel(canvas);

    }

    public Date getStart() {
        return startTime.getTime();
    }

    public void setStart(Date date) {
        startTime.setTime(date);
        // Always resets the angle to 0. endTime is not recomputed, so it still reflects the
        // previous start until setMinutes changes the value.
        this.startAngle = 0;
        postInvalidate();
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        // An unchanged value returns early, so endTime is not refreshed against a newer start.
        if (minutes == this.minutes) return;
        this.minutes = minutes;
        // The 1000L literal makes the product a long, so large minute counts do not overflow int.
        this.endTime.setTimeInMillis(startTime.getTimeInMillis() + (this.minutes * 60 * 1000L));
        postInvalidate();
    }

    public float getVolume() {
        return volume;
    }

    public Date getEnd() {
        return (endTime.getTime());
    }

    // drawing

    private void drawRing(Canvas canvas) {
        // Example: 120 minutes gives an accent of 59°, white from 59° to 61°, and grey for the
        // remaining 298°. At 0 minutes the sweep is −1, so the accent is skipped and white covers
        // −1° to 1°. From 722 minutes on, the grey sweep is ≤ 0 and is skipped.
        final int accentSweep = minutes / 2 - 1;
        final int start = startAngle;
        drawArc(canvas, start, accentSweep, accentPaint);
        drawArc(canvas, start + accentSweep, 2, whitePaint);
        drawArc(canvas, start + accentSweep + 2, 360 - accentSweep - 2, greyPaint);
    }

    /**
     * Builds a ring segment: the outer arc runs forward, the inner arc runs back, and the path is
     * closed. A non-positive sweep draws nothing.
     */
    private void drawArc(Canvas canvas, int start, int sweep, Paint paint) {
        if (sweep <= 0) {
            return;
        }

        if (outerOval != null) {
            arcPath.reset();
            arcPath.arcTo(outerOval, start, sweep);
            arcPath.arcTo(innerOval, start + sweep, -sweep);
            arcPath.close();
            canvas.drawPath(arcPath, paint);
        }
    }

    public void setLevelNo(int levelNo) {
        this.levelNo = levelNo;
    }

    private void drawLevel(Canvas canvas) {
        String levelString = Integer.toString(levelNo);
        // Y values are text baselines. The label sits below centre and the number just above it,
        // both centred horizontally by Align.CENTER.
        canvas.drawText(getResources().getString(R.string.level), centerX, centerY + radius * .2f, smallTextPaint);
        canvas.drawText(levelString, centerX, centerY - radius * .04f, this.textPaint);
    }

    // measure

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the full width and caps the height at 70% of it. For example, 400 wide with 600
        // available gives 280.
        setMeasuredDimension(width, (int) Math.min(height, width * .7));
    }

    // touch handling

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claims every touch so no event passes to parents, and does nothing with it.
        return true;
    }
}
