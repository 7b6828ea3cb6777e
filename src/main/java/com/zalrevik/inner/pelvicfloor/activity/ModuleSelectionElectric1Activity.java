/*
 * Lets the user build a list of stimulation modes and plans from the local database before moving
 * on to the assessment screen. onCreate copies the chosen devices from one of three
 * device-selection screens. onCreateDelay then builds two grid pages in a pager, modes from
 * initListData1 and plans from initListData2, and two tab labels switch between them. Tapping a
 * grid item appends it to the static selectModuleList, which feeds a side list where tapping a row
 * removes it. An UpdateModuleDataEvent reloads both grids, and OnAction moves on only when the
 * selection is not empty.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ModuleSelectionElectric1Activity extends BaseActivity2 implements View.OnClickListener {

    private RecyclerView mRVModule, mRVPlan, mRVSelectModule;
    private ModuleSelectionAdapter moduleAdapter;
    private PlanSelectionAdapter planAdapter;
    private SelectModuleAdapter selectModuleAdapter;
    private TextView tvModule, tvPlan;

    /**
     * Read from the "showType" extra in onCreate, defaulting to 1; here it only decides which
     * device-selection screen deviceIdList is copied from.
     */
    private int showType = 1;
    private PercentFrameLayout rootLayout;

    //定义title标题栏
    String[] titles = {"模式", "方案"};
    //定义一个集合
    private List<View> views = new ArrayList<View>();

    /**
     * Public and static, so the selection outlives this instance and is reachable from other
     * classes. initListData1 clears it on every load, so each opening or reload of the mode grid
     * starts with an empty selection. deviceIdList below is also static and is refilled in
     * onCreate.
     */
    public static List<ModuleBean> selectModuleList = new ArrayList<>();

    //选择的设备列表
    public static List<DeviceBean> deviceIdList = new ArrayList<>();

    private NoScrollViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_selection);
        // Registered here and unregistered in onDestroy, so onMessageEvent receives reload events
        // for the whole life of the activity.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        if(intent != null){
            showType = intent.getIntExtra("showType",1);
        }

        // Cleared first so the copy never adds to devices left by an earlier instance. Types 3 and
        // 4 share the same source screen, and any other value leaves the list empty.
        deviceIdList.clear();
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
        // Order matters: initViews fills views and the recycler fields that initListeners and
        // initData use, and initData sets the pager adapter only after both pages are in views.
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

        viewPager.setNoScroll(true);


        //填充模式的页面
        View moduleView = getLayoutInflater().inflate(R.layout.layout_view_module, null);
        //填充方案的页面
        View planView = getLayoutInflater().inflate(R.layout.layout_view_plan, null);

        mRVModule = moduleView.findViewById(R.id.rv_module);
        mRVPlan = planView.findViewById(R.id.rv_plan);


        // Index 0 is the mode page and index 1 the plan page; the setCurrentItem calls in onClick
        // and the order of titles rely on these positions.
        views.add(moduleView);
        views.add(planView);
    }

    private void initListeners() {


        findViewById(R.id.tv_start).setOnClickListener(this);
        tvModule.setOnClickListener(this);
        tvPlan.setOnClickListener(this);
    }

    private void initData() {
        // A null wrapper means the database read failed; the mode grid is then left without an
        // adapter.
        ModuleBeanWrapper moduleBeanWrapper = initListData1();

        if (moduleBeanWrapper!=null) {
            moduleAdapter = new ModuleSelectionAdapter(ModuleSelectionElectric1Activity.this, moduleBeanWrapper);
            moduleAdapter.setOnItemClickListener(new ModuleSelectionAdapter.OnItemClickListener() {
                @Override
                public void onClick(View view, ModuleBean item) {
                    // The label "＋添加模式" marks the extra entry that initListData1 appends, so
                    // tapping it opens the add screen instead of selecting. Every other tap
                    // appends, so the same mode can appear in the selection several times. The
                    // listener reads selectModuleAdapter when it is tapped, not when it is
                    // registered.
                    if (item.getName().equals("＋添加模式")){
                        Intent intent = new Intent(ModuleSelectionElectric1Activity.this, AddModuleElectricActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }else {
                        selectModuleList.add(item);
                        selectModuleAdapter.setDatas(selectModuleList);
                    }
                }
            });
            //创建表格布局，参数决定每一行的列数
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5, LinearLayoutManager.VERTICAL, false);
            //动态设置item占用的列数
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Example with the 5-column grid: a header (type 0) returns 5 and fills a
                    // whole row, while each type-1 item returns 1, so items sit up to five per
                    // row.
                    int type = moduleAdapter.getItemViewType(position);
                    //type=1的子条目占一列，其他类型独占一整行
                    return type == 1 ? 1 : 5;
                }
            });

            mRVModule.setAdapter(moduleAdapter);
            mRVModule.setLayoutManager(gridLayoutManager);

            // getDimension returns pixels as a float; the cast truncates it to a whole-pixel
            // offset for each item.
            float space = getResources().getDimension(R.dimen.space);
            mRVModule.addItemDecoration(new ItemOffsetDecoration((int) space));
        }


        // The plan grid is built the same way as the mode grid, from initListData2, with "＋添加方案"
        // as the entry that opens the add-plan screen instead of being selected.
        ModuleBeanWrapper planBeanWrapper = initListData2();

        if (planBeanWrapper!=null) {
            planAdapter = new PlanSelectionAdapter(planBeanWrapper);
            planAdapter.setOnItemClickListener(new PlanSelectionAdapter.OnItemClickListener() {
                @Override
                public void onClick(View view, ModuleBean item) {
                    if (item.getName().equals("＋添加方案")){
                        Intent intent = new Intent(ModuleSelectionElectric1Activity.this, AddPlanElectricActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }else {
                        selectModuleList.add(item);
                        selectModuleAdapter.setDatas(selectModuleList);
                    }
                }
            });
            //创建表格布局，参数决定每一行的列数
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5, LinearLayoutManager.VERTICAL, false);
            //动态设置item占用的列数
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = planAdapter.getItemViewType(position);
                    //type=1的子条目占一列，其他类型独占一整行
                    return type == 1 ? 1 : 5;
                }
            });

            mRVPlan.setAdapter(planAdapter);
            mRVPlan.setLayoutManager(gridLayoutManager);

            float space = getResources().getDimension(R.dimen.space);
            mRVPlan.addItemDecoration(new ItemOffsetDecoration((int) space));
        }



        viewPager.setAdapter(new MyAdapter());

        // Created after both grids; their click listeners use this field only when an item is
        // tapped.
        selectModuleAdapter = new SelectModuleAdapter(this);
        mRVSelectModule.setLayoutManager(new LinearLayoutManager(this));
        mRVSelectModule.setAdapter(selectModuleAdapter);
        selectModuleAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view, RecyclerView.ViewHolder holder) {
                // The bound check ignores positions at or past the end of the list. Passing the
                // same list to setDatas again refreshes the side list after the removal.
                if (position < selectModuleList.size()){
                    selectModuleList.remove(position);
                    selectModuleAdapter.setDatas(selectModuleList);
                }
            }
        });

        // The starting backgrounds mark the mode tab as active, matching the pager's first page;
        // onClick swaps the two drawables whenever a tab is tapped.
        tvModule.setBackgroundResource(R.drawable.gradient_radius2dp_64d0a2);
        tvPlan.setBackgroundResource(R.drawable.gradient17ffffffff_stroke66ffffff);

    }

    /**
     * Builds the mode grid data. It makes one header (show type 0) per project row and one item
     * (show type 1) per mode row, and labels each item with its project's name, looked up by
     * project id. Items stay in the order the query returns them and are not grouped by project
     * here.
     */
    private ModuleBeanWrapper initListData1(){
        try {
            // Clearing here is what resets the selection on the first load and on every reload
            // event.
            selectModuleList.clear();
            DaoSession session = DBManager.getInstance(this).getReadDaoSession();
            ShockModuleEntityDao shockModuleEntityDao = session.getShockModuleEntityDao();

            List<ProjectEntity> projectEntities = session.getProjectEntityDao().queryBuilder().list();
            List<ShockModuleEntity> shockModuleEntities = shockModuleEntityDao.queryBuilder().list();

            List<ModuleBean> modules = new ArrayList<>();
            List<ModuleBean> data = new ArrayList<>();

            HashMap<Object,String> projectMap = new HashMap<>();
            for (ProjectEntity projectEntity:projectEntities) {
                ModuleBean titleBean = new ModuleBean();
                titleBean.setModuleName(projectEntity.getName());//（项目一）
                titleBean.setShowType(0);//1代表子条目，0代表父项目
                modules.add(titleBean);
                projectMap.put(projectEntity.getId(),projectEntity.getName());
            }

            for (ShockModuleEntity shockModuleEntity:shockModuleEntities){

                ModuleBean itemBean = new ModuleBean();
                // HashMap.get returns null when a mode's project id has no matching project, so
                // such an item gets a null module name.
                itemBean.setModuleName(projectMap.get(shockModuleEntity.getProjectId()));//（项目一）
                itemBean.setName(shockModuleEntity.getName());
                itemBean.setShowType(1);//1代表子条目，0代表父项目
                data.add(itemBean);

            }

            // Makes the grid always end with an add entry. With no projects, a default header
            // "项目一" is created and the add entry goes under it. Otherwise the add entry takes the
            // name of the last project: for example, projects A and B give an add entry under B.
            if (modules.size()==0){
                ModuleBean titleBean = new ModuleBean();
                titleBean.setModuleName("项目一");//（项目一）
                titleBean.setShowType(0);//1代表子条目，0代表父项目
                modules.add(titleBean);


                ModuleBean itemBean = new ModuleBean();
                itemBean.setModuleName("项目一");//（项目一）
                itemBean.setName("＋添加模式");
                itemBean.setShowType(1);//1代表子条目，0代表父项目
                data.add(itemBean);
            }else {

                ModuleBean itemBean = new ModuleBean();
                itemBean.setModuleName(modules.get(modules.size()-1).getModuleName());//（项目一）
                itemBean.setName("＋添加模式");
                itemBean.setShowType(1);//1代表子条目，0代表父项目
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
     * Same construction as initListData1, over plan projects and plans. It leaves selectModuleList
     * untouched, so selected plans last only until the next initListData1 call clears the list.
     */
    private ModuleBeanWrapper initListData2(){
        try {

            DaoSession session = DBManager.getInstance(this).getReadDaoSession();
            ShockPlanEntityDao shockPlanEntityDao = session.getShockPlanEntityDao();

            List<ProjectPlanEntity> projectEntities = session.getProjectPlanEntityDao().queryBuilder().list();
            List<ShockPlanEntity> shockPlanEntities = shockPlanEntityDao.queryBuilder().list();

            List<ModuleBean> modules = new ArrayList<>();
            List<ModuleBean> data = new ArrayList<>();

            HashMap<Object,String> projectMap = new HashMap<>();
            for (ProjectPlanEntity projectEntity:projectEntities) {
                ModuleBean titleBean = new ModuleBean();
                titleBean.setModuleName(projectEntity.getName());//（项目一）
                titleBean.setShowType(0);//1代表子条目，0代表父项目
                modules.add(titleBean);
                projectMap.put(projectEntity.getId(),projectEntity.getName());
            }

            for (ShockPlanEntity shockPlanEntity:shockPlanEntities){

                ModuleBean itemBean = new ModuleBean();
                itemBean.setModuleName(projectMap.get(shockPlanEntity.getProjectId()));//（项目一）
                itemBean.setName(shockPlanEntity.getName());
                itemBean.setShowType(1);//1代表子条目，0代表父项目
                data.add(itemBean);

            }

            if (modules.size()==0){
                ModuleBean titleBean = new ModuleBean();
                titleBean.setModuleName("项目一");//（项目一）
                titleBean.setShowType(0);//1代表子条目，0代表父项目
                modules.add(titleBean);


                ModuleBean itemBean = new ModuleBean();
                itemBean.setModuleName("项目一");//（项目一）
                itemBean.setName("＋添加方案");
                itemBean.setShowType(1);//1代表子条目，0代表父项目
                data.add(itemBean);
            }else {

                ModuleBean itemBean = new ModuleBean();
                itemBean.setModuleName(modules.get(modules.size()-1).getModuleName());//（项目一）
                itemBean.setName("＋添加方案");
                itemBean.setShowType(1);//1代表子条目，0代表父项目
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
     * Runs on the main thread. It rebuilds both pages, and through initListData1 it also
     * empties selectModuleList and the side list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateModuleDataEvent event) {
        // Each grid adapter is updated only when its own reload returns a wrapper; on a failed
        // read that grid keeps its previous data.
        ModuleBeanWrapper moduleBeanWrapper = initListData1();
        if (moduleBeanWrapper!=null){
            moduleAdapter.updateData(moduleBeanWrapper);
        }
        selectModuleAdapter.setDatas(selectModuleList);
        ModuleBeanWrapper planBeanWrapper = initListData2();
        if (planBeanWrapper != null) planAdapter.updateData(planBeanWrapper);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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

            // The start label only closes this screen; it neither checks the selection nor opens
            // the next screen.
            case R.id.tv_start:
                finish();
                break;
        }
    }

    /**
     * Refuses to continue when nothing is selected and shows a message on rootLayout instead.
     * Otherwise it opens the assessment screen with showType fixed at 1, whatever this screen's
     * own showType was, and finishes this one. The selection stays in the static list.
     */
    public void OnAction(View view) {
        if (selectModuleList.size() == 0){
            MyApp.ShowMsg(0,ModuleSelectionElectric1Activity.this,rootLayout,"至少选择一个模式");
            return;
        }
        Intent intent = new Intent(ModuleSelectionElectric1Activity.this, PelvicFloorAssessmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("showType", 1);
        startActivity(intent);
        finish();
    }

    /**
     * Serves the two prebuilt page views instead of creating new ones. instantiateItem attaches
     * the stored view for a position and returns that view as its key, destroyItem detaches it,
     * and isViewFromObject compares by identity. Because the views stay in views, a page shown
     * again reuses the same view and recycler.
     */
    class MyAdapter extends PagerAdapter {

        //返回页卡的个数
        @Override
        public int getCount() {
            return views.size();
        }

        //销毁position位置的页卡
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        //初始化position位置的页卡
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        //判断是否由对象生成页卡
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        //返回页卡标题
        @Override
        public CharSequence getPageTitle(int position) {
            // titles has two entries in the same order as views, so positions 0 and 1 each have a
            // title.
            return titles[position];
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus stops delivering events to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
