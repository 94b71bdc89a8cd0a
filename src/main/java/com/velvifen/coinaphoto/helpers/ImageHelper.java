package com.velvifen.coinaphoto.helpers;

import android.graphics.BitmapFactory;

/**
 * Picks a BitmapFactory inSampleSize from options.outWidth and outHeight, which must already be
 * filled, for example by a bounds-only decode.
 */
public class ImageHelper {

    /**
     * The largest power of two that keeps both sides of the decoded image at or above the
     * requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Example: 4000×3000 with 1000×750 requested: the halves 2000×1500 still cover the
            // request at sizes 1 and 2 but not at 4, so the result is 4 and the image decodes to
            // 1000×750.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
