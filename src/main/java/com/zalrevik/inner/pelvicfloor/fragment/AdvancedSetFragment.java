/*
 * A screen for editing two integer values, BaseA and BaseB. newInstance packs a SerializableMap
 * into the arguments, and onCreate takes a background bitmap and the two starting values out of
 * it. initView finds the views and shows a blurred copy of the bitmap behind them, and
 * onLazyInitView then fills the two fields. Saving posts the edited values as an UpdateBaseABEvent
 * and leaves the page, while closing leaves without posting. onDestroyView recycles the bitmap
 * passed in.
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
import com.zalrevik.inner.pelvicfloor.event.UpdateBaseABEvent;
import com.zalrevik.inner.pelvicfloor.utils.BlurUtils;

import java.util.Map;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

import org.greenrobot.eventbus.EventBus;

/**
 * @Description 高级设置
 */
public class AdvancedSetFragment extends BaseBackFragment implements View.OnClickListener {
    private LinearLayout llClose;
    private Button btNext;
    private TextView tvTitle;
    private ImageView mRootImageView;
    private RelativeLayout activityMainRootLayout;
    private EditText etBaseA;
    private EditText etBaseB;

    /**
     * The background source passed in under the key "Bitmap". This fragment recycles it in
     * onDestroyView.
     */
    private Bitmap mBitmap;
    /**
     * Starting values read from "BaseA" and "BaseB". They only prefill the fields; the values that
     * get saved are read back from the fields.
     */
    private int mTimeBaseA;
    private int mTimeBaseB;

    /**
     * The map must hold "BaseA" and "BaseB" as Integer values, because onCreate casts and unboxes
     * them to int. "Bitmap" is optional.
     */
    public static AdvancedSetFragment newInstance(SerializableMap entity) {
        Bundle args = new Bundle();
        args.putSerializable(SerializableMap.MAP_KEY, entity);
        AdvancedSetFragment fragment = new AdvancedSetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            SerializableMap serializableMap = (SerializableMap) args.getSerializable(SerializableMap.MAP_KEY);
            if (serializableMap != null) {
                Map<String, Object> map = serializableMap.getMap();
                // Taken out of the map: a Bitmap cannot be written with the saved arguments.
                mBitmap = (Bitmap) map.remove("Bitmap");
                mTimeBaseA = (int) map.get("BaseA");
                mTimeBaseB = (int) map.get("BaseB");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advanced_set, container, false);
        initView(view);
        return view;
    }

    private void initView(View rootView) {
        mRootImageView = rootView.findViewById(R.id.img_root_bg);
        tvTitle = rootView.findViewById(R.id.tv_title);
        llClose = rootView.findViewById(R.id.ll_close);
        activityMainRootLayout = rootView.findViewById(R.id.activity_main_rootLayout);
        etBaseA = rootView.findViewById(R.id.et_base_a);
        etBaseB = rootView.findViewById(R.id.et_base_b);
        btNext = rootView.findViewById(R.id.bt_next);

        btNext.setOnClickListener(this);
        llClose.setOnClickListener(this);

        // A missing or already recycled bitmap skips the blur, and the image view keeps its layout
        // default. Otherwise the source goes through BlurUtils.compressBitmap with argument 8,
        // then through the Gaussian processor with parameter 10, and the result is shown.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            Bitmap inBitmap = BlurUtils.compressBitmap(mBitmap, 8);
            Bitmap outBitmap = RSGaussianBlurProcessor.getInstance(getContext()).process(inBitmap, 10);
            mRootImageView.setImageBitmap(outBitmap);
        }
    }

    /**
     * Runs after onCreateView, so the fields found in initView already exist. Each starting value
     * is written as text; for example, a BaseA of 30 shows as "30".
     */
    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        etBaseA.setText(String.valueOf(mTimeBaseA));
        etBaseB.setText(String.valueOf(mTimeBaseB));
    }

    /**
     * Checks the fields in order, A then B. At the first empty one it shows input_empty and
     * returns without posting. Otherwise it parses both values, posts them and closes the page;
     * nothing is stored here.
     */
    private void OnSave() {
        String BaseA = etBaseA.getText().toString();
        String BaseB = etBaseB.getText().toString();

        if (BaseA == null || "".equals(BaseA)) {
            MyApp.ShowMsg(2,getContext(), activityMainRootLayout, getString(R.string.input_empty));
            return;
        }
        if (BaseB == null || "".equals(BaseB)) {
            MyApp.ShowMsg(2,getContext(), activityMainRootLayout, getString(R.string.input_empty));
            return;
        }
        // Posting comes before onBackPressed, so the event goes out while this page still exists.
        // For example, fields holding "12" and "40" post UpdateBaseABEvent(12, 40).
        EventBus.getDefault().post(new UpdateBaseABEvent(Integer.parseInt(BaseA), Integer.parseInt(BaseB)));

        _mActivity.onBackPressed();

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.bt_next) {
            OnSave();
        } else if (id == R.id.ll_close) {
            // Only the close path hides the keyboard, using the tapped view's window token, before
            // leaving.
            hideSoftKeyBoard(view);
            _mActivity.onBackPressed();
        }
    }

    /**
     * Does nothing for a null view. Flag 0 asks the input method manager to hide the keyboard for
     * the window that holds v.
     */
    private void hideSoftKeyBoard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘
        }
    }

    /**
     * Once the view is torn down, recycles the bitmap handed in through the arguments and nulls
     * the field, so a repeated call finds nothing to recycle. System.gc only requests a
     * collection.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }
}
