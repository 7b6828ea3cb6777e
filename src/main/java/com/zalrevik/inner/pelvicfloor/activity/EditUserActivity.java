/*
 * Shows a form for adding or editing one user record over a blurred copy of the screenshot held in
 * UserActivityTemp, and saves it through greenDAO. onCreate reads operateType from the intent, and
 * onCreateDelay then binds the views, fills the two choice lists, builds a dropdown popup for sex
 * and one for delivery situation, and in edit mode copies UserActivityTemp.editTempUser into the
 * fields. OnSave checks the fields in screen order, writes the entity, posts UpdateUserDataEvent
 * and closes the screen one second later. The list fields, the popups and editTempUser are shared
 * by these methods and the listeners.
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

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Form for adding (operateType 1) or editing (2) a user record. Entered and picked values are checked in screen order, then
 * stored through the greenDAO write session.
 */
public class EditUserActivity extends BaseNotTitleBarActivity implements View.OnClickListener {


    private TextView tvTitle;
    private LinearLayout llClose;
    private EditText etName;
    private EditText etAge;
    private TextView tvSex;
    private TextView tvDeliverySituation;
    private EditText etEvaluationScore;
    private EditText etHealthDetails;
    private RelativeLayout activityMainRootLayout;
    private EditText etProbeLifespanCountNum;
    private LinearLayout llLifespanLayout;
    private EditText etProbeLifespanId;
    private LinearLayout llLifespanIdLayout;
    private ImageView mRootImageView;
    private EditText etPhone;
    private EditText etRemark;
    private LinearLayout llEvaluationScoreLayout;

    /**
     * Comes from the intent extra of the same name, defaulting to 1 when the extra is absent; with
     * any value other than 1 or 2 the fields are not prefilled and OnSave stores nothing.
     */
    private int operateType = 1; //操作类型 1：新增 2：修改
    /**
     * In edit mode this is the same object held by UserActivityTemp, and OnSave changes it in
     * place before passing it to update.
     */
    private UserEntity editTempUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user);
        mRootImageView = findViewById(R.id.img_root_bg);
        // 背景：UserActivityTemp 打开本页前的截屏，模糊处理
        Bitmap mBitmap = UserActivityTemp.mBitmap;
        // A recycled bitmap cannot be drawn, so in that case, or when there is no screenshot, the
        // background image is left as the layout sets it.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            // The screenshot is first shrunk by BlurUtils and only then blurred with the
            // RenderScript Gaussian processor, so the blur runs on a smaller bitmap.
            mRootImageView.setImageBitmap(RSGaussianBlurProcessor.getInstance(this).process(BlurUtils.compressBitmap(mBitmap, 8), 10));
        }
        Intent lastIntent = getIntent();
        if (lastIntent != null) {
            operateType = lastIntent.getIntExtra("operateType", 1);
        }

    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        tvTitle = findViewById(R.id.tv_title);
        llClose = findViewById(R.id.ll_close);
        tvSex = findViewById(R.id.tv_sex);
        tvDeliverySituation = findViewById(R.id.tv_delivery_situation);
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

        // Must run before the popups are built, because their constructors receive sexList and
        // deliverySituationList, which would otherwise still be null.
        initData();

        mSexSpinerPopWindow = new SpinerPopWindow<>(this, sexList, itemSexClickListener);
        mSexSpinerPopWindow.setOnDismissListener(sexDismissListener);
        // Both fields start with the down arrow; onClick switches it to the up arrow and the
        // dismiss listeners switch it back.
        setSexTextImage(R.mipmap.icon_down);

        mDeliverySituationPopWindow = new SpinerPopWindow<>(this, deliverySituationList, itemDeliverySituationClickListener);
        mDeliverySituationPopWindow.setOnDismissListener(deliverySituationDismissListener);
        setDeliverySituationTextImage(R.mipmap.icon_down);

        // Sex is shown with the same codes OnSave writes (1 女, 2 男, anything else 未知), so a stored
        // 2 appears as 男 and is saved back as 2 if left unchanged. The numbers pass through
        // String.valueOf, so a zero probe device id appears as "0".
        if (operateType == 2) { // 修改 UserActivityTemp 选中的用户
            editTempUser = UserActivityTemp.editTempUser;
            etName.setText(editTempUser.getName());
            tvSex.setText(editTempUser.getSex() == 1 ? "女" : (editTempUser.getSex() == 2 ? "男" : "未知"));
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
    }

    /**
     * Takes the clicked view. Checks run in this order: name, phone, sex, age (present, then
     * parseable), delivery situation, and, only when getNowSelectUser() is 2, probe lifespan count
     * and probe ID. The first failure shows its message and returns before anything is written.
     */
    public void OnSave(View view) {
        String name = etName.getText().toString();
        String age = etAge.getText().toString();
        String sex = tvSex.getText().toString();
        String deliverySituation = tvDeliverySituation.getText().toString();
        String evaluationScore = etEvaluationScore.getText().toString();
        String healthDetails = etHealthDetails.getText().toString();
        String probeLifespanId = etProbeLifespanId.getText().toString(); //探头ID
        String remark = etRemark.getText().toString(); //备注
        String probeLifespanCountNum = etProbeLifespanCountNum.getText().toString(); //寿命数
        String phone = etPhone.getText().toString();

        if (name == null || name.equals("")) {
            MyApp.ShowMsg(2, EditUserActivity.this, activityMainRootLayout, "请输入名字");
            return;
        }
        if (phone == null || phone.equals("")) {
            MyApp.ShowMsg(2, EditUserActivity.this, activityMainRootLayout, "请输入手机号码");
            return;
        }

        if (sex == null || sex.equals("")) {
            MyApp.ShowMsg(2, EditUserActivity.this, activityMainRootLayout, "请选择性别");
            return;
        }
        if (age == null || age.equals("")) {
            MyApp.ShowMsg(2, EditUserActivity.this, activityMainRootLayout, "请输入年龄");
            return;
        }
        // An age beyond an int is asked for again like a missing one.
        int iAge;
        try {
            iAge = Integer.parseInt(age);
        } catch (NumberFormatException e) {
            MyApp.ShowMsg(2, EditUserActivity.this, activityMainRootLayout, "请输入年龄");
            return;
        }
        if (deliverySituation == null || deliverySituation.equals("")) {
            MyApp.ShowMsg(2, EditUserActivity.this, activityMainRootLayout, "请选择分娩情况");
            return;
        }

        // Only when getNowSelectUser() returns 2 are the probe fields required. The same value is
        // read again before the write, which decides whether these fields are stored or zeroed.
        if (NDCacheToolKit.getInstance(this).getNowSelectUser().intValue() == 2) { //如果是检测模式
            if (probeLifespanCountNum == null || probeLifespanCountNum.equals("")) {
                MyApp.ShowMsg(2, EditUserActivity.this, activityMainRootLayout, "请输入探头寿命");
                return;
            }

            if (probeLifespanId == null || probeLifespanId.equals("")) {
                MyApp.ShowMsg(2, EditUserActivity.this, activityMainRootLayout, "请输入探头ID");
                return;
            }
        }

        if (operateType == 1 || operateType == 2) {
            UserEntityDao userEntityDao = DBManager.getInstance(this).getWriteDaoSession().getUserEntityDao();
            // The update path relies on editTempUser still carrying the key it was loaded with.
            // The insert path starts from a fresh entity.
            UserEntity userEntity = operateType == 2 ? editTempUser : new UserEntity();
            userEntity.setName(name);
            userEntity.setAge(iAge);
            // Starts at 3 so any unmatched text counts as 未知. For example, picking 男 gives 2. The
            // sex text can only come from sexList or the prefill, and both use these three labels.
            int sexValue = 3;
            if (sex.equals("女")) {
                sexValue = 1;
            } else if (sex.equals("男")) {
                sexValue = 2;
            } else if (sex.equals("未知")) {
                sexValue = 3;
            }
            userEntity.setSex(sexValue);
            userEntity.setPhone(phone);
            userEntity.setDeliverySituation(deliverySituation);
            userEntity.setHealthDetails(healthDetails);
            userEntity.setRemark(remark);
            if (NDCacheToolKit.getInstance(this).getNowSelectUser().intValue() == 2) { //如果是检测模式
                userEntity.setProbeLifespanCountNum(Integer.parseInt(probeLifespanCountNum));
                userEntity.setProbeDeviceId(Long.parseLong(probeLifespanId));
                userEntity.setEvaluationScore(evaluationScore);
            }
            else{ //如果是未检测模式
                userEntity.setProbeLifespanCountNum(0);
                userEntity.setProbeDeviceId(0L);
                userEntity.setEvaluationScore("0"); //分数默认为0
            }
            // Only a new record gets a creation time in milliseconds and the login phone, which is
            // read from the cached login-user JSON parsed as UserBean. An update keeps whatever
            // those fields already held.
            if (operateType == 2) {
                userEntityDao.update(userEntity);
            } else {
                userEntity.setCreateTime(System.currentTimeMillis());
                UserBean userBean = JSON.parseObject(NDCacheToolKit.getInstance(this).getNowLoginUserData(), UserBean.class);
                userEntity.setLoginPhone(userBean.getMobile());
                userEntityDao.insert(userEntity);
            }
        }
        // No second save in the second before the screen closes.
        view.setEnabled(false);
        // Posted after the database write, so subscribers that reload users see the new or changed
        // record.
        EventBus.getDefault().post(new UpdateUserDataEvent());
        MyApp.ShowMsg(2, EditUserActivity.this, activityMainRootLayout, "保存成功");
        // The one-second sleep runs off the UI thread so the success message stays visible without
        // blocking the screen. finish is then posted back through runOnUiThread. If the sleep is
        // interrupted, the stack trace is printed and the screen stays open with the save button
        // disabled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    EditUserActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        ).start();
    }

    /**
     * The list order sets the pos index that the item listeners read, and the sex labels must
     * match the strings compared in OnSave and used in the edit prefill.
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

    private void setSexTextImage(int resourceId) {
        // The drawable goes in the right-hand compound slot of the sex field. setCompoundDrawables
        // uses the bounds set here, which is why they are set first.
        Drawable drawable = getResources().getDrawable(resourceId);
        drawable.setBounds(0, 0, 20, 20);//必须设置图片大小，否则不显示
        tvSex.setCompoundDrawables(null, null, drawable, null);
    }

    private void setDeliverySituationTextImage(int resourceId) {
        // Same as setSexTextImage, but for the delivery-situation field, using the same fixed 20
        // by 20 bounds.
        Drawable drawable = getResources().getDrawable(resourceId);
        drawable.setBounds(0, 0, 20, 20);//必须设置图片大小，否则不显示
        tvDeliverySituation.setCompoundDrawables(null, null, drawable, null);
    }

    private SpinerPopWindow<String> mSexSpinerPopWindow;
    private PopupWindow.OnDismissListener sexDismissListener = new PopupWindow.OnDismissListener() {


        @Override
        public void onDismiss() {
            // Runs on every dismissal, whether it comes from picking an item or from closing the
            // popup some other way, so the arrow always returns to pointing down.
            setSexTextImage(R.mipmap.icon_down);

        }
    };

    private List<String> sexList;

    //选择性别
    private AdapterView.OnItemClickListener itemSexClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int pos, long itemId) {
            // Dismissing first also resets the arrow through the dismiss listener. The chosen text
            // is then taken from sexList at the clicked position.
            mSexSpinerPopWindow.dismiss();
            tvSex.setText(sexList.get(pos));
        }

    };

    private SpinerPopWindow<String> mDeliverySituationPopWindow;
    private PopupWindow.OnDismissListener deliverySituationDismissListener = new PopupWindow.OnDismissListener() {


        @Override
        public void onDismiss() {
            setDeliverySituationTextImage(R.mipmap.icon_down);
        }
    };

    private List<String> deliverySituationList;

    //选择分娩情况
    private AdapterView.OnItemClickListener itemDeliverySituationClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int pos, long itemId) {
            // The same pattern as the sex listener. The text comes from deliverySituationList at
            // the clicked position, so it is always one of the eight labels built in initData.
            mDeliverySituationPopWindow.dismiss();
            tvDeliverySituation.setText(deliverySituationList.get(pos));
        }

    };


    //点击事件
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Closes without saving. Nothing from the form is written.
            case R.id.ll_close:
                finish();
                break;

            case R.id.tv_sex:
                // The popup width is matched to the field's width as it is laid out now, so the
                // dropdown spans exactly the field it drops from.
                mSexSpinerPopWindow.setWidth(tvSex.getWidth());
                mSexSpinerPopWindow.showAsDropDown(tvSex);
                setSexTextImage(R.mipmap.icon_up);
                break;

            case R.id.tv_delivery_situation:
                // Same as the sex dropdown: the width is matched to the delivery-situation field,
                // the popup is anchored below it, and the arrow is flipped up until dismissal.
                mDeliverySituationPopWindow.setWidth(tvDeliverySituation.getWidth());
                mDeliverySituationPopWindow.showAsDropDown(tvDeliverySituation);
                setDeliverySituationTextImage(R.mipmap.icon_up);
                break;
        }
    }
}
