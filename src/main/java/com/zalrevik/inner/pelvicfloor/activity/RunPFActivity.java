/*
 * Runs a session of selected modules on a device. The user sets minutes per module and a strength
 * from 0 to 100; start, pause, resume and stop send text commands as SendBleDataEvent posts on
 * EventBus, and serial replies arrive as SerialDataEvent. onCreate loads the modules and the user
 * fields, onCreateDelay binds the views and gives every module 10 minutes, and the start button
 * lays the modules not yet run into queueList as consecutive millisecond blocks. One
 * CountDownTimer over runTime drives the run: each tick stores the time left in pauseTime, marks
 * the head module as run, and at that module's endBlock drops it and sends the next module's
 * commands. The button handlers change mProgress and runState only inside send callbacks that
 * report success.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.ModelAdapter2;
import com.zalrevik.inner.pelvicfloor.adapter.OnOperateItemClickListener;
import com.zalrevik.inner.pelvicfloor.base.BaseNotTitleBarActivity;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.dialog.GeneralTipDialog;
import com.zalrevik.inner.pelvicfloor.event.SendBleDataEvent;
import com.zalrevik.inner.pelvicfloor.event.SendDataListens;
import com.zalrevik.inner.pelvicfloor.event.SerialDataEvent;
import com.littlejie.circleprogress.CircleProgress;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Must be opened after the application's selected-module list holds at least one module, because
 * onCreate reads its first entry.
 */
public class RunPFActivity extends BaseNotTitleBarActivity implements View.OnClickListener {

    private RecyclerView rvModel;
    private ImageView ivRunning;
    private TextView tvName,tvPhone,tvTemperature,tvFrequency;
    private TextView tvCountdown;
    private TextView tvModelName;
    private ImageView ivStart,ivStop;
    private LinearLayout layoutReturn;
    private TextView tvMinus1,tvMinus5,tvMinus10;
    private TextView tvAdd1,tvAdd5,tvAdd10;

    /**
     * The module last passed to currentModule. While the same module stays at the head, every tick
     * finds it here and skips the refresh.
     */
    private ModuleBean currentModuleEntity;
    private ModelAdapter2 modelAdapter;

    /**
     * mModelName is the first selected module's name. It is shown once as the title, whichever
     * module runs later.
     */
    private String mModelName,mModelFrequency;
    private String mUserName,mUserPhone;
    private long mUserId;

    private CircleProgress circleProgress;
    private volatile CountDownTimer countDownTimer; // 模块切换的工作线程也读它

    /**
     * Working copy of the application's selected modules, holding the same ModuleBean objects. The
     * adapter is given this list, and the minute edits, the run flags and the queue built on start
     * all act on these objects.
     */
    ArrayList<ModuleBean> mSelectModuleList = new ArrayList<>();

    /**
     * 当前设置的磁场强度。
     */
    private int mProgress = 0;
    /**
     * 当前总计的时长，单位为s
     */
    private int mCountTime = 0;
    /**
     * 记录执行完frequency的时长，用于记录
     */
    private long tempTime = 0;
    /**
     * 暂停后记录暂停时的时长
     */
    private long pauseTime = 0;
    /**
     * 本次运行(队列)的总时长，单位为ms；模块的区间从它的开头算
     */
    private long runTime = 0;

    /**
     * Only state 1 blocks minute edits and brings up the exit dialog. The start button tells a
     * resume from a fresh start by pauseTime, not by this value.
     */
    private int runState = 0;   //0为未开始的状态，1为运行状态，2为暂停状态,3为执行完毕状态
    /**
     * Modules still to run in the current run, head first. The list is raw, so every read casts to
     * ModuleBean. The head is the module on the device, and onTick removes it once the elapsed
     * time passes its endBlock.
     */
    private LinkedList queueList = new LinkedList<ModuleBean>();

    /**
     * Intent extra keys read in onCreate for the user shown on this page.
     */
    public final static String UserName = "username";
    public final static String UserPhone = "userphone";
    public final static String UserId = "userid";

    public final static String ModelCode = "ModelCode";
    public final static String ModelName = "ModelName";
    public final static String ModelFrequency = "ModelFrequency";
    public final static String ModelList = "ModelList";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_pf);
        MyApp.addActivity(this);
        EventBus.getDefault().register(this);
        MyApp applicationContext = (MyApp) getApplicationContext();
        // The list must not be empty: get(0) below throws on an empty list.
        mSelectModuleList.addAll(applicationContext.getSelectedModules());
        mModelName = mSelectModuleList.get(0).getModuleName();
        Intent intent = this.getIntent();
        // With no intent the name and phone stay null and mUserId stays 0. A missing UserId extra
        // also gives 0.
        if(intent != null){
            mUserName = intent.getStringExtra(UserName);
            mUserPhone = intent.getStringExtra(UserPhone);
            mUserId =   intent.getLongExtra(UserId, 0);
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopDownTimer(); // 离开页面后不再切换模块、向设备发指令
        // 注销EventBus
        EventBus.getDefault().unregister(this);
    }
    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        rvModel = findViewById(R.id.rv_model);
        ivRunning = findViewById(R.id.iv_running);
        tvName = findViewById(R.id.tv_name);
        tvPhone = findViewById(R.id.tv_phone);
        tvTemperature = findViewById(R.id.tv_temperature);
        tvFrequency = findViewById(R.id.tv_frequency);
        tvCountdown = findViewById(R.id.tv_countdown);
        tvModelName = findViewById(R.id.tv_model_name);
        ivStart = findViewById(R.id.iv_start);
        ivStop = findViewById(R.id.iv_stop);
        circleProgress = findViewById(R.id.circle_progress_bar);
        layoutReturn = findViewById(R.id.layout_return);
        tvMinus1 = findViewById(R.id.tv_minus_1);
        tvMinus5 = findViewById(R.id.tv_minus_5);
        tvMinus10 = findViewById(R.id.tv_minus_10);
        tvAdd1 = findViewById(R.id.tv_add_1);
        tvAdd5 = findViewById(R.id.tv_add_5);
        tvAdd10 = findViewById(R.id.tv_add_10);
        tvMinus1.setOnClickListener(this);
        tvMinus5.setOnClickListener(this);
        tvMinus10.setOnClickListener(this);
        tvAdd1.setOnClickListener(this);
        tvAdd5.setOnClickListener(this);
        tvAdd10.setOnClickListener(this);

        layoutReturn.setOnClickListener(this);
        ivStart.setOnClickListener(this);
        ivStop.setOnClickListener(this);
        tvModelName.setText(mModelName);
        tvName.setText(mUserName);
        tvPhone.setText(mUserPhone);

        // Every module starts at 10 minutes and not run, and mCountTime in seconds is their sum.
        // For example, three modules give 1800 s, shown as 30:00.
        for (ModuleBean entity:mSelectModuleList) {
            entity.setMinute(10);
            entity.setRun(false);
            mCountTime+=600;
        }
        // formatTimeLeft takes milliseconds, so the seconds total is multiplied by 1000.
        tvCountdown.setText(formatTimeLeft(mCountTime*1000));
        modelAdapter = new ModelAdapter2(this);
        rvModel.setLayoutManager(new LinearLayoutManager(this));
        rvModel.setAdapter(modelAdapter);
        modelAdapter.setDatas(mSelectModuleList);

        modelAdapter.setOnItemClickListener(new OnOperateItemClickListener() {
            @Override
            public void onSubItemClick(int position, View view, RecyclerView.ViewHolder vh) {
                // Edits are refused only while running. When paused, modules not yet run can still
                // change, and the resume path lays the queue out again from the new minutes.
                if (runState == 1){
                    Toast.makeText(RunPFActivity.this,getString(R.string.running_inoperable), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A module counts as run from its first tick through currentModule, so the running
                // head and finished modules stay locked.
                if(mSelectModuleList.get(position).isRun()){
                    Toast.makeText(RunPFActivity.this,getString(R.string.already_executed_inoperable), Toast.LENGTH_SHORT).show();
                }else {
                    // Minutes never go below 1. Each step moves the total by 60 s, so mCountTime
                    // keeps matching the sum of all module minutes.
                    if(position < mSelectModuleList.size() && mSelectModuleList.get(position).getMinute() > 1){
                        mSelectModuleList.get(position).setMinute(mSelectModuleList.get(position).getMinute()-1);
                        modelAdapter.refreshData(mSelectModuleList.get(position));

                        mCountTime -= 60;
                        tvCountdown.setText(formatTimeLeft(mCountTime*1000));
                    }
                }
            }

            @Override
            public void onAddItemClick(int position, View view, RecyclerView.ViewHolder vh) {
                if (runState == 1){
                    Toast.makeText(RunPFActivity.this,getString(R.string.running_inoperable), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(mSelectModuleList.get(position).isRun()){
                    Toast.makeText(RunPFActivity.this,getString(R.string.already_executed_inoperable), Toast.LENGTH_SHORT).show();
                }else {
                    // A module holds at most 200 minutes. Each added minute adds 60 s to the
                    // total.
                    if(position < mSelectModuleList.size() && mSelectModuleList.get(position).getMinute() < 200){
                        mSelectModuleList.get(position).setMinute(mSelectModuleList.get(position).getMinute()+1);
                        modelAdapter.refreshData(mSelectModuleList.get(position));

                        mCountTime += 60;
                        tvCountdown.setText(formatTimeLeft(mCountTime*1000));
                    }

                }
            }
        });

        // Shrinks the button while it is pressed. Returning false lets the touch go on to the
        // click listener set above.
        ivStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 按钮被按下时缩小
                        view.setScaleX(0.9f);
                        view.setScaleY(0.9f);
                        break;
                    case MotionEvent.ACTION_UP:
                        // 按钮被释放时恢复原始大小
                        view.setScaleX(1.0f);
                        view.setScaleY(1.0f);
                        break;
                }
                return false;
            }
        });

        // Same press feedback for the stop button. The click still reaches onClick because false
        // is returned.
        ivStop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 按钮被按下时缩小
                        view.setScaleX(0.9f);
                        view.setScaleY(0.9f);
                        break;
                    case MotionEvent.ACTION_UP:
                        // 按钮被释放时恢复原始大小
                        view.setScaleX(1.0f);
                        view.setScaleY(1.0f);
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
       // Each strength case computes a target clamped to 0–100 and sends it. The target is stored
       // in mProgress only in the success callback, and the dial is then updated through
       // runOnUiThread. For example, strength 7 with -10 clamps to 0 and sends T:1,0,3,000.
       switch (view.getId()){
           case R.id.tv_minus_1://磁场强度-1
               // At 0 nothing is sent, so the -1 target never drops below 0 and needs no clamp.
               if (mProgress <= 0)return;
               int tempProgress = mProgress -1;
               //格式化填充字符
               String msgMinus = "T:1,0,3,"+String.format(Locale.ENGLISH, "%03d", tempProgress);
               // The target goes out as three zero-padded digits; for example, 42 gives
               // T:1,0,3,042. Until this callback reports success, mProgress keeps the old value,
               // so a second press before the reply computes from the same base.
               EventBus.getDefault().post(new SendBleDataEvent(msgMinus, new SendDataListens() {
                   @Override
                   public void SendBackListen(boolean isSuccess) {
                       if (isSuccess){
                           //发送成功，表示设备设置成功
                           mProgress = tempProgress;
                           runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    circleProgress.setValue(mProgress);
                                }
                            });
                       }
                   }
               }));
               break;
           case R.id.tv_minus_5://磁场强度-5
               if (mProgress <= 0)return;//等于0不再执行减法
               //判断减5值是否小于0，小于0则取0
               int tempProgress5 = mProgress -5;
               if (tempProgress5 < 0){
                   tempProgress5 = 0;
               }
               //格式化填充字符
               String msgMinus5 = "T:1,0,3,"+String.format(Locale.ENGLISH, "%03d", tempProgress5);
               // Copied into an effectively final local so the anonymous callback can capture the
               // clamped value.
               int finalTempProgress5 = tempProgress5;
               EventBus.getDefault().post(new SendBleDataEvent(msgMinus5, new SendDataListens() {
                   @Override
                   public void SendBackListen(boolean isSuccess) {
                       if (isSuccess){
                           //发送成功，表示设备设置成功
                           mProgress = finalTempProgress5;
                           runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   circleProgress.setValue(mProgress);
                               }
                           });
                       }
                   }
               }));
               break;
           case R.id.tv_minus_10://磁场强度-10
               if (mProgress <= 0)return;
               //判断减10值是否小于0，小于0则取0
               int tempProgress10 = mProgress -10;
               if (tempProgress10 < 0){
                   tempProgress10 = 0;
               }
               //格式化填充字符
               String msgMinus10 = "T:1,0,3,"+String.format(Locale.ENGLISH, "%03d", tempProgress10);
               int finalTempProgress10 = tempProgress10;
               EventBus.getDefault().post(new SendBleDataEvent(msgMinus10, new SendDataListens() {
                   @Override
                   public void SendBackListen(boolean isSuccess) {
                       if (isSuccess){
                           //发送成功，表示设备设置成功
                           mProgress = finalTempProgress10;
                           runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   circleProgress.setValue(mProgress);
                               }
                           });
                       }
                   }
               }));
               break;
           case R.id.tv_add_1://磁场强度+1
               // At 100 nothing is sent. From 99, a +1 reaches exactly 100, and larger steps are
               // clamped there.
               if (mProgress >= 100)return;
               //判断加1值是否大于100，大于100则取100
               int tempProgress1 = mProgress +1;
               //格式化填充字符
               if (tempProgress1 > 100){
                   tempProgress1 = 100;
               }
               String msgAdd = "T:1,0,3,"+String.format(Locale.ENGLISH, "%03d", tempProgress1);
               int finalTempProgress1 = tempProgress1;
               EventBus.getDefault().post(new SendBleDataEvent(msgAdd, new SendDataListens() {
                   @Override
                   public void SendBackListen(boolean isSuccess) {
                       if (isSuccess){
                           //发送成功，表示设备设置成功
                           mProgress = finalTempProgress1;
                           runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   circleProgress.setValue(mProgress);
                               }
                           });
                       }
                   }
               }));
               break;
           case R.id.tv_add_5://磁场强度+5
               if (mProgress >= 100)return;
               //判断加5值是否大于100，大于100则取100
               int tempProgress5Add = mProgress +5;
               //格式化填充字符
               if (tempProgress5Add > 100){
                   tempProgress5Add = 100;
               }
               String msgAdd5 = "T:1,0,3,"+String.format(Locale.ENGLISH, "%03d", tempProgress5Add);
               int finalTempProgress5Add = tempProgress5Add;
               EventBus.getDefault().post(new SendBleDataEvent(msgAdd5, new SendDataListens() {
                   @Override
                   public void SendBackListen(boolean isSuccess) {
                       if (isSuccess){
                           //发送成功，表示设备设置成功
                           mProgress = finalTempProgress5Add;
                           runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   circleProgress.setValue(mProgress);
                               }
                           });
                       }
                   }
               }));
               break;
           case R.id.tv_add_10://磁场强度+10
               if (mProgress >= 100)return;
               //判断加10值是否大于100，大于100则取100
               int tempProgress10Add = mProgress +10;
               //格式化填充字符
               if (tempProgress10Add > 100){
                   tempProgress10Add = 100;
               }
               String msgAdd10 = "T:1,0,3,"+String.format(Locale.ENGLISH, "%03d", tempProgress10Add);
               int finalTempProgress10Add = tempProgress10Add;
               EventBus.getDefault().post(new SendBleDataEvent(msgAdd10, new SendDataListens() {
                   @Override
                   public void SendBackListen(boolean isSuccess) {
                       if (isSuccess){
                           //发送成功，表示设备设置成功
                           mProgress = finalTempProgress10Add;
                           runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   circleProgress.setValue(mProgress);
                               }
                           });
                       }
                   }
               }));
               break;
           case R.id.layout_return://返回按钮点击事件
               // While running, leaving needs confirmation. Otherwise the page closes at once, and
               // onDestroy cancels any timer.
               if (runState == 1){
                   GeneralTipDialog generalTipDialog = new GeneralTipDialog(this);
                   generalTipDialog.setsMessage(getString(R.string.exit_while_running)).setsCancel(getString(R.string.cancel), new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           generalTipDialog.dismiss();
                       }
                   }).setsConfirm(getString(R.string.confirm_action), new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           // The pause command is posted from a worker thread. finish runs on the
                           // UI thread and only if the send reports success, so on failure the
                           // dialog closes but the page stays open.
                           new Thread(new Runnable() {
                               @Override
                               public void run() {
                                   try {
                                       EventBus.getDefault().post(new SendBleDataEvent("T:1,0,1,0", new SendDataListens() {
                                           @Override
                                           public void SendBackListen(boolean isSuccess) {
                                               if (isSuccess){
                                                   Log.d("MagnetismRunssss","暂停");
                                                   runOnUiThread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           finish();
                                                       }
                                                   });
                                               }
                                           }
                                       }));
                                       Thread.sleep(200);
                                   }catch (Exception e){
                                       e.printStackTrace();
                                   }
                               }
                           }).start();

                           generalTipDialog.dismiss();
                       }
                   }).show();
               }else {
                   finish();
               }
               break;
           case R.id.iv_start://开始暂停键
               try {
                   // Pause. The timer is cancelled only after the device acknowledges. pauseTime
                   // keeps the milliseconds left at the last tick, which the resume branch starts
                   // from.
                   if (runState == 1){//运行状态，发送暂停指令
                       //发送指令
                       new Thread(new Runnable() {
                           @Override
                           public void run() {
                               try {
                                   EventBus.getDefault().post(new SendBleDataEvent("T:1,0,1,0", new SendDataListens() {
                                       @Override
                                       public void SendBackListen(boolean isSuccess) {
                                           if (isSuccess){
                                               Log.d("MagnetismRunssss","暂停");
                                               runOnUiThread(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       ivStart.setBackgroundResource(R.mipmap.content_ic_begin);
                                                       runState = 2;
                                                       stopDownTimer();
                                                   }
                                               });
                                           }
                                       }
                                   }));
                                   Thread.sleep(200);
                               }catch (Exception e){
                                   e.printStackTrace();
                               }
                           }
                       }).start();

                   }else {
                       // pauseTime is written on every tick and cleared only by stop or finish, so
                       // a nonzero value means a run has ticked and not ended, and this branch
                       // resumes it. A pause before the first tick leaves 0 and takes the
                       // fresh-start path.
                       if (pauseTime != 0){//处于暂停状态，发送继续指令
                           //继续上次的countdowntimer
                           //发送继续指令后接着执行
                           //发送指令
                           //获取队列中第一条数据作为当前项目数据
                           String msgCode = "T:1,0,2,"+((ModuleBean) queueList.getFirst()).getCode() ;
                           // A strength of 0 is raised to 5 here and in the fresh-start path, so
                           // starting or resuming never sends strength 0.
                           if (mProgress == 0){
                               mProgress = 5;
                           }
                           String msgProgress = "T:1,0,3,"+ String.format(Locale.ENGLISH, "%03d", mProgress);
                           // The head module's code, then the strength, then the start command go
                           // out 200 ms apart, in the same order as a fresh start. UI state
                           // changes only when the start command succeeds.
                           new Thread(new Runnable() {
                               @Override
                               public void run() {
                                   try {
                                       sendMsg(msgCode);
                                       Thread.sleep(200);
                                       sendMsg(msgProgress);
                                       Thread.sleep(200);
                                       EventBus.getDefault().post(new SendBleDataEvent("T:1,0,1,1", new SendDataListens() {
                                           @Override
                                           public void SendBackListen(boolean isSuccess) {
                                               if (isSuccess){
                                                   Log.d("MagnetismRunssss","继续");
                                                   runOnUiThread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           ivStart.setBackgroundResource(R.mipmap.content_ic_pause);
                                                           runState = 1;
                                                           circleProgress.setValue(mProgress);
                                                           // tempTime holds mCountTime from the last time the
                                                           // blocks were laid out. Editing minutes while paused
                                                           // changes mCountTime, so the queue's blocks and the
                                                           // run's total are laid out again from the head, and
                                                           // the timer goes on from the time already run.
                                                           if(tempTime != mCountTime){
                                                               // For example, runTime 900000 and pauseTime 500000
                                                               // give elapsed 400000. If head A spans 0–600000 and
                                                               // B after it was raised from 5 to 6 minutes, B
                                                               // becomes 600000–960000, runTime becomes 960000, and
                                                               // the timer restarts at 560000 ms.
                                                               long elapsed = runTime - pauseTime;
                                                               // Blocks restart from the head's existing
                                                               // startBlock, so elapsed time is measured on the
                                                               // same scale as before the edit.
                                                               long block = ((ModuleBean) queueList.getFirst()).getStartBlock();
                                                               for (Object o : queueList) {
                                                                   ModuleBean m = (ModuleBean) o;
                                                                   m.setStartBlock(block);
                                                                   block += m.getMinute() * 60 * 1000L;
                                                                   m.setEndBlock(block);
                                                               }
                                                               runTime = block;
                                                               tempTime = mCountTime;
                                                               startDownTimer(runTime - elapsed);
                                                           }else {
                                                               //未执行完frequency，从暂停开始执行
                                                               startDownTimer(pauseTime);
                                                           }
                                                       }
                                                   });

                                               }
                                           }
                                       }));
                                   }catch (Exception e){
                                       throw new RuntimeException(e);
                                   }
                               }
                           }).start();
                       }else {
                           // Fresh start. The queue is rebuilt from modules not yet run, and each
                           // block begins where the previous one ended. For example, unrun A at 10
                           // minutes and B at 5 minutes give A 0–600000, B 600000–900000 and
                           // runTime 900000.
                           queueList.clear();
                           long time = 0;
                           for (ModuleBean entity:mSelectModuleList){
                               if (!entity.isRun()) {//排除已经执行的Frequency
                                   entity.setStartBlock(time);
                                   entity.setEndBlock(time + ((long) entity.getMinute() *60*1000));
                                   queueList.add(entity);
                                   time += (entity.getMinute()*60*1000);
                               }
                           }
                           // runTime covers only the queued modules. After a stop it can be
                           // shorter than mCountTime, which still counts modules already run.
                           runTime = time;
                           //获取队列中第一条数据作为当前项目数据
                           ModuleBean entity = (ModuleBean) queueList.getFirst();
                           tvFrequency.setText(entity.getFrequency());
                           //获取当前按钮代码
                           String msgCode = "T:1,0,2," + entity.getCode();
                           if (mProgress == 0){
                               mProgress = 5;
                           }
                           String msgProgress = "T:1,0,3,"+ String.format(Locale.ENGLISH, "%03d", mProgress);
                           new Thread(new Runnable() {
                               @Override
                               public void run() {
                                   try {
                                       sendMsg(msgCode);
                                       Thread.sleep(200);
                                       sendMsg(msgProgress);
                                       Thread.sleep(200);
                                       EventBus.getDefault().post(new SendBleDataEvent("T:1,0,1,1", new SendDataListens() {
                                           @Override
                                           public void SendBackListen(boolean isSuccess) {
                                               if (isSuccess){
                                                   Log.d("MagnetismRunssss","开始");
                                                   runOnUiThread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           ivStart.setBackgroundResource(R.mipmap.content_ic_pause);
                                                           runState = 1;
                                                           circleProgress.setValue(mProgress);
                                                           // The countdown covers only the queued modules.
                                                           startDownTimer(runTime);
                                                           // Snapshot of mCountTime. The resume path compares
                                                           // it with mCountTime to detect minute edits made
                                                           // while paused.
                                                           tempTime = mCountTime;
                                                       }
                                                   });

                                               }
                                           }
                                       }));
                                   }catch (Exception e){
                                       throw new RuntimeException(e);
                                   }
                               }
                           }).start();
                       }
                   }
               }catch (Exception e){
                   // Catches failures on the UI thread only, such as getFirst on an empty queue
                   // when every module has already run. In that case nothing is sent and runState
                   // is unchanged.
                   e.printStackTrace();
               }
               break;
           case R.id.iv_stop://停止按钮
               // Stop sends the pause command. On success the timer is cancelled and pauseTime
               // cleared, so the next start builds a new queue from the modules not yet run
               // instead of resuming.
               new Thread(new Runnable() {
                   @Override
                   public void run() {
                       try {
                           EventBus.getDefault().post(new SendBleDataEvent("T:1,0,1,0", new SendDataListens() {
                               @Override
                               public void SendBackListen(boolean isSuccess) {
                                   if (isSuccess){
                                       Log.d("MagnetismRunssss","暂停");
                                       runOnUiThread(new Runnable() {
                                           @Override
                                           public void run() {
                                               stopDownTimer();
                                               ivStart.setBackgroundResource(R.mipmap.content_ic_begin);
                                               pauseTime = 0;
                                               runState = 3;
                                           }
                                       });
                                   }
                               }
                           }));
                           Thread.sleep(200);
                       }catch (Exception e){
                           e.printStackTrace();
                       }
                   }
               }).start();
               break;
       }
    }
    /**
     * Posts a command with no result callback, for sends whose outcome is not checked.
     */
    private void sendMsg(String msg){
        EventBus.getDefault().post(new SendBleDataEvent(msg));
    }
    private void sendMsg(String msg, SendDataListens listeners){
        Log.d("MagnetismRunssss","发送数据："+msg);
        EventBus.getDefault().post(new SendBleDataEvent(msg, listeners));
    }
    /**
     * 更新当前的模块.
     *
     * @param module 当前的模式.
     */
    private void currentModule(ModuleBean module) {
        // Sameness is decided by equals. Because the head is passed on every tick, this returns at
        // once after the first call, so each module is refreshed once.
        if (currentModuleEntity != null && currentModuleEntity.equals(module)) {
            return;
        }

        currentModuleEntity = module;
        // Marking the module run here locks its minutes and keeps it out of the next fresh queue.
        module.setRun(true);
        modelAdapter.refreshData(module);
    }
    /**
     * Minutes are not capped at 59; for example, 3900000 ms gives 65:00. Anything under one second
     * shows 00:00.
     */
    private String formatTimeLeft(long millisUntilFinished) {
        int minutes = (int) (millisUntilFinished / 1000 / 60);
        int seconds = (int) (millisUntilFinished / 1000 % 60);
        return String.format("%02d:%02d",minutes,seconds);
    }
    /**
     * This does nothing when no timer has been started. The timer is forgotten, so a module
     * switch still waiting to start the device sees that the run was paused or stopped.
     */
    private void stopDownTimer(){
        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
    /**
     * Replaces any timer already running, so only one countdown at a time drives module switches.
     * It counts down from time in ms with a tick every 1000 ms.
     */
    private void startDownTimer(long time){
        Log.d("RunPFTest","总时长："+time);
        stopDownTimer(); // 只留一个倒计时
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick saves the time left, and a later pause resumes from this value. Up to
                // about a second run since the last tick is run again after a resume.
                pauseTime = millisUntilFinished;
                tvCountdown.setText(formatTimeLeft(millisUntilFinished));
                // 在这里处理倒计时的剩余时间，可以更新界面或执行其他操作
                Log.v("CountDownTimerTest", "onTick millisUntilFinished = " + millisUntilFinished);
                // The queue is empty only when nothing was queued or every module was removed.
                // Then ticks just update the countdown text.
                if (!queueList.isEmpty()){
                    ModuleBean entity = (ModuleBean) queueList.getFirst();
                    currentModule(entity);
                    // Elapsed time is the run's total (runTime) minus the time remaining, also
                    // after a resume. When it reaches the endBlock of the head module, that module
                    // is dropped and the next one starts. For example, with runTime 900000 and
                    // endBlock 600000, the switch happens on the first tick with 300000 ms or less left.
                    if ((runTime-millisUntilFinished) >= entity.getEndBlock()){
                        // After removal, the new head is marked run only on the next tick through
                        // currentModule.
                        queueList.removeFirst();
                        //移除后取出第一条数据
                        if (!queueList.isEmpty() && queueList.size() > 0){
                            ModuleBean nextEntity = (ModuleBean) queueList.getFirst();
                            //获取当前按钮代码
                            String msgNextCode = "T:1,0,2,"+nextEntity.getCode() ;
                            String msgNextProgress = "T:1,0,3,"+String.format(Locale.ENGLISH, "%03d", mProgress);
                            // The command logged as pause is sent right away on the UI thread. The
                            // next module's code, the current strength and the start command
                            // follow on a worker thread after a 2 s wait, 200 ms apart, so the UI
                            // thread is not blocked. No result is checked for any of them. They
                            // are dropped once this timer is stopped (pause, stop, leaving).
                            sendMsg("T:1,0,1,0");
                            // Captures this timer so the worker can tell, by identity, whether the
                            // field was cleared or replaced while it slept. The volatile field
                            // makes the UI thread's change visible to the worker.
                            final CountDownTimer timer = this;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(2000);
                                        if (countDownTimer != timer) return;
                                        sendMsg(msgNextCode);
                                        Thread.sleep(200);
                                        sendMsg(msgNextProgress);
                                        Thread.sleep(200);
                                        // Checked again after the code and strength sends, so a
                                        // pause or stop during those 400 ms also stops the start
                                        // command.
                                        if (countDownTimer != timer) return;
                                        sendMsg("T:1,0,1,1");
                                        Log.d("MagnetismRunssss","开始");
                                    }catch (Exception e){
                                        throw new RuntimeException(e);
                                    }
                                }
                            }).start();
                            // The frequency label changes at once, while the device's start
                            // command follows about 2.4 s later (2000 + 200 + 200 ms).
                            tvFrequency.setText(nextEntity.getFrequency());
                        }
                    }
                }
            }
            // At zero, the pause command is sent from a worker thread. On success the state
            // becomes finished and pauseTime is cleared, so the next start builds a fresh queue
            // rather than resuming.
            @Override
            public void onFinish() {
                // 倒计时结束时的操作，可以关闭界面或执行其他操作
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EventBus.getDefault().post(new SendBleDataEvent("T:1,0,1,0", new SendDataListens() {
                                @Override
                                public void SendBackListen(boolean isSuccess) {
                                    if (isSuccess){
                                        Log.d("MagnetismRunssss","结束");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pauseTime = 0;
                                                runState = 3;
                                                ivStart.setBackgroundResource(R.mipmap.content_ic_begin);
                                                // Shows mCountTime, the sum of every module's
                                                // minutes including those already run, not the time
                                                // left.
                                                tvCountdown.setText(formatTimeLeft(mCountTime*1000));
                                            }
                                        });
                                    }
                                }
                            }));
                            Thread.sleep(200);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        }.start();
    }
    /**
     * 接收到串口数据
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(SerialDataEvent event) {
        // ASYNC delivery runs this off the UI thread, so view updates go through runOnUiThread.
        // The data is split on T:, and any text before the first T: (empty when the data starts
        // with it) fails the length check and is skipped.
        try {
            String[] data = event.getData().split("T:");
            if (data.length > 0){
                boolean isFallDown = false;//紧急停止
                boolean isOverHot = false;//过温
                boolean isUnConnected = false;//未连接

                for (int i=0;i<data.length;i++){

                    // Pieces shorter than five characters are ignored, which also keeps
                    // substring(0,5) below in range.
                    if (data[i].length() >= 5){
                        if (data[i].equals("1,0,6,1")){
                            isFallDown = true;
                        } else if (data[i].equals("1,0,5,4")) {
                            isOverHot = true;
                        } else if (data[i].equals("1,0,5,3")) {
                            isUnConnected = true;
                        } else if (data[i].equals("1,0,6,2")) {

                        } else if (data[i].substring(0,5).equals("1,0,3")) {
                            //磁场大小指令，不处理
                            continue;
                        } else if (data[i].substring(0,5).equals("1,0,7")) {
                            //温度数据的解析
                            float temp = Float.parseFloat(data[i].substring(6,8)+"."+data[i].substring(8,9));
                            // The temperature was read as the two digits after the prefix's comma
                            // plus one decimal digit. For example, 1,0,7,253 gives 25.3, shown as
                            // 25.3°C. A shorter or non-numeric piece throws, and the outer catch
                            // drops the rest of this message.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        tvTemperature.setText(temp+"\u00b0C");
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                            continue;
                        }
                    }
                }
                // Only the first condition that is set gets logged, in the order emergency stop,
                // over-temperature, not connected. None of them changes runState or the timer.
                if (isFallDown){
                    Log.d("ssxxx","紧急停止提示");
                } else if (isOverHot) {
                    Log.d("ssxxx","过温提示");
                } else if (isUnConnected) {
                    Log.d("ssxxx","未连接提示");
                }
            }

        }catch (Exception e){
            // Any parse or substring error stops handling of the remaining pieces and is only
            // printed.
            e.printStackTrace();
        }
    }
}
