/*
 * Fills from the bottom in proportion to mProgress, 0..MAX_PROGRESS. onTouchEvent turns the
 * finger's height into progress and tells the listener about it.
 */
package com.zalrevik.inner.pelvicfloor.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zalrevik.inner.pelvicfloor.R;

/**
 * Vertical bar from 0 (bottom) to 100 (top), set by touching or dragging it. The listener hears
 * every change while the finger moves and the final value when it lifts.
 */
public class VerticalSeekBar extends View {
    private static final int MAX_PROGRESS = 100;
    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mProgress;
    private OnProgressChangedListener mListener;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBgPaint.setColor(Color.LTGRAY);
        mProgressPaint.setColor(ContextCompat.getColor(context, R.color.green_line));
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // At least 1, so a touch before layout does not divide by zero.
        int height = Math.max(1, getHeight());
        // y is measured from the top, so with height 200 a touch at y 50 gives 150 * 100 / 200 =
        // 75.
        int progress = Math.round((height - event.getY()) * MAX_PROGRESS / height);
        // A finger dragged past either end still gives 0 or 100.
        progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // onProgressChange fires only when the value actually changes.
                if (progress != mProgress) {
                    mProgress = progress;
                    invalidate();
                    if (mListener != null) {
                        mListener.onProgressChange(mProgress);
                    }
                }
                // Claiming the DOWN event is what brings the MOVE and UP events that follow.
                return true;
            case MotionEvent.ACTION_UP:
                // Fires on every lift, even when the value did not change. A cancelled gesture
                // goes to super and reports nothing.
                if (mListener != null) {
                    mListener.onProgressComplete(mProgress);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Progress 75 on a height of 200 puts the top of the fill at 50.
        float top = getHeight() - getHeight() * mProgress / (float) MAX_PROGRESS;
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBgPaint);
        canvas.drawRect(0, top, getWidth(), getHeight(), mProgressPaint);
    }

    public interface OnProgressChangedListener {
        void onProgressChange(int progress);

        void onProgressComplete(int progress);
    }
}
