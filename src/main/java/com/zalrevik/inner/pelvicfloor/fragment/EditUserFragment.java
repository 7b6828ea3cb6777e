/*
 * Shows a form that adds a new UserEntity row or edits an existing one, chosen by the
 * "OperateType" entry of the arguments map: 1 adds and 2 edits. onCreate reads the map,
 * onCreateView binds the views and the blurred background, and onLazyInitView builds the option
 * lists and the sex and delivery dropdowns and fills the fields in edit mode. OnSave validates the
 * fields, writes the entity through greenDAO and posts UpdateUserDataEvent. A background thread
 * then closes the page one second later. The saved flag lets only one save through while the page
 * waits to close.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseBackFragment;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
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

/**
 * 编辑用户信息
 */
public class EditUserFragment extends BaseBackFragment implements View.OnClickListener{
    private ImageView mRootImageView;
    private TextView tvTitle;
    private LinearLayout llClose;
    private EditText etName;
    private EditText etAge;
    private TextView tvSex;
    private TextView tvDeliverySituation;
    private EditText etEvaluationScore;
    private EditText etHealthDetails;
    private EditText etRemark;
    private EditText etProbeLifespanCountNum;
    private EditText etProbeLifespanId;
    private RelativeLayout activityMainRootLayout;
    private EditText etPhone;
    private Button btNext;

    /**
     * Any value other than 1 or 2 passes validation in OnSave, but then neither the insert branch
     * nor the update branch runs.
     */
    private int operateType = 1;//默认1是新增，2是编辑
    private UserEntity editTempUser;//如果是编辑用户的数据，则传入一个实体类进来
    private boolean saved;//已保存：返回前的一秒内不再重复保存
    /**
     * The dropdowns are created in onLazyInitView. Clicking tv_sex or tv_delivery_situation before
     * that would find them null.
     */
    private SpinerPopWindow<String> mSexSpinerPopWindow;
    private SpinerPopWindow<String> mDeliverySituationPopWindow;
    private List<String> sexList;
    private List<String> deliverySituationList;

    /**
     * 创建该Fragment的实例
     */
    public static EditUserFragment newInstance(SerializableMap serializableMap){
        EditUserFragment fragment = new EditUserFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(SerializableMap.MAP_KEY,serializableMap);
        fragment.setArguments(bundle);
        return fragment;
    }
    private Bitmap mBitmap;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null){
            SerializableMap serializableMap  = (SerializableMap)bundle.getSerializable(SerializableMap.MAP_KEY);
            if(serializableMap!=null) {
                // The cast unboxes an Integer, so the map must contain "OperateType".
                operateType = (int) serializableMap.getMap().get("OperateType");
                // Taken out of the map: a Bitmap cannot be written with the saved arguments.
                mBitmap = (Bitmap)serializableMap.getMap().remove("Bitmap");
                // When OperateType is 2, this entry must be present, because onLazyInitView and
                // OnSave both dereference editTempUser in that mode.
                editTempUser = (UserEntity) serializableMap.getMap().get("EditUser");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_edit_user,container,false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mRootImageView = view.findViewById(R.id.img_root_bg);
        tvTitle =  view.findViewById(R.id.tv_title);
        llClose =  view.findViewById(R.id.ll_close);
        tvSex =  view.findViewById(R.id.tv_sex);
        activityMainRootLayout =  view.findViewById(R.id.activity_main_rootLayout);
        tvDeliverySituation =  view.findViewById(R.id.tv_delivery_situation);
        etName =  view.findViewById(R.id.et_name);
        etAge =  view.findViewById(R.id.et_age);
        etEvaluationScore =  view.findViewById(R.id.et_evaluation_score);
        etHealthDetails =  view.findViewById(R.id.et_health_details);
        etRemark =  view.findViewById(R.id.et_remark);
        etProbeLifespanCountNum =  view.findViewById(R.id.et_probe_lifespan_count_num);
        etProbeLifespanId =  view.findViewById(R.id.et_probe_lifespan_id);
        etPhone =  view.findViewById(R.id.et_phone);
        btNext =  view.findViewById(R.id.bt_next);
        llClose.setOnClickListener(this);
        tvSex.setOnClickListener(this);
        tvDeliverySituation.setOnClickListener(this);
        btNext.setOnClickListener(this);
        // The background is replaced only when a usable Bitmap arrived, because a recycled one
        // cannot be read. Only the compressed and blurred result is handed to the ImageView.
        if(mBitmap!=null&&!mBitmap.isRecycled()){
            Bitmap mBitmapBlur = BlurUtils.compressBitmap(mBitmap,8);
            mBitmapBlur =  RSGaussianBlurProcessor.getInstance(getContext()).process(mBitmapBlur,10);
            mRootImageView.setImageBitmap(mBitmapBlur);
        }

    }
    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // initData must run first, because each SpinerPopWindow is built from sexList or
        // deliverySituationList and would otherwise receive null.
        initData();
        mSexSpinerPopWindow = new SpinerPopWindow<>(getContext(),sexList,itemSexClickListener);
        mSexSpinerPopWindow.setOnDismissListener(sexDismissListener);
        // Both arrows start pointing down. onClick flips an arrow up when its list opens, and the
        // dismiss listeners set it back down.
        setSexTextImage(R.mipmap.icon_down);
        mDeliverySituationPopWindow = new SpinerPopWindow<>(getContext(),deliverySituationList,itemDeliverySituationClickListener);
        mDeliverySituationPopWindow.setOnDismissListener(deliverySituationDismissListener);
        setDeliverySituationTextImage(R.mipmap.icon_down);
        // 如果是修改模式，则展示用户信息。
        if(operateType == 2){
            tvTitle.setText(getString(R.string.modify_user));
            etName.setText(editTempUser.getName());
            // The stored code maps 1 to female and 2 to male, and any other value (3, or 0) to
            // unknown. This is the reverse of the mapping OnSave applies, and the same order as
            // sexList.
            tvSex.setText(getString(editTempUser.getSex()==1?R.string.female:editTempUser.getSex()==2?R.string.male:R.string.unknown));
            etAge.setText(String.valueOf(editTempUser.getAge()));
            // The delivery situation is stored as display text, not as an index, so the saved
            // string is shown even when it matches none of the current list entries.
            tvDeliverySituation.setText(editTempUser.getDeliverySituation());
            etPhone.setText(editTempUser.getPhone());
            etEvaluationScore.setText(editTempUser.getEvaluationScore());
            etHealthDetails.setText(editTempUser.getHealthDetails());
            etRemark.setText(editTempUser.getRemark());
            // Both numbers are shown as text. A user saved while getNowSelectUser() was not 2 has
            // the value 0 in both, so both fields show "0".
            etProbeLifespanCountNum.setText(String.valueOf(editTempUser.getProbeLifespanCountNum()));
            etProbeLifespanId.setText(String.valueOf(editTempUser.getProbeDeviceId()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_next://保存
                OnSave();
                break;
            case R.id.ll_close:
                _mActivity.onBackPressed();
                break;
            case R.id.tv_delivery_situation:
                // The dropdown is sized to the anchor's current width so that its rows line up
                // under the text view.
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
     * 初始化展示数据
     */
    private void initData() {
        // The order of sexList must stay female, male, unknown. onLazyInitView and OnSave map the
        // codes 1, 2 and 3 through the same strings, and itemSexClickListener indexes this list by
        // position.
        sexList = new ArrayList<String>();
        sexList.add(getString(R.string.female));    //女：1
        sexList.add(getString(R.string.male));    //男：2
        sexList.add(getString(R.string.unknown));   //未知：3
        deliverySituationList = new ArrayList<String>();
        deliverySituationList.add(getString(R.string.sterile));//未生育
        deliverySituationList.add(getString(R.string.one_child));   //1胎
        deliverySituationList.add(getString(R.string.second_child));   //2胎
        deliverySituationList.add(getString(R.string.third_child));    //3胎
        deliverySituationList.add(getString(R.string.fourth_child));  //4胎
        deliverySituationList.add(getString(R.string.fifth_child));    //5胎
        deliverySituationList.add(getString(R.string.sixth_child));    //6胎
        deliverySituationList.add(getString(R.string.super_six_tires));    //超过6胎
    }

    /**
     * 性别点击消失事件监听器
     */
    private  PopupWindow.OnDismissListener sexDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setSexTextImage(R.mipmap.icon_down);
        }
    };
    /**
     * 分娩情况点击消失事件监听器
     */
    private  PopupWindow.OnDismissListener deliverySituationDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setDeliverySituationTextImage(R.mipmap.icon_down);
        }
    };
    /**
     * 性别点击监听器
     */
    private AdapterView.OnItemClickListener itemSexClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
            // position indexes the same list that the popup was built from, so the text view
            // always holds one of the list's strings. OnSave later compares against those strings.
            mSexSpinerPopWindow.dismiss();
            tvSex.setText(sexList.get(position));
        }
    };
    /**
     * 分娩情况点击监听器
     */
    private AdapterView.OnItemClickListener itemDeliverySituationClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
            mDeliverySituationPopWindow.dismiss();
            tvDeliverySituation.setText(deliverySituationList.get(position));
        }
    };

    private void setSexTextImage(int drawableId){
        // setCompoundDrawables draws a drawable only with the bounds it already carries, so the
        // bounds must be set first. Here the arrow is drawn as a fixed 20 by 20 pixel square to
        // the right of the text.
        Drawable arrow= getResources().getDrawable(drawableId);
        arrow.setBounds(0, 0, 20, 20);
        tvSex.setCompoundDrawables(null, null, arrow, null);
    }
    private void setDeliverySituationTextImage(int drawableId){

        Drawable arrow=getResources().getDrawable(drawableId);
        arrow.setBounds(0, 0, 20, 20);
        tvDeliverySituation.setCompoundDrawables(null, null, arrow, null);
    }

    /**
     * 保存数据
     */
    private void OnSave() {
        // Without this guard, a second tap during the one-second wait before closing would run the
        // whole save again. In add mode, that would insert a duplicate row.
        if (saved) {
            return;
        }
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
        // The checks run in the order name, phone, sex, age and delivery, and only the first
        // failure is shown. Only emptiness is checked here, and that age is an int; the probe fields
        // are parsed as numbers further down.
        if(name ==null||name.equals("")){
            MyApp.ShowMsg(2,getContext(),activityMainRootLayout,getString(R.string.enter_name));
            return;
        }
        if(phone ==null||phone.equals("")){
            MyApp.ShowMsg(2,getContext(),activityMainRootLayout,getString(R.string.enter_the_phone_number));
            return;
        }

        if(sex ==null||sex.equals("")){
            MyApp.ShowMsg(2,getContext(),activityMainRootLayout,getString(R.string.select_gender));
            return;
        }
        if(age ==null||age.equals("")){
            MyApp.ShowMsg(2,getContext(),activityMainRootLayout,getString(R.string.enter_your_age));
            return;
        }
        // An age beyond an int is asked for again like a missing one.
        int iAge;
        try {
            iAge = Integer.parseInt(age);
        } catch (NumberFormatException e) {
            MyApp.ShowMsg(2,getContext(),activityMainRootLayout,getString(R.string.enter_your_age));
            return;
        }
        if(deliverySituation == null || deliverySituation.equals("")){
            MyApp.ShowMsg(2,getContext(),activityMainRootLayout,getString(R.string.select_delivery_status));
            return;
        }
        // The probe count and probe id are required only when getNowSelectUser() returns 2. In any
        // other case, empty probe fields pass and are never parsed.
        if(NDCacheToolKit.getInstance(getContext()).getNowSelectUser()==2){
            if(probeLifespanCountNum ==null||probeLifespanCountNum.equals("")){
                MyApp.ShowMsg(2,getContext(),activityMainRootLayout,getString(R.string.enter_the_probe_life));
                return;
            }
            if(probeDeviceId ==null||probeDeviceId.equals("")){
                MyApp.ShowMsg(2,getContext(),activityMainRootLayout,getString(R.string.enter_probe_id));
                return;
            }
        }
        // 添加用户
        if(operateType == 1){
            UserEntityDao userEntityDao =
                    DBManager.getInstance(getContext()).getWriteDaoSession()
                            .getUserEntityDao();
            UserEntity userEntity = new UserEntity();
            userEntity.setName(name);
            userEntity.setAge(iAge);
            // The sex code is derived by comparing the displayed text with the localized strings.
            // For example, "female" gives 1 and "male" gives 2. The unknown string, or any other
            // text, gives 3.
            userEntity.setSex(sex.equals(getString(R.string.female))?1:sex.equals(getString(R.string.male))?2:3);
            userEntity.setPhone(phone);
            userEntity.setDeliverySituation(deliverySituation);
            userEntity.setHealthDetails(healthDetails);
            userEntity.setRemark(remark);
            // The same getNowSelectUser() test decides whether the typed probe values and score
            // are stored. In any other case, the probe count and id are stored as 0 and the score
            // as "0", whatever the form shows. For example, a typed score of "85" is replaced by
            // "0".
            if(NDCacheToolKit.getInstance(getContext()).getNowSelectUser()==2) {
                userEntity.setProbeLifespanCountNum(Integer.parseInt(probeLifespanCountNum));
                userEntity.setProbeDeviceId(Long.parseLong(probeDeviceId));
                userEntity.setEvaluationScore(evaluationScore);//骨盆底评分。

            }else{
                userEntity.setProbeLifespanCountNum(0);
                userEntity.setProbeDeviceId(0L);
                userEntity.setEvaluationScore("0");//骨盆底评分。
            }
            // Only a newly inserted row gets a creation time. The edit branch leaves the existing
            // createTime as it was.
            userEntity.setCreateTime(System.currentTimeMillis());//插入创建时间
            //获取登陆用户
            String loginUserStr = NDCacheToolKit.getInstance(getContext()).getNowLoginUserData();
            // The cached JSON for the logged-in user is parsed into a UserBean, and its mobile
            // number is stored as loginPhone on the row.
            UserBean bean = JSON.parseObject(loginUserStr,UserBean.class);
            userEntity.setLoginPhone(bean.getMobile());//登陆用户手机号
            userEntityDao.insert(userEntity);

        }else if(operateType == 2){//编辑
            // The edit branch changes the UserEntity that came in through the arguments and writes
            // it back with update(), which matches the row by the entity's key. The same setters
            // are applied as in the add branch, except setCreateTime.
            UserEntityDao userEntityDao =
                    DBManager.getInstance(getContext()).getWriteDaoSession()
                            .getUserEntityDao();
            editTempUser.setName(name);
            editTempUser.setAge(iAge);
            editTempUser.setSex(sex.equals(getString(R.string.female))?1:sex.equals(getString(R.string.male))?2:3);
            editTempUser.setPhone(phone);
            editTempUser.setDeliverySituation(deliverySituation);
            editTempUser.setHealthDetails(healthDetails);
            editTempUser.setRemark(remark);
            if(NDCacheToolKit.getInstance(getContext()).getNowSelectUser()==2) {
                editTempUser.setProbeLifespanCountNum(Integer.parseInt(probeLifespanCountNum));
                editTempUser.setProbeDeviceId(Long.parseLong(probeDeviceId));
                editTempUser.setEvaluationScore(evaluationScore);//骨盆底评分。
            }else{
                editTempUser.setProbeLifespanCountNum(0);
                editTempUser.setProbeDeviceId(0L);
                editTempUser.setEvaluationScore("0");//骨盆底评分。
            }
            //获取登陆用户
            String loginUserStr = NDCacheToolKit.getInstance(getContext()).getNowLoginUserData();
            UserBean bean = JSON.parseObject(loginUserStr,UserBean.class);
            editTempUser.setLoginPhone(bean.getMobile());//登陆用户手机号
            userEntityDao.update(editTempUser);
        }
        // saved is set only after the database write, so a validation failure leaves the form open
        // for another attempt. The event then tells subscribed pages, such as the user list, to
        // reload.
        saved = true;
        EventBus.getDefault().post(new UpdateUserDataEvent());//更新用户列表界面
        MyApp.ShowMsg(2,getContext(),activityMainRootLayout,getString(R.string.saved_successfully));
        // 业务完成回退到上一个页面。
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The 1000 ms pause keeps the page and its success message up for a
                            // second. onBackPressed touches the fragment stack, so it is posted
                            // back to the UI thread, and is skipped when the page was closed
                            // meanwhile, so no other page is popped.
                            Thread.sleep(1000);
                            _mActivity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isAdded()) {
                                                _mActivity.onBackPressed();
                                            }
                                        }
                                    }
                            );
                        } catch (Exception e) {
                            // If the sleep is interrupted, control lands here and the page stays
                            // open, while saved still blocks another save.
                            e.printStackTrace();
                        }
                    }
                }
        ).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The check prevents recycling twice, and clearing the field makes a second run of the
        // test a no-op. System.gc() only asks the runtime to collect.
        if(mBitmap!=null&&!mBitmap.isRecycled()){
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }
}
