/*
 * Checks a typed password against the hash stored by NDCacheToolKit. On a match it posts
 * UpdateInMSPassEvent through the default EventBus and closes, leaving the event's subscribers to
 * act on the confirmation; on a mismatch it stays open and shows an error. The background is a
 * blurred copy of the static bitmap of ModuleSelectionMagnetismFormalActivity, and the views bound
 * in onCreateDelay must exist before OnSave runs.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseNotTitleBarActivity;
import com.zalrevik.inner.pelvicfloor.event.UpdateInMSPassEvent;
import com.zalrevik.inner.pelvicfloor.utils.BlurUtils;
import com.zalrevik.inner.pelvicfloor.utils.MD5Util;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

import org.greenrobot.eventbus.EventBus;

public class InMagnetismSetPWActivity extends BaseNotTitleBarActivity implements View.OnClickListener {



    private TextView tvTitle;
    private LinearLayout llClose;
    private RelativeLayout activityMainRootLayout;

    private EditText etPw;
    private ImageView mRootImageView;
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_magnetism_set);
        // Copies the reference in the other screen's static field, so the recycle in onDestroy
        // frees that screen's bitmap too, and the isRecycled check skips the blur on a later open.
        mBitmap= ModuleSelectionMagnetismFormalActivity.mBitmap;
        mRootImageView = findViewById(R.id.img_root_bg);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            Bitmap compressBitmap = BlurUtils.compressBitmap(mBitmap, 8);
            Bitmap blurredBitmap = RSGaussianBlurProcessor.getInstance(this).process(compressBitmap, 10);
            mRootImageView.setImageBitmap(blurredBitmap);
        }
    }

     @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);

        tvTitle = findViewById(R.id.tv_title);
        llClose = findViewById(R.id.ll_close);
        activityMainRootLayout = findViewById(R.id.activity_main_rootLayout);
        etPw = findViewById(R.id.et_pw);
        llClose.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();

    }

    public void OnSave(View view) {
        String pw=etPw.getText().toString();
        // Empty input is rejected before any hashing or lookup.
        if(pw==null||pw.equals(""))
        {
            MyApp.ShowMsg(2, this, activityMainRootLayout, "请输入密码");
            return;
        }

        // Only MD5Util.encoder of the input is compared, so the stored value must be in the same
        // hashed form; a stored plain-text password would never match.
        String truePass= NDCacheToolKit.getInstance(InMagnetismSetPWActivity.this).getPassWord();
        if(MD5Util.encoder(pw).equals(truePass)) {
            // Posted only after a correct entry, and the event carries no data, so a subscriber
            // learns only that the check passed.
            EventBus.getDefault().post(new UpdateInMSPassEvent());
            finish();
        }
        else
        {
            MyApp.ShowMsg(2, this, activityMainRootLayout, "密码错误");
        }
    }

    //关闭页面
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.ll_close:
                // Hides the keyboard using the clicked view's window token, then closes without
                // posting any event.
                hideSoftKeyBoard(view);
                finish();
                break;
        }
    }


    /**
     * 隐藏键盘
     *
     * @param view
     */
    private void hideSoftKeyBoard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }




}
