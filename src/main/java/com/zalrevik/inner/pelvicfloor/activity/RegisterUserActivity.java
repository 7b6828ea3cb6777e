/*
 * Registers a new user in the local database from a form, with a blurred backdrop built from the
 * bitmap held in LoginActivity.mBitmap. onCreate sets up the backdrop and reads the launch extra,
 * and onCreateDelay then binds the views, builds the sex picker and watches the confirm field.
 * OnSave validates the fields, hashes the password with MD5Util, turns the chosen sex label into a
 * code and passes a RegisterBean to registerUserOfLocal. That method rejects a mobile number that
 * already exists, inserts a LoginEntity and closes the screen two seconds after a successful
 * insert. registerUser posts the same bean fields as JSON to the server's register endpoint
 * instead.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.zalrevik.inner.pelvicfloor.wiget.SpinerPopWindow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

import okhttp3.Call;
import okhttp3.Response;

public class RegisterUserActivity extends BaseNotTitleBarActivity implements View.OnClickListener {

    private TextView tvTitle;

    private LinearLayout llClose;

    /**性别下拉框*/
    private SpinerPopWindow<String> mSexSpinerPopWindow;
    private List<String> sexList;

    private EditText etName;
    private TextView tvSex;
    private EditText etPhone;
    private EditText etSetPassword;
    private EditText etConfirmPassword;

    private RelativeLayout activityMainRootLayout;

    private View viewState;

    /**
     * Set from the launching intent's "operateType" extra and falls back to 1 when the intent
     * carries none.
     */
    private int operateType = 1;

    private ImageView mRootImageView;

    /**
     * Holds the same Bitmap instance as LoginActivity.mBitmap, not a copy, and onDestroy recycles
     * it.
     */
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);

        mBitmap  = LoginActivity.mBitmap;

        mRootImageView = findViewById(R.id.img_root_bg);

        // The blur is skipped when no bitmap was handed over or it was already recycled, because a
        // recycled bitmap cannot be processed; the background image then stays as the layout
        // defines it.
        if(mBitmap != null && !mBitmap.isRecycled()) {
            // The bitmap first goes through BlurUtils.compressBitmap, and only that result is
            // blurred and shown, so mBitmap itself is left unchanged here.
            Bitmap smallerBitmap = BlurUtils.compressBitmap(mBitmap, 8);
            Bitmap resultBitmap = RSGaussianBlurProcessor.getInstance(this).process(smallerBitmap, 10);
            mRootImageView.setImageBitmap(resultBitmap);
        }

        Intent intent = getIntent();
        if(intent != null){
            operateType = intent.getIntExtra("operateType", 1);
        }
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);

        tvTitle = findViewById(R.id.tv_title);
        llClose = findViewById(R.id.ll_close);
        tvSex = findViewById(R.id.tv_sex);
        etName = findViewById(R.id.et_name);
        activityMainRootLayout = findViewById(R.id.activity_main_rootLayout);
        etPhone = findViewById(R.id.et_phone);
        etSetPassword =  findViewById(R.id.et_set_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        viewState = findViewById(R.id.view_state);

        llClose.setOnClickListener(this);
        tvSex.setOnClickListener(this);
        // initData must run first: it fills sexList, which the popup below is built from.
        initData();

        mSexSpinerPopWindow = new SpinerPopWindow<>(this, sexList, itemSexClickListener);
        mSexSpinerPopWindow.setOnDismissListener(sexDismissListener);
        // The arrow starts pointing down, onClick switches it up when the popup opens, and
        // sexDismissListener switches it back down.
        setSexTextImage(R.mipmap.icon_down);

        etConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Only edits to the confirm field re-run this check. It compares the whole confirm
            // text with the current set-password text and shows dagou when they are equal and
            // dacha otherwise. For example, "abc" against "abc" gives dagou and "ab" against "abc"
            // gives dacha.
            @Override
            public void afterTextChanged(Editable s) {
                String str_set = etSetPassword.getText().toString();
                if(s.toString().equals(str_set)){
                    viewState.setBackgroundResource(R.mipmap.dagou);
                }else{
                    viewState.setBackgroundResource(R.mipmap.dacha);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared bitmap is recycled once and the field is nulled, so the guard keeps a second
        // pass from touching it again.
        if(mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }

    public void OnSave(View v) {
        String name = etName.getText().toString();
        String sex = tvSex.getText().toString();
        String phone = etPhone.getText().toString();
        String setPassword = etSetPassword.getText().toString();
        String confirmPassword = etConfirmPassword.getText().toString();

        // The checks run in the order name, phone, sex, passwords, match. The first one that fails
        // shows its prompt and returns, so at most one message appears per tap.
        if (name == null || name.equals("")){
            MyApp.ShowMsg(2, this, activityMainRootLayout, getString(R.string.please_enter_name));
            return;
        }
        if (phone == null || phone.equals("")){
            MyApp.ShowMsg(2, this, activityMainRootLayout, getString(R.string.please_enter_phone_number));
            return;
        }

        if (sex == null || sex.equals("")){
            MyApp.ShowMsg(2, this, activityMainRootLayout, getString(R.string.please_select_gender));
            return;
        }
        // Both password fields must be non-empty before they are compared for equality.
        if ((setPassword == null || setPassword.equals("")) || confirmPassword == null || confirmPassword.equals("")){
            MyApp.ShowMsg(2, this, activityMainRootLayout, getString(R.string.set_login_password));
            return;
        }

        if (!setPassword.equals(confirmPassword)){
            MyApp.ShowMsg(2, this, activityMainRootLayout, getString(R.string.passwords_are_inconsistent));
            return;
        }

        MyApp.ShowMsg(4, this, activityMainRootLayout, getString(R.string.registering));
        RegisterBean bean = new RegisterBean();
        // Only the MD5Util hash of the password goes into the bean and from there into the
        // database.
        bean.setPassword(MD5Util.encoder(setPassword));
        bean.setMobile(phone);
        // The label is mapped to a code: the male string gives "1", the female string gives "2",
        // and anything else, including the unknown entry or untouched text, gives "3".
        String sexStr = "3";
        if(sex.equals(getString(R.string.male))){
            sexStr = "1";
        }else if(sex.equals(getString(R.string.female))){
            sexStr = "2";
        }
        bean.setSex(sexStr);
        bean.setNickname(name);
        RegisterUserActivity.this.registerUserOfLocal(bean);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_sex:
                // The popup is sized to the sex field's current width so the list lines up under
                // it.
                mSexSpinerPopWindow.setWidth(tvSex.getWidth());
                mSexSpinerPopWindow.showAsDropDown(tvSex);
                setSexTextImage(R.mipmap.icon_up);
                break;
            case R.id.ll_close:
                // The keyboard is hidden with the close button's window token before the activity
                // finishes.
                hideSoftKeyBoard(view);
                finish();
                break;
            default:
                break;
        }
    }

    private void hideSoftKeyBoard(View view){
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //隐藏键盘
        }
    }

    /**
     * The order female, male, unknown matters: itemSexClickListener uses the clicked position as
     * an index into this list.
     */
    private void initData() {
        sexList = new ArrayList<>();
        sexList.add(getString(R.string.female));
        sexList.add(getString(R.string.male));
        sexList.add(getString(R.string.unknown));
    }

    /**
     * Uniqueness is checked only by mobile number. Any existing row with the same number stops the
     * registration before an insert, and in that case the message text is fixed rather than a
     * string resource.
     */
    private void registerUserOfLocal(RegisterBean bean){
        LoginEntityDao loginEntityDao = DBManager.getInstance(this).getWriteDaoSession().getLoginEntityDao();
        List<LoginEntity> list = loginEntityDao.queryBuilder()
                .where(LoginEntityDao.Properties.Mobile.eq(bean.getMobile()))
                .list();
        if(list != null && list.size() > 0){
            MyApp.ShowMsg(2, this, "User already exists!");
            return;
        }

        LoginEntity loginEntity = new LoginEntity();

        loginEntity.setMobile(bean.getMobile());
        loginEntity.setLoginType(0);
        loginEntity.setDeviceType(1);
        loginEntity.setSex(bean.getSex());
        loginEntity.setPassword(bean.getPassword());
        loginEntity.setNickname(bean.getNickname());
        // The registration time is stored as the login date.
        loginEntity.setLoginDate(Calendar.getInstance().getTime());
        // insert returns the new row id
        long rowId = loginEntityDao.insert(loginEntity);
        // A positive row id counts as success; any other value shows the failure message and keeps
        // the screen open.
        if(rowId > 0){
            MyApp.ShowMsg(1, this, activityMainRootLayout, getString(R.string.register_success));

            // A background thread waits 2000 ms and then finishes the activity on the UI thread.
            // If the thread is interrupted, the stack trace is printed and the activity is not
            // finished.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RegisterUserActivity.this.finish();
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }else{
            MyApp.ShowMsg(3, this, activityMainRootLayout, getString(R.string.register_failed));
        }
    }

    /**
     * The JSON body also carries bean.getCode(), which OnSave never sets. The request goes to
     * NetConfig.URL plus "api/user/register".
     */
    private void registerUser(RegisterBean bean){
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("code", bean.getCode());
        hashMap.put("mobile", bean.getMobile());
        hashMap.put("nickname", bean.getNickname());
        hashMap.put("password", bean.getPassword());
        hashMap.put("sex", bean.getSex());
        String path =  NetConfig.URL + "api/user/register";
        OkhttpUtil.okHttpPostJson(path, JSON.toJSONString(hashMap), new CallBackUtil() {
            @Override
            public void onFailure(Call call, Exception e) {
                // A transport failure shows the exception's own message.
                MyApp.ShowMsg(3, RegisterUserActivity.this, activityMainRootLayout, e.getMessage());
            }

            @Override
            public void onResponse(Object response) {
                // A null response is reported as a network error.
                if(response != null){
                    try {
                        // The body is read as a string and parsed into MsgBean. An IOException
                        // here is only printed, so no message reaches the user.
                        String jsonStr =  ((Response) response).body().string();
                        MsgBean msgBean = JSON.parseObject(jsonStr, MsgBean.class);
                        // Only a code of 200 counts as success, and it is followed by the same
                        // delayed finish as the local path.
                        if(msgBean.getCode() == 200){
                            MyApp.ShowMsg(1, RegisterUserActivity.this, activityMainRootLayout, getString(R.string.register_success));
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(2000);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                RegisterUserActivity.this.finish();
                                            }
                                        });
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }else{
                            MyApp.ShowMsg(3, RegisterUserActivity.this, activityMainRootLayout, getString(R.string.register_failed));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                    MyApp.ShowMsg(3, RegisterUserActivity.this, activityMainRootLayout, getString(R.string.network_error));
                }
            }

            // The raw Response is passed through unchanged, which is why onResponse casts its
            // argument back to Response.
            @Override
            public Object onParseResponse(Call call, Response response) {
                return response;
            }
        });
    }

    /**
     * 设置文本信息之前或者之后的图片
     * @param resId 图片资源
     */
    private void setSexTextImage(int resId) {
        Drawable img_on = getResources().getDrawable(resId);
        img_on.setBounds(0, 0, 20, 20); //必须设置图片大小，否则不显示
        tvSex.setCompoundDrawablePadding(10);
        tvSex.setCompoundDrawables(null, null, img_on, null);   //设置在右侧
    }

    //性别下拉框选项
    private PopupWindow.OnDismissListener sexDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setSexTextImage(R.mipmap.icon_down);
        }
    };

    /**
     * The selection is written to tvSex as the label text itself, which OnSave later maps to a
     * code. Dismissing the popup here also triggers sexDismissListener.
     */
    private AdapterView.OnItemClickListener itemSexClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mSexSpinerPopWindow.dismiss();
            String selectedText = sexList.get(position);
            tvSex.setText(selectedText);
        }
    };
}
