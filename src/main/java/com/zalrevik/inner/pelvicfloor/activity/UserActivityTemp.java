/*
 * Shows the account's users in a five-column grid and lets the operator pick one to search, add,
 * edit, delete, start training or open treatment progress. Every list build puts a freshly made
 * experience user with id -1 first. For loginType 2 it then adds stored users whose LoginPhone
 * equals the logged-in mobile, newest CreateTime first. Tapping an entry fills the detail panel,
 * and each action button works on the first adapter entry whose isSelect() is true. Before other
 * screens start, the chosen user goes into the static editTempUser and a screenshot goes into the
 * static mBitmap, and EventBus events rebuild the list.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.OnItemClickListener;
import com.zalrevik.inner.pelvicfloor.adapter.UserAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity;
import com.zalrevik.inner.pelvicfloor.bean.UseUserBean;
import com.zalrevik.inner.pelvicfloor.bean.UserBean;
import com.zalrevik.inner.pelvicfloor.dialog.DeleteDialog;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateCurrentUserEvent;
import com.zalrevik.inner.pelvicfloor.event.UpdateUserDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanCourseEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.UserEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;
import com.zalrevik.inner.pelvicfloor.wiget.LinearProgressView;
import com.tarek360.instacapture.Instacapture;
import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 用户管理界面
 */
public class UserActivityTemp extends BaseActivity implements View.OnClickListener {

    private RecyclerView rvUser;
    private LinearLayout layoutAddUser;
    private LinearLayout llBack;
    private TextView tvName;
    private TextView tvSex;
    private TextView tvAge;
    private TextView tvDeliverySituation;
    private TextView tvEvaluationScore;
    private TextView tvHealthDetails;
    private TextView tvRemark;
    private TextView tvProgress;
    private LinearProgressView probeLifeProgress;
    private TextView tvProbeLifeProgressValue;
    private TextView tvSearch;
    private PercentFrameLayout activityMainRootLayout;
    private LinearLayout layoutEdit;
    private LinearLayout layoutDelete;
    private LinearLayout layoutScanAdd;
    /**
     * Holds the list that every action scans for its selected entry; its data is replaced
     * wholesale by initData or a search, never patched in place.
     */
    private UserAdapter userAdapter;
    /**
     * Comes from the read DAO session and serves the user list queries as well as the delete in
     * showDeleteDialog.
     */
    private UserEntityDao userEntityDao;
    private EditText etUser;
    private Button btContinue;
    private LinearLayout llScoreLayout;
    private LinearLayout llLifeLayout;
    private TextView tvSleep;

    /**
     * Static, so the user chosen here stays reachable after this screen starts EditUserActivity,
     * MagnetismRunActivity, ElectromagnetismActivity or TreatmentProgressActivity; it is assigned
     * just before each of those starts.
     */
    public static UserEntity editTempUser;
    /**
     * Static screenshot of this window, assigned in the Instacapture callbacks just before the
     * next screen starts; onDestroy recycles it and sets it back to null.
     */
    public static Bitmap mBitmap;

    /**
     * Only the value 2 adds stored users to the list; with any other value the list holds just the
     * experience user, and 1 also blocks adding.
     */
    private int loginType = 1;      // 登录类型 1.体验用户 2.注册用户
    /**
     * Filled from the cached login JSON in onCreateDelay; if parsing throws, it stays null.
     */
    private String nowLoginPhone;   // 当前登录的手机号
    private DaoSession daoSession;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        Intent intent = getIntent();
        if (intent != null) {
            // Read in onCreate so it is known before onCreateDelay builds the list; getIntExtra
            // falls back to 1 when the extra is absent.
            loginType = intent.getIntExtra("loginType", 1);
        }
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        // Registers both onMessageEvent handlers; onDestroy unregisters them.
        EventBus.getDefault().register(this);
        etUser = findViewById(R.id.et_input_search);
        rvUser = findViewById(R.id.rv_user);
        layoutAddUser = findViewById(R.id.layout_add_user);
        tvName = findViewById(R.id.tv_name);
        tvSex = findViewById(R.id.tv_sex);
        tvAge = findViewById(R.id.tv_age);
        tvSleep = findViewById(R.id.tv_sleep);
        tvDeliverySituation = findViewById(R.id.tv_delivery_situation);
        tvEvaluationScore = findViewById(R.id.tv_evaluation_score);
        tvHealthDetails = findViewById(R.id.tv_health_details);
        tvRemark = findViewById(R.id.tv_remark);
        tvProgress = findViewById(R.id.tv_progress);
        probeLifeProgress = findViewById(R.id.probe_life_progress);
        tvProbeLifeProgressValue = findViewById(R.id.tv_probe_life_progress_value);
        tvSearch = findViewById(R.id.tv_search);
        activityMainRootLayout = findViewById(R.id.activity_main_rootLayout);
        layoutEdit = findViewById(R.id.layout_edit);
        layoutDelete = findViewById(R.id.layout_delete);
        layoutScanAdd = findViewById(R.id.layout_scan_add);
        llScoreLayout = findViewById(R.id.ll_score_layout);
        llLifeLayout = findViewById(R.id.ll_life_layout);
        btContinue = findViewById(R.id.bt_continue);
        // Visibility follows the cached selection value, not loginType; for any value other than 1
        // or 2 both layouts keep their XML visibility.
        if (NDCacheToolKit.getInstance(this).getNowSelectUser() == 1) { // 体验用户隐藏评分和寿命
            llScoreLayout.setVisibility(View.GONE);
            llLifeLayout.setVisibility(View.GONE);
        } else if (NDCacheToolKit.getInstance(this).getNowSelectUser() == 2) { // 注册用户
            llScoreLayout.setVisibility(View.VISIBLE);
            llLifeLayout.setVisibility(View.VISIBLE);
        }

        userAdapter = new UserAdapter(this);
        // Five entries per row.
        rvUser.setLayoutManager(new GridLayoutManager(this, 5));
        rvUser.setAdapter(userAdapter);
        daoSession = DBManager.getInstance(this).getReadDaoSession();
        userEntityDao = daoSession.getUserEntityDao();

        // The hint gets a 12dp size span over its whole text, so it can be smaller than the typed
        // text; the true argument makes the size dip, not pixels.
        SpannableString spannableString = new SpannableString("请输入手机号/姓名");
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(12,true);//12dp字体大小
        spannableString.setSpan(absoluteSizeSpan, 0, spannableString.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        etUser.setHint(spannableString);

        layoutAddUser.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
        layoutEdit.setOnClickListener(this);
        layoutDelete.setOnClickListener(this);
        layoutScanAdd.setOnClickListener(this);
        btContinue.setOnClickListener(this);
        tvSleep.setOnClickListener(this);
        // A tap only refreshes the detail panel; a null entry from getData is ignored.
        userAdapter.setOnItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view, RecyclerView.ViewHolder holder) {
                UserEntity userEntity = userAdapter.getData(position);
                if (userEntity != null) {
                    changeMenuData(userEntity);
                }
            }
        });
        etUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard search action is handled, returning true to consume it; other
                // actions return false and get the default handling.
                if(actionId== EditorInfo.IME_ACTION_SEARCH){
                    // 键盘右下角的搜索键
                    String key=etUser.getText().toString();
                    // getText().toString() gives at least an empty string, so an empty field
                    // rebuilds the same list as initData.
                    if (key == null || key.equals("")) {
                        List<UserEntity> userEntityList = new ArrayList<>();
                        userEntityList.add(getExperienceUser());
                        if(loginType == 2) {
                            userEntityList.addAll(userEntityDao.queryBuilder()
                                    .where(UserEntityDao.Properties.LoginPhone.eq(nowLoginPhone))
                                    .orderDesc(UserEntityDao.Properties.CreateTime).list());
                        }
                        userAdapter.setDatas(userEntityList);
                    } else {
                        List<UserEntity> userEntityList = new ArrayList<>();
                        userEntityList.add(getExperienceUser());
                        if(loginType == 2) {
                            // The where and whereOr conditions are ANDed: the row must belong to
                            // the login phone and have the key inside its phone or its name. For
                            // example, key "13" keeps a row whose phone is 13800001111 or whose
                            // name contains 13. A % or _ in the key acts as a LIKE wildcard.
                            userEntityList.addAll(userEntityDao.queryBuilder()
                                    .where(UserEntityDao.Properties.LoginPhone.eq(nowLoginPhone))
                                    .whereOr(UserEntityDao.Properties.Phone.like("%" + key + "%"),
                                            UserEntityDao.Properties.Name.like("%" + key + "%"))
                                    .orderDesc(UserEntityDao.Properties.CreateTime).list());
                        }
                        userAdapter.setDatas(userEntityList);
                    }
                    // The panel is reset because the shown user may be gone from the new list.
                    defaultMenuData();
                    return true;
                }
                return false;
            }
        });
        try {
            // Must run before initData so the LoginPhone query uses the real phone; a null or
            // malformed cache makes this line throw, and the catch lets the screen open anyway.
            UserBean userBean = JSON.parseObject(NDCacheToolKit.getInstance(this).getNowLoginUserData(), UserBean.class);
            nowLoginPhone = userBean.getMobile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        initData();
    }

    /**
     * Rebuilds the list from scratch: experience user first, then the login phone's stored users
     * for loginType 2; nothing previously loaded is kept.
     */
    private void initData() {
        List<UserEntity> userEntityList = new ArrayList<>();
        userEntityList.add(getExperienceUser());
        if(loginType == 2) {
            userEntityList.addAll(userEntityDao.queryBuilder()
                    .where(UserEntityDao.Properties.LoginPhone.eq(nowLoginPhone))
                    .orderDesc(UserEntityDao.Properties.CreateTime).list());
        }
        userAdapter.setDatas(userEntityList);
    }

    /**
     * Builds a new, unsaved entity on every call; id -1 is the marker the other methods check to
     * tell it apart from stored users, and sex 3 makes the panel show 未知.
     */
    private UserEntity getExperienceUser() {
        UserEntity userEntity = new UserEntity();
        userEntity.setId(-1l);
        userEntity.setPhone("10000000000");
        userEntity.setName("体验和评估");
        userEntity.setRemark("售后服务");
        userEntity.setAge(0);
        userEntity.setSex(3);
        userEntity.setHealthDetails("-");
        userEntity.setDeliverySituation("-");
        return userEntity;
    }

    /**
     * Fills the detail panel from one entity; stored users also get probe life and plan progress,
     * read from the database on each call.
     */
    private void changeMenuData(UserEntity userEntity) {
        try {
            tvName.setText(userEntity.getName());
            // 1 maps to 女, 2 to 男, and any other value to 未知.
            tvSex.setText(userEntity.getSex() == 1 ? "女" : userEntity.getSex() == 2 ? "男" : "未知");
            tvAge.setText(String.valueOf(userEntity.getAge()));
            tvDeliverySituation.setText(userEntity.getDeliverySituation());
            tvEvaluationScore.setText(userEntity.getEvaluationScore());
            tvHealthDetails.setText(userEntity.getHealthDetails());
            tvRemark.setText(userEntity.getRemark());
            if (userEntity.getId() != -1) { // 非体验用户。获取对应的数据显示
                // Remaining probe uses are the total minus the used count, with a null used count
                // taken as 0. For example, a total of 20 with 5 used shows "15/20".
                int resCount = userEntity.getProbeLifespanCountNum() - (userEntity.getProbeLifespanUseNum() == null ? 0 : userEntity.getProbeLifespanUseNum());
                tvProbeLifeProgressValue.setText(resCount + "/" + userEntity.getProbeLifespanCountNum());
                probeLifeProgress.setCurrentProgressValue(resCount, userEntity.getProbeLifespanCountNum());
                // Both sums start at zero, so a user with no plans shows "0/0", which the
                // bt_continue case reads as no plan made.
                int treatCount = 0; //总疗程
                int cureCount = 0;  //已完成的疗程
                // Cure and treat counts are summed over all of this user's plans. For example,
                // plans of 3/10 and 5/5 show "8/15". The bt_continue case later parses this text.
                // A fresh session each time: the one from onCreate hands back the plan rows it already holds.
                List<MagnetismPlanEntity> magnetismPlanEntities = DBManager.getInstance(this).getReadDaoSession().getMagnetismPlanEntityDao().queryBuilder().where(MagnetismPlanEntityDao.Properties.UserId.eq(userEntity.getId())).list();
                for (MagnetismPlanEntity entity : magnetismPlanEntities) {
                    cureCount += entity.getCureCount();
                    treatCount += entity.getTreatCount();
                }
                tvProgress.setText(cureCount + "/" + treatCount);
            } else { // 体验用户不显示进度
                // Only the progress text is reset here; the probe life views keep what they showed
                // before.
                tvProgress.setText("-/-");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blanks the panel. The "-/-" progress text then makes a bt_continue press fall through to the
     * select-a-user message.
     */
    private void defaultMenuData() {
        try {
            tvName.setText("-");
            tvSex.setText("-");
            tvAge.setText("-");
            tvDeliverySituation.setText("-");
            tvEvaluationScore.setText("-");
            tvHealthDetails.setText("-");
            tvRemark.setText("-");
            tvProbeLifeProgressValue.setText("-/-");
            tvProgress.setText("-/-");
            probeLifeProgress.setCurrentProgressValue(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // This method will be called when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateUserDataEvent event){
        // Rebuilds the list only; the detail panel is left as it was.
        initData(); // 更新数据
    }

    // This method will be called when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateCurrentUserEvent event){
        // The list is rebuilt first, then the panel is refilled from the first selected entry, if
        // any; the break stops at that entry, so a selected experience user leaves the panel
        // unchanged.
        initData(); // 刷新界面
        for (UserEntity userEntity : userAdapter.getDatas()) {
            if (userEntity.isSelect()) {
                if (userEntity.getId() != -1) { // 非体验用户。获取对应的数据显示
                    changeMenuData(userEntity);
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**下一步**/
    public void OnNext(View v){
        for (UserEntity userEntity : userAdapter.getDatas()) {
            if (userEntity.isSelect()) {
                editTempUser = userEntity;
                // 保存到选择用户列表
                UseUserBean useUserBean = new UseUserBean();
                useUserBean.setId(editTempUser.getId());
                useUserBean.setName(editTempUser.getName());
                useUserBean.setSelect(true);
                List<UseUserBean> useUserBeanList = new ArrayList<>();
                useUserBeanList.add(useUserBean);
                // The cache receives a JSON array holding exactly one bean, the first selected
                // user, marked as selected.
                NDCacheToolKit.getInstance(this).setSelectUserData(JSON.toJSONString(useUserBeanList));
                Intent intent = new Intent(this, ElectromagnetismActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            }
        }
        // Reached only when no entry is selected.
        MyApp.ShowMsg(2, this, activityMainRootLayout,"至少选择一个用户");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Because mBitmap is static, the last screenshot would stay referenced after this screen
        // is gone; it is recycled only if not already recycled.
        if(mBitmap!=null&&!mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        // Only a hint to the runtime; collection is not guaranteed.
        System.gc();
    }

    @Override
    public void onClick(View v) {
        // Every case that acts on a user takes the first entry whose isSelect() is true and stops
        // there.
        switch (v.getId()) {
            // Same list building as the keyboard search action, followed by a panel reset.
            case R.id.tv_search: { // 查询用户
                String key=etUser.getText().toString();
                if (key == null || key.equals("")) {
                    List<UserEntity> userEntityList = new ArrayList<>();
                    userEntityList.add(getExperienceUser());
                    if(loginType == 2) {
                        userEntityList.addAll(userEntityDao.queryBuilder()
                                .where(UserEntityDao.Properties.LoginPhone.eq(nowLoginPhone))
                                .orderDesc(UserEntityDao.Properties.CreateTime).list());
                    }
                    userAdapter.setDatas(userEntityList);
                } else {
                    List<UserEntity> userEntityList = new ArrayList<>();
                    userEntityList.add(getExperienceUser());
                    if(loginType == 2) {
                        userEntityList.addAll(userEntityDao.queryBuilder()
                                .where(UserEntityDao.Properties.LoginPhone.eq(nowLoginPhone))
                                .whereOr(UserEntityDao.Properties.Phone.like("%" + key + "%"),
                                        UserEntityDao.Properties.Name.like("%" + key + "%"))
                                .orderDesc(UserEntityDao.Properties.CreateTime).list());
                    }
                    userAdapter.setDatas(userEntityList);
                }
                defaultMenuData(); // 搜索数据。清空下面的显示数据
            }
            break;
            case R.id.layout_add_user: { // 添加用户
                // Blocked by loginType, not by the selected entry; the experience login cannot add
                // users.
                if (loginType == 1) { // 体验用户无权添加
                    MyApp.ShowMsg(2, UserActivityTemp.this, activityMainRootLayout,"体验用户暂无权限，无法添加");
                    return;
                }
                // The capture is asynchronous, and EditUserActivity starts only inside the
                // callback, so mBitmap is set before it opens; operateType 1 marks an add.
                Instacapture.INSTANCE.capture(this, new SimpleScreenCapturingListener() {
                    @Override
                    public void onCaptureComplete(Bitmap bitmap) {
                        //bitmap will be provided here
                        mBitmap = bitmap;
                        Intent intent=new Intent(UserActivityTemp.this, EditUserActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("operateType", 1);
                        startActivity(intent);
                    }
                }, getWindow().getDecorView());
            }
            break;
            case R.id.layout_scan_add: { // 扫码添加
                // Always shows the no-scanner message; nothing else happens.
                MyApp.ShowMsg(2, UserActivityTemp.this, activityMainRootLayout,"未检测到有扫码设备");
            }
            break;
            case R.id.layout_edit: { // 编辑用户
                for (UserEntity userEntity : userAdapter.getDatas()) {
                    if (userEntity.isSelect()) {
                        if (userEntity.getId() == -1) { // 体验用户不可编辑
                            MyApp.ShowMsg(2, UserActivityTemp.this, activityMainRootLayout,"默认用户无法编辑");
                            return;
                        }
                        // Assigned before the capture starts so the user is in place when
                        // EditUserActivity opens with operateType 2.
                        editTempUser = userEntity;
                        Instacapture.INSTANCE.capture(this, new SimpleScreenCapturingListener() {
                            @Override
                            public void onCaptureComplete(Bitmap bitmap) {
                                //bitmap will be provided here
                                mBitmap = bitmap;
                                Intent intent=new Intent(UserActivityTemp.this, EditUserActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("operateType", 2);
                                startActivity(intent);
                            }
                        }, getWindow().getDecorView());
                        return;
                    }
                }
                MyApp.ShowMsg(2, UserActivityTemp.this, activityMainRootLayout,"请先选择需要编辑的用户");
            }
            break;
            case R.id.layout_delete: { // 删除用户
                for (UserEntity userEntity : userAdapter.getDatas()) {
                    if (userEntity.isSelect()) {
                        // The delete dialog opens only for a stored user; the experience user
                        // shows a message instead.
                        if (userEntity.getId() == -1) { // 体验用户不可删除
                            MyApp.ShowMsg(2, UserActivityTemp.this, activityMainRootLayout,"默认用户无法删除");
                            return;
                        }
                        showDeleteDialog(userEntity);
                        return;
                    }
                }
                MyApp.ShowMsg(2, UserActivityTemp.this, activityMainRootLayout,"请先选择需要删除的用户");
            }
            break;
            case R.id.bt_continue:{ // 开始训练
                for (UserEntity userEntity : userAdapter.getDatas()) {
                    if (userEntity.isSelect()) {
                        // The experience user returns silently, with no message.
                        if (userEntity.getId() == -1) { // 体验用户跳过
                            return;
                        }
                        editTempUser = userEntity;
                        try {
                            // Parses the text changeMenuData wrote as cured/total. "8/15" starts
                            // MagnetismRunActivity with type 2, "15/15" shows the plan-finished
                            // message, and "0/0" shows the no-plan message. "-/-" from a reset
                            // panel throws NumberFormatException, which the catch handles before
                            // the break.
                            String[] split = tvProgress.getText().toString().split("\\/");
                            if (Integer.parseInt(split[1]) == 0) {
                                MyApp.ShowMsg(2, UserActivityTemp.this, activityMainRootLayout,"您还未制定训练方案！");
                                return;
                            } else if (Integer.parseInt(split[0]) < Integer.parseInt(split[1])){ // 用户制定的训练方案
                                Intent intent = new Intent(this, MagnetismRunActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("type", 2);
                                startActivity(intent);
                            } else { // 训练结束，请重新制定训练方案
                                MyApp.ShowMsg(2, UserActivityTemp.this, activityMainRootLayout,"您定制的训练方案已结束！");
                            }
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached only after the catch; leaving the loop shows the select-a-user
                        // message below.
                        break;
                    }
                }
                MyApp.ShowMsg(2, UserActivityTemp.this, activityMainRootLayout,"请先选择用户");
            }
            break;
            case R.id.tv_sleep: { // 治疗进度
                for (UserEntity userEntity : userAdapter.getDatas()) {
                    if (userEntity.isSelect()) {
                        if (userEntity.getId() == -1) { // 体验用户跳过
                            return;
                        }
                        // Set before the capture so TreatmentProgressActivity opens with this user
                        // in place.
                        editTempUser = userEntity;
                        try {
                            Instacapture.INSTANCE.capture(this, new SimpleScreenCapturingListener() {
                                @Override
                                public void onCaptureComplete(Bitmap bitmap) {
                                    //bitmap will be provided here
                                    mBitmap = bitmap;
                                    Intent intent=new Intent(UserActivityTemp.this, TreatmentProgressActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }, getWindow().getDecorView());
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached only if starting the capture throws; the select-a-user message
                        // below then shows.
                        break;
                    }
                }
                MyApp.ShowMsg(2, UserActivityTemp.this, activityMainRootLayout,"请先选择用户");
            }
        }
    }

    /**
     * Asks for confirmation before removing a stored user; the setters are chained, so each
     * returns the dialog.
     */
    private void showDeleteDialog(UserEntity userEntity) {
        DeleteDialog deleteDialog = new DeleteDialog(this);
        deleteDialog.setsTitle("确认删除(" +  userEntity.getName() + ")吗？")
                .setsMessage("注：该动作会抹除该用户所有关联的数据，请谨慎操作！")
                .setsCancel("cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only closes the dialog; nothing is deleted.
                        deleteDialog.dismiss();
                    }
                })
                .setsConfirm("sure", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user row goes with its courses and plans. The list is then rebuilt,
                        // but the detail panel keeps its current text.
                        userEntityDao.delete(userEntity);
                        // Plan and course rows are looked up and removed through the write
                        // session, each deleteInTx call in its own transaction, while the user row
                        // itself went through the read session's DAO.
                        DaoSession writeSession = DBManager.getInstance(UserActivityTemp.this).getWriteDaoSession();
                        writeSession.getMagnetismPlanEntityDao().deleteInTx(writeSession.getMagnetismPlanEntityDao().queryBuilder().where(MagnetismPlanEntityDao.Properties.UserId.eq(userEntity.getId())).list());
                        writeSession.getMagnetismPlanCourseEntityDao().deleteInTx(writeSession.getMagnetismPlanCourseEntityDao().queryBuilder().where(MagnetismPlanCourseEntityDao.Properties.UserId.eq(userEntity.getId())).list());
                        deleteDialog.dismiss();
                        MyApp.ShowMsg(1, UserActivityTemp.this, activityMainRootLayout,"删除成功");
                        initData(); // 更新数据
                    }
                })
                .show();
    }
}
