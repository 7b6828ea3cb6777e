/*
 * Shows a prompt over a blurred copy of the bitmap held in MagnetismRunActivity.mBitmap. The
 * intent extra type picks the message: 1 for the chair over-temperature warning and 2 for the
 * chair-not-connected warning. onCreate prepares the background and reads the type, onCreateDelay
 * binds the views and fills in the icon and text, and the close button finishes the activity.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseNotTitleBarActivity;
import com.zalrevik.inner.pelvicfloor.utils.BlurUtils;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

/**
 * 提示页：过温提示、未连接提示
 */
public class PromptActivity extends BaseNotTitleBarActivity implements View.OnClickListener {
    private LinearLayout llClose;
    private TextView tvTitle;
    private RelativeLayout activityMainRootLayout;
    private Bitmap mBitmap;
    private ImageView mRootImageView;/*页面背景*/

    private int type = 1;

    private ImageView ivIcon;
    private TextView tvMsg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prompt);

        mBitmap = MagnetismRunActivity.mBitmap;
        mRootImageView = findViewById(R.id.img_root_bg);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            // Blurs a compressed copy made by BlurUtils, not the full bitmap; when the bitmap is
            // null or recycled, the background is left as the layout sets it.
            Bitmap bitmapSmall = BlurUtils.compressBitmap(mBitmap, 8);
            Bitmap blurredBitmap = RSGaussianBlurProcessor.getInstance(this).process(bitmapSmall, 10);
            mRootImageView.setImageBitmap(blurredBitmap);
        }

        if (getIntent() != null) {
            // A missing extra keeps the value 1, so the over-temperature message is the default;
            // any value other than 1 or 2 leaves the icon and text as the layout has them.
            type = getIntent().getIntExtra("type", 1);
        }

    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);

        tvTitle = findViewById(R.id.tv_title);
        llClose = findViewById(R.id.ll_close);
        activityMainRootLayout = findViewById(R.id.activity_main_rootLayout);
        ivIcon = findViewById(R.id.iv_icon);
        tvMsg = findViewById(R.id.tv_msg);

        llClose.setOnClickListener(this);

        if (type == 1) {
            ivIcon.setBackgroundResource(R.mipmap.high_temperature);
            tvMsg.setText("过温提示：椅子温度过高！请关闭设备休息一下！");
        } else if (type == 2) {
            ivIcon.setBackgroundResource(R.mipmap.chair);
            tvMsg.setText("未连接提示：椅子未正确连接到设备！请检查连接状态！");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mBitmap points at the same object as MagnetismRunActivity.mBitmap, so recycling it here
        // also recycles that one. Nulling clears only this field, and the isRecycled check in
        // onCreate keeps a later prompt from blurring the recycled bitmap.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_close) {
            finish();
        }
    }

}
