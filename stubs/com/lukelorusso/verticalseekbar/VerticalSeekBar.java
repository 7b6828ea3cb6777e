/*
 * Stand-in for com.lukelorusso.verticalseekbar.VerticalSeekBar (lukelorusso VerticalSeekBar 1.2.x, a Kotlin view,
 * not served). Only what the app calls: setMaxValue, setProgress, setBarWidth, setBarCornerRadius and the
 * Kotlin-style listeners for progress changes (also on setProgress) and for the release of a drag. A rounded bar
 * filled from the bottom; touching or dragging sets the progress from the touch height.
 */
package com.lukelorusso.verticalseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class VerticalSeekBar extends View {
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int maxValue = 100;
    private int progress;
    private int barWidth = 20;
    private int barCornerRadius;
    private Function1<Integer, Unit> onProgressChangeListener;
    private Function1<Integer, Unit> onReleaseListener;

    /**
     * Unlike the library's view, which reads its colors, drawables and sizes from XML attributes,
     * this constructor hands attrs only to View and fixes the two bar colors; no thumb is drawn
     * either.
     */
    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        backPaint.setColor(Color.parseColor("#D0D7DC"));
        fillPaint.setColor(Color.parseColor("#64D0A2"));
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        setProgress(progress);
    }

    public void setProgress(int value) {
        progress = Math.max(0, Math.min(maxValue, value));
        if (onProgressChangeListener != null) {
            onProgressChangeListener.invoke(progress);
        }
        invalidate();
    }

    public void setBarWidth(Integer barWidth) {
        this.barWidth = barWidth;
        invalidate();
    }

    public void setBarCornerRadius(int barCornerRadius) {
        this.barCornerRadius = barCornerRadius;
        invalidate();
    }

    public void setOnProgressChangeListener(Function1<Integer, Unit> listener) {
        onProgressChangeListener = listener;
    }

    public void setOnReleaseListener(Function1<Integer, Unit> listener) {
        onReleaseListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getHeight() == 0) {
            return false;
        }
        float fraction = 1f - Math.max(0f, Math.min(1f, event.getY() / getHeight()));
        setProgress(Math.round(fraction * maxValue));
        if (event.getActionMasked() == MotionEvent.ACTION_UP && onReleaseListener != null) {
            onReleaseListener.invoke(progress);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = (getWidth() - barWidth) / 2f;
        rect.set(left, 0, left + barWidth, getHeight());
        canvas.drawRoundRect(rect, barCornerRadius, barCornerRadius, backPaint);
        rect.top = getHeight() * (1f - (maxValue > 0 ? (float) progress / maxValue : 0f));
        canvas.drawRoundRect(rect, barCornerRadius, barCornerRadius, fillPaint);
    }
}
