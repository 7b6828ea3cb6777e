/*
 * Shows a one-message prompt over a blurred snapshot of the previous screen. newInstance packs a
 * SerializableMap into the arguments. onCreate takes the String "Type" and the "Bitmap" out of it,
 * initView picks the icon and text by type and blurs the bitmap into the background, and
 * onDestroyView recycles the bitmap. The close button pops the fragment, ignoring repeat taps
 * within one second.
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

public class PromptFragment extends BaseBackFragment implements View.OnClickListener {

    private ImageView mRootImageView;
    private TextView tvTitle;
    private LinearLayout llClose;
    private RelativeLayout activityMainRootLayout;
    private Bitmap mBitmap;
    private ImageView ivIcon;
    private TextView tvMsg;
    /**
     * This defaults to "3" when no arguments are given. Any value other than "3" or "4" leaves the
     * icon and message as the layout defines them.
     */
    private String mType = "3";//3椅子断开连接提示 4产品温度过高警报
    private long lastClickTime = 0L;

    public static PromptFragment newInstance(SerializableMap serializableMap) {
        PromptFragment promptFragment = new PromptFragment();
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
                // Here Type must be stored as a String, while PromptFragment2 casts the same key
                // to an int.
                mType = (String) map.get("Type");
                // Taken out of the map: a Bitmap cannot be written with the saved arguments.
                mBitmap = (Bitmap) map.remove("Bitmap");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_prompt, container, false);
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
        // The comparison is by string content, so "4" and "3" must match exactly.
        if (mType.equals("4")) {
            ivIcon.setBackgroundResource(R.mipmap.high_temperature);
            tvMsg.setText(getString(R.string.over_temperature_warning));
        } else if (mType.equals("3")) {
            ivIcon.setBackgroundResource(R.mipmap.chair);
            tvMsg.setText(getString(R.string.not_connected_prompt));
        }
        //设置背景模糊处理
        try {
            // Recycled bitmaps are skipped because onDestroyView recycles this one. Any exception
            // from shrinking or blurring is only printed, and the prompt is shown without the
            // background.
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
        // The fragment took this bitmap out of the map, so it recycles it here. After that mBitmap
        // is null, so a view created again without a new onCreate gets no blurred background.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        // This only asks the runtime to collect garbage; it does not force a collection.
        System.gc();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_close://关闭界面
                // lastClickTime starts at 0, so the first tap always passes. A tap at 5000 ms
                // followed by one at 5600 ms pops once and ignores the second.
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
