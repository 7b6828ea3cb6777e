package com.zalrevik.inner.pelvicfloor.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zalrevik.inner.pelvicfloor.R;

/**
 * Horizontal bar that fills by current / max (probe life, treatment time).
 */
public class LinearProgressView extends View {
    /**
     * Horizontal rounded bar that fills from the left in proportion to mRatio. The bar is set
     * through setCurrentProgressValue and painted in onDraw.
     */
    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Always kept in 0..1.
     */
    private float mRatio;

    public LinearProgressView(Context context) {
        this(context, null);
    }

    public LinearProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBgPaint.setColor(Color.LTGRAY);
        mProgressPaint.setColor(ContextCompat.getColor(context, R.color.green_line));
    }

    /**
     * Shows current out of max; a max of 0 or less shows an empty bar, and current is kept in 0..max.
     */
    public void setCurrentProgressValue(float current, float max) {
        // current 30 of max 120 gives 0.25, and current 150 of max 100 gives 1.
        mRatio = max <= 0 ? 0 : Math.max(0, Math.min(1, current / max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A radius of half the height gives round ends to both the track and the fill.
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, mBgPaint);
        // Nothing is drawn over the track at 0, so an empty bar shows no green cap.
        if (mRatio > 0) {
            canvas.drawRoundRect(0, 0, getWidth() * mRatio, getHeight(), radius, radius, mProgressPaint);
        }
    }
}
