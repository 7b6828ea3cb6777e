/*
 * Builds an AlertDialog whose window is blurred, dimmed or made translucent according to a blur
 * type fixed at construction. onCreate sets the layout and calls initBlur, which installs the
 * background drawable, adds the blur-behind and dim flags and hooks a cross-window blur listener
 * to the decor view. While that view is attached, the window manager calls updateWindowForBlurs
 * with whether cross-window blur is on, and it sets alpha, dim and radii for the chosen type.
 */
package com.zalrevik.inner.pelvicfloor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalrevik.inner.pelvicfloor.R;

import java.util.function.Consumer;

public class BlurDialog extends AlertDialog {

    public static final int BLUR_TYPE_BLUR_BACKGROUND = 0;
    public static final int BLUR_TYPE_BLUR_BEHIND = 1;

    /**
     * Values of blurType; updateWindowForBlurs handles 0 and 1 on their own and sends every other
     * value, 2 included, to the combined branch.
     */
    public static final int BLUR_TYPE_BLUR_BACKGROUND_AND_BEHIND = 2;


    private Window mWindow;
    private Drawable mWindowBackgroundDrawable;

    private final int mBackgroundBlurRadius;
    private final int mBlurBehindRadius;

    private final float mDimAmountWithBlur;
    private final float mDimAmountNoBlur;

    /**
     * Alpha on the 0 to 255 scale: 170 leaves the background about two-thirds opaque so the blur
     * shows through, and 255 makes it solid when blur is off.
     */
    private final int mWindowBackgroundAlphaWithBlur;
    private final int mWindowBackgroundAlphaNoBlur;

    private int mBlurType = BLUR_TYPE_BLUR_BACKGROUND;

    public BlurDialog(Context context, int  blurType) {
        super(context, R.style.BlurDialogTheme);

        mBackgroundBlurRadius = 90;
        mBlurBehindRadius = 20;

        mDimAmountWithBlur = 0;
        mDimAmountNoBlur = 0.4f;

        mWindowBackgroundAlphaWithBlur = 170;
        mWindowBackgroundAlphaNoBlur = 255;

        this.mBlurType = blurType;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_blur);
        initBlur();

    }


    private void initBlur() {
        mWindow = getWindow();

        // Kept in a field because updateWindowForBlurs later changes this same drawable's alpha.
        mWindowBackgroundDrawable = getContext().getDrawable(R.drawable.window_background);

        getWindow().setBackgroundDrawable(mWindowBackgroundDrawable);

        // Listen for cross-window blur being enabled or disabled and update the window accordingly
        setupWindowBlurListener();

        // Set flag
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    }



    private void setupWindowBlurListener() {

        Consumer<Boolean> windowBlurEnabledListener =  this::updateWindowForBlurs;

        // Registration follows the decor view's attachment, so the window manager holds the
        // listener only while the dialog's window exists; it reports the current blur state when
        // added and again on each change.
        getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                mWindow.getWindowManager().addCrossWindowBlurEnabledListener(windowBlurEnabledListener);

            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                mWindow.getWindowManager().removeCrossWindowBlurEnabledListener(windowBlurEnabledListener);

            }
        });
    }


    private void updateWindowForBlurs(boolean blursEnabled) {
        // Example for BLUR_TYPE_BLUR_BACKGROUND: with blur on, alpha 170, dim 0 and background
        // blur radius 90; with blur off, alpha 255 and dim 0.4, while the radius is still set.
        if (this.mBlurType == BLUR_TYPE_BLUR_BACKGROUND) {
            mWindowBackgroundDrawable.setAlpha(blursEnabled
                    ? mWindowBackgroundAlphaWithBlur
                    : mWindowBackgroundAlphaNoBlur);


            getWindow().setDimAmount(blursEnabled
                    ? mDimAmountWithBlur
                    : mDimAmountNoBlur);
            getWindow().setBackgroundBlurRadius(mBackgroundBlurRadius);

        } else if (this.mBlurType == BLUR_TYPE_BLUR_BEHIND) {
            getWindow().setDimAmount(blursEnabled
                    ? mDimAmountWithBlur
                    : mDimAmountNoBlur);
            // Changing the attributes object alone does not reach the window; passing it back
            // through setAttributes applies the new blur-behind radius.
            getWindow().getAttributes().setBlurBehindRadius(mBlurBehindRadius);
            getWindow().setAttributes(getWindow().getAttributes());
        } else {
            mWindowBackgroundDrawable.setAlpha(blursEnabled
                    ? mWindowBackgroundAlphaWithBlur
                    : mWindowBackgroundAlphaNoBlur);
            getWindow().setBackgroundBlurRadius(mBackgroundBlurRadius);
            getWindow().setDimAmount(blursEnabled
                    ? mDimAmountWithBlur
                    : mDimAmountNoBlur);
            getWindow().getAttributes().setBlurBehindRadius(mBlurBehindRadius);
            getWindow().setAttributes(getWindow().getAttributes());
        }
    }



}
