/*
 * Lets the user build an ordered list of stored modes and plans to run, for the devices chosen on
 * an earlier screen. A side list shows the picks, and a pager shows two five-column grids grouped
 * under project headers. onCreate copies the chosen devices into the static deviceIdList;
 * onCreateDelay then inflates the pages, wires the clicks and loads both grids from the read
 * DaoSession. Tapping a grid entry appends it to the static selectModuleList and refreshes the
 * side list, and tapping a side entry removes it. An UpdateModuleDataEvent reloads both grids, and
 * OnAction opens ElectricityRunActivity once something is picked.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.ModuleSelectionAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.OnItemClickListener;
import com.zalrevik.inner.pelvicfloor.adapter.PlanSelectionAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.SelectModuleAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity2;
import com.zalrevik.inner.pelvicfloor.bean.DeviceBean;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBeanWrapper;
import com.zalrevik.inner.pelvicfloor.decor.ItemOffsetDecoration;
import com.zalrevik.inner.pelvicfloor.entity.ProjectEntity;
import com.zalrevik.inner.pelvicfloor.entity.ProjectPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.ShockModuleEntity;
import com.zalrevik.inner.pelvicfloor.entity.ShockPlanEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateModuleDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ShockModuleEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ShockPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.wiget.NoScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ModuleSelectionElectricActivity extends BaseActivity2 implements View.OnClickListener {
    private TextView tvModule, tvPlan;
    /**
     * Public and static, so it lives on after this activity finishes and other classes can read it
     * without intent extras. initListData1 clears it on every load. Entries are the grid's own
     * bean objects, so tapping one entry twice adds the same reference twice.
     */
    public static List<ModuleBean> selectModuleList = new ArrayList<>();
    /**
     * Rebuilt on each onCreate from the device-selection screen picked by showType; being static,
     * it holds the last visit's devices until then.
     */
    public static List<DeviceBean> deviceIdList = new ArrayList<>();
    private ModuleSelectionAdapter moduleAdapter;
    private PlanSelectionAdapter planAdapter;
    private SelectModuleAdapter selectModuleAdapter;
    private RecyclerView mRVSelectModule, mRVModule, mRVPlan;
    private PercentFrameLayout rootLayout;
    private NoScrollViewPager viewPager;
    private List<View> views = new ArrayList<>();
    /**
     * Returned by MyAdapter.getPageTitle, so index 0 must stay the mode page and index 1 the plan
     * page, matching the order initViews fills views.
     */
    String[] titles = {"模式", "方案"};
    /**
     * Stays 1 when the launching intent has no "showType" extra.
     */
    private int showType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_selection);
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        if (intent != null){
            showType = intent.getIntExtra("showType", 1);
        }
        // Cleared before addAll because the list is static; without this, devices from an earlier
        // visit would pile up.
        deviceIdList.clear();
        // showType 1 copies from SelectionDeviceElectric1Activity, 2 from
        // SelectionDeviceElectric2Activity, and both 3 and 4 from
        // SelectionDeviceElectric3Activity. Any other value leaves the list empty.
        if (showType == 1){
            deviceIdList.addAll(SelectionDeviceElectric1Activity.deviceIdList);
        }else if (showType == 2){
            deviceIdList.addAll(SelectionDeviceElectric2Activity.deviceIdList);
        }else if (showType == 3 || showType == 4){
            deviceIdList.addAll(SelectionDeviceElectric3Activity.deviceIdList);
        }
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        initViews();
        initListeners();
        initData();
    }

    private void initViews() {
        rootLayout = findViewById(R.id.activity_main_rootLayout);
        tvModule = findViewById(R.id.tv_module);
        tvPlan = findViewById(R.id.tv_plan);
        mRVSelectModule = findViewById(R.id.rv_select_module);
        viewPager = findViewById(R.id.viewPager);
        // Page changes come from the tab clicks in onClick, which call setCurrentItem.
        viewPager.setNoScroll(true);
        // Both pages are inflated once with no parent and kept in views. MyAdapter attaches and
        // detaches these same instances, so each grid keeps its adapter and scroll position across
        // tab switches.
        View moduleView = getLayoutInflater().inflate(R.layout.layout_view_module, null);
        View planView = getLayoutInflater().inflate(R.layout.layout_view_plan, null);
        mRVModule = moduleView.findViewById(R.id.rv_module);
        mRVPlan = planView.findViewById(R.id.rv_plan);
        views.add(moduleView);
        views.add(planView);
    }
    private void initListeners() {
        findViewById(R.id.tv_start).setOnClickListener(this);
        tvModule.setOnClickListener(this);
        tvPlan.setOnClickListener(this);
    }
    private void initData() {
        // Calling initListData1 also empties selectModuleList, so every opening starts with no
        // picks.
        ModuleBeanWrapper moduleBeanWrapper = initListData1();
        if (moduleBeanWrapper != null){
            moduleAdapter = new ModuleSelectionAdapter(this, moduleBeanWrapper);
            moduleAdapter.setOnItemClickListener(new ModuleSelectionAdapter.OnItemClickListener() {
                @Override
                public void onClick(View view, ModuleBean bean) {
                    // The add entry is told apart from real modes only by this display name, which
                    // initListData1 gives to the last item. selectModuleAdapter is assigned
                    // further down in initData, but this listener only runs when an entry is
                    // tapped.
                    if (bean.getName().equals("＋添加模式")){
                        Intent intent = new Intent(ModuleSelectionElectricActivity.this, AddModuleElectricActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }else {
                        selectModuleList.add(bean);
                        selectModuleAdapter.setDatas(selectModuleList);
                    }
                }
            });
            // Five columns. The lookup below gives a header (view type other than 1) all 5 spans,
            // so it gets a row to itself. An item (type 1) takes 1 span, so items fill in five to
            // a row. For example, a header followed by seven items lays out as one header row, a
            // row of 5 items and a row of 2.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5, RecyclerView.VERTICAL, false);
            // 非条目类型的视图占满5列
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = moduleAdapter.getItemViewType(position);
                    if (type != 1) {
                        return 5;
                    } else {
                        return 1;
                    }
                }
            });
            mRVModule.setAdapter(moduleAdapter);
            mRVModule.setLayoutManager(gridLayoutManager);
            // The dimension comes back in pixels as a float and is cut to an int for the
            // decoration's offset.
            float space = getResources().getDimension(R.dimen.space);
            mRVModule.addItemDecoration(new ItemOffsetDecoration((int) space));
        }
        // Loaded the same way as the modes but from the plan tables; a null result leaves the plan
        // page without an adapter.
        ModuleBeanWrapper planBeanWrapper = initListData2();
        if (planBeanWrapper != null){
            planAdapter = new PlanSelectionAdapter(planBeanWrapper);
            planAdapter.setOnItemClickListener(new PlanSelectionAdapter.OnItemClickListener() {
                @Override
                public void onClick(View view, ModuleBean bean) {
                    // Same rule as the mode grid: the name written by initListData2 marks the add
                    // entry, and any other plan is appended to the same shared selection list as
                    // modes.
                    if (bean.getName().equals("＋添加方案")){
                        Intent intent = new Intent(ModuleSelectionElectricActivity.this, AddPlanElectricActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }else {
                        selectModuleList.add(bean);
                        selectModuleAdapter.setDatas(selectModuleList);
                    }
                }
            });
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5, RecyclerView.VERTICAL, false);
            // 非条目类型的视图占满5列
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = planAdapter.getItemViewType(position);
                    if (type != 1) {
                        return 5;
                    } else {
                        return 1;
                    }
                }
            });
            mRVPlan.setAdapter(planAdapter);
            mRVPlan.setLayoutManager(gridLayoutManager);
            float space = getResources().getDimension(R.dimen.space);
            mRVPlan.addItemDecoration(new ItemOffsetDecoration((int) space));
        }
        // Set after both grids have been built. If either load returned null, that page still
        // appears but shows an empty RecyclerView.
        viewPager.setAdapter(new MyAdapter());
        selectModuleAdapter = new SelectModuleAdapter(this);
        mRVSelectModule.setLayoutManager(new LinearLayoutManager(this));
        mRVSelectModule.setAdapter(selectModuleAdapter);
        selectModuleAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view, RecyclerView.ViewHolder viewHolder) {
                // Checked against the list's current size before removing, so a tap on a position
                // the list no longer has does nothing.
                if (position < selectModuleList.size()){
                    selectModuleList.remove(position);
                    selectModuleAdapter.setDatas(selectModuleList);
                }
            }
        });
        // The mode tab starts highlighted because the pager opens on page 0; onClick swaps these
        // two drawables on each tab switch.
        tvModule.setBackgroundResource(R.drawable.gradient_radius2dp_64d0a2);
        tvPlan.setBackgroundResource(R.drawable.gradient17ffffffff_stroke66ffffff);
    }

    /**
     * Turns every project row into a header bean (show type 0) and every module row into an item
     * bean (show type 1). Each item is labelled with its project's name, and one add entry is
     * appended at the end. With projects 1 "A" and 2 "B", and modules m1 (project 1) and m2
     * (project 2), modules = [A, B] and data = [m1 under A, m2 under B, add under B].
     */
    private ModuleBeanWrapper initListData1() {
        try {
            selectModuleList.clear();
            DaoSession readDaoSession = DBManager.getInstance(this).getReadDaoSession();
            ShockModuleEntityDao shockModuleEntityDao = readDaoSession.getShockModuleEntityDao();
            // Both queries have no filter, so every project and every module row is read, in the
            // order the DAO lists them.
            List<ProjectEntity> projectEntities = readDaoSession.getProjectEntityDao().queryBuilder().list();
            List<ShockModuleEntity> shockModuleEntities = shockModuleEntityDao.queryBuilder().list();

            List<ModuleBean> modules = new ArrayList<>();

            List<ModuleBean> data = new ArrayList<>();
            // Maps each project id to its name so module rows can be labelled by their project
            // below.
            Map<Object, String> projectMap = new HashMap<>();

            for (ProjectEntity entity : projectEntities) {
                ModuleBean titleBean = new ModuleBean();
                titleBean.setModuleName(entity.getName());
                titleBean.setShowType(0);
                modules.add(titleBean);
                projectMap.put(entity.getId(), entity.getName());
            }
            for (ShockModuleEntity entity : shockModuleEntities) {
                ModuleBean itemBean = new ModuleBean();
                // A module whose project id matches no project row gets a null module name.
                itemBean.setModuleName(projectMap.get(entity.getProjectId()));
                itemBean.setName(entity.getName());
                itemBean.setShowType(1);
                data.add(itemBean);
            }
            // With no project rows, a header with the default project name is made up so the add
            // entry has somewhere to sit. Either branch leaves the add entry as the last item in
            // data.
            if (modules.size() == 0) {
                ModuleBean titleBean = new ModuleBean();
                titleBean.setModuleName("项目一");
                titleBean.setShowType(0);
                modules.add(titleBean);

                ModuleBean itemBean = new ModuleBean();
                itemBean.setModuleName("项目一");
                itemBean.setName("＋添加模式");
                itemBean.setShowType(1);
                data.add(itemBean);
            }else {
                ModuleBean itemBean = new ModuleBean();
                // The add entry goes under the last header; with headers [A, B] it is labelled B.
                itemBean.setModuleName(modules.get(modules.size() - 1).getModuleName());
                itemBean.setName("＋添加模式");
                itemBean.setShowType(1);
                data.add(itemBean);
            }
            ModuleBeanWrapper moduleBeanWrapper = new ModuleBeanWrapper();
            moduleBeanWrapper.setModules(modules);
            moduleBeanWrapper.setData(data);
            return moduleBeanWrapper;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works like initListData1 over the plan project and plan tables, except the add entry carries
     * the add-plan name. It does not touch selectModuleList, so a plan reload keeps the current
     * picks.
     */
    private ModuleBeanWrapper initListData2() {
        try {
            DaoSession readDaoSession = DBManager.getInstance(this).getReadDaoSession();
            ShockPlanEntityDao shockPlanEntityDao = readDaoSession.getShockPlanEntityDao();
            List<ProjectPlanEntity> projectEntities = readDaoSession.getProjectPlanEntityDao().queryBuilder().list();
            List<ShockPlanEntity> shockPlanEntities = shockPlanEntityDao.queryBuilder().list();

            List<ModuleBean> modules = new ArrayList<>();

            List<ModuleBean> data = new ArrayList<>();
            Map<Object, String> projectMap = new HashMap<>();

            for (ProjectPlanEntity entity : projectEntities) {
                ModuleBean planBean = new ModuleBean();
                planBean.setModuleName(entity.getName());
                planBean.setShowType(0);
                modules.add(planBean);
                projectMap.put(entity.getId(), entity.getName());
            }
            for (ShockPlanEntity entity : shockPlanEntities) {
                ModuleBean planBean = new ModuleBean();
                planBean.setModuleName(projectMap.get(entity.getProjectId()));
                planBean.setName(entity.getName());
                planBean.setShowType(1);
                data.add(planBean);
            }
            if (modules.size() == 0) {
                ModuleBean planBean = new ModuleBean();
                planBean.setModuleName("项目一");
                planBean.setShowType(0);
                modules.add(planBean);

                planBean = new ModuleBean();
                planBean.setModuleName("项目一");
                planBean.setName("＋添加方案");
                planBean.setShowType(1);
                data.add(planBean);
            }else {
                ModuleBean planBean = new ModuleBean();
                planBean.setModuleName(modules.get(modules.size() - 1).getModuleName());
                planBean.setName("＋添加方案");
                planBean.setShowType(1);
                data.add(planBean);
            }
            ModuleBeanWrapper moduleBeanWrapper = new ModuleBeanWrapper();
            moduleBeanWrapper.setModules(modules);
            moduleBeanWrapper.setData(data);
            return moduleBeanWrapper;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs on the main thread. Both pages are reloaded here. Because this goes through
     * initListData1, selectModuleList and the side list are cleared as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateModuleDataEvent updateModuleDataEvent) {
        ModuleBeanWrapper moduleBeanWrapper = initListData1();
        if (moduleBeanWrapper != null){
            moduleAdapter.updateData(moduleBeanWrapper);
        }
        // Pushes the list emptied by initListData1 into the side view so it stops showing the old
        // picks.
        selectModuleAdapter.setDatas(selectModuleList);
        ModuleBeanWrapper planBeanWrapper = initListData2();
        if (planBeanWrapper != null) planAdapter.updateData(planBeanWrapper);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.tv_start:
                // Closes the screen without starting a run; OnAction is the method that opens the
                // run screen.
                finish();
                break;
            case R.id.tv_module:
                viewPager.setCurrentItem(0);
                tvModule.setBackgroundResource(R.drawable.gradient_radius2dp_64d0a2);
                tvPlan.setBackgroundResource(R.drawable.gradient17ffffffff_stroke66ffffff);
                break;
            case R.id.tv_plan:
                viewPager.setCurrentItem(1);
                tvModule.setBackgroundResource(R.drawable.gradient17ffffffff_stroke66ffffff);
                tvPlan.setBackgroundResource(R.drawable.gradient_radius2dp_64d0a2);
                break;
            default:
                break;
        }
    }

    public void OnAction(View v) {
        // With nothing picked, a message is shown on rootLayout and the screen stays open.
        // Otherwise the run screen is started and this one is finished; selectModuleList keeps its
        // entries because it is static.
        if (selectModuleList.size() == 0) {
            MyApp.ShowMsg(0, this, rootLayout, "至少选择一个模式");
        } else {
            Intent intent = new Intent(this, ElectricityRunActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Serves the pre-inflated views as pages. Each view is returned as its own page key, which is
     * why isViewFromObject compares by identity.
     */
    class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in views so instantiateItem can add the same
            // instance back later.
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes titles by page position, so titles needs at least as many entries as views.
            return titles[position];
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate; without it EventBus would keep a reference to the
        // finished activity and keep delivering events to it.
        EventBus.getDefault().unregister(this);
    }
}
