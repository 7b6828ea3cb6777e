/*
 * Shows the patients of the logged-in operator in a five-column grid and sends a selected patient
 * on to magnetic stimulation screens. onLazyInitView wires the list, the search box and the click
 * handlers, then reads the login phone and loads patients through initData. Search, EventBus
 * updates and deletion all rebuild the adapter's list by querying UserEntity rows for
 * nowLoginPhone, newest first, and only when loginType is 2. Each action button looks for the
 * first entry whose isSelect flag is set, stores it in the static editTempUser, and starts the
 * next fragment with a SerializableMap holding it.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.zalrevik.inner.pelvicfloor.base.BaseMainFragment;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
import com.zalrevik.inner.pelvicfloor.bean.UseUserBean;
import com.zalrevik.inner.pelvicfloor.bean.UserBean;
import com.zalrevik.inner.pelvicfloor.dialog.DeleteDialog;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateCurrentUserEvent;
import com.zalrevik.inner.pelvicfloor.event.UpdateUserDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.UserEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;
import com.tarek360.instacapture.Instacapture;
import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.yokeyword.fragmentation.ISupportActivity;
import me.yokeyword.fragmentation.SupportFragment;
import me.yokeyword.fragmentation.anim.DefaultNoAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 磁刺激
 */
public class MagnetismUserFragment extends BaseMainFragment implements View.OnClickListener {
    /**
     * Bundle key shared by newInstance and onCreate, so both must use this same constant.
     */
    private static final String ARG_LOGIN_TYPE = "arg_login_type";
    /**
     * Login mode: 1 blocks adding patients and buttons 1 to 4 with a message, and only 2 loads
     * patients from the database. Any other value leaves the list empty and makes buttons 1 to 4
     * do nothing.
     */
    private int loginType = 1;

    private PercentFrameLayout activityMainRootLayout;
    private RecyclerView rvUser;
    private UserAdapter userAdapter;
    private EditText etUser;
    private TextView tvSearch;
    private LinearLayout layoutAddUser;
    private LinearLayout llLifeLayout;
    private Button btAction;
    private LinearLayout layoutDelete;

    private LinearLayout layoutEdit;
    private LinearLayout llScoreLayout;
    private Button btContinue;
    /**
     * Static, so it outlives this fragment and is shared by every instance. Each button handler
     * overwrites it with the selected patient before navigating, and the add-user capture callback
     * passes whatever it holds at that moment, which can be null.
     */
    public static UserEntity editTempUser;
    private DaoSession daoSession;
    private UserEntityDao userEntityDao;
    private MagnetismPlanEntityDao magnetismPlanEntityDao;
    /**
     * Static bitmap that onDestroyView recycles and clears when it is set.
     */
    public static Bitmap mBitmap;
    /**
     * Filter for every patient query; it stays empty until onLazyInitView reads the cached login
     * data.
     */
    private String nowLoginPhone = "";
    private LinearLayout llBt1;
    private LinearLayout llBt2;
    private LinearLayout llBt3;
    private LinearLayout llBt4;
    private LinearLayout llBt5;
    private LinearLayout layoutScanAdd;
    private LinearLayout llBack;

    /**
     * Keeps the login mode in the fragment arguments, so it is restored with the fragment instead
     * of being lost on recreation.
     */
    public static MagnetismUserFragment newInstance(int type) {
        MagnetismUserFragment fragment = new MagnetismUserFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LOGIN_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments loginType keeps its default of 1. With a bundle that lacks the key,
        // getInt returns 0, which falls into the "any other value" case.
        Bundle arguments = getArguments();
        if (arguments != null) {
            loginType = arguments.getInt(ARG_LOGIN_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run here, because onLazyInitView uses these view fields later.
        View view = inflater.inflate(R.layout.fragment_magnetism_user, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Paired with the unregister in onDestroyView; the two onMessageEvent methods only receive
        // events while registered.
        EventBus.getDefault().register(this);
        ((ISupportActivity) _mActivity).setFragmentAnimator(new DefaultNoAnimator());
        userAdapter = new UserAdapter(getContext());
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 5);
        rvUser.setLayoutManager(layoutManager);
        rvUser.setAdapter(userAdapter);
        // The DAOs must be assigned before initData and the search handlers run their queries.
        daoSession = DBManager.getInstance(getContext()).getReadDaoSession();
        userEntityDao = daoSession.getUserEntityDao();
        magnetismPlanEntityDao = daoSession.getMagnetismPlanEntityDao();
        SpannableString spannableString = new SpannableString(getString(R.string.enter_mobile_phone_number_or_name));
        // The true flag makes 12 a dip size, so the hint text scales with screen density rather
        // than with the input's own font size.
        spannableString.setSpan(new AbsoluteSizeSpan(12, true), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        etUser.setHint(spannableString);
        layoutAddUser.setOnClickListener(this);
        llBack.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
        layoutScanAdd.setOnClickListener(this);
        llBt1.setOnClickListener(this);
        llBt2.setOnClickListener(this);
        llBt3.setOnClickListener(this);
        llBt4.setOnClickListener(this);
        llBt5.setOnClickListener(this);
        userAdapter.setOnItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view, RecyclerView.ViewHolder holder) {
                // A null entry at the tapped position is ignored, so no menu update happens.
                UserEntity data = userAdapter.getData(position);
                if (data == null) {
                    return;
                }
                changeMenuData(data);
            }
        });

        etUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action is consumed (returns true); other actions
                // return false so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchTxt = etUser.getText().toString();
                    if (searchTxt == null || searchTxt.equals("")) {
                        List<UserEntity> list = new ArrayList<>();
                        // An empty search shows all patients of the current operator, the same
                        // list initData builds.
                        if (loginType == 2) {
                            list.addAll(userEntityDao.queryBuilder().where(UserEntityDao.Properties.LoginPhone.eq(nowLoginPhone)).orderDesc(UserEntityDao.Properties.CreateTime).list());
                        }
                        userAdapter.setDatas(list);
                    } else {
                        List<UserEntity> list = new ArrayList<>();
                        if (loginType == 2) {
                            // greenDAO ANDs the whereOr group with the where clause, so this reads
                            // LoginPhone = nowLoginPhone AND (Phone LIKE %text% OR Name LIKE
                            // %text%). For example "13" matches any of this operator's patients
                            // whose phone or name contains "13".
                            list.addAll(userEntityDao.queryBuilder().where(UserEntityDao.Properties.LoginPhone.eq(nowLoginPhone)).whereOr(UserEntityDao.Properties.Phone.like("%" + searchTxt + "%"), UserEntityDao.Properties.Name.like("%" + searchTxt + "%")).orderDesc(UserEntityDao.Properties.CreateTime).list());
                        }
                        userAdapter.setDatas(list);
                    }

                    defaultMenuData();
                    return true;
                }
                return false;
            }
        });
        // If the cached login data is missing or unparsable, the exception is swallowed and
        // nowLoginPhone stays empty. The queries then find no patients.
        try {
            nowLoginPhone = JSON.parseObject(NDCacheToolKit.getInstance(getContext()).getNowLoginUserData(), UserBean.class).getMobile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Must come after nowLoginPhone is read, since the query filters on it.
        initData();
    }

    /**
     * Only the views used by the handlers are looked up here; fields not assigned stay null.
     */
    private void initView(View view) {
        etUser = view.findViewById(R.id.et_input_search);
        rvUser = view.findViewById(R.id.rv_user);
        layoutAddUser = view.findViewById(R.id.layout_add_user);
        llBack = view.findViewById(R.id.ll_back);
        tvSearch = view.findViewById(R.id.tv_search);
        activityMainRootLayout = view.findViewById(R.id.activity_main_rootLayout);
        layoutScanAdd = view.findViewById(R.id.layout_scan_add);
        llBt1 = view.findViewById(R.id.ll_bt1);
        llBt2 = view.findViewById(R.id.ll_bt2);
        llBt3 = view.findViewById(R.id.ll_bt3);
        llBt4 = view.findViewById(R.id.ll_bt4);
        llBt5 = view.findViewById(R.id.ll_bt5);
    }

    private void changeMenuData(UserEntity data) {
    }

    private void defaultMenuData() {

    }

    /**
     * Builds an in-memory entry, not a database row, whose id is -1. The button handlers test for
     * that id and return without navigating.
     */
    private UserEntity getExperienceUser() {
        UserEntity userEntity = new UserEntity();
        userEntity.setId(-1L);
        userEntity.setPhone("10000000000");
        userEntity.setName(getString(R.string.experience_and_evaluation));
        userEntity.setRemark(getString(R.string.after_sales_service));
        userEntity.setAge(0);
        userEntity.setSex(3);
        userEntity.setHealthDetails("-");
        userEntity.setDeliverySituation("-");
        return userEntity;
    }

    /**
     * Replaces the adapter data with a fresh query result. For a loginType other than 2 it passes
     * an empty list, which clears the grid.
     */
    private void initData() {
        List<UserEntity> list = new ArrayList<>();

        if (loginType == 2) {
            list.addAll(userEntityDao.queryBuilder().where(UserEntityDao.Properties.LoginPhone.eq(nowLoginPhone)).orderDesc(UserEntityDao.Properties.CreateTime).list());
        }

        userAdapter.setDatas(list);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateUserDataEvent event) {
        initData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateCurrentUserEvent event) {
        // Reloads first, then scans the new list for the first selected entry. A real patient goes
        // to changeMenuData; the -1 entry only stops the scan.
        initData();
        List<UserEntity> datas = userAdapter.getDatas();
        for (UserEntity data : datas) {
            if (data.isSelect()) {
                if (!data.getId().equals(-1L)) {
                    changeMenuData(data);
                }
                break;
            }
        }
    }

    /**
     * Only the first selected entry is used. If none is selected, the loop ends without a return
     * and the message below is shown.
     */
    private void OnNext() {
        List<UserEntity> datas = userAdapter.getDatas();
        for (UserEntity data : datas) {
            if (data.isSelect()) {
                editTempUser = data;
                UseUserBean useUserBean = new UseUserBean();
                useUserBean.setId(editTempUser.getId());
                useUserBean.setName(editTempUser.getName());
                useUserBean.setSelect(true);
                List<UseUserBean> list = new ArrayList<>();
                list.add(useUserBean);
                // The cache gets a one-element JSON array marking this patient as selected; it is
                // written before the home screen starts.
                NDCacheToolKit.getInstance(getContext()).setSelectUserData(JSON.toJSONString(list));
                SerializableMap serializableMap = new SerializableMap();
                Map<String, Object> map = new HashMap<>();

                map.put("EditUser", editTempUser);
                serializableMap.setMap(map);
                // SINGLETASK makes the fragment library reuse an existing MagnetismHomeFragment on
                // the stack instead of adding a second one.
                start(MagnetismHomeFragment.newInstance(serializableMap), SupportFragment.SINGLETASK);
                return;
            }
        }
        MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.select_at_least_one_user));
    }

    @Override
    public void onClick(View view) {
        // Two switches run in sequence on every click. The ids in the first are disjoint from
        // ll_bt1 to ll_bt5, so each click matches at most one case across both switches.
        switch (view.getId()) {
            case R.id.layout_add_user: {
                // Adding patients needs loginType other than 1.
                if (loginType == 1) {
                    MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.unable_to_add_without_permission));
                    return;
                }
                // Captures the current window asynchronously; EditUserFragment is started only
                // inside the callback, with OperateType 1 and the screenshot bitmap in the map.
                Instacapture.INSTANCE.capture(getActivity(), new SimpleScreenCapturingListener() {
                    @Override
                    public void onCaptureComplete(Bitmap bitmap) {
                        SerializableMap serializableMap = new SerializableMap();
                        Map<String, Object> map = new HashMap<>();
                        map.put("OperateType", 1);
                        map.put("Bitmap", bitmap);
                        // The value stored here is editTempUser at the moment the capture
                        // finishes, not a freshly selected patient.
                        map.put("EditUser", editTempUser);
                        serializableMap.setMap(map);
                        start(EditUserFragment.newInstance(serializableMap), SupportFragment.SINGLETASK);
                    }
                }, getActivity().getWindow().getDecorView());
                break;
            }
            case R.id.layout_scan_add:
                MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.no_scanning_device_detected));
                break;
            case R.id.ll_back:
                _mActivity.onBackPressed();
                break;
            case R.id.tv_search: {
                String searchTxt = etUser.getText().toString();
                if (searchTxt == null || searchTxt.equals("")) {
                    List<UserEntity> list = new ArrayList<>();
                    if (loginType == 2) {
                        list.addAll(userEntityDao.queryBuilder().where(UserEntityDao.Properties.LoginPhone.eq(nowLoginPhone)).orderDesc(UserEntityDao.Properties.CreateTime).list());
                    }
                    userAdapter.setDatas(list);
                } else {
                    List<UserEntity> list = new ArrayList<>();
                    if (loginType == 2) {
                        // Same queries as the keyboard search action in onLazyInitView, so a
                        // change to one needs the same change in the other.
                        list.addAll(userEntityDao.queryBuilder().where(UserEntityDao.Properties.LoginPhone.eq(nowLoginPhone)).whereOr(UserEntityDao.Properties.Phone.like("%" + searchTxt + "%"), UserEntityDao.Properties.Name.like("%" + searchTxt + "%")).orderDesc(UserEntityDao.Properties.CreateTime).list());
                    }
                    userAdapter.setDatas(list);
                }
                defaultMenuData();
            }
        }
        // Action buttons: each one needs a selected, non-experience patient and starts a different
        // screen with it.
        switch (view.getId()) {
            case R.id.ll_bt1:
                if (loginType == 1) {
                    MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.experience_mode_cannot_view_my_courses));
                    return;
                }
                if (loginType == 2) {
                    OnNext();
                }
                break;
            case R.id.ll_bt5:
                // Unlike buttons 1 to 4, this case has no loginType check. It still only finds
                // patients when loginType is 2, because otherwise the list is empty.
                List<UserEntity> datas = userAdapter.getDatas();
                for (UserEntity data : datas) {
                    if (data.isSelect()) {
                        // The -1 experience entry returns silently, without the "select user
                        // first" message.
                        if (data.getId().equals(-1L)) {
                            return;
                        }
                        editTempUser = data;
                        try {
                            SerializableMap serializableMap = new SerializableMap();
                            Map<String, Object> map = new HashMap<>();
                            map.put("EditUser", editTempUser);
                            serializableMap.setMap(map);
                            start(ModuleSelectionMagnetismFragment.newInstance(serializableMap), SupportFragment.SINGLETASK);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                // Reached when no entry is selected, or when starting the fragment threw and the
                // loop was left by the break.
                MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.select_user_first));
                break;
            case R.id.ll_bt2:
                if (loginType == 1) {
                    MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.experience_mode_cannot_view_my_courses));
                    return;
                }
                if (loginType == 2) {
                    List<UserEntity> datas1 = userAdapter.getDatas();
                    for (UserEntity data : datas1) {
                        if (data.isSelect()) {
                            if (data.getId().equals(-1L)) {
                                return;
                            }
                            editTempUser = data;
                            try {
                                // The return right after this call leaves before the screenshot
                                // exists; TreatmentProgressFragment2 starts later from the
                                // callback, with the patient and the bitmap.
                                Instacapture.INSTANCE.capture(getActivity(), new SimpleScreenCapturingListener() {
                                    @Override
                                    public void onCaptureComplete(Bitmap bitmap) {
                                        SerializableMap serializableMap = new SerializableMap();
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("EditUser", editTempUser);
                                        map.put("Bitmap", bitmap);
                                        serializableMap.setMap(map);
                                        start(TreatmentProgressFragment2.newInstance(serializableMap), SupportFragment.SINGLETASK);
                                    }
                                }, getActivity().getWindow().getDecorView());
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                    MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.select_user_first));
                }
                break;
            case R.id.ll_bt3:
                if (loginType == 1) {
                    MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.experience_mode_cannot_view_my_courses));
                    return;
                }
                if (loginType == 2) {
                    List<UserEntity> datas1 = userAdapter.getDatas();
                    for (UserEntity data : datas1) {
                        if (data.isSelect()) {
                            if (data.getId().equals(-1L)) {
                                return;
                            }
                            editTempUser = data;
                            try {
                                // Sum completed and planned sessions over all plans of the user
                                List<MagnetismPlanEntity> list = magnetismPlanEntityDao.queryBuilder().where(MagnetismPlanEntityDao.Properties.UserId.eq(editTempUser.getId())).list();
                                // Example: plans with cure/treat counts 3/10 and 10/10 give
                                // cureTotal 13 and treatTotal 20. Since 13 < 20, the run screen
                                // starts.
                                int cureTotal = 0;
                                int treatTotal = 0;
                                for (MagnetismPlanEntity entity : list) {
                                    cureTotal += entity.getCureCount();
                                    treatTotal += entity.getTreatCount();
                                }

                                // A total of zero means the patient has no plans, or only plans
                                // with a zero treat count.
                                if (treatTotal == 0) {
                                    MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.you_have_not_made_a_training_plan_yet));
                                    return;
                                }
                                // Training continues only while completed sessions are fewer than
                                // planned ones. At 20/20 the program counts as complete and only a
                                // message is shown.
                                if (cureTotal < treatTotal) {
                                    SerializableMap serializableMap = new SerializableMap();
                                    Map<String, Object> map = new HashMap<>();
                                    // This map uses the keys Type and UserEntity rather than
                                    // EditUser, matching what MagnetismRunFragment2 is given here.
                                    map.put("Type", 2);
                                    map.put("UserEntity", editTempUser);
                                    serializableMap.setMap(map);
                                    start(MagnetismRunFragment2.newInstance(serializableMap), SupportFragment.SINGLETASK);
                                } else {
                                    MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.your_customized_training_program_is_complete));
                                }
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                    MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.select_user_first));
                }
                break;
            case R.id.ll_bt4:
                if (loginType == 1) {
                    MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.experience_mode_cannot_view_my_courses));
                    return;
                }
                if (loginType == 2) {
                    List<UserEntity> datas1 = userAdapter.getDatas();
                    for (UserEntity data : datas1) {
                        if (data.isSelect()) {
                            if (data.getId().equals(-1L)) {
                                return;
                            }
                            editTempUser = data;
                            try {
                                SerializableMap serializableMap = new SerializableMap();
                                Map<String, Object> map = new HashMap<>();
                                map.put("EditUser", editTempUser);
                                serializableMap.setMap(map);
                                // Starts the formal module selection, while button 5 starts
                                // ModuleSelectionMagnetismFragment with the same map.
                                start(ModuleSelectionMagnetismFormalFragment.newInstance(serializableMap), SupportFragment.SINGLETASK);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                    MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.select_user_first));
                }

                break;
        }
    }

    private void showDeleteDialog(UserEntity userEntity) {
        DeleteDialog deleteDialog = new DeleteDialog(getContext());
        // The title fills the patient's name into the confirm_delete_tip format string, so that
        // resource must contain one string placeholder.
        deleteDialog.setsTitle(String.format(getString(R.string.confirm_delete_tip), userEntity.getName())).setsMessage(getString(R.string.delete_user_data_tip)).setsCancel("cancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
            }
        }).setsConfirm("sure", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the user row is deleted here; plan rows for that patient are not touched in
                // this method. initData then reloads so the entry disappears from the grid.
                userEntityDao.delete(userEntity);
                deleteDialog.dismiss();
                MyApp.ShowMsg(1, getContext(), activityMainRootLayout, getString(R.string.successfully_deleted));
                initData();
            }
        }).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register in onLazyInitView, so this fragment stops getting events once its
        // view is gone.
        EventBus.getDefault().unregister(this);
        // The isRecycled check stops a second recycle of the shared static bitmap, and nulling it
        // lets later code see that it is gone.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        // Only a request to the garbage collector; the runtime decides whether and when to
        // collect.
        System.gc();
    }
}
