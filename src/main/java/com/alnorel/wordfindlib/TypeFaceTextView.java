/*
 * Text view that loads its font from an asset path named in layout XML. It draws its text with a
 * transparent outline cut around it. Before the normal draw, shifted copies of the view are drawn
 * into a layer that erases whatever lies beneath them.
 */
package com.alnorel.wordfindlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class TypeFaceTextView extends AppCompatTextView {

    private Typeface typeface;
    /**
     * Static so all instances share one paint; with DST_OUT, the layer's drawn pixels remove the
     * pixels under them when the layer is composited back.
     */
    private static final Paint eraserPaint = new Paint();

    static {
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // toString passes plain text, dropping any spans; null is passed through unchanged.
        super.setText(text == null ? null : text.toString(), type);
    }

    public TypeFaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setDrawingCacheEnabled(false);
        this.setTypeface(attrs);
    }

    private void setTypeface(AttributeSet attrs) {
        // The attribute is looked up without a namespace; when it is absent, typeface stays null
        // and setTypeface(null) leaves the default font.
        String assetPath = attrs.getAttributeValue(null, "typeface");
        if (assetPath != null) {
            this.typeface = Typeface.createFromAsset(this.getContext().getAssets(), assetPath);
        }
        this.setTypeface(this.typeface);
    }

    public TypeFaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setTypeface(attrs);
    }

    @Override
    public void draw(Canvas c) {
        // Draw shifted copies into an erasing layer to cut an outline around the text
        c.saveLayer(null, TypeFaceTextView.eraserPaint, Canvas.ALL_SAVE_FLAG);
        // Translations add up, so the copies land at (-1,-1), (1,-1), (1,1) and (-1,1); restore
        // undoes the shift and composites the erasing layer before the normal draw.
        this.drawOffsetCopy(c, -1, -1);
        this.drawOffsetCopy(c, 2, 0);
        this.drawOffsetCopy(c, 0, 2);
        this.drawOffsetCopy(c, -2, 0);
        c.restore();
        super.draw(c);
    }

    private void drawOffsetCopy(Canvas c, int dx, int dy) {
        c.translate(dx, dy);
        super.draw(c);
    }
}
