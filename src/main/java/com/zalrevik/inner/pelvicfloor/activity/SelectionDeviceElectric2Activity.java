/*
 * Lets the user pick up to one pelvic-floor device and up to two body-part devices over a blurred
 * copy of the backdrop shared by ElectricShockActivity. onCreate sets the layout and blurs that
 * shared bitmap, and onCreateDelay binds the views and routes every tap to onClick. onClick keeps
 * each radio button and its highlight in step and enforces the limits. On "next" it fills the
 * static deviceIdList, enqueues one MsgWork job per chosen device with a text command built from
 * editTempUser's name, then opens ModuleSelectionElectricActivity and closes itself.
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
 * Every tap target is handled by the single onClick below, so the activity registers itself as the
 * listener.
 */
public class SelectionDeviceElectric2Activity extends BaseNotTitleBarActivity implements View.OnClickListener {
    // 背景
    private ImageView mRootImageView;
    private Bitmap mBitmap;
    private RelativeLayout rootLayout;
    private LinearLayout llClose;
    private Button btNext;
    private LinearLayout layoutPdc;
    private LinearLayout layoutBw;
    private LinearLayout llPd1;
    private LinearLayout llPd2;
    private LinearLayout llBw1;
    private LinearLayout llBw2;
    private LinearLayout llBw3;
    private LinearLayout llBw4;

    private RadioButton rbPd1;
    private RadioButton rbPd2;
    private ImageView ivPd1;
    private ImageView ivPd2;
    private RadioButton rbBw1;
    private RadioButton rbBw2;
    private RadioButton rbBw3;
    private RadioButton rbBw4;
    private ImageView ivBw1;
    private ImageView ivBw2;
    private ImageView ivBw3;
    private ImageView ivBw4;

    /**
     * Copied from ElectricShockActivity.editTempUser in onCreate. The "next" branch reads its name
     * for every device, so it must be non-null by then.
     */
    public static UserEntity editTempUser;
    /**
     * Static, so the list outlives this screen. The "next" branch clears and refills it on each
     * press, in a fixed order: pd1, pd2, then bw1 to bw4.
     */
    public static List<DeviceBean> deviceIdList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_device2);
        mRootImageView = findViewById(R.id.img_root_bg);
        // This is the same Bitmap object as ElectricShockActivity.mBitmap, not a copy. onDestroy
        // leaves it to that class while it still holds it.
        mBitmap = ElectricShockActivity.mBitmap;
        editTempUser = ElectricShockActivity.editTempUser;
        // When ElectricShockActivity holds no bitmap, or has already recycled it, the blur is
        // skipped and the image view keeps whatever the layout gives it.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            Bitmap compressBitmap = BlurUtils.compressBitmap(mBitmap, 8);
            // The blur gets the result of BlurUtils.compressBitmap, not mBitmap itself, with
            // radius 10. Only the blurred result is shown.
            Bitmap blurBitmap = RSGaussianBlurProcessor.getInstance(this).process(compressBitmap, 10);
            mRootImageView.setImageBitmap(blurBitmap);
        }
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        // Views are bound here rather than in onCreate, so rootLayout and the other view fields
        // stay null until onCreateDelay has run. onClick and the work observers both use
        // rootLayout.
        rootLayout = findViewById(R.id.activity_main_rootLayout);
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

        llClose.setOnClickListener(this);
        btNext.setOnClickListener(this);
        llPd1.setOnClickListener(this);
        llPd2.setOnClickListener(this);
        llBw1.setOnClickListener(this);
        llBw2.setOnClickListener(this);
        llBw3.setOnClickListener(this);
        llBw4.setOnClickListener(this);
    }

    /**
     * Puts msg under the "inputData" key, tags the request and enqueues it on its own. It then
     * watches that request's WorkInfo through LiveData tied to this activity's lifecycle, so the
     * observer stops once the activity is destroyed.
     */
    private void sendMsg(String msg) {
        Data data = new Data.Builder()
                .putString("inputData", msg)
                .build();
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(MsgWork.class)
                .addTag("newPelvicFloorPadMsg")
                .setInputData(data)
                .build();
        WorkManager workManager = WorkManager.getInstance(SelectionDeviceElectric2Activity.this);
        workManager.beginWith(oneTimeWorkRequest).enqueue();
        workManager.getWorkInfoByIdLiveData(oneTimeWorkRequest.getId()).observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                Log.d("MsgWork", String.valueOf(workInfo));
                // onChanged fires on each state change. SUCCEEDED is only logged, and states such
                // as ENQUEUED or RUNNING fall through both branches.
                if (workInfo != null && workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                    Log.d("MsgWork", "执行成功");
                } else if (workInfo != null && workInfo.getState() == WorkInfo.State.FAILED) {
                    // On failure the worker's "outputData" string, if present, is logged and shown
                    // to the user. A failure with no such string is silent.
                    Data outputData = workInfo.getOutputData();
                    String result = outputData.getString("outputData");
                    if (result != null) {
                        Log.d("MsgWork", result);
                        MyApp.ShowMsg(2, SelectionDeviceElectric2Activity.this, rootLayout, result);
                    }
                }
            }
        });
    }

    /**
     * Applies the same failure display as sendMsg to a request the caller has already enqueued and
     * identifies by its UUID.
     */
    private void changeListen(WorkManager workManager, UUID uuid) {
        workManager.getWorkInfoByIdLiveData(uuid).observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                if (workInfo != null && workInfo.getState() == WorkInfo.State.FAILED) {
                    Data outputData = workInfo.getOutputData();
                    String result = outputData.getString("outputData");
                    if (result != null) {
                        Log.d("MsgWork", result);
                        MyApp.ShowMsg(2, SelectionDeviceElectric2Activity.this, rootLayout, result);
                    }
                }
            }
        });
    }

    /**
     * Builds the same tagged MsgWork request as sendMsg but does not enqueue it. The caller must
     * enqueue it and, if wanted, pass its id to changeListen.
     */
    private OneTimeWorkRequest getWorkRequest(String msg) {
        Data data = new Data.Builder()
                .putString("inputData", msg)
                .build();
        return new OneTimeWorkRequest.Builder(MsgWork.class)
                .addTag("newPelvicFloorPadMsg")
                .setInputData(data)
                .build();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null and isRecycled checks keep a second recycle from throwing. While
        // ElectricShockActivity.mBitmap still holds the bitmap, it is left to that screen's
        // onDestroy, so a reopened or recreated screen can blur it again.
        if (mBitmap != null && mBitmap != ElectricShockActivity.mBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_close:   // 返回按钮
                finish();
                break;
            case R.id.ll_pd1:     // 盆底肌电1
                // The two pelvic-floor entries exclude each other. Tapping one while the other is
                // checked shows a message and returns unchanged, so switching needs an uncheck
                // first. Otherwise the tap toggles the radio button and its highlight together.
                if (rbPd2.isChecked()) {
                    MyApp.ShowMsg(0, this, rootLayout, "一次只能选一个盆底设备");
                    return;
                } else {
                    if (rbPd1.isChecked()) {
                        rbPd1.setChecked(false);
                        ivPd1.setBackgroundResource(R.drawable.shape_board_bt_00000000);
                    } else {
                        rbPd1.setChecked(true);
                        ivPd1.setBackgroundResource(R.drawable.shape_board_bt_0ed57d);
                    }
                }
                break;
            case R.id.ll_pd2:    // 盆底肌电 2
                if (rbPd1.isChecked()) {
                    MyApp.ShowMsg(0, this, rootLayout, "一次只能选1个盆底设备");
                    return;
                } else {
                    if (rbPd2.isChecked()) {
                        rbPd2.setChecked(false);
                        ivPd2.setBackgroundResource(R.drawable.shape_board_bt_00000000);
                    } else {
                        rbPd2.setChecked(true);
                        ivPd2.setBackgroundResource(R.drawable.shape_board_bt_0ed57d);
                    }
                }
                break;
            case R.id.ll_bw1:    // 部位设备1
                // Counts how many of the other three body-part entries are checked. With bw2 and
                // bw3 checked, i is 2, so the message shows and bw1 stays as it is. With only bw2
                // checked, i is 1, so bw1 toggles. At most two of the four can therefore be
                // checked through these taps.
                int i = 0;
                if (rbBw2.isChecked()) {
                    i++;
                }
                if (rbBw3.isChecked()) {
                    i++;
                }
                if (rbBw4.isChecked()) {
                    i++;
                }
                if (i >= 2) {
                    MyApp.ShowMsg(0, this, rootLayout, "一次只能选2个部位设备");
                    return;
                } else {
                    if (rbBw1.isChecked()) {
                        rbBw1.setChecked(false);
                        ivBw1.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                    } else {
                        rbBw1.setChecked(true);
                        ivBw1.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                    }
                }
                break;
            case R.id.ll_bw2:   // 部位设备2
                // Same rule as bw1, counting bw1, bw3 and bw4.
                int j = 0;
                if (rbBw1.isChecked()) {
                    j++;
                }
                if (rbBw3.isChecked()) {
                    j++;
                }
                if (rbBw4.isChecked()) {
                    j++;
                }
                if (j >= 2) {
                    MyApp.ShowMsg(0, this, rootLayout, "一次只能选2个部位设备");
                    return;
                } else {
                    if (rbBw2.isChecked()) {
                        rbBw2.setChecked(false);
                        ivBw2.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                    } else {
                        rbBw2.setChecked(true);
                        ivBw2.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                    }
                }
                break;
            case R.id.ll_bw3:   // 部位设备3
                // Same rule as bw1, counting bw1, bw2 and bw4.
                int k = 0;
                if (rbBw1.isChecked()) {
                    k++;
                }
                if (rbBw2.isChecked()) {
                    k++;
                }
                if (rbBw4.isChecked()) {
                    k++;
                }
                if (k >= 2) {
                    MyApp.ShowMsg(0, this, rootLayout, "一次只能选2个部位设备");
                    return;
                } else {
                    if (rbBw3.isChecked()) {
                        rbBw3.setChecked(false);
                        ivBw3.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                    } else {
                        rbBw3.setChecked(true);
                        ivBw3.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                    }
                }
                break;
            case R.id.ll_bw4:   // 设备4
                // Same rule as bw1, counting bw1, bw2 and bw3.
                int l = 0;
                if (rbBw1.isChecked()) {
                    l++;
                }
                if (rbBw2.isChecked()) {
                    l++;
                }
                if (rbBw3.isChecked()) {
                    l++;
                }
                if (l >= 2) {
                    MyApp.ShowMsg(0, this, rootLayout, "一次只能选2个部位设备");
                    return;
                } else {
                    if (rbBw4.isChecked()) {
                        rbBw4.setChecked(false);
                        ivBw4.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                    } else {
                        rbBw4.setChecked(true);
                        ivBw4.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                    }
                }
                break;
            case R.id.bt_next:       // 下一步按钮
                // Clearing first keeps a repeated press, such as one after the empty-selection
                // return, from adding duplicate entries.
                deviceIdList.clear();
                if (rbPd1.isChecked()) {
                    // Pelvic-floor devices get type 2 and body-part devices type 1. Each id comes
                    // from NDCacheToolKit's stored value for that slot.
                    DeviceBean device = new DeviceBean(NDCacheToolKit.getInstance(this).getPd1DeviceId(), 2);
                    deviceIdList.add(device);
                }
                if (rbPd2.isChecked()) {
                    DeviceBean device = new DeviceBean(NDCacheToolKit.getInstance(this).getPd2DeviceId(), 2);
                    deviceIdList.add(device);
                }
                if (rbBw1.isChecked()) {
                    DeviceBean device = new DeviceBean(NDCacheToolKit.getInstance(this).getBw1DeviceId(), 1);
                    deviceIdList.add(device);
                }
                if (rbBw2.isChecked()) {
                    DeviceBean device = new DeviceBean(NDCacheToolKit.getInstance(this).getBw2DeviceId(), 1);
                    deviceIdList.add(device);
                }
                if (rbBw3.isChecked()) {
                    DeviceBean device = new DeviceBean(NDCacheToolKit.getInstance(this).getBw3DeviceId(), 1);
                    deviceIdList.add(device);
                }
                if (rbBw4.isChecked()) {
                    DeviceBean device = new DeviceBean(NDCacheToolKit.getInstance(this).getBw4DeviceId(), 1);
                    deviceIdList.add(device);
                }
                // With nothing checked, the message shows and the screen stays open, with no jobs
                // sent.
                if (deviceIdList.size() == 0) {
                    MyApp.ShowMsg(0, this, rootLayout, "先要选设备");
                    return;
                }
                // Builds one command per device: "C:", the type as two digits, the device id, the
                // fixed field 12, the user name, then a space and "0D". Example: type 1, id ABC,
                // name u1 gives "C:01,ABC,12,u1 0D".
                for (DeviceBean bean : deviceIdList) {
                    String userName = editTempUser.getName();
                    String msg = "C:";
                    msg += String.format("%02d", bean.getDeviceType());
                    msg += ",";
                    msg += bean.getDeviceId();
                    msg +=",12";
                    msg +=",";
                    msg += userName;
                    msg += " ";
                    msg += "0D";
                    // Each device gets its own independently enqueued request. They are not
                    // chained, so nothing here orders one device's job after another's.
                    sendMsg(msg);
                }
                Intent intent = new Intent(this, ModuleSelectionElectricActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The next screen gets showType 2. The selected devices reach it only through the
                // static deviceIdList.
                intent.putExtra("showType", 2);
                startActivity(intent);
                // Finishing right after enqueuing runs onDestroy. The lifecycle-bound observers
                // from sendMsg then stop, while the enqueued work itself remains with WorkManager.
                finish();
                break;
        }
    }
}
