/*
 * Sets a new password as the second reset step: the user types it twice, its hash is posted with
 * the key handed over by the previous screen, and on success the local account rows for the same
 * mobile number get the new hash. onCreate shows a blurred copy of the bitmap held by
 * ForgetActivity1 and reads the "key" and "mobile" extras. onCreateDelay binds the views and the
 * match indicator. OnSave is wired from the layout and calls resetPass, whose callback updates the
 * database, reports the result and closes the screen after two seconds. The view fields are null
 * until onCreateDelay runs, so OnSave depends on it having run.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.zalrevik.inner.pelvicfloor.bean.MsgBean;
import com.zalrevik.inner.pelvicfloor.bean.RegisterBean;
import com.zalrevik.inner.pelvicfloor.entity.LoginEntity;
import com.zalrevik.inner.pelvicfloor.greendao.gen.LoginEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.utils.BlurUtils;
import com.zalrevik.inner.pelvicfloor.utils.MD5Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

import okhttp3.Call;
import okhttp3.Response;

public class ForgetActivity2 extends BaseNotTitleBarActivity implements View.OnClickListener {

    private TextView tvTitle;
    private LinearLayout llClose;
    private RelativeLayout activityMainRootLayout;

    private EditText etSetPassword;
    private EditText etConfirmPassword;
    private ImageView mRootImageView;
    private Bitmap mBitmap;
    private View viewState;

    /**
     * Posted unchanged as "key" in the reset request; getStringExtra overwrites the initial value
     * and yields null when the extra is absent.
     */
    private String key="";
    /**
     * Used only to select which local LoginEntity rows receive the new hash after a successful
     * reset.
     */
    private String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget2);
        // Copies the reference in ForgetActivity1's static field, so both fields point at the same
        // bitmap object.
        mBitmap = ForgetActivity1.mBitmap;
        mRootImageView = findViewById(R.id.img_root_bg);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            // Blurs a reduced copy rather than the full bitmap; the result only fills the
            // background image view.
            Bitmap compressBitmap = BlurUtils.compressBitmap(mBitmap, 8);
            Bitmap blurredBitmap = RSGaussianBlurProcessor.getInstance(this).process(compressBitmap, 10);
            mRootImageView.setImageBitmap(blurredBitmap);
        }

        Intent intent = getIntent();
        if(intent!=null){
            key =intent.getStringExtra("key");
            mobile = intent.getStringExtra("mobile");
        }
    }
    
     @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);

        tvTitle = findViewById(R.id.tv_title);
        llClose = findViewById(R.id.ll_close);
        activityMainRootLayout = findViewById(R.id.activity_main_rootLayout);
        etSetPassword = findViewById(R.id.et_set_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        viewState = findViewById(R.id.view_state);

        llClose.setOnClickListener(this);

        etConfirmPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Compares against the first field's current text, but the indicator is refreshed
                // only when the confirm field changes, so editing the first field afterwards
                // leaves it unchanged until the confirm text is touched again.
                String setPw=  etSetPassword.getText().toString();

                if(editable.toString().equals(setPw))
                {
                    viewState.setBackgroundResource(R.mipmap.dagou);
                }
                else
                {
                    viewState.setBackgroundResource(R.mipmap.dacha);
                }
            }
       } );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling frees the bitmap shared with ForgetActivity1, whose field then points at a
        // recycled bitmap; this is why onCreate checks isRecycled before blurring.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();

    }

    public void OnSave(View view) {
        String pw = etSetPassword.getText().toString();
        String confirmPw = etConfirmPassword.getText().toString();

        // An empty field stops here with a prompt before any comparison, so two empty fields never
        // pass as a match.
        if (pw == null || pw.equals("")
                || confirmPw == null || confirmPw.equals("")) {
            MyApp.ShowMsg(2, this, activityMainRootLayout, getString(R.string.set_new_password));
            return;
        }
        if (!pw.equals(confirmPw)) {
            MyApp.ShowMsg(2, this, activityMainRootLayout, getString(R.string.entered_twice_is_inconsistent));
            return;
        }

        MyApp.ShowMsg(4, this, activityMainRootLayout, getString(R.string.resetting));
        RegisterBean bean = new RegisterBean();
        // Only the MD5Util hash is kept; the same hashed string is sent to the server and later
        // written to the local rows, so both hold the same form.
        bean.setPassword(MD5Util.encoder(pw));

        resetPass(bean);
    }

    //关闭页面
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.ll_close:
                // The clicked view's window token belongs to this window, so the keyboard opened
                // for the password fields closes with the screen.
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

    private void resetPass(RegisterBean bean) {
        // Builds the body {"key": ..., "password": hash} for fastjson to serialise; the path is
        // appended directly to NetConfig.URL, so that base must end with a slash.
        Map<String, Object> map = new HashMap();
        map.put("key", key);
        map.put("password", bean.getPassword());

        OkhttpUtil.okHttpPostJson(NetConfig.URL+"api/user/resetPass", JSON.toJSONString(map), new CallBackUtil() {

            @Override
            public Object onParseResponse(Call call, Response response) {
                // Hands back the raw Response so onResponse reads the body itself; an OkHttp body
                // can be read only once.
                return response;
            }

            @Override
            public void onFailure(Call call, Exception e) {
                MyApp.ShowMsg(3, ForgetActivity2.this, activityMainRootLayout, e.getMessage());
            }

            @Override
            public void onResponse(Object response) {
                if (response != null) {
                    try {
                        // string() reads the whole body and can throw IOException, which the catch
                        // below reports as a network error.
                        String resultstr = ((Response) response).body().string();
                        MsgBean msgBean = JSON.parseObject(resultstr, MsgBean.class);
                        // Only code 200 counts as success; any other code shows reset_failed and
                        // leaves the local rows untouched.
                        if (msgBean.getCode() == 200) {
                            // 登录核对的是本机账号：该手机号的账号也换成新密码
                            LoginEntityDao loginEntityDao = DBManager.getInstance(ForgetActivity2.this).getWriteDaoSession().getLoginEntityDao();
                            // Updates every local row with this mobile number, whether there are
                            // zero rows or several, and stores the hash exactly as it was posted.
                            for (LoginEntity loginEntity : loginEntityDao.queryBuilder().where(LoginEntityDao.Properties.Mobile.eq(mobile)).list()) {
                                loginEntity.setPassword(bean.getPassword());
                                loginEntityDao.update(loginEntity);
                            }

                            MyApp.ShowMsg(1, ForgetActivity2.this, activityMainRootLayout, getString(R.string.reset_successful));

                            // A background thread waits 2000 ms so the success message stays
                            // visible, then posts finish back to the UI thread, where activity
                            // calls must run.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(2000);
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                finish();
                                            }
                                        });

                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                        } else {
                            MyApp.ShowMsg(3, ForgetActivity2.this, activityMainRootLayout, getString(R.string.reset_failed));
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        MyApp.ShowMsg(3, ForgetActivity2.this, activityMainRootLayout, getString(R.string.network_error));
                    }
                } else {
                    MyApp.ShowMsg(3, ForgetActivity2.this, activityMainRootLayout, getString(R.string.network_error));
                }
            }
        });
    }

}
