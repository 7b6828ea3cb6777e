/*
 * A horizontal slider that draws three layers. First a rounded background track, then a gradient
 * bar from the left edge to a point set by a 0..1 progress, and finally a white sun with eight
 * rays near the left end. The sun's size and opacity grow with progress. onSizeChanged fixes the
 * track bounds, gradient and stroke widths, so it must run before any draw. A touch down or move
 * maps the finger's x to a clamped progress, tells the listener and redraws. setProgress stores a
 * value as given, without clamping or notifying.
 */
package com.zalrevik.inner.pelvicfloor.wiget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zalrevik.inner.pelvicfloor.R;

public class SliderBar extends View {
    private Paint mBgPaint;
    private Paint mProgressPaint;
    private Paint mSunPaint;
    private Rect mTxtRec;
    private int mBgColor;
    private int mStartColor;
    private int mEndColor;
    private int mTop;
    private int mEnd;
    private float mMaxSun;
    private float mMinSun;
    private int mWidth;
    private int mHeight;
    private float mProgress;
    private int mRadius;
    private int mMinRadio;
    /**
     * 绘图颜色渐变器
     */
    private LinearGradient mLinearGradient;
    private int mStart;
    private Canvas mLeftSunCanvas = new Canvas();
    private Canvas mLeftTopSunCanvas = new Canvas();
    private Canvas mLeftDownSunCanvas = new Canvas();
    private Canvas mTopSunCanvas = new Canvas();
    private Canvas mRightTopSunCanvas = new Canvas();
    private Canvas mRightSunCanvas = new Canvas();
    private Canvas mRightDownCanvas = new Canvas();
    private Canvas mDownCanvas = new Canvas();

    private int mProEnd;
    private int mTextTop;
    private ProgressChange progressChange;


    public SliderBar(Context context) {
        this(context, null);
    }

    public SliderBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SliderBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
        initParams(context, attrs, defStyleAttr);
    }
    private void initPaint() {
        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        mBgPaint.setStrokeCap(Paint.Cap.SQUARE);

        mProgressPaint = new Paint();
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);

        mSunPaint = new Paint();
        mSunPaint.setAntiAlias(true);
        mSunPaint.setStrokeCap(Paint.Cap.ROUND);
        mSunPaint.setStrokeWidth(8f);
    }

    public void initParams(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SliderBar, defStyle, 0);

        mStartColor = attributes.getColor(R.styleable.SliderBar_startColor, ContextCompat.getColor(context, R.color.color_start));
        mEndColor = attributes.getColor(R.styleable.SliderBar_endColor, ContextCompat.getColor(context, R.color.green_line));
        mBgColor = attributes.getColor(R.styleable.SliderBar_bgColor, ContextCompat.getColor(context, R.color.bg_color));

        // Corner radius of both bars, default 8 dp. It also positions the sun centre and sets the
        // bar's minimum end.
        mRadius = (int) attributes.getDimension(R.styleable.SliderBar_radius_size, dp2px(8));
        mMinRadio = (int) attributes.getDimension(R.styleable.SliderBar_min_radio_size, dp2px(40));

        mTxtRec = new Rect();

        // The sun's radius range, chosen so the rays stay within mRadius of the centre. For
        // mRadius 24 the maximum is 24*0.6/1.7 ≈ 8.47. Rays then span 1.7 to 2.0 times that, so
        // they start at 14.4 and end at about 16.9.
        mMaxSun = (float) (mRadius * 0.6f / 1.7);
        mMinSun = (float) (mRadius * 0.4f / 1.7);
        mSunPaint.setColor(ContextCompat.getColor(context, R.color.white));

        attributes.recycle();
    }

    private float dp2px(int dpValue) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // The added 0.5 rounds to nearest when callers cast to int: 8 dp at density 2.75 gives
        // 22.5, cast to 22. System density is used, not the context's.
        return (float) ((dpValue * density) + 0.5);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initWidthAndHeight(w, h);
    }

    protected void initWidthAndHeight(int w, int h) {
        mStart = getPaddingStart();
        mTop = getPaddingTop();
        // Uses the measured width and right padding rather than w, so the track ends inside the
        // padding.
        mEnd = getMeasuredWidth() - getPaddingRight();
        mWidth = mEnd - mStart;
        mHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        // The gradient spans the whole view diagonally from (0,0) to (w,h), not just the padded
        // track. CLAMP holds the end colours beyond it.
        mLinearGradient = new LinearGradient(0, 0, w, h, new int[]{mStartColor, mEndColor}, new float[]{0f, 1f}, Shader.TileMode.CLAMP);

        mBgPaint.setStrokeWidth(mHeight);
        mProgressPaint.setStrokeWidth(mHeight);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBg(canvas);
        drawProgress(canvas);
        drawSun(canvas);
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    private void drawBg(Canvas canvas) {
        mBgPaint.setColor(mBgColor);

        canvas.drawRoundRect(mStart + 1, mTop, mEnd - 1, mTop + mHeight, mRadius, mRadius, mBgPaint);

    }

    private void drawProgress(Canvas canvas) {
        mProgressPaint.setShader(mLinearGradient);

        // Converts progress to an x coordinate: with mStart 10 and mEnd 410, progress 0.5 gives
        // 210.
        mProEnd = (int) (mProgress * (mEnd - mStart)) + mStart;
        // The end never falls below x = 2*mRadius, so even at zero progress a rounded stub is
        // drawn.
        if (mProEnd <= mRadius * 2) {
            mProEnd = mRadius * 2;
        }
        canvas.drawRoundRect(mStart, mTop, mProEnd, mTop + mHeight, mRadius, mRadius, mProgressPaint);

    }

    private void drawSun(Canvas canvas) {
        // Linear in progress: the sun radius runs from mMinSun at 0 to mMaxSun at 1. Alpha runs
        // from 204 (0.8 of 255) to 255.
        float sunRadio = mMinSun + (mMaxSun - mMinSun) * mProgress;
        int alpha255 = (int) (255 * (0.8f + 0.2f * mProgress));
        int modRadio = mStart + mRadius;
        canvas.drawCircle(modRadio, mTop + mRadius, sunRadio, mSunPaint);
        float innerRadio = sunRadio * 0.3f;
        float outerRadio = sunRadio * 1.7f;
        float xCenter = mStart + mRadius;
        float yCenter = mTop + mRadius;
        canvas.save();
        // eight rays around the sun, 45 degrees apart
        for (int i = 0; i < 8; ++i) {
            float degree = (float) Math.toRadians(i * 45);
            float xOuterPoint = (float) (xCenter + outerRadio * Math.cos(degree));
            // The "inner" point lies farther out than the "outer" one, so each ray runs from 1.7
            // to 2.0 times the sun radius.
            float xInnerPoint = (float) (xOuterPoint + innerRadio * Math.cos(degree));
            float yOuterPoint = (float) (yCenter + outerRadio * Math.sin(degree));
            float yInnerPoint = (float) (yOuterPoint + innerRadio * Math.sin(degree));
            mSunPaint.setAlpha(alpha255);
            canvas.drawLine(xOuterPoint, yOuterPoint, xInnerPoint, yInnerPoint, mSunPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                getProgress(event);
                break;

            case MotionEvent.ACTION_CANCEL:
                // Up and cancel do not change progress. They call performClick on the root view,
                // not on this view, and redraw.
                getRootView().performClick();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                getRootView().performClick();
                invalidate();
                break;
            default:
                return true;
        }
        return true;
    }

    private void getProgress(MotionEvent event) {
        // x is measured from the view's left edge, padding included. With mWidth 400 and mRadius
        // 20, x = 190 gives 0.5, and any x of 380 or more clamps to 1.
        mProgress = event.getX() / (mWidth - mRadius);
        if (mProgress < 0) {
            mProgress = 0;
        }
        if (mProgress > 1) {
            mProgress = 1;
        }
        // The listener is optional and hears only touch-driven changes, always within 0..1.
        if (progressChange != null) {
            progressChange.onProgressChange(mProgress);
        }
        invalidate();
    }

    public interface ProgressChange {
        void onProgressChange(float progress);
    }

    public void setProgressChange(ProgressChange progressChange) {
        this.progressChange = progressChange;
    }
}
