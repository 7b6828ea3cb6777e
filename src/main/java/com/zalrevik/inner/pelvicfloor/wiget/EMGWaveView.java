/*
 * Keeps up to MAX_POINTS samples in points, and count marks how many are valid. drawNextPoint
 * appends a sample, or shifts out the oldest one when full, and redraws only while refreshing.
 * startRefresh clears the trace and stopRefresh freezes the redrawing. onDraw scales every sample
 * between the current minimum and maximum.
 */
package com.zalrevik.inner.pelvicfloor.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 肌电波形图：从左到右画出最近收到的数值，超出宽度后向左滚动，纵向按当前数值范围缩放。
 */
public class EMGWaveView extends View {
    private static final int MAX_POINTS = 200;
    private final float[] points = new float[MAX_POINTS];
    private int count = 0;
    /**
     * Gates only the redraw. Samples are still stored while this is false.
     */
    private boolean refreshing = false;
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public EMGWaveView(Context context) {
        this(context, null);
    }

    public EMGWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(Color.parseColor("#0AE741"));
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    //开始测评：清空旧波形，之后收到的数值随到随画
    public void startRefresh() {
        count = 0;
        refreshing = true;
        invalidate();
    }

    //停止测评：保留当前波形
    public void stopRefresh() {
        refreshing = false;
    }

    //加入下一个数值
    public void drawNextPoint(float value) {
        if (count == MAX_POINTS) {
            // Moves every sample one place left, dropping the oldest, so the newest always sits at
            // count - 1.
            System.arraycopy(points, 1, points, 0, MAX_POINTS - 1);
            count--;
        }
        points[count++] = value;
        if (refreshing) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0) {
            return;
        }
        float min = points[0], max = points[0];
        for (int i = 1; i < count; i++) {
            min = Math.min(min, points[i]);
            max = Math.max(max, points[i]);
        }
        // At least 1, so a flat signal draws along the bottom instead of dividing by zero.
        float span = Math.max(max - min, 1f);
        // The stroke width is used as top and bottom padding so the line is not clipped at the
        // edges.
        float pad = wavePaint.getStrokeWidth();
        float h = getHeight() - 2 * pad;
        // The width is spread over MAX_POINTS - 1 gaps, so a full buffer reaches the right edge.
        float step = (float) getWidth() / (MAX_POINTS - 1);
        path.reset();
        for (int i = 0; i < count; i++) {
            // With min 10, max 30 and h 100, the value 20 lands at pad + 50, and higher values go
            // up.
            float y = pad + h - (points[i] - min) / span * h;
            if (i == 0) {
                path.moveTo(0, y);
            } else {
                path.lineTo(i * step, y);
            }
        }
        if (count == 1) {
            // A path of a single moveTo draws nothing, so one sample gets a short segment to stay
            // visible.
            path.lineTo(step, pad + h);
        }
        canvas.drawPath(path, wavePaint);
    }
}
