/*
 * Sends start and stop commands to one, two or three selected devices and shows their live
 * readings. onCreate copies the chosen devices into deviceIdList and registers for EventBus, and
 * onCreateDelay binds the views that the other methods write to. Each SerialDataEvent is parsed
 * with InstructParsBean, and its value goes to the pelvic floor or belly wave view according to
 * its product code. A button click turns each device into command strings and queues them as a
 * WorkManager chain of MsgWork requests. changeListen watches every request and shows the failure
 * output of the ones flagged to report.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity2;
import com.zalrevik.inner.pelvicfloor.bean.DeviceBean;
import com.zalrevik.inner.pelvicfloor.bean.InstructParsBean;
import com.zalrevik.inner.pelvicfloor.event.SerialDataEvent;
import com.zalrevik.inner.pelvicfloor.service.MsgWork;
import com.zalrevik.inner.pelvicfloor.wiget.EMGWaveView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 盆底测评页（每次选择设备都是动态的）
 */
public class PelvicFloorAssessmentActivity extends BaseActivity2 implements View.OnClickListener {

    private EMGWaveView pelvicFloorWaves;//肌电波形图
    private EMGWaveView bellyWaves;//磁感应波形图
    /**
     * Anchor view passed to MyApp.ShowMsg when a flagged work request fails.
     */
    private PercentFrameLayout rootLayout;
    /*
    操作按钮
     */
    private LinearLayout tvStart;
    private LinearLayout tvPause;
    private LinearLayout tvStop;

    /*
    盆底肌电、腹部磁感应检测时数值展示
     */
    private TextView tvRec;
    /**
     * tvRec shows values with product code 02 and tvBelly shows values with product code 01, each
     * as the number followed by μV.
     */
    private TextView tvBelly;

    /*
    当前正在操作的设备列表
     */
    public static List<DeviceBean> deviceIdList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pelvic_floor_assessment);

        // The list is static, so it is cleared before copying the devices chosen on
        // SelectionDeviceElectric0Activity, or on SelectionDeviceElectric1Activity when
        // ModuleSelectionElectric1Activity sends showType 1. Without the clear, entries left by an
        // earlier instance would pile up.
        deviceIdList.clear();
        deviceIdList.addAll(getIntent().getIntExtra("showType", 0) == 1 ? ModuleSelectionElectric1Activity.deviceIdList : SelectionDeviceElectric0Activity.deviceIdList);

        // This registration is paired with the unregister in onDestroy, and the events it receives
        // are handled by onMessageEvent.
        EventBus.getDefault().register(this);

    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);

        // The click and event handlers write to these fields, so they rely on this method having
        // bound them.
        pelvicFloorWaves = findViewById(R.id.pelvic_floor_waves);/*肌电波形图*/
        bellyWaves = findViewById(R.id.belly_waves);/*磁感应波形图*/
        rootLayout = findViewById(R.id.activity_main_rootLayout);

        tvStart = findViewById(R.id.tv_start);
        tvPause = findViewById(R.id.tv_pause);
        tvStop = findViewById(R.id.tv_stop);

        tvRec = findViewById(R.id.tv_rec);
        tvBelly = findViewById(R.id.tv_belly);

        tvStart.setOnClickListener(this);
        tvPause.setOnClickListener(this);
        tvStop.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, EventBus would keep a reference to the destroyed activity and keep calling
        // onMessageEvent on it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN mode delivers on the UI thread, which the setText and drawNextPoint calls below need.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SerialDataEvent serialDataEvent) {

        try {
            // Data shorter than 15 characters is dropped without parsing. A value is shown only
            // when the device type code is S and the function code is 2; product code 01 feeds the
            // belly display and 02 feeds the pelvic floor display.
            if (serialDataEvent.getData().length() >= 15) {
                InstructParsBean parsBean = new InstructParsBean(serialDataEvent.getData());

                if (parsBean.getDeviceTypeCode() != null && parsBean.getDeviceTypeCode().equals("S")) {

                    if (parsBean.getProductCode() != null && parsBean.getProductCode().equals("01")) {
                        if (parsBean.getFuncIns() != null && parsBean.getFuncIns().equals("2")) {
                            if (parsBean.getAttrIns() != null) {
                                // A non-numeric attribute makes Float.valueOf throw
                                // NumberFormatException, which the catch below prints, so that
                                // reading is skipped. For an attribute of "12.5" the label reads "
                                // 12.5μV".
                                float rec = Float.valueOf(parsBean.getAttrIns());
                                Log.d("PelvicFloor", "接收数值：" + rec);
                                tvBelly.setText(" " + rec + "μV");
                                drawChange2(rec);
                            }
                        }

                    } else if (parsBean.getProductCode() != null && parsBean.getProductCode().equals("02")) {
                        if (parsBean.getFuncIns() != null && parsBean.getFuncIns().equals("2")) {
                            if (parsBean.getAttrIns() != null) {
                                float rec = Float.valueOf(parsBean.getAttrIns());
                                Log.d("PelvicFloor", "接收数值：" + rec);
                                tvRec.setText(" " + rec + "μV");
                                drawChange(rec);
                            }
                        }

                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * drawChange feeds the pelvic floor wave view and drawChange2 feeds the belly wave view; the
     * event handler picks one by product code.
     */
    private void drawChange(float ecg) {
        pelvicFloorWaves.drawNextPoint(ecg);
    }

    private void drawChange2(float ecg) {
        bellyWaves.drawNextPoint(ecg);
    }


    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Start sends one chain: a C command with flags 1,1 for each device in list order, then an
        // S command with flags 0,1 for each device. Only lists of one, two or three devices send
        // anything; for any other size no command is queued, though the wave views still start
        // refreshing. The device type must be an integer string for Integer.valueOf and the %02d
        // padding.
        if (id == R.id.tv_start) {
            if (deviceIdList.size() == 1) {

                //间接磁开启
                String instruct = "C:" + String.format("%02d", Integer.valueOf(deviceIdList.get(0).getDeviceType())) + "," + deviceIdList.get(0).getDeviceId() + ",1,1 0D";
                // Each command is a prefix, the device type zero-padded to two digits, the device
                // ID, two flags, then " 0D". For example, type 3 with ID "A1" gives "C:03,A1,1,1
                // 0D".
                String instruct2 = "S:" + String.format("%02d", Integer.valueOf(deviceIdList.get(0).getDeviceType())) + "," + deviceIdList.get(0).getDeviceId() + ",0,1 0D";
                OneTimeWorkRequest orw = getWorkRequest(instruct);
                OneTimeWorkRequest orw2 = getWorkRequest(instruct2);
                WorkManager workManager = WorkManager.getInstance(PelvicFloorAssessmentActivity.this);
                // then() makes each request wait for the one before it to succeed, so the commands
                // reach MsgWork one at a time in this order, and a failure fails every request
                // after it.
                workManager.beginWith(orw).then(orw2).enqueue();
                // Only the C requests pass true, so a failed S request is neither logged nor
                // shown.
                changeListen(workManager, orw.getId(), true);
                changeListen(workManager, orw2.getId(), false);

            } else if (deviceIdList.size() == 2) {
                //间接磁开启
                String instruct = "C:" + String.format("%02d", Integer.valueOf(deviceIdList.get(0).getDeviceType())) + "," + deviceIdList.get(0).getDeviceId() + ",1,1 0D";
                // With two devices the order is C for device 0, C for device 1, then S for device
                // 0 and S for device 1; three devices follow the same pattern with six requests.
                String instruct2 = "C:" + String.format("%02d", Integer.valueOf(deviceIdList.get(1).getDeviceType())) + "," + deviceIdList.get(1).getDeviceId() + ",1,1 0D";
                String instruct3 = "S:" + String.format("%02d", Integer.valueOf(deviceIdList.get(0).getDeviceType())) + "," + deviceIdList.get(0).getDeviceId() + ",0,1 0D";
                String instruct4 = "S:" + String.format("%02d", Integer.valueOf(deviceIdList.get(1).getDeviceType())) + "," + deviceIdList.get(1).getDeviceId() + ",0,1 0D";
                OneTimeWorkRequest orw = getWorkRequest(instruct);
                OneTimeWorkRequest orw2 = getWorkRequest(instruct2);
                OneTimeWorkRequest orw3 = getWorkRequest(instruct3);
                OneTimeWorkRequest orw4 = getWorkRequest(instruct4);
                WorkManager workManager = WorkManager.getInstance(PelvicFloorAssessmentActivity.this);
                workManager.beginWith(orw).then(orw2).then(orw3).then(orw4).enqueue();
                changeListen(workManager, orw.getId(), true);
                changeListen(workManager, orw2.getId(), true);
                changeListen(workManager, orw3.getId(), false);
                changeListen(workManager, orw4.getId(), false);

            } else if (deviceIdList.size() == 3) {
                //间接磁开启
                String instruct = "C:" + String.format("%02d", Integer.valueOf(deviceIdList.get(0).getDeviceType())) + "," + deviceIdList.get(0).getDeviceId() + ",1,1 0D";
                String instruct2 = "C:" + String.format("%02d", Integer.valueOf(deviceIdList.get(1).getDeviceType())) + "," + deviceIdList.get(1).getDeviceId() + ",1,1 0D";
                String instruct3 = "C:" + String.format("%02d", Integer.valueOf(deviceIdList.get(2).getDeviceType())) + "," + deviceIdList.get(2).getDeviceId() + ",1,1 0D";
                String instruct4 = "S:" + String.format("%02d", Integer.valueOf(deviceIdList.get(0).getDeviceType())) + "," + deviceIdList.get(0).getDeviceId() + ",0,1 0D";
                String instruct5 = "S:" + String.format("%02d", Integer.valueOf(deviceIdList.get(1).getDeviceType())) + "," + deviceIdList.get(1).getDeviceId() + ",0,1 0D";
                String instruct6 = "S:" + String.format("%02d", Integer.valueOf(deviceIdList.get(2).getDeviceType())) + "," + deviceIdList.get(2).getDeviceId() + ",0,1 0D";
                OneTimeWorkRequest orw = getWorkRequest(instruct);
                OneTimeWorkRequest orw2 = getWorkRequest(instruct2);
                OneTimeWorkRequest orw3 = getWorkRequest(instruct3);
                OneTimeWorkRequest orw4 = getWorkRequest(instruct4);
                OneTimeWorkRequest orw5 = getWorkRequest(instruct5);
                OneTimeWorkRequest orw6 = getWorkRequest(instruct6);
                WorkManager workManager = WorkManager.getInstance(PelvicFloorAssessmentActivity.this);
                workManager.beginWith(orw).then(orw2).then(orw3).then(orw4).then(orw5).then(orw6).enqueue();
                changeListen(workManager, orw.getId(), true);
                changeListen(workManager, orw2.getId(), true);
                changeListen(workManager, orw3.getId(), true);
                changeListen(workManager, orw4.getId(), false);
                changeListen(workManager, orw5.getId(), false);
                changeListen(workManager, orw6.getId(), false);

            }

            // Refreshing starts as soon as the chain is queued, without waiting for any request to
            // succeed.
            pelvicFloorWaves.startRefresh();
            bellyWaves.startRefresh();

        } else if (id == R.id.tv_stop) {
            // Stop sends one S command with flags 0,0 per device; for type 3 and ID A1 it is
            // "S:03,A1,0,0 0D". A single device goes through sendMsg, while two or three devices
            // are chained, and every stop request reports its failure output.
            if (deviceIdList.size() == 1) {
                String instruct = "S:" + String.format("%02d", Integer.valueOf(deviceIdList.get(0).getDeviceType())) + "," + deviceIdList.get(0).getDeviceId() + ",0,0 0D";
                sendMsg(instruct);
            } else if (deviceIdList.size() == 2) {
                String instruct1 = "S:" + String.format("%02d", Integer.valueOf(deviceIdList.get(0).getDeviceType())) + "," + deviceIdList.get(0).getDeviceId() + ",0,0 0D";
                String instruct2 = "S:" + String.format("%02d", Integer.valueOf(deviceIdList.get(1).getDeviceType())) + "," + deviceIdList.get(1).getDeviceId() + ",0,0 0D";
                OneTimeWorkRequest orw1 = getWorkRequest(instruct1);
                OneTimeWorkRequest orw2 = getWorkRequest(instruct2);
                WorkManager workManager = WorkManager.getInstance(PelvicFloorAssessmentActivity.this);
                workManager.beginWith(orw1).then(orw2).enqueue();
                changeListen(workManager, orw1.getId(), true);
                changeListen(workManager, orw2.getId(), true);
            } else if (deviceIdList.size() == 3) {
                String instruct1 = "S:" + String.format("%02d", Integer.valueOf(deviceIdList.get(0).getDeviceType())) + "," + deviceIdList.get(0).getDeviceId() + ",0,0 0D";
                String instruct2 = "S:" + String.format("%02d", Integer.valueOf(deviceIdList.get(1).getDeviceType())) + "," + deviceIdList.get(1).getDeviceId() + ",0,0 0D";
                String instruct3 = "S:" + String.format("%02d", Integer.valueOf(deviceIdList.get(2).getDeviceType())) + "," + deviceIdList.get(2).getDeviceId() + ",0,0 0D";
                OneTimeWorkRequest orw1 = getWorkRequest(instruct1);
                OneTimeWorkRequest orw2 = getWorkRequest(instruct2);
                OneTimeWorkRequest orw3 = getWorkRequest(instruct3);
                WorkManager workManager = WorkManager.getInstance(PelvicFloorAssessmentActivity.this);
                workManager.beginWith(orw1).then(orw2).then(orw3).enqueue();
                changeListen(workManager, orw1.getId(), true);
                changeListen(workManager, orw2.getId(), true);
                changeListen(workManager, orw3.getId(), true);
            }

            // As with start, refreshing stops right away, whatever the outcome of the queued
            // requests.
            pelvicFloorWaves.stopRefresh();
            bellyWaves.stopRefresh();

        }
    }

    /**
     * Builds the same request that getWorkRequest does, queues it alone and watches it with
     * failure reporting on.
     */
    private void sendMsg(String instruct) {

        // changeListen reads the result back from the output key outputData.
        Data inputData = new Data.Builder().putString("inputData", instruct).build();
        OneTimeWorkRequest orw = new OneTimeWorkRequest.Builder(MsgWork.class).addTag("newPelvicFloorPadMsg").setInputData(inputData).build();
        WorkManager workManager = WorkManager.getInstance(PelvicFloorAssessmentActivity.this);
        workManager.beginWith(orw).enqueue();
        changeListen(workManager, orw.getId(), true);

    }

    /**
     * Observes one request's WorkInfo with this activity as lifecycle owner, so the observer runs
     * only while the activity is active and is removed when the activity is destroyed. On success
     * the output is logged and parsed, and the S reply branches for product codes 01 and 02 do
     * nothing beyond that log. On failure the output is shown through MyApp.ShowMsg only when flag
     * is true.
     */
    private void changeListen(WorkManager workManager, UUID uuid, boolean flag) {
        workManager.getWorkInfoByIdLiveData(uuid).observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                // Other states, such as ENQUEUED or RUNNING, fall through with no effect;
                // onChanged is called again on the next state change.
                if (workInfo != null && workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                    String outputData = workInfo.getOutputData().getString("outputData");
                    if (outputData != null) {
                        Log.d("MsgWork", "" + outputData);
                        InstructParsBean parsBean = new InstructParsBean(outputData);

                        if (parsBean.getDeviceTypeCode() != null && parsBean.getDeviceTypeCode().equals("S")) {
                            //回答
                            if (parsBean.getProductCode() != null && parsBean.getProductCode().equals("02")) {
                                if (parsBean.getFuncIns().equals("0") && parsBean.getAttrIns().equals("1")) {//启动
                                    //回答：启动
                                } else if (parsBean.getFuncIns().equals("0") && parsBean.getAttrIns().equals("0")) {//停止
                                    //回答：停止
                                }
                            } else if (parsBean.getProductCode() != null && parsBean.getProductCode().equals("01")) {
                                if (parsBean.getFuncIns().equals("0") && parsBean.getAttrIns().equals("1")) {//启动
                                    //回答：启动
                                } else if (parsBean.getFuncIns().equals("0") && parsBean.getAttrIns().equals("0")) {//停止
                                    //回答：停止
                                }
                            }
                        }

                    }
                } else if (workInfo != null && workInfo.getState() == WorkInfo.State.FAILED) {
                    String outputData = workInfo.getOutputData().getString("outputData");
                    if (outputData != null) {
                        if (flag) {
                            Log.d("MsgWork", "" + outputData);
                            // rootLayout anchors the message, whose text is the output that
                            // MsgWork returned.
                            MyApp.ShowMsg(2, PelvicFloorAssessmentActivity.this, rootLayout, outputData);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the request without queuing it so that the caller can chain several; each one carries
     * the tag newPelvicFloorPadMsg and its command under the input key inputData.
     */
    private OneTimeWorkRequest getWorkRequest(String instruct) {
        Data inputData = new Data.Builder().putString("inputData", instruct).build();
        return new OneTimeWorkRequest.Builder(MsgWork.class).addTag("newPelvicFloorPadMsg").setInputData(inputData).build();
    }

}
