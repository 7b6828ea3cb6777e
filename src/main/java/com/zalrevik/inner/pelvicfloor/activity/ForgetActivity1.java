/*
 * Handles the first step of password recovery: ask the server to text a code of type "BACKPASS" to
 * a phone number, then check the number and code with the server. getCode posts to api/sms/code,
 * and on server code 200 it starts a 60-second countdown that disables the resend link. OnSave
 * checks both fields and hands them to checkUser, which posts to api/user/checkCode. On success it
 * waits 2 seconds, captures the screen into the static mBitmap, and opens ForgetActivity2 with the
 * returned key and the phone number, then finishes. The background is a blurred copy of
 * LoginActivity's screenshot, and onDestroy cancels the timer and recycles mBitmap.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.NetUtils.CallBackUtil;
import com.zalrevik.inner.pelvicfloor.NetUtils.NetConfig;
import com.zalrevik.inner.pelvicfloor.NetUtils.OkhttpUtil;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseNotTitleBarActivity;
import com.zalrevik.inner.pelvicfloor.bean.CheckCodeBean;
import com.zalrevik.inner.pelvicfloor.bean.MsgBean;
import com.zalrevik.inner.pelvicfloor.bean.RegisterBean;
import com.zalrevik.inner.pelvicfloor.utils.BlurUtils;
import com.tarek360.instacapture.Instacapture;
import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

import okhttp3.Call;
import okhttp3.Response;

public class ForgetActivity1 extends BaseNotTitleBarActivity implements View.OnClickListener {

    private LinearLayout llClose;
    private RelativeLayout activityMainRootLayout;
    private EditText etPhone;
    private EditText etCode;
    private TextView tvGetCode;
    private TextView tvTitle;

    private ImageView mRootImageView;
    private CountDownTimer timer;
    /**
     * Static; set in onCreate from LoginActivity.mBitmap and reassigned in the capture callback in
     * checkUser; onDestroy recycles and nulls it.
     */
    public static Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget1);
        mBitmap=LoginActivity.mBitmap;
        mRootImageView=findViewById(R.id.img_root_bg);
        // LoginActivity.mBitmap must already be set when this screen opens. It is passed through
        // BlurUtils.compressBitmap and then the RenderScript Gaussian blur processor, and the
        // result becomes the background image.
        Bitmap tempBitmap = BlurUtils.compressBitmap(mBitmap, 8);
        Bitmap blurBitmap = RSGaussianBlurProcessor.getInstance(this).process(tempBitmap, 10);
        mRootImageView.setImageBitmap(blurBitmap);
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        tvTitle = findViewById(R.id.tv_title);
        llClose = findViewById(R.id.ll_close);
        activityMainRootLayout = findViewById(R.id.activity_main_rootLayout);
        etPhone = findViewById(R.id.et_phone);
        etCode = findViewById(R.id.et_code);
        tvGetCode = findViewById(R.id.tv_get_code);

        llClose.setOnClickListener(this);
        tvGetCode.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel(); // 重发倒计时随页面结束
        }
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }

    /**
     * Fields are checked in order, phone then code, and only the first empty one is reported
     * before any request is made.
     */
    public void OnSave(View v) {
        String phone = etPhone.getText().toString();
        String code = etCode.getText().toString();
        if (phone == null || phone.equals("")) {
            MyApp.ShowMsg(2, this, activityMainRootLayout, getString(R.string.please_enter_phone_number));
            return;
        }
        if (code == null || code.equals("")) {
            MyApp.ShowMsg(2, this, activityMainRootLayout, getString(R.string.please_enter_code));
            return;
        }
        MyApp.ShowMsg(4, this, activityMainRootLayout, getString(R.string.verifying));

        RegisterBean bean = new RegisterBean();
        bean.setCode(code);
        bean.setMobile(phone);
        checkUser(bean);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.ll_close) {
            hideSoftKeyBoard(v);
            finish();

        } else if (viewId == R.id.tv_get_code) {
            String phone = etPhone.getText().toString();
            // Only the length is checked, so an entry of 10 or 12 characters is rejected before
            // any request, while 11 characters of any kind pass.
            if (phone == null || phone.length() != 11) {
                MyApp.ShowMsg(2, this, activityMainRootLayout, getString(R.string.malformed_phone_number));
                return;
            }
            // "BACKPASS" is sent as the type field of the SMS request, next to the phone number.
            getCode(phone, "BACKPASS");

        }
    }

    private void hideSoftKeyBoard(View v) {
        if (v != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void checkUser(RegisterBean bean) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", bean.getCode());
        map.put("mobile", bean.getMobile());
        // fastjson turns the map into a JSON body with "code" and "mobile" keys for the
        // verification endpoint.
        String json = JSON.toJSONString(map);
        OkhttpUtil.okHttpPostJson(NetConfig.URL + "api/user/checkCode", json, new CallBackUtil() {
            @Override
            public Object onParseResponse(Call call, Response response) {
                // The raw Response is passed through unchanged; its body is read only in
                // onResponse.
                return response;
            }

            @Override
            public void onFailure(Call call, Exception e) {
                MyApp.ShowMsg(3, ForgetActivity1.this, activityMainRootLayout, e.getMessage());
            }

            @Override
            public void onResponse(Object response) {
                if (response == null) {
                    MyApp.ShowMsg(3, ForgetActivity1.this, activityMainRootLayout, getString(R.string.network_error));
                    return;
                }

                try {
                    // An IOException while reading is shown as a network error.
                    String responseStr = ((Response) response).body().string();
                    MsgBean msgBean = JSON.parseObject(responseStr, MsgBean.class);
                    // Only server code 200 counts as success. The data field is serialized again
                    // and parsed as CheckCodeBean so the key can be taken from it.
                    if (msgBean.getCode() == 200) {
                        final CheckCodeBean checkCodeBean = JSON.parseObject(JSON.toJSONString(msgBean.getData()), CheckCodeBean.class);
                        MyApp.ShowMsg(1, ForgetActivity1.this, activityMainRootLayout, getString(R.string.verification_successful));

                        // Waits 2 seconds on a worker thread so the UI thread stays free while the
                        // success message shows, then returns to the UI thread for the capture and
                        // navigation.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2 * 1000);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Instacapture.INSTANCE.capture(ForgetActivity1.this, new SimpleScreenCapturingListener() {

                                                @Override
                                                public void onCaptureComplete(Bitmap bitmap) {
                                                    mBitmap = bitmap;
                                                    Intent intent = new Intent(ForgetActivity1.this, ForgetActivity2.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    // The server key and the phone that was checked are
                                                    // passed to ForgetActivity2 as the "key" and
                                                    // "mobile" extras.
                                                    intent.putExtra("key",checkCodeBean.getKey());
                                                    intent.putExtra("mobile", bean.getMobile());
                                                    startActivity(intent);
                                                    // Finishing here runs onDestroy on this screen after
                                                    // ForgetActivity2 has been started.
                                                    finish();
                                                }
                                            }, getWindow().getDecorView());
                                        }
                                    });
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();


                    } else {
                        MyApp.ShowMsg(3, ForgetActivity1.this, activityMainRootLayout, getString(R.string.verification_failed));
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    MyApp.ShowMsg(3, ForgetActivity1.this, activityMainRootLayout, getString(R.string.network_error));
                }
            }
        });
    }

    private void getCode(String mobile, String type) {
        MyApp.ShowMsg(4, ForgetActivity1.this, activityMainRootLayout, getString(R.string.sms_is_being_sent));
        Map<String, Object> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("type", type);
        String json = JSON.toJSONString(map);
        OkhttpUtil.okHttpPostJson(NetConfig.URL + "api/sms/code", json, new CallBackUtil() {
            @Override
            public Object onParseResponse(Call call, Response response) {
                return response;
            }

            @Override
            public void onFailure(Call call, Exception e) {
                MyApp.ShowMsg(3, ForgetActivity1.this, activityMainRootLayout, e.getMessage());
            }

            @Override
            public void onResponse(Object response) {
                // With a null response nothing is shown and the countdown does not start, so the
                // link stays enabled.
                if (response == null) {
                    return;
                }
                try {
                    String responseStr = ((Response) response).body().string();
                    MsgBean msgBean = JSON.parseObject(responseStr, MsgBean.class);
                    if (msgBean.getCode() == 200) {
                        // The countdown starts only after server code 200; after a failure the
                        // link stays enabled so the code can be requested again.
                        countDownTime();
                        MyApp.ShowMsg(1, ForgetActivity1.this, activityMainRootLayout, getString(R.string.send_success));

                    } else {
                        MyApp.ShowMsg(3, ForgetActivity1.this, activityMainRootLayout, getString(R.string.send_failed));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    MyApp.ShowMsg(3, ForgetActivity1.this, activityMainRootLayout, getString(R.string.network_error));
                }
            }
        });
    }

    private void countDownTime() {
        // A disabled link means a countdown is already running, since only the code below disables
        // it; this check stops a second timer from starting.
        if (!tvGetCode.isEnabled()) {
            return;
        }

        // 60,000 ms in 1,000 ms steps; onTick shows whole seconds left through integer division,
        // for example 59,500 ms shows 59 in the resend_after text.
        timer = new CountDownTimer(60 * 1000, 1 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvGetCode.setText(String.format(getString(R.string.resend_after), millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                tvGetCode.setEnabled(true);
                tvGetCode.setText(getString(R.string.resend_code));
                cancel();
            }
        }.start();
        // Disabled right after the timer starts; only onFinish enables it again and restores the
        // resend label.
        tvGetCode.setEnabled(false);
    }
}
