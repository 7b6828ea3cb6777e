/*
 * Shows a name-entry page over a blurred copy of a Bitmap passed in the arguments map, and sends
 * the entered name to other pages. newInstance packs the map into the arguments, onCreate takes
 * the Bitmap out, and initView draws the processed copy as the background. Saving posts an
 * UpdateSetNameEvent with the name and closes the page through the activity's back handling.
 * Closing without saving hides the keyboard first. The original Bitmap stays in mBitmap until
 * onDestroyView recycles it.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseBackFragment;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
import com.zalrevik.inner.pelvicfloor.event.UpdateSetNameEvent;
import com.zalrevik.inner.pelvicfloor.utils.BlurUtils;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

import org.greenrobot.eventbus.EventBus;

/**
 * 自定义设置名称区域
 */
public class CustomSaveAsFragment extends BaseBackFragment implements View.OnClickListener{

    private RelativeLayout activityMainRootLayout;
    private ImageView mRootImageView;
    private TextView tvTitle;
    private LinearLayout llClose;
    private EditText etName;
    private Button btNext;
    /**
     * 创建该Fragment的实例
     */
    public static CustomSaveAsFragment newInstance(SerializableMap serializableMap){
        // The whole map is stored under SerializableMap.MAP_KEY, and onCreate reads it back from
        // that same key.
        CustomSaveAsFragment fragment = new CustomSaveAsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(SerializableMap.MAP_KEY,serializableMap);
        fragment.setArguments(bundle);
        return fragment;
    }
    private Bitmap mBitmap;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null){
            SerializableMap serializableMap  = (SerializableMap)bundle.getSerializable(SerializableMap.MAP_KEY);
            if(serializableMap!=null) {
                // Only the "Bitmap" entry is used. A missing bundle, map or entry leaves mBitmap
                // null, and the background then stays as the layout defines it. It is taken out of
                // the map, because a Bitmap cannot be written with the saved arguments.
                mBitmap = (Bitmap) serializableMap.getMap()
                        .remove("Bitmap");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_save_as,container,false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mRootImageView = view.findViewById(R.id.img_root_bg);
        tvTitle =  view.findViewById(R.id.tv_title);
        llClose =  view.findViewById(R.id.ll_close);
        activityMainRootLayout =  view.findViewById(R.id.activity_main_rootLayout);
        etName =  view.findViewById(R.id.et_name);
        btNext =  view.findViewById(R.id.bt_next);
        btNext.setOnClickListener(this);
        llClose.setOnClickListener(this);
        // The background is replaced only when a usable Bitmap arrived, because a recycled one
        // cannot be read. Only the result of BlurUtils.compressBitmap followed by the Gaussian
        // blur is handed to the ImageView.
        if(mBitmap!=null&&!mBitmap.isRecycled()){
            Bitmap mBitmapBlur = BlurUtils.compressBitmap(mBitmap,8);
            mBitmapBlur =  RSGaussianBlurProcessor.getInstance(getContext()).process(mBitmapBlur,10);
            mRootImageView.setImageBitmap(mBitmapBlur);
        }
    }

    /**
     * 保存
     */
    private void OnSave() {
        String name = etName.getText().toString();
        // Only the empty string is rejected, so a name made only of spaces passes. For example, "
        // " is posted as the name.
        if(name == null || name.equals("")){
            MyApp.ShowMsg(2,getContext(),activityMainRootLayout,getString(R.string.name_not_null));
            return;
        }
        // The name is posted before the page closes, and pages subscribed to UpdateSetNameEvent
        // receive it. Nothing is handed back to the caller in any other way.
        EventBus.getDefault().post(new UpdateSetNameEvent(name));
        _mActivity.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_next://保存
                OnSave();
                break;
            case R.id.ll_close:
                // The clicked close view is in the same window as etName, so its window token is
                // enough to dismiss a keyboard opened for the name field. The save path does not
                // hide the keyboard.
                hideSoftKeyBoard( v);
                _mActivity.onBackPressed();
                break;
        }
    }

    private void hideSoftKeyBoard(View v) {
        if (v != null){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The check prevents recycling twice, and clearing the field makes a second run of the
        // test a no-op. System.gc() only asks the runtime to collect.
        if(mBitmap!=null&&!mBitmap.isRecycled()){
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }

}
