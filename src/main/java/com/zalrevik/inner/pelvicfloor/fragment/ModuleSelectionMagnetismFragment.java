/*
 * Lets the user build an ordered list of training modes and hand it to a run screen. The mode
 * sources sit on two pager pages switched by tabs. The first page shows fixed modes parsed from a
 * JSON asset chosen by language. The second shows custom modes saved in the database for the
 * logged-in phone number, plus a trailing "add" tile. Tapping a mode on either page appends it to
 * the static selectModuleList, shown in a vertical list where a tap removes the entry. onCreate
 * reads the user, onCreateView builds the views, and onLazyInitView opens the DAO and then fills
 * the adapters in a fixed order. EventBus events reload the custom list.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.alibaba.fastjson.JSON;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.MagnetismCustomAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.ModuleSelectionAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.OnItemClickListener;
import com.zalrevik.inner.pelvicfloor.adapter.OnItemLongClickListener;
import com.zalrevik.inner.pelvicfloor.adapter.SelectModuleAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseBackFragment;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBeanWrapper;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
import com.zalrevik.inner.pelvicfloor.bean.UserBean;
import com.zalrevik.inner.pelvicfloor.decor.ItemOffsetDecoration;
import com.zalrevik.inner.pelvicfloor.dialog.DeleteDialog;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateModuleDataEvent;
import com.zalrevik.inner.pelvicfloor.event.UpdateUserDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismCustomEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;
import com.zalrevik.inner.pelvicfloor.wiget.NoScrollViewPager;
import com.hjq.language.MultiLanguages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ModuleSelectionMagnetismFragment extends BaseBackFragment implements View.OnClickListener {
    private PercentFrameLayout rootLayout;
    private LinearLayout llBack;

    private RecyclerView mRVModule;
    private RecyclerView mRVPlan;
    private RecyclerView mRVSelectModule;

    /**
     * Static, so it is shared by every instance of this fragment and outlives any one of them. It
     * is cleared in onLazyInitView and again in initListData, and OnAction puts this same list
     * object into the map for the run fragment.
     */
    public static List<ModuleBean> selectModuleList = new ArrayList<>();

    private ModuleSelectionAdapter moduleAdapter;
    private SelectModuleAdapter selectModuleAdapter;
    private MagnetismCustomAdapter magnetismCustomAdapter;


    private TextView tvRegularModule;
    private TextView tvCustomModule;
    private Button btAction;

    private NoScrollViewPager viewPager;
    /**
     * Holds the two pager pages in a fixed order: index 0 is the fixed-mode grid and index 1 the
     * custom-mode grid. This order must match titles and the setCurrentItem(0/1) calls in onClick.
     */
    private List<View> views = new ArrayList<>();
    String[] titles;

    /**
     * Read from the "EditUser" argument and stays null if there are no arguments or no map. It is
     * passed on as "User" to the create screen and as "UserEntity" to the run screen.
     */
    private UserEntity tempUser;
    private DaoSession daoSession;
    private MagnetismCustomEntityDao magnetismCustomEntityDao;
    /**
     * Holds the custom modes for the logged-in phone, newest CreateDate first, followed by one
     * placeholder with dataType 2. Adapter positions index straight into this list, because the
     * same list is handed to magnetismCustomAdapter.
     */
    private List<MagnetismCustomEntity> mMagnetismCustomEntityList;

    /**
     * The map is stored under SerializableMap.MAP_KEY. onCreate expects it to carry a UserEntity
     * under the key "EditUser".
     */
    public static ModuleSelectionMagnetismFragment newInstance(SerializableMap map) {
        ModuleSelectionMagnetismFragment fragment = new ModuleSelectionMagnetismFragment();
        Bundle args = new Bundle();
        args.putSerializable(SerializableMap.MAP_KEY, map);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (null != args) {
            SerializableMap map = (SerializableMap) args.getSerializable(SerializableMap.MAP_KEY);
            if (null != map) {
                tempUser = (UserEntity) map.getMap().get("EditUser");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_module_selection, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        rootLayout = view.findViewById(R.id.activity_main_rootLayout);
        mRVSelectModule = view.findViewById(R.id.rv_select_module);

        viewPager = view.findViewById(R.id.viewPager);
        tvRegularModule = view.findViewById(R.id.tv_regular_module);
        tvCustomModule = view.findViewById(R.id.tv_custom_module);
        btAction = view.findViewById(R.id.bt_action);
        llBack = view.findViewById(R.id.ll_back);
        // Page changes are driven by the tab handlers in onClick, which call setCurrentItem.
        viewPager.setNoScroll(true);
        titles = new String[]{getString(R.string.fixed_mode), getString(R.string.custom_mode)};
        // Both page views are inflated without a parent. MyAdapter.instantiateItem attaches them
        // to the pager container later.
        View moduleView = getLayoutInflater().inflate(R.layout.layout_view_module, null);
        View planView = getLayoutInflater().inflate(R.layout.layout_view_plan, null);

        mRVModule = moduleView.findViewById(R.id.rv_module);
        mRVPlan = planView.findViewById(R.id.rv_plan);

        views.add(moduleView);
        views.add(planView);

        // The starting tab styling marks the regular tab as selected, which matches page 0 showing
        // by default. The colours mirror the tv_regular_module branch of onClick.
        tvRegularModule.setTextColor(Color.parseColor("#64D0A2"));
        tvCustomModule.setTextColor(Color.parseColor("#EEF6FA"));
        tvRegularModule.setBackgroundResource(R.drawable.gradient_radius2dp_64d0a2);
        tvCustomModule.setBackgroundResource(R.drawable.gradient17ffffffff_stroke66ffffff);
        tvRegularModule.setOnClickListener(this);
        tvCustomModule.setOnClickListener(this);
        btAction.setOnClickListener(this);
        llBack.setOnClickListener(this);

    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // This registration is undone in onDestroyView. Until then both onMessageEvent overloads
        // receive events on the main thread.
        EventBus.getDefault().register(this);
        // The static selection may still hold entries from an earlier instance, so it is emptied
        // before any adapter shows it.
        selectModuleList.clear();
        daoSession = DBManager.getInstance(getContext()).getReadDaoSession();
        magnetismCustomEntityDao = daoSession.getMagnetismCustomEntityDao();
        // initData must run first because it creates magnetismCustomAdapter, which initCustomData
        // calls setDatas on. With the order reversed, that field would still be null.
        initData();
        initCustomData();
    }

    //更新自定义数据
    private void initCustomData() {
        // The cached login user JSON supplies the mobile number. Custom rows are stored per
        // LoginPhone, so this is the filter key.
        String loginUserData = NDCacheToolKit.getInstance(_mActivity).getNowLoginUserData();
        UserBean userBean = JSON.parseObject(loginUserData, UserBean.class);
        String loginPhone = userBean.getMobile();
        mMagnetismCustomEntityList = magnetismCustomEntityDao.queryBuilder()
                .where(MagnetismCustomEntityDao.Properties.LoginPhone.eq(loginPhone))
                .orderDesc(MagnetismCustomEntityDao.Properties.CreateDate).list();
        // Appends the "add" tile last. For example, 3 saved modes give a list of size 4, and
        // position 3 is the tile whose dataType of 2 makes the click handler open the create
        // screen.
        MagnetismCustomEntity customEntity = new MagnetismCustomEntity();
        customEntity.setName(getString(R.string.add_mode));
        customEntity.setDataType(2);
        mMagnetismCustomEntityList.add(customEntity);
        magnetismCustomAdapter.setDatas(mMagnetismCustomEntityList);
    }

    /**
     * Builds the three lists: the fixed-mode grid (only if the asset parsed), the selection list
     * and the custom grid. It also wires their click handlers, which all append to or remove from
     * selectModuleList and then push it back with setDatas.
     */
    private void initData() {
        ModuleBeanWrapper moduleBeanWrapper = initListData();
        if (null != moduleBeanWrapper) {
            moduleAdapter = new ModuleSelectionAdapter(getContext(),moduleBeanWrapper);
            moduleAdapter.setOnItemClickListener(new ModuleSelectionAdapter.OnItemClickListener() {
                @Override
                public void onClick(View view, ModuleBean bean) {
                    // Adds a clone instead of the adapter's own bean. Tapping the same module
                    // twice gives two entries.
                    selectModuleList.add(bean.clone());
                    selectModuleAdapter.setDatas(selectModuleList);
                }
            });
            // Uses 5 columns. With the lookup below, a header followed by 7 type-1 items lays out
            // as a full-width header row, a row of 5 and a row of 2.
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(),5,GridLayoutManager.VERTICAL,false);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int viewType = moduleAdapter.getItemViewType(position);
                    // every item that is not of view type 1 takes the full row
                    if (viewType != 1){
                        return 5;
                    }else {
                        return 1;
                    }
                }
            });
            mRVModule.setAdapter(moduleAdapter);
            mRVModule.setLayoutManager(layoutManager);
            // getDimension returns pixels as a float, and the cast truncates it for the offset
            // decoration.
            float dimens  = getResources().getDimension(R.dimen.space);
            mRVModule.addItemDecoration(new ItemOffsetDecoration((int)dimens));

        }
        // The pager adapter is set even when the asset failed to load. In that case page 0 shows a
        // grid with no adapter.
        viewPager.setAdapter(new MyAdapter());


        // The module click listener above reads this field only at click time, so creating the
        // adapter here, after the listener is set, is still in time.
        selectModuleAdapter = new SelectModuleAdapter(getContext());
        mRVSelectModule.setLayoutManager(new LinearLayoutManager(getContext()));
        mRVSelectModule.setAdapter(selectModuleAdapter);


        magnetismCustomAdapter = new MagnetismCustomAdapter(getContext());
        // Custom modes lay out 4 per row, and the trailing "add" tile takes the next free cell.
        mRVPlan.setLayoutManager(new GridLayoutManager(getContext(), 4));
        mRVPlan.setAdapter(magnetismCustomAdapter);

        selectModuleAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view, RecyclerView.ViewHolder viewHolder) {
                // Guards against a position that no longer exists. remove(position) shifts every
                // later entry up by one, and setDatas then rebinds the whole list.
                if (position<selectModuleList.size()){
                    selectModuleList.remove(position);
                    selectModuleAdapter.setDatas(selectModuleList);
                }
            }
        });

        magnetismCustomAdapter.setOnItemClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemClick(int position, View view, RecyclerView.ViewHolder viewHolder) {
                if (position < mMagnetismCustomEntityList.size()) {
                    MagnetismCustomEntity customEntity = mMagnetismCustomEntityList.get(position);
                    // The placeholder (dataType 2) opens the create screen. A CustomId of 0L tells
                    // it to make a new mode rather than edit a saved one.
                    if (null != customEntity.getDataType() && customEntity.getDataType() == 2) {
                        SerializableMap map = new SerializableMap();
                        Map<String, Object> params = new HashMap<>();
                        params.put("User", tempUser);
                        params.put("CustomId", 0L);
                        map.setMap(params);
                        start(CreateCustomFragment2.newInstance(map), SINGLETASK);
                    } else {
                        // Saved rows with a nonzero id are appended as ModuleBeans with modeType
                        // 1. They carry only the custom id and name, and a new bean is made on
                        // every tap, so repeats are allowed.
                        if (customEntity.getId() != 0L) {
                            ModuleBean bean = new ModuleBean();
                            bean.setModeType(1);
                            bean.setMagnetismCustomId(customEntity.getId());
                            bean.setName(customEntity.getName());
                            selectModuleList.add(bean);
                            selectModuleAdapter.setDatas(selectModuleList);
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(int position, View view, RecyclerView.ViewHolder viewHolder) {
                if (position < mMagnetismCustomEntityList.size()) {
                    MagnetismCustomEntity customEntity = mMagnetismCustomEntityList.get(position);
                    // Only rows with a null or 1 dataType can be deleted, so the "add" placeholder
                    // is excluded.
                    if (null == customEntity.getDataType() || customEntity.getDataType() == 1) {
                        showDeleteDialog(customEntity);
                    }
                }
            }

            @Override
            public void onItemEditClick(int position, View view, RecyclerView.ViewHolder viewHolder) {
                // The edit icon opens a small edit/delete popup anchored to the tapped view.
                showPopWindows(position, view);
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateUserDataEvent event) {
        // A user data change reloads the custom list, since its rows are filtered by the logged-in
        // phone.
        initCustomData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateModuleDataEvent event) {
        // Repeats initCustomData's reload, but checks the query result for null before appending
        // the "add" placeholder.
        String loginUserData = NDCacheToolKit.getInstance(_mActivity).getNowLoginUserData();
        UserBean userBean = JSON.parseObject(loginUserData, UserBean.class);
        String loginPhone = userBean.getMobile();
        mMagnetismCustomEntityList = magnetismCustomEntityDao.queryBuilder()
                .where(MagnetismCustomEntityDao.Properties.LoginPhone.eq(loginPhone))
                .orderDesc(MagnetismCustomEntityDao.Properties.CreateDate).list();
        if (null == mMagnetismCustomEntityList) {
            mMagnetismCustomEntityList = new ArrayList<>();
        }
        MagnetismCustomEntity customEntity = new MagnetismCustomEntity();
        customEntity.setName(getString(R.string.add_mode));
        customEntity.setDataType(2);
        mMagnetismCustomEntityList.add(customEntity);
        magnetismCustomAdapter.setDatas(mMagnetismCustomEntityList);
    }

    /**
     * The position is captured when the popup opens. Both handlers check it again against the
     * current list size, because a reload may have replaced mMagnetismCustomEntityList in the
     * meantime.
     */
    private void showPopWindows(final int position, View view) {
        View contentView = LayoutInflater.from(_mActivity).inflate(R.layout.window_item, null);
        // A focusable popup with a background drawable closes when the user touches outside it.
        // The transparent drawable gives that behaviour without a visible frame.
        final PopupWindow mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopWindow.setWidth(100);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Places the popup's top-left at the anchor's right edge, level with its top. For example,
        // an anchor at x=200 that is 80 wide puts the popup at x=280.
        mPopWindow.showAtLocation(view, Gravity.NO_GRAVITY, (location[0] + view.getWidth()), location[1]);
        mPopWindow.update();
        contentView.findViewById(R.id.tv_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position < mMagnetismCustomEntityList.size()) {
                    MagnetismCustomEntity customEntity = mMagnetismCustomEntityList.get(position);
                    if (null == customEntity.getDataType() || customEntity.getDataType() == 1) {
                        SerializableMap map = new SerializableMap();
                        Map<String, Object> params = new HashMap<>();
                        params.put("User", tempUser);
                        // Unlike the "add" tile, editing passes the row's real id as CustomId so
                        // the create screen loads that mode.
                        params.put("CustomId", customEntity.getId());
                        map.setMap(params);
                        start(CreateCustomFragment2.newInstance(map), SINGLETASK);
                    }

                }
                // The popup closes after every tap, even when the position check fails.
                if (mPopWindow != null) {
                    mPopWindow.dismiss();
                }
            }
        });
        contentView.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position < mMagnetismCustomEntityList.size()) {
                    MagnetismCustomEntity customEntity = mMagnetismCustomEntityList.get(position);
                    if (null == customEntity.getDataType() || customEntity.getDataType() == 1) {
                        showDeleteDialog(customEntity);
                    }
                }

                if (mPopWindow != null) {
                    mPopWindow.dismiss();
                }
            }
        });
    }

    /**
     * The confirm button deletes the row, rebuilds the custom list through initCustomData (which
     * shifts later positions), closes the dialog and shows a success message. Cancel only closes
     * the dialog.
     */
    private void showDeleteDialog(MagnetismCustomEntity customEntity) {
        DeleteDialog deleteDialog = new DeleteDialog(getContext());
        // The confirm_delete_tip string is used as a format pattern, with the mode's name as its
        // argument.
        deleteDialog.setsTitle(String.format(getString(R.string.confirm_delete_tip), customEntity.getName()))
                .setsMessage(getString(R.string.delete_mode_data_tip))
                .setsCancel("cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteDialog.dismiss();
                    }
                })
                .setsConfirm("sure", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        magnetismCustomEntityDao.delete(customEntity);
                        initCustomData();
                        deleteDialog.dismiss();
                        MyApp.ShowMsg(1, getContext(), rootLayout, getString(R.string.successfully_deleted));
                    }
                }).show();
    }


    /**
     * Serves the two prebuilt page views by index. Each view is its own key, so isViewFromObject
     * compares by identity, and destroyItem detaches the same view that instantiateItem attached.
     */
    class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * The module asset is chosen by app language code: zh, ar, or else en. Lines are joined without
     * separators, which doesn't matter for whitespace between JSON tokens.
     */
    private ModuleBeanWrapper initListData() {
        StringBuilder sb = new StringBuilder();
        try {
            // Clearing here as well means the call from initData empties the selection a second
            // time after onLazyInitView.
            selectModuleList.clear();
            String language = MultiLanguages.getAppLanguage().getLanguage();
            InputStream in = null;
            if (language.equals("zh")) {
                in = getContext().getAssets().open("module_backups.json");
            } else if (language.equals("ar")) {
                in = getContext().getAssets().open("module_arab.json");
            } else {
                // Any other language reads the English file.
                in = getContext().getAssets().open("module_en.json");
            }
            // try-with-resources closes the reader, and with it the asset stream, once every line
            // has been appended.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }
            // Returns null when an IOException occurs, and initData then skips building the
            // fixed-mode grid.
            return JSON.parseObject(sb.toString(), ModuleBeanWrapper.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. The two tab branches set the pager page and swap the text colours
        // and backgrounds so the chosen tab gets the selected style.
        switch (view.getId()) {
            case R.id.bt_action: {
                OnAction();
                break;
            }
            case R.id.ll_back: {
                _mActivity.onBackPressed();
                break;
            }
            case R.id.tv_custom_module: {//切换到自定义
                // Page 1 is the custom-mode grid, added second to views in initView.
                viewPager.setCurrentItem(1);
                tvRegularModule.setTextColor(Color.parseColor("#EEF6FA"));
                tvCustomModule.setTextColor(Color.parseColor("#64D0A2"));
                tvRegularModule.setBackgroundResource(R.drawable.gradient17ffffffff_stroke66ffffff);
                tvCustomModule.setBackgroundResource(R.drawable.gradient_radius2dp_64d0a2);
                break;
            }
            case R.id.tv_regular_module: {//切换到常规
                viewPager.setCurrentItem(0);
                tvRegularModule.setTextColor(Color.parseColor("#64D0A2"));
                tvCustomModule.setTextColor(Color.parseColor("#EEF6FA"));
                tvRegularModule.setBackgroundResource(R.drawable.gradient_radius2dp_64d0a2);
                tvCustomModule.setBackgroundResource(R.drawable.gradient17ffffffff_stroke66ffffff);
                break;
            }
        }
    }

    private void OnAction() {
        // An empty selection only shows a warning and stops here, so the run screen never starts
        // with nothing to run.
        if (selectModuleList.size() == 0) {
            MyApp.ShowMsg(0, getContext(), rootLayout, getString(R.string.select_at_least_one_mode));
            return;
        }
        // Shows a loading message, then passes Type 3, the user and the selection list to the run
        // fragment through startWithPop.
        MyApp.ShowMsg(4, getContext(), getString(R.string.loading));
        SerializableMap map = new SerializableMap();
        Map<String, Object> params = new HashMap<>();
        params.put("Type", 3);
        params.put("UserEntity", tempUser);
        params.put("SelectModuleList", selectModuleList);
        map.setMap(params);
        startWithPop(MagnetismRunFragment2.newInstance(map));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onLazyInitView, so events stop arriving once this view is
        // gone.
        EventBus.getDefault().unregister(this);
    }

}
