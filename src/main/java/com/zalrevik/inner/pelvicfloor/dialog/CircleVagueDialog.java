/*
 * Creates a centred dialog whose window background is a blurred picture made from a fixed mipmap
 * resource, with the layout named by resId as its content.
 */
package com.zalrevik.inner.pelvicfloor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.utils.BlurUtils;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

public class CircleVagueDialog extends Dialog {

    private AdapterView.OnItemClickListener mItemClickListener;

    /**
     * Returns this so calls can be chained after construction.
     */
    public CircleVagueDialog setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
        return this;
    }

    /**
     * dismiss监听
     *
     * @param listener
     */
    public CircleVagueDialog setOnDismiss(DialogInterface.OnDismissListener listener) {
        setOnDismissListener(listener);
        return this;
    }

    /**
     * All window setup happens in the constructor; any exception is printed and the dialog keeps
     * whatever background and content were set before the failure.
     */
    public CircleVagueDialog(Context context, Bitmap bitmap, int bitmapWidth, int resId) {
        super(context, R.style.BlurDialogTheme);
        try {
            Window window = getWindow();
            window.setGravity(Gravity.CENTER);
            window.getDecorView().setPadding(0, 0, 0, 0);
            View view = View.inflate(context, resId, null);
            // 图片压缩
            Bitmap inputBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.bank);
            Bitmap compressedBitmap = BlurUtils.compressBitmap(inputBitmap, 8);//压缩照片

            // The factor-8 result from BlurUtils, not the decoded original, is what gets blurred
            // here at radius 25 and becomes the window background.
            Bitmap outputBitmap = RSGaussianBlurProcessor.getInstance(context).process(compressedBitmap, 25);
            window.setBackgroundDrawable(new BitmapDrawable(context.getResources(), outputBitmap));
            setContentView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
