/*
 * Runs a magnetic stimulation session in a fragment. It builds a list of modules either from the
 * modules passed in (type 1, ten minutes each) or from the current user's stored plan (type 2),
 * then plays them one after another against a Chronometer. Start, pause and stop buttons, and
 * three GPIO pins polled on a background thread, change runState and send text or hex command
 * strings through the shared JobManager as MsgJob or MsgHexJob. Serial replies arrive as
 * SerialDataEvent on an EventBus background thread; they set the shown intensity, voltage and
 * temperature, or open a prompt screen. On each fresh start, the modules not yet run are copied
 * from the static mSelectModuleList into queueList with start and end offsets in seconds, and the
 * chronometer tick compares elapsed time against those offsets.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.xhapimanager.XHApiManager;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.TagConstraint;
import com.birbit.android.jobqueue.callback.JobManagerCallback;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.activity.PromptActivity;
import com.zalrevik.inner.pelvicfloor.adapter.OnOperateItemClickListener;
import com.zalrevik.inner.pelvicfloor.adapter.RunSelectModuleAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseBackFragment;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanCourseEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.SerialDataEvent;
import com.zalrevik.inner.pelvicfloor.event.UpdateCurrentUserEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismCustomEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanCourseEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.serialutils.MyFunc;
import com.zalrevik.inner.pelvicfloor.service.MsgHexJob;
import com.zalrevik.inner.pelvicfloor.service.MsgJob;
import com.zalrevik.inner.pelvicfloor.utils.AppUtils;
import com.zalrevik.inner.pelvicfloor.utils.DateUtils;
import com.zalrevik.inner.pelvicfloor.utils.HexUtils;
import com.zalrevik.inner.pelvicfloor.wiget.LinearProgressView;
import com.zalrevik.inner.pelvicfloor.wiget.SportProgressView;
import com.tarek360.instacapture.Instacapture;
import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 磁刺激执行
 */
public class MagnetismRunFragment extends BaseBackFragment implements View.OnClickListener {
    private SportProgressView sportProgressView;
    private LinearProgressView treatProgress;
    private TextView tvIntensityValue, tvCountTime, tvModuleName, tip1, tvVoltageValue, tvTemperatureValue, tvPlanTitle;
    private Chronometer chronometerNowTime;
    /**
     * Current output intensity shown on screen. The ±1 buttons keep it within 0 to 100, and it is
     * written into every intensity command as three three-digit copies.
     */
    private int mProgress = 0;
    /**
     * Total session length in seconds. It starts as the unrun modules' minutes times 60, moves by
     * 60 with each per-module minute change, and is reset to the queue length on a fresh start.
     * The tick ends the run when elapsed seconds reach it.
     */
    private int mCountTime = 0;
    private ImageView ivRound, ivStart;
    private LinearLayout llBack, llStart, tvPause, tvStop;
    private RecyclerView rvModule;
    /**
     * Static, so one list is shared by every instance of this fragment. onLazyInitView clears and
     * refills it, and the adapter, the start button and the tick all read the same ModuleBean
     * objects.
     */
    public static List<ModuleBean> mSelectModuleList = new ArrayList<>();
    private Button btSub5, btSub, btAdd, btAdd5;
    private EditText etLeftGpio, etRightGpio;
    private TextView tvStart;
    private PercentFrameLayout rootLayout;
    private RunSelectModuleAdapter selectModuleAdapter;
    /**
     * Chronometer milliseconds at the moment of pausing. A non-zero value tells the start button
     * to resume the head of queueList instead of rebuilding the queue. Stop and the natural end of
     * a run set it back to 0.
     */
    private long pauseTime = 0;
    private int runState = 0;//0初始，1运行，2暂停，3结束
    /**
     * Loop flag for the gpioRun thread. It is volatile so that the false written in onDestroyView
     * on the UI thread is seen by the polling thread, which then leaves its loop.
     */
    private volatile boolean isGPIORun = false;
    private int mType = 1;		// 1单次  2 方案
    /**
     * Target intensity for the ±5 buttons and the two knob pins. It is sent to the device but not
     * copied into mProgress here, and it is written by both the UI thread and the GPIO thread.
     */
    private int tempProgress = 0;
    /**
     * Mode of the module whose start commands were sent last. 0 selects the text stop command and
     * 1 the hex one when pausing, stopping or ending.
     */
    private int mModeType = 0;
    /**
     * Modules passed in under "SelectModuleList"; they are read only in single mode.
     */
    private List<ModuleBean> tempModuleBeanList = new ArrayList<>();
    /**
     * Its id filters every plan query in plan mode, so it must be present when Type is 2.
     */
    private UserEntity mUserEntity;
    /**
     * Modules still to play in the current run, in order, each carrying start and end offsets in
     * seconds; the head is the one playing. This is a raw LinkedList, so every read casts to
     * ModuleBean.
     */
    private LinkedList queueList = new LinkedList();
    private int Aold;
    private int Bold;
    private int pollState = 0;

    int Aold4;
    int Bold4;
    int pollState4 = 0;

    private XHApiManager apiManager;//串口扩展板
    /**
     * Shared by all three pins, so an accepted press on any pin also holds off the others. Pin 1
     * needs 1000 ms since the last accepted action, and pins 2 and 3 need 250 ms.
     */
    private long takeDate;//去抖用
    private ValueAnimator mValueAnimator;//动画

    private JobManager jobManager;//任务队列

    /**
     * Attached to the app-wide JobManager in onLazyInitView and removed in onDestroyView. Apart
     * from logging, only a cancelled job has an effect.
     */
    JobManagerCallback jobManagerCallback = new JobManagerCallback() {
        @Override
        public void onJobAdded(Job job) {
            Log.d("Myjob", "onJobAdded");
        }

        @Override
        public void onJobRun(Job job, int resultCount) {
            Log.d("Myjob", "onJobRun:"+resultCount);
        }

        @Override
        public void onJobCancelled(Job job, boolean byCancelRequest, Throwable throwable) {
            Log.d("Myjob", "onJobCancelled");
            // Any cancellation, whatever its cause, cancels every job tagged "PelvicFloorPad" and
            // then empties the queue. The commands still waiting behind the cancelled one are
            // therefore not sent either.
            jobManager.cancelJobsInBackground(null, TagConstraint.ANY ,"PelvicFloorPad");
            jobManager.clear();//清除jobqueue内残留
        }

        @Override
        public void onDone(Job job) {
            Log.d("Myjob", "onDone");
        }

        @Override
        public void onAfterJobRun(Job job, int resultCode) {
            Log.d("Myjob", "onAfterJobRun");
        }
    };

    /**
     * Head of queueList as last seen by the tick. It lets currentModule refresh the adapter only
     * when the head changes.
     */
    private ModuleBean currentModuleEntity;

    /**
     * Wraps the map in the arguments Bundle under SerializableMap.MAP_KEY. onCreate expects the
     * keys "Type", "SelectModuleList" and "UserEntity" in it.
     */
    public static MagnetismRunFragment newInstance(SerializableMap serializableMap) {
        MagnetismRunFragment fragment = new MagnetismRunFragment();
        Bundle args = new Bundle();
        args.putSerializable(SerializableMap.MAP_KEY, serializableMap);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the field defaults stay: single mode and an empty module list.
        if (bundle == null) return;
        SerializableMap serializableMap = (SerializableMap) bundle.getSerializable(SerializableMap.MAP_KEY);
        if (serializableMap != null) {
            Map<String, Object> datas = serializableMap.getMap();
            // The cast unboxes an Integer, so the map must hold a value under "Type"; a missing
            // entry throws here.
            mType = (int) datas.get("Type");    //1单次  2 方案
            tempModuleBeanList = (List<ModuleBean>) datas.get("SelectModuleList");
            mUserEntity = (UserEntity) datas.get("UserEntity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_magnetism, container, false);
        initView(view);
        return view;
    }

    /**
     * Only looks up views. Listeners, module data, the serial hooks and the GPIO setup are done in
     * onLazyInitView.
     */
    private void initView(View view) {
        tvVoltageValue = view.findViewById(R.id.tv_voltage_value);
        tvTemperatureValue = view.findViewById(R.id.tv_temperature_value);
        tvPlanTitle = view.findViewById(R.id.tv_plan_title);
        sportProgressView = view.findViewById(R.id.sportview);
        treatProgress = view.findViewById(R.id.treat_progress);
        tvIntensityValue = view.findViewById(R.id.tv_intensity_value);
        tvCountTime = view.findViewById(R.id.tv_count_time);
        tvModuleName = view.findViewById(R.id.tv_module_name);
        llBack = view.findViewById(R.id.ll_back);
        tip1 = view.findViewById(R.id.tip1);
        chronometerNowTime = view.findViewById(R.id.chronometer_now_time);
        rootLayout = view.findViewById(R.id.activity_main_rootLayout);
        ivRound = view.findViewById(R.id.iv_round);
        ivStart = view.findViewById(R.id.iv_start);
        rvModule = view.findViewById(R.id.rv_module);
        llStart = view.findViewById(R.id.ll_start);
        tvPause = view.findViewById(R.id.tv_pause);
        tvStop = view.findViewById(R.id.tv_stop);
        tvStart = view.findViewById(R.id.tv_start);
        btSub5 = view.findViewById(R.id.bt_sub_5);
        btSub = view.findViewById(R.id.bt_sub);
        btAdd = view.findViewById(R.id.bt_add);
        btAdd5 = view.findViewById(R.id.bt_add_5);
        MyApp.showDismiss();
    }

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        EventBus.getDefault().register(this);
        btSub5.setOnClickListener(this);
        btSub.setOnClickListener(this);
        btAdd5.setOnClickListener(this);
        btAdd.setOnClickListener(this);
        llStart.setOnClickListener(this);
        tvPause.setOnClickListener(this);
        tvStop.setOnClickListener(this);
        llBack.setOnClickListener(this);
        // Cleared first because the list is static and would otherwise still hold modules from an
        // earlier session.
        mSelectModuleList.clear();

        // Single mode: every module passed in gets ten minutes and counts as not run. For three
        // modules mCountTime becomes 3 × 600 = 1800 seconds.
        if (mType == 1) {
            for (ModuleBean moduleBean : tempModuleBeanList) {
                moduleBean.setMinute(10);
                moduleBean.setRun(false);
                mSelectModuleList.add(moduleBean);
                mCountTime += 60 * 10;
            }
        } else if (mType == 2) {
            // Plan mode: reads the user's plan rows, courses and custom settings, then turns the
            // first course that still has unfinished treatments into modules.
            DaoSession readDaoSession = DBManager.getInstance(getContext()).getReadDaoSession();
            MagnetismPlanEntityDao planEntityDao = readDaoSession.getMagnetismPlanEntityDao();
            MagnetismPlanCourseEntityDao planCourseEntityDao = readDaoSession.getMagnetismPlanCourseEntityDao();
            MagnetismCustomEntityDao customEntityDao = readDaoSession.getMagnetismCustomEntityDao();
            // All three queries filter by mUserEntity's id.
            List<MagnetismPlanEntity> planEntityList = planEntityDao.queryBuilder()
                    .where(MagnetismPlanEntityDao.Properties.UserId.eq(mUserEntity.getId()))
                    .list();
            List<MagnetismPlanCourseEntity> planCourseEntityList = planCourseEntityDao.queryBuilder()
                    .where(MagnetismPlanCourseEntityDao.Properties.UserId.eq(mUserEntity.getId()))
                    .list();
            List<MagnetismCustomEntity> customEntityList = customEntityDao.queryBuilder()
                    .where(MagnetismCustomEntityDao.Properties.UserId.eq(mUserEntity.getId()))
                    .list();
            // planEntityMap groups plan rows by course id. customEntityMap finds custom settings
            // by their id for rows with mode type 1.
            Map<Object, List<MagnetismPlanEntity>> planEntityMap = new HashMap<>();
            Map<Object, MagnetismCustomEntity> customEntityMap = new HashMap<>();
            for (MagnetismPlanEntity planEntity : planEntityList) {
                // Gets the course's list, creating it if absent, then adds the row; the put
                // afterwards stores the same list object again.
                if (planEntityMap.get(planEntity.getCourseId()) == null) {
                    planEntityMap.put(planEntity.getCourseId(), new ArrayList<>());
                }
                List<MagnetismPlanEntity> entities = planEntityMap.get(planEntity.getCourseId());
                entities.add(planEntity);
                planEntityMap.put(planEntity.getCourseId(), entities);
            }
            for (MagnetismCustomEntity customEntity : customEntityList) {
                customEntityMap.put(customEntity.getId(), customEntity);
            }
            List<MagnetismPlanEntity> tempPlanEntityList = new ArrayList<>();
            boolean found = false;
            String tempPlanTitle = "";
            // Courses are checked in query order. The first course with any row whose cureCount is
            // below treatCount is taken whole, including rows already finished. found stops the
            // search after that course.
            for (MagnetismPlanCourseEntity planCourseEntity : planCourseEntityList) {
                if (!found) {
                    List<MagnetismPlanEntity> entities = planEntityMap.get(planCourseEntity.getId());
                    if (entities == null) {
                        continue;
                    }
                    for (MagnetismPlanEntity magnetismPlanEntity : entities) {
                        if (magnetismPlanEntity.getCureCount() < magnetismPlanEntity.getTreatCount()) {
                            // The map returns the same list as entities, so this adds every row of
                            // the chosen course.
                            tempPlanEntityList.addAll(planEntityMap.get(planCourseEntity.getId()));
                            tempPlanTitle = planCourseEntity.getName();
                            found = true;
                            break;
                        }
                    }
                }
            }
            // Set even when no course qualifies; the title is then filled with an empty name and
            // no modules are added.
            tvPlanTitle.setText(String.format(Locale.ENGLISH, getString(R.string.plan_libs_x), tempPlanTitle));
            if (tempPlanEntityList.size() > 0) {
                for (MagnetismPlanEntity planEntity : tempPlanEntityList) {
                    // Each plan row becomes treatCount modules. The first cureCount of them are
                    // marked as run and left out of mCountTime. For example, treatCount 3,
                    // cureCount 1 and 15 minutes give one run module and two unrun ones adding 2 ×
                    // 900 = 1800 seconds.
                    for (int m = 0; m < planEntity.getTreatCount(); m++) {
                        ModuleBean moduleBean = new ModuleBean();
                        // A null or 0 mode type means a preset sent by its code. Mode type 1
                        // copies the four rate and PWM values from the custom entry linked by
                        // getMagnetismCustomId.
                        if (planEntity.getModeType() == null || planEntity.getModeType() == 0) {
                            moduleBean.setCode(planEntity.getCode());
                            moduleBean.setModeType(0);
                        } else if (planEntity.getModeType() == 1) {
                            MagnetismCustomEntity customEntity = customEntityMap.get(planEntity.getMagnetismCustomId());
                            moduleBean.setThyristorRate(customEntity.getThyristorRate());
                            moduleBean.setThyristorPWM(customEntity.getThyristorPWM());
                            moduleBean.setBoostRate(customEntity.getBoostRate());
                            moduleBean.setBoostPWM(customEntity.getBoostPWM());
                            moduleBean.setModeType(1);
                        }
                        moduleBean.setName(planEntity.getName());
                        // treatTime is used as minutes; the queue and the tick multiply it by 60
                        // to work in seconds.
                        moduleBean.setMinute(planEntity.getTreatTime());
                        moduleBean.setCount(planEntity.getTreatCount());
                        moduleBean.setCureCount(planEntity.getCureCount());
                        // The row id lets runNextModule add one to this row's cureCount when the
                        // module finishes.
                        moduleBean.setEntityId(planEntity.getId());
                        if (m < planEntity.getCureCount()) {
                            moduleBean.setRun(true);
                        } else {
                            mCountTime += moduleBean.getMinute() * 60;
                            moduleBean.setRun(false);
                        }
                        mSelectModuleList.add(moduleBean);
                    }
                }
            }
        }

        // Built in code rather than taken from the layout. Their watchers below send the current
        // intensity once edits stop.
        etLeftGpio = new EditText(getContext());
        etRightGpio = new EditText(getContext());
        selectModuleAdapter = new RunSelectModuleAdapter(getContext());
        rvModule.setLayoutManager(new LinearLayoutManager(getContext()));
        rvModule.setAdapter(selectModuleAdapter);
        //初始化任务队列
        jobManager=MyApp.getInstance().getJobManager();
        // Shows the first module of the whole list, which in plan mode may be one already run.
        if (mSelectModuleList.size() > 0) {
            tvModuleName.setText(mSelectModuleList.get(0).getName());
        }

        // The adapter holds the same static list, so setRun and setMinute on these beans appear
        // after refreshData.
        selectModuleAdapter.setDatas(mSelectModuleList);
        sportProgressView.setProgress(mProgress);
        tvIntensityValue.setText(String.valueOf(mProgress));
        tvCountTime.setText(DateUtils.s2HMS(mCountTime));
        chronometerNowTime.setFormat("%s");

        // Called by the Chronometer about once a second while it runs. It drives the session: it
        // advances the queue when the head's end offset is reached and ends the run once elapsed
        // seconds reach mCountTime.
        chronometerNowTime.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                try {
                    // Whole seconds since the base. A fresh start sets the base to now and resume
                    // sets it to now minus pauseTime, so paused time is not counted.
                    long value = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
                    Log.d("Magnetis", "进度时间：" + value + " s");
                    if (!queueList.isEmpty()) {
                        // Passes elapsed seconds and the run's total seconds, both measured from
                        // the start of this run.
                        treatProgress.setCurrentProgressValue(value, mCountTime);
                        ModuleBean model = (ModuleBean) queueList.getFirst();
                        // Marks the head as run as soon as it plays. A later stop followed by
                        // start therefore skips it even if it did not finish.
                        currentModule(model);
                        // The head is swapped on the first tick at or past its end offset. For a
                        // head spanning 0 to 600, the swap happens at 600, and the next module's
                        // commands go out on that same tick.
                        if (value >= model.getEndBlock()) {
                            // Called before the removal; in plan mode it records the finished
                            // treatment in the database.
                            runNextModule(model);
                            queueList.removeFirst();
                            if (!queueList.isEmpty()) {
                                if (queueList.size() > 0) {
                                    ModuleBean moduleBean = (ModuleBean) queueList.getFirst();
                                    // Mode 0 start sequence, the same as in the start button. It
                                    // selects the module by its code, sets the intensity as three
                                    // three-digit copies of mProgress (7 gives "007007007"), then
                                    // sends the start command.
                                    if (moduleBean.getModeType() == 0) {
                                        String command = "T:01,000000,2," + moduleBean.getCode() + " 0D";
                                        String command2 = "T:01,000000,3,"
                                                + String.format(Locale.ENGLISH, "%03d", mProgress)
                                                + String.format(Locale.ENGLISH, "%03d", mProgress)
                                                + String.format(Locale.ENGLISH, "%03d", mProgress) + " 0D";
                                        sendMsg(command);
                                        sendMsg(command2);
                                        sendMsg("T:01,000000,1,1 0D");
                                    } else if (moduleBean.getModeType() == 1) {
                                        // Mode 1 start frame: a fixed prefix, then thyristor rate,
                                        // thyristor PWM, boost rate and boost PWM, then the "0D"
                                        // tail. Each value is turned to hex text by HexUtils and
                                        // passed through autoGenericCode with width 2, 4, 2 and 4.
                                        String command = "55AA01"
                                                + HexUtils.autoGenericCode(HexUtils.intToHexString(moduleBean.getThyristorRate()), 2)
                                                + HexUtils.autoGenericCode(HexUtils.intToHexString(moduleBean.getThyristorPWM()), 4)
                                                + HexUtils.autoGenericCode(HexUtils.intToHexString(moduleBean.getBoostRate()), 2)
                                                + HexUtils.autoGenericCode(HexUtils.intToHexString(moduleBean.getBoostPWM()), 4) + "0D";
                                        sendHexMsg(command);
                                    }
                                    tvModuleName.setText(moduleBean.getName());
                                    // Remembered so that pause, stop and the end of the run send
                                    // the stop command that matches this module's mode.
                                    mModeType = moduleBean.getModeType();
                                }
                            }
                        }
                    }
                    // mCountTime is the total of the modules that had not run when the queue was
                    // built. Reaching it ends the run the same way the stop button does, except
                    // that the chronometer base and progress bar are left as they are.
                    if (value >= mCountTime) {
                        chronometerNowTime.stop();
                        pauseTime = 0;
                        runState = 3;
                        if (mModeType == 0) {
                            sendMsg("T:01,000000,1,0 0D");
                        } else if (mModeType == 1) {
                            sendHexMsg("55AA020C0D");
                        }
                        // Clearing the queue and setting pauseTime to 0 mean the next start
                        // rebuilds the queue from the modules still marked not run.
                        queueList.clear();
                        tip1.setText(getString(R.string.run_end));
                        tvStart.setText(getString(R.string.start));
                        ivStart.setBackgroundResource(R.mipmap.content_ic_begin);
                        MyApp.ShowMsg(1, getContext(), rootLayout, getString(R.string.run_end));
                        stopRoundAnimate();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Debounces edits. Each change records its time, and only a change made while no worker
        // exists starts one. The worker waits until 300 ms pass with no further change, sends the
        // intensity command with the current mProgress, then clears t so the next edit starts a
        // new worker.
        etLeftGpio.addTextChangedListener(new TextWatcher() {
            private String s;
            private long after;
            private Thread t;
            private Runnable runnable_EditTextWatcher = new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        if ((System.currentTimeMillis() - after) > 300)
                            break;
                    }
                    Log.d("Magnetism", "左左左");
                    String command2 = "T:01,000000,3,"
                            + String.format(Locale.ENGLISH, "%03d", mProgress)
                            + String.format(Locale.ENGLISH, "%03d", mProgress)
                            + String.format(Locale.ENGLISH, "%03d", mProgress) + " 0D";
                    sendMsg(command2);
                    t = null;
                }
            };

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                this.s = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                after = System.currentTimeMillis();
                if (t == null) {
                    t = new Thread(runnable_EditTextWatcher);
                    t.start();
                }
            }
        });

        // Same debounce as the left field, sending the same intensity command.
        etRightGpio.addTextChangedListener(new TextWatcher() {
            private String s;
            private long after;
            private Thread t;
            private Runnable runnable_EditTextWatcher = new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        if ((System.currentTimeMillis() - after) > 300) {
                            break;
                        }
                    }
                    Log.d("Magnetism", "右");
                    String command2 = "T:01,000000,3,"
                            + String.format(Locale.ENGLISH, "%03d", mProgress)
                            + String.format(Locale.ENGLISH, "%03d", mProgress)
                            + String.format(Locale.ENGLISH, "%03d", mProgress) + " 0D";
                    sendMsg(command2);
                    t = null;
                }
            };

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                this.s = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                after = System.currentTimeMillis();
                if (t == null) {
                    t = new Thread(runnable_EditTextWatcher);
                    t.start();
                }
            }
        });

        // Per-module minute changes. Both directions are refused while running and for modules
        // already run, and minutes stay within 1 to 200.
        selectModuleAdapter.setOnItemClickListener(new OnOperateItemClickListener() {

            @Override
            public void onAddItemClick(int position, View view, RecyclerView.ViewHolder holder) {
                if (runState == 1) {
                    MyApp.ShowMsg(2, getContext(), rootLayout, getString(R.string.running_inoperable));
                } else {
                    if (mSelectModuleList.get(position).isRun()) {
                        MyApp.ShowMsg(2, getContext(), rootLayout, getString(R.string.already_executed_inoperable));
                    } else {
                        // Example: a module at 10 minutes becomes 11 and mCountTime grows by 60,
                        // so an 1800-second total shows 1860.
                        if (position < mSelectModuleList.size() && mSelectModuleList.get(position).getMinute() < 200) {
                            mSelectModuleList.get(position).setMinute(mSelectModuleList.get(position).getMinute() + 1);
                            selectModuleAdapter.refreshData(mSelectModuleList.get(position));
                            mCountTime += 60;
                            tvCountTime.setText(DateUtils.s2HMS(mCountTime));
                            // While paused, this module and those queued after it end a minute later.
                            ModuleBean.moveQueuedEnds(queueList, mSelectModuleList.get(position), 60);
                        }
                    }
                }
            }

            @Override
            public void onSubItemClick(int position, View view, RecyclerView.ViewHolder holder) {
                if (runState == 1) {
                    MyApp.ShowMsg(2, getContext(), rootLayout, getString(R.string.running_inoperable));
                } else {
                    if (mSelectModuleList.get(position).isRun()) {
                        MyApp.ShowMsg(2, getContext(), rootLayout, getString(R.string.already_executed_inoperable));
                    } else {
                        // The lower bound is 1, so a module cannot be set to zero minutes from
                        // here.
                        if (position < mSelectModuleList.size() && mSelectModuleList.get(position).getMinute() > 1) {
                            mSelectModuleList.get(position).setMinute(mSelectModuleList.get(position).getMinute() - 1);
                            selectModuleAdapter.refreshData(mSelectModuleList.get(position));
                            mCountTime -= 60;
                            tvCountTime.setText(DateUtils.s2HMS(mCountTime));
                            // While paused, this module and those queued after it end a minute earlier.
                            ModuleBean.moveQueuedEnds(queueList, mSelectModuleList.get(position), -60);
                        }
                    }
                }
            }
        });

        // Pulses ivRound's color filter between the two colors over one second, back and forth
        // without end, while a run is active. ArgbEvaluator blends the colors channel by channel
        // instead of as plain integers.
        mValueAnimator = ObjectAnimator.ofInt(ivRound, "colorFilter", Color.parseColor("#0AE741"), Color.parseColor("#00153E"));
        mValueAnimator.setDuration(1000);
        mValueAnimator.setEvaluator(new ArgbEvaluator());
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mValueAnimator.setRepeatMode(ValueAnimator.REVERSE);

        // The extension board's GPIO pins 1 to 3 are each given value 2 before the polling thread
        // starts reading them.
        apiManager = new XHApiManager();
        apiManager.XHSetGpioValue(1, 2);
        apiManager.XHSetGpioValue(2, 2);
        apiManager.XHSetGpioValue(3, 2);

        // The flag is set before the thread starts, so the loop does not exit on its first check.
        isGPIORun = true;
        new Thread(gpioRun).start();

        //绑定任务队列监听
        jobManager.addCallback(jobManagerCallback);
    }

    /**
     * Compares the head with the last one seen using equals. On a change it marks the new head run
     * and refreshes only that item, so the once-a-second tick does not refresh the list every
     * time.
     */
    private void currentModule(ModuleBean entity) {
        if (currentModuleEntity == null || !currentModuleEntity.equals(entity)) {
            currentModuleEntity = entity;
            currentModuleEntity.setRun(true);
            selectModuleAdapter.refreshData(currentModuleEntity);
        }
    }

    /**
     * Plan mode only. It loads the plan row by the module's entity id from the write session, adds
     * one to cureCount and stamps updateTime with the current time. In single mode nothing is
     * stored. The next time the plan is loaded, this row yields one more module marked as run.
     */
    private void runNextModule(ModuleBean model) {
        if (mType == 2) {
            MagnetismPlanEntityDao planEntityDao = DBManager.getInstance(getContext()).getWriteDaoSession().getMagnetismPlanEntityDao();
            List<MagnetismPlanEntity> planEntityList = planEntityDao.queryBuilder()
                    .where(MagnetismPlanEntityDao.Properties.Id.eq(model.getEntityId()))
                    .list();
            if (planEntityList != null && planEntityList.size() > 0) {
                MagnetismPlanEntity planEntity = planEntityList.get(0);
                planEntity.setUpdateTime(System.currentTimeMillis());
                planEntity.setCureCount(planEntity.getCureCount() + 1);
                planEntityDao.updateInTx(planEntity);
            }
        }
    }

    /**
     * Polls the three pins about every 5 ms on its own thread until isGPIORun is false. A reading
     * of 0 counts as pressed, and the action fires on release, when the reading leaves 0 after a
     * press. A1 to A3 remember the pressed state per pin, and UI work is posted through
     * runOnUiThread.
     */
    Runnable gpioRun = new Runnable() {
        @Override
        public void run() {
            boolean A1 = false;
            boolean A2 = false;
            boolean A3 = false;
            while (isGPIORun) {
                try {
                    Thread.sleep(5);

                    //读数据
                    int code1 = apiManager.XHReadGpioValue(1);//下PIN
                    int code2 = apiManager.XHReadGpioValue(2);//左PIN
                    int code3 = apiManager.XHReadGpioValue(3);//右PIN

                    // Pin 1 toggles the run. On release, if at least 1000 ms passed since the last
                    // accepted action, it clicks start when idle, paused or ended, and pause when
                    // running.
                    if (code1 == 0) {
                        A1 = true;
                    } else {
                        if (A1) {
                            A1 = false;//松开
                            if ((System.currentTimeMillis() - takeDate) >= 1000) {
                                Log.d("LoginActivity", "按下开关");

                                _mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (runState == 0 || runState == 2 || runState == 3) {
                                            // performClick goes through onClick, so the same
                                            // runState checks and messages apply as for a touch.
                                            llStart.performClick();
                                        } else if (runState == 1) {
                                            tvPause.performClick();
                                        }
                                    }
                                });

                                // Recorded only for an accepted press, so a release inside the
                                // window is dropped without extending the window.
                                takeDate = System.currentTimeMillis();
                            }

                        }
                    }

                    if (code2 == 0) {
                        A2 = true;
                    } else {
                        if (A2) {
                            A2 = false;//松开
                            if ((System.currentTimeMillis() - takeDate) >= 250) {
                                Log.d("LoginActivity", "左扭  <--------");

                                //左扭逻辑代码
                                if (mProgress != 0) {
                                    // Lowers the target by 5 with a floor of 0: 3 gives 0 and 40
                                    // gives 35. At 0 nothing is sent and takeDate is left
                                    // unchanged.
                                    tempProgress = mProgress < 5 ? 0 : mProgress - 5;
                                    _mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String command2 = "T:01,000000,3,"
                                                    + String.format(Locale.ENGLISH, "%03d", tempProgress)
                                                    + String.format(Locale.ENGLISH, "%03d", tempProgress)
                                                    + String.format(Locale.ENGLISH, "%03d", tempProgress) + " 0D";
                                            sendMsg(command2);
                                        }
                                    });

                                    takeDate = System.currentTimeMillis();
                                }

                            }
                        }
                    }

                    if (code3 == 0) {
                        A3 = true;
                    } else {
                        if (A3) {
                            A3 = false;//松开
                            if ((System.currentTimeMillis() - takeDate) >= 250) {
                                Log.d("LoginActivity", "右扭  --------->");

                                //右扭逻辑代码
                                if (mProgress != 100) {
                                    // Raises the target by 5 with a cap of 100: 97 gives 100 and
                                    // 60 gives 65. At 100 nothing is sent.
                                    tempProgress = mProgress > 95 ? 100 : mProgress + 5;
                                    _mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String command2 = "T:01,000000,3,"
                                                    + String.format(Locale.ENGLISH, "%03d", tempProgress)
                                                    + String.format(Locale.ENGLISH, "%03d", tempProgress)
                                                    + String.format(Locale.ENGLISH, "%03d", tempProgress) + " 0D";
                                            sendMsg(command2);
                                        }
                                    });

                                    takeDate = System.currentTimeMillis();
                                }

                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    private void CodingsWitchPolling_J4(int Pos1, int Pos2) {

        if (Pos1 == 1) {
            if (Pos2 == 1) {
                pollState = 1;
            }
        }

        if (pollState == 1) {
            if (Pos1 == 0 && Pos2 == 0) {

                if (Bold == 1) {
                    pollState = 0;
                    Log.d("testRun", "变化:减少");
                }

                if (Aold == 1) {
                    pollState = 0;
                    Log.d("testRun", "变化:加大");
                }

            }
        }

        Aold = Pos1;
        Bold = Pos2;
    }

    private void codingsWithPolling(int Pos1, int Pos2) {

        if (pollState4 == 0) {
            if (Pos1 == 0) {
                if (Pos2 == 0) {
                    pollState4 = 1;
                }
            }
        }

        if (pollState4 == 1) {
            if (Pos1 == 1) {
                if (Pos2 == 1) {
                    if (Aold4 == 1) {
                        pollState4 = 0;
                    }

                    if (Bold4 == 1) {
                        pollState4 = 0;
                    }
                }
            }
        }

        Aold4 = Pos1;
        Bold4 = Pos2;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isGPIORun = false;
        //取消监听
        jobManager.removeCallback(jobManagerCallback);
        EventBus.getDefault().post(new UpdateCurrentUserEvent());
        EventBus.getDefault().unregister(this);
        System.gc();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Leaving is blocked only while running; a paused or ended session can go back.
            case R.id.ll_back:
                if (runState == 1) {
                    MyApp.ShowMsg(2, getContext(), rootLayout, getString(R.string.device_is_running));
                } else {
                    _mActivity.onBackPressed();
                }
                break;
            // Gives a target of 0 from 3 and 7 from 12, the same floor as the left knob pin.
            case R.id.bt_sub_5:
                if (mProgress < 5) {
                    tempProgress = 0;
                } else {
                    tempProgress = mProgress - 5;
                }
                String command3 = "T:01,000000,3,"
                        + String.format(Locale.ENGLISH, "%03d", tempProgress)
                        + String.format(Locale.ENGLISH, "%03d", tempProgress)
                        + String.format(Locale.ENGLISH, "%03d", tempProgress) + " 0D";
                sendMsg(command3);
                break;
            case R.id.bt_sub:
                // The ±1 buttons change mProgress right away, within 0 to 100, and send it as
                // three three-digit copies. At a bound the click does nothing.
                if (mProgress == 0) {
                    return;
                } else {
                    mProgress--;
                    sportProgressView.setProgress(mProgress);
                    tvIntensityValue.setText(String.valueOf(mProgress));
                    String strSend = "T:01,000000,3,"
                            + String.format(Locale.ENGLISH, "%03d", mProgress)
                            + String.format(Locale.ENGLISH, "%03d", mProgress)
                            + String.format(Locale.ENGLISH, "%03d", mProgress)
                            + " 0D";
                    sendMsg(strSend);
                }
                break;
            case R.id.bt_add:
                if (mProgress == 100) {
                    return;
                } else {
                    mProgress++;
                    sportProgressView.setProgress(mProgress);
                    tvIntensityValue.setText(String.valueOf(mProgress));
                    String strSend = "T:01,000000,3,"
                            + String.format(Locale.ENGLISH, "%03d", mProgress)
                            + String.format(Locale.ENGLISH, "%03d", mProgress)
                            + String.format(Locale.ENGLISH, "%03d", mProgress)
                            + " 0D";
                    sendMsg(strSend);
                }
                break;
            case R.id.bt_add_5:
                // Above 95 the target is 100, so 97 gives 100 and 90 gives 95.
                if (mProgress > 95) {
                    tempProgress = 100;
                } else {
                    tempProgress = mProgress + 5;
                }
                String command4 = "T:01,000000,3,"
                        + String.format(Locale.ENGLISH, "%03d", tempProgress)
                        + String.format(Locale.ENGLISH, "%03d", tempProgress)
                        + String.format(Locale.ENGLISH, "%03d", tempProgress)
                        + " 0D";
                sendMsg(command4);
                break;
            case R.id.tv_stop:
                // Stop acts only while running. From a pause it is refused, so a paused session
                // can only be resumed or left.
                if (runState == 0 || runState == 2 || runState == 3) {
                    MyApp.ShowMsg(2, getContext(), rootLayout, getString(R.string.device_paused_or_stopped));
                } else {
                    if (mModeType == 0) {
                        sendMsg("T:01,000000,1,0 0D");
                    } else if (mModeType == 1) {
                        sendHexMsg("55AA020C0D");
                    }
                    chronometerNowTime.stop();
                    // Unlike the natural end in the tick, stop resets the chronometer display and
                    // the progress bar. pauseTime 0 makes the next start rebuild the queue from
                    // the modules not yet marked run.
                    chronometerNowTime.setBase(SystemClock.elapsedRealtime());
                    treatProgress.setCurrentProgressValue(0, 100);
                    pauseTime = 0;
                    runState = 3;
                    tip1.setText(getString(R.string.run_end));
                    tvStart.setText(getString(R.string.start));
                    ivStart.setBackgroundResource(R.mipmap.content_ic_begin);
                    MyApp.ShowMsg(1, getContext(), rootLayout, getString(R.string.run_end));
                    stopRoundAnimate();
                }
                break;
            case R.id.tv_pause:
                if (runState == 0 || runState == 2 || runState == 3) {
                    MyApp.ShowMsg(2, getContext(), rootLayout, getString(R.string.device_paused_or_stopped));
                } else {
                    try {
                        if (mModeType == 0) {
                            sendMsg("T:01,000000,1,0 0D");
                        } else if (mModeType == 1) {
                            sendHexMsg("55AA020C0D");
                        }
                        // Milliseconds since the base, stored before stopping so resume can set
                        // the base back by the same amount. For example, paused at 125000 ms,
                        // resume sets the base to now − 125000 and the tick reads 125 s.
                        pauseTime = SystemClock.elapsedRealtime() - chronometerNowTime.getBase();
                        chronometerNowTime.stop();
                        runState = 2;
                        tip1.setText(getString(R.string.run_pause));
                        tvStart.setText(getString(R.string.start));
                        ivStart.setBackgroundResource(R.mipmap.content_ic_begin);
                        MyApp.ShowMsg(1, getContext(), rootLayout, getString(R.string.run_pause));
                        stopRoundAnimate();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case R.id.ll_start:
                // While running, this button's label reads pause, so a click on it pauses instead.
                // The check compares the shown text with the string resource.
                if (tvStart.getText().equals(getString(R.string.pause))) {
                    tvPause.performClick();
                    return;
                }
                if (runState == 1) {
                    MyApp.ShowMsg(2, getContext(), rootLayout, getString(R.string.device_running_not_start));
                } else {
                    try {
                        // Resume: the head module's commands are sent again, and the chronometer
                        // continues from pauseTime, so the head's end offset still applies.
                        if (pauseTime != 0) {
                            ModuleBean moduleBean = (ModuleBean) queueList.getFirst();
                            if (moduleBean.getModeType() == 0) {
                                String command = "T:01,000000,2," + moduleBean.getCode() + " 0D";
                                String command2 = "T:01,000000,3,"
                                        + String.format(Locale.ENGLISH, "%03d", mProgress)
                                        + String.format(Locale.ENGLISH, "%03d", mProgress)
                                        + String.format(Locale.ENGLISH, "%03d", mProgress) + " 0D";
                                sendMsg(command);
                                sendMsg(command2);
                                sendMsg("T:01,000000,1,1 0D");
                            } else if (moduleBean.getModeType() == 1) {
                                String command = "55AA01"
                                        + HexUtils.autoGenericCode(HexUtils.intToHexString(moduleBean.getThyristorRate()), 2)
                                        + HexUtils.autoGenericCode(HexUtils.intToHexString(moduleBean.getThyristorPWM()), 4)
                                        + HexUtils.autoGenericCode(HexUtils.intToHexString(moduleBean.getBoostRate()), 2)
                                        + HexUtils.autoGenericCode(HexUtils.intToHexString(moduleBean.getBoostPWM()), 4) + "0D";
                                sendHexMsg(command);
                            }
                            tvStart.setText(getString(R.string.pause));
                            ivStart.setBackgroundResource(R.mipmap.content_ic_stop);
                            tvModuleName.setText(moduleBean.getName());
                            chronometerNowTime.setBase(SystemClock.elapsedRealtime() - pauseTime);
                            chronometerNowTime.start();
                            mModeType = moduleBean.getModeType();
                        } else {
                            // Fresh start: only modules not marked run are queued, each starting
                            // where the previous one ends. Unrun modules of 10 and 5 minutes get 0
                            // to 600 and 600 to 900, and mCountTime becomes 900. With none left,
                            // getFirst throws NoSuchElementException and the catch leaves the
                            // state as it was.
                            queueList.clear();
                            long startBlock = 0;
                            for (ModuleBean moduleBean : mSelectModuleList) {
                                if (!moduleBean.isRun()) {
                                    moduleBean.setStartBlock(startBlock);
                                    moduleBean.setEndBlock(startBlock + moduleBean.getMinute() * 60);
                                    queueList.add(moduleBean);
                                    startBlock += moduleBean.getMinute() * 60;
                                }
                            }
                            ModuleBean moduleBean = (ModuleBean) queueList.getFirst();
                            // The run ends when the queued modules are done, not those run before.
                            mCountTime = (int) startBlock;
                            tvCountTime.setText(DateUtils.s2HMS(mCountTime));
                            if (moduleBean.getModeType() == 0) {
                                String command = "T:01,000000,2," + moduleBean.getCode() + " 0D";
                                String command2 = "T:01,000000,3,"
                                        + String.format(Locale.ENGLISH, "%03d", mProgress)
                                        + String.format(Locale.ENGLISH, "%03d", mProgress)
                                        + String.format(Locale.ENGLISH, "%03d", mProgress) + " 0D";
                                sendMsg(command);
                                sendMsg(command2);
                                sendMsg("T:01,000000,1,1 0D");
                            } else {
                                String command = "55AA01"
                                        + HexUtils.autoGenericCode(HexUtils.intToHexString(moduleBean.getThyristorRate()), 2)
                                        + HexUtils.autoGenericCode(HexUtils.intToHexString(moduleBean.getThyristorPWM()), 4)
                                        + HexUtils.autoGenericCode(HexUtils.intToHexString(moduleBean.getBoostRate()), 2)
                                        + HexUtils.autoGenericCode(HexUtils.intToHexString(moduleBean.getBoostPWM()), 4) + "0D";
                                sendHexMsg(command);
                            }
                            tvStart.setText(getString(R.string.pause));
                            ivStart.setBackgroundResource(R.mipmap.content_ic_stop);
                            tvModuleName.setText(moduleBean.getName());
                            chronometerNowTime.setBase(SystemClock.elapsedRealtime());
                            chronometerNowTime.start();
                            mModeType = moduleBean.getModeType();
                        }
                        // Reached after both resume and fresh start; an exception above skips it,
                        // leaving runState unchanged.
                        runState = 1;
                        tip1.setText(getString(R.string.running));
                        MyApp.ShowMsg(1, getContext(), rootLayout, getString(R.string.start_run));
                        startRoundAnimate();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Queues the text as a MsgJob on the JobManager in the background. Nothing is sent while
     * jobManager is null.
     */
    private void sendMsg(String msg) {
        if (null != jobManager) {
            jobManager.addJobInBackground(new MsgJob(msg));
        }
    }

    /**
     * Same as sendMsg, for hex strings wrapped in MsgHexJob.
     */
    private void sendHexMsg(String msg) {
        if (null != jobManager) {
            jobManager.addJobInBackground(new MsgHexJob(msg));
        }
    }

    private void startRoundAnimate() {
        mValueAnimator.start();
    }

    /**
     * Cancels only a running animator, then resets the image to the first color so it does not
     * stay at a blended shade.
     */
    private void stopRoundAnimate() {
        if (mValueAnimator.isRunning()) {
            Log.e("AnimationDemo", "Stop animation. Reset image color");
            mValueAnimator.cancel();
            ivRound.setColorFilter(Color.parseColor("#0AE741"));
        }
    }

    /**
     * 拆包
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(final SerialDataEvent mes) {
        // Runs on an EventBus background thread, so view changes go through runOnUiThread. The
        // text form must be at least 13 characters, and its first 13 are the command type. The
        // first 6 hex characters are taken before any branch, so a hex form shorter than 6 throws
        // and nothing in the event is handled.
        try {
            if (mes.getData().length() >= 13) {
                //字符C
                final String commandTypeStr = mes.getData().substring(0, 13);
                //16进制H
                String msgStr = mes.getHexData();
                String commandTypeStrHex = msgStr.substring(0, 6);

                if (commandTypeStr.equals("T:01,000000,3")) {
                    // For "T:01,000000,3,037..." the characters at 14 to 16 are "037", which
                    // becomes 37. It is parsed here, so a short or non-numeric frame ends in the
                    // catch below.
                    final int progress = Integer.parseInt(mes.getData().substring(14, 17));
                    _mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // This is the only place the ±5 buttons and knob turns reach mProgress.
                            mProgress = progress;
                            sportProgressView.setProgress(mProgress);
                            tvIntensityValue.setText(String.valueOf(mProgress));
                        }
                    });
                } else if (commandTypeStr.equals("T:01,000000,5")) {
                    // Character 14 is the status. Only "3" and "4" open the prompt, and other
                    // values are ignored.
                    String data = mes.getData().substring(14, 15);
                    if (data.equals("3")) {
                        _mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The prompt opens only if PromptActivity is not already on top.
                                // It receives a screenshot of the current window and the status
                                // text ("3" or "4") as its Type.
                                if (!AppUtils.isActivityTop(PromptActivity.class, getContext())) {
                                    Instacapture.INSTANCE.capture(getActivity(), new SimpleScreenCapturingListener() {
                                        @Override
                                        public void onCaptureComplete(Bitmap bitmap) {
                                            SerializableMap serializableMap = new SerializableMap();
                                            Map<String, Object> datas = new HashMap<>();
                                            datas.put("Type", data);
                                            datas.put("Bitmap", bitmap);
                                            serializableMap.setMap(datas);
                                            // start with SINGLETASK comes from the base fragment
                                            // class; the map carries the status and the screenshot
                                            // just taken.
                                            start(PromptFragment.newInstance(serializableMap), SINGLETASK);
                                        }
                                    }, getActivity().getWindow().getDecorView());
                                }
                            }
                        });
                    } else if (data.equals("4")) {
                        _mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!AppUtils.isActivityTop(PromptActivity.class, getContext())) {
                                    Instacapture.INSTANCE.capture(getActivity(), new SimpleScreenCapturingListener() {
                                        @Override
                                        public void onCaptureComplete(Bitmap bitmap) {
                                            SerializableMap serializableMap = new SerializableMap();
                                            Map<String, Object> datas = new HashMap<>();
                                            datas.put("Type", data);
                                            datas.put("Bitmap", bitmap);
                                            serializableMap.setMap(datas);
                                            start(PromptFragment.newInstance(serializableMap), SINGLETASK);
                                        }
                                    }, getActivity().getWindow().getDecorView());
                                }
                            }
                        });
                    }
                }

                // Checked separately from the text branches above, so a single event can be
                // handled by both. The hex frame carries voltage in hex characters 6 to 9 and
                // temperature in 10 to 11, each converted by MyFunc.HexToInt.
                if (commandTypeStrHex.equals("55AA03")) {
                    String data1 = msgStr.substring(6, 10);
                    String data2 = msgStr.substring(10, 12);
                    final int voltageInt = MyFunc.HexToInt(data1);
                    final int temperatureInt = MyFunc.HexToInt(data2);
                    _mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // voltage_value and temperature_value are format strings that each
                            // take one integer.
                            tvVoltageValue.setText(String.format(Locale.ENGLISH, getString(R.string.voltage_value), voltageInt));
                            tvTemperatureValue.setText(String.format(Locale.ENGLISH, getString(R.string.temperature_value), temperatureInt));
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
