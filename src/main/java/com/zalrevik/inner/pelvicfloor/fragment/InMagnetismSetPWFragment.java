/*
 * Shows a password prompt over a blurred copy of a screenshot passed in through the arguments, and
 * checks the typed password against the cached one. onCreate takes the bitmap out of the argument
 * map, initView shrinks and blurs it into the background and wires the two buttons, and
 * onDestroyView recycles it. A matching password posts UpdateInMSPassEvent and pops back, while an
 * empty or wrong one only shows a message in the root layout. Closing hides the keyboard and pops
 * back.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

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
import com.zalrevik.inner.pelvicfloor.event.UpdateInMSPassEvent;
import com.zalrevik.inner.pelvicfloor.utils.BlurUtils;
import com.zalrevik.inner.pelvicfloor.utils.MD5Util;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

public class InMagnetismSetPWFragment extends BaseBackFragment implements View.OnClickListener {
    private Bitmap mBitmap;
    private ImageView mRootImageView;

    private TextView tvTitle;

    private LinearLayout llClose;

    private RelativeLayout activityMainRootLayout;

    private EditText etPw;
    private Button btNext;


    public static InMagnetismSetPWFragment newInstance(SerializableMap myMap) {
        InMagnetismSetPWFragment fragment = new InMagnetismSetPWFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(SerializableMap.MAP_KEY, myMap);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            SerializableMap myMap = (SerializableMap) bundle.getSerializable(SerializableMap.MAP_KEY);
            if (myMap != null) {
                Map map = myMap.getMap();
                // The "Bitmap" entry is read only here, once per fragment instance, so a view
                // recreated after onDestroyView has recycled it gets no blurred background. It is
                // taken out of the map, because a Bitmap cannot be written with the saved arguments.
                mBitmap = (Bitmap) map.remove("Bitmap");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_in_magnetism_set, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mRootImageView = view.findViewById(R.id.img_root_bg);
        tvTitle = view.findViewById(R.id.tv_title);

        llClose = view.findViewById(R.id.ll_close);

        activityMainRootLayout = view.findViewById(R.id.activity_main_rootLayout);

        etPw = view.findViewById(R.id.et_pw);
        btNext = view.findViewById(R.id.bt_next);


        btNext.setOnClickListener(this);

        llClose.setOnClickListener(this);


        // The recycled check matters once onDestroyView has run: the bitmap is then null or
        // recycled, so the background stays empty instead of drawing from freed pixels. The shrunk
        // copy is what gets blurred, not the original.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            Bitmap compressBmp = BlurUtils.compressBitmap(mBitmap, 8);
            Bitmap blurBmp = RSGaussianBlurProcessor.getInstance(getContext())
                    .process(compressBmp, 10);
            mRootImageView.setImageBitmap(blurBmp);
        }

    }


    private void OnSave() {
        String password = etPw.getText().toString();
        // Empty input stops here with a prompt, before any hashing or comparison.
        if (password == null || password.equals("")) {
            MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.please_enter_password));
            return;
        }
        // Only an exact, case-sensitive match with the cached password (kept as its MD5) passes;
        // the input is not trimmed.
        if (MD5Util.encoder(password).equals(NDCacheToolKit.getInstance(getContext()).getPassWord())) {
            // The event is posted before the fragment is popped, and no success message is shown.
            EventBus.getDefault().post(new UpdateInMSPassEvent());
            _mActivity.onBackPressed();
        } else {
            MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.password_error));
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_close:
                // Only the close path hides the keyboard; the clicked view shares the window whose
                // token is used.
                hideSoftKeyBoard(v);
                _mActivity.onBackPressed();
                break;

            case R.id.bt_next:
                OnSave();
                break;

        }
    }

    private void hideSoftKeyBoard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Recycling frees the pixel memory at once, and clearing the field means a later view of
        // this same instance gets no background.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        // This only asks the runtime for a collection; it does not force one.
        System.gc();
    }
}
