/*
 * Lets the user pick devices for a session from a screen laid over a blurred copy of the bitmap
 * that ElectricShockActivity leaves in a static field. There are two toggle groups: two "pd"
 * devices, of which one at a time may be checked, and four "bw" devices, of which two at a time
 * may be checked. Tapping Next turns the checked toggles into DeviceBean entries in the static
 * deviceIdList. It builds one text command per entry from the device type, the device id and
 * editTempUser's name. The commands go to MsgWork through WorkManager, singly or as a chain in
 * list order, and then ModuleSelectionElectric1Activity opens and this screen finishes.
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

//选择设备
public class SelectionDeviceElectric1Activity extends BaseNotTitleBarActivity implements View.OnClickListener {

    /**
     * Same object as ElectricShockActivity.mBitmap at creation time; it is used only as the blur
     * source and in the recycle check in onDestroy.
     */
    private Bitmap mBitmap;
    private ImageView mRootImageView;
    private LinearLayout layoutPdc,layoutBw;
    private LinearLayout llClose, llPd1, llPd2, llBw1, llBw2, llBw3, llBw4;
    private ImageView ivPd1, ivPd2, ivBw1, ivBw2, ivBw3, ivBw4;
    private RadioButton rbPd1, rbPd2, rbBw1, rbBw2, rbBw3, rbBw4;
    private Button btNext;
    private RelativeLayout rootLayout;
    /**
     * Static, so it outlives this activity, which finishes right after filling it. It is cleared
     * and rebuilt from the radio buttons on every Next tap, in pd1, pd2, bw1..bw4 order.
     */
    public static List<DeviceBean> deviceIdList = new ArrayList<>();
    /**
     * Copied from ElectricShockActivity in onCreate; its name goes into every command built in
     * onClick, so it must be non-null before Next is tapped.
     */
    public static UserEntity editTempUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_device);

        // Both values are read from ElectricShockActivity's statics rather than from the Intent,
        // so that screen must have set them before this one starts.
        this.mBitmap = ElectricShockActivity.mBitmap;
        editTempUser = ElectricShockActivity.editTempUser;
        mRootImageView = findViewById(R.id.img_root_bg);
        // The shared bitmap may already have been recycled by ElectricShockActivity. In that case
        // the background is left without a blur.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            // The source is passed through BlurUtils.compressBitmap with 8, and that result is
            // blurred with RenderScript Gaussian radius 10; the source bitmap itself is not drawn.
            Bitmap newBitmap = BlurUtils.compressBitmap(mBitmap, 8);
            Bitmap blurBitmap = RSGaussianBlurProcessor.getInstance(this).process(newBitmap, 10);
            mRootImageView.setImageBitmap(blurBitmap);

        }
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);

        // Every field used by onClick is looked up here, before any listener is attached below, so
        // no click can reach onClick while a field is still unset.
        rootLayout = findViewById(R.id.activity_main_rootLayout);
        layoutPdc = findViewById(R.id.layout_pdc);
        layoutBw = findViewById(R.id.layout_bw);
        llClose = findViewById(R.id.ll_close);
        btNext = findViewById(R.id.bt_next);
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

        // Clicks are registered on the row layouts, not on the RadioButtons; the check state of
        // each radio is flipped by code in onClick.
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
        // While ElectricShockActivity.mBitmap still holds the bitmap, it is left to that screen's
        // onDestroy, so a reopened or recreated screen can blur it again. Only this activity's
        // field is set to null.
        if (mBitmap != null && mBitmap != ElectricShockActivity.mBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        // This only asks the runtime to collect; it does not force a collection.
        System.gc();
    }

    @Override
    public void onClick(View v) {
        // Reset in each bw case; it counts the other three bw toggles, not the one tapped.
        int bwCheckedCount;
        switch (v.getId()) {
            case R.id.ll_close:
                finish();
                break;
            case R.id.bt_next:
                // The list is static and may still hold the previous tap's entries, so it is
                // cleared before being refilled.
                deviceIdList.clear();
                // pd entries are created with device type 2 and bw entries with type 1; the ids
                // come from NDCacheToolKit. The per-row toggles allow at most one pd and two bw
                // checks, so the list ends with zero to three entries.
                if (rbPd1.isChecked()) {
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getPd1DeviceId(),2));
                }
                if (rbPd2.isChecked()) {
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getPd2DeviceId(),2));
                }
                if (rbBw1.isChecked()) {
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getBw1DeviceId(),1));
                }
                if (rbBw2.isChecked()) {
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getBw2DeviceId(),1));
                }
                if (rbBw3.isChecked()) {
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getBw3DeviceId(),1));
                }
                if (rbBw4.isChecked()) {
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getBw4DeviceId(),1));
                }

                // An empty selection shows a message and returns before any work is queued or any
                // navigation happens.
                if (deviceIdList.size() == 0) {
                    MyApp.ShowMsg(0, this, rootLayout, "先要选设备");
                    return;
                }

                if (deviceIdList.size() == 1) {
                    // Command layout is "C:" + type as two digits + "," + id + ",12," + name + "
                    // 0D". For example, a bw entry with id abc for user Ann gives "C:01,abc,12,Ann
                    // 0D". The constant 12 is formatted through %02d and is unchanged by it.
                    String msg = "C:" + String.format("%02d", deviceIdList.get(0).getDeviceType()) + "," + deviceIdList.get(0).getDeviceId() + "," + String.format("%02d", 12) + "," + editTempUser.getName() + " 0D";
                    // A single command goes through sendMsg, which also logs success; the chained
                    // cases below only watch for failure.
                    sendMsg(msg);
                } else if (deviceIdList.size() == 2) {
                    String msg = "C:" + String.format("%02d", deviceIdList.get(0).getDeviceType()) + "," + deviceIdList.get(0).getDeviceId() + "," + String.format("%02d", 12) + "," + editTempUser.getName() + " 0D";
                    String msg1 = "C:" + String.format("%02d", deviceIdList.get(1).getDeviceType()) + "," + deviceIdList.get(1).getDeviceId() + "," + String.format("%02d", 12) + "," + editTempUser.getName() + " 0D";
                    OneTimeWorkRequest workRequest = getWorkRequest(msg);
                    OneTimeWorkRequest workRequest1 = getWorkRequest(msg1);

                    WorkManager workManager = WorkManager.getInstance(this);
                    // then() starts the second request only after the first one succeeds, so the
                    // devices receive their commands one at a time, in list order.
                    workManager.beginWith(workRequest).then(workRequest1)
                            .enqueue();

                    // One observer per request, so a failure of any link in the chain can show its
                    // own message.
                    changeListen(workManager, workRequest.getId());
                    changeListen(workManager, workRequest1.getId());
                } else if (deviceIdList.size() == 3) {
                    String msg = "C:" + String.format("%02d", deviceIdList.get(0).getDeviceType()) + "," + deviceIdList.get(0).getDeviceId() + "," + String.format("%02d", 12) + "," + editTempUser.getName() + " 0D";
                    String msg1 = "C:" + String.format("%02d", deviceIdList.get(1).getDeviceType()) + "," + deviceIdList.get(1).getDeviceId() + "," + String.format("%02d", 12) + "," + editTempUser.getName() + " 0D";
                    String msg2 = "C:" + String.format("%02d", deviceIdList.get(2).getDeviceType()) + "," + deviceIdList.get(2).getDeviceId() + "," + String.format("%02d", 12) + "," + editTempUser.getName() + " 0D";
                    OneTimeWorkRequest workRequest = getWorkRequest(msg);
                    OneTimeWorkRequest workRequest1 = getWorkRequest(msg1);
                    OneTimeWorkRequest workRequest2 = getWorkRequest(msg2);

                    WorkManager workManager = WorkManager.getInstance(this);
                    // The three-entry case occurs only with one pd and two bw checked. The
                    // commands are sent pd first, then the bw entries in bw1..bw4 order.
                    workManager.beginWith(workRequest).then(workRequest1).then(workRequest2)
                            .enqueue();

                    changeListen(workManager, workRequest.getId());
                    changeListen(workManager, workRequest1.getId());
                    changeListen(workManager, workRequest2.getId());
                }

                // Navigation runs as soon as the work is enqueued, without waiting for any result.
                // Because finish() follows, the lifecycle-bound observers stop receiving updates
                // once this activity is destroyed.
                Intent intent = new Intent(SelectionDeviceElectric1Activity.this, ModuleSelectionElectric1Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("showType", 1);
                startActivity(intent);
                finish();
                break;
            case R.id.ll_pd1:
                // The two pd toggles exclude each other. Tapping one while the other is checked is
                // refused with a message, and the tapped one stays unchecked.
                if (rbPd2.isChecked()) {
                    MyApp.ShowMsg(0, this, rootLayout, "一次只能选一个盆底设备");
                    return;
                }
                // Toggles the radio and swaps the icon background between the checked and
                // unchecked shape drawables, so the icon always mirrors the radio state.
                if (rbPd1.isChecked()) {
                    rbPd1.setChecked(false);
                    ivPd1.setBackgroundResource(R.drawable.shape_board_bt_00000000);
                } else {
                    rbPd1.setChecked(true);
                    ivPd1.setBackgroundResource(R.drawable.shape_board_bt_0ed57d);
                }
                break;
            case R.id.ll_pd2:
                if (rbPd1.isChecked()) {
                    MyApp.ShowMsg(0, this, rootLayout, "一次只能选1个盆底设备");
                    return;
                }
                if (rbPd2.isChecked()) {
                    rbPd2.setChecked(false);
                    ivPd2.setBackgroundResource(R.drawable.shape_board_bt_00000000);
                } else {
                    rbPd2.setChecked(true);
                    ivPd2.setBackgroundResource(R.drawable.shape_board_bt_0ed57d);
                }
                break;
            case R.id.ll_bw1:
                // Example: bw2 and bw3 are checked. A tap on bw1 counts 2 and is refused, so bw1
                // stays unchecked. If bw1 and bw2 are checked, a tap on bw1 counts 1 and unchecks
                // bw1. A checked toggle can therefore always be cleared.
                bwCheckedCount = 0;
                if (rbBw2.isChecked()) {
                    bwCheckedCount++;
                }
                if (rbBw3.isChecked()) {
                    bwCheckedCount++;
                }
                if (rbBw4.isChecked()) {
                    bwCheckedCount++;
                }
                // The refusal comes before the toggle, so no more than two bw radios can be
                // checked through these rows.
                if (bwCheckedCount >= 2) {
                    MyApp.ShowMsg(0, this, rootLayout, "一次只能选2个部位设备");
                    return;
                }
                if (rbBw1.isChecked()) {
                    rbBw1.setChecked(false);
                    ivBw1.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                } else {
                    rbBw1.setChecked(true);
                    ivBw1.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                }
                break;
            case R.id.ll_bw2:
                // Same rule as bw1, with bw2 as the tapped toggle and bw1, bw3 and bw4 counted.
                bwCheckedCount = 0;

                if (rbBw1.isChecked()) {
                    bwCheckedCount++;
                }
                if (rbBw3.isChecked()) {
                    bwCheckedCount++;
                }
                if (rbBw4.isChecked()) {
                    bwCheckedCount++;
                }
                if (bwCheckedCount >= 2) {
                    MyApp.ShowMsg(0, this, rootLayout, "一次只能选2个部位设备");
                    return;
                }
                if (rbBw2.isChecked()) {
                    rbBw2.setChecked(false);
                    ivBw2.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                } else {
                    rbBw2.setChecked(true);
                    ivBw2.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                }
                break;
            case R.id.ll_bw3:
                // Same rule as bw1, with bw3 as the tapped toggle and bw1, bw2 and bw4 counted.
                bwCheckedCount = 0;

                if (rbBw1.isChecked()) {
                    bwCheckedCount++;
                }
                if (rbBw2.isChecked()) {
                    bwCheckedCount++;
                }
                if (rbBw4.isChecked()) {
                    bwCheckedCount++;
                }
                if (bwCheckedCount >= 2) {
                    MyApp.ShowMsg(0, this, rootLayout, "一次只能选2个部位设备");
                    return;
                }
                if (rbBw3.isChecked()) {
                    rbBw3.setChecked(false);
                    ivBw3.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                } else {
                    rbBw3.setChecked(true);
                    ivBw3.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                }
                break;
            case R.id.ll_bw4:
                // Same rule as bw1, with bw4 as the tapped toggle and bw1, bw2 and bw3 counted.
                bwCheckedCount = 0;

                if (rbBw1.isChecked()) {
                    bwCheckedCount++;
                }
                if (rbBw2.isChecked()) {
                    bwCheckedCount++;
                }
                if (rbBw3.isChecked()) {
                    bwCheckedCount++;
                }
                if (bwCheckedCount >= 2) {
                    MyApp.ShowMsg(0, this, rootLayout, "一次只能选2个部位设备");
                    return;
                }
                if (rbBw4.isChecked()) {
                    rbBw4.setChecked(false);
                    ivBw4.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                } else {
                    rbBw4.setChecked(true);
                    ivBw4.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                }
                break;
        }

    }


    /**
     * Builds the same kind of request as getWorkRequest: a MsgWork job tagged
     * "newPelvicFloorPadMsg" with the command under "inputData". It enqueues the request alone and
     * observes it for both success and failure.
     */
    private void sendMsg(String msg) {
        final OneTimeWorkRequest workRequest = new OneTimeWorkRequest
                .Builder(MsgWork.class)
                .addTag("newPelvicFloorPadMsg")
                .setInputData(
                        new Data.Builder()
                                .putString("inputData", msg)
                                .build()
                )
                .build();

        WorkManager workManager = WorkManager.getInstance(this);
        // 启动任务
        workManager.beginWith(workRequest).enqueue();
        // The LiveData observer is tied to this activity's lifecycle. It is removed when the
        // activity is destroyed, and it receives updates only while the activity is at least
        // started.
        workManager.getWorkInfoByIdLiveData(workRequest.getId()).observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                Log.d("MsgWork", String.valueOf(workInfo));
                // Success is only logged. On failure, the worker's "outputData" string is both
                // logged and shown on screen, and a failure without that string produces no
                // message.
                if (workInfo != null && workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                    Log.d("MsgWork", "执行成功");
                } else if (workInfo != null && workInfo.getState() == WorkInfo.State.FAILED) {
                    // 获取执行失败后的返回数据
                    String outputData = workInfo.getOutputData().getString("outputData");
                    if (outputData != null) {
                        Log.d("MsgWork", outputData);
                        MyApp.ShowMsg(2, SelectionDeviceElectric1Activity.this, rootLayout, outputData);
                    }
                }
            }
        });

    }


    /**
     * Observes one request in a chain and reacts only to FAILED; other states, including success,
     * are ignored.
     */
    private void changeListen(WorkManager workManager, UUID workId) {

        workManager.getWorkInfoByIdLiveData(workId).observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                // The message comes from the failed worker's "outputData"; if the worker set none,
                // nothing is shown or logged.
                if (workInfo != null && workInfo.getState() == WorkInfo.State.FAILED) {
                    // 获取执行失败后的返回数据
                    String outputData = workInfo.getOutputData().getString("outputData");
                    if (outputData != null) {
                        Log.d("MsgWork", outputData);
                        MyApp.ShowMsg(2, SelectionDeviceElectric1Activity.this, rootLayout, outputData);
                    }
                }

            }
        });

    }

    /**
     * Builds an unqueued MsgWork request carrying msg under "inputData"; the caller decides
     * whether to chain or enqueue it.
     */
    private OneTimeWorkRequest getWorkRequest(String msg) {
        return new OneTimeWorkRequest
                .Builder(MsgWork.class)
                .addTag("newPelvicFloorPadMsg")
                .setInputData(
                        new Data.Builder()
                                .putString("inputData", msg)
                                .build()
                )
                .build();
    }
}
