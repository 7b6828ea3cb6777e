/*
 * A form for adding a user record or editing an existing one in the greenDAO database, with the
 * mode taken from the "operateType" intent extra. onCreate sets a blurred copy of the bitmap held
 * in UserActivity2.mBitmap as the background and reads that extra. onCreateDelay binds the views
 * and shows or hides the probe and evaluation fields by the cached selected-user mode. It also
 * builds the sex and delivery dropdowns and, in edit mode, fills the form from
 * UserActivity2.editTempUser. OnSave checks the inputs in a fixed order, inserts or updates the
 * entity, posts an UpdateUserDataEvent and closes the screen about one second later.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseNotTitleBarActivity;
import com.zalrevik.inner.pelvicfloor.bean.UserBean;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateUserDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.UserEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.utils.BlurUtils;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;
import com.zalrevik.inner.pelvicfloor.wiget.SpinerPopWindow;

import java.util.ArrayList;
import java.util.List;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

import org.greenrobot.eventbus.EventBus;

public class EditUserActivity2 extends BaseNotTitleBarActivity implements View.OnClickListener {
    private EditText etName;
    private LinearLayout llClose;
    private ImageView mRootImageView;
    private Bitmap mBitmap;
    private TextView tvTitle, tvSex, tvLifespan, lifespanIdTitle, tvEvaluationScore;
    private EditText etAge, etPhone, etHealthDetails, etRemark, etProbeLifespanCountNum, etProbeLifespanId;
    private TextView tvDeliverySituation;
    /**
     * 1 inserts a new user and 2 edits editTempUser. With any other value the form stays blank,
     * and OnSave still validates, posts the event and finishes without writing anything.
     */
    private int operateType = 1;
    private List<String> sexList;
    private SpinerPopWindow<String> mSexSpinerPopWindow;
    private List<String> deliverySituationList;
    private SpinerPopWindow<String> mDeliverySituationPopWindow;
    /**
     * The same object as UserActivity2.editTempUser, so the setters in OnSave change that shared
     * entity in place before userDao.update writes it.
     */
    private UserEntity editTempUser;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user);
        // This is the same bitmap object UserActivity2 holds. onDestroy leaves it to that screen
        // while its static field still holds it.
        mBitmap = UserActivity2.mBitmap;
        mRootImageView = findViewById(R.id.img_root_bg);
        // The blurred image is set only when the shared bitmap exists and has not been recycled;
        // otherwise img_root_bg keeps whatever the layout gives it.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            Bitmap compressed = BlurUtils.compressBitmap(mBitmap, 8);
            Bitmap blurred = RSGaussianBlurProcessor.getInstance(this).process(compressed, 10);
            mRootImageView.setImageBitmap(blurred);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra keeps the default of 1, which is add mode.
            operateType = intent.getIntExtra("operateType", 1);
        }
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        tvTitle = findViewById(R.id.tv_title);
        llClose = findViewById(R.id.ll_close);
        tvSex = findViewById(R.id.tv_sex);
        tvLifespan = findViewById(R.id.tv_lifespan);
        tvDeliverySituation = findViewById(R.id.tv_delivery_situation);
        tvEvaluationScore = findViewById(R.id.tv_evaluation_score);
        lifespanIdTitle = findViewById(R.id.tv_probe_lifespan_id);

        etName = findViewById(R.id.et_name);
        etAge = findViewById(R.id.et_age);
        etEvaluationScore = findViewById(R.id.et_evaluation_score);
        etHealthDetails = findViewById(R.id.et_health_details);
        etRemark = findViewById(R.id.et_remark);
        etProbeLifespanCountNum = findViewById(R.id.et_probe_lifespan_count_num);
        etProbeLifespanId = findViewById(R.id.et_probe_lifespan_id);
        activityMainRootLayout = findViewById(R.id.activity_main_rootLayout);
        etPhone = findViewById(R.id.et_phone);
        llClose.setOnClickListener(this);
        tvSex.setOnClickListener(this);
        tvDeliverySituation.setOnClickListener(this);
        // Mode 1 hides the probe lifespan, probe ID and evaluation score views, and mode 2 shows
        // them; other values leave the layout's own visibility. OnSave tests the same cached
        // value, so only mode 2 requires and stores these fields.
        if (NDCacheToolKit.getInstance(this).getNowSelectUser() == 1){
            etProbeLifespanCountNum.setVisibility(View.GONE);
            tvLifespan.setVisibility(View.GONE);
            lifespanIdTitle.setVisibility(View.GONE);
            etProbeLifespanId.setVisibility(View.GONE);
            tvEvaluationScore.setVisibility(View.GONE);
            etEvaluationScore.setVisibility(View.GONE);
        }else if (NDCacheToolKit.getInstance(this).getNowSelectUser() == 2){
            etProbeLifespanCountNum.setVisibility(View.VISIBLE);
            tvLifespan.setVisibility(View.VISIBLE);
            lifespanIdTitle.setVisibility(View.VISIBLE);
            etProbeLifespanId.setVisibility(View.VISIBLE);
            tvEvaluationScore.setVisibility(View.VISIBLE);
            etEvaluationScore.setVisibility(View.VISIBLE);
        }
        // Must run before the two popups are built, because they are created with the sexList and
        // deliverySituationList references that initData fills.
        initData();
        mSexSpinerPopWindow = new SpinerPopWindow<String>(this, sexList, itemSexClickListener);
        mSexSpinerPopWindow.setOnDismissListener(sexDismissListener);
        setSexTextImage(R.mipmap.icon_down);

        mDeliverySituationPopWindow = new SpinerPopWindow<String>(this, deliverySituationList, itemDeliverySituationClickListener);
        mDeliverySituationPopWindow.setOnDismissListener(deliverySituationDismissListener);
        setDeliverySituationTextImage(R.mipmap.icon_down);

        // Sex code 1 shows 女, 2 shows 男 and any other code shows 未知, the reverse of the mapping
        // OnSave writes. This lets an unchanged form save back the same code.
        if (operateType == 2){
            editTempUser = UserActivity2.editTempUser;
            tvTitle.setText("修改用户");
            etName.setText(editTempUser.getName());
            tvSex.setText(editTempUser.getSex() == 1 ?"女":(editTempUser.getSex() == 2?"男":"未知"));
            etAge.setText(String.valueOf(editTempUser.getAge()));
            tvDeliverySituation.setText(editTempUser.getDeliverySituation());
            etPhone.setText(editTempUser.getPhone());
            etEvaluationScore.setText(editTempUser.getEvaluationScore());
            etHealthDetails.setText(editTempUser.getHealthDetails());
            etRemark.setText(editTempUser.getRemark());
            etProbeLifespanCountNum.setText(String.valueOf(editTempUser.getProbeLifespanCountNum()));
            etProbeLifespanId.setText(String.valueOf(editTempUser.getProbeDeviceId()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBitmap != null && mBitmap != UserActivity2.mBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }

    /**
     * Checks name, phone, sex, age, delivery situation and, in mode 2 only, probe count and probe
     * ID, in that order. The first failure shows its message and returns with nothing written. For
     * example, a filled name with empty phone and age reports only "请输入手机号码".
     */
    public void OnSave(View view) {
        String name = etName.getText().toString();
        String age = etAge.getText().toString();
        String sex = tvSex.getText().toString();
        String deliverySituation = tvDeliverySituation.getText().toString();
        String evaluationScore = etEvaluationScore.getText().toString();
        String healthDetails = etHealthDetails.getText().toString();
        String probeDeviceId = etProbeLifespanId.getText().toString();
        String remark = etRemark.getText().toString();
        String probeLifespanCountNum = etProbeLifespanCountNum.getText().toString();
        String phone = etPhone.getText().toString();
        if (name == null || name.equals("")) {
            MyApp.ShowMsg(2, this, activityMainRootLayout, "请输入名字");
            return;
        }
        if (phone == null || phone.equals("")) {
            MyApp.ShowMsg(2, this, activityMainRootLayout, "请输入手机号码");
            return;
        }
        if (sex == null || sex.equals("")) {
            MyApp.ShowMsg(2, this, activityMainRootLayout, "请选择性别");
            return;
        }
        if (age == null || age.equals("")) {
            MyApp.ShowMsg(2, this, activityMainRootLayout, "请输入年龄");
            return;
        }
        // An age beyond an int is asked for again like a missing one.
        int iAge;
        // The parsed value is reused by both branches below, so age is parsed once and a bad value
        // stops the save before any entity is touched.
        try {
            iAge = Integer.parseInt(age);
        } catch (NumberFormatException e) {
            MyApp.ShowMsg(2, this, activityMainRootLayout, "请输入年龄");
            return;
        }

        if (deliverySituation == null || deliverySituation.equals("")){
            MyApp.ShowMsg(2, this, activityMainRootLayout, "请选择分娩情况");
            return;
        }

        // In mode 1 these fields are hidden, so they are required only when the cached mode is 2.
        if (NDCacheToolKit.getInstance(this).getNowSelectUser() == 2){
            if (probeLifespanCountNum == null || probeLifespanCountNum.equals("")) {
                MyApp.ShowMsg(2, this, activityMainRootLayout, "请输入探头寿命");
                return;
            }
            if (probeDeviceId == null || probeDeviceId.equals("")) {
                MyApp.ShowMsg(2, this, activityMainRootLayout, "请输入探头ID");
                return;
            }
        }

        if (operateType == 1) {
            //新增用户
            UserEntityDao userDao = DBManager.getInstance(this).getWriteDaoSession().getUserEntityDao();

            UserEntity userEntity = new UserEntity();
            userEntity.setName(name);
            // The probe fields below need integer and long text; only their emptiness was checked.
            userEntity.setAge(iAge);
            // 女 maps to 1 and 男 to 2; every other text, including 未知, becomes 3.
            int sexCode = 3;
            if (sex.equals("女")) {
                sexCode = 1;
            }else if (sex.equals("男")) {
                sexCode = 2;
            }
            userEntity.setSex(sexCode);
            userEntity.setPhone(phone);
            userEntity.setDeliverySituation(deliverySituation);
            userEntity.setHealthDetails(healthDetails);
            userEntity.setRemark(remark);
            // Outside mode 2 the probe count, device ID and score are written as 0, 0L and "0",
            // whatever the form holds.
            if (NDCacheToolKit.getInstance(this).getNowSelectUser() == 2){
                userEntity.setProbeLifespanCountNum(Integer.parseInt(probeLifespanCountNum));
                userEntity.setProbeDeviceId(Long.parseLong(probeDeviceId));
                userEntity.setEvaluationScore(evaluationScore);
            }else {
                userEntity.setProbeLifespanCountNum(0);
                userEntity.setProbeDeviceId(0L);
                userEntity.setEvaluationScore("0");
            }
            userEntity.setCreateTime(System.currentTimeMillis());
            // The record is tagged with the mobile number from the cached login user JSON, tying
            // it to the account that is signed in.
            UserBean userInfo = JSON.parseObject(NDCacheToolKit.getInstance(this).getNowLoginUserData(), UserBean.class);
            userEntity.setLoginPhone(userInfo.getMobile());
            // Adds a new row; the edit branch below calls update on the existing entity instead.
            userDao.insert(userEntity);
        } else if (operateType == 2) {
            //修改用户
            UserEntityDao userDao = DBManager.getInstance(this).getWriteDaoSession().getUserEntityDao();
            editTempUser.setName(name);
            editTempUser.setAge(iAge);
            int sexCode = 3;
            if (sex.equals("女")) {
                sexCode = 1;
            }else if (sex.equals("男")) {
                sexCode = 2;
            }
            editTempUser.setSex(sexCode);
            editTempUser.setPhone(phone);
            editTempUser.setDeliverySituation(deliverySituation);
            editTempUser.setHealthDetails(healthDetails);
            editTempUser.setRemark(remark);
            if (NDCacheToolKit.getInstance(this).getNowSelectUser() == 2){
                editTempUser.setProbeLifespanCountNum(Integer.parseInt(probeLifespanCountNum));
                editTempUser.setProbeDeviceId(Long.parseLong(probeDeviceId));
                editTempUser.setEvaluationScore(evaluationScore);
            }else {
                // Editing while the cached mode is not 2 also overwrites any stored probe values
                // with these zeros.
                editTempUser.setProbeLifespanCountNum(0);
                editTempUser.setProbeDeviceId(0L);
                editTempUser.setEvaluationScore("0");
            }
            String userData = NDCacheToolKit.getInstance(this).getNowLoginUserData();
            UserBean userInfo = JSON.parseObject(userData, UserBean.class);
            editTempUser.setLoginPhone(userInfo.getMobile());
            // greenDAO update writes the entity by its key, so editTempUser must be the object
            // that was loaded from this DAO.
            userDao.update(editTempUser);
        }
        // Posted only after the insert or update, so subscribers that reload see the new data.
        EventBus.getDefault().post(new UpdateUserDataEvent());
        MyApp.ShowMsg(2, this, activityMainRootLayout, "保存成功");
        // The background thread sleeps about one second and then calls finish through
        // runOnUiThread, because finish must run on the UI thread. The success message is
        // therefore shown before the screen closes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private EditText etEvaluationScore;
    /**
     * The root layout that every ShowMsg call in OnSave uses as its anchor.
     */
    private RelativeLayout activityMainRootLayout;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sex:
                // Width is copied from the anchor each time the popup opens, so the list matches
                // the text view's laid-out size.
                mSexSpinerPopWindow.setWidth(tvSex.getWidth());
                mSexSpinerPopWindow.showAsDropDown(tvSex);
                setSexTextImage(R.mipmap.icon_up);
                break;
            case R.id.tv_delivery_situation:
                mDeliverySituationPopWindow.setWidth(tvDeliverySituation.getWidth());
                mDeliverySituationPopWindow.showAsDropDown(tvDeliverySituation);
                setDeliverySituationTextImage(R.mipmap.icon_up);
                break;
            case R.id.ll_close:
                finish();
                break;
        }
    }

    /**
     * Runs on every dismissal, whether from an item click or a tap outside, and turns the arrow
     * back down.
     */
    private PopupWindow.OnDismissListener sexDismissListener = new PopupWindow.OnDismissListener() {
        public void onDismiss() {
            setSexTextImage(R.mipmap.icon_down);
        }
    };
    private PopupWindow.OnDismissListener deliverySituationDismissListener = new PopupWindow.OnDismissListener() {
        public void onDismiss() {
            setDeliverySituationTextImage(R.mipmap.icon_down);
        }
    };

    private AdapterView.OnItemClickListener itemSexClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The chosen string is written as display text; OnSave later maps it back to a code by
            // comparing that text.
            mSexSpinerPopWindow.dismiss();
            String value = sexList.get(position);
            tvSex.setText(value);
        }
    };

    private AdapterView.OnItemClickListener itemDeliverySituationClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mDeliverySituationPopWindow.dismiss();
            String value = deliverySituationList.get(position);
            tvDeliverySituation.setText(value);
        }
    };

    /**
     * List order fixes the positions that the item listeners index. The sex strings must match the
     * literals compared in OnSave and used in the edit prefill.
     */
    private void initData() {
        sexList = new ArrayList<>();
        sexList.add("女");
        sexList.add("男");
        sexList.add("未知");

        deliverySituationList = new ArrayList<>();
        deliverySituationList.add("未育");
        deliverySituationList.add("一胎");
        deliverySituationList.add("二胎");
        deliverySituationList.add("三胎");
        deliverySituationList.add("四胎");
        deliverySituationList.add("五胎");
        deliverySituationList.add("六胎");
        deliverySituationList.add("超六胎");
    }

    /**
     * setCompoundDrawables draws only within the drawable's bounds, so the arrow is given a 20 by
     * 20 pixel box and placed to the right of the text.
     */
    private void setSexTextImage(int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        drawable.setBounds(0, 0, 20, 20);
        tvSex.setCompoundDrawables(null, null, drawable, null);
    }

    private void setDeliverySituationTextImage(int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        drawable.setBounds(0, 0, 20, 20);
        tvDeliverySituation.setCompoundDrawables(null, null, drawable, null);
    }
}
