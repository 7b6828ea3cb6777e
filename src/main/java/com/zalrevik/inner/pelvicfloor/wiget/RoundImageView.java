/*
 * Shows the image's bitmap stretched to the view size and cut to an oval, with an optional
 * outline. At layout, a BitmapDrawable's bitmap is kept, and a scaled copy is made if none exists
 * yet. A view-sized oval mask is rebuilt on every layout. onDraw then merges image and mask in an
 * offscreen layer and strokes the border; any other drawable falls back to plain ImageView
 * drawing. One Paint serves the layer, image, mask and border, so each use must leave it as a
 * white fill.
 */
package com.zalrevik.inner.pelvicfloor.wiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalrevik.inner.pelvicfloor.R;

public class RoundImageView extends ImageView {
    /**
     * Default outline width in pixels, used when the attribute is absent.
     */
    int strokeWidth = 3;
    /**
     * Default colour 0 is fully transparent, so no outline shows unless the attribute sets one.
     */
    int strokeColor = 0;
    Paint mPaint;
    Bitmap mBitmap;
    Bitmap bitmapMask;
    Bitmap mScaledBitmap;


    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.RoundImageView);
        // getDimensionPixelOffset truncates the dimension to whole pixels.
        strokeWidth = ta.getDimensionPixelOffset(R.styleable.RoundImageView_strokeWidth, strokeWidth);
        strokeColor = ta.getColor(R.styleable.RoundImageView_strokeColor, strokeColor);
        ta.recycle();
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (null == mBitmap) {
            super.onDraw(canvas);
        } else {
            onDrawCircleView(canvas);
        }
    }

    private void onDrawCircleView(Canvas canvas) {
        // The offscreen layer confines the DST_IN step to the image alone, so whatever is already
        // on the canvas beneath is not cut away.
        int cont = canvas.saveLayer(0, 0, getWidth(), getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(mScaledBitmap, 0, 0, mPaint);
        // DST_IN keeps the image only where the mask is opaque, so pixels outside the oval become
        // transparent.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(bitmapMask, 0, 0, mPaint);
        // The xfermode is cleared before the border is drawn so the outline paints normally.
        mPaint.setXfermode(null);
        canvas.restoreToCount(cont);
        ondrawBorder(canvas);
    }

    private void ondrawBorder(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(strokeColor);
        mPaint.setStrokeWidth(strokeWidth);
        // The stroke is centred on the oval's path, so it is inset by half its width to stay
        // inside the view; a width of 3 gives an inset of 3/2 = 1 by integer division.
        canvas.drawOval(strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2, getHeight() - strokeWidth / 2, mPaint);
        // The paint is shared with the layer, the image and the mask: back to the fill of init().
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Without a BitmapDrawable at layout time it draws as a plain ImageView, with no mask.
        if (!(getDrawable() instanceof BitmapDrawable)) {
            mBitmap = null;
            return;
        }
        mBitmap = ((BitmapDrawable)getDrawable()).getBitmap();

        scaleBitmap();
        createMask();
    }

    private void createMask() {
        // Sized to the view's current bounds and drawn with the paint's white fill, giving an
        // opaque oval on a transparent field.
        bitmapMask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas maskcanvas = new Canvas(bitmapMask);
        maskcanvas.drawOval(0, 0, getWidth(), getHeight(), mPaint);
    }

    private void scaleBitmap() {
        // Scales only while no scaled copy exists, so later layouts reuse the first result.
        if (null != mBitmap && null == mScaledBitmap) {
            int bw = mBitmap.getWidth();
            int bh = mBitmap.getHeight();
            int vw = getWidth();
            int vh = getHeight();
            Matrix matrix = new Matrix();
            matrix.reset();
            // The x and y factors are independent, so aspect ratio is not kept: a 200x100 bitmap
            // in a 100x100 view scales by 0.5 and 1.0.
            matrix.setScale(((float) vw) / (float) bw, ((float) vh) / (float) bh);
            mScaledBitmap = Bitmap.createBitmap(mBitmap, 0, 0, bw, bh, matrix, true);
        }
    }

}
