/*
 * Stand-in for com.uzairiqbal.circulartimerview.CircularTimerView (CircularTimerView 1.0, not served). Only what
 * the app calls: setCircularTimerListener, startTimer and setText. A countdown drawn as a ring that empties as
 * the time runs out, with the listener's text for the tick in the middle; it stops when the view leaves its window.
 */
package com.uzairiqbal.circulartimerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

public class CircularTimerView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private CircularTimerListener listener;
    private long totalMs;
    private long intervalMs;
    private long remainingMs;
    private String text = "";
    private CountDownTimer timer;

    /**
     * Unlike the library's view, which takes its colors and sizes from XML attributes, this
     * constructor hands attrs only to View and fixes the ring and text colors; stroke and text
     * size follow the view's size in onDraw.
     */
    public CircularTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.parseColor("#64D0A2"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCircularTimerListener(CircularTimerListener listener, long time, TimeFormatEnum format, long interval) {
        this.listener = listener;
        this.totalMs = time * format.millis;
        this.intervalMs = interval;
        this.remainingMs = totalMs;
    }

    /** Starts (or restarts) the countdown; false if no listener was set. */
    public boolean startTimer() {
        if (listener == null) {
            return false;
        }
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(totalMs, intervalMs) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMs = millisUntilFinished;
                setText(listener.updateDataOnTick(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                remainingMs = 0;
                invalidate();
                listener.onTimerFinished();
            }
        };
        timer.start();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            timer.cancel();
        }
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        ringPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(stroke * 2);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        float sweep = totalMs > 0 ? 360f * remainingMs / totalMs : 0f;
        canvas.drawArc(oval, -90f, sweep, false, ringPaint);
        canvas.drawText(text == null ? "" : text, getWidth() / 2f, getHeight() / 2f + stroke / 2, textPaint);
    }
}
