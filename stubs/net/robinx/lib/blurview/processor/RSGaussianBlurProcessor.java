/*
 * Stand-in for net.robinx:lib.blurview (robinxdroid BlurView), which no registry serves.
 * Only what the app calls: getInstance(Context) and process(Bitmap, radius). The blur is done in plain Java
 * on the pixels (three box-blur passes each way, close to a Gaussian), not with RenderScript.
 */
package net.robinx.lib.blurview.processor;

import android.content.Context;
import android.graphics.Bitmap;

public class RSGaussianBlurProcessor {

    private static RSGaussianBlurProcessor sInstance;

    private RSGaussianBlurProcessor() {
    }

    /**
     * The context is ignored in this stub, unlike the library, which needs it to create its
     * RenderScript instance.
     */
    public static synchronized RSGaussianBlurProcessor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RSGaussianBlurProcessor();
        }
        return sInstance;
    }

    /** Returns a blurred copy of the bitmap; the input is left as it is. */
    public Bitmap process(Bitmap original, int radius) {
        int w = original.getWidth();
        int h = original.getHeight();
        int[] pixels = new int[w * h];
        original.getPixels(pixels, 0, w, 0, 0, w, h);
        if (radius > 0) {
            int[] tmp = new int[w * h];
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, tmp, w, h, radius, true);
                boxBlur(tmp, pixels, w, h, radius, false);
            }
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /** One running-sum box blur along rows (horizontal) or columns, edges clamped. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = horizontal ? line * w : line;
            long a = 0, rr = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[base + clamp(i, len) * step];
                a += p >>> 24; rr += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                dst[base + i * step] = (int) (a / div) << 24 | (int) (rr / div) << 16
                        | (int) (g / div) << 8 | (int) (b / div);
                int pOut = src[base + clamp(i - r, len) * step];
                int pIn = src[base + clamp(i + r + 1, len) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                rr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
