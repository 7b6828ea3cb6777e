/*
 * Stand-in for com.github.tarek360:instacapture 2.0 (Kotlin object, hence INSTANCE), which no registry serves.
 * Only what the app calls: capture(Activity, listener, ignored views). It draws the activity's decor view
 * into a Bitmap on the calling (main) thread and hands it to the listener. Ignored views are not hidden.
 */
package com.tarek360.instacapture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;

public final class Instacapture {

    public static final Instacapture INSTANCE = new Instacapture();

    private Instacapture() {
    }

    public void capture(Activity activity, SimpleScreenCapturingListener listener, View... ignoredViews) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        listener.onCaptureComplete(bitmap);
    }
}
