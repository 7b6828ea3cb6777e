/*
 * Shows an urgent-reminder prompt over a blurred snapshot of the previous screen. It has the same
 * flow as PromptFragment, but reads "Type" as an int and handles only type 1. onCreate takes the
 * type and bitmap out of the argument map, initView sets the icon, text and blurred background,
 * onDestroyView recycles the bitmap, and close pops the fragment after a one-second repeat guard.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseBackFragment;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
import com.zalrevik.inner.pelvicfloor.utils.BlurUtils;

import java.util.Map;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

/**
 * 提示
 */
public class PromptFragment2 extends BaseBackFragment implements View.OnClickListener {

    private ImageView mRootImageView;
    private TextView tvTitle;
    private LinearLayout llClose;
    private RelativeLayout activityMainRootLayout;
    private Bitmap mBitmap;
    private ImageView ivIcon;
    private TextView tvMsg;
    /**
     * This defaults to 1 when no arguments arrive. Any other value leaves the icon and message as
     * the layout defines them.
     */
    private int mType = 1;
    private long lastClickTime = 0L;

    public static PromptFragment2 newInstance(SerializableMap serializableMap) {
        PromptFragment2 promptFragment = new PromptFragment2();
        Bundle args = new Bundle();
        args.putSerializable(SerializableMap.MAP_KEY, serializableMap);
        promptFragment.setArguments(args);
        return promptFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            SerializableMap serializableMap = (SerializableMap) args.getSerializable(SerializableMap.MAP_KEY);
            if (serializableMap != null) {
                Map<String, Object> map = serializableMap.getMap();
                // The boxed value is unboxed, so Type must be stored as an Integer; PromptFragment
                // reads a String here.
                mType = (int) map.get("Type");
                // Taken out of the map: a Bitmap cannot be written with the saved arguments.
                mBitmap = (Bitmap) map.remove("Bitmap");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prompt2, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mRootImageView = view.findViewById(R.id.img_root_bg);
        tvTitle = view.findViewById(R.id.tv_title);
        llClose = view.findViewById(R.id.ll_close);
        activityMainRootLayout = view.findViewById(R.id.activity_main_rootLayout);
        ivIcon = view.findViewById(R.id.iv_icon);
        tvMsg = view.findViewById(R.id.tv_msg);


        llClose.setOnClickListener(this);
        if (mType == 1) {
            ivIcon.setBackgroundResource(R.mipmap.gangtan);
            tvMsg.setText(getString(R.string.urgent_reminder));
        }
        //设置背景模糊处理
        try {
            // Skips a recycled or absent bitmap. Any blur failure is printed and the prompt still
            // shows.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                Bitmap compressBmp = BlurUtils.compressBitmap(mBitmap, 8);
                Bitmap blurBmp = RSGaussianBlurProcessor.getInstance(getContext()).process(compressBmp, 10);
                mRootImageView.setImageBitmap(blurBmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This fragment removed the bitmap from the map, so it is the one that recycles it. A
        // later view without a new onCreate has no background to blur.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        // This is a request to the runtime, not a guaranteed collection.
        System.gc();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_close://关闭界面
                // The first tap always passes because lastClickTime starts at 0. Taps less than
                // 1000 ms after the last accepted tap are dropped before pop().
                long curClickTime = System.currentTimeMillis();
                if ((curClickTime - lastClickTime) > 1000) {
                    lastClickTime = curClickTime;
                }else{
                    return;
                }
                pop();
                break;
            default:
                break;
        }
    }
}
