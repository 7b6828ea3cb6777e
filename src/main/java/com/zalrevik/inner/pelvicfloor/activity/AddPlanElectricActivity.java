/*
 * Lets the user build electric-stimulation plans from two lists. The first is a project tree
 * loaded from the database: tapping a plan row opens the name form in edit mode, and tapping a
 * project's add control opens it in add mode. The second is an in-memory cure tree built through
 * dialogs. The form's button text decides whether OnAddPlan inserts a new plan with the cure tree
 * and interval, or renames an existing one. Project and plan lookups go by display name against
 * the lists initData last loaded, so initData must run before any tree callback. Every save or
 * delete posts UpdateModuleDataEvent and reloads the tree.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.CommonAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.CureTreeAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.CureTreeImplAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.TreeAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.TreeImplAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity;
import com.zalrevik.inner.pelvicfloor.bean.CureTreeItem;
import com.zalrevik.inner.pelvicfloor.bean.TreeItem;
import com.zalrevik.inner.pelvicfloor.dialog.DeleteDialog;
import com.zalrevik.inner.pelvicfloor.dialog.NewCureDialog;
import com.zalrevik.inner.pelvicfloor.dialog.NewProjectPlanDialog;
import com.zalrevik.inner.pelvicfloor.dialog.SelectCureItemDialog;
import com.zalrevik.inner.pelvicfloor.entity.ProjectPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.ShockCureEntity;
import com.zalrevik.inner.pelvicfloor.entity.ShockCureItemEntity;
import com.zalrevik.inner.pelvicfloor.entity.ShockModuleEntity;
import com.zalrevik.inner.pelvicfloor.entity.ShockPlanEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateModuleDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ProjectPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ShockModuleEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ShockPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Screen for building electric-stimulation plans: a project tree (projects at level 0, their shock
 * plans at level 3) read from the database, and a cure tree in cureTempList that is saved with a
 * new plan.
 */
public class AddPlanElectricActivity extends BaseActivity implements View.OnClickListener {
    private PercentFrameLayout rootLayout;
    private RecyclerView mRVModule, mRVCure;
    private RelativeLayout rlSettingModuleLayout;
    private Button btAddModule;
    private EditText etPlanName;
    private Button btSubIntervalDay, btAddIntervalDay;
    private TextView tvIntervalDay;

    /**
     * treeAdapter shows the database project tree and cureTreeAdapter shows cureTempList;
     * initViews creates both before initListeners attaches handlers to them.
     */
    private TreeAdapter treeAdapter;
    private CureTreeAdapter cureTreeAdapter;

    /**
     * Snapshots filled by initData; checkProject and checkPlan search them by name, so they only
     * change on the next reload.
     */
    private List<ProjectPlanEntity> projectEntityList;
    private List<ShockPlanEntity> planEntityList;

    /**
     * Project that a new plan is attached to; it stays 0 until a project add control or a plan row
     * is tapped.
     */
    private long nowSelectProjectId = 0;
    private long nowSelectCureId = 0;

    /**
     * Cure roots and their children; OnAddPlan saves them with a new plan, and each change passes
     * the same list back to the adapter.
     */
    ArrayList<CureTreeItem> cureTempList = new ArrayList<>();

    /**
     * Plan being edited; updateShock sets it and defaultShock clears it, and the edit branch of
     * OnAddPlan does nothing while it is null.
     */
    private ShockPlanEntity nowSelectPlanEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_plan);
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);

        initViews();
        initListeners();

        initData();
    }

    /**
     * Days between treatments, kept within 0 to 3 by the two step buttons and written into every
     * cure saved with a new plan.
     */
    private int intervalDay = 0;

    private void initViews() {
        rootLayout = findViewById(R.id.activity_main_rootLayout);
        mRVModule = findViewById(R.id.rv_module);
        mRVCure = findViewById(R.id.rv_cure);
        rlSettingModuleLayout = findViewById(R.id.rl_setting_module_layout);
        btAddModule = findViewById(R.id.bt_add_module);
        etPlanName = findViewById(R.id.et_plan_name);
        btSubIntervalDay = findViewById(R.id.bt_sub_interval_day);
        btAddIntervalDay = findViewById(R.id.bt_add_interval_day);
        tvIntervalDay = findViewById(R.id.tv_interval_day);

        treeAdapter = new TreeImplAdapter(this);
        cureTreeAdapter = new CureTreeImplAdapter(this);

        LinearLayoutManager moduleManager = new LinearLayoutManager(this);
        mRVModule.setLayoutManager(moduleManager);
        mRVModule.setAdapter(treeAdapter);

        LinearLayoutManager cureManager = new LinearLayoutManager(this);
        mRVCure.setLayoutManager(cureManager);
        mRVCure.setAdapter(cureTreeAdapter);
    }

    private void initListeners() {
        findViewById(R.id.tv_start).setOnClickListener(this);
        // Lowers the interval by one and redraws it with the day suffix; at 0 the tap is ignored,
        // so the value cannot go negative.
        btSubIntervalDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (intervalDay > 0) {
                    intervalDay--;
                    tvIntervalDay.setText(intervalDay + "天");
                }
            }
        });

        // Raises the interval by one up to 3; from 2 a tap gives 3, and a further tap changes
        // nothing.
        btAddIntervalDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (intervalDay < 3) {
                    intervalDay++;
                    tvIntervalDay.setText(intervalDay + "天");
                }
            }
        });


        // Row taps first toggle expansion. A level 3 row is then treated as a plan: it is found by
        // its name, its project becomes the current one and the form switches to edit mode for it.
        treeAdapter.setOnItemClickListener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Object data) {
                TreeItem item = (TreeItem) data;
                if (item.isOpen()) {
                    /** 折叠 */
                    treeAdapter.doClose(position, item);
                } else {
                    /** 打开 */
                    treeAdapter.doOpen(position, item);
                }
                // checkPlan returns the first plan in planEntityList with this name, so two plans
                // sharing a name would both open the first one.
                if (item.getLevel() == 3) {
                    String name = item.getObj().get("name");
                    ShockPlanEntity planEntity = checkPlan(name);
                    nowSelectProjectId = planEntity.getProjectId();
                    updateShock(planEntity);

                    treeAdapter.setSelect(position, true, item);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        // This listener type carries the per-row add and delete controls; a project's add control
        // selects that project and resets the form to add mode.
        treeAdapter.setOnItemClickListener(new TreeAdapter.OnItemClickListener() {
            @Override
            public void onItemAddClick(View view, int position, Object data) {
                TreeItem item = (TreeItem) data;

                String name = item.getObj().get("name");
                ProjectPlanEntity planEntity = checkProject(name);
                nowSelectProjectId = planEntity.getId();

                defaultShock();
            }

            @Override
            public void onItemDeleteClick(View view, int position, Object data) {
                TreeItem item = (TreeItem) data;
                // Level 0 rows are projects and level 3 rows are plans; the level passed to
                // showDeleteDialog picks what the confirm button deletes.
                if (item.getLevel() == 0) {
                    String name = item.getObj().get("name");
                    ProjectPlanEntity planEntity = checkProject(name);
                    long id = planEntity.getId();
                    showDeleteDialog(0, id, "确定删除吗？\n删除项目会包括项目下的所有模式会一并删除");
                } else if (item.getLevel() == 3) {
                    String name = item.getObj().get("name");
                    ShockPlanEntity planEntity = checkPlan(name);
                    long id = planEntity.getId();
                    showDeleteDialog(3, id, "确定删除吗？");
                }
            }
        });

        cureTreeAdapter.setOnItemClickListener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Object data) {
                CureTreeItem item = (CureTreeItem) data;
                if (item.isOpen()) {
                    /** 折叠 */
                    cureTreeAdapter.doClose(position, item);
                } else {
                    /** 打开 */
                    cureTreeAdapter.doOpen(position, item);
                }
                if (item.getLevel() == 3) {
                    ShockCureItemEntity cureEntity = item.getObj().get("name");

                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        // A cure root's add control opens the item picker with that cure's name, which
        // showSelectCureModuleDialog uses to find the root to extend.
        cureTreeAdapter.setOnItemClickListener(new CureTreeAdapter.OnItemClickListener() {
            @Override
            public void onItemAddClick(View view, int position, Object data) {
                CureTreeItem item = (CureTreeItem) data;
                ShockCureItemEntity cureEntity = item.getObj().get("name");
                String levelName = cureEntity.getName();

                showSelectCureModuleDialog(levelName);
            }

            @Override
            public void onItemDeleteClick(View view, int position, Object data) {
                CureTreeItem item = (CureTreeItem) data;
                // 疗程连同其模式（展开时也在列表中）一起移除；模式从其疗程中移除
                if (item.getLevel() == 0) {
                    // Example: with cure A expanded over x and y the list is A, x, y; removing A's
                    // children first leaves only A, which the later remove then drops.
                    cureTempList.removeAll(item.getChild());
                } else if (item.getLevel() == 3) {
                    // Removing a level 3 row from every cure's child list reaches whichever root
                    // owns it without having to know which one.
                    for (CureTreeItem cure : cureTempList) {
                        cure.getChild().remove(item);
                    }
                }
                // Runs for both levels: the row itself leaves the flat list, and passing the same
                // list back refreshes the adapter.
                cureTempList.remove(item);
                cureTreeAdapter.setDatas(cureTempList);
            }
        });
    }

    /**
     * levelName picks the cure root to receive the chosen items. Each picked entity is wrapped in
     * a new level 3 row by reference, so OnAddPlan later writes ids onto these same entity
     * objects.
     */
    private void showSelectCureModuleDialog(String levelName) {
        SelectCureItemDialog cureItemDialog = new SelectCureItemDialog(this);
        cureItemDialog.setsConfirm("sure", new SelectCureItemDialog.OnConfirmClickListener() {
            @Override
            public void onConfirmItemClick(View view, List<ShockCureItemEntity> list) {
                // An empty selection adds nothing and skips the refresh, but the dialog is still
                // dismissed below.
                if (list.size() > 0) {

                    for (CureTreeItem cure : cureTempList) {
                        ShockCureItemEntity cureEntity = cure.getObj().get("name");
                        String cureName = cureEntity.getName();
                        // Every row whose entity name equals levelName receives the new children,
                        // so the match is by name, not by the tapped row.
                        if (cureName.equals(levelName)) {
                            List<CureTreeItem> cureTreeItemList = new ArrayList<>();
                            for (ShockCureItemEntity shockCureItemEntity : list) {
                                CureTreeItem cureTreeItem = getCureItemTreeItem(3, shockCureItemEntity);
                                cureTreeItemList.add(cureTreeItem);
                            }
                            cure.addChilds(cureTreeItemList);
                        }
                    }

                    cureTreeAdapter.setDatas(cureTempList);
                }
                cureItemDialog.dismiss();
            }

            @Override
            public void onCanceItemClick(View view) {
                cureItemDialog.dismiss();
            }
        }).show();
    }

    /**
     * type 0 deletes a project with its plans, and type 3 deletes one plan. Any other value
     * deletes nothing but still shows success and reloads.
     */
    private void showDeleteDialog(int type, long id, String title) {
        DeleteDialog deleteDialog = new DeleteDialog(this);
        deleteDialog.setsTitle(title).setsCancel("cancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
            }
        }).setsConfirm("sure", new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (type == 0) {
                    DaoSession writeSession = DBManager.getInstance(AddPlanElectricActivity.this).getWriteDaoSession();

                    ProjectPlanEntityDao projectEntityDao = writeSession.getProjectPlanEntityDao();
                    ShockPlanEntityDao planEntityDao = writeSession.getShockPlanEntityDao();

                    // Plans are removed one by one before the project row, so that no plan is left
                    // pointing at a deleted project id.
                    List<ShockPlanEntity> shockPlanEntityList = planEntityDao.queryBuilder().where(ShockPlanEntityDao.Properties.ProjectId.eq(id)).list();
                    for (ShockPlanEntity shockPlanEntity : shockPlanEntityList) {
                        planEntityDao.delete(shockPlanEntity);
                    }

                    projectEntityDao.deleteByKey(id);
                } else if (type == 3) {
                    DaoSession writeSession = DBManager.getInstance(AddPlanElectricActivity.this).getWriteDaoSession();

                    ShockPlanEntityDao planEntityDao = writeSession.getShockPlanEntityDao();
                    planEntityDao.deleteByKey(id);
                }
                deleteDialog.dismiss();
                MyApp.ShowMsg(1, AddPlanElectricActivity.this, rootLayout, "删除成功");
                EventBus.getDefault().post(new UpdateModuleDataEvent());
                // Reloading rebuilds the tree and the lookup lists from the database, so later
                // name lookups no longer find the deleted rows.
                initData();
            }
        }).show();
    }

    /**
     * Puts the form in add mode; the button label set here is the text OnAddPlan compares against
     * to choose its insert branch.
     */
    private void defaultShock() {
        nowSelectPlanEntity = null;
        rlSettingModuleLayout.setVisibility(View.VISIBLE);
        btAddModule.setText("添加方案");
        etPlanName.setText("");
    }

    /**
     * Switches the form into edit mode for the given plan and fills in its name.
     */
    private void updateShock(ShockPlanEntity planEntity) {
        nowSelectPlanEntity = planEntity;
        rlSettingModuleLayout.setVisibility(View.VISIBLE);
        btAddModule.setText("修改方案");
        etPlanName.setText(planEntity.getName());
    }

    /**
     * Linear scan of projectEntityList that returns the first project whose name equals name, or
     * null when none matches.
     */
    private ProjectPlanEntity checkProject(String name) {
        ProjectPlanEntity projectPlanEntity = null;
        for (ProjectPlanEntity item : projectEntityList) {
            if (item.getName().equals(name)) {
                projectPlanEntity = item;
                break;
            }
        }
        return projectPlanEntity;
    }

    /**
     * Same scan over planEntityList; the result is null when no loaded plan has this name.
     */
    private ShockPlanEntity checkPlan(String name) {
        ShockPlanEntity planEntity = null;
        for (ShockPlanEntity item : planEntityList) {
            if (item.getName().equals(name)) {
                planEntity = item;
                break;
            }
        }
        return planEntity;
    }

    /**
     * Rebuilds the project tree from the read session, with projects as level 0 roots and their
     * plans as level 3 children. Any exception is printed and the adapter keeps its previous rows.
     */
    private void initData() {
        try {
            DaoSession readSession = DBManager.getInstance(this).getReadDaoSession();
            ShockPlanEntityDao planEntityDao = readSession.getShockPlanEntityDao();

            ProjectPlanEntityDao projectEntryDao = readSession.getProjectPlanEntityDao();

            projectEntityList = projectEntryDao.queryBuilder().list();
            planEntityList = planEntityDao.queryBuilder().list();

            ArrayList<TreeItem> treeItems = new ArrayList<>();
            HashMap<Long, List<ShockPlanEntity>> projectPlansMap = new HashMap<>();
            HashMap<Long, String> id_name_map = new HashMap<>();
            // Every project gets an empty list first, so a project with no plans still shows as a
            // root with no children.
            for (ProjectPlanEntity item : projectEntityList) {
                projectPlansMap.put(item.getId(), new ArrayList<>());
                id_name_map.put(item.getId(), item.getName());
            }

            // Example: projects 1 "A" and 2 "B", with plans p and q in project 1 and r in project
            // 2, give A over p and q, and B over r. A plan whose project id has no list makes get
            // return null, which throws and ends the rebuild in the catch.
            for (ShockPlanEntity planEntity : planEntityList) {
                projectPlansMap.get(planEntity.getProjectId()).add(planEntity);
            }

            // Roots follow the HashMap key order, not the database order of projects.
            for (Long id : projectPlansMap.keySet()) {
                TreeItem treeItem = getTreeItem(0, id_name_map.get(id));
                treeItems.add(treeItem);
                List<ShockPlanEntity> shockList = projectPlansMap.get(id);
                ArrayList<TreeItem> treeItemArrayList = new ArrayList<>();
                for (ShockPlanEntity planEntity : shockList) {
                    treeItemArrayList.add(getTreeItem(3, planEntity.getName()));
                }
                treeItem.addChilds(treeItemArrayList);
            }
            treeAdapter.setDatas(treeItems);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Tree rows carry their label in a map under "name"; the click handlers read it back with the
     * same key to look up entities.
     */
    private TreeItem getTreeItem(int level, String name) {
        HashMap<String, String> objMap = new HashMap<>();
        objMap.put("name", name);
        return new TreeItem(level, false, objMap);
    }

    /**
     * Builds a cure root around a new entity with the given name and a custom time of 10; nothing
     * is written to the database here.
     */
    private CureTreeItem getCureTreeItem(int level, String name) {
        HashMap<String, ShockCureItemEntity> objMap = new HashMap<>();
        ShockCureItemEntity cureItemEntity = new ShockCureItemEntity();
        cureItemEntity.setName(name);
        cureItemEntity.setCustomTime(10);
        objMap.put("name", cureItemEntity);
        return new CureTreeItem(level, false, objMap);
    }

    /**
     * Wraps the given entity without copying it, so OnAddPlan later sets the id and cure id on
     * this very object.
     */
    private CureTreeItem getCureItemTreeItem(int level, ShockCureItemEntity name) {
        HashMap<String, ShockCureItemEntity> objMap = new HashMap<>();
        objMap.put("name", name);
        return new CureTreeItem(level, false, objMap);
    }

    /**
     * Only tv_start is registered with this listener, and tapping it closes the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_start:
                finish();
                break;
        }

    }

    /**
     * New cures are appended as unexpanded roots with no children, and the whole list is handed
     * back to the adapter.
     */
    private void addCureTreeItem(String name) {

        CureTreeItem cureTreeItem = getCureTreeItem(0, name);

        cureTempList.add(cureTreeItem);
        cureTreeAdapter.setDatas(cureTempList);
    }

    /**
     * Confirm only closes the dialog, reports success, posts the update event and reloads the tree
     * from the database.
     */
    public void OnAddProject(View view) {
        NewProjectPlanDialog newProjectDialog = new NewProjectPlanDialog(AddPlanElectricActivity.this);
        newProjectDialog.setsCancel("cancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newProjectDialog.dismiss();
            }
        }).setsConfirm("sure", new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                newProjectDialog.dismiss();
                MyApp.ShowMsg(1, AddPlanElectricActivity.this, rootLayout, "添加成功");
                EventBus.getDefault().post(new UpdateModuleDataEvent());
                initData();
            }
        }).show();
    }

    /**
     * The listener passed to setsCancel handles both outcomes; a confirmed name becomes a new cure
     * root in cureTempList.
     */
    public void OnAddCure(View view) {
        NewCureDialog newCureDialog = new NewCureDialog(AddPlanElectricActivity.this);
        newCureDialog.setsCancel("cancel", new NewCureDialog.OnConfirmClickListener() {
            @Override
            public void onConfirmItemClick(View view, String name) {
                addCureTreeItem(name);
                newCureDialog.dismiss();
            }

            @Override
            public void onCanceItemClick(View view) {
                newCureDialog.dismiss();
            }
        }).show();
    }

    /**
     * Validates the name first. The button label set by defaultShock or updateShock then selects
     * between inserting a new plan and renaming the selected one.
     */
    public void OnAddPlan(View view) {
        String planName = etPlanName.getText().toString();
        if (planName == null || planName.equals("")) {
            MyApp.ShowMsg(2, AddPlanElectricActivity.this, rootLayout, "方案名称不能为空");
            return;
        }
        // A new plan takes nowSelectProjectId, which is 0 if no project was chosen.
        if (btAddModule.getText().equals("添加方案")) {
            ShockPlanEntity planEntity = new ShockPlanEntity();
            planEntity.setName(planName);
            planEntity.setProjectId(nowSelectProjectId);

            ShockPlanEntityDao planEntityDao = DBManager.getInstance(AddPlanElectricActivity.this).getWriteDaoSession().getShockPlanEntityDao();

            // The name check runs over all plans, not just those of the selected project, so a
            // name used anywhere is rejected.
            long count = planEntityDao.queryBuilder().where(ShockPlanEntityDao.Properties.Name.eq(planName)).count();
            //查询是否存在
            if (count > 0) {
                MyApp.ShowMsg(1, AddPlanElectricActivity.this, rootLayout, "该方案名称已存在，请换一个");
                return;
            }

            // insert returns the new row id, which the cure rows below need as their plan id, so
            // the plan must be written before its cures.
            long planId = planEntityDao.insert(planEntity);
            // 疗程(ShockCureEntity)及其模式(ShockCureItemEntity)随方案一起保存
            DaoSession writeSession = DBManager.getInstance(AddPlanElectricActivity.this).getWriteDaoSession();
            for (CureTreeItem cureItem : cureTempList) {
                if (cureItem.getLevel() != 0) continue; // 展开的疗程把其模式行也放进了列表：只存疗程行
                String cureName = cureItem.getObj().get("name").getName();
                // Every cure of this plan gets the same intervalDay, read at the moment of saving.
                long cureId = writeSession.getShockCureEntityDao().insert(new ShockCureEntity(null, planId, cureName, intervalDay));
                for (CureTreeItem child : cureItem.getChild()) {
                    ShockCureItemEntity cureItemEntity = child.getObj().get("name");
                    cureItemEntity.setId(null); // 同一疗程树可再存为另一个方案
                    cureItemEntity.setShockCureId(cureId);
                    writeSession.getShockCureItemEntityDao().insert(cureItemEntity);
                }
            }
            // Only a positive row id is reported as success; the log line records the id either
            // way.
            if (planId > 0) {
                MyApp.ShowMsg(1, AddPlanElectricActivity.this, rootLayout, "添加成功");
            }
            Log.d("AddModuleElectric", "插入结果：" + planId);
        } else if (btAddModule.getText().equals("修改方案")) {
            // Editing needs a plan chosen through updateShock; without one nothing is saved and
            // no message is shown.
            if (nowSelectPlanEntity == null) return;

            ShockPlanEntityDao planEntityDao = DBManager.getInstance(AddPlanElectricActivity.this).getWriteDaoSession().getShockPlanEntityDao();

            // Excluding the plan's own id lets it keep its name: renaming plan 5 to its current
            // name counts 0 rows and is saved.
            long count = planEntityDao.queryBuilder().where(ShockPlanEntityDao.Properties.Name.eq(planName),
                    ShockPlanEntityDao.Properties.Id.notEq(nowSelectPlanEntity.getId())).count();
            //查询是否存在（其他方案）
            if (count > 0) {
                MyApp.ShowMsg(1, AddPlanElectricActivity.this, rootLayout, "该方案名称已存在，请换一个");
                return;
            }
            // This is the project id taken from the plan when its row was tapped, because tapping
            // a project's add control would have switched the form back to add mode.
            nowSelectPlanEntity.setName(planName);
            nowSelectPlanEntity.setProjectId(nowSelectProjectId);

            planEntityDao.update(nowSelectPlanEntity);

            MyApp.ShowMsg(1, AddPlanElectricActivity.this, rootLayout, "修改成功");
        }
        // Reached after either branch, but not after the early returns for an empty name, a
        // duplicate name or a missing selection. The selection screens reload their grids.
        EventBus.getDefault().post(new UpdateModuleDataEvent());
        initData();
    }
}
