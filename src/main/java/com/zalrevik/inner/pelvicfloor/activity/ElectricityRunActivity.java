/*
 * Drives a timed session on the devices in mDeviceIdList. Setup combines the picked modes and the
 * courses of picked plans into one run list, with each entry's parameters taken from the mode
 * table. Start builds a queue of second ranges from that list and sends each device a ten-command
 * parameter chain through WorkManager. The chronometer tick then advances the queue and ends the
 * run at mCountTime. Intensity commands come from the buttons and from a GPIO polling thread, and
 * the shown intensity changes only when a device reports it through EventBus. runState, pauseTime,
 * queueList and takeDate are shared by all of these paths.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.xhapimanager.XHApiManager;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.OnOperateItemClickListener;
import com.zalrevik.inner.pelvicfloor.adapter.RunSelectModuleAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity2;
import com.zalrevik.inner.pelvicfloor.bean.DeviceBean;
import com.zalrevik.inner.pelvicfloor.bean.InstructParsBean;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.entity.ShockCureEntity;
import com.zalrevik.inner.pelvicfloor.entity.ShockCureItemEntity;
import com.zalrevik.inner.pelvicfloor.entity.ShockModuleEntity;
import com.zalrevik.inner.pelvicfloor.entity.ShockPlanEntity;
import com.zalrevik.inner.pelvicfloor.event.SerialDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ShockCureEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ShockCureItemEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ShockPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.service.MsgWork;
import com.zalrevik.inner.pelvicfloor.utils.DateUtils;
import com.zalrevik.inner.pelvicfloor.wiget.LinearProgressView;
import com.zalrevik.inner.pelvicfloor.wiget.SportProgressView2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * runState is the only guard between the paths. Start is accepted in states 0, 2 and 3, pause and
 * stop only in state 1, and per-item minute edits are accepted in every state except 1.
 */
public class ElectricityRunActivity extends BaseActivity2 implements View.OnClickListener {

    //强度进度显示控件
    private SportProgressView2 sportProgressView;
    //声明进度值
    private int mProgress=0;
    /**
     * Target intensity for the command being built. The GPIO thread writes it and a runnable
     * posted to the UI thread reads it later.
     */
    private int tempProgress=0;
    //锻炼时间
    private TextView tvCountTime;
    //锻炼时间总数
    private int mCountTime=0;
    //锻炼模式名称
    private TextView tvModuleName;
    //锻炼强度设值
    private TextView tvIntensityValue;
    //当前锻炼时间递增
    private Chronometer chronometerNowTime;
    //根布局类
    private PercentFrameLayout rootLayout;
    //循环动画控件
    private ImageView ivRound;
    //循环动画控制类
    private ValueAnimator mValueAnimator;
    //锻炼时间分布模块显示列表
    private RecyclerView rvModule;
    private RunSelectModuleAdapter selectModuleAdapter;
    //开始运行按钮
    private LinearLayout tvStart;
    //暂停按钮
    private LinearLayout tvPause;
    //停止运行按钮
    private LinearLayout tvStop;
    //递减5
    private Button btSub5;
    //递减1
    private Button btSub;
    //递增5
    private Button btAdd5;
    //递增1
    private Button btAdd;
    //暂停时间
    private long pauseTime=0;
    //电磁激当前运行状态，0表示初始状态，1表示正在运行，2表示运行暂停，3表示运行结束
    private int runState=0;
    //已选择的模块列表与设备列表
    public static List<ModuleBean> mSelectModuleList=new ArrayList<>();
    public static List<DeviceBean> mDeviceIdList =new ArrayList<>();
    //治疗进度条
    private LinearProgressView treatProgress;
    //GPIO接口管理，用于读取遥控杆按键
    private XHApiManager apiManager;
    //运行提示
    private TextView tip1;

    /**
     * 界面布局初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electricity);
        // Registering here lets onMessageEvent receive intensity replies. onDestroy unregisters,
        // which balances this call.
        EventBus.getDefault().register(this);
    }

    /**
     * 初始化控件
     */
    @Override
    protected void onCreateDelay(final Bundle savedInstanceState){
        super.onCreateDelay(savedInstanceState);
        sportProgressView=this.findViewById(R.id.sportview);
        treatProgress=this.findViewById(R.id.treat_progress);
        tvIntensityValue=this.findViewById(R.id.tv_intensity_value);
        tvCountTime=this.findViewById(R.id.tv_count_time);
        tvModuleName=this.findViewById(R.id.tv_module_name);
        tip1=this.findViewById(R.id.tip1);
        chronometerNowTime=this.findViewById(R.id.chronometer_now_time);
        rootLayout=this.findViewById(R.id.activity_main_rootLayout);
        ivRound=this.findViewById(R.id.iv_round);
        rvModule=this.findViewById(R.id.rv_module);
        tvStart=this.findViewById(R.id.tv_start);
        tvPause=this.findViewById(R.id.tv_pause);
        tvStop=this.findViewById(R.id.tv_stop);
        btSub5=this.findViewById(R.id.bt_sub_5);
        btSub=this.findViewById(R.id.bt_sub);
        btAdd=this.findViewById(R.id.bt_add);
        btAdd5=this.findViewById(R.id.bt_add_5);
        //按钮事件绑定
        btSub5.setOnClickListener(this);
        btSub.setOnClickListener(this);
        btAdd5.setOnClickListener(this);
        btAdd.setOnClickListener(this);
        tvStart.setOnClickListener(this);
        tvPause.setOnClickListener(this);
        tvStop.setOnClickListener(this);
        //模块列表显示
        selectModuleAdapter=new RunSelectModuleAdapter(this);
        rvModule.setLayoutManager(new LinearLayoutManager(this));
        rvModule.setAdapter(selectModuleAdapter);
        //将选择分区数据传输过来
        mDeviceIdList.clear();
        mDeviceIdList.addAll(ModuleSelectionElectricActivity.deviceIdList);
        mSelectModuleList.clear();
        // All mode rows are loaded and keyed by name. If two rows share a name, the later one in
        // the list replaces the earlier.
        List<ShockModuleEntity> shockModuleEntities=DBManager.getInstance(this).getReadDaoSession().getShockModuleEntityDao().queryBuilder().list();
        Map<String,ShockModuleEntity> maps=new HashMap<>();
        for (ShockModuleEntity entity:shockModuleEntities){
            maps.put(entity.getName(),entity);
        }
        // The same ModuleBean objects from the selection list are added here, so setMinute and the
        // parameter setters also change them there. Every picked mode gets 10 minutes, which is
        // 600 s added to the total; a picked plan runs as the modes of its courses, each for its
        // item's customTime minutes.
        List<ModuleBean> runList=new ArrayList<>();
        for (ModuleBean pick:ModuleSelectionElectricActivity.selectModuleList) {
            // A pick whose name is not a mode name is treated as a plan name and expanded into its
            // course items.
            if (maps.containsKey(pick.getName())) {
                //默认给10分钟
                pick.setMinute(10);
                runList.add(pick);
            }else {
                runList.addAll(planModules(pick.getName()));
            }
        }
        for (ModuleBean moduleBean:runList) {
            mSelectModuleList.add(moduleBean);
            // Example: two picked modes plus a plan item of 15 minutes give 600+600+900 = 2100 s.
            // mCountTime starts from its field value, so this sum is only correct on the first
            // fill.
            mCountTime+=(moduleBean.getMinute()*60);
            // Every run entry, plan items included, must name a row in maps. For a missing name,
            // maps.get returns null and the getter call throws.
            moduleBean.setRate(maps.get(moduleBean.getName()).getRate());
            moduleBean.setPauseTime(maps.get(moduleBean.getName()).getPauseTime());
            moduleBean.setQuickenTime(maps.get(moduleBean.getName()).getQuickenTime());
            moduleBean.setPulseWidth(maps.get(moduleBean.getName()).getPulseWidth());
            moduleBean.setRunTime(maps.get(moduleBean.getName()).getRunTime());
            moduleBean.setUpTime(maps.get(moduleBean.getName()).getUpTime());
            moduleBean.setUpKeepTime(maps.get(moduleBean.getName()).getUpKeepTime());
            moduleBean.setDownTime(maps.get(moduleBean.getName()).getDownTime());
            moduleBean.setDownKeepTime(maps.get(moduleBean.getName()).getDownKeepTime());
        }
        // With an empty run list the module title keeps its layout text, and a later start has no
        // module to send.
        if (mSelectModuleList.size()>0){
            tvModuleName.setText(mSelectModuleList.get(0).getName());
        }
        selectModuleAdapter.setDatas(mSelectModuleList);
        sportProgressView.setProgress(mProgress);
        tvIntensityValue.setText(String.valueOf(mProgress));
        tvCountTime.setText(DateUtils.s2HMS(mCountTime));
        //当前运行时间递增
        chronometerNowTime.setFormat("%s");
        //每秒计时一次
        chronometerNowTime.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Whole seconds since the base. On resume the base is moved back by pauseTime, so
                // t keeps counting total run time and not time since the resume.
                long t = (SystemClock.elapsedRealtime() - chronometer.getBase())/1000;
                //获取当前的运行时间，判断当前的运行时间属于哪个模块的运行时间，然后进行模块切换，循环提示
                if (!queueList.isEmpty()){
                    treatProgress.setCurrentProgressValue(t,mCountTime);
                    // endBlock is in seconds. With modules of 10 and 5 minutes, the first ends at
                    // 600, so at t=600 it is dropped and the second module's parameters go out.
                    // The second is dropped at 900, when the end check also fires.
                    if (t>=((ModuleBean)queueList.getFirst()).getEndBlock()){
                        queueList.removeFirst();
                        // A parameter chain is sent only when another module remains. Dropping the
                        // last module sends nothing here, and the end check stops the devices.
                        if (!queueList.isEmpty() && queueList.size()>0){
                            ModuleBean moduleBean=(ModuleBean)queueList.getFirst();
                            //确保workmanager的任务队列的按顺序发送
                            for (DeviceBean deviceBean:mDeviceIdList) {
                                //停止
                                String msg0="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",1,0"+" 0D";
                                //频率
                                String msg1="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",3,"+String.format("%04d",moduleBean.getRate())+" 0D";
                                //脉宽设置
                                String msg2="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",4,"+String.format("%04d",moduleBean.getPulseWidth())+" 0D";
                                //上升时间
                                String msg3="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",5,"+String.format("%04d",moduleBean.getUpTime())+" 0D";
                                //维持时间
                                String msg4="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",6,"+String.format("%04d",moduleBean.getUpKeepTime())+" 0D";
                                //下降时间
                                String msg5="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",7,"+String.format("%04d",moduleBean.getDownTime())+" 0D";
                                //下降维持
                                String msg6="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",8,"+String.format("%04d",moduleBean.getDownKeepTime())+" 0D";
                                //运行时间
                                String msg7="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",9,"+String.format("%02d",moduleBean.getRunTime())+" 0D";
                                //暂停时间
                                String msg8="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",10,"+String.format("%02d",moduleBean.getPauseTime())+" 0D";
                                //开始
                                String msg9="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",0,1"+" 0D";
                                // These requests carry only the tag. They are not unique work, so
                                // the KEEP rule in sendMsg never drops them.
                                OneTimeWorkRequest workRequest0=getWorkRequest(msg0);
                                OneTimeWorkRequest workRequest1=getWorkRequest(msg1);
                                OneTimeWorkRequest workRequest2=getWorkRequest(msg2);
                                OneTimeWorkRequest workRequest3=getWorkRequest(msg3);
                                OneTimeWorkRequest workRequest4=getWorkRequest(msg4);
                                OneTimeWorkRequest workRequest5=getWorkRequest(msg5);
                                OneTimeWorkRequest workRequest6=getWorkRequest(msg6);
                                OneTimeWorkRequest workRequest7=getWorkRequest(msg7);
                                OneTimeWorkRequest workRequest8=getWorkRequest(msg8);
                                OneTimeWorkRequest workRequest9=getWorkRequest(msg9);
                                WorkManager workManager=WorkManager.getInstance(ElectricityRunActivity.this);
                                // In a chain, each request runs only after the one before it
                                // succeeds. If one fails, WorkManager fails the requests after it,
                                // so a device never gets a start command after a failed parameter.
                                workManager.beginWith(workRequest0)
                                        .then(workRequest1)
                                        .then(workRequest2)
                                        .then(workRequest3)
                                        .then(workRequest4)
                                        .then(workRequest5)
                                        .then(workRequest6)
                                        .then(workRequest7)
                                        .then(workRequest8)
                                        .then(workRequest9)
                                        .enqueue();
                                // Every request gets its own observer, so a failure at any step of
                                // the chain shows its message.
                                changeListen(workManager,workRequest0.getId());
                                changeListen(workManager,workRequest1.getId());
                                changeListen(workManager,workRequest2.getId());
                                changeListen(workManager,workRequest3.getId());
                                changeListen(workManager,workRequest4.getId());
                                changeListen(workManager,workRequest5.getId());
                                changeListen(workManager,workRequest6.getId());
                                changeListen(workManager,workRequest7.getId());
                                changeListen(workManager,workRequest8.getId());
                                changeListen(workManager,workRequest9.getId());
                            }
                            tvModuleName.setText(moduleBean.getName());
                        }
                    }
                }
                // This check runs on every tick, whether or not the queue is empty. If mCountTime
                // is 0, the first tick after start ends the run.
                if (t >= mCountTime) {
                    chronometerNowTime.stop();
                    // Resetting pauseTime and clearing the queue means the next start rebuilds
                    // every block from t=0.
                    pauseTime=0;
                    runState=3;
                    for (DeviceBean deviceBean:mDeviceIdList) {
                        //停止
                        String msg="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",0,0"+" 0D";
                        sendMsg(msg);
                        queueList.clear();
                    }
                    tip1.setText("电刺激已结束");
                    MyApp.ShowMsg(1,ElectricityRunActivity.this,rootLayout,"结束运行");
                    stopRoundAnimate();
                }
            }
        });
        selectModuleAdapter.setOnItemClickListener(new OnOperateItemClickListener() {
            @Override
            public void onSubItemClick(int position, View itemView, RecyclerView.ViewHolder holder) {
                // Minute edits are blocked only while running. During a pause they change the
                // blocks that the next start builds, and those blocks are compared against the
                // stored pauseTime.
                if (runState==1){
                    //当前正在运行状态，不能进行减法运算
                    MyApp.ShowMsg(2,ElectricityRunActivity.this,rootLayout,"正在运行中,无法操作");
                    return;
                }
                // Minutes stay between 1 and 200, and mCountTime moves by the same 60 s as the
                // item, so the total always matches the list. An out-of-range position is ignored.
                if (position<mSelectModuleList.size() && mSelectModuleList.get(position).getMinute()>1){
                    mSelectModuleList.get(position).setMinute(mSelectModuleList.get(position).getMinute()-1);
                    selectModuleAdapter.refreshData(mSelectModuleList.get(position));
                    mCountTime-=60;
                    tvCountTime.setText(DateUtils.s2HMS(mCountTime));
                }
            }

            @Override
            public void onAddItemClick(int position, View itemView, RecyclerView.ViewHolder holder) {
                if (runState==1){
                    //当前正在运行状态，不能进行加法运算
                    MyApp.ShowMsg(2,ElectricityRunActivity.this,rootLayout,"正在运行中,无法操作");
                    return;
                }
                if (position<mSelectModuleList.size() && mSelectModuleList.get(position).getMinute()<200){
                    mSelectModuleList.get(position).setMinute(mSelectModuleList.get(position).getMinute()+1);
                    selectModuleAdapter.refreshData(mSelectModuleList.get(position));
                    mCountTime+=60;
                    tvCountTime.setText(DateUtils.s2HMS(mCountTime));
                }
            }

        });
        //圆环动画参数
        int[] colors = {Color.parseColor("#0AE741"),Color.parseColor("#00153E")};
        // The ring's colour filter is animated between the two colours, one second each way,
        // reversing without end. stopRoundAnimate sets it back to the first colour.
        mValueAnimator = ObjectAnimator.ofInt(ivRound, "colorFilter", colors);
        mValueAnimator.setDuration(1000);
        mValueAnimator.setEvaluator(new ArgbEvaluator());
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mValueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        apiManager=new XHApiManager();
        // GPIO 1 to 3 are set before the polling thread starts reading those same three pins.
        apiManager.XHSetGpioValue(1,2);
        apiManager.XHSetGpioValue(2,2);
        apiManager.XHSetGpioValue(3,2);
        // The flag is set before the thread starts, so its loop runs at least once. onDestroy
        // clears it to end the loop.
        isGPIORun=true;
        new Thread(gpioRun).start();
    }

    /**
     * 实现onDestroy()方法，在该方法中释放空间，进行收尾处理
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The polling thread sees the cleared volatile flag within one 5 ms cycle and leaves its
        // loop.
        isGPIORun=false;
        mValueAnimator.cancel();
        EventBus.getDefault().unregister(this);
    }

    //按钮点击处理
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            //递减5%
            case R.id.bt_sub_5:
                // Clamped at 0, so 3 becomes 0 and 12 becomes 7. Nothing changes on screen until a
                // device reports the new value.
                tempProgress=mProgress<5?0:mProgress-5;
                for (DeviceBean deviceBean:mDeviceIdList) {
                    String msg="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",2,"+String.format("%02d",tempProgress)+" 0D";
                    sendMsg(msg);
                }
                break;
            //递减1%
            case R.id.bt_sub:
                // At 0 it returns without sending or showing anything. The add button does the
                // same at 100.
                if (mProgress==0){
                    return;
                }
                tempProgress=mProgress-1;
                for (DeviceBean deviceBean:mDeviceIdList) {
                    String msg="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",2,"+String.format("%02d",tempProgress)+" 0D";
                    sendMsg(msg);
                }
                break;
            //递增1%
            case R.id.bt_add:
                if (mProgress==100){
                    return;
                }
                tempProgress=mProgress+1;
                for (DeviceBean deviceBean:mDeviceIdList) {
                    String msg="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",2,"+String.format("%02d",tempProgress)+" 0D";
                    sendMsg(msg);
                }
                break;
            //递增5%
            case R.id.bt_add_5:
                // Clamped at 100: 97 becomes 100, and 95 also becomes 100 as 95+5.
                tempProgress=mProgress>95?100:mProgress+5;
                for (DeviceBean deviceBean:mDeviceIdList) {
                    String msg="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",2,"+String.format("%02d",tempProgress)+" 0D";
                    sendMsg(msg);
                }
                break;
            //开始运行
            case R.id.tv_start:
                if (runState==1) {
                    //当前正在运行状态，不能进行开始运算
                    MyApp.ShowMsg(2,ElectricityRunActivity.this,rootLayout,"设备正在运行中，请先暂停或停止再开始");
                    return;
                }
                // The queue is rebuilt from the current minutes on every start. This is why edits
                // made during a pause take effect.
                queueList.clear();
                // Blocks are half-open second ranges laid end to end. Minutes of 10 and 5 give 0
                // to 600 and 600 to 900.
                long blockStart=0;
                for (ModuleBean moduleBean:mSelectModuleList) {
                    moduleBean.setStartBlock(blockStart);
                    moduleBean.setEndBlock(moduleBean.getMinute()*60+blockStart);
                    queueList.add(moduleBean);
                    //队列组装，将各个子模块组合形成一个时间队列
                    blockStart+=(moduleBean.getMinute()*60);
                }
                // On resume, the modules that ended before the pause are dropped, so the module
                // running at the pause is sent again.
                while (queueList.size()>1 && ((ModuleBean)queueList.getFirst()).getEndBlock()<=pauseTime/1000) queueList.removeFirst();
                // mSelectModuleList must hold at least one module. Otherwise the queue is empty
                // here and getFirst throws.
                ModuleBean sendModuleBean=(ModuleBean)queueList.getFirst();
                //确保workmanager的任务队列的按顺序发送
                for (DeviceBean deviceBean:mDeviceIdList) {
                    //停止
                    String msg0="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",1,0"+" 0D";
                    //频率
                    String msg1="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",3,"+String.format("%04d",sendModuleBean.getRate())+" 0D";
                    //脉宽设置
                    String msg2="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",4,"+String.format("%04d",sendModuleBean.getPulseWidth())+" 0D";
                    //上升时间
                    String msg3="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",5,"+String.format("%04d",sendModuleBean.getUpTime())+" 0D";
                    //维持时间
                    String msg4="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",6,"+String.format("%04d",sendModuleBean.getUpKeepTime())+" 0D";
                    //下降时间
                    String msg5="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",7,"+String.format("%04d",sendModuleBean.getDownTime())+" 0D";
                    //下降维持
                    String msg6="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",8,"+String.format("%04d",sendModuleBean.getDownKeepTime())+" 0D";
                    //运行时间
                    String msg7="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",9,"+String.format("%02d",sendModuleBean.getRunTime())+" 0D";
                    //暂停时间
                    String msg8="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",10,"+String.format("%02d",sendModuleBean.getPauseTime())+" 0D";
                    //开始
                    String msg9="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",0,1"+" 0D";
                    OneTimeWorkRequest workRequest0=getWorkRequest(msg0);
                    OneTimeWorkRequest workRequest1=getWorkRequest(msg1);
                    OneTimeWorkRequest workRequest2=getWorkRequest(msg2);
                    OneTimeWorkRequest workRequest3=getWorkRequest(msg3);
                    OneTimeWorkRequest workRequest4=getWorkRequest(msg4);
                    OneTimeWorkRequest workRequest5=getWorkRequest(msg5);
                    OneTimeWorkRequest workRequest6=getWorkRequest(msg6);
                    OneTimeWorkRequest workRequest7=getWorkRequest(msg7);
                    OneTimeWorkRequest workRequest8=getWorkRequest(msg8);
                    OneTimeWorkRequest workRequest9=getWorkRequest(msg9);
                    WorkManager workManager=WorkManager.getInstance(ElectricityRunActivity.this);
                    workManager.beginWith(workRequest0)
                            .then(workRequest1)
                            .then(workRequest2)
                            .then(workRequest3)
                            .then(workRequest4)
                            .then(workRequest5)
                            .then(workRequest6)
                            .then(workRequest7)
                            .then(workRequest8)
                            .then(workRequest9)
                            .enqueue();
                    changeListen(workManager,workRequest0.getId());
                    changeListen(workManager,workRequest1.getId());
                    changeListen(workManager,workRequest2.getId());
                    changeListen(workManager,workRequest3.getId());
                    changeListen(workManager,workRequest4.getId());
                    changeListen(workManager,workRequest5.getId());
                    changeListen(workManager,workRequest6.getId());
                    changeListen(workManager,workRequest7.getId());
                    changeListen(workManager,workRequest8.getId());
                    changeListen(workManager,workRequest9.getId());
                }
                // On resume, the base is moved back by the elapsed milliseconds stored at pause.
                // For example, pausing at 125000 ms continues the count at t=125, in the module
                // sent above.
                if (pauseTime!=0){
                    tvModuleName.setText(sendModuleBean.getName());
                    //继续运行
                    chronometerNowTime.setBase(SystemClock.elapsedRealtime() - pauseTime);
                    chronometerNowTime.start();
                }else {
                    tvModuleName.setText(sendModuleBean.getName());
                    chronometerNowTime.setBase(SystemClock.elapsedRealtime());
                    chronometerNowTime.start();
                }
                // The run counts as running as soon as the chains are queued. It does not wait for
                // any device to confirm.
                runState=1;
                tip1.setText("电刺激运行中");
                MyApp.ShowMsg(1,ElectricityRunActivity.this,rootLayout,"开始运行");
                startRoundAnimate();
                break;
            //暂停运行按钮处理
            case R.id.tv_pause:
                // Pause is accepted only from state 1, so repeated pauses cannot overwrite the
                // stored pauseTime.
                if (runState==0 || runState==2 || runState==3){
                    //设备已暂停或者不是运行状态，不能进行暂停运算
                    MyApp.ShowMsg(2,ElectricityRunActivity.this,rootLayout,"设备已暂停或停止，请先开始");
                    return;
                }
                for (DeviceBean deviceBean:mDeviceIdList) {
                    String msg="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",0,0"+" 0D";
                    sendMsg(msg);
                }
                // The elapsed milliseconds are stored before the chronometer stops. The start
                // branch uses them to move the base back and to skip finished modules.
                pauseTime=SystemClock.elapsedRealtime() - chronometerNowTime.getBase();
                chronometerNowTime.stop();
                runState=2;
                tip1.setText("电刺激已暂停");
                MyApp.ShowMsg(1,ElectricityRunActivity.this,rootLayout,"暂停运行");
                stopRoundAnimate();
                break;
            //停止运行按钮处理
            case R.id.tv_stop:
                // Stop, like pause, is accepted only from state 1. A paused run can therefore only
                // be resumed, and it cannot be stopped from here.
                if (runState==0 || runState==2 || runState==3){
                    //设备已暂停或者不是运行状态，不能进行停止运算
                    MyApp.ShowMsg(2,ElectricityRunActivity.this,rootLayout,"设备已暂停或停止，请先开始");
                    return;
                }
                for (DeviceBean deviceBean:mDeviceIdList) {
                    String msg="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",0,0"+" 0D";
                    sendMsg(msg);
                }
                chronometerNowTime.stop();
                // The base is set to now, so the next start, with pauseTime at 0, counts from t=0
                // again. queueList is left as is, and the next start clears it.
                chronometerNowTime.setBase(SystemClock.elapsedRealtime());
                treatProgress.setCurrentProgressValue(0,100);
                pauseTime=0;
                runState=3;
                // The shown intensity is set to 0 locally without sending an intensity command. A
                // later device report overwrites it.
                mProgress=0;
                sportProgressView.setProgress(mProgress);
                tvIntensityValue.setText(String.valueOf(mProgress));
                tip1.setText("电刺激已结束");
                MyApp.ShowMsg(1,ElectricityRunActivity.this,rootLayout,"结束运行");
                stopRoundAnimate();
                break;
            default:
                break;
        }
    }

    /**
     * 方案：按保存的疗程顺序，取各疗程模式（名称对应模式表），时长为其自定义时长（分钟）
     */
    private List<ModuleBean> planModules(String planName){
        DaoSession session=DBManager.getInstance(this).getReadDaoSession();
        // greenDAO's unique() returns null when no plan has this name and throws when more than
        // one does. A missing plan therefore fails at plan.getId().
        ShockPlanEntity plan=session.getShockPlanEntityDao().queryBuilder().where(ShockPlanEntityDao.Properties.Name.eq(planName)).unique();
        List<ModuleBean> list=new ArrayList<>();
        for (ShockCureEntity cure:session.getShockCureEntityDao().queryBuilder().where(ShockCureEntityDao.Properties.ShockPlanId.eq(plan.getId())).list()) {
            for (ShockCureItemEntity item:session.getShockCureItemEntityDao().queryBuilder().where(ShockCureItemEntityDao.Properties.ShockCureId.eq(cure.getId())).list()) {
                ModuleBean moduleBean=new ModuleBean();
                moduleBean.setName(item.getName());
                // customTime is used as minutes. Only the name and minutes are set here;
                // onCreateDelay fills the other parameters from the mode table by name.
                moduleBean.setMinute(item.getCustomTime());
                list.add(moduleBean);
            }
        }
        return list;
    }

    /**
     * 发送数据
     */
    private void sendMsg(String indata){
        // The input uses the same key that getWorkRequest uses, so both paths hand the command to
        // MsgWork in the same way.
        Data data = new Data.Builder().putString("inputData",indata).build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(MsgWork.class).addTag("newPelvicFloorPadMsg").setInputData(data).build();//input是数据,data是通过data.Builder()创建的
        WorkManager workManager=WorkManager.getInstance(this);
        // KEEP means a new request is dropped while an earlier request enqueued here under the
        // same unique name is still pending or running. So quick repeated taps can leave some
        // intensity commands unsent. The name holds the device ("02,000001" of "C:02,000001,..."),
        // so the loops over the devices send to each of them.
        workManager.beginUniqueWork("newPelvicFloorPadMsg"+indata.substring(2,indata.indexOf(",",5)), ExistingWorkPolicy.KEEP,workRequest)
                .enqueue();
        changeListen(workManager,workRequest.getId());
    }

    /**
     * 监听发送任务状态，失败时取消任务并提示错误信息
     */
    private void changeListen(final WorkManager workManager, UUID uuid) {
        // Each observer is tied to this activity's lifecycle, so it is removed when the activity
        // is destroyed.
        LiveData<WorkInfo> workInfoLiveData = workManager.getWorkInfoByIdLiveData(uuid);

        workInfoLiveData.observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(@Nullable WorkInfo workInfo) {
                // Only a failed state is handled. Success and the other states are ignored.
                if (workInfo != null && workInfo.getState() == WorkInfo.State.FAILED) {
                    // This cancels only work started through beginUniqueWork under the devices'
                    // names, which is what sendMsg uses. The parameter chains are started with beginWith
                    // and only carry the tag.
                    for (DeviceBean deviceBean:mDeviceIdList) workManager.cancelUniqueWork(String.format("newPelvicFloorPadMsg%02d,%s",deviceBean.getDeviceType(),deviceBean.getDeviceId()));
                    // A failure message is shown only if the worker put an outputData string into
                    // its output.
                    String data = workInfo.getOutputData().getString("outputData");
                    if (data!=null){
                        Log.d("MsgWork",data);
                        MyApp.ShowMsg(2,ElectricityRunActivity.this,rootLayout,data);
                    }
                }
            }
        });
    }

    /**
     * 获取发送过程对象
     */
    private OneTimeWorkRequest getWorkRequest(String data) {
        // The tag matches the one in sendMsg, so both kinds of request can be found under one tag.
        Data outData = new Data.Builder().putString("inputData", data).build();
        return new OneTimeWorkRequest.Builder(MsgWork.class).addTag("newPelvicFloorPadMsg")
                .setInputData(outData).build();
    }

    /**
     * The colour is reset only while the animation runs. Stopping an idle ring leaves its colour
     * filter unchanged.
     */
    private void stopRoundAnimate() {
        if (mValueAnimator.isRunning()) {
            Log.e("AnimationDemo", "Stop animation. Reset image color");
            mValueAnimator.cancel();
            ivRound.setColorFilter(Color.parseColor("#0AE741"));
        }
    }

    private void startRoundAnimate() {
        mValueAnimator.start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SerialDataEvent event){
        // Only data longer than 14 characters is parsed. Intensity is taken only from replies with
        // device type code C, product 01 or 02, and function 2.
        if (event.getData().length()>14){
            InstructParsBean instructParsBean=new InstructParsBean(event.getData());
            if (instructParsBean.getDeviceTypeCode()!=null && instructParsBean.getDeviceTypeCode().equals("C")){
                if (instructParsBean.getProductCode()!=null && instructParsBean.getProductCode().equals("01")){
                    if (instructParsBean.getFuncIns()!=null && instructParsBean.getFuncIns().equals("2")){
                        if (instructParsBean.getAttrIns()!=null){
                            //百分比
                            mProgress=Integer.valueOf(instructParsBean.getAttrIns());
                            sportProgressView.setProgress(mProgress);
                            tvIntensityValue.setText(String.valueOf(mProgress));
                        }
                    }
                }else if (instructParsBean.getProductCode()!=null && instructParsBean.getProductCode().equals("02")){
                    if (instructParsBean.getFuncIns()!=null && instructParsBean.getFuncIns().equals("2")){
                        if (instructParsBean.getAttrIns()!=null){
                            //百分比
                            mProgress=Integer.valueOf(instructParsBean.getAttrIns());
                            sportProgressView.setProgress(mProgress);
                            tvIntensityValue.setText(String.valueOf(mProgress));
                        }
                    }
                }
            }
        }
    }

    /**
     * volatile so that onDestroy's write on the UI thread is seen by the polling thread.
     */
    private volatile boolean isGPIORun=false;
    /**
     * Time of the last accepted hardware action, shared by all three inputs. The start switch
     * needs 1000 ms since any accepted action, and each knob direction needs 250 ms.
     */
    private long takeDate=0;
    /**
     * Raw list of ModuleBean in run order, with the front being the module now running. It is
     * rebuilt on start, trimmed on ticks and cleared at the end.
     */
    private LinkedList queueList=new LinkedList();

    /**
     * 轮询GPIO，跟踪遥控杆的按键动作
     */
    Runnable gpioRun=new Runnable() {
        @Override
        public void run() {
            // Each flag remembers that its pin read 0. The action fires on the next nonzero read,
            // so a press counts once, on release.
            boolean isEnterBT1=false;
            boolean isEnterBT2=false;
            boolean isEnterBT3=false;
            while (isGPIORun){
                try {
                    // Pins are sampled about every 5 ms, so a press shorter than one cycle can be
                    // missed.
                    Thread.sleep(5);
                    final int vStart=apiManager.XHReadGpioValue(1);
                    final int vLeft=apiManager.XHReadGpioValue(2);
                    final int vRight=apiManager.XHReadGpioValue(3);
                    if (vStart==0){
                        isEnterBT1=true;
                    }else {
                        if (isEnterBT1){
                            isEnterBT1=false;
                            // Example: a knob step accepted at 0 ms, then a switch release at 600
                            // ms, is ignored because 600 is below 1000.
                            if ((System.currentTimeMillis()-takeDate)>=1000){
                                Log.d("LoginActivity","按下开关");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // performClick goes through onClick, so the hardware
                                        // switch gets the same state checks and messages as the
                                        // screen buttons.
                                        if(runState==0 || runState==2 || runState==3){
                                            tvStart.performClick();
                                        } else if(runState==1){
                                            tvPause.performClick();
                                        }
                                    }
                                });
                                takeDate=System.currentTimeMillis();
                            }
                        }
                    }
                    if (vLeft==0){
                        isEnterBT2=true;
                    }else {
                        if (isEnterBT2){
                            isEnterBT2=false;
                            if ((System.currentTimeMillis()-takeDate)>=250){
                                Log.d("LoginActivity","左扭  <--------");
                                // The bound check uses the last reported mProgress. Repeated turns
                                // before a device reply therefore send the same target again.
                                if (mProgress>0){
                                    tempProgress=mProgress-1;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (DeviceBean deviceBean:mDeviceIdList) {
                                                String msg="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",2,"+String.format("%02d",tempProgress)+" 0D";
                                                sendMsg(msg);
                                            }
                                        }
                                    });
                                    // takeDate moves only when a command is posted. A turn at 0,
                                    // or at 100 on the other side, neither sends nor restarts the
                                    // wait.
                                    takeDate=System.currentTimeMillis();
                                }
                            }
                        }
                    }
                    if (vRight==0){
                        isEnterBT3=true;
                    }else{
                        if (isEnterBT3){
                            isEnterBT3=false;
                            if ((System.currentTimeMillis()-takeDate)>=250){
                                Log.d("LoginActivity","右扭  --------->");
                                if (mProgress<100){
                                    tempProgress=mProgress+1;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (DeviceBean deviceBean:mDeviceIdList) {
                                                String msg="C:"+ String.format("%02d",deviceBean.getDeviceType())+","+deviceBean.getDeviceId()+",2,"+String.format("%02d",tempProgress)+" 0D";
                                                sendMsg(msg);
                                            }
                                        }
                                    });
                                    takeDate=System.currentTimeMillis();
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
