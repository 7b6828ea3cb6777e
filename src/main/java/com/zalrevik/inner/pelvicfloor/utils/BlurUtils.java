/*
 * Makes a smaller copy of a bitmap by dividing both sides by an integer factor.
 */
package com.zalrevik.inner.pelvicfloor.utils;

import android.graphics.Bitmap;

public class BlurUtils {

    /**
     * Scales the bitmap down by the factor (the callers blur the smaller copy).
     */
    public static Bitmap compressBitmap(Bitmap bitmap, int scale) {
        // Math.max keeps at least one pixel per side, so 5x5 at scale 8 gives 1x1. A scale of 0
        // throws ArithmeticException.
        int width = Math.max(1, bitmap.getWidth() / scale);
        int height = Math.max(1, bitmap.getHeight() / scale);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
