/*
 * Lets the user of the app build a magnetism treatment plan for one edited user and store it in
 * the local greenDAO database. The plan is held in courseItems as course rows (level 0), each with
 * plan rows (level 3), and a trailing add-course row (level 4), which the tree adapter renders.
 * Picks from the fixed-module grid, read from a language-specific JSON asset, or from the login's
 * custom modes are appended under the selected course. onLazyInitView runs initData to build the
 * adapters, then fills them from the database. The action button opens a password fragment, and
 * the plan is rewritten only when UpdateInMSPassEvent arrives over EventBus.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.zalrevik.inner.pelvicfloor.adapter.MagnetismCustomAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.ModuleSelectionAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.OnItemLongClickListener;
import com.zalrevik.inner.pelvicfloor.base.BaseBackFragment;
import com.zalrevik.inner.pelvicfloor.bean.CourseTreeItem;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBeanWrapper;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
import com.zalrevik.inner.pelvicfloor.bean.UserBean;
import com.zalrevik.inner.pelvicfloor.decor.ItemOffsetDecoration;
import com.zalrevik.inner.pelvicfloor.dialog.DeleteDialog;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanCourseEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateInMSPassEvent;
import com.zalrevik.inner.pelvicfloor.event.UpdateModuleDataEvent;
import com.zalrevik.inner.pelvicfloor.event.UpdateUserDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismCustomEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanCourseEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanEntityDao;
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

/**
 * Listens to its own tab, action and back views through onClick, and to three EventBus events
 * through the onMessageEvent overloads.
 */
public class ModuleSelectionMagnetismFormalFragment extends BaseBackFragment implements View.OnClickListener {
    private RecyclerView mRVModule;
    private ModuleSelectionAdapter moduleAdapter;
    /**
     * Static, so every instance of this fragment shares it; initListData empties it on each load
     * and nothing shown here adds to it.
     */
    public static List<ModuleBean> selectModuleList = new ArrayList<>();
    private PercentFrameLayout rootLayout;//主布局
    /**
     * The user whose plan is edited, taken from the "EditUser" entry of the arguments. When it is
     * null, the load in onLazyInitView and both save paths skip their work.
     */
    private UserEntity tempUser;
    private DaoSession daoSession;
    private MagnetismPlanEntityDao magnetismPlanEntityDao;
    private MagnetismPlanCourseEntityDao magnetismPlanCourseEntityDao;
    /**
     * Filled by the query in initData and used there only to build the first version of the tree.
     */
    private List<MagnetismPlanEntity> mMagnetismPlanList = new ArrayList<>();
    private List<MagnetismPlanCourseEntity> mMagnetismPlanCourseList = new ArrayList<>();
    /**
     * Custom modes of the logged-in phone, newest first, always followed by one extra entity of
     * data type 2 that acts as the "add mode" tile. Positions reported by magnetismCustomAdapter
     * index into this list.
     */
    private List<MagnetismCustomEntity> mMagnetismCustomEntityList;
    private MagnetismCustomEntityDao magnetismCustomEntityDao;

    private RecyclerView mRVPlan, mRVSelectModule;
    private NoScrollViewPager viewPager;
    private TextView tvRegularModule, tvCustomModule, tvAddCourse;
    private Button btAction;
    private LinearLayout llBack;
    /**
     * The two pager pages: index 0 is the fixed-module grid, index 1 the custom-mode grid,
     * matching the tab order in onClick and titles.
     */
    private List<View> views = new ArrayList<>();
    private CourseTreeAdapter courseTreeAdapter;
    String[] titles;
    /**
     * Carries the SerializableMap under SerializableMap.MAP_KEY; onCreate reads the "EditUser"
     * entry from it.
     */
    public static ModuleSelectionMagnetismFormalFragment newInstance(SerializableMap map) {
        ModuleSelectionMagnetismFormalFragment fragment = new ModuleSelectionMagnetismFormalFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(SerializableMap.MAP_KEY, map);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments or the map may be absent, in which case tempUser stays null.
        Bundle arguments = getArguments();
        if (null != arguments) {
            SerializableMap serializableMap = (SerializableMap) arguments.getSerializable(SerializableMap.MAP_KEY);
            if (serializableMap != null) {
                tempUser = (UserEntity) serializableMap.getMap().get("EditUser");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without attaching, as the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.activity_module_selection_formal, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // Registered here and unregistered in onDestroyView, so the event handlers only run while
        // this view exists.
        EventBus.getDefault().register(this);
        //整体布局
        rootLayout = view.findViewById(R.id.activity_main_rootLayout);
        tvRegularModule = view.findViewById(R.id.tv_regular_module);
        tvCustomModule = view.findViewById(R.id.tv_custom_module);
        tvAddCourse = view.findViewById(R.id.tv_add_course);
        mRVSelectModule = view.findViewById(R.id.rv_select_module);
        viewPager = view.findViewById(R.id.viewPager);
        btAction = view.findViewById(R.id.bt_action);
        llBack = view.findViewById(R.id.ll_back);
        // Pages are switched by setCurrentItem calls in onClick rather than by the user swiping.
        viewPager.setNoScroll(true);
        titles = new String[]{
                getString(R.string.fixed_mode),
                getString(R.string.custom_mode)
        };
        // Both pages are inflated with no parent; MyAdapter adds them to the pager container when
        // the pager asks for them.
        View moduleView = getLayoutInflater().inflate(R.layout.layout_view_module, null);
        View planView = getLayoutInflater().inflate(R.layout.layout_view_plan, null);
        mRVModule = moduleView.findViewById(R.id.rv_module);
        mRVPlan = planView.findViewById(R.id.rv_plan);
        views.add(moduleView);
        views.add(planView);
        // Starts in the state onClick sets for page 0: the fixed-module tab highlighted, the
        // custom tab dimmed.
        tvRegularModule.setTextColor(Color.parseColor("#64D0A2"));
        tvCustomModule.setTextColor(Color.parseColor("#EEF6FA"));
        tvRegularModule.setBackgroundResource(R.drawable.gradient_radius2dp_64d0a2);
        tvCustomModule.setBackgroundResource(R.drawable.gradient17ffffffff_stroke66ffffff);
        tvRegularModule.setOnClickListener(this);
        tvCustomModule.setOnClickListener(this);
        tvAddCourse.setOnClickListener(this);
        btAction.setOnClickListener(this);
        llBack.setOnClickListener(this);
    }

    //懒加载时：初始化数据
    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        // Order matters: initData creates courseTreeAdapter and magnetismCustomAdapter, which the
        // code below fills, and the DAO fields set below are later used by the event handlers.
        super.onLazyInitView(savedInstanceState);
        initData();
        daoSession = DBManager.getInstance(getContext()).getReadDaoSession();
        magnetismPlanEntityDao = daoSession.getMagnetismPlanEntityDao();
        magnetismPlanCourseEntityDao = daoSession.getMagnetismPlanCourseEntityDao();
        magnetismCustomEntityDao = daoSession.getMagnetismCustomEntityDao();
        // With no user, the tree keeps what initData built and the custom-mode list is never
        // loaded.
        if (tempUser != null) {
            List<MagnetismPlanCourseEntity> magnetismPlanCourseList = magnetismPlanCourseEntityDao.queryBuilder().where(MagnetismPlanCourseEntityDao.Properties.UserId.eq(tempUser.getId())).list();
            List<MagnetismPlanEntity> magnetismPlanEntityList = magnetismPlanEntityDao.queryBuilder().where(MagnetismPlanEntityDao.Properties.UserId.eq(tempUser.getId())).list();
            // The current login is read as JSON from the cache; its mobile number is the key
            // custom modes are stored under.
            UserBean userBean = JSON.parseObject(NDCacheToolKit.getInstance(_mActivity).getNowLoginUserData(), UserBean.class);
            String loginPhone = userBean.getMobile();
            mMagnetismCustomEntityList = magnetismCustomEntityDao.queryBuilder().where(MagnetismCustomEntityDao.Properties.LoginPhone.eq(loginPhone)).orderDesc(MagnetismCustomEntityDao.Properties.CreateDate).list();

            // Groups plans by course id. For plans with course ids 5, 5 and 7 the map becomes {5:
            // [a, b], 7: [c]}.
            Map<Long, List<MagnetismPlanEntity>> hashMap = new HashMap<>();
            for (MagnetismPlanEntity entity : magnetismPlanEntityList) {
                if (hashMap.get(entity.getCourseId()) == null) {
                    List<MagnetismPlanEntity> magnetismPlanEntities = new ArrayList<>();
                    magnetismPlanEntities.add(entity);
                    hashMap.put(entity.getCourseId(), magnetismPlanEntities);
                } else {
                    hashMap.get(entity.getCourseId()).add(entity);
                }
            }
            // Replaces the tree initData built, this time in query order and with the stored plan
            // entities as children, so their treat times and ids carry over.
            if (magnetismPlanCourseList != null && magnetismPlanCourseList.size() > 0) {
                courseItems.clear();
                for (MagnetismPlanCourseEntity entity : magnetismPlanCourseList) {
                    CourseTreeItem treeItem = getCourseTreeItem(0, entity.getName());
                    // A course with no plans still gets a row, just without children.
                    List<MagnetismPlanEntity> magnetismPlanEntities = hashMap.get(entity.getId());
                    if (magnetismPlanEntities != null && magnetismPlanEntities.size() > 0) {
                        List<CourseTreeItem> childItems = new ArrayList<>();
                        for (MagnetismPlanEntity plan : magnetismPlanEntities) {
                            // The three-argument overload wraps the stored entity itself, setting
                            // its name to the same value it already has.
                            CourseTreeItem childItem = getCourseTreeItem(3, plan.getName(), plan);
                            childItems.add(childItem);
                        }
                        treeItem.addChilds(childItems);

                    }
                    courseItems.add(treeItem);

                }
            }

            // The add-course row always goes last; OnAction relies on this, treating a list of
            // size one as "no courses".
            CourseTreeItem addItem = getCourseTreeItem(4, getString(R.string.add_course));
            courseItems.add(addItem);

            courseTreeAdapter.setDatas(courseItems);

            if (mMagnetismCustomEntityList == null) {
                mMagnetismCustomEntityList = new ArrayList<>();
            }
            // The "add mode" tile is an unsaved entity of data type 2, which the click handler
            // below tells apart from stored modes.
            MagnetismCustomEntity entity = new MagnetismCustomEntity();
            entity.setName(getString(R.string.add_mode));
            entity.setDataType(2);
            mMagnetismCustomEntityList.add(entity);
            magnetismCustomAdapter.setDatas(mMagnetismCustomEntityList);

        }

    }

    private void initData() {
        // Null when the asset could not be read, in which case the fixed-module grid gets no
        // adapter.
        ModuleBeanWrapper moduleBeanWrapper = initListData();
        if (moduleBeanWrapper != null) {
            moduleAdapter = new ModuleSelectionAdapter(getContext(), moduleBeanWrapper);//数据适配
            moduleAdapter.setOnItemClickListener(new ModuleSelectionAdapter.OnItemClickListener() {
                @Override
                public void onClick(View view, ModuleBean bean) {
                    // Finds the selected course; if several rows were selected the last one found
                    // wins, and with none a hint is shown instead.
                    boolean isSelect = false;
                    int selectPosition = 0;
                    for (int i = 0; i < courseItems.size(); i++) {
                        if (courseItems.get(i).isSelect()) {
                            isSelect = true;
                            selectPosition = i;
                        }
                    }
                    if (isSelect) {
                        // Copies the module's code, name and counts into a new plan entity that
                        // exists only in memory until the plan is saved.
                        MagnetismPlanEntity entity = new MagnetismPlanEntity();
                        entity.setCode(bean.getCode());
                        entity.setName(bean.getName());
                        entity.setCureCount(bean.getCureCount());
                        entity.setTreatCount(bean.getCount());
                        // Default treat time of 10; the plus and minus buttons later keep it
                        // between 1 and 200.
                        entity.setTreatTime(10);
                        entity.setUserId(tempUser.getId());
                        // A random temporary id below 9999999; the delete, plus and minus handlers
                        // find a child by this id, and the save clears it.
                        entity.setId((long) (Math.random() * 9999999d));
                        // The child list is changed in place and handed back, so addChilds
                        // receives the same list plus the new entry.
                        List<CourseTreeItem> childItems = courseItems.get(selectPosition).getChild();
                        CourseTreeItem childItem = getCourseTreeItem(3, entity.getName(), entity);
                        childItems.add(childItem);
                        courseItems.get(selectPosition).addChilds(childItems);
                        courseTreeAdapter.setDatas(courseItems);
                        // Closing then reopening the course makes the adapter re-insert its
                        // children, showing the new row.
                        courseTreeAdapter.doClose(selectPosition, courseItems.get(selectPosition));
                        courseTreeAdapter.doOpen(selectPosition, courseItems.get(selectPosition));
                        mRVSelectModule.scrollToPosition(courseItems.size() - 1);
                    } else {

                        MyApp.ShowMsg(0, getContext(), rootLayout, getString(R.string.select_course_first));
                    }
                }
            });

//            网格布局
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL, false);
            // Four columns: items of view type 1 take one cell, every other type fills the whole
            // row, so a header sits alone above its module tiles.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    //类型1占1格，其余类型占满4格
                    int type = moduleAdapter.getItemViewType(position);
                    if (type != 1) {
                        return 4;
                    } else {
                        return 1;
                    }
                }
            });
            mRVModule.setAdapter(moduleAdapter);
            mRVModule.setLayoutManager(layoutManager);
            // Item spacing comes from the space dimension, converted from float to whole pixels.
            float margin = getResources().getDimension(R.dimen.space);
            mRVModule.addItemDecoration(new ItemOffsetDecoration((int) margin));
        }
        // The pager shows the two prebuilt views whether or not the module grid loaded.
        viewPager.setAdapter(new MyAdapter());

        courseTreeAdapter = new CourseTreeImplAdapter(getContext());
        magnetismCustomAdapter = new MagnetismCustomAdapter(getContext());
        mRVSelectModule.setLayoutManager(new LinearLayoutManager(getContext()));
        mRVSelectModule.setAdapter(courseTreeAdapter);
        mRVPlan.setLayoutManager(new GridLayoutManager(getContext(), 4));
        mRVPlan.setAdapter(magnetismCustomAdapter);
        // Builds a first tree straight from the database. A null tempUser or any query problem
        // throws before courseItems is cleared, so the tree is left unchanged and the stack trace
        // is printed.
        try {
            DaoSession readDaoSession = DBManager.getInstance(getContext()).getReadDaoSession();
            MagnetismPlanEntityDao magnetismPlanEntityDao = readDaoSession.getMagnetismPlanEntityDao();
            MagnetismPlanCourseEntityDao magnetismPlanCourseEntityDao = readDaoSession.getMagnetismPlanCourseEntityDao();
            mMagnetismPlanList = magnetismPlanEntityDao.queryBuilder().where(MagnetismPlanEntityDao.Properties.UserId.eq(tempUser.getId())).list();
            mMagnetismPlanCourseList = magnetismPlanCourseEntityDao.queryBuilder().where(MagnetismPlanCourseEntityDao.Properties.UserId.eq(tempUser.getId())).list();

            // listMap holds each course's plans and nameMap its name, both keyed by course id;
            // every course gets an empty list first, so courses without plans still appear.
            Map<Long, List<MagnetismPlanEntity>> listMap = new HashMap<>();
            Map<Long, String> nameMap = new HashMap<>();
            for (MagnetismPlanCourseEntity courseEntity : mMagnetismPlanCourseList) {
                listMap.put(courseEntity.getId(), new ArrayList<MagnetismPlanEntity>());
                nameMap.put(courseEntity.getId(), courseEntity.getName());
            }
            for (MagnetismPlanEntity entity : mMagnetismPlanList) {
                listMap.get(entity.getCourseId()).add(entity);
            }
            courseItems.clear();
            // Iterates a HashMap, so course order here follows the map, not the query;
            // onLazyInitView later rebuilds the tree in query order when a user is present.
            for (Long id : listMap.keySet()) {
                CourseTreeItem courseTreeItem = getCourseTreeItem(0, nameMap.get(id));
                courseItems.add(courseTreeItem);
                childItems = new ArrayList<>();
                for (MagnetismPlanEntity entity : listMap.get(id)) {
                    // Children here are new entities carrying only the plan name.
                    CourseTreeItem childItem = getCourseTreeItem(3, entity.getName());
                    childItems.add(childItem);
                }
                courseTreeItem.addChilds(childItems);
            }
            courseTreeAdapter.setDatas(courseItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Handles row taps: the add-course row creates a course, any other row expands or
        // collapses, and course rows also become the selection.
        final CommonAdapter.OnItemClickListener itemClickListener = new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position, Object obj) {
                CourseTreeItem treeItem = (CourseTreeItem) obj;
                if (treeItem.getLevel() == 4) {
                    // Counts existing courses starting from 1 so the new one is numbered one past
                    // them; with two courses the new row is formatted with 3. Every existing
                    // course is deselected along the way.
                    int courseNumber = 1;
                    for (CourseTreeItem courseTreeItem : courseItems) {
                        if (courseTreeItem.getLevel() == 0) {
                            courseNumber++;
                            courseTreeItem.setSelect(false);
                        }
                    }
                    CourseTreeItem addItem = getCourseTreeItem(0, String.format(getString(R.string.lesson), courseNumber));
                    // Starts with an empty child list so later adds can call getChild on it.
                    addItem.addChilds(new ArrayList<CourseTreeItem>());
                    addItem.setSelect(true);
                    courseItems.add(addItem);
                    // The new course was appended after the add-course row, so that row is removed
                    // and a fresh one appended to keep it last.
                    for (int i = 0; i < courseItems.size(); i++) {
                        if (courseItems.get(i).getLevel() == 4) {
                            courseItems.remove(i);
                            CourseTreeItem add = getCourseTreeItem(4, getString(R.string.add_course));
                            courseItems.add(courseItems.size(), add);
                            break;
                        }
                    }
                    courseTreeAdapter.setDatas(courseItems);
                    mRVSelectModule.scrollToPosition(courseItems.size() - 1);
                } else {
                    // Toggles the tapped row's children open or closed in the adapter.
                    if (treeItem.isOpen()) {
                        courseTreeAdapter.doClose(position, treeItem);
                    } else {
                        courseTreeAdapter.doOpen(position, treeItem);
                    }
                    if (treeItem.getLevel() == 0) {
                        // Tapping a course also marks it as the target for the next picked module
                        // or mode.
                        courseTreeAdapter.setSelect(position, true, treeItem);
                    }
                }
            }

            @Override
            public void onItemLongClick(View v, int position) {

            }
        };
        // Registers the row-tap listener; the next call passes a listener of the button interface,
        // whose onItemAddClick forwards to this one.
        courseTreeAdapter.setOnItemClickListener(itemClickListener);
        courseTreeAdapter.setOnItemClickListener(new CourseTreeAdapter.OnItemClickListener() {
            @Override
            public void onItemDeleteClick(View view, int position, Object data) {
                // Course deletes remove the row and renumber; plan deletes remove the child from
                // its course.
                CourseTreeItem treeItem = (CourseTreeItem) data;
                if (treeItem.getLevel() == 0) {
                    if (position > courseItems.size()) {
                        return;
                    }
                    // An open course is closed first so its child rows leave the adapter before
                    // the course row is removed.
                    if (treeItem.isOpen()) {
                        courseTreeAdapter.doClose(position, treeItem);
                    }
                    // Removes by the position the adapter reported.
                    courseItems.remove(position);
                    // Renames the remaining courses in order, so deleting course 2 of 3 renames
                    // the third to the second lesson.
                    int number = 1;
                    for (CourseTreeItem courseTreeItem : courseItems) {
                        if (courseTreeItem.getLevel() == 0) {
                            MagnetismPlanEntity entity = courseTreeItem.getObj().get("name");
                            entity.setName(String.format(getString(R.string.lesson), number));
                            number++;
                        }
                    }
                    courseTreeAdapter.setDatas(courseItems);
                } else if (treeItem.getLevel() == 3) {
                    // Searches each course's children for the temporary id of the tapped plan and
                    // removes the first match, remembering the owning course; if none matches,
                    // course index 0 is refreshed.
                    int selectPosition = 0;
                    for (int i = 0; i < courseItems.size(); i++) {
                        if (courseItems.get(i).getLevel() == 0) {
                            List<CourseTreeItem> childItems = courseItems.get(i).getChild();
                            for (int j = 0; j < childItems.size(); j++) {
                                MagnetismPlanEntity entity = childItems.get(j).getObj().get("name");
                                if (entity.getId() == treeItem.getObj().get("name").getId()) {
                                    childItems.remove(j);
                                    selectPosition = i;
                                    break;
                                }
                            }
                        }
                    }
                    // Close and reopen the owning course so its children are redrawn.
                    courseTreeAdapter.setDatas(courseItems);
                    courseTreeAdapter.doClose(selectPosition, courseItems.get(selectPosition));
                    courseTreeAdapter.doOpen(selectPosition, courseItems.get(selectPosition));
                }

            }

            @Override
            public void onAddItemClick(View view, int position, Object data) {
                CourseTreeItem treeItem = (CourseTreeItem) data;
                // Finds the plan by temporary id in its course and raises its treat time by one,
                // up to 200.
                if (treeItem.getLevel() == 3) {
                    int selectPosition = 0;
                    for (int i = 0; i < courseItems.size(); i++) {
                        if (courseItems.get(i).getLevel() == 0) {
                            List<CourseTreeItem> childItems = courseItems.get(i).getChild();
                            for (int j = 0; j < childItems.size(); j++) {
                                MagnetismPlanEntity entity = childItems.get(j).getObj().get("name");
                                if (entity.getId() == treeItem.getObj().get("name").getId()) {
                                    int treatTime = entity.getTreatTime();
                                    // At 200 the value stays unchanged but the course is still
                                    // refreshed.
                                    if (treatTime < 200) {
                                        treatTime++;
                                        entity.setTreatTime(treatTime);
                                    }
                                    selectPosition = i;
                                    break;
                                }
                            }
                        }
                    }
                    courseTreeAdapter.setDatas(courseItems);
                    courseTreeAdapter.doClose(selectPosition, courseItems.get(selectPosition));
                    courseTreeAdapter.doOpen(selectPosition, courseItems.get(selectPosition));
                }

            }

            @Override
            public void onSubItemClick(View view, int position, Object data) {
                CourseTreeItem treeItem = (CourseTreeItem) data;
                // Same search as the plus button, lowering the treat time by one down to 1.
                if (treeItem.getLevel() == 3) {
                    int selectPosition = 0;
                    for (int i = 0; i < courseItems.size(); i++) {
                        if (courseItems.get(i).getLevel() == 0) {
                            List<CourseTreeItem> childItems = courseItems.get(i).getChild();
                            for (int j = 0; j < childItems.size(); j++) {
                                MagnetismPlanEntity entity = childItems.get(j).getObj().get("name");
                                if (entity.getId() == treeItem.getObj().get("name").getId()) {
                                    int treatTime = entity.getTreatTime();
                                    // At 1 the value stays unchanged, so treat time remains in the
                                    // range 1 to 200.
                                    if (treatTime > 1) {
                                        treatTime--;
                                        entity.setTreatTime(treatTime);
                                    }
                                    selectPosition = i;
                                    break;
                                }
                            }
                        }
                    }
                    courseTreeAdapter.setDatas(courseItems);
                    courseTreeAdapter.doClose(selectPosition, courseItems.get(selectPosition));
                    courseTreeAdapter.doOpen(selectPosition, courseItems.get(selectPosition));

                }
            }

            @Override
            public void onItemAddClick(View view, int position, Object data) {
                // The add button on a row behaves exactly like tapping that row.
                itemClickListener.onItemClick(view, position, data);
            }
        });
        magnetismCustomAdapter.setOnItemClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemClick(int position, View view, RecyclerView.ViewHolder holder) {
                // Ignores positions past the end of the custom-mode list.
                if (position < mMagnetismCustomEntityList.size()) {
                    MagnetismCustomEntity entity = mMagnetismCustomEntityList.get(position);
                    // The "add mode" tile opens the custom-mode editor with CustomId 0, meaning a
                    // new mode.
                    if (entity.getDataType() != null && entity.getDataType() == 2) {
                        SerializableMap sm = new SerializableMap();
                        Map<String, Object> map = new HashMap();
                        map.put("User", tempUser);
                        map.put("CustomId", 0L);
                        sm.setMap(map);
                        start(CreateCustomFragment2.newInstance(sm), SINGLETASK);
                    } else if (entity.getId() != 0) {
                        boolean isSelect = false;
                        int selectPosition = 0;
                        for (int i = 0; i < courseItems.size(); i++) {
                            if (courseItems.get(i).isSelect()) {
                                isSelect = true;
                                selectPosition = i;
                            }
                        }
                        if (isSelect) {
                            MagnetismPlanEntity planEntity = new MagnetismPlanEntity();
                            // Mode type 1, zero cure count, one treat count and a 10 treat time
                            // are the defaults for a custom-mode entry; the random temporary id
                            // works as in the module handler.
                            planEntity.setMagnetismCustomId(entity.getId());
                            planEntity.setModeType(1);
                            planEntity.setName(entity.getName());
                            planEntity.setCureCount(0);
                            planEntity.setTreatCount(1);
                            planEntity.setTreatTime(10);
                            planEntity.setUserId(tempUser.getId());
                            planEntity.setId((long) (Math.random() * 9999999d));
                            List<CourseTreeItem> childItems = courseItems.get(selectPosition).getChild();
                            CourseTreeItem childItem = getCourseTreeItem(3, entity.getName(), planEntity);
                            childItems.add(childItem);
                            courseItems.get(selectPosition).addChilds(childItems);
                            courseTreeAdapter.setDatas(courseItems);
                            courseTreeAdapter.doClose(selectPosition, courseItems.get(selectPosition));
                            courseTreeAdapter.doOpen(selectPosition, courseItems.get(selectPosition));
                        } else {
                            MyApp.ShowMsg(0, getContext(), rootLayout, getString(R.string.select_course_first));
                        }
                    }

                }

            }

            @Override
            public void onItemEditClick(int position, View view, RecyclerView.ViewHolder holder) {
                // Opens the edit or delete popup beside the tapped custom mode.
                showPopWindows(position, view);
            }

            @Override
            public void onItemLongClick(int position, View view, RecyclerView.ViewHolder holder) {

            }
        });

    }

    /**
     * The rows the tree adapter shows and the only source the save reads: course rows at level 0
     * each owning a child list of level 3 plan rows, followed by the add-course row at level 4.
     */
    ArrayList<CourseTreeItem> courseItems = new ArrayList<>();
    /**
     * Reused only by the database loop in initData for each course's children.
     */
    ArrayList<CourseTreeItem> childItems;

    /**
     * Sets the given name on the given entity and stores it under the key "name", the key every
     * handler reads through getObj. New rows start unselected.
     */
    private CourseTreeItem getCourseTreeItem(int level, String name, MagnetismPlanEntity entity) {
        HashMap<String, MagnetismPlanEntity> map = new HashMap<>();
        entity.setName(name);
        map.put("name", entity);
        return new CourseTreeItem(level, false, map);
    }

    /**
     * Wraps a new entity holding only the name; used for course rows, the add row and initData's
     * children.
     */
    private CourseTreeItem getCourseTreeItem(int level, String name) {
        HashMap<String, MagnetismPlanEntity> map = new HashMap<>();
        MagnetismPlanEntity entity = new MagnetismPlanEntity();
        entity.setName(name);
        map.put("name", entity);
        return new CourseTreeItem(level, false, map);
    }

    /**
     * Serves the prebuilt views list as pages; instantiateItem returns the view itself as the page
     * key, which is why isViewFromObject compares by identity.
     */
    class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Detaches the page view but keeps it in views, so the same view is attached again
            // later.
            container.removeView(views.get(position));
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View mView = views.get(position);
            container.addView(mView);
            return mView;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles come from titles, built in initView.
            return titles[position];
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }
    }

    private MagnetismCustomAdapter magnetismCustomAdapter;

    /**
     * Shows a small popup to the right of the tapped tile with edit and delete actions for the
     * custom mode at position.
     */
    private void showPopWindows(int position, View view) {
        int mCurX, mCurY;
        // 一个自定义的布局，作为显示的内容
        View contentView = LayoutInflater.from(_mActivity).inflate(R.layout.window_item, null);
        // Width and height wrap the content, and the popup is focusable.
        final PopupWindow mPopWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The width is then fixed at 100 pixels, replacing the wrap value.
        mPopWindow.setWidth(100);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int[] out = new int[2];
        // Screen coordinates of the tile; adding its width puts the popup just past its right edge
        // at the same top.
        view.getLocationOnScreen(out);
        mCurX = out[0];
        mCurY = out[1];
        mPopWindow.showAtLocation(view, Gravity.NO_GRAVITY,
                mCurX + view.getWidth(), mCurY);
        mPopWindow.update();
        contentView.findViewById(R.id.tv_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only stored modes (data type null or 1) are edited; the add tile is skipped. The
                // mode's id is passed as CustomId so the editor opens it.
                if (position < mMagnetismCustomEntityList.size()) {
                    MagnetismCustomEntity entity = mMagnetismCustomEntityList.get(position);
                    if (entity.getDataType() == null || entity.getDataType() == 1) {
                        SerializableMap sm = new SerializableMap();
                        Map<String, Object> map = new HashMap();
                        map.put("User", tempUser);
                        map.put("CustomId", entity.getId());
                        sm.setMap(map);
                        start(CreateCustomFragment2.newInstance(sm), SINGLETASK);
                    }
                }
                if (mPopWindow != null) {
                    mPopWindow.dismiss();
                }
            }
        });
        contentView.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same filter as edit; deleting goes through a confirmation dialog.
                if (position < mMagnetismCustomEntityList.size()) {
                    MagnetismCustomEntity entity = mMagnetismCustomEntityList.get(position);
                    if (entity.getDataType() == null || entity.getDataType() == 1) {
                        showDeleteDialog(entity);
                    }
                }
                if (mPopWindow != null) {
                    mPopWindow.dismiss();
                }
            }
        });
    }

    //从json获取模式数据
    private ModuleBeanWrapper initListData() {
        // Picks the module asset by app language: "zh" and "ar" have their own files, everything
        // else uses the English one. An IOException returns null, and initData then leaves the
        // module grid without an adapter.
        try {
            selectModuleList.clear();
            String language = MultiLanguages.getAppLanguage().getLanguage();
            InputStream is = null;
            if (language.equals("zh")) {
                is = getContext().getAssets().open("module_backups.json");
            } else if (language.equals("ar")) {
                is = getContext().getAssets().open("module_arab.json");
            } else {
                // Any other language reads the English file.
                is = getContext().getAssets().open("module_en.json");
            }
            StringBuilder builder = new StringBuilder();
            // Lines are joined without separators, which does not change the JSON structure;
            // try-with-resources closes the reader and the asset stream.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                String line;
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
            }
            return JSON.parseObject(builder.toString(), ModuleBeanWrapper.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public void onClick(View v) {
        // The two tabs switch the pager page and swap the highlight and dimmed styles between
        // them.
        int id = v.getId();
        if (id == R.id.tv_regular_module) {
            viewPager.setCurrentItem(0);
            tvRegularModule.setTextColor(Color.parseColor("#64D0A2"));
            tvCustomModule.setTextColor(Color.parseColor("#EEF6FA"));
            tvRegularModule.setBackgroundResource(R.drawable.gradient_radius2dp_64d0a2);
            tvCustomModule.setBackgroundResource(R.drawable.gradient17ffffffff_stroke66ffffff);
        } else if (id == R.id.tv_custom_module) {
            viewPager.setCurrentItem(1);
            tvRegularModule.setTextColor(Color.parseColor("#EEF6FA"));
            tvCustomModule.setTextColor(Color.parseColor("#64D0A2"));
            tvRegularModule.setBackgroundResource(R.drawable.gradient17ffffffff_stroke66ffffff);
            tvCustomModule.setBackgroundResource(R.drawable.gradient_radius2dp_64d0a2);
        } else if (id == R.id.bt_action) {
            // The action button checks the tree and then asks for the password before saving.
            OnAction();
        } else if (id == R.id.ll_back) {
            _mActivity.onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateModuleDataEvent event) {
        UserBean userBean = JSON.parseObject(NDCacheToolKit.getInstance(_mActivity).getNowLoginUserData(), UserBean.class);
        String loginPhone = userBean.getMobile();
        mMagnetismCustomEntityList = magnetismCustomEntityDao.queryBuilder().where(MagnetismCustomEntityDao.Properties.LoginPhone.eq(loginPhone)).orderDesc(MagnetismCustomEntityDao.Properties.CreateDate).list();
        if (mMagnetismCustomEntityList == null) {
            mMagnetismCustomEntityList = new ArrayList<>();
        }
        MagnetismCustomEntity entity = new MagnetismCustomEntity();
        entity.setName(getString(R.string.add_mode));
        entity.setDataType(2);
        mMagnetismCustomEntityList.add(entity);
        magnetismCustomAdapter.setDatas(mMagnetismCustomEntityList);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateInMSPassEvent event) {
        if (tempUser != null) {
            DaoSession daoSession = DBManager.getInstance(getContext()).getWriteDaoSession();
            final MagnetismPlanEntityDao magnetismPlanEntityDao = daoSession.getMagnetismPlanEntityDao();
            final MagnetismPlanCourseEntityDao magnetismPlanCourseEntityDao = daoSession.getMagnetismPlanCourseEntityDao();
            List<MagnetismPlanCourseEntity> magnetismPlanCourseList = magnetismPlanCourseEntityDao.queryBuilder().where(MagnetismPlanCourseEntityDao.Properties.UserId.eq(tempUser.getId())).list();
            List<MagnetismPlanEntity> magnetismPlanList = magnetismPlanEntityDao.queryBuilder().where(MagnetismPlanEntityDao.Properties.UserId.eq(tempUser.getId())).list();
            // Stored plans and courses for this user are deleted first, in two separate
            // transactions, before anything is written.
            magnetismPlanEntityDao.deleteInTx(magnetismPlanList);
            magnetismPlanCourseEntityDao.deleteInTx(magnetismPlanCourseList);

            List<MagnetismPlanEntity> entityList = new ArrayList<>();
            // Only course rows are written; the add-course row is skipped. Course order follows
            // courseItems.
            for (CourseTreeItem item : courseItems) {
                if (item.getLevel() == 0) {
                    MagnetismPlanCourseEntity entity = new MagnetismPlanCourseEntity();
                    entity.setName(item.getObj().get("name").getName());
                    entity.setUserId(tempUser.getId());
                    // The id from insert links each child plan to its new course row.
                    long id = magnetismPlanCourseEntityDao.insert(entity);
                    List<CourseTreeItem> childItems = item.getChild();
                    if (childItems != null && childItems.size() > 0) {
                        for (CourseTreeItem childItem : childItems) {
                            MagnetismPlanEntity magnetismPlanEntity = childItem.getObj().get("name");
                            magnetismPlanEntity.setCourseId(id);
                            // Clears the temporary random id and stamps the update time before the
                            // plans are written in one batch.
                            magnetismPlanEntity.setId(null);
                            magnetismPlanEntity.setUpdateTime(System.currentTimeMillis());
                            magnetismPlanEntity.setUserId(tempUser.getId());
                            entityList.add(magnetismPlanEntity);
                        }
                    }
                }
            }
            magnetismPlanEntityDao.insertOrReplaceInTx(entityList);
            MyApp.ShowMsg(0, getContext(), rootLayout, getString(R.string.saved_successfully));
        } else {
            MyApp.ShowMsg(0, getContext(), rootLayout, getString(R.string.failed_save));
        }
    }

    /**
     * Checks for an empty tree (the "add course" row alone), then asks for the password; the save
     * runs on UpdateInMSPassEvent.
     */
    private void OnAction() {
        if (courseItems.size() <= 1) {
            MyApp.ShowMsg(0, getContext(), rootLayout, getString(R.string.add_at_least_one_course));
            return;
        }
        // The password fragment gets an empty map; the save continues in the UpdateInMSPassEvent
        // handler.
        start(InMagnetismSetPWFragment.newInstance(new SerializableMap()), SINGLETASK);
    }

    /**
     * Same delete-then-reinsert as the UpdateInMSPassEvent handler, with the same success and
     * failure messages.
     */
    private void saveUser() {
        if (tempUser != null) {
            DaoSession daoSession = DBManager.getInstance(getContext()).getWriteDaoSession();
            final MagnetismPlanEntityDao magnetismPlanEntityDao = daoSession.getMagnetismPlanEntityDao();
            final MagnetismPlanCourseEntityDao magnetismPlanCourseEntityDao = daoSession.getMagnetismPlanCourseEntityDao();
            List<MagnetismPlanCourseEntity> magnetismPlanCourseList = magnetismPlanCourseEntityDao.queryBuilder().where(MagnetismPlanCourseEntityDao.Properties.UserId.eq(tempUser.getId())).list();
            List<MagnetismPlanEntity> magnetismPlanList = magnetismPlanEntityDao.queryBuilder().where(MagnetismPlanEntityDao.Properties.UserId.eq(tempUser.getId())).list();
            magnetismPlanEntityDao.deleteInTx(magnetismPlanList);
            magnetismPlanCourseEntityDao.deleteInTx(magnetismPlanCourseList);

            List<MagnetismPlanEntity> entityList = new ArrayList<>();
            for (CourseTreeItem item : courseItems) {
                if (item.getLevel() == 0) {
                    MagnetismPlanCourseEntity entity = new MagnetismPlanCourseEntity();
                    entity.setName(item.getObj().get("name").getName());
                    entity.setUserId(tempUser.getId());
                    long id = magnetismPlanCourseEntityDao.insert(entity);
                    List<CourseTreeItem> childItems = item.getChild();
                    if (childItems != null && childItems.size() > 0) {
                        for (CourseTreeItem childItem : childItems) {
                            MagnetismPlanEntity magnetismPlanEntity = childItem.getObj().get("name");
                            magnetismPlanEntity.setCourseId(id);
                            magnetismPlanEntity.setId(null);
                            magnetismPlanEntity.setUpdateTime(System.currentTimeMillis());
                            magnetismPlanEntity.setUserId(tempUser.getId());
                            entityList.add(magnetismPlanEntity);
                        }
                    }
                }
            }
            magnetismPlanEntityDao.insertOrReplaceInTx(entityList);
            MyApp.ShowMsg(0, getContext(), rootLayout, getString(R.string.saved_successfully));
        } else {
            MyApp.ShowMsg(0, getContext(), rootLayout, getString(R.string.failed_save));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateUserDataEvent event) {

        // Refreshes the custom-mode tiles when user data changes.
        initCustomData();
    }

    /**
     * Reloads the custom modes newest first for the current login's phone and appends the add-mode
     * tile, as the UpdateModuleDataEvent handler does.
     */
    private void initCustomData() {
        UserBean userBean = JSON.parseObject(NDCacheToolKit.getInstance(_mActivity).getNowLoginUserData(), UserBean.class);
        String loginPhone = userBean.getMobile();
        mMagnetismCustomEntityList = magnetismCustomEntityDao.queryBuilder().where(MagnetismCustomEntityDao.Properties.LoginPhone.eq(loginPhone)).orderDesc(MagnetismCustomEntityDao.Properties.CreateDate).list();
        MagnetismCustomEntity entity = new MagnetismCustomEntity();
        entity.setName(getString(R.string.add_mode));
        entity.setDataType(2);
        mMagnetismCustomEntityList.add(entity);
        magnetismCustomAdapter.setDatas(mMagnetismCustomEntityList);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in initView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Confirms deletion of a stored custom mode; the title is formatted with the mode's name.
     */
    private void showDeleteDialog(MagnetismCustomEntity entity) {
        DeleteDialog deleteDialog = new DeleteDialog(getContext());
        deleteDialog.setsTitle(String.format(getString(R.string.confirm_delete_tip), entity.getName()))
                .setsMessage(getString(R.string.delete_mode_data_tip))
                .setsCancel("cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                })
                .setsConfirm("sure", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes the database row, then rebuilds the tile list from the database
                        // so positions match again.
                        magnetismCustomEntityDao.delete(entity);
                        initCustomData();
                        deleteDialog.dismiss();
                        MyApp.ShowMsg(1, getContext(), rootLayout, getString(R.string.successfully_deleted));
                    }
                }).show();

    }
}
