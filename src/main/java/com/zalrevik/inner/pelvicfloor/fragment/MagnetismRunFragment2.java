/*
 * Runs a timed treatment session that steps through a list of modules, drives a serial device by
 * posting text frames as SendDataEvent on EventBus, and shows elapsed time, remaining modules and
 * intensity. onLazyInitView builds the module list from the fragment arguments or, in plan mode,
 * from the database. A fresh start lays the not-yet-run modules end to end in queueList with start
 * and end seconds, and the Chronometer tick compares elapsed seconds with the head of that queue
 * to switch modules and to end the run. Device commands are chained, each frame sent only after
 * the echo of the previous one reaches its OnMsgListener, and UI changes from those callbacks go
 * through runOnUiThread. A GPIO polling thread turns a rotary encoder and a push button into
 * intensity requests and start or pause clicks, while incoming SerialDataEvent frames set the
 * intensity and can open prompt screens.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.xhapimanager.XHApiManager;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.OnOperateItemClickListener;
import com.zalrevik.inner.pelvicfloor.adapter.RunSelectModuleAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseBackFragment;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomStageEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanCourseEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.SendDataEvent;
import com.zalrevik.inner.pelvicfloor.event.SerialDataEvent;
import com.zalrevik.inner.pelvicfloor.event.TempReceiveDataEvent;
import com.zalrevik.inner.pelvicfloor.event.TempSendDataEvent;
import com.zalrevik.inner.pelvicfloor.event.UpdateCurrentUserEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismCustomEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismCustomStageEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanCourseEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.service.SerialService;
import com.zalrevik.inner.pelvicfloor.utils.ArithUtils;
import com.zalrevik.inner.pelvicfloor.utils.DateUtils;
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

import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @ description 盆底磁治疗
 */
public class MagnetismRunFragment2 extends BaseBackFragment implements View.OnClickListener {

    /**
     * Static, so every instance of this fragment, and any class that reads it, sees the same list.
     * onLazyInitView clears it before refilling it, so a newer instance replaces the modules of an
     * older one. The adapter is given this list, and the start click walks it to build queueList.
     */
    public static List<ModuleBean> mSelectModuleList = new ArrayList<>();
    private TextView tvVoltageValue;//电压值
    private TextView tvTemperatureValue;//温度值
    private TextView tvPlanTitle;//方案标题

    private SportProgressView sportProgressView;//运动进度
    /**
     * Fed the elapsed running seconds against mCountTime on each tick, and reset to 0 of 100 when
     * the stop echo arrives.
     */
    private LinearProgressView treatProgress;
    private TextView tvIntensityValue;//强度值
    private TextView tvCountTime;//总时间
    private TextView tvModuleName;//模块名称

    private LinearLayout llBack;//返回

    private TextView tip1;//提示
    private Chronometer chronometerNowTime;//计时器

    private PercentFrameLayout rootLayout;//根布局

    private ImageView ivRound;//圆环
    private ImageView ivStart;//开始

    private RecyclerView rvModule;
    private RunSelectModuleAdapter selectModuleAdapter;

    private LinearLayout llStart;
    private LinearLayout tvPause;
    private LinearLayout tvStop;

    private TextView tvStart;//开始按钮内容

    private Button btSub5;
    private Button btSub;
    private Button btAdd;
    private Button btAdd5;

    private TextView tvDiplay;

    private ScrollView svMysv;

    private EditText etLeftGpio;
    private EditText etRightGpio;

    /**
     * Changed only when the device echoes a frame starting with 1,0,3 in onMessageEvent. The
     * buttons and the encoder only send a request carrying the new value, so the screen follows
     * the device. The echo handler ignores values outside 0 to 100.
     */
    private int mProgress = 1;//强度、初始值
    /**
     * Starts as the total of the module minutes times 60 for modules not yet run, and moves by 60
     * for each minute added or removed on a module. A fresh start replaces it with the end second
     * of the last queued module, and the tick ends the run once elapsed seconds reach it.
     */
    private int mCountTime = 0;//总时长（秒）

    /**
     * Elapsed milliseconds on the chronometer at the moment of the pause echo. A nonzero value
     * makes the next start resume the head of queueList. Zero, set on stop and at the end of the
     * run, makes the next start rebuild the queue.
     */
    private long pauseTime = 0;//暂停时间

    /**
     * Set to 1 only on the UI thread after a start or resume succeeds, to 2 in the pause echo
     * callback and to 3 in the stop echo or at the end of the run. The GPIO thread and the delayed
     * module switches read it to decide whether to act.
     */
    private int runState = 0;//运行状态：0：未开始，1：运行中，2：已暂停，3：已停止
    /**
     * Last module passed to currentModule; compared there so the adapter row is refreshed once per
     * module and not on every tick.
     */
    private ModuleBean currentModuleEntity;//运行中的模块

    /**
     * Loop flag for gpioRun and gpioRun2; set to true just before the polling thread starts and to
     * false in onDestroyView, which ends the loop after its current pass.
     */
    private volatile boolean isGPIORun = false;

    /**
     * State for Aio_inter: 0 waits for the first line's sample, 1 waits for the second's.
     */
    int flag = 0;

    /**
     * Samples kept by Aio_inter between its two calls; their pair decides the step of gpioCount.
     */
    boolean CW_1 = false;
    boolean CW_2 = false;

    //  旋转编码器 初始化 数据
    int EC11_A_Code=+1;//+1 正转，-1 反转
    /**
     * Step added to gpioCount by EC11_Driver for a turn latched in turn_L; EC11_A_Code is the step
     * for turn_R.
     */
    int EC11_B_Code=-1;//+1 正转，-1 反转
    /**
     * Selects the branch in Encoder_EC11_Scan; any value other than 0 uses the eight-case table.
     */
    static int EC11_Type=1;   //编码器类型
    /**
     * Line levels seen at the last change of A. They are updated only when A changes, so
     * EC11_B_Last holds B as it was at the previous A edge. Being static, they are shared by all
     * instances and kept from one instance to the next.
     */
    static int EC11_A_Last=0X00;
    static int EC11_B_Last=0X00;
    static int EC11_KEY_COUNT=0;

    //  线程控制变量
    boolean EC11_A_Now=true;
    /**
     * Current line levels written by EC11_Scan and read by EC11_Driver.
     */
    boolean EC11_B_Now=true;
    /**
     * Direction latches and the both-low state used by EC11_Driver; turn_on_last lets a step be
     * counted only when turn_on rises.
     */
    boolean turn_R=false;//顺时针旋转
    boolean turn_L=false;//逆时针旋转
    boolean turn_on=false;
    boolean turn_on_last=false;//上次的状态



    /**
     * Read from the "Type" argument. Besides choosing how the list is built, only the value 2
     * makes runNextModule write progress back to the database.
     */
    private int mType=1;//1=自动，2=方案，3=自定义

    /**
     * Modules handed in through the arguments. Types 1 and 3 change these objects in place and add
     * the same objects to mSelectModuleList; type 2 builds new ones from the database.
     */
    private List<ModuleBean> tempModuleBeanList = new ArrayList<>();

    /**
     * Mode of the module now at the head of the queue: 0 runs by sending its code, 1 runs its
     * custom stage list. Updated whenever a module is started, resumed or switched to.
     */
    private int mModeType = 0;//模式
    private XHApiManager apiManager;

    /**
     * Types 2 and 3 read its id and login phone to filter the queries, so those types need a
     * "UserEntity" argument.
     */
    private UserEntity mUserEntity;//操作用户

    /**
     * Modules still to run, in order; the head is the running module. Filled only by a fresh
     * start, trimmed by the tick as end seconds pass, and emptied at the end of the run.
     */
    private LinkedList queueList=new LinkedList<>();

    /**
     * Built in onLazyInitView; started when a run starts or resumes and cancelled on pause, stop
     * and end.
     */
    private ValueAnimator mValueAnimator;

    /**
     * onCreate expects the map to hold "Type", "SelectModuleList" and "UserEntity" under these
     * exact keys.
     */
    public static MagnetismRunFragment2 newInstance(SerializableMap bundleList) {
        MagnetismRunFragment2 fragment = new MagnetismRunFragment2();
        Bundle args = new Bundle();
        args.putSerializable(SerializableMap.MAP_KEY, bundleList);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Reads the arguments before the view exists. With no arguments or no map, the defaults hold:
     * type 1, an empty module list and no user.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            SerializableMap serializableMap = (SerializableMap) bundle.getSerializable(SerializableMap.MAP_KEY);
            if (serializableMap != null) {
                Map<String, Object> dataMap = serializableMap.getMap();
                // The (int) cast unboxes the stored value, so the map must hold an Integer under
                // "Type"; a missing entry throws here.
                mType=(int)dataMap.get("Type");
                tempModuleBeanList=(List<ModuleBean>)dataMap.get("SelectModuleList");
                mUserEntity=(UserEntity) dataMap.get("UserEntity");
            }
        }

    }

    /**
     * Only inflates and binds views; listeners, data and threads are set up in onLazyInitView,
     * which needs these fields already bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_magnetism, container, false);

        initView(view);
        return view;
    }


    /**
     * Binds every view field from the inflated layout; everything later in this class assumes
     * these lookups succeeded.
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
        tvDiplay = view.findViewById(R.id.tv_diplay);
        svMysv = view.findViewById(R.id.sv_mysv);
        MyApp.showDismiss();
    }

    /**
     * Does all setup once the fragment is first shown: registers for EventBus, wires the clicks,
     * builds the module list for the current type, fills the adapter, installs the tick and item
     * listeners, prepares the animator and starts GPIO polling. The EventBus registration made
     * here is undone in onDestroyView.
     */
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


        // Must be cleared first because the list is static and may still hold a previous
        // instance's modules.
        mSelectModuleList.clear();
        // Each module gets 10 minutes and counts as not run. For example three modules give
        // mCountTime 3 × 600 = 1800 seconds.
        if (mType==1){
            //自动模式
            for (ModuleBean entity:tempModuleBeanList){
                entity.setMinute(10);
                entity.setRun(false);
                mSelectModuleList.add(entity);
                mCountTime+=10*60;
            }
        }else if (mType==2){
            //方案模式
            DaoSession mDaoSession = DBManager.getInstance(getContext()).getReadDaoSession();
            // Plan rows and courses are filtered by user id, custom modes by login phone, so a
            // custom mode stored under another login is not found below.
            MagnetismPlanEntityDao magnetismPlanEntityDao = mDaoSession.getMagnetismPlanEntityDao();
            MagnetismPlanCourseEntityDao magnetismPlanCourseEntityDao = mDaoSession.getMagnetismPlanCourseEntityDao();
            MagnetismCustomEntityDao magnetismCustomEntityDao = mDaoSession.getMagnetismCustomEntityDao();
            MagnetismCustomStageEntityDao magnetismCustomStageEntityDao = mDaoSession.getMagnetismCustomStageEntityDao();

            List<MagnetismPlanEntity> magnetismPlanEntityList = magnetismPlanEntityDao.queryBuilder()
                    .where(MagnetismPlanEntityDao.Properties.UserId.eq(mUserEntity.getId())).list();
            List<MagnetismPlanCourseEntity> magnetismPlanCourseEntityList = magnetismPlanCourseEntityDao.queryBuilder()
                    .where(MagnetismPlanCourseEntityDao.Properties.UserId.eq(mUserEntity.getId())).list();
            List<MagnetismCustomEntity> magnetismCustomEntityList = magnetismCustomEntityDao.queryBuilder()
                    .where(MagnetismCustomEntityDao.Properties.LoginPhone.eq(mUserEntity.getLoginPhone())).list();

            // Groups plan rows by course id. For example rows with course ids 5, 5 and 7 give {5:
            // two rows, 7: one row}.
            Map<Long,List<MagnetismPlanEntity>> magnetismPlanEntityMap = new HashMap<>();
            Map<Long,MagnetismCustomEntity> magnetismCustomEntityMap = new HashMap<>();
            for (MagnetismPlanEntity magnetismPlanEntity:magnetismPlanEntityList){
                if (magnetismPlanEntityMap.get(magnetismPlanEntity.getCourseId()) == null){
                    magnetismPlanEntityMap.put(magnetismPlanEntity.getCourseId(),new ArrayList<MagnetismPlanEntity>());
                }
                List<MagnetismPlanEntity> coursePlans = magnetismPlanEntityMap.get(magnetismPlanEntity.getCourseId());
                coursePlans.add(magnetismPlanEntity);
                magnetismPlanEntityMap.put(magnetismPlanEntity.getCourseId(),coursePlans);
            }

            // Lookup of this login's custom modes by id, used to find the stage list of mode-1
            // plans.
            for (MagnetismCustomEntity magnetismCustomEntity:magnetismCustomEntityList){
                magnetismCustomEntityMap.put(magnetismCustomEntity.getId(),magnetismCustomEntity);
            }

            // Takes the first course, in query order, that has at least one plan with cureCount
            // below treatCount, and queues every plan of that course. For example a course with
            // plans at 2 of 2 and 1 of 3 is chosen, and both plans are taken. Courses with no plan
            // rows are skipped, and after a match isComplete makes the rest of the loop do
            // nothing.
            List<MagnetismPlanEntity> runMagnetismPlanEntityList = new ArrayList<>();
            String planTitle = "";
            boolean isComplete = false;
            for (MagnetismPlanCourseEntity magnetismPlanCourseEntity:magnetismPlanCourseEntityList){
                if (!isComplete){
                    List<MagnetismPlanEntity> magnetismPlanList = magnetismPlanEntityMap.get(magnetismPlanCourseEntity.getId());
                    if (magnetismPlanList == null){
                        continue;
                    }
                    for (MagnetismPlanEntity magnetismPlanEntity:magnetismPlanList){
                        if (magnetismPlanEntity.getCureCount() < magnetismPlanEntity.getTreatCount()){
                            runMagnetismPlanEntityList.addAll(magnetismPlanList);
                            planTitle = magnetismPlanCourseEntity.getName();
                            isComplete = true;
                            break;
                        }
                    }
                }
            }
            // If no course matched, the title is formatted with an empty name and the list stays
            // empty.
            tvPlanTitle.setText(String.format(Locale.ENGLISH,getString(R.string.plan_libs_x),planTitle));

            // Each plan becomes treatCount entries, and the first cureCount of them are marked as
            // already run and left out of the total. For example treatCount 3, cureCount 1 and
            // treatTime 15 give three entries: the first is marked run, and the other two add 2 ×
            // 900 = 1800 seconds.
            if (runMagnetismPlanEntityList.size() > 0){
                for (MagnetismPlanEntity magnetismPlanEntity:runMagnetismPlanEntityList){
                    for (int i=0;i<magnetismPlanEntity.getTreatCount();i++){
                        ModuleBean entity=new ModuleBean();
                        // A null or zero mode type means a plan run by its code; mode 1 runs a
                        // custom stage list. Any other value leaves the mode type unset on the new
                        // entry.
                        if (magnetismPlanEntity.getModeType() == null || magnetismPlanEntity.getModeType() == 0){
                            entity.setCode(magnetismPlanEntity.getCode());
                            entity.setModeType(0);
                        }else if (magnetismPlanEntity.getModeType() == 1){
                            // Stages are loaded only when the custom entry is among this login's;
                            // otherwise the stage list is not set.
                            MagnetismCustomEntity magnetismCustomEntity = magnetismCustomEntityMap.get(magnetismPlanEntity.getMagnetismCustomId());
                            if (magnetismCustomEntity != null){
                                entity.setCustomStageList(magnetismCustomStageEntityDao.queryBuilder()
                                        .where(MagnetismCustomStageEntityDao.Properties.CustomModeId.eq(magnetismCustomEntity.getId())).list());
                            }
                            entity.setModeType(1);
                        }
                        entity.setName(magnetismPlanEntity.getName());
                        entity.setMinute(magnetismPlanEntity.getTreatTime());
                        entity.setCount(magnetismPlanEntity.getTreatCount());
                        entity.setCureCount(magnetismPlanEntity.getCureCount());
                        // Keeps the plan row id so runNextModule can find and update that row when
                        // this entry finishes.
                        entity.setEntityId(magnetismPlanEntity.getId());
                        if (i < magnetismPlanEntity.getCureCount()){
                            entity.setRun(true);
                        }else{
                            entity.setRun(false);
                            mCountTime+=entity.getMinute()*60;
                        }
                        mSelectModuleList.add(entity);

                    }
                }
            }
        }else if (mType==3){
            //自定义模式
            DaoSession mDaoSession = DBManager.getInstance(getContext()).getReadDaoSession();
            // Custom mode: the passed modules are used, each fixed at 10 minutes and one course,
            // and mode-1 entries get the stage list of the matching custom mode of this login.
            MagnetismCustomEntityDao magnetismCustomEntityDao = mDaoSession.getMagnetismCustomEntityDao();
            MagnetismCustomStageEntityDao magnetismCustomStageEntityDao = mDaoSession.getMagnetismCustomStageEntityDao();

            List<MagnetismCustomEntity> magnetismCustomEntityList = magnetismCustomEntityDao.queryBuilder()
                    .where(MagnetismCustomEntityDao.Properties.LoginPhone.eq(mUserEntity.getLoginPhone())).list();
            Map<Long,MagnetismCustomEntity> magnetismCustomEntityMap = new HashMap<>();
            for (MagnetismCustomEntity magnetismCustomEntity:magnetismCustomEntityList){
                magnetismCustomEntityMap.put(magnetismCustomEntity.getId(),magnetismCustomEntity);
            }


            for (ModuleBean entity:tempModuleBeanList){
                if (entity.getModeType() == 0){
                    entity.setModeType(0);
                }else if (entity.getModeType() == 1){
                    MagnetismCustomEntity magnetismCustomEntity = magnetismCustomEntityMap.get(entity.getMagnetismCustomId());
                    if (magnetismCustomEntity != null){
                        entity.setCustomStageList(magnetismCustomStageEntityDao.queryBuilder()
                                .where(MagnetismCustomStageEntityDao.Properties.CustomModeId.eq(magnetismCustomEntity.getId())).list());
                    }
                    entity.setModeType(1);
                }
                // Like type 1, every module gets 10 minutes and adds 600 seconds to the total.
                entity.setMinute(10);
                entity.setRun(false);
                entity.setCount(1);
                entity.setCureCount(1);
                mSelectModuleList.add(entity);
                mCountTime+=10*60;
            }
        }

        etLeftGpio=new EditText(getContext());
        etRightGpio=new EditText(getContext());

        selectModuleAdapter=new RunSelectModuleAdapter(getContext());
        rvModule.setLayoutManager(new LinearLayoutManager(getContext()));
        rvModule.setAdapter(selectModuleAdapter);
        // The name label shows the first module; with an empty list it keeps its layout text.
        if (mSelectModuleList.size() > 0){
            tvModuleName.setText(mSelectModuleList.get(0).getName());
        }
        selectModuleAdapter.setDatas(mSelectModuleList);

        // Shows the starting intensity and the total time before any device echo arrives.
        sportProgressView.setProgress(mProgress);
        tvIntensityValue.setText(String.valueOf(mProgress));
        tvCountTime.setText(DateUtils.s2HMS(mCountTime));

        // With format "%s" the chronometer shows its own elapsed time text unchanged.
        chronometerNowTime.setFormat("%s");
        // Called on the main thread about once a second while the chronometer runs. It marks the
        // head module as running, moves to the next module when the head's end second is reached,
        // and ends the run when the total is reached. Any exception is only printed, so one failed
        // tick does not stop later ticks.
        chronometerNowTime.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer)
            {
                try {

                // The base is set to now at a fresh start and to now minus pauseTime on resume, so
                // time counts running seconds only. For example a pause at 125000 ms followed by a
                // resume makes the next tick read about 125.
                long time = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;

                if (!queueList.isEmpty()){
                    treatProgress.setCurrentProgressValue(time,mCountTime);
                    ModuleBean currentModuleBean= (ModuleBean) queueList.getFirst();
                    currentModule(currentModuleBean);
                    // End seconds come from the start click. For example modules of 10 and 15
                    // minutes end at 600 and 1500, so at 600 the first is recorded and removed and
                    // the second becomes the head.
                    if (time >= currentModuleBean.getEndBlock()) {
                        // Called before the head is removed so the finished module can still be
                        // written back in plan mode.
                        runNextModule(currentModuleBean);
                        queueList.removeFirst();
                        if (!queueList.isEmpty() && queueList.size() > 0) {
                            ModuleBean nextModuleBean = (ModuleBean) queueList.getFirst();
                            // Before a code module starts, isRun is cleared and the stage thread
                            // is interrupted. Clearing the flag first lets the stage loop still
                            // stop at its next check if the interrupt does not reach a sleep.
                            if (nextModuleBean.getModeType() == 0){
                                isRun = false;
                                if (customThread != null){
                                    customThread.interrupt();
                                }
                                // Both frames are built on the main thread at switch time, so the
                                // strength frame carries mProgress as it is now.
                                String moduleCode = "T:1,0,2,"+nextModuleBean.getCode();
                                String strength = "T:1,0,3,"+ String.format(Locale.ENGLISH, "%03d", mProgress);
                                // Sent at once with no listener, so nothing waits for its echo.
                                EventBus.getDefault().post(new SendDataEvent("T:1,0,1,0"));
                                // The 2 s wait runs on a separate thread so the main-thread tick
                                // is not blocked. A pause, stop or closed view during the wait
                                // keeps the next module from being started.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(2000);
                                            if (runState != 1 || getView() == null) {
                                                return;
                                            }
                                            // Each next frame is sent only when its listener
                                            // receives text equal to the frame just sent. If an
                                            // echo differs or never comes, the chain stops there
                                            // and the module is not started on the device, while
                                            // the timer keeps running.
                                            EventBus.getDefault().post(new SendDataEvent(moduleCode, new SerialService.OnMsgListener() {
                                                @Override
                                                public void onMsgListener(String msg) {
                                                    if (msg.equals(moduleCode)){
                                                        EventBus.getDefault().post(new SendDataEvent(strength, new SerialService.OnMsgListener() {
                                                            @Override
                                                            public void onMsgListener(String msg) {
                                                                if (msg.equals(strength)){
                                                                    EventBus.getDefault().post(new SendDataEvent("T:1,0,1,1", new SerialService.OnMsgListener() {
                                                                        @Override
                                                                        public void onMsgListener(String msg) {
                                                                            if (msg.equals("T:1,0,1,1")){
                                                                                Log.d("MagnetismRunssss","开始");
                                                                            }
                                                                        }
                                                                    }));
                                                                }
                                                            }
                                                        }));
                                                    }
                                                }
                                            }));
                                        }catch (Exception e){
                                            throw new RuntimeException(e);
                                        }
                                    }
                                }).start();
                            } else if (nextModuleBean.getModeType() == 1){
                                // Custom modules get the same isRun and interrupt handover as code
                                // modules before the new stage thread starts.
                                isRun = false;
                                if (customThread != null){
                                    customThread.interrupt();
                                }
                                EventBus.getDefault().post(new SendDataEvent("T:1,0,1,0"));
                                // This Handler is created on the main thread, so runCustomModel
                                // starts there 2 s after the stop command, unless the run was
                                // paused or stopped or the view closed meanwhile.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (runState == 1 && getView() != null) {
                                            runCustomModel(nextModuleBean.getCustomStageList());
                                        }
                                    }
                                }, 2000);
                            }
                            // Label and mode change at the switch itself, before the device has
                            // confirmed the new module.
                            tvModuleName.setText(nextModuleBean.getName());
                            mModeType = nextModuleBean.getModeType();
                        }
                        
                    }
                }
                // Checked on every tick, whether or not the queue is empty. Stopping the
                // chronometer ends further ticks, pauseTime 0 makes the next start rebuild the
                // queue, and runState 3 stops the encoder from sending intensity requests.
                if (time >= mCountTime){
                    chronometerNowTime.stop();
                    pauseTime=0;
                    runState=3;
                    // The same frame is sent twice, 200 ms apart, each with its own listener. The
                    // UI reset runs once for each matching echo, so it can run twice.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                EventBus.getDefault().post(new SendDataEvent("T:1,0,1,0", new SerialService.OnMsgListener() {
                                    @Override
                                    public void onMsgListener(String msg) {
                                        if ("T:1,0,1,0".equals(msg)){
                                            Log.d("MagnetismRunssss","结束");
                                            isRun = false;
                                            _mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isAdded()) return; // 页面已关闭：迟到的回显不再改它
                                                    if (customThread != null){
                                                        customThread.interrupt();
                                                    }
                                                    // Emptying the queue means only a fresh start, with
                                                    // a rebuilt queue, can follow.
                                                    queueList.clear();
                                                    tip1.setText(getString(R.string.run_end));
                                                    tvStart.setText(getString(R.string.start));
                                                    ivStart.setBackgroundResource(R.mipmap.content_ic_begin);
                                                    MyApp.ShowMsg(1,getContext(),rootLayout,getString(R.string.run_end));
                                                    stopRoundAnimate();
                                                }
                                            });
                                        }
                                    }
                                }));
                                Thread.sleep(200);
                                EventBus.getDefault().post(new SendDataEvent("T:1,0,1,0", new SerialService.OnMsgListener() {
                                    @Override
                                    public void onMsgListener(String msg) {
                                        if ("T:1,0,1,0".equals(msg)){
                                            Log.d("MagnetismRunssss","结束");
                                            isRun = false;
                                            _mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isAdded()) return; // 页面已关闭：迟到的回显不再改它
                                                    if (customThread != null){
                                                        customThread.interrupt();
                                                    }
                                                    queueList.clear();
                                                    tip1.setText(getString(R.string.run_end));
                                                    tvStart.setText(getString(R.string.start));
                                                    ivStart.setBackgroundResource(R.mipmap.content_ic_begin);
                                                    MyApp.ShowMsg(1,getContext(),rootLayout,getString(R.string.run_end));
                                                    stopRoundAnimate();
                                                }
                                            });
                                        }
                                    }
                                }));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).start();

                }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // Minutes can only be changed while no run is active and only for modules not yet marked
        // as run; currentModule sets that mark when a module begins.
        selectModuleAdapter.setOnItemClickListener(new OnOperateItemClickListener() {
            @Override
            public void onSubItemClick(int position, View v, RecyclerView.ViewHolder holder) {
                if (runState == 1) {
                    MyApp.ShowMsg(2, getContext(), rootLayout, getString(R.string.running_inoperable));
                    return;
                }

                if (mSelectModuleList.get(position).isRun()) {
                    MyApp.ShowMsg(2, getContext(), rootLayout, getString(R.string.already_executed_inoperable));
                    return;
                }

                if (position < mSelectModuleList.size()) {
                    // A module keeps at least 1 minute. For example 10 minutes becomes 9 and a
                    // total of 1800 seconds becomes 1740.
                    if (mSelectModuleList.get(position).getMinute() > 1) {
                        mSelectModuleList.get(position).setMinute(mSelectModuleList.get(position).getMinute() - 1);
                        selectModuleAdapter.refreshData(mSelectModuleList.get(position));
                        mCountTime -= 1 * 60;
                        tvCountTime.setText(DateUtils.s2HMS(mCountTime));
                        // While paused, this module and those queued after it end a minute earlier.
                        ModuleBean.moveQueuedEnds(queueList, mSelectModuleList.get(position), -60);
                    }
                }


            }

            @Override
            public void onAddItemClick(int position, View v, RecyclerView.ViewHolder holder) {
                if (runState==1){
                    MyApp.ShowMsg(2,getContext(),rootLayout,getString(R.string.running_inoperable));
                    return;
                }

                if (mSelectModuleList.get(position).isRun()){
                    MyApp.ShowMsg(2,getContext(),rootLayout,getString(R.string.already_executed_inoperable));
                    return;
                }

                if (position < mSelectModuleList.size()) {
                    // Capped at 200 minutes per module; each added minute adds 60 seconds to the
                    // total.
                    if (mSelectModuleList.get(position).getMinute() < 200) {
                        mSelectModuleList.get(position).setMinute(mSelectModuleList.get(position).getMinute() + 1);
                        selectModuleAdapter.refreshData(mSelectModuleList.get(position));
                        mCountTime += 1 * 60;
                        tvCountTime.setText(DateUtils.s2HMS(mCountTime));
                        // While paused, this module and those queued after it end a minute later.
                        ModuleBean.moveQueuedEnds(queueList, mSelectModuleList.get(position), 60);
                    }
                }
            }
        });

        // The animator calls the ImageView's colour filter setter with values blended by
        // ArgbEvaluator between these two colours. It goes one way in 1000 ms, reverses and
        // repeats until cancelled.
        int[] colors = new int[] {Color.parseColor("#0AE741"), Color.parseColor("#00153E")};
        mValueAnimator = ObjectAnimator.ofInt(ivRound, "colorFilter", colors);
        mValueAnimator.setDuration(1000);
        mValueAnimator.setEvaluator(new ArgbEvaluator());
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mValueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        //实例化读取功能
        apiManager = new XHApiManager();
        apiManager.XHSetGpioValue(1,2);
        apiManager.XHSetGpioValue(2,2);
        apiManager.XHSetGpioValue(3,2);
        // The flag must be true before the thread starts, or the polling loop would exit at once.
        isGPIORun=true;
        new Thread(gpioRun).start();

    }
    /**
     * Called on every tick with the queue head. The equality check makes the adapter refresh
     * happen once per module. Marking it as run keeps it out of later queue rebuilds and locks its
     * minute buttons.
     */
    private void currentModule(ModuleBean currentModuleBean){
        if (currentModuleEntity != null && currentModuleEntity.equals(currentModuleBean)){
            return;
        }
        currentModuleEntity = currentModuleBean;
        currentModuleBean.setRun(true);
        selectModuleAdapter.refreshData(currentModuleBean);
    }

    /**
     * Only in plan mode, looks up the plan row by the module's entity id through the write
     * session, adds one to its cureCount, stamps updateTime and saves it in a transaction. Because
     * the plan load marks the first cureCount entries as run, this is how a finished entry stays
     * done the next time this screen opens. If no row matches, nothing is written.
     */
    private void runNextModule(ModuleBean moduleBean){

        if (mType == 2){
            MagnetismPlanEntityDao magnetismPlanEntityDao = DBManager.getInstance(getContext()).getWriteDaoSession().getMagnetismPlanEntityDao();
            List<MagnetismPlanEntity> magnetismPlanEntityList = magnetismPlanEntityDao.queryBuilder()
                    .where(MagnetismPlanEntityDao.Properties.Id.eq(moduleBean.getEntityId())).list();
            if (magnetismPlanEntityList != null && magnetismPlanEntityList.size() > 0){
                MagnetismPlanEntity magnetismPlanEntity = magnetismPlanEntityList.get(0);
                magnetismPlanEntity.setUpdateTime(System.currentTimeMillis());
                magnetismPlanEntity.setCureCount(magnetismPlanEntity.getCureCount() + 1);

                magnetismPlanEntityDao.updateInTx(magnetismPlanEntity);
            }
        }
    }


    //  AB 脉冲中断
    void Aio_inter(int num,int dat)
    {
        // The first call with num 0 stores whether dat was 1 and waits; the next call with num 1
        // stores whether dat was not 1 and steps gpioCount. For example dat 1 then dat 0 gives
        // true and true, so the count goes up by one; dat 0 then dat 1 gives down by one. Mixed
        // pairs leave it unchanged.
        if(flag==0&&num==0)
        {
            CW_1=(dat==1);
            flag=1;
        }
        if(flag==1&&num==1)
        {
            CW_2=(dat!=1);
            //判断顺时针旋转的逻辑基础值
            if(CW_1==true&&CW_2==true)
            {
                gpioCount++;
            }
            if(CW_1==false&&CW_2==false)
            {
                gpioCount--;
            }
            flag=0;
        }
    }

    //是否在运行标志
    boolean isRun = false;

    int count = 0;

    void Smg_Scan()
    {
        Log.d("runTest","结果："+gpioCount);
    }

    //  EC11 模块 动作
    void EC11_Action(int change)
    {
        // Adds a signed step to the shared counter.
        gpioCount = gpioCount + change;
    }

    //  EC11 驱动 ，需要放到 线程里面 循环
    void EC11_Driver()
    {
        //  检查 EC11 旋转状态
        if(EC11_A_Now==true&&EC11_B_Now==false)
        {
            // A high with B low latches turn_R, A low with B high latches turn_L, and both low
            // sets turn_on. Both high clears all three and ends the detent.
            turn_R=true;
        }
        else if(EC11_A_Now==false&&EC11_B_Now==true)
        {
            turn_L=true;
        }
        else if(EC11_A_Now==false&&EC11_B_Now==false)
        {
            turn_on=true;
        }
        else
        {
            turn_on=false;
            turn_R=false;
            turn_L=false;
        }
        //  模块动作
        if(turn_R)
        {
            // A step is taken only when turn_on goes from false to true while a direction is
            // latched, so one detent adds one step even though this runs every millisecond.
            if(turn_on!=turn_on_last&&turn_on_last==false)
            {
                EC11_Action(EC11_A_Code);
            }
            turn_on_last = turn_on;
        }
        else if(turn_L)
        {
            if(turn_on!=turn_on_last&&turn_on_last==false)
            {
                EC11_Action(EC11_B_Code);
            }
            turn_on_last = turn_on;
        }
        else {
            turn_on_last = false;
        }
    }

    //  EC11 特征。生成 EC11_A ，EC11_B
    private void EC11_Scan(int A,int B)
    {
        //  记录 A、B 电平
        if(A==0) EC11_A_Now = false;
        else EC11_A_Now = true;
        // Any nonzero level counts as high.
        if(B==0) EC11_B_Now = false;
        else EC11_B_Now = true;
    }

    //  EC11 模块 扫描
    //  返回值：1 正转，8 反转，0 无变化，ms 为 0 时返回 2
    private int Encoder_EC11_Scan(int A,int B,int ms)
    {
        // Nothing is reported unless A differs from its level at the last change. The table
        // compares the new A and B with B at the previous A edge. For example, with B last 1, A
        // rising to 1 and B now 0 gives 1, and A falling with the same B values gives 8. The
        // stored levels are updated even when ms is 0.
        int result = 0;
        //  检查特征值
        if(EC11_Type==0)
        {
            // This branch reports a turn only on a falling A, taking the direction from B at that
            // moment.
            if(A!=EC11_A_Last)
            {
                if(A==0) result = B==1?1:8;
                else result = 0;
                EC11_A_Last = A;
                EC11_B_Last = B;
            }
        }
        else
        {
            if(A!=EC11_A_Last)
            {
                if(A==1&&EC11_B_Last==1&&B==0) result = 1;
                if(A==1&&EC11_B_Last==0&&B==1) result = 8;
                if(A!=1&&EC11_B_Last==1&&B==0) result = 8;
                if(A!=1&&EC11_B_Last==0&&B==1) result = 1;
                if(A==1&&EC11_B_Last==B&&B==0) result = 1;
                if(A==1&&EC11_B_Last==B&&B==1) result = 8;
                if(A!=1&&EC11_B_Last==B&&B==0) result = 8;
                if(A!=1&&EC11_B_Last==B&&B==1) result = 1;
                //  记录之前的值
                EC11_A_Last = A;
                EC11_B_Last = B;
            }
        }
        return ms==0?2:result;

    }

    /**
     * Counter stepped by Aio_inter and EC11_Action; Smg_Scan logs it.
     */
    int gpioCount;

        Runnable gpioRun=new Runnable() {
            @Override
            public void run() {
                // 开关按下状态
                boolean press = false;
                while (isGPIORun) {
                    try {
                        Thread.sleep(1);
                        // Each pass waits at least 1 ms before reading, so when the flag is
                        // cleared the loop ends after one more pass.
                        int powerValue = apiManager.XHReadGpioValue(1);
                        int rhs  = apiManager.XHReadGpioValue(2);
                        int lhs  = apiManager.XHReadGpioValue(3);
                        int turn = Encoder_EC11_Scan(lhs,rhs,1);
                        if (turn==1){
                            if (runState==1){
                                long currentTime = System.currentTimeMillis();
                                // Steps closer than 200 ms to the last accepted action are
                                // dropped. For example two detents 150 ms apart send only one
                                // request.
                                if (currentTime-takeDate>=200){
                                    Log.d("testRun","正转");
                                    if (mProgress != 100){
                                        int m=mProgress+1;
                                        sendMsg("T:1,0,3,"+ String.format(Locale.ENGLISH,"%03d",m));
                                    }
                                    takeDate = System.currentTimeMillis();
                                }
                            }
                        }else if (turn == 8){
                            if (runState==1){
                                Log.d("testRun","反转");
                                long currentTime = System.currentTimeMillis();
                                if (currentTime-takeDate>=200){
                                    if (mProgress != 0){
                                        int m=mProgress-1;
                                        sendMsg("T:1,0,3,"+ String.format(Locale.ENGLISH,"%03d",m));
                                    }
                                    takeDate = System.currentTimeMillis();
                                }
                            }
                        }
                        if(powerValue == 0 && !press){
                            press = true;
                        }else if(powerValue != 0 && press){
                            press = false;
                            long currentTime = System.currentTimeMillis();
                            if (currentTime-takeDate>=1000){
                                Log.d("LoginActivity","按下开关");
                                _mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Performing the click runs the same code as a tap on the
                                        // screen: idle, paused or stopped starts, running pauses.
                                        if (runState == 0 || runState == 2 || runState == 3){
                                            llStart.performClick();
                                        }else if (runState == 1){
                                            tvPause.performClick();
                                        }
                                    }
                                });
                                takeDate = System.currentTimeMillis();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        };

    /**
     * Time of the last accepted encoder step or button action; shared by both debounce checks in
     * gpioRun.
     */
    private long takeDate;

        /**
         * Runs EC11_Driver about every millisecond until isGPIORun is cleared.
         */
        Runnable gpioRun2=new Runnable() {
            @Override
            public void run() {
                while (isGPIORun) {
                    try {
                        Thread.sleep(1);
                            EC11_Driver();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        };



        /**
         * Clearing isGPIORun ends the polling loop within about one poll. The custom-stage thread
         * is interrupted out of its sleep, and isRun is cleared too, because an interrupt that
         * lands while a frame is being sent is swallowed by the sender.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            //工作线程的退出
            isGPIORun=false;
            // Posted before unregistering, while this fragment still receives events; the event
            // carries no data.
            EventBus.getDefault().post(new UpdateCurrentUserEvent());
            EventBus.getDefault().unregister(this);
            //线程停止
            isRun = false;
            if (customThread!=null){
                customThread.interrupt();
            }

            System.gc();
        }

        /**
         * The intensity buttons only send a request; mProgress and the display change when the
         * device echoes the new value.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_sub_5:
                    if (mProgress<=0){
                        return;
                    }
                    // Clamped at 0. For example 3 minus 5 sends 000, and 12 minus 5 sends 007.
                    int progressSub5=mProgress<5?0:mProgress-5;
                    sendMsg("T:1,0,3,"+ String.format(Locale.ENGLISH,"%03d",progressSub5));
                    break;
                case R.id.bt_sub:
                    if (mProgress<=0){
                        return;
                    }
                    int progressSub1=mProgress-1;
                    sendMsg("T:1,0,3,"+ String.format(Locale.ENGLISH,"%03d",progressSub1));
                    break;
                case R.id.bt_add:
                    if (mProgress>=100){
                        return;
                    }
                    int progressAdd1=mProgress+1;
                    sendMsg("T:1,0,3,"+ String.format(Locale.ENGLISH,"%03d",progressAdd1));
                    break;
                case R.id.bt_add_5:
                    if (mProgress>=100){
                        return;
                    }
                    // Clamped at 100. For example 97 plus 5 sends 100.
                    int progressAdd5=mProgress>95?100:mProgress+5;
                    sendMsg("T:1,0,3,"+ String.format(Locale.ENGLISH,"%03d",progressAdd5));
                    break;

                // Stop works from any state. Nothing changes on screen until the echo arrives;
                // then the timer base, progress and pauseTime reset, so the next start rebuilds
                // the queue from modules not yet marked as run.
                case R.id.tv_stop:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                EventBus.getDefault().post(new SendDataEvent("T:1,0,1,0", new SerialService.OnMsgListener() {
                                    @Override
                                    public void onMsgListener(String msg) {
                                        if ("T:1,0,1,0".equals(msg)){
                                            Log.d("MagnetismRunssss","停止");
                                            isRun = false;
                                            // Set on the serial callback thread before the UI
                                            // reset is posted, so the GPIO thread stops sending
                                            // intensity requests at once.
                                            runState=3;
                                            _mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isAdded()) return; // 页面已关闭：迟到的回显不再改它
                                                    if (customThread != null){
                                                        customThread.interrupt();
                                                    }
                                                    chronometerNowTime.stop();
                                                    chronometerNowTime.setBase(SystemClock.elapsedRealtime());
                                                    treatProgress.setCurrentProgressValue(0,100.00f);
                                                    pauseTime=0;
                                                    tip1.setText(getString(R.string.run_end));
                                                    tvStart.setText(getString(R.string.start));
                                                    ivStart.setBackgroundResource(R.mipmap.content_ic_begin);
                                                    MyApp.ShowMsg(1,getContext(),rootLayout,getString(R.string.run_end));
                                                    stopRoundAnimate();
                                                }
                                            });
                                        }
                                    }
                                }));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
                // Only a running session can be paused; the state and timer change only after the
                // device echoes the frame.
                case R.id.tv_pause:
                    if (runState==0||runState==2||runState==3){
                        MyApp.ShowMsg(2,getContext(),rootLayout,getString(R.string.device_paused_or_stopped));
                        return;
                    }

                    try {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    EventBus.getDefault().post(new SendDataEvent("T:1,0,1,0", new SerialService.OnMsgListener() {
                                        @Override
                                        public void onMsgListener(String msg) {
                                            if ("T:1,0,1,0".equals(msg)){
                                                Log.d("MagnetismRunssss","暂停");
                                                isRun = false;
                                                runState=2;
                                                _mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (!isAdded()) return; // 页面已关闭：迟到的回显不再改它
                                                        if (customThread != null){
                                                            customThread.interrupt();
                                                        }
                                                        // Keeps the elapsed running time so a resume can set
                                                        // the base back by the same amount. For example 125
                                                        // seconds of running gives pauseTime 125000.
                                                        pauseTime = SystemClock.elapsedRealtime() - chronometerNowTime.getBase();
                                                        chronometerNowTime.stop();
                                                        tip1.setText(getString(R.string.run_pause));
                                                        tvStart.setText(getString(R.string.start));
                                                        ivStart.setBackgroundResource(R.mipmap.content_ic_begin);
                                                        MyApp.ShowMsg(1,getContext(),rootLayout,getString(R.string.run_pause));
                                                        stopRoundAnimate();
                                                    }
                                                });
                                            }
                                        }
                                    }));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case R.id.ll_start:
                    // When the label shows the pause text, the start button acts as pause, so one
                    // button toggles.
                    if (tvStart.getText().equals(getString(R.string.pause))){
                        tvPause.performClick();
                        return;
                    }

                    if (runState==1){
                        MyApp.ShowMsg(2,getContext(),rootLayout,getString(R.string.device_running_not_start));
                        return;
                    }

                    // A start with zero intensity is refused.
                    if (mProgress == 0){
                        MyApp.ShowMsg(2,getContext(),rootLayout,getString(R.string.Set_intensity_first));
                        return;
                    }
                    try {
                        // Resume path: the queue head is reused and its end second is kept, so the
                        // module continues toward the same end.
                        if (pauseTime != 0){
                                ModuleBean currentModuleBean = (ModuleBean)queueList.getFirst();
                                if (currentModuleBean.getModeType() == 0){
                                    String moduleCode = "T:1,0,2,"+currentModuleBean.getCode();
                                    String strength = "T:1,0,3,"+ String.format(Locale.ENGLISH, "%03d", mProgress);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                EventBus.getDefault().post(new SendDataEvent(moduleCode, new SerialService.OnMsgListener() {
                                                    @Override
                                                    public void onMsgListener(String msg) {
                                                        if (msg.equals(moduleCode)){
                                                            EventBus.getDefault().post(new SendDataEvent(strength, new SerialService.OnMsgListener() {
                                                                @Override
                                                                public void onMsgListener(String msg) {
                                                                    if (msg.equals(strength)){
                                                                        // For code modules, both resume and fresh start
                                                                        // insert this fixed frame between the strength frame
                                                                        // and the final frame of the chain.
                                                                        EventBus.getDefault().post(new SendDataEvent("T:1,0,9,30", new SerialService.OnMsgListener() {
                                                                            @Override
                                                                            public void onMsgListener(String msg) {
                                                                                if (msg.equals("T:1,0,9,30")){
                                                                                    EventBus.getDefault().post(new SendDataEvent("T:1,0,1,1", new SerialService.OnMsgListener() {
                                                                                        @Override
                                                                                        public void onMsgListener(String msg) {
                                                                                            if (msg.equals("T:1,0,1,1")){
                                                                                                Log.d("MagnetismRunssss","继续");
                                                                                                _mActivity.runOnUiThread(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {
                                                                                                        if (!isAdded()) return; // 页面已关闭：迟到的回显不再改它
                                                                                                        tvStart.setText(getString(R.string.pause));
                                                                                                        ivStart.setBackgroundResource(R.mipmap.content_ic_stop);
                                                                                                        // The base is set back by the paused elapsed time
                                                                                                        // only after the final echo, so time spent waiting
                                                                                                        // for the device is not counted.
                                                                                                        chronometerNowTime.setBase(SystemClock.elapsedRealtime() - pauseTime);
                                                                                                        chronometerNowTime.start();
                                                                                                        runState=1;
                                                                                                        tip1.setText(getString(R.string.running));
                                                                                                        MyApp.ShowMsg(1,getContext(),rootLayout,getString(R.string.start_run));
                                                                                                        startRoundAnimate();
                                                                                                    }
                                                                                                });

                                                                                            }
                                                                                        }
                                                                                    }));
                                                                                }
                                                                            }
                                                                        }));
                                                                    }
                                                                }
                                                            }));
                                                        }
                                                    }
                                                }));
                                            }catch (Exception e){
                                                throw new RuntimeException(e);
                                            }
                                        }
                                    }).start();
                                }else if (currentModuleBean.getModeType() == 1){
                                    // Unlike code modules, custom modules change the UI and
                                    // runState at once without waiting for an echo. The new stage
                                    // thread begins at the first stage, so a resumed custom module
                                    // restarts its stage cycle.
                                    isRun = false;
                                    if (customThread != null){
                                        customThread.interrupt();
                                    }
                                    runCustomModel(currentModuleBean.getCustomStageList());
                                    tvStart.setText(getString(R.string.pause));
                                    ivStart.setBackgroundResource(R.mipmap.content_ic_stop);
                                    chronometerNowTime.setBase(SystemClock.elapsedRealtime() - pauseTime);
                                    chronometerNowTime.start();
                                    runState=1;
                                    tip1.setText(getString(R.string.running));
                                    MyApp.ShowMsg(1,getContext(),rootLayout,getString(R.string.start_run));
                                    startRoundAnimate();
                                }
                            tvModuleName.setText(currentModuleBean.getName());
                            mModeType = currentModuleBean.getModeType();
                        }else{
                            // Fresh start: modules already marked as run are skipped, and the rest
                            // are laid end to end from second 0. For example 15- and 20-minute
                            // modules get 0–900 and 900–2100, and mCountTime becomes 2100.
                            queueList.clear();
                            long startTime=0;
                            for (ModuleBean moduleEntity:mSelectModuleList){
                                if (moduleEntity.isRun()){
                                    continue;
                                }
                                moduleEntity.setStartBlock(startTime);
                                moduleEntity.setEndBlock(startTime+moduleEntity.getMinute()*60);
                                queueList.add(moduleEntity);
                                startTime+=moduleEntity.getMinute()*60;
                            }
                            // When every module is marked as run, a message is shown and nothing
                            // is sent.
                            if (queueList.size()==0){
                                MyApp.ShowMsg(1,getContext(),rootLayout,getString(R.string.complete_all_courses));
                                return;
                            }
                            // The run ends when the queued modules are done, not those run before.
                            mCountTime=(int)startTime;
                            tvCountTime.setText(DateUtils.s2HMS(mCountTime));
                            ModuleBean currentModuleBean = (ModuleBean)queueList.getFirst();
                            if (currentModuleBean.getModeType() == 0){
                                String moduleCode = "T:1,0,2,"+currentModuleBean.getCode();
                                String strength = "T:1,0,3,"+ String.format(Locale.ENGLISH, "%03d", mProgress);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            EventBus.getDefault().post(new SendDataEvent(moduleCode, new SerialService.OnMsgListener() {
                                                @Override
                                                public void onMsgListener(String msg) {
                                                    if (msg.equals(moduleCode)){
                                                        EventBus.getDefault().post(new SendDataEvent(strength, new SerialService.OnMsgListener() {
                                                            @Override
                                                            public void onMsgListener(String msg) {
                                                                if (msg.equals(strength)){
                                                                    EventBus.getDefault().post(new SendDataEvent("T:1,0,9,30", new SerialService.OnMsgListener() {
                                                                        @Override
                                                                        public void onMsgListener(String msg) {
                                                                            if (msg.equals("T:1,0,9,30")){
                                                                                EventBus.getDefault().post(new SendDataEvent("T:1,0,1,1", new SerialService.OnMsgListener() {
                                                                                    @Override
                                                                                    public void onMsgListener(String msg) {
                                                                                        if (msg.equals("T:1,0,1,1")){
                                                                                            Log.d("MagnetismRunssss","开始");
                                                                                            _mActivity.runOnUiThread(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    if (!isAdded()) return; // 页面已关闭：迟到的回显不再改它
                                                                                                    tvStart.setText(getString(R.string.pause));
                                                                                                    ivStart.setBackgroundResource(R.mipmap.content_ic_stop);
                                                                                                    // The timer starts at 0 only once the device has
                                                                                                    // echoed the last frame of the chain.
                                                                                                    chronometerNowTime.setBase(SystemClock.elapsedRealtime());
                                                                                                    chronometerNowTime.start();
                                                                                                    runState=1;
                                                                                                    tip1.setText(getString(R.string.running));
                                                                                                    MyApp.ShowMsg(1,getContext(),rootLayout,getString(R.string.start_run));
                                                                                                    startRoundAnimate();
                                                                                                }
                                                                                            });
                                                                                        }
                                                                                    }
                                                                                }));
                                                                            }
                                                                        }
                                                                    }));
                                                                }
                                                            }
                                                        }));
                                                    }
                                                }
                                            }));
                                        }catch (Exception e){
                                            throw new RuntimeException(e);
                                        }
                                    }
                                }).start();
                            }else{
                                // Every mode other than 0 runs as a custom stage list.
                                isRun = false;
                                if (customThread != null){
                                    customThread.interrupt();
                                }
                                runCustomModel(currentModuleBean.getCustomStageList());
                                tvStart.setText(getString(R.string.pause));
                                ivStart.setBackgroundResource(R.mipmap.content_ic_stop);
                                chronometerNowTime.setBase(SystemClock.elapsedRealtime());
                                chronometerNowTime.start();
                                runState=1;
                                tip1.setText(getString(R.string.running));
                                MyApp.ShowMsg(1,getContext(),rootLayout,getString(R.string.start_run));
                                startRoundAnimate();
                            }
                            tvModuleName.setText(currentModuleBean.getName());
                            mModeType = currentModuleBean.getModeType();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.ll_back:
                    // Leaving is blocked only while running; paused or stopped sessions can be
                    // left.
                    if (runState == 1) {
                        MyApp.ShowMsg(2,getContext(),rootLayout,getString(R.string.device_is_running));
                        return;
                    }
                    pop();
                    break;

            }
        }

    /**
     * Latest custom stage thread. It is interrupted on a module switch, pause, stop, end of run
     * and in onDestroyView.
     */
    Thread customThread;
    /**
     * Starts a new thread that cycles through the stages while isRun stays true. Each stage runs
     * repeatCount times: send a chain of the rate frame, the intensity frame and the final frame,
     * sleep workTime seconds, send the frame also used for pause, then sleep pauseTime seconds. An
     * interrupt during a sleep throws, is printed, and ends the thread; an empty list throws at
     * the first get and ends it the same way.
     */
    private void runCustomModel(final List<MagnetismCustomStageEntity> list){
            isRun = true;
            // Only reset here; the stage loop does not read it.
            count = 0;
            Runnable runnable=new Runnable() {
                @Override
                public void run() {
                    // 当前执行的阶段序号
                    int index = 0;
                    try {
                        while (isRun){
                            for (int i = 0; i < list.get(index).getRepeatCount(); i++){
                                int nums = 0;
                                // nums is the div2 result of 1 and the rate, times 1000, cut down
                                // to an int and written as four digits. A rate of 0 skips the
                                // division and sends 0000.
                                if (list.get(index).getRate() != 0){
                                    nums = (int)(ArithUtils.div2(1,list.get(index).getRate(),3)*1000);
                                }
                                String currentNums = "T:1,0,4,"+String.format(Locale.ENGLISH, "%04d", nums);
                                // Built for each repetition, so an intensity changed during the
                                // run is used from the next repetition on.
                                String strength = "T:1,0,3,"+ String.format(Locale.ENGLISH, "%03d", mProgress);
                                EventBus.getDefault().post(new SendDataEvent(currentNums, new SerialService.OnMsgListener() {
                                    @Override
                                    public void onMsgListener(String msg) {
                                        if (msg.equals(currentNums)){
                                            EventBus.getDefault().post(new SendDataEvent(strength, new SerialService.OnMsgListener() {
                                                @Override
                                                public void onMsgListener(String msg) {
                                                    if (msg.equals(strength)){
                                                        EventBus.getDefault().post(new SendDataEvent("T:1,0,1,1", new SerialService.OnMsgListener() {
                                                            @Override
                                                            public void onMsgListener(String msg) {
                                                                if (msg.equals("T:1,0,1,1")){
                                                                    Log.d("MagnetismRunssss","运行");
                                                                }
                                                            }
                                                        }));
                                                    }
                                                }
                                            }));
                                        }
                                    }
                                }));


                                // Waits whether or not the chain's echoes have arrived; the chain
                                // is not awaited.
                                Thread.sleep(list.get(index).getWorkTime()*1000);
                                Log.d("MagnetismRunssss","暂停");
                                sendMsg("T:1,0,1,0");
                                Thread.sleep(list.get(index).getPauseTime()*1000);
                                // Checked after each pause so a cleared isRun ends the thread
                                // between repetitions even without an interrupt.
                                if (!isRun){
                                    return;
                                }
                            }
                            // Stages repeat in a cycle. For example with three stages the order is
                            // 0, 1, 2, 0, and so on, until isRun is cleared.
                            if (index < list.size() - 1){
                                index += 1;
                            }else{
                                index = 0;
                            }
                        }
                        isRun = false;
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            };
            customThread = new Thread(runnable);
            customThread.start();
    }

    /**
     * Fire-and-forget post with no listener, so no echo is checked.
     */
    private void sendMsg(String msg){
        EventBus.getDefault().post(new SendDataEvent(msg));
    }

    private void stopRoundAnimate(){
        // Only when the animator is running, it is cancelled and the ring is reset to the first
        // colour, so a second call does nothing.
        if (mValueAnimator.isRunning()) {
            Log.e("AnimationDemo", "Stop animation. Reset image color");
            mValueAnimator.cancel();
            ivRound.setColorFilter(Color.parseColor("#0AE741"));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent1(TempSendDataEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent2(TempReceiveDataEvent event) {

    }

    /**
     * ASYNC mode runs this on an EventBus background thread, so every view change is posted to the
     * UI thread. One event can carry several frames, each beginning with "T:". For example
     * "T:1,0,3,045T:1,0,5,4" splits into an empty piece, "1,0,3,045" and "1,0,5,4". Any exception
     * is only printed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(SerialDataEvent event) {
        // 通过get方法取到对应数据
        try {
            String data = event.getData();

            String overTemperature="1,0,5,4";
            final String strength = "1,0,3";
            String[] arr = data.split("T:");
            if (arr.length > 0) {

                boolean isOET = false;
                boolean isDisconection = false;
                boolean isEmergencyStopping = false;
                for (int i = 0; i < arr.length; i++) {
                    // Skips the empty piece before the first "T:" and any piece too short for the
                    // five-character prefix checks below.
                    if (arr[i].length() < 5) {
                        continue;
                    }
                    final String currentData = arr[i];
                    // The three flags gather what the batch contained; after the loop at most one
                    // prompt is handled, with 1,0,6,1 first, then the overTemperature frame, then
                    // 1,0,5,3.
                    if (currentData.equals("1,0,6,1")) {
                        isEmergencyStopping = true;
                    }else if (currentData.equals(overTemperature)) {
                        isOET = true;
                    }else if (currentData.equals("1,0,5,3")) {
                        isDisconection = true;
                    } else if (currentData.equals("1,0,6,2")){
                        // On 1,0,6,2 a PromptFragment2 on top of the stack is closed; other top
                        // fragments are left alone.
                        _mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (_mActivity.getSupportFragmentManager() != null) {
                                    if (SupportHelper.getTopFragment(_mActivity.getSupportFragmentManager()) != null) {
                                        ISupportFragment mSupportFragment = SupportHelper.getTopFragment(_mActivity.getSupportFragmentManager());
                                        if (mSupportFragment != null && mSupportFragment instanceof PromptFragment2) {
                                            PromptFragment2 mPromptFragment = (PromptFragment2) mSupportFragment;
                                            mPromptFragment.pop();
                                        }
                                    }
                                }
                            }
                        });
                    } else if (currentData.substring(0, 5).equals(strength)) {
                        _mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Reads the digits after the last comma. For example
                                    // "1,0,3,045" gives 45. Values outside 0 to 100, or text that
                                    // is not a number, leave the intensity unchanged.
                                    int m = Integer.parseInt(currentData.substring(currentData.lastIndexOf(",") + 1, currentData.length()));
                                    if (m < 0 || m > 100){
                                        return;
                                    }
                                    mProgress=m;
                                    sportProgressView.setProgress(mProgress);
                                    tvIntensityValue.setText(String.valueOf(mProgress));
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else if (currentData.substring(0, 5).equals("1,0,7")) {

                    }
                }
                //事件处理
                if (isEmergencyStopping == true) {

                    // A screenshot of the window is taken, and PromptFragment2 is opened with Type
                    // 1 and the bitmap. This is skipped when a PromptFragment2 is already on top.
                    Log.d("ssxxx","紧急停止提示");
                    _mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (_mActivity.getSupportFragmentManager() != null){
                                if (SupportHelper.getTopFragment(_mActivity.getSupportFragmentManager()) != null){
                                    ISupportFragment mSupportFragment = SupportHelper.getTopFragment(_mActivity.getSupportFragmentManager());
                                    if (mSupportFragment != null && !(mSupportFragment instanceof PromptFragment2)
                                            && getActivity().getWindow() != null){
                                        Instacapture.INSTANCE.capture(getActivity(), new SimpleScreenCapturingListener() {
                                            @Override
                                            public void onCaptureComplete(Bitmap bitmap) {
                                                final SerializableMap serializableMap = new SerializableMap();
                                                Map<String, Object> map = new HashMap<>();
                                                map.put("Type", 1);
                                                map.put("Bitmap", bitmap);
                                                serializableMap.setMap(map);
                                                start(PromptFragment2.newInstance(serializableMap), SINGLETASK);
                                            }
                                        }, getActivity().getWindow().getDecorView());
                                    }
                                }
                            }
                        }
                    });

                }else if (isOET == true) {

                    // Same capture, but it opens PromptFragment with Type as the string "4". This
                    // is skipped when a PromptFragment is already on top.
                    Log.d("ssxxx","过温提示");
                    _mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (_mActivity.getSupportFragmentManager() != null){
                                if (SupportHelper.getTopFragment(_mActivity.getSupportFragmentManager()) != null){
                                    ISupportFragment mSupportFragment = SupportHelper.getTopFragment(_mActivity.getSupportFragmentManager());
                                    if (mSupportFragment != null && !(mSupportFragment instanceof PromptFragment)
                                            && getActivity().getWindow() != null){
                                        Instacapture.INSTANCE.capture(getActivity(), new SimpleScreenCapturingListener() {
                                            @Override
                                            public void onCaptureComplete(Bitmap bitmap) {
                                                final SerializableMap serializableMap = new SerializableMap();
                                                Map<String, Object> map = new HashMap<>();
                                                map.put("Type", "4");
                                                map.put("Bitmap", bitmap);
                                                serializableMap.setMap(map);
                                                start(PromptFragment.newInstance(serializableMap), SINGLETASK);
                                            }
                                        }, getActivity().getWindow().getDecorView());
                                    }
                                }
                            }
                        }
                    });
                }else if (isDisconection == true) {

                    // The 1,0,5,3 frame is only logged.
                    Log.d("ssxxx","未连接提示");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Started at every successful start or resume; starting a running animator restarts it.
     */
    private void startRoundAnimate() {
        mValueAnimator.start();
    }

    /**
     * Appends the text and a line break, then scrolls svMysv toward the view's bottom.
     */
    private void addText(TextView currentTextView, String content) {
        currentTextView.append(content);
        currentTextView.append("\n");
        svMysv.smoothScrollTo(0, currentTextView.getBottom());
    }

}
