/*
 * Runs one magnetic-stimulation session screen. It builds a module list either from the module
 * selection screen (type 1, ten minutes each) or from the selected user's first unfinished plan
 * course (type 2), and drives the device by queueing text command frames through the job manager.
 * A Chronometer tick walks a queue of modules that carry precomputed start and end second offsets,
 * switches the device to each next module's code, and ends the run when elapsed seconds reach
 * mCountTime. Start, pause, stop and intensity come from on-screen buttons or from a thread
 * polling three GPIO lines, gated by runState. Serial replies arrive through EventBus, update the
 * shown intensity and can open PromptActivity with a screenshot left in the static mBitmap.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;

import com.android.xhapimanager.XHApiManager;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.TagConstraint;
import com.birbit.android.jobqueue.callback.JobManagerCallback;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.OnOperateItemClickListener;
import com.zalrevik.inner.pelvicfloor.adapter.RunSelectModuleAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanCourseEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;
import com.zalrevik.inner.pelvicfloor.event.SerialDataEvent;
import com.zalrevik.inner.pelvicfloor.event.UpdateCurrentUserEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanCourseEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.service.MsgJob;
import com.zalrevik.inner.pelvicfloor.service.MsgWork;
import com.zalrevik.inner.pelvicfloor.utils.AppUtils;
import com.zalrevik.inner.pelvicfloor.utils.DateUtils;
import com.zalrevik.inner.pelvicfloor.wiget.LinearProgressView;
import com.zalrevik.inner.pelvicfloor.wiget.SportProgressView;
import com.tarek360.instacapture.Instacapture;
import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * desc   : 磁刺激运行页面
 */
public class MagnetismRunActivity extends BaseActivity implements View.OnClickListener {


    private TextView tvPlanTitle;
    private SportProgressView sportProgressView;
    private TextView tip1;
    private LinearProgressView treatProgress;
    private TextView tvIntensityValue;
    private TextView tvCountTime;
    private TextView tvModuleName;
    private Chronometer chronometerNowTime;
    private PercentFrameLayout rootLayout;
    private RecyclerView rvModule;
    private LinearLayout tvStart;
    private LinearLayout tvPause;
    private LinearLayout tvStop;
    private Button btSub5;
    private Button btSub;
    private Button btAdd;
    private Button btAdd5;
    private ImageView ivRound;


    /**
     * Current intensity, kept within 0 to 100 by the single-step buttons and overwritten by
     * intensity replies in onMessageEvent.
     */
    private int mProgress = 5;
    /**
     * Planned run length in seconds: 600 per module in type 1, the unrun minutes times 60 in type
     * 2, recomputed from the queue on each fresh start and moved by 60 per minute edit.
     */
    private int mCountTime = 0;
    /**
     * Milliseconds elapsed when pause was pressed; a nonzero value makes the next start resume the
     * existing queue instead of rebuilding it, and stop and completion reset it to 0.
     */
    private long pauseTime = 0;
    /**
     * 0 before the first start, 1 running, 2 paused, 3 ended; the buttons, the back key, the
     * module editor and the hardware switch all branch on it.
     */
    private int runState = 0;
    /**
     * Read in the polling thread's loop and cleared from the UI thread in onDestroy, so the change
     * must be visible across threads.
     */
    private volatile boolean isGPIORun = false;
    private int mType = 1;

    /**
     * Static and public, so it outlives the activity; in type 1 it holds the same ModuleBean
     * objects as ModuleSelectionMagnetismActivity.selectModuleList, and the minute and run flags
     * set here change those objects too.
     */
    public static List<ModuleBean> mSelectModuleList = new ArrayList<>();

    private RunSelectModuleAdapter selectModuleAdapter;
    private JobManager jobManager;
    private EditText etLeftGpio;
    private EditText etRightGpio;
    /**
     * Time of the last accepted GPIO action, shared by the switch and both knob directions, so any
     * accepted action delays the others.
     */
    private long takeDate;
    private XHApiManager apiManager;
    /**
     * Target of a five-step change; it is only sent to the device, and mProgress follows it only
     * when the device's intensity frame comes back.
     */
    private int tempProgress = 0;
    /**
     * Modules still to run in the current session, in order; the head is the module the device is
     * running, and each carries its start and end second within the run.
     */
    private LinkedList queueList = new LinkedList();
    /**
     * Last module marked as running, used so the per-second tick refreshes each module's row only
     * once.
     */
    private ModuleBean currentModuleEntity;
    private ValueAnimator mValueAnimator;

    /**
     * Screenshot handed to PromptActivity through this static field; onDestroy recycles it and
     * clears it.
     */
    public static Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magnetism);
        // Registration happens here, before views are looked up in onCreateDelay, and onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Wires the views and listeners, fills mSelectModuleList and mCountTime for the requested
     * type, sets up the tick logic, the module minute editor and the pulse animation, and finally
     * starts GPIO polling and the job callback.
     */
    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        tvPlanTitle = findViewById(R.id.tv_plan_title);
        sportProgressView = findViewById(R.id.sportview);
        treatProgress = findViewById(R.id.treat_progress);
        tvIntensityValue = findViewById(R.id.tv_intensity_value);
        tvCountTime = findViewById(R.id.tv_count_time);
        tvModuleName = findViewById(R.id.tv_module_name);
        tip1 = findViewById(R.id.tip1);
        chronometerNowTime = findViewById(R.id.chronometer_now_time);
        rootLayout = findViewById(R.id.activity_main_rootLayout);
        ivRound = findViewById(R.id.iv_round);
        rvModule = findViewById(R.id.rv_module);
        tvStart = findViewById(R.id.ll_start);
        tvPause = findViewById(R.id.tv_pause);
        tvStop = findViewById(R.id.tv_stop);
        btSub5 = findViewById(R.id.bt_sub_5);
        btSub = findViewById(R.id.bt_sub);
        btAdd = findViewById(R.id.bt_add);
        btAdd5 = findViewById(R.id.bt_add_5);

        btSub5.setOnClickListener(this);
        btSub.setOnClickListener(this);
        btAdd5.setOnClickListener(this);
        btAdd.setOnClickListener(this);
        tvStart.setOnClickListener(this);
        tvPause.setOnClickListener(this);
        tvStop.setOnClickListener(this);

        // The list is static, so modules from an earlier session are dropped before refilling.
        mSelectModuleList.clear();
        Intent intent = getIntent();
        if (intent != null) {
            mType = intent.getIntExtra("type", 1);
            if (mType == 1) {
                for (ModuleBean moduleEntity : ModuleSelectionMagnetismActivity.selectModuleList) {
                    // Each selected module is reset to ten minutes and not yet run, so three
                    // selected modules give mCountTime = 3 × 600 = 1800 seconds.
                    moduleEntity.setMinute(10);
                    moduleEntity.setRun(false);
                    mSelectModuleList.add(moduleEntity);
                    mCountTime += 10 * 60;
                }
            } else if (mType == 2) {
                // 方案模式：UserActivityTemp 选中用户的第一个未完成课程，每个方案按治疗次数展开，已完成的次数标为已执行
                DaoSession daoSession = DBManager.getInstance(this).getReadDaoSession();
                // Relies on UserActivityTemp.editTempUser having been set before this screen
                // opens.
                Long userId = UserActivityTemp.editTempUser.getId();
                List<MagnetismPlanEntity> planList = daoSession.getMagnetismPlanEntityDao().queryBuilder().where(MagnetismPlanEntityDao.Properties.UserId.eq(userId)).list();
                // Courses are checked in query order, and the break below stops at the first one
                // with any plan that still has treatments left.
                for (MagnetismPlanCourseEntity course : daoSession.getMagnetismPlanCourseEntityDao().queryBuilder().where(MagnetismPlanCourseEntityDao.Properties.UserId.eq(userId)).list()) {
                    List<MagnetismPlanEntity> coursePlanList = new ArrayList<>();
                    boolean unfinished = false;
                    for (MagnetismPlanEntity plan : planList) {
                        if (course.getId().equals(plan.getCourseId())) {
                            coursePlanList.add(plan);
                            // A plan with cureCount 2 and treatCount 5 makes its course
                            // unfinished; a course whose plans are all at cureCount equal to
                            // treatCount is skipped.
                            unfinished |= plan.getCureCount() < plan.getTreatCount();
                        }
                    }
                    if (unfinished) {
                        tvPlanTitle.setText(course.getName());
                        for (MagnetismPlanEntity plan : coursePlanList) {
                            // A plan with treatCount 4, cureCount 1 and treatTime 20 gives four
                            // rows; the first is marked run and adds nothing, the other three add
                            // 3 × 1200 = 3600 seconds.
                            for (int i = 0; i < plan.getTreatCount(); i++) {
                                ModuleBean moduleEntity = new ModuleBean();
                                moduleEntity.setName(plan.getName());
                                moduleEntity.setCode(plan.getCode());
                                moduleEntity.setMinute(plan.getTreatTime());
                                // The plan id is kept so runNextModule can count a finished
                                // treatment against the right plan row.
                                moduleEntity.setEntityId(plan.getId());
                                moduleEntity.setRun(i < plan.getCureCount());
                                mSelectModuleList.add(moduleEntity);
                                mCountTime += moduleEntity.isRun() ? 0 : moduleEntity.getMinute() * 60;
                            }
                        }
                        break;
                    }
                }
            }
        }
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving is refused only while running; paused or ended sessions can be closed.
                if (runState == 1) {
                    MyApp.ShowMsg(2, MagnetismRunActivity.this, rootLayout, "设备还在运行中，无法退出！");
                } else {
                    finish();
                }
            }
        });
        etLeftGpio = new EditText(this);
        etRightGpio = new EditText(this);

        selectModuleAdapter = new RunSelectModuleAdapter(this);
        rvModule.setLayoutManager(new LinearLayoutManager(this));
        rvModule.setAdapter(selectModuleAdapter);
        jobManager = MyApp.getInstance().getJobManager();
        // With an empty list, type 1 with nothing selected or type 2 with no unfinished course,
        // the module name is left blank.
        if (mSelectModuleList.size() > 0) {
            tvModuleName.setText(mSelectModuleList.get(0).getName());
        }
        selectModuleAdapter.setDatas(mSelectModuleList);
        sportProgressView.setProgress(mProgress);
        tvIntensityValue.setText(String.valueOf(mProgress));
        tvCountTime.setText(DateUtils.s2HMS(mCountTime));
        chronometerNowTime.setFormat("%s");
        // Runs once per Chronometer tick while the clock runs, turning the base into whole elapsed
        // seconds; after a resume the base is shifted back by pauseTime, so the count continues
        // from where it stopped.
        chronometerNowTime.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                long time = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
                if (!queueList.isEmpty()) {
                    treatProgress.setCurrentProgressValue(time, mCountTime);
                    ModuleBean moduleBean = (ModuleBean) queueList.getFirst();
                    // Marks the queue head as run on its first tick, which also keeps it out of
                    // the queue rebuilt by a later fresh start.
                    currentModule(moduleBean);
                    // With modules of 10 and 5 minutes, the first ends at second 600; that tick
                    // removes it, records the treatment, and sends the second module's code, the
                    // intensity and the start frame.
                    if (time >= moduleBean.getEndBlock()) {
                        runNextModule((ModuleBean) queueList.removeFirst());
                        if (!queueList.isEmpty()) {
                            if (queueList.size() > 0) {
                                ModuleBean moduleEntity = (ModuleBean) queueList.getFirst();
                                String msg2 = "T:01,000000,2," + moduleEntity.getCode() + " 0D";
                                // The intensity frame repeats the zero-padded value three times,
                                // so mProgress 5 gives "005005005".
                                String msg3 = "T:01,000000,3," + String.format("%03d", mProgress) + String.format("%03d", mProgress) + String.format("%03d", mProgress) + " 0D";
                                sendMsg(msg2);
                                sendMsg(msg3);
                                sendMsg("T:01,000000,1,1 0D");
                                tvModuleName.setText(moduleEntity.getName());
                            }
                        }
                    }
                }
                // Completion is judged against mCountTime, the sum of the queued modules' minutes
                // as set by a fresh start. Reaching it stops the clock, sends the stop frame and
                // clears pauseTime and the queue, so the next start builds a fresh timeline.
                if (time >= mCountTime) {
                    chronometerNowTime.stop();
                    pauseTime = 0;
                    runState = 3;
                    sendMsg("T:01,000000,1,0 0D");
                    queueList.clear();
                    tip1.setText("磁刺激已结束");
                    MyApp.ShowMsg(1, MagnetismRunActivity.this, rootLayout, "结束运行");
                    stopRoundAnimate();
                }
            }
        });

        etLeftGpio.addTextChangedListener(new TextWatcher() {

            private String text;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                text = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit pushes the quiet-period deadline forward, and the thread field keeps a
                // single waiting thread per field until its run method clears it.
                lastChangeMillis = System.currentTimeMillis();
                if (thread == null) {
                    thread = new Thread(runnable_EditTextWatcher);
                    thread.start();
                }
            }

            private long lastChangeMillis;
            private Thread thread;

            // Waits until the text has not changed for 300 ms, then sends the intensity
            private Runnable runnable_EditTextWatcher = new Runnable() {
                @Override
                public void run() {
                    while (System.currentTimeMillis() - lastChangeMillis <= 300) {

                    }
                    Log.d("Magnetism", "左左左");
                    sendMsg("T:01,000000,3," + String.format("%03d", mProgress) + String.format("%03d", mProgress) + String.format("%03d", mProgress) + " 0D");
                    thread = null;
                }
            };
        });

        // Same debounce as the left field, differing only in the log tag.
        etRightGpio.addTextChangedListener(new TextWatcher() {

            private String text;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                text = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void afterTextChanged(Editable s) {
                lastChangeMillis = System.currentTimeMillis();
                if (thread == null) {
                    thread = new Thread(runnable_EditTextWatcher);
                    thread.start();
                }
            }

            private long lastChangeMillis;
            private Thread thread;

            // Waits until the text has not changed for 300 ms, then sends the intensity
            private Runnable runnable_EditTextWatcher = new Runnable() {
                @Override
                public void run() {
                    while (System.currentTimeMillis() - lastChangeMillis <= 300) {

                    }
                    Log.d("Magnetism", "右");
                    sendMsg("T:01,000000,3," + String.format("%03d", mProgress) + String.format("%03d", mProgress) + String.format("%03d", mProgress) + " 0D");
                    thread = null;
                }
            };
        });

        // Edits a module's minutes one at a time, refused while running or for a module already
        // run; paused and ended sessions can still change unrun modules.
        selectModuleAdapter.setOnItemClickListener(new OnOperateItemClickListener() {
            @Override
            public void onSubItemClick(int pos, View view, RecyclerView.ViewHolder viewHolder) {
                if (runState == 1) {
                    MyApp.ShowMsg(2, MagnetismRunActivity.this, rootLayout, "正在运行中,无法操作");
                } else {
                    if (mSelectModuleList.get(pos).isRun()) {
                        MyApp.ShowMsg(2, MagnetismRunActivity.this, rootLayout, "已执行过,无法操作");
                    } else {
                        if (pos < mSelectModuleList.size()) {
                            // Minutes never drop below 1: a 10-minute module becomes 9 and
                            // mCountTime falls from 1800 to 1740.
                            if (mSelectModuleList.get(pos).getMinute() > 1) {
                                mSelectModuleList.get(pos).setMinute(mSelectModuleList.get(pos).getMinute() - 1);
                                selectModuleAdapter.refreshData(mSelectModuleList.get(pos));
                                mCountTime -= 60;
                                tvCountTime.setText(DateUtils.s2HMS(mCountTime));
                                // While paused, this module and those queued after it end a minute earlier.
                                ModuleBean.moveQueuedEnds(queueList, mSelectModuleList.get(pos), -60);
                            }
                        }
                    }
                }
            }

            @Override
            public void onAddItemClick(int pos, View view, RecyclerView.ViewHolder viewHolder) {
                if (runState == 1) {
                    MyApp.ShowMsg(2, MagnetismRunActivity.this, rootLayout, "正在运行中,无法操作");
                } else {
                    if (mSelectModuleList.get(pos).isRun()) {
                        MyApp.ShowMsg(2, MagnetismRunActivity.this, rootLayout, "已执行过,无法操作");
                    } else {
                        if (pos < mSelectModuleList.size()) {
                            // Minutes stop at 200, and each step adds 60 seconds to the planned
                            // total.
                            if (mSelectModuleList.get(pos).getMinute() < 200) {
                                mSelectModuleList.get(pos).setMinute(mSelectModuleList.get(pos).getMinute() + 1);
                                selectModuleAdapter.refreshData(mSelectModuleList.get(pos));
                                mCountTime += 60;
                                tvCountTime.setText(DateUtils.s2HMS(mCountTime));
                                // While paused, this module and those queued after it end a minute later.
                                ModuleBean.moveQueuedEnds(queueList, mSelectModuleList.get(pos), 60);
                            }
                        }
                    }
                }
            }
        });

        //亮度动画
        int[] colorArray = new int[]{Color.parseColor("#0AE741"), Color.parseColor("#00153E")};
        // ObjectAnimator drives ImageView.setColorFilter(int) with values blended by
        // ArgbEvaluator, so the ring pulses between the two colors every second, back and forth,
        // until cancelled.
        mValueAnimator = ObjectAnimator.ofInt(ivRound, "colorFilter", colorArray);
        mValueAnimator.setDuration(1 * 1000);
        //设置颜色插值器
        mValueAnimator.setEvaluator(new ArgbEvaluator());
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mValueAnimator.setRepeatMode(ValueAnimator.REVERSE);

        apiManager = new XHApiManager();
        apiManager.XHSetGpioValue(1, 2);
        apiManager.XHSetGpioValue(2, 2);
        apiManager.XHSetGpioValue(3, 2);
        // The flag must be true before the thread starts, or its loop would exit at once.
        isGPIORun = true;
        new Thread(gpioRun).start();
        jobManager.addCallback(jobManagerCallback);
    }

    /**
     * Called on every tick with the queue head; equals against the last head makes the work happen
     * once per module.
     */
    private void currentModule(ModuleBean moduleBean) {
        if (currentModuleEntity != null) {
            if (currentModuleEntity.equals(moduleBean)) {
                return;
            }
        }
        currentModuleEntity = moduleBean;
        moduleBean.setRun(true);
        selectModuleAdapter.refreshData(moduleBean);
    }

    /**
     * In type 2, a finished module adds one to its plan's cureCount and stamps updateTime, so
     * reopening the plan marks one more row as run; type 1 stores nothing.
     */
    private void runNextModule(ModuleBean moduleEntity) {
        if (mType == 2) {
            MagnetismPlanEntityDao magnetismPlanEntityDao = DBManager.getInstance(MagnetismRunActivity.this).getWriteDaoSession().getMagnetismPlanEntityDao();
            List<MagnetismPlanEntity> list = magnetismPlanEntityDao.queryBuilder().where(MagnetismPlanEntityDao.Properties.Id.eq(moduleEntity.getEntityId())).list();
            if (list != null && list.size() > 0) {
                MagnetismPlanEntity magnetismPlanEntity = list.get(0);
                magnetismPlanEntity.setUpdateTime(System.currentTimeMillis());
                magnetismPlanEntity.setCureCount(magnetismPlanEntity.getCureCount() + 1);
                magnetismPlanEntityDao.updateInTx(magnetismPlanEntity);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the GPIO loop after its current pass, which sleeps 5 ms per pass.
        isGPIORun = false;
        jobManager.removeCallback(jobManagerCallback);
        // Posted before unregistering so other screens can refresh the current user's data.
        EventBus.getDefault().post(new UpdateCurrentUserEvent());
        EventBus.getDefault().unregister(this);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }

    /**
     * Only logs job progress, except that a cancelled job cancels every job tagged
     * "PelvicFloorPad", clears the manager and reports a COM port timeout.
     */
    JobManagerCallback jobManagerCallback = new JobManagerCallback() {
        @Override
        public void onJobAdded(Job job) {
            Log.d("Myjob", "onJobAdded");
        }

        @Override
        public void onJobRun(Job job, int resultCode) {
            Log.d("Myjob", "onJobRun:" + resultCode);
        }

        @Override
        public void onJobCancelled(Job job, boolean byCancelRequest, Throwable throwable) {
            Log.d("Myjob", "onJobCancelled");
            jobManager.cancelJobsInBackground(null, TagConstraint.ANY, "PelvicFloorPad");
            jobManager.clear();
            MyApp.ShowMsg(3, MagnetismRunActivity.this, rootLayout, "COM口响应超时");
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

    // Polls the hardware switch (GPIO 1) and the knob turns (GPIO 2 left, GPIO 3 right)
    Runnable gpioRun = new Runnable() {
        @Override
        public void run() {
            boolean trigger1 = false;
            boolean trigger2 = false;
            boolean trigger3 = false;
            while (isGPIORun) {
                try {
                    Thread.sleep(5);
                    int value1 = apiManager.XHReadGpioValue(1);
                    int value2 = apiManager.XHReadGpioValue(2);
                    int value3 = apiManager.XHReadGpioValue(3);
                    if (value1 == 0) {
                        trigger1 = true;
                    } else if (trigger1) {
                        trigger1 = false;
                        if (System.currentTimeMillis() - takeDate >= 1000) {
                            Log.d("LoginActivity", "按下开关");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The switch clicks start when idle, paused or ended and pause
                                    // when running, so it goes through the same checks as the
                                    // buttons.
                                    if (runState == 0 || runState == 2 || runState == 3) {
                                        tvStart.performClick();
                                    } else if (runState == 1) {
                                        tvPause.performClick();
                                    }
                                }
                            });
                            takeDate = System.currentTimeMillis();
                        }
                    }
                    if (value2 == 0) {
                        trigger2 = true;
                    } else if (trigger2) {
                        trigger2 = false;
                        if (System.currentTimeMillis() - takeDate >= 250) {
                            Log.d("LoginActivity", "左扭  <--------");
                            // Turning left at intensity 0 sends nothing; at 3 the target is
                            // clamped to 0, at 40 it is 35.
                            if (mProgress != 0) {
                                tempProgress = Math.max(mProgress - 5, 0);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendMsg("T:01,000000,3," + String.format("%03d", tempProgress) + String.format("%03d", tempProgress) + String.format("%03d", tempProgress) + " 0D");
                                    }
                                });
                                takeDate = System.currentTimeMillis();
                            }
                        }
                    }
                    if (value3 == 0) {
                        trigger3 = true;
                    } else if (trigger3) {
                        trigger3 = false;
                        if (System.currentTimeMillis() - takeDate >= 250) {
                            Log.d("LoginActivity", "右扭  --------->");
                            // Turning right at 100 sends nothing; at 98 the target is clamped to
                            // 100.
                            if (mProgress != 100) {
                                tempProgress = Math.min(mProgress + 5, 100);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendMsg("T:01,000000,3," + String.format("%03d", tempProgress) + String.format("%03d", tempProgress) + String.format("%03d", tempProgress) + " 0D");
                                    }
                                });

                                takeDate = System.currentTimeMillis();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Dispatches the intensity buttons and the start, pause and stop controls, each sending frames
     * through sendMsg.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Sends mProgress minus 5, clamped at 0 (12 gives 7, 3 gives 0), without changing
            // mProgress or the dial; only onMessageEvent moves them when a matching intensity
            // frame arrives.
            case R.id.bt_sub_5://减
                if (mProgress < 5) {
                    tempProgress = 0;
                } else {
                    tempProgress = mProgress - 5;
                }
                sendMsg("T:01,000000,3," + String.format("%03d", tempProgress) + String.format("%03d", tempProgress) + String.format("%03d", tempProgress) + " 0D");
                break;
            // Single steps update mProgress and the dial at once, stopping at 0, then send the new
            // value.
            case R.id.bt_sub:
                if (mProgress == 0) {
                    return;
                }
                mProgress--;
                sportProgressView.setProgress(mProgress);
                tvIntensityValue.setText(String.valueOf(mProgress));
                sendMsg("T:01,000000,3," + String.format("%03d", mProgress) + String.format("%03d", mProgress) + String.format("%03d", mProgress) + " 0D");
                break;
            case R.id.ll_start://开始
                if (runState == 1) {
                    MyApp.ShowMsg(2, this, rootLayout, "设备正在运行中，请先暂停或停止再开始");
                    return;
                }
                try {
                    // Resume path: resends the current head's code, intensity and start frame, and
                    // sets the base so that a pause at 125000 ms gives a first tick of second 125.
                    if (pauseTime != 0) {
                        ModuleBean moduleBean = (ModuleBean) queueList.getFirst();
                        String msg2 = "T:01,000000,2," + moduleBean.getCode() + " 0D";
                        String msg3 = "T:01,000000,3," + String.format("%03d", mProgress) + String.format("%03d", mProgress) + String.format("%03d", mProgress) + " 0D";
                        sendMsg(msg2);
                        sendMsg(msg3);
                        sendMsg("T:01,000000,1,1 0D");
                        tvModuleName.setText(moduleBean.getName());
                        chronometerNowTime.setBase(SystemClock.elapsedRealtime() - pauseTime);
                        chronometerNowTime.start();
                    } else {
                        // Fresh start: modules not yet run are laid out back to back, so unrun
                        // modules of 10 and 5 minutes get seconds 0 to 600 and 600 to 900, giving
                        // mCountTime 900.
                        queueList.clear();
                        long start = 0;
                        for (ModuleBean moduleEntity : mSelectModuleList) {
                            if (!moduleEntity.isRun()) {
                                moduleEntity.setStartBlock(start);
                                moduleEntity.setEndBlock(start + moduleEntity.getMinute() * 60);
                                queueList.add(moduleEntity);
                                start += moduleEntity.getMinute() * 60;
                            }
                        }
                        // The total covers only the queued modules, so after a stop the restarted
                        // run ends, and sends its stop frame, when the remaining modules end.
                        mCountTime = (int) start;
                        tvCountTime.setText(DateUtils.s2HMS(mCountTime));
                        // With no unrun modules the queue is empty, getFirst throws, the catch
                        // below swallows it, and runState stays unchanged with nothing sent.
                        ModuleBean moduleEntity = (ModuleBean) queueList.getFirst();
                        String msg2 = "T:01,000000,2," + moduleEntity.getCode() + " 0D";
                        String msg3 = "T:01,000000,3," + String.format("%03d", mProgress) + String.format("%03d", mProgress) + String.format("%03d", mProgress) + " 0D";
                        sendMsg(msg2);
                        sendMsg(msg3);
                        sendMsg("T:01,000000,1,1 0D");
                        tvModuleName.setText(moduleEntity.getName());
                        chronometerNowTime.setBase(SystemClock.elapsedRealtime());
                        chronometerNowTime.start();
                    }
                    // runState becomes 1 only after the frames and the clock have started without
                    // an exception.
                    runState = 1;
                    tip1.setText("磁刺激运行中");
                    MyApp.ShowMsg(1, this, rootLayout, "开始运行");
                    startRoundAnimate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_pause://暂停
                // Pause is allowed only from running; the queue and its second offsets are kept
                // for resume.
                if (runState == 0 || runState == 2 || runState == 3) {
                    MyApp.ShowMsg(2, this, rootLayout, "设备已暂停或停止，请先开始");
                    return;
                }
                try {
                    sendMsg("T:01,000000,1,0 0D");
                    // Elapsed milliseconds at the moment of pause, later subtracted from the new
                    // base when resuming.
                    pauseTime = SystemClock.elapsedRealtime() - chronometerNowTime.getBase();
                    chronometerNowTime.stop();
                    runState = 2;
                    tip1.setText("磁刺激已暂停");
                    MyApp.ShowMsg(1, this, rootLayout, "暂停运行");
                    stopRoundAnimate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_stop://结束
                // Stop is refused from paused as well as idle or ended, so a paused run must be
                // resumed before it can be stopped.
                if (runState == 0 || runState == 2 || runState == 3) {
                    MyApp.ShowMsg(2, this, rootLayout, "设备已暂停或停止，请先开始");
                    return;
                }
                sendMsg("T:01,000000,1,0 0D");
                chronometerNowTime.stop();
                chronometerNowTime.setBase(SystemClock.elapsedRealtime());
                treatProgress.setCurrentProgressValue(0, 100);
                // Clearing pauseTime makes the next start rebuild the queue from modules not yet
                // run, so a module interrupted mid-run counts as run.
                pauseTime = 0;
                runState = 3;
                tip1.setText("磁刺激已结束");
                MyApp.ShowMsg(1, this, rootLayout, "结束运行");
                stopRoundAnimate();
                break;
            case R.id.bt_add://增
                // Single steps stop at 100.
                if (mProgress == 100) {
                    return;
                }
                mProgress++;
                sportProgressView.setProgress(mProgress);
                tvIntensityValue.setText(String.valueOf(mProgress));
                sendMsg("T:01,000000,3," + String.format("%03d", mProgress) + String.format("%03d", mProgress) + String.format("%03d", mProgress) + " 0D");
                break;
            case R.id.bt_add_5://增
                // Sends mProgress plus 5, clamped at 100 (90 gives 95, 97 gives 100), leaving
                // mProgress for the device's reply to set.
                if (mProgress > 95) {
                    tempProgress = 100;
                } else {
                    tempProgress = mProgress + 5;
                }
                sendMsg("T:01,000000,3," + String.format("%03d", tempProgress) + String.format("%03d", tempProgress) + String.format("%03d", tempProgress) + " 0D");
                break;
        }
    }

    /**
     * Every frame becomes a MsgJob added in the background; nothing is sent while jobManager is
     * still null before onCreateDelay assigns it.
     */
    private void sendMsg(String msg) {
        if (jobManager != null) {
            jobManager.addJobInBackground(new MsgJob(msg));
        }
    }

    /**
     * Builds a WorkManager request for MsgWork carrying the frame under the key "inputData" with
     * its own tag.
     */
    private OneTimeWorkRequest getWorkRequest(String msg) {
        return new OneTimeWorkRequest.Builder(MsgWork.class).addTag("newPelvicFloorPadMsg").setInputData(new Data.Builder().putString("inputData", msg).build()).build();
    }


    /**
     * Cancelling leaves the ring at whatever color the animation had reached, so the filter is set
     * back to the first color.
     */
    private void stopRoundAnimate() {
        if (mValueAnimator.isRunning()) {
            Log.e("AnimationDemo", "Stop animation. Reset image color");
            mValueAnimator.cancel(); // Stops the animation
            ivRound.setColorFilter(Color.parseColor("#0AE741")); // Reset color filter to normal
        }
    }

    /**
     * Parses device frames on the main thread: the first 13 characters select the command, and
     * frames shorter than that are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SerialDataEvent event) {
        try {
            if (event.getData().length() >= 13) {
                String strCmd = event.getData().substring(0, 13);
                if (strCmd.equals("T:01,000000,3")) {
                    // The intensity is read from characters 14 to 16, so "T:01,000000,3,045045045"
                    // sets mProgress to 45; a malformed value throws and is caught below.
                    mProgress = Integer.parseInt(event.getData().substring(14, 17));
                    sportProgressView.setProgress(mProgress);
                    tvIntensityValue.setText(String.valueOf(mProgress));
                } else if (strCmd.equals("T:01,000000,1")) {
                    // The start and stop replies are only logged and do not change runState.
                    String open = event.getData().substring(14, 15);
                    if (open.equals("1")) {
                        Log.d("MagnetismRunTag", "已开始");
                    } else if (open.equals("0")) {
                        Log.d("MagnetismRunTag", "已停止");
                    }
                } else if (strCmd.equals("T:01,000000,5")) {
                    String status = event.getData().substring(14, 15);
                    if (status.equals("3")) {
                        // Status 3 and status 4 each take a screenshot of this window and open
                        // PromptActivity with type 1 or 2, unless PromptActivity is already on
                        // top.
                        if (!AppUtils.isActivityTop(PromptActivity.class, this)) {
                            Instacapture.INSTANCE.capture(this,
                                    new SimpleScreenCapturingListener() {
                                        @Override
                                        public void onCaptureComplete(Bitmap bmp) {
                                            // The bitmap stays in the static field for
                                            // PromptActivity to read, and onDestroy recycles it.
                                            mBitmap = bmp;
                                            Intent intent = new Intent(MagnetismRunActivity.this, PromptActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra("type", 1);
                                            startActivity(intent);
                                        }
                                    }, getWindow().getDecorView());
                        }
                    } else if (status.equals("4")) {
                        if (!AppUtils.isActivityTop(PromptActivity.class, this)) {
                            Instacapture.INSTANCE.capture(this,
                                    new SimpleScreenCapturingListener() {
                                        @Override
                                        public void onCaptureComplete(Bitmap bmp) {
                                            mBitmap = bmp;
                                            Intent intent = new Intent(MagnetismRunActivity.this, PromptActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra("type", 2);
                                            startActivity(intent);
                                        }
                                    }, getWindow().getDecorView());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the pulse when a run begins or resumes; stopRoundAnimate ends it on pause, stop or
     * completion.
     */
    private void startRoundAnimate() {
        mValueAnimator.start();
    }
}
