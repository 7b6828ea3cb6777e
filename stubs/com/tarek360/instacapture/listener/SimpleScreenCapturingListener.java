/*
 * Stand-in for instacapture's listener (see com.tarek360.instacapture.Instacapture); the app overrides only
 * onCaptureComplete.
 */
package com.tarek360.instacapture.listener;

import android.graphics.Bitmap;

public abstract class SimpleScreenCapturingListener {

    public abstract void onCaptureComplete(Bitmap bitmap);
}
