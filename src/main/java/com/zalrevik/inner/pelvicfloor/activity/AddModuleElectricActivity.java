/*
 * Lets the user manage modes of pulse settings (rate, pulse width, run, pause, and up and down
 * timings) grouped under projects. All projects and modes are loaded from the database into a
 * tree, and a settings panel edits one mode. Tapping a mode row copies its stored values into the
 * working fields and sets the save button to Modify. A project's add action resets those fields to
 * defaults and sets it to Add. The save handler reads the button text to choose insert or update,
 * and each save or delete posts an UpdateModuleDataEvent and rebuilds the tree.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.CommonAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.TreeAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.TreeImplAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity;
import com.zalrevik.inner.pelvicfloor.bean.TreeItem;
import com.zalrevik.inner.pelvicfloor.dialog.DeleteDialog;
import com.zalrevik.inner.pelvicfloor.dialog.NewProjectDialog;
import com.zalrevik.inner.pelvicfloor.entity.ProjectEntity;
import com.zalrevik.inner.pelvicfloor.entity.ShockModuleEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateModuleDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ProjectEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ShockModuleEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the click listener for every stepper button and the tv_start view; onClick dispatches on
 * the view id.
 */
public class AddModuleElectricActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Projects as last loaded by initData; checkProject searches this list, so it matches the
     * database only as of the latest reload.
     */
    private List<ProjectEntity> projectEntityList;
    /**
     * Project that a new or modified mode is saved under: set from the project row by the add
     * action, and from the mode's own project id when a mode is selected.
     */
    private long nowSelectProjectId;

    private PercentFrameLayout rootLayout;//根布局
    private RecyclerView mRVModule;//模式显示
    private Button btSubRate, btAddRate, btSubPulseWidth, btAddPulseWidth, btSubRunTime, btAddRunTime, btSubPauseTime, btAddPauseTime;
    private TextView tvRate, tvPulseWidth, tvRunTime, tvPauseTime;
    private EditText etModuleName;
    private RelativeLayout rlSettingModuleLayout;//参数设置布局
    private Button btAddModule;
    private TreeAdapter treeAdapter;
    private List<ShockModuleEntity> shockModuleEntityList;//所有的设置实体
    /**
     * Working values shown in the panel and written to the entity on save. The initial values
     * match the defaults the add action restores. accelerationTime has no stepper, so it stays 100
     * for a new mode or keeps the value loaded from a selected one.
     */
    private int rate = 1, accelerationTime = 100, pulseWidth = 1, runTime = 1, pauseTime = 1, upTime = 100, upKeepTime = 100, downTime = 100, downKeepTime = 100;

    /**
     * Set by updateShock and cleared by defaultShock; the Modify branch of OnAddModule does
     * nothing while it is null.
     */
    private ShockModuleEntity nowSelectShockModuleEntity;//当前选择的设置实体
    private Button btSubDownTime, btAddDownTime;
    private Button btSubDownKeepTime, btAddDownKeepTime;
    private Button btSubUpTime, btAddUpTime;
    private Button btSubUpKeepTime, btAddUpKeepTime;

    private TextView tvUpTime, tvUpKeepTime, tvDownTime, tvDownKeepTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_module);
    }

    @Override
    protected void onCreateDelay(@Nullable Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        initViews();
        initListeners();
        initData();
    }

    private void initViews() {
        rootLayout = findViewById(R.id.activity_main_rootLayout);
        mRVModule = findViewById(R.id.rv_module);
        btSubRate = findViewById(R.id.bt_sub_rate);
        btAddRate = findViewById(R.id.bt_add_rate);
        tvRate = findViewById(R.id.tv_rate);
        tvPulseWidth = findViewById(R.id.tv_pulse_width);
        tvRunTime = findViewById(R.id.tv_run_time);
        tvPauseTime = findViewById(R.id.tv_pause_time);
        btSubPulseWidth = findViewById(R.id.bt_sub_pulse_width);
        btAddPulseWidth = findViewById(R.id.bt_add_pulse_width);
        btSubRunTime = findViewById(R.id.bt_sub_run_time);
        btAddRunTime = findViewById(R.id.bt_add_run_time);
        btSubPauseTime = findViewById(R.id.bt_sub_pause_time);
        btAddPauseTime = findViewById(R.id.bt_add_pause_time);
        etModuleName = findViewById(R.id.et_module_name);
        rlSettingModuleLayout = findViewById(R.id.rl_setting_module_layout);
        btAddModule = findViewById(R.id.bt_add_module);

        btSubDownTime = findViewById(R.id.bt_sub_down_time);
        btAddDownTime = findViewById(R.id.bt_add_down_time);
        btSubDownKeepTime = findViewById(R.id.bt_sub_down_keep_time);
        btAddDownKeepTime = findViewById(R.id.bt_add_down_keep_time);
        btSubUpTime = findViewById(R.id.bt_sub_up_time);
        btAddUpTime = findViewById(R.id.bt_add_up_time);
        btSubUpKeepTime = findViewById(R.id.bt_sub_up_keep_time);
        btAddUpKeepTime = findViewById(R.id.bt_add_up_keep_time);

        tvUpTime = findViewById(R.id.tv_up_time);
        tvUpKeepTime = findViewById(R.id.tv_up_keep_time);
        tvDownTime = findViewById(R.id.tv_down_time);
        tvDownKeepTime = findViewById(R.id.tv_down_keep_time);

        treeAdapter = new TreeImplAdapter(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRVModule.setLayoutManager(linearLayoutManager);
        mRVModule.setAdapter(treeAdapter);
    }

    private void initListeners() {
        findViewById(R.id.tv_start).setOnClickListener(this);
        btSubRate.setOnClickListener(this);
        btAddRate.setOnClickListener(this);
        btSubDownTime.setOnClickListener(this);
        btAddDownTime.setOnClickListener(this);
        btSubDownKeepTime.setOnClickListener(this);
        btAddDownKeepTime.setOnClickListener(this);
        btSubUpTime.setOnClickListener(this);
        btAddUpTime.setOnClickListener(this);
        btSubUpKeepTime.setOnClickListener(this);
        btAddUpKeepTime.setOnClickListener(this);

        btSubPulseWidth.setOnClickListener(this);
        btAddPulseWidth.setOnClickListener(this);
        btSubRunTime.setOnClickListener(this);
        btAddRunTime.setOnClickListener(this);
        btSubPauseTime.setOnClickListener(this);
        btAddPauseTime.setOnClickListener(this);
        // Any row tap toggles it open or closed; only level 3 rows, which are modes, also load
        // their values into the panel.
        treeAdapter.setOnItemClickListener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos, Object data) {
                TreeItem treeItem = (TreeItem) data;
                if (treeItem.isOpen()) {
                    treeAdapter.doClose(pos, treeItem);
                } else {
                    treeAdapter.doOpen(pos, treeItem);
                }

                if (treeItem.getLevel() == 3) {
                    //说明是选中设置模式
                    String name = treeItem.getObj().get("name");
                    // The tree item carries only the display name, so the mode is found by name
                    // and the first loaded mode with that name is used.
                    ShockModuleEntity shockModuleEntity = checkShockModule(name);
                    // Taking the project from the mode itself means a later Modify keeps the mode
                    // in the same project.
                    nowSelectProjectId = shockModuleEntity.getProjectId();
                    //显示对应的参数
                    rate = shockModuleEntity.getRate();
                    accelerationTime = shockModuleEntity.getQuickenTime();
                    pulseWidth = shockModuleEntity.getPulseWidth();
                    runTime = shockModuleEntity.getRunTime();
                    pauseTime = shockModuleEntity.getPauseTime();

                    treeAdapter.setSelect(pos, true, treeItem);

                    // These four getters may return null. In that case the default 100 is used, not
                    // the previous selection's value.
                    upTime = shockModuleEntity.getUpTime() == null ? 100 : shockModuleEntity.getUpTime();

                    upKeepTime = shockModuleEntity.getUpKeepTime() == null ? 100 : shockModuleEntity.getUpKeepTime();

                    downTime = shockModuleEntity.getDownTime() == null ? 100 : shockModuleEntity.getDownTime();

                    downKeepTime = shockModuleEntity.getDownKeepTime() == null ? 100 : shockModuleEntity.getDownKeepTime();

                    // Runs after all working fields are assigned, because updateShock draws the
                    // labels from the fields, not from the entity.
                    updateShock(shockModuleEntity);
                }
            }

            @Override
            public void onItemLongClick(View v, int pos) {

            }
        });


        // Registers the per-row add and delete actions through the tree adapter's own listener
        // type.
        treeAdapter.setOnItemClickListener(new TreeAdapter.OnItemClickListener() {
            @Override
            public void onItemAddClick(View v, int pos, Object data) {
                TreeItem treeItem = (TreeItem) data;
                rlSettingModuleLayout.setVisibility(View.VISIBLE);
                // The project is resolved by the row's name in projectEntityList, so the first
                // project with that name supplies the id.
                nowSelectProjectId = checkProject(treeItem.getObj().get("name")).getId();//项目id

                //设置默认值
                rate = 1;
                accelerationTime = 100;
                pulseWidth = 1;
                runTime = 1;
                pauseTime = 1;
                upTime = 100;
                upKeepTime = 100;
                downTime = 100;
                downKeepTime = 100;

                // Clears any mode selection and shows the defaults just set, so the panel saves a
                // new mode under this project.
                defaultShock();
            }

            @Override
            public void onItemDeleteClick(View v, int pos, Object data) {
                TreeItem treeItem = (TreeItem) data;
                // Level 0 rows are projects and level 3 rows are modes. The level and the matching
                // primary key go to the dialog so its confirm knows which table to delete from.
                if (treeItem.getLevel() == 0) {
                    //说明是删除项目
                    ProjectEntity projectEntity = checkProject(treeItem.getObj().get("name"));
                    long projectId = projectEntity.getId();//项目id
                    showDeleteDialog(0, projectId, "Are you sure to delete?？\nDeleting a project will include deleting all modes under the project");
                } else if (treeItem.getLevel() == 3) {
                    ShockModuleEntity shockModuleEntity = checkShockModule(treeItem.getObj().get("name"));
                    long shockId = shockModuleEntity.getId();
                    showDeleteDialog(3, shockId, "Are you sure to delete?？");
                }
            }
        });
    }

    /**
     * Shows a confirm dialog whose sure button deletes by level: 0 deletes a project with all its
     * modes, 3 deletes one mode by key. Any other level deletes nothing but still reports success
     * and reloads.
     */
    private void showDeleteDialog(final int level, final long id, String title) {
        final DeleteDialog deleteDialog = new DeleteDialog(this);
        deleteDialog
                .setsTitle(title)
                .setsCancel("cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                })
                .setsConfirm("sure", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (level == 0) {
                            //说明是删除项目
                            DaoSession writeDaoSession = DBManager.getInstance(AddModuleElectricActivity.this).getWriteDaoSession();
                            ProjectEntityDao projectEntityDao = writeDaoSession.getProjectEntityDao();
                            ShockModuleEntityDao shockModuleEntityDao = writeDaoSession.getShockModuleEntityDao();

                            //查找设置实体对应项目id是当前工程的id
                            List<ShockModuleEntity> shockModuleEntityList = shockModuleEntityDao.queryBuilder().where(ShockModuleEntityDao.Properties.ProjectId.eq(id)).list();
                            //删除对应的设置
                            for (ShockModuleEntity shockModuleEntity : shockModuleEntityList) {
                                shockModuleEntityDao.delete(shockModuleEntity);
                            }
                            projectEntityDao.deleteByKey(id);
                        } else if (level == 3) {
                            DBManager.getInstance(AddModuleElectricActivity.this).getWriteDaoSession().getShockModuleEntityDao().deleteByKey(id);
                        }
                        // After deletion the dialog closes, a message shows, listeners are told to
                        // refresh, and the tree is rebuilt from the database.
                        deleteDialog.dismiss();
                        MyApp.ShowMsg(1, AddModuleElectricActivity.this, rootLayout, "Delete successfully");
                        EventBus.getDefault().post(new UpdateModuleDataEvent());
                        initData();
                    }
                })
                .show();
    }

    /**
     * Prepares the panel for a new mode: clears the selection, sets the button text to Add (the
     * text OnAddModule checks), empties the name and renders the current working fields with their
     * unit suffixes.
     */
    private void defaultShock() {
        nowSelectShockModuleEntity = null;
        rlSettingModuleLayout.setVisibility(View.VISIBLE);
        btAddModule.setText("Add");

        etModuleName.setText("");
        tvRate.setText(rate + "Hz");
        tvPulseWidth.setText(pulseWidth + "μS");
        tvRunTime.setText(runTime + "S");
        tvPauseTime.setText(pauseTime + "S");
        tvUpTime.setText(upTime + "mS");
        tvDownTime.setText(downTime + "mS");
        tvUpKeepTime.setText(upKeepTime + "mS");
        tvDownKeepTime.setText(downKeepTime + "mS");
    }

    /**
     * Prepares the panel to modify the given mode. It keeps the entity for OnAddModule, sets the
     * button to Modify, fills the name from the entity and renders the other labels from the
     * working fields.
     */
    private void updateShock(ShockModuleEntity shockModuleEntity) {
        nowSelectShockModuleEntity = shockModuleEntity;
        rlSettingModuleLayout.setVisibility(View.VISIBLE);
        btAddModule.setText("Modify");
        etModuleName.setText(shockModuleEntity.getName());
        tvRate.setText(rate + "Hz");
        tvPulseWidth.setText(pulseWidth + "μS");
        tvRunTime.setText(runTime + "S");
        tvPauseTime.setText(pauseTime + "S");

        tvUpTime.setText(upTime + "mS");
        tvDownTime.setText(downTime + "mS");
        tvUpKeepTime.setText(upKeepTime + "mS");
        tvDownKeepTime.setText(downKeepTime + "mS");
    }

    /**
     * Linear search by exact name; the first match is returned, and null when none matches.
     */
    private ProjectEntity checkProject(String name) {
        for (ProjectEntity projectEntity : projectEntityList) {
            if (projectEntity.getName().equals(name)) {
                return projectEntity;
            }
        }
        return null;
    }

    /**
     * Same search over the loaded modes; the first mode with that name is returned, or null when
     * none matches.
     */
    private ShockModuleEntity checkShockModule(String name) {
        for (ShockModuleEntity shockModuleEntity : shockModuleEntityList) {
            if (shockModuleEntity.getName().equals(name)) {
                return shockModuleEntity;
            }
        }
        return null;
    }

    /**
     * Rebuilds the tree from scratch. It reads all projects and modes, groups modes by project
     * key, then adds one level 0 row per project with a level 3 child row for each of its modes.
     */
    private void initData() {
        try {
            Map<Long/*项目主键*/, List<ShockModuleEntity>/*项目底下的所有设置*/> map = new HashMap<>();
            Map<Long/*项目主键*/, String/*项目名字*/> map_name = new HashMap<>();

            //查询所有的项目
            DaoSession daoSession = DBManager.getInstance(this).getReadDaoSession();
            ShockModuleEntityDao shockModuleEntityDao = daoSession.getShockModuleEntityDao();
            ProjectEntityDao projectEntityDao = daoSession.getProjectEntityDao();

            // Both lists are replaced here, so later name lookups see the fresh rows.
            projectEntityList = projectEntityDao.queryBuilder().list();
            shockModuleEntityList = shockModuleEntityDao.queryBuilder().list();

            List<TreeItem> treeItems = new ArrayList<>();//可以传进row资源文件的数据

            for (ProjectEntity projectEntity : projectEntityList) {
                // Each project gets an empty list up front, so a project without modes still
                // appears as a parent row.
                map.put(projectEntity.getId(), new ArrayList<ShockModuleEntity>());
                map_name.put(projectEntity.getId(), projectEntity.getName());
            }

            //将设置放入项目对应的map中的值中
            for (ShockModuleEntity shockModuleEntity : shockModuleEntityList) {
                // Each mode is appended to its project's list in query order, which becomes the
                // order of the child rows.
                map.get((shockModuleEntity.getProjectId())).add(shockModuleEntity);
            }

            // HashMap key order is unspecified, so project rows need not follow the query order.
            for (long key_id : map.keySet()) {
                TreeItem parentTreeItem = getTreeItem(0, map_name.get(key_id));//获取父树控件
                treeItems.add(parentTreeItem);
                List<TreeItem> childTreeItems = new ArrayList<>();
                for (ShockModuleEntity shockModuleEntity : map.get(key_id)) {
                    childTreeItems.add(getTreeItem(3, shockModuleEntity.getName()));
                }
                parentTreeItem.addChilds(childTreeItems);
            }


            treeAdapter.setDatas(treeItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a name under the key "name", the key the click handlers read back. Rows start closed.
     */
    private TreeItem getTreeItem(int level, String name) {
        HashMap<String, String> map = new HashMap<>();
        map.put("name", name);
        return new TreeItem(level, false, map);
    }

    @Override
    public void onClick(View view) {
        // Each stepper case returns early at its bound without touching the label; otherwise it
        // changes the field by one step and redraws the label with its unit.
        switch (view.getId()) {
            case R.id.tv_start:
                finish();
                break;
            case R.id.bt_sub_rate:
                // Rate runs from 1 to 1000 Hz in steps of 1; for example, at 2 one tap gives 1,
                // and a further tap is ignored.
                if (rate == 1) {
                    return;
                }

                rate--;
                tvRate.setText(rate + "Hz");
                break;
            case R.id.bt_add_rate:
                if (rate == 1000) {
                    return;
                }

                rate++;
                tvRate.setText(rate + "Hz");
                break;
            case R.id.bt_sub_pulse_width:
                // Pulse width runs from 1 to 2000 μS in steps of 1.
                if (pulseWidth == 1) {
                    return;
                }

                pulseWidth--;
                tvPulseWidth.setText(pulseWidth + "μS");
                break;
            case R.id.bt_add_pulse_width:
                if (pulseWidth == 2000) {
                    return;
                }

                pulseWidth++;
                tvPulseWidth.setText(pulseWidth + "μS");
                break;
            case R.id.bt_sub_run_time:
                // Run time and pause time each run from 1 to 99 S in steps of 1.
                if (runTime == 1) {
                    return;
                }

                runTime--;
                tvRunTime.setText(runTime + "S");
                break;
            case R.id.bt_add_run_time:
                if (runTime == 99) {
                    return;
                }

                runTime++;
                tvRunTime.setText(runTime + "S");
                break;
            case R.id.bt_sub_pause_time:
                if (pauseTime == 1) {
                    return;
                }

                pauseTime--;
                tvPauseTime.setText(pauseTime + "S");
                break;
            case R.id.bt_add_pause_time:
                if (pauseTime == 99) {
                    return;
                }

                pauseTime++;
                tvPauseTime.setText(pauseTime + "S");
                break;

            case R.id.bt_sub_up_time:
                // Steps down by 100 and stops at 100; for example, 300 becomes 200, then 100, and
                // further taps are ignored.
                if (upTime == 100) {
                    return;
                }

                upTime -= 100;
                tvUpTime.setText(upTime + "mS");
                break;
            // Up and down times move in steps of 100 from 100 to 9900, which fits the four-digit
            // field of the run screen's frames.
            case R.id.bt_add_up_time:
                if (upTime >= 9900) {
                    return;
                }

                upTime += 100;
                tvUpTime.setText(upTime + "mS");
                break;
            case R.id.bt_sub_up_keep_time:
                // The keep times and the down time follow the same 100 to 9900 range in steps of
                // 100 as the up time.
                if (upKeepTime == 100) {
                    return;
                }

                upKeepTime -= 100;
                tvUpKeepTime.setText(upKeepTime + "mS");
                break;
            case R.id.bt_add_up_keep_time:
                if (upKeepTime >= 9900) {
                    return;
                }

                upKeepTime += 100;
                tvUpKeepTime.setText(upKeepTime + "mS");
                break;
            case R.id.bt_sub_down_time:
                if (downTime == 100) {
                    return;
                }

                downTime -= 100;
                tvDownTime.setText(downTime + "mS");
                break;
            case R.id.bt_add_down_time:
                if (downTime >= 9900) {
                    return;
                }

                downTime += 100;
                tvDownTime.setText(downTime + "mS");
                break;
            case R.id.bt_sub_down_keep_time:
                if (downKeepTime == 100) {
                    return;
                }

                downKeepTime -= 100;
                tvDownKeepTime.setText(downKeepTime + "mS");
                break;
            case R.id.bt_add_down_keep_time:
                if (downKeepTime >= 9900) {
                    return;
                }

                downKeepTime += 100;
                tvDownKeepTime.setText(downKeepTime + "mS");
                break;
        }
    }

    /**
     * Public with a single View parameter, the form Android requires for a handler named in a
     * layout's onClick attribute.
     */
    public void OnAddProject(View view) {
        final NewProjectDialog newProjectDialog = new NewProjectDialog(this);
        newProjectDialog
                .setsCancel("cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newProjectDialog.dismiss();
                    }
                })
                .setsConfirm("sure", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On confirm this handler only dismisses the dialog, reports success,
                        // notifies listeners and rebuilds the tree from the database.
                        newProjectDialog.dismiss();
                        MyApp.ShowMsg(1, AddModuleElectricActivity.this, rootLayout, "Added successfully");
                        EventBus.getDefault().post(new UpdateModuleDataEvent());
                        initData();
                    }
                })
                .show();
    }

    /**
     * Saves the panel as a new mode or as changes to the selected one. The choice follows the
     * button text set by defaultShock or updateShock.
     */
    public void OnAddModule(View view) {
        String name = etModuleName.getText().toString();
        // An empty name stops the save before any database access, with a message.
        if (name == null || name.equals("")) {
            MyApp.ShowMsg(1, AddModuleElectricActivity.this, rootLayout, "The mode name cannot be empty");
            return;
        }

        //添加到数据库
        if (btAddModule.getText().equals("Add")) {
            //添加
            ShockModuleEntity shockModuleEntity = new ShockModuleEntity();
            // Add mode: a new entity is filled from the working fields and the project chosen
            // through the add action.
            shockModuleEntity.setName(name);
            shockModuleEntity.setProjectId(nowSelectProjectId);
            shockModuleEntity.setRate(rate);
            shockModuleEntity.setPauseTime(pauseTime);
            shockModuleEntity.setPulseWidth(pulseWidth);
            shockModuleEntity.setQuickenTime(accelerationTime);
            shockModuleEntity.setRunTime(runTime);

            shockModuleEntity.setUpTime(upTime);
            shockModuleEntity.setUpKeepTime(upKeepTime);
            shockModuleEntity.setDownTime(downTime);
            shockModuleEntity.setDownKeepTime(downKeepTime);

            ShockModuleEntityDao shockModuleEntityDao = DBManager.getInstance(this).getWriteDaoSession().getShockModuleEntityDao();

            //判断名字是否已经存在
            long count = shockModuleEntityDao.queryBuilder().where(ShockModuleEntityDao.Properties.Name.eq(name)).count();
            if (count > 0) {
                MyApp.ShowMsg(1, AddModuleElectricActivity.this, rootLayout, "The mode name already exists, please change it");
                return;
            }

            // The insert returns the new row id; the panel is hidden only when that id is
            // positive.
            long id = shockModuleEntityDao.insert(shockModuleEntity);
            if (id > 0) {
                MyApp.ShowMsg(1, AddModuleElectricActivity.this, rootLayout, "Added successfully");
                rlSettingModuleLayout.setVisibility(View.GONE);
            }
        } else if (btAddModule.getText().equals("Modify")) {
            //修改
            if (nowSelectShockModuleEntity == null) {
                return;
            }
            // The selected entity, taken from the loaded list, is changed in place and then
            // written back by its key with update.
            nowSelectShockModuleEntity.setName(name);
            nowSelectShockModuleEntity.setProjectId(nowSelectProjectId);
            nowSelectShockModuleEntity.setRate(rate);
            nowSelectShockModuleEntity.setPauseTime(pauseTime);
            nowSelectShockModuleEntity.setPulseWidth(pulseWidth);
            nowSelectShockModuleEntity.setQuickenTime(accelerationTime);
            nowSelectShockModuleEntity.setRunTime(runTime);

            nowSelectShockModuleEntity.setUpTime(upTime);
            nowSelectShockModuleEntity.setUpKeepTime(upKeepTime);
            nowSelectShockModuleEntity.setDownTime(downTime);
            nowSelectShockModuleEntity.setDownKeepTime(downKeepTime);
            //更新数据库
            DBManager.getInstance(this).getWriteDaoSession().getShockModuleEntityDao().update(nowSelectShockModuleEntity);
            MyApp.ShowMsg(1, AddModuleElectricActivity.this, rootLayout, "Modified successfully");
            rlSettingModuleLayout.setVisibility(View.GONE);
        }

        // Reached after a successful update and after any insert attempt, including one that
        // returned a non-positive id. The selection screens reload their grids.
        EventBus.getDefault().post(new UpdateModuleDataEvent());
        initData();
    }

}
