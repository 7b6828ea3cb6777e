/*
 * Lets the user build a magnetism treatment plan as a list of numbered courses, each holding modes
 * picked from a grid loaded from a bundled JSON asset. The list field is the shared model: the
 * add-course button appends level-0 items, a mode click appends a level-3 child to the selected
 * course, and the tree adapter callbacks adjust, remove or renumber entries in it, each change
 * pushed back through setDatas. Saving takes two steps: OnAction screenshots the window into the
 * static mBitmap and opens the password screen, then a later UpdateInMSPassEvent rewrites the
 * user's courses and plans in the database from the list. EventBus registration in initViews is
 * paired with unregistration in onDestroy.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.alibaba.fastjson.JSON;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.CommonAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.CourseTreeAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.CourseTreeImplAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.ModuleSelectionAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity;
import com.zalrevik.inner.pelvicfloor.bean.CourseTreeItem;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBeanWrapper;
import com.zalrevik.inner.pelvicfloor.decor.ItemOffsetDecoration;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanCourseEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateCurrentUserEvent;
import com.zalrevik.inner.pelvicfloor.event.UpdateInMSPassEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanCourseEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.wiget.NoScrollViewPager;
import com.tarek360.instacapture.Instacapture;
import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ModuleSelectionMagnetismFormalActivity extends BaseActivity implements View.OnClickListener {

    private PercentFrameLayout rootLayout;
    /**
     * Public and static, so the screenshot taken in OnAction stays reachable after the next
     * activity is started; onDestroy recycles and clears it.
     */
    public static Bitmap mBitmap;
    private TextView tvRegularModule, tvCustomModule, tvAddCourse;
    private RecyclerView mRVSelectModule;
    private NoScrollViewPager viewPager;
    private List<MagnetismPlanEntity> mMagnetismPlanList = new ArrayList<>();
    private List<MagnetismPlanCourseEntity> mMagnetismPlanCourseList = new ArrayList<>();


    /**
     * Pages for the view pager: index 0 is the fixed-mode grid and index 1 the plan page, in the
     * order initViews adds them; MyAdapter serves pages straight from this list.
     */
    private List<View> views = new ArrayList<>();
    private RecyclerView mRVModule, mRVPlan;
    private ModuleSelectionAdapter moduleAdapter;


    private CourseTreeAdapter courseTreeAdapter;

    private DaoSession daoSession;

    ArrayList<CourseTreeItem> treeItemList;

    // 已经选过的模块
    public static List<ModuleBean> selectModuleList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_selection_formal);
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        initViews();
        initListeners();
        initData();
        // Only a read session is taken here; the save path opens its own write session.
        daoSession = DBManager.getInstance(this).getReadDaoSession();
        magnetismPlanEntityDao = daoSession.getMagnetismPlanEntityDao();
        magnetismPlanCourseEntityDao = daoSession.getMagnetismPlanCourseEntityDao();
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts UpdateCurrentUserEvent before finishing, so subscribers are told to
                // refresh even when nothing was saved.
                EventBus.getDefault().post(new UpdateCurrentUserEvent());
                finish();
            }
        });
    }

    private void initViews() {
        // Registered here and unregistered in onDestroy; the activity must stay registered to
        // receive the UpdateInMSPassEvent that triggers saving.
        EventBus.getDefault().register(this);
        rootLayout = findViewById(R.id.activity_main_rootLayout);
        tvRegularModule = this.findViewById(R.id.tv_regular_module);
        tvCustomModule = this.findViewById(R.id.tv_custom_module);
        tvAddCourse = this.findViewById(R.id.tv_add_course);
        mRVSelectModule = this.findViewById(R.id.rv_select_module);
        viewPager = this.findViewById(R.id.viewPager);
        viewPager.setNoScroll(true);
        // Both pages are inflated without a parent; MyAdapter attaches them to the pager when it
        // instantiates each page.
        View moduleView = getLayoutInflater().inflate(R.layout.layout_view_module, null);
        View planView = getLayoutInflater().inflate(R.layout.layout_view_plan, null);
        mRVModule = moduleView.findViewById(R.id.rv_module);
        mRVPlan = planView.findViewById(R.id.rv_plan);
        views.add(moduleView);
        views.add(planView);

        // Starting colors and backgrounds match page 0, the same state the regular-mode tab sets
        // in onClick.
        tvRegularModule.setTextColor(Color.parseColor("#64D0A2"));
        tvCustomModule.setTextColor(Color.parseColor("#EEF6FA"));
        tvRegularModule.setBackgroundResource(R.drawable.gradient_radius2dp_64d0a2);
        tvCustomModule.setBackgroundResource(R.drawable.gradient17ffffffff_stroke66ffffff);
    }

    private void initListeners() {
        tvRegularModule.setOnClickListener(this);
        tvCustomModule.setOnClickListener(this);
        tvAddCourse.setOnClickListener(this);
    }

    private void initData() {

        // Null when the asset cannot be read, in which case the mode grid gets no adapter and only
        // the pager and course tree are set up.
        ModuleBeanWrapper mModuleBeanWrapper = initListData();
        if (mModuleBeanWrapper != null) {
            moduleAdapter = new ModuleSelectionAdapter(this, mModuleBeanWrapper);
            moduleAdapter.setOnItemClickListener(new ModuleSelectionAdapter.OnItemClickListener() {
                @Override
                public void onClick(View view, ModuleBean moduleBean) {
                    // 模式加到选中的课程下，临时 id 用于保存前查找，保存时重新分配
                    for (int i = 0; i < list.size(); i++) {
                        // Only the first course that is both top level and selected receives the
                        // mode; the add-course handler keeps exactly one course selected.
                        if (list.get(i).getLevel() == 0 && list.get(i).isSelect()) {
                            MagnetismPlanEntity entity = new MagnetismPlanEntity();
                            entity.setCode(moduleBean.getCode());
                            entity.setCureCount(moduleBean.getCureCount());
                            entity.setTreatCount(moduleBean.getCount());
                            // New modes start at a treat time of 10; the minus and plus handlers
                            // then keep it between 1 and 200.
                            entity.setTreatTime(10);
                            entity.setId((long) (Math.random() * 9999999d));
                            list.get(i).getChild().add(getCourseTreeItem(3, moduleBean.getName(), entity));
                            // Closing and reopening the course makes the adapter rebuild its
                            // expanded children, so the new mode appears under it.
                            courseTreeAdapter.setDatas(list);
                            courseTreeAdapter.doClose(i, list.get(i));
                            courseTreeAdapter.doOpen(i, list.get(i));
                            return;
                        }
                    }
                    MyApp.ShowMsg(0, ModuleSelectionMagnetismFormalActivity.this, rootLayout, "请先选择课程");
                }
            });

            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // View type 1 takes one of the four columns; every other view type fills the
                    // whole row.
                    return moduleAdapter.getItemViewType(position) == 1 ? 1 : 4;
                }
            });
            mRVModule.setAdapter(moduleAdapter);
            mRVModule.setLayoutManager(gridLayoutManager);
            float dimension = getResources().getDimension(R.dimen.space);
            mRVModule.addItemDecoration(new ItemOffsetDecoration((int) dimension));
        }


        viewPager.setAdapter(new MyAdapter());

        courseTreeAdapter = new CourseTreeImplAdapter(this);
        mRVSelectModule.setLayoutManager(new LinearLayoutManager(this));
        mRVSelectModule.setAdapter(courseTreeAdapter);

        courseTreeAdapter.setOnItemClickListener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Object object) {
                CourseTreeItem courseTreeItem = (CourseTreeItem) object;
                // Clicking any item toggles it open or closed; a top-level course is also marked
                // selected, making it the target for new modes.
                if (courseTreeItem.isOpen()) {
                    courseTreeAdapter.doClose(position, courseTreeItem);

                } else {
                    courseTreeAdapter.doOpen(position, courseTreeItem);
                }

                if (courseTreeItem.getLevel() == 0) {
                    courseTreeAdapter.setSelect(position, true, courseTreeItem);

                }

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        courseTreeAdapter.setOnItemClickListener(new CourseTreeAdapter.OnItemClickListener() {
            @Override
            public void onSubItemClick(View view, int position, Object object) {

                CourseTreeItem courseTreeItem = (CourseTreeItem) object;
                // The clicked mode is found by its temporary id across every course's children,
                // since the adapter position does not say which course owns it.
                if (courseTreeItem.getLevel() == 3) {
                    int index = 0;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getLevel() == 0) {
                            List<CourseTreeItem> child = list.get(i).getChild();
                            for (int j = 0; j < child.size(); j++) {
                                MagnetismPlanEntity plan = child.get(j).getObj().get("name");
                                if (plan.getId() == courseTreeItem.getObj().get("name").getId()) {
                                    int treatTime = plan.getTreatTime();
                                    // Decrements only above 1, so the time floors at 1: 10 becomes
                                    // 9, while 1 stays 1.
                                    if (treatTime > 1) {
                                        plan.setTreatTime(treatTime - 1);
                                    }
                                    // Records which course owns the mode; the inner break stops
                                    // only the child loop, and index stays 0 if nothing matches.
                                    index = i;
                                    break;
                                }
                            }

                        }
                    }
                    // Close then open the owning course so its children redraw with the changed
                    // time.
                    courseTreeAdapter.setDatas(list);
                    courseTreeAdapter.doClose(index, list.get(index));
                    courseTreeAdapter.doOpen(index, list.get(index));
                }
            }

            @Override
            public void onAddItemClick(View view, int position, Object object) {
                CourseTreeItem courseTreeItem = (CourseTreeItem) object;

                if (courseTreeItem.getLevel() == 3) {
                    int index = 0;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getLevel() == 0) {
                            List<CourseTreeItem> child = list.get(i).getChild();
                            for (int j = 0; j < child.size(); j++) {
                                MagnetismPlanEntity plan = child.get(j).getObj().get("name");
                                if (plan.getId() == courseTreeItem.getObj().get("name").getId()) {
                                    int treatTime = plan.getTreatTime();
                                    // Increments only below 200, so the time caps at 200: 10
                                    // becomes 11, while 200 stays 200.
                                    if (treatTime < 200) {
                                        plan.setTreatTime(treatTime + 1);
                                    }
                                    index = i;
                                    break;
                                }
                            }
                        }
                    }
                    courseTreeAdapter.setDatas(list);
                    courseTreeAdapter.doClose(index, list.get(index));
                    courseTreeAdapter.doOpen(index, list.get(index));
                }
            }

            @Override
            public void onItemDeleteClick(View view, int position, Object object) {
                CourseTreeItem courseTreeItem = (CourseTreeItem) object;
                if (courseTreeItem.getLevel() == 0) {

                    if (position > list.size()) {
                        return;
                    }
                    // An open course is collapsed before it is removed from list.
                    if (courseTreeItem.isOpen()) {
                        courseTreeAdapter.doClose(position, courseTreeItem);
                    }
                    list.remove(position);

                    // renumber the remaining courses
                    int count = 1;
                    // Every remaining course is renamed by its new order: deleting the second of
                    // three courses turns the old third into the second.
                    for (CourseTreeItem item : list) {
                        if (item.getLevel() == 0) {
                            MagnetismPlanEntity course = item.getObj().get("name");
                            course.setName("第" + count + "节课程");
                            count++;
                        }
                    }
                    courseTreeAdapter.setDatas(list);
                } else if (courseTreeItem.getLevel() == 3) {
                    // Removes only the first child whose temporary id matches, then refreshes the
                    // course that held it.
                    int index = 0;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getLevel() == 0) {
                            List<CourseTreeItem> child = list.get(i).getChild();
                            for (int j = 0; j < child.size(); j++) {
                                MagnetismPlanEntity plan = child.get(j).getObj().get("name");
                                if (plan.getId() == courseTreeItem.getObj().get("name").getId()) {
                                    child.remove(j);
                                    index = i;
                                    break;
                                }
                            }
                        }
                    }
                    courseTreeAdapter.setDatas(list);
                    courseTreeAdapter.doClose(index, list.get(index));
                    courseTreeAdapter.doOpen(index, list.get(index));
                }
            }

            @Override
            public void onItemAddClick(View view, int position, Object object) {

            }
        });

    }

    ArrayList<CourseTreeItem> list = new ArrayList<>();

    /**
     * Renames the given entity and wraps it under the key "name", the key every handler reads back
     * with getObj().get("name").
     */
    private CourseTreeItem getCourseTreeItem(int level, String name, MagnetismPlanEntity plan) {
        HashMap<String, MagnetismPlanEntity> map = new HashMap<>();
        plan.setName(name);
        map.put("name", plan);

        return new CourseTreeItem(level, false, map);
    }

    /**
     * Same wrapping as the overload above, but creates a fresh entity that holds only the name, as
     * used for new courses.
     */
    private CourseTreeItem getCourseTreeItem(int level, String name) {
        HashMap<String, MagnetismPlanEntity> map = new HashMap<>();
        MagnetismPlanEntity item = new MagnetismPlanEntity();
        item.setName(name);
        map.put("name", item);

        return new CourseTreeItem(level, false, map);
    }

    private MagnetismPlanEntityDao magnetismPlanEntityDao;
    private MagnetismPlanCourseEntityDao magnetismPlanCourseEntityDao;

    /**
     * Parses the module_backups.json asset into a ModuleBeanWrapper with fastjson; both readers
     * are closed by try-with-resources, and any IOException yields null.
     */
    private ModuleBeanWrapper initListData() {
        // Clears the static selectModuleList each time the screen builds its data, so selections
        // from an earlier instance do not carry over.
        selectModuleList.clear();
        try (InputStream is = getAssets().open("module_backups.json");
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators, so the JSON must not depend on line breaks
            // inside string values.
            while (true) {
                line = bufferedReader.readLine();
                if (line != null) {
                    sb.append(line);
                } else {
                    break;
                }
            }
            return JSON.parseObject(sb.toString(), ModuleBeanWrapper.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pager adapter over the prebuilt views list; each page object is the View itself.
     */
    class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key object.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the cached view without discarding it, so the same view can be re-added
            // later.
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        /**
         * Titles are indexed by page position and must stay in step with the two entries in views.
         */
        String[] titles = {"固定模式", "自定义模式"};

        @Override
        public CharSequence getPageTitle(int position) {
            //给每个标签页一个title
            return titles[position];
        }


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_regular_module:
                viewPager.setCurrentItem(0);
                tvRegularModule.setTextColor(Color.parseColor("#64D0A2"));
                tvCustomModule.setTextColor(Color.parseColor("#EEF6FA"));
                tvRegularModule.setBackgroundResource(R.drawable.gradient_radius2dp_64d0a2);
                tvCustomModule.setBackgroundResource(R.drawable.gradient17ffffffff_stroke66ffffff);
                break;
            case R.id.tv_custom_module:

                // Selecting the custom tab swaps the highlight and also opens
                // CreateCustomModuleMagnetismActivity.
                viewPager.setCurrentItem(1);
                tvRegularModule.setTextColor(Color.parseColor("#EEF6FA"));
                tvCustomModule.setTextColor(Color.parseColor("#64D0A2"));
                tvRegularModule.setBackgroundResource(R.drawable.gradient17ffffffff_stroke66ffffff);
                tvCustomModule.setBackgroundResource(R.drawable.gradient_radius2dp_64d0a2);

                Intent intent = new Intent(this, CreateCustomModuleMagnetismActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);


                break;
            case R.id.tv_add_course:
                // Counting starts at 1 and adds one per existing course, so with two courses the
                // new one is numbered 3.
                int count = 1;
                for (CourseTreeItem item : list) {
                    if (item.getLevel() == 0) {
                        count++;
                    }
                }

                CourseTreeItem item = getCourseTreeItem(0, "第" + count + "节课程");
                item.addChilds(new ArrayList<>());
                // 新课程成为添加模式的目标
                for (CourseTreeItem courseTreeItem : list) {
                    // Deselecting every course before selecting the new one leaves a single target
                    // for the mode-click handler.
                    courseTreeItem.setSelect(false);
                }
                item.setSelect(true);
                list.add(item);
                courseTreeAdapter.setDatas(list);
                // Scrolls to the last top-level position in list, where the new course was
                // appended.
                mRVSelectModule.scrollToPosition(list.size() - 1);
                break;
        }
    }


    /**
     * Refuses to continue with an empty course list; otherwise captures the decor view and, once
     * the capture completes, stores the bitmap and opens InMagnetismSetPWActivity.
     */
    public void OnAction(View view) {
        if (list.size() == 0) {
            MyApp.ShowMsg(0, this, rootLayout, "至少添加一个课程");
            return;
        }

                // The next screen starts only from the completion callback, so mBitmap is set
                // before that activity is launched.
                Instacapture.INSTANCE.capture(this, new SimpleScreenCapturingListener() {
                    @Override
                    public void onCaptureComplete(Bitmap bitmap) {
                        mBitmap = bitmap;
                        Intent intent = new Intent(ModuleSelectionMagnetismFormalActivity.this, InMagnetismSetPWActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                    }
                }, getWindow().getDecorView());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Checking isRecycled avoids recycling a bitmap twice; nulling the static field drops the
        // reference held beyond this activity.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;

        }
        System.gc();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateInMSPassEvent event) {
        // 密码正确后保存：删除该用户原有的课程和方案，按列表顺序重新插入
        UserEntity user = UserActivityTemp.editTempUser;
        if (user == null || user.getId() == -1) {
            MyApp.ShowMsg(0, this, rootLayout, "保存失败");
            return;
        }
        DaoSession writeSession = DBManager.getInstance(this).getWriteDaoSession();
        MagnetismPlanEntityDao planDao = writeSession.getMagnetismPlanEntityDao();
        MagnetismPlanCourseEntityDao courseDao = writeSession.getMagnetismPlanCourseEntityDao();
        // Deletes the user's existing plans and courses first, so the inserts below leave only
        // what the list shows.
        planDao.deleteInTx(planDao.queryBuilder().where(MagnetismPlanEntityDao.Properties.UserId.eq(user.getId())).list());
        courseDao.deleteInTx(courseDao.queryBuilder().where(MagnetismPlanCourseEntityDao.Properties.UserId.eq(user.getId())).list());
        List<MagnetismPlanEntity> entityList = new ArrayList<>();
        for (CourseTreeItem item : list) {
            if (item.getLevel() == 0) {
                MagnetismPlanCourseEntity course = new MagnetismPlanCourseEntity();
                course.setName(item.getObj().get("name").getName());
                course.setUserId(user.getId());
                // Each course is inserted on its own so its returned row id can be set as courseId
                // on its modes.
                long courseId = courseDao.insert(course);
                for (CourseTreeItem childItem : item.getChild()) {
                    MagnetismPlanEntity plan = childItem.getObj().get("name");
                    // Clearing the temporary id lets the database assign a new key, so the random
                    // ids never reach storage.
                    plan.setId(null);
                    plan.setCourseId(courseId);
                    plan.setUserId(user.getId());
                    plan.setUpdateTime(System.currentTimeMillis());
                    entityList.add(plan);
                }
            }
        }
        // All modes are written in one batch after every course exists, in list order.
        planDao.insertOrReplaceInTx(entityList);
        MyApp.ShowMsg(0, this, rootLayout, "保存成功");
    }
}
