/*
 * Lets the user pick up to one pelvic floor device and up to two body-part devices over a blurred
 * backdrop, then sends one command per chosen device and moves on to the electric module screen.
 * onCreate blurs the bitmap shared by ElectricShockActivity and takes its static editTempUser.
 * onCreateDelay binds the rows and click handlers. onClick toggles each row's RadioButton and
 * highlight, refusing any toggle that would break the caps. On Next it fills the static
 * deviceIdList, builds the commands and queues them as MsgWork jobs, either one job alone or a
 * sequential chain, and shows any failure text a job reports while this activity is alive.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseNotTitleBarActivity;
import com.zalrevik.inner.pelvicfloor.bean.DeviceBean;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.service.MsgWork;
import com.zalrevik.inner.pelvicfloor.utils.BlurUtils;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

/**
 * 盆底设备与部位设备选择
 * 一次最多1个盆底设备、2个部位设备
 */

public class SelectionDeviceElectric3Activity extends BaseNotTitleBarActivity implements View.OnClickListener {
    /**
     * Rebuilt on each Next press, with pelvic floor entries (type 2) added before body-part
     * entries (type 1), in row order. It is static, so it outlives this activity after finish().
     */
    public static List<DeviceBean> deviceIdList=new ArrayList<>();
    private LinearLayout llClose;
    private ImageView mRootImageView;
    private Bitmap mBitmap;
    /**
     * Assigned from ElectricShockActivity.editTempUser in onCreate. The Next handler calls
     * getName() on it for every command it builds.
     */
    public static UserEntity editTempUser;
    private RelativeLayout rootLayout;
    private LinearLayout layoutPdc,layoutBw;
    /**
     * These rows are the tap targets. Selection state lives in the matching rb* RadioButtons, and
     * the iv* backgrounds only mirror it.
     */
    private LinearLayout llPd1,llPd2,llBw1,llBw2,llBw3,llBw4;
    private ImageView ivPd1,ivPd2,ivBw1,ivBw2,ivBw3,ivBw4;
    private RadioButton rbPd1,rbPd2,rbBw1,rbBw2,rbBw3,rbBw4;
    private Button btNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_device3);
        mRootImageView=findViewById(R.id.img_root_bg);
        // Same bitmap object as ElectricShockActivity.mBitmap, not a copy. ElectricShockActivity
        // recycles it, so the isRecycled check guards a screen opened after that.
        mBitmap= ElectricShockActivity.mBitmap;
        // This copies the reference once, so both screens share the same user object. A later
        // reassignment of the static field in ElectricShockActivity is not seen here.
        editTempUser= ElectricShockActivity.editTempUser;
        // With no usable source bitmap the blur step is skipped and the layout's own background
        // stays.
        if(mBitmap!=null&&!mBitmap.isRecycled()){//图片处理，压缩，模糊处理
            Bitmap bitmap= BlurUtils.compressBitmap(mBitmap,8);
            bitmap= RSGaussianBlurProcessor.getInstance(this)
                    .process(bitmap,10);
            mRootImageView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        rootLayout=findViewById(R.id.activity_main_rootLayout);
        llClose = findViewById(R.id.ll_close);
        btNext = findViewById(R.id.bt_next);

        layoutPdc = findViewById(R.id.layout_pdc);
        layoutBw = findViewById(R.id.layout_bw);
        llPd1 = findViewById(R.id.ll_pd1);
        llPd2 = findViewById(R.id.ll_pd2);
        llBw1 = findViewById(R.id.ll_bw1);
        llBw2 = findViewById(R.id.ll_bw2);
        llBw3 = findViewById(R.id.ll_bw3);
        llBw4 = findViewById(R.id.ll_bw4);
        ivPd1 = findViewById(R.id.iv_pd1);
        rbPd1 = findViewById(R.id.rb_pd1);
        ivPd2 = findViewById(R.id.iv_pd2);
        rbPd2 = findViewById(R.id.rb_pd2);
        rbBw1 = findViewById(R.id.rb_bw1);
        rbBw2 = findViewById(R.id.rb_bw2);
        rbBw3 = findViewById(R.id.rb_bw3);
        rbBw4 = findViewById(R.id.rb_bw4);
        ivBw1 = findViewById(R.id.iv_bw1);
        ivBw2 = findViewById(R.id.iv_bw2);
        ivBw3 = findViewById(R.id.iv_bw3);
        ivBw4 = findViewById(R.id.iv_bw4);
        // Only the close row, Next and the six device rows get listeners. The RadioButtons are
        // toggled in code from onClick.
        llClose.setOnClickListener(this);
        btNext.setOnClickListener(this);
        llPd1.setOnClickListener(this);
        llPd2.setOnClickListener(this);
        llBw1.setOnClickListener(this);
        llBw2.setOnClickListener(this);
        llBw3.setOnClickListener(this);
        llBw4.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same object as ElectricShockActivity.mBitmap: while that field still holds it, it is left
        // to that screen's onDestroy, so a reopened or recreated screen can blur it again. Nulling
        // only clears this field, not the static one.
        if(mBitmap!=null&&mBitmap!=ElectricShockActivity.mBitmap&&!mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap =null;
        }
        // This only hints to the VM to collect now. Reclaiming memory is not guaranteed.
        System.gc();
    }
    @Override
    public void onClick(View v) {
        // Every tap is dispatched here by view id. Close finishes without building or sending
        // anything.
        switch (v.getId()){
            case R.id.ll_close:
                finish();
                break;
            case R.id.ll_pd1:
                // The two pelvic floor rows are mutually exclusive. Tapping one while the other is
                // checked shows a message and changes nothing, so the user must untick the other
                // first. Otherwise the tap flips the button and swaps the highlight drawable to
                // match.
                if(rbPd2.isChecked()){
                    MyApp.ShowMsg(0,this,rootLayout, "一次只能选一个盆底设备");
                    return;
                }
                if(rbPd1.isChecked()) {
                    rbPd1.setChecked(false);
                    ivPd1.setBackgroundResource(R.drawable.shape_board_bt_00000000);
                }else {
                    rbPd1.setChecked(true);
                    ivPd1.setBackgroundResource(R.drawable.shape_board_bt_0ed57d);
                }
                break;
            case R.id.ll_pd2:
                // This mirrors the ll_pd1 case with the two rows' roles swapped.
                if(rbPd1.isChecked()){
                    MyApp.ShowMsg(0,this,rootLayout, "一次只能选1个盆底设备");
                    return;
                }
                if(rbPd2.isChecked()) {
                    rbPd2.setChecked(false);
                    ivPd2.setBackgroundResource(R.drawable.shape_board_bt_00000000);
                }else {
                    rbPd2.setChecked(true);
                    ivPd2.setBackgroundResource(R.drawable.shape_board_bt_0ed57d);
                }
                break;

            case R.id.ll_bw1:
                // Counts the other three body-part buttons and refuses the tap once two are
                // checked. For example, with bw2 and bw3 checked, tapping bw1 gives num 2 and only
                // the message. While the cap holds, unticking is not blocked, because a checked
                // rbBw1 leaves at most one other checked.
                int num=0;
                if(rbBw2.isChecked())num++;
                if(rbBw3.isChecked())num++;
                if(rbBw4.isChecked())num++;
                if(num>=2){
                    MyApp.ShowMsg(0,this,rootLayout, "一次只能选2个部位设备");
                    return;
                }
                if(rbBw1.isChecked()) {
                    rbBw1.setChecked(false);
                    ivBw1.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                }
                else {
                    rbBw1.setChecked(true);
                    ivBw1.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                }
                break;
            case R.id.ll_bw2:
                // num was declared in the ll_bw1 case, since all switch cases share one scope.
                // Here it is reset to 0 and the same two-device rule is applied to the other three
                // buttons.
                num=0;
                if(rbBw1.isChecked())num++;
                if(rbBw3.isChecked())num++;
                if(rbBw4.isChecked())num++;
                if(num>=2){
                    MyApp.ShowMsg(0,this,rootLayout, "一次只能选2个部位设备");
                    return;
                }
                if(rbBw2.isChecked()) {
                    rbBw2.setChecked(false);
                    ivBw2.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                }
                else {
                    rbBw2.setChecked(true);
                    ivBw2.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                }
                break;
            case R.id.ll_bw3:
                num=0;
                if(rbBw1.isChecked())num++;
                if(rbBw2.isChecked())num++;
                if(rbBw4.isChecked())num++;
                if(num>=2){
                    MyApp.ShowMsg(0,this,rootLayout, "一次只能选2个部位设备");
                    return;
                }
                if(rbBw3.isChecked()) {
                    rbBw3.setChecked(false);
                    ivBw3.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                }
                else {
                    rbBw3.setChecked(true);
                    ivBw3.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                }
                break;
            case R.id.ll_bw4:
                num=0;
                if(rbBw1.isChecked())num++;
                if(rbBw2.isChecked())num++;
                if(rbBw3.isChecked())num++;
                if(num>=2){
                    MyApp.ShowMsg(0,this,rootLayout, "一次只能选2个部位设备");
                    return;
                }
                if(rbBw4.isChecked()) {
                    rbBw4.setChecked(false);
                    ivBw4.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                }
                else {
                    rbBw4.setChecked(true);
                    ivBw4.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                }
                break;
            case R.id.bt_next:
                //确定按钮并跳转页面
                deviceIdList.clear();
                String sendStr1,sendStr2,sendStr;
                if(rbPd1.isChecked()){
                    // Device ids come from the values cached in NDCacheToolKit. Pelvic floor rows
                    // get type 2 and body-part rows type 1, and the order of these checks fixes
                    // the order in which commands are sent.
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getPd1DeviceId(),2));
                }
                if(rbPd2.isChecked()){
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getPd2DeviceId(),2));
                }
                if(rbBw1.isChecked()){
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getBw1DeviceId(),1));
                }
                if(rbBw2.isChecked()){
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getBw2DeviceId(),1));
                }
                if(rbBw3.isChecked()){
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getBw3DeviceId(),1));
                }
                if(rbBw4.isChecked()){
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getBw4DeviceId(),1));
                }
                // With nothing selected, the user gets a message only: no work is queued and the
                // screen stays open.
                if(deviceIdList.size()==0){
                    MyApp.ShowMsg(0,this,rootLayout, "先要选设备");
                    return;
                }
                // %02d pads the type to two digits, so a type 2 device yields "C:02,<id>,12,<name>
                // 0D". A single device goes through sendMsg, which also logs success.
                if(deviceIdList.size()==1) {
                    //只有一个设备
                    sendStr = "C:" + String.format("%02d", deviceIdList.get(0).getDeviceType()) + "," +
                            deviceIdList.get(0).getDeviceId() + ",12," +editTempUser.getName()
                            + " " + "0D";
                    sendMsg(sendStr);
                }else if(deviceIdList.size()==2) {
                    //两个设备依次发送
                    sendStr1 = "C:" + String.format("%02d", deviceIdList.get(0).getDeviceType()) + "," +
                            deviceIdList.get(0).getDeviceId() + ",12," +editTempUser.getName()
                            + " " + "0D";
                    sendStr2 = "C:" + String.format("%02d", deviceIdList.get(1).getDeviceType()) + "," +
                            deviceIdList.get(1).getDeviceId() + ",12," +editTempUser.getName()
                            + " " + "0D";
                    // beginWith(...).then(...) runs the second job only after the first succeeds.
                    // If the first fails, WorkManager marks the dependent job failed as well, so
                    // both observers may report.
                    OneTimeWorkRequest workRequest1=getWorkRequest(sendStr1);
                    OneTimeWorkRequest workRequest2=getWorkRequest(sendStr2);
                    WorkManager workManager=WorkManager.getInstance(this);
                    workManager.beginWith(workRequest1)
                            .then(workRequest2)
                            .enqueue();
                    //监听是否失败
                    changeListen(workManager,workRequest1.getId());
                    // These observers are tied to this activity's lifecycle, and finish() below
                    // leads to its destruction. Failures reported after it is destroyed are not
                    // shown here.
                    changeListen(workManager,workRequest2.getId());
                }else if(deviceIdList.size()==3) {
                    //三个设备依次发送
                    OneTimeWorkRequest[] workRequests=new OneTimeWorkRequest[3];
                    // Commands use the same format as above, built in list order. Under the click
                    // caps the chain is the pelvic device first, then up to two body-part devices.
                    for (int i=0;i<3;i++) {
                        workRequests[i]=getWorkRequest("C:" + String.format("%02d", deviceIdList.get(i).getDeviceType()) + "," +
                                deviceIdList.get(i).getDeviceId() + ",12," +editTempUser.getName() + " " + "0D");
                    }
                    WorkManager workManager=WorkManager.getInstance(this);
                    workManager.beginWith(workRequests[0]).then(workRequests[1]).then(workRequests[2]).enqueue();
                    for (OneTimeWorkRequest workRequest:workRequests) changeListen(workManager,workRequest.getId());
                }

                // Navigation happens right after queuing, without waiting for any job to finish.
                // The next screen receives showType 3.
                Intent intent = new Intent(this, ModuleSelectionElectricActivity.class);  //启动页面的意图
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("showType", 3);
                startActivity(intent);  //开启页面跳转
                finish();

                break;

        }
    }

    /**
     * 通过MsgWork发送通信协议指令
     * @param sendStr 指令内容
     */
    private void sendMsg(String sendStr){
        // The command is stored under the key "inputData", the same key getWorkRequest uses.
        // Failure text is read back from "outputData".
        Data data = new Data.Builder().putString("inputData",sendStr).build();
        // The tag and worker class match getWorkRequest, so single and chained sends reach MsgWork
        // the same way.
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(MsgWork.class)
                .addTag("newPelvicFloorPadMsg")//加入tag标签
                .setInputData(data)//加入数据
                .build();
        WorkManager workManager = WorkManager.getInstance(this);
        workManager.beginWith(oneTimeWorkRequest)
                .enqueue();
        workManager.getWorkInfoByIdLiveData(oneTimeWorkRequest.getId())
                .observe(this, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        Log.d("MsgWork",String.valueOf(workInfo));
                        // The observer is called on each state change, such as enqueued and
                        // running, but only SUCCEEDED and FAILED act. Success only logs; failure
                        // shows the worker's outputData text, and shows nothing when that text is
                        // null.
                        if(workInfo!=null&&workInfo.getState()== WorkInfo.State.SUCCEEDED){
                            Log.d("MsgWork","执行成功");
                        }else if(workInfo!=null&&workInfo.getState()== WorkInfo.State.FAILED){
                            String str=workInfo.getOutputData().getString("outputData");
                            if(str!=null) {//如果失败则弹出提示
                                Log.d("MsgWork", str);
                                MyApp.ShowMsg(2,SelectionDeviceElectric3Activity.this,rootLayout, str);
                            }
                        }

                    }
                });
    }



    /**
     * 监听work是否失败
     */
    private void changeListen(WorkManager workManager, UUID uuid){
        // Unlike the observer in sendMsg, this one ignores success and every other state. It
        // reacts only to FAILED with a non-null outputData message.
        workManager.getWorkInfoByIdLiveData(uuid)
                .observe(this, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        if(workInfo!=null&&workInfo.getState()== WorkInfo.State.FAILED){
                            String str=workInfo.getOutputData().getString("outputData");
                            if(str!=null) {//如果失败则弹出提示
                                Log.d("MsgWork", str);
                                MyApp.ShowMsg(2,SelectionDeviceElectric3Activity.this,rootLayout, str);
                            }
                        }
                    }
                });

    }

    //获取发送通信协议的work请求
    private OneTimeWorkRequest getWorkRequest(String sendStr){
        // Uses the same worker, tag and input key as sendMsg, but the request is returned without
        // being enqueued, so callers can chain several before calling enqueue().
        return new OneTimeWorkRequest.Builder(MsgWork.class)
                .addTag("newPelvicFloorPadMsg")//加入tag标签
                .setInputData(new Data.Builder().putString("inputData",sendStr).build())
                .build();
    }
}
