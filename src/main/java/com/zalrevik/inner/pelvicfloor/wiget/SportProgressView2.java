/*
 * Intensity ring that adds nothing to SportProgressView, so it reads the same SportProgressView
 * attributes and draws the same way.
 */
package com.zalrevik.inner.pelvicfloor.wiget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 电刺激运行页的强度圆环。与SportProgressView相同（同一布局也按SportProgressView取用）。
 */
public class SportProgressView2 extends SportProgressView {

    public SportProgressView2(Context context) {
        super(context);
    }

    public SportProgressView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
