/*
 * Lists the users stored under the current login phone in a five-column grid, searches them by
 * phone or name, shows one user's details in a side panel, and adds, edits or deletes users. A
 * separate horizontal list holds the chosen users; every change to it goes to useUserAdapter
 * through updateUseUserData and is then saved as JSON through NDCacheToolKit, so the screen and
 * the cache stay equal. The grid is reloaded from greenDAO by initData at start, after a delete
 * and on each UpdateUserDataEvent. The edit screen is reached through the static editTempUser and
 * a window screenshot in mBitmap, and OnNext opens ElectricShockActivity.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.OnItemClickListener;
import com.zalrevik.inner.pelvicfloor.adapter.UseUserAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.UserAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity2;
import com.zalrevik.inner.pelvicfloor.bean.UseUserBean;
import com.zalrevik.inner.pelvicfloor.bean.UserBean;
import com.zalrevik.inner.pelvicfloor.dialog.DeleteDialog;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateUserDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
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
 * 用户管理页面
 */
public class UserActivity2 extends BaseActivity2 implements View.OnClickListener {

    private LinearLayout llBack;
    private EditText etUser;
    private TextView tvSearch;
    private RecyclerView rvUser;
    private LinearLayout layoutAddUser;

    private TextView tvName, tvSex, tvAge, tvDeliverySituation, tvEvaluationScore, tvHealthDetails, tvRemark;
    private LinearProgressView probeLifeProgress;
    private TextView tvProbeLifeProgressValue;

    private PercentFrameLayout activityMainRootLayout;
    private LinearLayout layoutEdit, layoutDelete, layoutScanAdd;
    private LinearLayout llScoreLayout;
    private LinearLayout llLifeLayout;

    /**
     * Holds the grid rows; the first row whose isSelect() is true is the user acted on by OnNext,
     * edit and delete.
     */
    private UserAdapter userAdapter;
    private UseUserAdapter useUserAdapter;
    private DaoSession daoSession;
    private UserEntityDao userEntityDao;
    /**
     * Mobile number of the logged-in account, read from the cached login JSON; every query on this
     * screen keeps only rows whose LoginPhone equals it.
     */
    private String nowLoginPhone;
    /**
     * Public and static, so it outlives this activity; it is set to the chosen user just before
     * the edit screen or ElectricShockActivity is started.
     */
    public static UserEntity editTempUser;
    /**
     * Screenshot of this window taken before the add or edit screen opens; it is recycled and
     * cleared in onDestroy.
     */
    public static Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; the views are looked up and wired in onCreateDelay.
        setContentView(R.layout.activity_user);
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onMessageEvent only runs while this
        // screen exists.
        EventBus.getDefault().register(this);

        etUser = findViewById(R.id.et_input_search);
        rvUser = findViewById(R.id.rv_user);
        layoutAddUser = findViewById(R.id.layout_add_user);
        tvName = findViewById(R.id.tv_name);
        tvSex = findViewById(R.id.tv_sex);
        tvAge = findViewById(R.id.tv_age);
        tvDeliverySituation = findViewById(R.id.tv_delivery_situation);
        tvEvaluationScore = findViewById(R.id.tv_evaluation_score);
        tvHealthDetails = findViewById(R.id.tv_health_details);
        tvRemark = findViewById(R.id.tv_remark);
        probeLifeProgress = findViewById(R.id.probe_life_progress);
        tvProbeLifeProgressValue = findViewById(R.id.tv_probe_life_progress_value);
        tvSearch = findViewById(R.id.tv_search);
        activityMainRootLayout = findViewById(R.id.activity_main_rootLayout);
        layoutEdit = findViewById(R.id.layout_edit);
        layoutDelete = findViewById(R.id.layout_delete);
        layoutScanAdd = findViewById(R.id.layout_scan_add);
        llScoreLayout = findViewById(R.id.ll_score_layout);
        llLifeLayout = findViewById(R.id.ll_life_layout);

        // A value of 1 hides the score and probe life rows, 2 shows them, and any other value
        // keeps the visibility set in the layout.
        if (NDCacheToolKit.getInstance(this).getNowSelectUser() == 1) {
            llScoreLayout.setVisibility(View.GONE);
            llLifeLayout.setVisibility(View.GONE);
        } else if (NDCacheToolKit.getInstance(this).getNowSelectUser() == 2) {
            llScoreLayout.setVisibility(View.VISIBLE);
            llLifeLayout.setVisibility(View.VISIBLE);
        }

        userAdapter = new UserAdapter(this);
        rvUser.setLayoutManager(new GridLayoutManager(this, 5));
        rvUser.setAdapter(userAdapter);

        // The users chosen before (SELECT_USER_DATA, at most two). A long press removes one.
        useUserAdapter = new UseUserAdapter(this);
        RecyclerView rvUseUser = findViewById(R.id.rv_use_user);
        rvUseUser.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvUseUser.setAdapter(useUserAdapter);
        useUserAdapter.setOnItemListener(new UseUserAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view, RecyclerView.ViewHolder viewHolder) {
            }

            @Override
            public void onItemLongClick(int position, View view, RecyclerView.ViewHolder viewHolder) {
                // A negative position, such as RecyclerView's -1 for a holder no longer bound, is
                // ignored so remove() is never called with it.
                if (position < 0) return;
                // The adapter's list is copied first, and the copy is trimmed, shown and saved;
                // for example, [A, B] with a long press on position 0 becomes [B].
                List<UseUserBean> useUserList = new ArrayList<>(useUserAdapter.getDatas());
                useUserList.remove(position);
                updateUseUserData(useUserList);
                NDCacheToolKit.getInstance(UserActivity2.this).setSelectUserData(JSON.toJSONString(useUserList));
            }
        });
        // An empty cached string means no chosen users were saved yet, so the strip stays empty
        // instead of parsing the string.
        if (!NDCacheToolKit.getInstance(this).getSelectUserData().equals("")) {
            updateUseUserData(JSON.parseArray(NDCacheToolKit.getInstance(this).getSelectUserData(), UseUserBean.class));
        }

        daoSession = DBManager.getInstance(this).getReadDaoSession();
        userEntityDao = daoSession.getUserEntityDao();

        SpannableString ss = new SpannableString("请输入手机号/姓名");
        // The span is applied only to the hint, so typed text keeps the EditText's own size.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(12, true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置字体大小 true表示单位是dp
        etUser.setHint(ss);

        layoutAddUser.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
        layoutEdit.setOnClickListener(this);
        layoutDelete.setOnClickListener(this);
        layoutScanAdd.setOnClickListener(this);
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
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search key is handled; returning true consumes it, and any
                // other action returns false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String input = etUser.getText().toString();
                    // A non-empty input becomes a substring match on phone or name, inside the
                    // login phone's users, newest first; for example, "13" finds phone 13800000000
                    // and any name containing 13. An empty input lists all of that login's users
                    // again.
                    if (input != null && !input.equals("")) {
                        List<UserEntity> queryDataList = userEntityDao.queryBuilder()
                                .where(UserEntityDao.Properties.LoginPhone.eq(nowLoginPhone))
                                .whereOr(
                                        UserEntityDao.Properties.Phone.like("%" + input + "%"),
                                        UserEntityDao.Properties.Name.like("%" + input + "%")
                                ).orderDesc(UserEntityDao.Properties.CreateTime).list();
                        userAdapter.setDatas(queryDataList);
                    } else {
                        List<UserEntity> queryDataList = userEntityDao.queryBuilder()
                                .where(UserEntityDao.Properties.LoginPhone.eq(nowLoginPhone))
                                .orderDesc(UserEntityDao.Properties.CreateTime).list();
                        userAdapter.setDatas(queryDataList);
                    }
                    // The panel is reset because the user shown before may not be in the new
                    // results.
                    defaultMenuData();
                    return true;
                }
                return false;
            }
        });

        // Runs before initData so that the first query already filters by the login phone; if
        // parsing fails, the stack trace is printed and nowLoginPhone keeps its old value, which
        // is null on a fresh start.
        try {
            UserBean userBean = JSON.parseObject(NDCacheToolKit.getInstance(this).getNowLoginUserData(), UserBean.class);
            nowLoginPhone = userBean.getMobile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        initData();
    }

    //显示已选用户
    private void updateUseUserData(List<UseUserBean> useUserList) {
        useUserAdapter.setDatas(useUserList);
    }

    //初始化数据
    private void initData() {
        // Lists every user of the current login phone, newest CreateTime first, and replaces the
        // grid contents.
        List<UserEntity> queryDataList = userEntityDao.queryBuilder()
                .where(UserEntityDao.Properties.LoginPhone.eq(nowLoginPhone))
                .orderDesc(UserEntityDao.Properties.CreateTime).list();
        userAdapter.setDatas(queryDataList);
    }

    /*
     * 数据切换
     *
     * */
    private void changeMenuData(UserEntity userEntity) {
        // Any exception while filling the panel is printed and stops the filling, so the fields
        // set before it keep the new user's values.
        try {

            tvName.setText(userEntity.getName());
            // Sex code 1 is shown as female, 2 as male, and any other value as unknown.
            tvSex.setText(userEntity.getSex() == 1 ? "女" : userEntity.getSex() == 2 ? "男" : "未知");
            tvAge.setText(String.valueOf(userEntity.getAge()));
            tvDeliverySituation.setText(userEntity.getDeliverySituation());
            tvEvaluationScore.setText(userEntity.getEvaluationScore());
            tvHealthDetails.setText(userEntity.getHealthDetails());
            tvRemark.setText(userEntity.getRemark());

            // Remaining probe uses are the total minus the used count, with a null used count read
            // as 0; for example, a total of 100 with 30 used gives "70/100" and a bar at 70 of
            // 100.
            int lifeProgressCurrent = userEntity.getProbeLifespanCountNum() - (userEntity.getProbeLifespanUseNum() == null ? 0 : userEntity.getProbeLifespanUseNum());
            tvProbeLifeProgressValue.setText(lifeProgressCurrent + "/" + userEntity.getProbeLifespanCountNum());
            probeLifeProgress.setCurrentProgressValue(lifeProgressCurrent, userEntity.getProbeLifespanCountNum());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //还原默认参数
    private void defaultMenuData() {
        try {

            // Each text field goes back to "-" and the bar to 0 of 0, the state shown when no user
            // is picked.
            tvName.setText("-");
            tvSex.setText("-");
            tvAge.setText("-");
            tvDeliverySituation.setText("-");
            tvEvaluationScore.setText("-");
            tvHealthDetails.setText("-");
            tvRemark.setText("-");

            tvProbeLifeProgressValue.setText("-/-");
            probeLifeProgress.setCurrentProgressValue(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
     * EventBus delete update new data
     * */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateUserDataEvent event) {
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
     * 下一步
     *
     * */
    public void OnNext(View view) {
        // The first selected row in grid order is used, and the loop returns after handling it, so
        // later selected rows are ignored.
        List<UserEntity> userEntityList = userAdapter.getDatas();
        for (UserEntity userEntity : userEntityList) {
            if (userEntity.isSelect()) {
                editTempUser = userEntity;

                String selectUserData = NDCacheToolKit.getInstance(UserActivity2.this).getSelectUserData();
                UseUserBean useUserBean = new UseUserBean();
                useUserBean.setId(editTempUser.getId());
                useUserBean.setName(editTempUser.getName());
                useUserBean.setSelect(true);

                // With nothing saved yet, the chosen list starts with this one user, marked
                // selected.
                if (selectUserData.equals("")) {
                    List<UseUserBean> useUserList = new ArrayList<>();
                    useUserList.add(useUserBean);
                    updateUseUserData(useUserList);
                    NDCacheToolKit.getInstance(UserActivity2.this).setSelectUserData(JSON.toJSONString(useUserList));
                } else {
                    // The saved list is matched by id. Every entry is cleared and only the entry
                    // with the same id is marked again, so exactly one stays selected. For
                    // example, stored [A selected, B] and choosing B gives [A, B selected].
                    List<UseUserBean> useUserList = JSON.parseArray(selectUserData, UseUserBean.class);
                    boolean hadSelectUser = false;
                    for (UseUserBean useUser : useUserList) {
                        useUser.setSelect(false);
                        if (editTempUser.getId().equals(useUser.getId())) {
                            hadSelectUser = true;
                            useUser.setSelect(true);
                        }
                    }

                    if (!hadSelectUser) {
                        // A new user is refused once two are already chosen; for example, with [A,
                        // B] saved, choosing C shows the message and returns, so nothing is saved
                        // and no screen opens. The in-memory flags cleared above are discarded
                        // with the list.
                        if (useUserList.size() >= 2) {
                            MyApp.ShowMsg(2, UserActivity2.this, activityMainRootLayout, "已有两个用户，请先长按删除一位");
                            return;
                        } else {
                            useUserList.add(useUserBean);
                        }
                    }

                    updateUseUserData(useUserList);
                    NDCacheToolKit.getInstance(UserActivity2.this).setSelectUserData(JSON.toJSONString(useUserList));

                }

                // The next screen opens both for a user already in the list and for one just
                // added.
                Intent intent = new Intent(this, ElectricShockActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            }
        }

        // Reached only when no grid row is selected.
        MyApp.ShowMsg(2, UserActivity2.this, activityMainRootLayout, "至少选择一个用户");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        // The screenshot is recycled only if one exists and is not recycled yet, then the field is
        // cleared so a later check sees null.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_add_user:

                // The screenshot of the whole window is taken first and the add screen starts only
                // in the completion callback, with mBitmap already set; operateType 1 here and 2
                // in the edit branch tell the two launches apart.
                Instacapture.INSTANCE.capture(this, new SimpleScreenCapturingListener() {
                    @Override
                    public void onCaptureComplete(Bitmap bitmap) {
                        mBitmap = bitmap;

                        Intent intent = new Intent(UserActivity2.this, EditUserActivity2.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("operateType", 1);
                        startActivity(intent);
                    }
                }, getWindow().getDecorView());

                break;
            case R.id.tv_search:
                // Same query as the keyboard search key, so the button and the key give the same
                // results.
                String input = etUser.getText().toString();
                if (input != null && !input.equals("")) {
                    List<UserEntity> queryDataList = userEntityDao.queryBuilder()
                            .where(UserEntityDao.Properties.LoginPhone.eq(nowLoginPhone))
                            .whereOr(
                                    UserEntityDao.Properties.Phone.like("%" + input + "%"),
                                    UserEntityDao.Properties.Name.like("%" + input + "%")
                            ).orderDesc(UserEntityDao.Properties.CreateTime).list();
                    userAdapter.setDatas(queryDataList);
                } else {
                    List<UserEntity> queryDataList = userEntityDao.queryBuilder()
                            .where(UserEntityDao.Properties.LoginPhone.eq(nowLoginPhone))
                            .orderDesc(UserEntityDao.Properties.CreateTime).list();
                    userAdapter.setDatas(queryDataList);
                }
                defaultMenuData();
                break;
            case R.id.layout_edit:
                List<UserEntity> userEntityList = userAdapter.getDatas();
                for (UserEntity userEntity : userEntityList) {
                    if (userEntity.isSelect()) {

                        // Set before the capture starts, so the user is already stored when the
                        // callback starts the edit screen.
                        editTempUser = userEntity;

                        Instacapture.INSTANCE.capture(this, new SimpleScreenCapturingListener() {
                            @Override
                            public void onCaptureComplete(Bitmap bitmap) {
                                mBitmap = bitmap;

                                Intent intent = new Intent(UserActivity2.this, EditUserActivity2.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("operateType", 2);
                                startActivity(intent);
                            }
                        }, getWindow().getDecorView());

                        // Returning skips the warning below, which is shown only when no row is
                        // selected.
                        return;
                    }
                }

                MyApp.ShowMsg(2, UserActivity2.this, activityMainRootLayout, "请先选择需要编辑的用户");

                break;
            case R.id.layout_delete:
                List<UserEntity> userEntityList2 = userAdapter.getDatas();
                for (UserEntity userEntity : userEntityList2) {
                    if (userEntity.isSelect()) {
                        // Only the first selected row is offered for deletion, and nothing is
                        // deleted until the dialog is confirmed.
                        showDeleteDialog(userEntity);
                        return;
                    }
                }

                MyApp.ShowMsg(2, UserActivity2.this, activityMainRootLayout, "请先选择需要删除的用户");

                break;
            case R.id.layout_scan_add:

                // This branch only shows a message that no scanning device was found; nothing is
                // added.
                MyApp.ShowMsg(2, UserActivity2.this, activityMainRootLayout, "未检测到有扫码设备");

                break;
            default:
                break;
        }

    }

    /* 删除确认弹窗
     *
     * */
    private void showDeleteDialog(UserEntity userEntity) {
        DeleteDialog deleteDialog = new DeleteDialog(this);
        // The title names the user, and the message warns that all data tied to this user is
        // erased.
        deleteDialog.setsTitle("确认删除(" + userEntity.getName() + ")吗？")
                .setsMessage("注：该动作会抹除该用户所有关联的数据，请谨慎操作！")
                .setsCancel("cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only closes the dialog; the user and the chosen list stay as they
                        // were.
                        deleteDialog.dismiss();
                    }
                })
                .setsConfirm("sure", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list is reloaded after the delete so the removed row disappears; the
                        // detail panel and the chosen users no longer show the removed user.
                        userEntityDao.delete(userEntity);
                        deleteDialog.dismiss();
                        MyApp.ShowMsg(1, UserActivity2.this, activityMainRootLayout, "删除成功");
                        initData();
                        defaultMenuData();
                        // Every chosen entry whose id equals the deleted user's id is removed from
                        // a copy, then shown and saved; for example, a saved [A, B] with A deleted
                        // becomes [B], and a user who was never chosen leaves the list unchanged.
                        List<UseUserBean> useUserList = new ArrayList<>(useUserAdapter.getDatas());
                        useUserList.removeIf(u -> userEntity.getId().equals(u.getId()));
                        updateUseUserData(useUserList);
                        NDCacheToolKit.getInstance(UserActivity2.this).setSelectUserData(JSON.toJSONString(useUserList));
                    }
                }).show();
    }
}
