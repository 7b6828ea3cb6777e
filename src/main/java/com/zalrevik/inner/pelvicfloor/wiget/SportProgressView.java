/*
 * Draws a grey ring and a coloured arc over it for a value clamped to 0..MAX. The arc starts at
 * the top and grows clockwise. Stroke width and colours come from the SportProgressView styleable,
 * with defaults, and one width is shared by both paints. onDraw fits the ring into the largest
 * centred square.
 */
package com.zalrevik.inner.pelvicfloor.wiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zalrevik.inner.pelvicfloor.R;

/**
 * Ring that shows the intensity, 0..100, as an arc from the top, clockwise.
 */
public class SportProgressView extends View {
    private static final int MAX = 100;
    private final Paint mEmptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public SportProgressView(Context context) {
        this(context, null);
    }

    public SportProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // progressWidth defaults to 10dp, emptyColor to light grey and startColor to
        // R.color.green_line.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SportProgressView);
        float width = ta.getDimension(R.styleable.SportProgressView_progressWidth,
                10 * context.getResources().getDisplayMetrics().density);
        mEmptyPaint.setColor(ta.getColor(R.styleable.SportProgressView_emptyColor, Color.LTGRAY));
        mProgressPaint.setColor(ta.getColor(R.styleable.SportProgressView_startColor,
                ContextCompat.getColor(context, R.color.green_line)));
        // The TypedArray goes back to the system once its values have been read.
        ta.recycle();
        for (Paint p : new Paint[]{mEmptyPaint, mProgressPaint}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(width);
        }
    }

    public void setProgress(int progress) {
        // 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mEmptyPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        // The square is inset by half the stroke so the stroke stays inside the view. A 200x100
        // view with a 10 pixel stroke gives the oval 55,5 to 145,95.
        mOval.set((getWidth() - size) / 2 + half, (getHeight() - size) / 2 + half,
                (getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
        canvas.drawArc(mOval, 0, 360, false, mEmptyPaint);
        // -90 degrees is the top. Progress 25 sweeps 90 degrees, ending at the right.
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mProgressPaint);
    }
}
