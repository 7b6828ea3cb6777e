/*
 * Shows a non-cancelable form that adds a user record or edits an existing one through the
 * greenDAO UserEntityDao. Callers set the operation type and, for edits, the entity before
 * showing, because onCreate reads both once: it builds the option lists, binds views, creates two
 * dropdown popups and pre-fills the form for edits. Saving validates fields in order, inserts or
 * updates the row, posts an UpdateUserDataEvent on the default EventBus, shows a toast and
 * dismisses; the close area only notifies the listener.
 */
package com.zalrevik.inner.pelvicfloor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.UserBean;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateUserDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.UserEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.utils.KeyBoardUtils;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;
import com.zalrevik.inner.pelvicfloor.wiget.SpinerPopWindow;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class EditUserDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private LinearLayout llClose;
    private TextView tvSex;
    private TextView tvDeliverySituation;
    private Button btNext;
    private EditText etName;
    private EditText etAge;
    private EditText etHealthDetails;
    private EditText etRemark;
    private EditText etPhone;
    private RelativeLayout activityMainRootLayout;


    //1.新增用户//2.修改用户
    private int operateType = 1;
    /**
     * Entity edited in place when operateType is 2; save overwrites its fields and passes the same
     * object to update.
     */
    private UserEntity mEditTempUser;


    /**
     * Must be called before show, because onCreate copies the entity into the form only once.
     */
    public void setmEditTempUser(UserEntity mEditTempUser) {
        this.mEditTempUser = mEditTempUser;
    }

    public void setOperateType(int type) {
        operateType = type;
    }


    public EditUserDialog(Context context) {
        super(context);
        mContext = context;
    }

    public EditUserDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected EditUserDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit_user);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //点击空白处不消失
        setCancelable(false);
        // Must run before the popups are built below, since they are given sexList and
        // deliverySituationList.
        initData();
        llClose = findViewById(R.id.ll_close);
        tvSex = findViewById(R.id.tv_sex);
        tvDeliverySituation = findViewById(R.id.tv_delivery_situation);
        btNext = findViewById(R.id.bt_next);
        etName = findViewById(R.id.et_name);
        etAge = findViewById(R.id.et_age);
        etHealthDetails = findViewById(R.id.et_health_details);
        etRemark = findViewById(R.id.et_remark);
        etPhone = findViewById(R.id.et_phone);


        activityMainRootLayout = findViewById(R.id.activity_main_rootLayout);

        btNext.setOnClickListener(this);
        llClose.setOnClickListener(this);
        tvSex.setOnClickListener(this);
        tvDeliverySituation.setOnClickListener(this);

        //设置下拉框
        //性别
        mSexSpinerPopWindow = new SpinerPopWindow<String>(getContext(), sexList, itemSexClickListener);
        mSexSpinerPopWindow.setOnDismissListener(sexDismissListener);
        setSexTextImage(R.mipmap.icon_down);

        mDeliverySituationPopWindow = new SpinerPopWindow<String>(getContext(), deliverySituationList, itemDeliverySituationClickListener);
        mDeliverySituationPopWindow.setOnDismissListener(deliverySituationDismissListener);
        setDeliverySituationTextImage(R.mipmap.icon_down);

        // Pre-fill happens only for operateType 2 with an entity set; otherwise the form starts
        // with the layout's own values.
        if (operateType == 2) {
            if (mEditTempUser != null) {
                TextView tvTitle = findViewById(R.id.tv_title);
                if (tvTitle != null) {
                    tvTitle.setText(R.string.modify_user);
                }

                etName.setText(mEditTempUser.getName());
                etPhone.setText(mEditTempUser.getPhone());
                // Checked first because String.valueOf on a null Integer would put the text "null"
                // in the field.
                if (mEditTempUser.getAge() != null) {
                    etAge.setText(String.valueOf(mEditTempUser.getAge()));
                }
                etHealthDetails.setText(mEditTempUser.getHealthDetails());
                etRemark.setText(mEditTempUser.getRemark());

                // Stored sex codes map back to labels: 1 is female, 2 male, and any other value
                // such as 3 shows as unknown, matching the codes OnSave writes.
                String sex = mEditTempUser.getSex() == 1 ? mContext.getString(R.string.female) : mEditTempUser.getSex() == 2 ? mContext.getString(R.string.male) : mContext.getString(R.string.unknown);
                tvSex.setText(sex);

                // The delivery situation is stored as the displayed label itself, so it is shown
                // without conversion.
                tvDeliverySituation.setText(mEditTempUser.getDeliverySituation());
            }
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        //性别
        sexList = new ArrayList<>();
        sexList.add(mContext.getString(R.string.female));
        sexList.add(mContext.getString(R.string.male));
        sexList.add(mContext.getString(R.string.unknown));
        //产子情况
        deliverySituationList = new ArrayList<>();
        deliverySituationList.add(mContext.getString(R.string.sterile));
        deliverySituationList.add(mContext.getString(R.string.one_child));
        deliverySituationList.add(mContext.getString(R.string.second_child));
        deliverySituationList.add(mContext.getString(R.string.third_child));
        deliverySituationList.add(mContext.getString(R.string.fourth_child));
        deliverySituationList.add(mContext.getString(R.string.fifth_child));
        deliverySituationList.add(mContext.getString(R.string.sixth_child));
        deliverySituationList.add(mContext.getString(R.string.super_six_tires));
    }

    //性别 下拉按钮和弹框
    private List<String> sexList;
    private SpinerPopWindow<String> mSexSpinerPopWindow;

    private void setSexTextImage(int resImgId) {
        Drawable drawableSpinner = mContext.getResources().getDrawable(resImgId);
        // setCompoundDrawables uses the drawable's bounds as given, so these 20 by 20 bounds
        // decide the arrow's drawn size.
        drawableSpinner.setBounds(0, 0, 20, 20);
        tvSex.setCompoundDrawables(null, null, drawableSpinner, null);
    }

    private void setDeliverySituationTextImage(int resImgId) {
        Drawable drawableSpinner = mContext.getResources().getDrawable(resImgId);
        drawableSpinner.setBounds(0, 0, 20, 20);
        tvDeliverySituation.setCompoundDrawables(null, null, drawableSpinner, null);
    }

    // 性别选择
    private AdapterView.OnItemClickListener itemSexClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Dismissing first triggers sexDismissListener, which sets the arrow back to the down
            // icon.
            mSexSpinerPopWindow.dismiss();
            String value = sexList.get(pos);
            tvSex.setText(value);
        }
    };

    //产子情况
    private SpinerPopWindow<String> mDeliverySituationPopWindow;
    private List<String> deliverySituationList;

    private AdapterView.OnItemClickListener itemDeliverySituationClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            mDeliverySituationPopWindow.dismiss();
            String value = deliverySituationList.get(pos);
            tvDeliverySituation.setText(value);
        }
    };

    private PopupWindow.OnDismissListener sexDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setSexTextImage(R.mipmap.icon_down);
        }
    };

    private PopupWindow.OnDismissListener deliverySituationDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setDeliverySituationTextImage(R.mipmap.icon_down);
        }
    };

    private OnEditUserListener onEditUserListener;

    public void setOnEditUserListener(OnEditUserListener onEditUserListener) {
        this.onEditUserListener = onEditUserListener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_next:
                OnSave();
                break;
            // Close hides the keyboard and calls back only when a listener is set, and does not
            // dismiss; the caller decides when the dialog closes.
            case R.id.ll_close:
                if (onEditUserListener!=null){
                    KeyBoardUtils.hideKeyboardFrom(mContext, view);
                    onEditUserListener.onCloseClick(view);
                }
                break;
            case R.id.tv_delivery_situation:
                // The popup is sized to the anchor's current width before showing so the list
                // lines up under the field; the arrow points up until the popup's dismiss listener
                // resets it.
                mDeliverySituationPopWindow.setWidth(tvDeliverySituation.getWidth());
                mDeliverySituationPopWindow.showAsDropDown(tvDeliverySituation);
                setDeliverySituationTextImage(R.mipmap.icon_up);
                break;
            case R.id.tv_sex:
                mSexSpinerPopWindow.setWidth(tvSex.getWidth());
                mSexSpinerPopWindow.showAsDropDown(tvSex);
                setSexTextImage(R.mipmap.icon_up);
                break;
        }
    }

    /**
     * 校验输入并保存用户
     */
    private void OnSave() {

        // Checks run in the order name, phone, sex, age, delivery situation; the first empty field
        // shows its toast and stops the save, so one message appears per tap, and a value of only
        // spaces is not empty and passes.
        String name = etName.getText().toString();
        String age = etAge.getText().toString();
        String sex = tvSex.getText().toString();
        String deliverySituation = tvDeliverySituation.getText().toString();
        String healthDetails = etHealthDetails.getText().toString();
        String remark = etRemark.getText().toString();
        String phone = etPhone.getText().toString();

        if (name == null || name.equals("")) {
            Toast.makeText(mContext, mContext.getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
            return;
        }

        if (phone == null || phone.equals("")) {
            Toast.makeText(mContext, mContext.getString(R.string.enter_the_phone_number), Toast.LENGTH_SHORT).show();
            return;
        }

        if (sex == null || sex.equals("")) {
            Toast.makeText(mContext, mContext.getString(R.string.select_gender), Toast.LENGTH_SHORT).show();
            return;
        }

        if (age == null || age.equals("")) {
            Toast.makeText(mContext, mContext.getString(R.string.enter_your_age), Toast.LENGTH_SHORT).show();
            return;
        }
        // An age that isn't a decimal int, such as "12a" or anything above 2147483647, is asked for
        // again like a missing one.
        int iAge;
        try {
            // Signs are accepted, so "-5" parses to -5 and is saved as is.
            iAge = Integer.parseInt(age);
        } catch (NumberFormatException e) {
            Toast.makeText(mContext, mContext.getString(R.string.enter_your_age), Toast.LENGTH_SHORT).show();
            return;
        }

        if (deliverySituation == null || deliverySituation.equals("")) {
            Toast.makeText(mContext, mContext.getString(R.string.select_delivery_status), Toast.LENGTH_SHORT).show();
            return;
        }

        // operateType 1 inserts a new entity stamped with the current time as createTime, and 2
        // overwrites mEditTempUser and updates that row; any other value skips both, yet the
        // event, toast and dismiss below still happen.
        if (operateType == 1) {
            //新增用户
            UserEntityDao mUserDao = DBManager.getInstance(getContext()).getWriteDaoSession().getUserEntityDao();
            UserEntity userEntity = new UserEntity();

            userEntity.setName(name);
            userEntity.setAge(iAge);
            // Labels become codes by comparing with the localized strings: female gives 1, male
            // gives 2, and anything else, including the unknown label, gives 3.
            int iSex = sex.equals(mContext.getString(R.string.female)) ? 1 : sex.equals(mContext.getString(R.string.male)) ? 2 : 3;
            userEntity.setSex(iSex);
            userEntity.setPhone(phone);
            userEntity.setDeliverySituation(deliverySituation);
            userEntity.setHealthDetails(healthDetails);
            userEntity.setRemark(remark);
            userEntity.setCreateTime(System.currentTimeMillis());
            mUserDao.insert(userEntity);
        } else if (operateType == 2) {
            //修改用户
            UserEntityDao mUserDao = DBManager.getInstance(getContext()).getWriteDaoSession().getUserEntityDao();

            mEditTempUser.setName(name);
            mEditTempUser.setAge(iAge);
            int iSex = sex.equals(mContext.getString(R.string.female)) ? 1 : sex.equals(mContext.getString(R.string.male)) ? 2 : 3;
            mEditTempUser.setSex(iSex);
            mEditTempUser.setPhone(phone);
            mEditTempUser.setDeliverySituation(deliverySituation);
            mEditTempUser.setHealthDetails(healthDetails);
            mEditTempUser.setRemark(remark);

            // The cached login user is JSON; when it is present and parses to a UserBean, its
            // mobile becomes the entity's login phone, otherwise the entity keeps its earlier
            // login phone.
            String userDataBeanStr = NDCacheToolKit.getInstance(getContext()).getNowLoginUserData();

            if (userDataBeanStr != null && !userDataBeanStr.isEmpty()) {
                UserBean userBean = JSON.parseObject(userDataBeanStr, UserBean.class);
                if (userBean != null) {
                    mEditTempUser.setLoginPhone(userBean.getMobile());
                }

            }

            mUserDao.update(mEditTempUser);
        }

        // 通知用户数据已更新
        EventBus.getDefault().post(new UpdateUserDataEvent());

        Toast.makeText(mContext, mContext.getString(R.string.saved_successfully), Toast.LENGTH_SHORT).show();

        dismiss();


    }




    /**
     * 关闭按钮的点击回调
     */
    public interface OnEditUserListener {
        /**
         * The dialog stays open after this call unless the implementer dismisses it.
         */
        void onCloseClick(View v);
    }
}
