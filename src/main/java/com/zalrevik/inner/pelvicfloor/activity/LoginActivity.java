/*
 * Works in two stages: onCreate sets the layout and the cache, then onCreateDelay, run by the base
 * class afterwards, binds the views, refills the remembered phone and password and restores the
 * device type choice. Login checks the typed password against the first local account with that
 * phone number, then writes the session into NDCacheToolKit, where later screens read it. Both
 * login and experience mode end in openUserScreen, which picks the next screen by the stored
 * device type and closes this one. Register, forgot-password and settings first capture the window
 * into the static mBitmap.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseNotTitleBarActivity;
import com.zalrevik.inner.pelvicfloor.bean.UserBean;
import com.zalrevik.inner.pelvicfloor.entity.LoginEntity;
import com.zalrevik.inner.pelvicfloor.greendao.gen.LoginEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.utils.MD5Util;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;
import com.tarek360.instacapture.Instacapture;
import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;

import java.util.List;

/**
 * 登录: 用 RegisterUserActivity 保存的本地账号(手机号 + MD5 密码)登录, 或进入体验模式;
 * 然后按所选设备类型(1:电刺激 2:磁刺激)打开用户页。
 */
public class LoginActivity extends BaseNotTitleBarActivity implements View.OnClickListener {

    /** 打开注册/找回密码/服务设置之前的本页截图, 供它们做模糊背景 */
    public static Bitmap mBitmap;

    private RelativeLayout activityMainRootLayout;
    private EditText etPhone;
    private EditText etPassword;
    private CheckBox rbRemind;
    private RadioGroup rgRadio;

    private NDCacheToolKit cacheToolKit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        cacheToolKit = NDCacheToolKit.getInstance(this);
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        activityMainRootLayout = findViewById(R.id.activity_main_rootLayout);
        etPhone = findViewById(R.id.et_phone);
        etPassword = findViewById(R.id.et_password);
        rbRemind = findViewById(R.id.rb_remind);
        rgRadio = findViewById(R.id.rg_radio);
        Button btLogin = findViewById(R.id.bt_login);
        Button tvExperience = findViewById(R.id.tv_experience);
        TextView tvRegister = findViewById(R.id.tv_register);
        TextView tvForget = findViewById(R.id.tv_forget);
        TextView llSetting = findViewById(R.id.ll_setting);

        btLogin.setOnClickListener(this);
        tvExperience.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvForget.setOnClickListener(this);
        llSetting.setOnClickListener(this);

        rbRemind.setChecked(cacheToolKit.getRemind());
        if (cacheToolKit.getRemind()) {
            etPhone.setText(cacheToolKit.getUserName());
            etPassword.setText(cacheToolKit.getPassWord());
        }
        // A stored type of 2 selects magnetic; any other value, including a never-saved one,
        // selects electric.
        rgRadio.check(cacheToolKit.getDeviceType() == 2 ? R.id.rb_magnetic : R.id.rb_electric);
        // The listener is attached after the initial check, so restoring the saved choice does not
        // write it back.
        rgRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                cacheToolKit.setDeviceType(checkedId == R.id.rb_magnetic ? 2 : 1);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_login:
                login();
                break;
            case R.id.tv_experience:
                // 体验账号没有手机号：患者页按空手机号列出体验时添加的患者
                UserBean experience = new UserBean();
                experience.setMobile("");
                cacheToolKit.setNowLoginUserData(JSON.toJSONString(experience));
                // 1 marks the experience session and matches the loginType passed on; a real login
                // uses 2.
                cacheToolKit.setNowSelectUser(1);
                openUserScreen(1);
                break;
            case R.id.tv_register:
                captureAndOpen(RegisterUserActivity.class);
                break;
            case R.id.tv_forget:
                captureAndOpen(ForgetActivity1.class);
                break;
            case R.id.ll_setting:
                captureAndOpen(InConfigPWActivity.class);
                break;
            default:
                break;
        }
    }

    private void login() {
        String phone = etPhone.getText().toString();
        String password = etPassword.getText().toString();
        // Only an exactly empty field is rejected; spaces pass on to the lookup and then fail the
        // match.
        if (phone.equals("")) {
            MyApp.ShowMsg(2, this, activityMainRootLayout, getString(R.string.please_enter_phone_number));
            return;
        }
        if (password.equals("")) {
            MyApp.ShowMsg(2, this, activityMainRootLayout, getString(R.string.enter_password));
            return;
        }
        LoginEntityDao loginEntityDao = DBManager.getInstance(this).getReadDaoSession().getLoginEntityDao();
        // If several accounts share a phone number, only the first row returned is checked.
        List<LoginEntity> list = loginEntityDao.queryBuilder()
                .where(LoginEntityDao.Properties.Mobile.eq(phone))
                .list();
        // 记住密码时预填的是保存的密码 MD5: 与它和账号的 MD5 都相同的输入就是已加密的密码, 不再加密
        boolean hashed = list != null && !list.isEmpty() && cacheToolKit.getRemind()
                && password.equals(cacheToolKit.getPassWord()) && password.equals(list.get(0).getPassword());
        // One failure message covers both an unknown phone number and a wrong password.
        if (list == null || list.isEmpty() || !(hashed || MD5Util.encoder(password).equals(list.get(0).getPassword()))) {
            MyApp.ShowMsg(3, this, activityMainRootLayout, getString(R.string.login_failed));
            return;
        }

        UserBean userBean = new UserBean();
        userBean.setMobile(phone);
        // The session is written only after the password check passes.
        cacheToolKit.setNowLoginUserData(JSON.toJSONString(userBean));
        cacheToolKit.setNowSelectUser(2);
        boolean remind = rbRemind.isChecked();
        cacheToolKit.setRemind(remind);
        // With remember off the saved phone number is blanked.
        cacheToolKit.setUserName(remind ? phone : "");
        if (!hashed) { // 预填的 MD5 已经保存着
            cacheToolKit.setPassWord(password); // 课程方案的密码核对它；是否预填只看 REMIND
        }
        openUserScreen(2);
    }

    /**
     * @param loginType 1:体验 2:已登录
     */
    private void openUserScreen(int loginType) {
        Intent intent;
        // Type 2 opens the magnetic host with the login type; any other type opens UserActivity2
        // with no extra.
        if (cacheToolKit.getDeviceType() == 2) {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("loginType", loginType);
        } else {
            intent = new Intent(this, UserActivity2.class);
        }
        startActivity(intent);
        // Login leaves the back stack, so going back from the next screen does not return here.
        finish();
    }

    private void captureAndOpen(final Class<?> cls) {
        // Capture finishes asynchronously; the next screen is started in the callback so mBitmap
        // is already set when it opens.
        Instacapture.INSTANCE.capture(this, new SimpleScreenCapturingListener() {
            @Override
            public void onCaptureComplete(Bitmap bitmap) {
                // The static bitmap is overwritten on every capture and kept until the next one.
                mBitmap = bitmap;
                startActivity(new Intent(LoginActivity.this, cls));
            }
        }, getWindow().getDecorView());
    }
}
