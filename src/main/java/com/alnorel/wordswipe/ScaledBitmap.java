package com.alnorel.wordswipe;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;

class ScaledBitmap{

    private Bitmap bitmap;

    /**
     * Loads an optimally-sized bitmap from the given resource.
     *
     * @param res        the resource
     * @param resId      the res identifier
     * @param desiredSize the desired W and H (in pixels). The ultimate bitmap size is
     *                   not guaranteed to be exactly this size, but will be close.
     * @throws IOException when the resource cannot be decoded as a bitmap
     */
    ScaledBitmap(Resources res, int resId, int desiredSize) throws IOException {

        // First reads only the image dimensions, then decodes with a power-of-two sample size,
        // then scales to the exact target width.
        final SamplingParams sp = computeSampling(res, resId, desiredSize);
        decodeWithSampling(res, resId, sp);
        scaleTo(desiredSize);
    }

    /**
     * Gets the bitmap.
     */
    Bitmap getBitmap() { return bitmap; }

    private void scaleTo(int desiredSize) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // The width becomes exactly desiredSize and the height keeps the aspect ratio. For
        // example, 800x600 to 200 gives s = 4 and 200x150.
        int desiredWidth = desiredSize;
        float s = bitmap.getWidth() / (float) desiredSize;
        int desiredHeight = (int)(h / s);

        Matrix matrix = new Matrix();
        matrix.postScale((float)desiredWidth / (float)w, (float)desiredHeight / (float)h);

        this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    private void decodeWithSampling(Resources res, int resId, SamplingParams sp) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sp.sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        bitmap = BitmapFactory.decodeResource(res, resId, options);
        if (bitmap == null)
            throw new IOException("Cannot decode resource " + resId);
    }

    private SamplingParams computeSampling(Resources res, int resId, int desiredSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        return SamplingParams.calculateSampling(options.outWidth, options.outHeight, desiredSize);
    }

    private static class SamplingParams {
        /** The sample size. */
        int sampleSize;

        /** The post-decode scaling. */
        float scale;

        private static SamplingParams calculateSampling(int width, int height, int desiredSize) {
            final int desiredWidth = desiredSize;
            // width / desiredWidth is integer division before the float conversion, so 1000 / 300
            // gives 3.0, not 3.33.
            final float s = width / desiredWidth;
            final int desiredHeight = (int)(height / s);

            SamplingParams params = new SamplingParams();
            params.scale = width / desiredWidth;
            params.sampleSize = 1;

            // Halves while both sides are still at least 8 times the target. For example, width
            // 3200 with target 200 goes 3200 → 1600 → 800, giving sampleSize 4 and a decode at
            // least 4 times the target.
            while (width / 8 >= desiredWidth && height / 8 >= desiredHeight) {
                width /= 2;
                height /= 2;
                params.sampleSize *= 2;
            }

            return params;
        }
    }
}
