/*
 * Lets the user pick stimulation devices by tapping rows: at most one of two pelvic-floor devices
 * and at most two of four back devices. It then sends each chosen device a command string through
 * WorkManager and opens the assessment screen. onCreate shows a blurred copy of the bitmap held in
 * ElectricShockActivity's static field and copies that activity's temporary user. onCreateDelay
 * looks up the views and routes every tap to onClick. The selection lives only in the RadioButton
 * check states; the next button turns it into the static deviceIdList, then sends one command
 * directly or chains two or three so they run one after another.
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
 * The tap handlers cap the selection at one pelvic-floor and two back devices, so deviceIdList
 * never holds more than three entries, which matches the size branches in onClick.
 */
public class SelectionDeviceElectric0Activity extends BaseNotTitleBarActivity
        implements View.OnClickListener {
    /**
     * Copied from ElectricShockActivity in onCreate; onClick reads getName() from it for every
     * command, so it must be non-null by the time the next button is pressed with a device
     * selected.
     */
    public static UserEntity editTempUser;//临时用户类

    private RelativeLayout rootLayout;
    private LinearLayout llClose, layoutPdc, layoutBw;
    private LinearLayout llPd1, llPd2, llBw1, llBw2, llBw3, llBw4;
    private ImageView ivPd1, ivPd2, ivBw1, ivBw2, ivBw3, ivBw4;
    private RadioButton rbPd1, rbPd2, rbBw1, rbBw2, rbBw3, rbBw4;
    private Button btNext;

    private ImageView mRootImageView;
    /**
     * Points at the same object as ElectricShockActivity.mBitmap; only a blurred copy is put on
     * screen, so this bitmap itself is left unchanged.
     */
    private Bitmap mBitmap;

    /**
     * Public and static, so it outlives this screen: it is cleared and refilled only on the next
     * button and still holds the last selection after finish().
     */
    public static List<DeviceBean> deviceIdList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_device);

        // The blur source is handed over through a static field rather than the Intent; it may be
        // null or already recycled, which the check below handles by leaving the background unset.
        mBitmap = ElectricShockActivity.mBitmap;
        editTempUser = ElectricShockActivity.editTempUser;

        mRootImageView = findViewById(R.id.img_root_bg);

        if (mBitmap != null && !mBitmap.isRecycled()) {
            // Both steps work on new bitmaps, and the original stays untouched for the recycle
            // logic in onDestroy.
            Bitmap compressed = BlurUtils.compressBitmap(mBitmap, 8);
            Bitmap blurred = RSGaussianBlurProcessor.getInstance(this)
                    .process(compressed, 10);
            mRootImageView.setImageBitmap(blurred);
        }
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        // Views are looked up here rather than in onCreate, and the click listeners are attached
        // only at the end, so onClick cannot run before every field it reads is set.
        super.onCreateDelay(savedInstanceState); //延时初始化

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

        // Only the close row, the next button and the six device rows get listeners; the
        // RadioButtons just record each row's state.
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
        // mBitmap is the same object that ElectricShockActivity.mBitmap points to. While that field
        // still holds it, it is left to ElectricShockActivity's onDestroy, so a reopened or
        // recreated screen can blur it again.
        if (mBitmap != null && mBitmap != ElectricShockActivity.mBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

        //回收bitmap
        System.gc();
    }

    @Override
    public void onClick(View view) {
        // Close finishes with no side effects; next builds and sends the commands; each device row
        // toggles its own check state and highlight after a limit check.
        switch (view.getId()) {//判断控件的ID
            case R.id.ll_close:
                this.finish();
                break;
            case R.id.bt_next:
                // Rebuilt from scratch on every press, so a second press after a failed attempt
                // does not add duplicates.
                deviceIdList.clear();
                /*
                  1为背部设备（BW）
                  2为盆底设备（PD）
                 */
                if (rbPd1.isChecked()) {
                    // Entries are added in fixed order pd1, pd2, bw1 to bw4; type 2 marks
                    // pelvic-floor devices and type 1 marks back devices, as the comment above
                    // states.
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getPd1DeviceId(), 2));
                }
                if (rbPd2.isChecked()) {
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getPd2DeviceId(), 2));
                }
                if (rbBw1.isChecked()) {
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getBw1DeviceId(), 1));
                }
                if (rbBw2.isChecked()) {
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getBw2DeviceId(), 1));
                }
                if (rbBw3.isChecked()) {
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getBw3DeviceId(), 1));
                }
                if (rbBw4.isChecked()) {
                    deviceIdList.add(new DeviceBean(NDCacheToolKit.getInstance(this).getBw4DeviceId(), 1));
                }

                // With nothing selected, a message is shown and the method returns before
                // navigation, so the screen stays open.
                if (deviceIdList.size() == 0) {
                    MyApp.ShowMsg(0, SelectionDeviceElectric0Activity.this, rootLayout, "先要选设备");
                    return;
                } else if (deviceIdList.size() == 1) {
                    // The type is padded to two digits; for example, a pelvic-floor device with id
                    // 7 and a user named Li gives "C:02,7,12,Li 0D".
                    String msg = "C:" + String.format("%02d", deviceIdList.get(0).getDeviceType()) + "," + deviceIdList.get(0)
                            .getDeviceId() + ",12,"
                            + editTempUser.getName() + " 0D";//临时用户姓名
                    // A single command goes through sendMsg, which builds, enqueues and observes
                    // its own request.
                    sendMsg(msg);
                } else if (deviceIdList.size() == 2) {
                    String msg = "C:" + String.format("%02d", deviceIdList.get(0).getDeviceType()) + "," + deviceIdList
                            .get(0)
                            .getDeviceId() + ",12,"
                            + editTempUser.getName() + " 0D";//临时用户姓名
                    String msg1 = "C:" + String.format("%02d", deviceIdList.get(1).getDeviceType()) + "," + deviceIdList
                            .get(1)
                            .getDeviceId() + ",12,"
                            + editTempUser.getName() + " 0D";//临时用户姓名
                    OneTimeWorkRequest oneTimeWorkRequest = getWorkRequest(msg);
                    OneTimeWorkRequest oneTimeWorkRequest1 = getWorkRequest(msg1);
                    WorkManager manager = WorkManager.getInstance(this);
                    // Chained work runs in order, each request starting only after the one before
                    // it succeeds; if one fails, WorkManager marks the later ones failed too.
                    manager.beginWith(oneTimeWorkRequest).then(oneTimeWorkRequest1).enqueue();//两个串行
                    // Observers are attached after enqueue; LiveData still delivers the current
                    // state to a late observer, so no transition is missed while the activity is
                    // alive.
                    changeListen(manager, oneTimeWorkRequest.getId());
                    changeListen(manager, oneTimeWorkRequest1.getId());
                } else if (deviceIdList.size() == 3) {
                    String msg = "C:" + String.format("%02d", deviceIdList.get(0).getDeviceType()) + "," + deviceIdList
                            .get(0)
                            .getDeviceId() + ",12,"
                            + editTempUser.getName() + " 0D";//临时用户姓名
                    String msg1 = "C:" + String.format("%02d", deviceIdList.get(1).getDeviceType()) + "," + deviceIdList
                            .get(1)
                            .getDeviceId() + ",12,"
                            + editTempUser.getName() + " 0D";//临时用户姓名
                    String msg2 = "C:" + String.format("%02d", deviceIdList.get(2).getDeviceType()) + "," + deviceIdList
                            .get(2)
                            .getDeviceId() + ",12,"
                            + editTempUser.getName() + " 0D";//临时用户姓名
                    OneTimeWorkRequest oneTimeWorkRequest = getWorkRequest(msg);
                    OneTimeWorkRequest oneTimeWorkRequest1 = getWorkRequest(msg1);
                    OneTimeWorkRequest oneTimeWorkRequest2 = getWorkRequest(msg2);
                    WorkManager manager = WorkManager.getInstance(this);
                    // Same as the two-device case, with a third link; the order follows
                    // deviceIdList, so the pelvic-floor command, if any, always goes first.
                    manager.beginWith(oneTimeWorkRequest).then(oneTimeWorkRequest1).then(oneTimeWorkRequest2)
                            .enqueue();//三个串行
                    changeListen(manager, oneTimeWorkRequest.getId());
                    changeListen(manager, oneTimeWorkRequest1.getId());
                    changeListen(manager, oneTimeWorkRequest2.getId());
                }

                //开始跳转
                Intent intent = new Intent(SelectionDeviceElectric0Activity.this, PelvicFloorAssessmentActivity.class);
                // Navigation happens straight after enqueueing and does not wait for the work to
                // finish.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Finishing destroys this lifecycle owner, which removes the observers attached
                // above, so a failure reported after this point may never be shown.
                finish();
                break;
            case R.id.ll_pd1:
                // Refused while the other pelvic-floor device is checked, so the user must untick
                // pd2 before choosing pd1.
                if (rbPd2.isChecked()) {
                    MyApp.ShowMsg(0, SelectionDeviceElectric0Activity.this, rootLayout, "一次只能选一个盆底设备");
                    break;
                }

                // Toggles the check state, and the image border switches between the highlighted
                // and transparent drawables to match.
                if (rbPd1.isChecked()) {
                    rbPd1.setChecked(false);
                    ivPd1.setBackgroundResource(R.drawable.shape_board_bt_00000000);
                } else {
                    rbPd1.setChecked(true);
                    ivPd1.setBackgroundResource(R.drawable.shape_board_bt_0ed57d);
                }
                break;

            case R.id.ll_pd2:
                // Mirror of the pd1 case: refused while pd1 is checked.
                if (rbPd1.isChecked()) {
                    MyApp.ShowMsg(0, SelectionDeviceElectric0Activity.this, rootLayout, "一次只能选1个盆底设备");
                    break;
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
                // Counts the other back devices that are checked; for example, with bw2 and bw3
                // checked, num is 2 and tapping bw1 is refused.
                int num = 0;
                if (rbBw2.isChecked()) num++;
                if (rbBw3.isChecked()) num++;
                if (rbBw4.isChecked()) num++;

                // The check runs before the toggle, so it also blocks unticking; that only matters
                // with two others checked, when this row is necessarily unchecked.
                if (num >= 2) {
                    MyApp.ShowMsg(0, SelectionDeviceElectric0Activity.this, rootLayout, "一次只能选2个部位设备");
                    break;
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
                // Same limit as bw1, counting bw1, bw3 and bw4.
                int num2 = 0;

                if (rbBw1.isChecked()) num2++;
                if (rbBw3.isChecked()) num2++;
                if (rbBw4.isChecked()) num2++;
                if (num2 >= 2) {
                    MyApp.ShowMsg(0, SelectionDeviceElectric0Activity.this, rootLayout, "一次只能选2个部位设备");
                    break;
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
                // Same limit, counting bw1, bw2 and bw4.
                int num3 = 0;
                if (rbBw1.isChecked()) num3++;
                if (rbBw2.isChecked()) num3++;
                if (rbBw4.isChecked()) num3++;
                if (num3 >= 2) {
                    MyApp.ShowMsg(0, SelectionDeviceElectric0Activity.this, rootLayout, "一次只能选2个部位设备");
                    break;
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
                // Same limit, counting bw1, bw2 and bw3.
                int num4 = 0;
                if (rbBw1.isChecked()) num4++;
                if (rbBw2.isChecked()) num4++;
                if (rbBw3.isChecked()) num4++;
                if (num4 >= 2) {
                    MyApp.ShowMsg(0, SelectionDeviceElectric0Activity.this, rootLayout, "一次只能选2个部位设备");
                    break;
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
     * The command is passed to MsgWork under the "inputData" key and tagged like the chained
     * requests; the observer logs every state change and reacts only once the work has finished.
     */
    private void sendMsg(String msg) {
        Data inputData = new Data.Builder()
                .putString("inputData", msg)
                .build();


        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(
                MsgWork.class)
                .addTag("newPelvicFloorPadMsg")
                .setInputData(inputData)
                .build();

        WorkManager instance = WorkManager.getInstance(SelectionDeviceElectric0Activity.this);
        instance.beginWith(oneTimeWorkRequest)
                .enqueue();

        instance.getWorkInfoByIdLiveData(oneTimeWorkRequest.getId())
                .observe(SelectionDeviceElectric0Activity.this, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        Log.d("MsgWork", String.valueOf(workInfo));
                        // isFinished() is also true for CANCELLED, which falls through both
                        // branches and is neither logged as success nor shown to the user.
                        if (workInfo != null && workInfo.getState().isFinished()) {
                            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) Log.d("MsgWork", "执行成功");
                            else if (workInfo.getState() == WorkInfo.State.FAILED) {
                                // On failure, the message MsgWork put under "outputData" is shown;
                                // a failure without that key is silent.
                                String out = workInfo.getOutputData().getString("outputData");
                                if (out != null) {
                                    Log.d("MsgWork", out);

                                    MyApp.ShowMsg(2, SelectionDeviceElectric0Activity.this, rootLayout, out);

                                }
                            }
                        }
                    }
                });
    }


    /**
     * Builds the same request as sendMsg, with the same key and tag, but does not enqueue it, so
     * the caller can chain several through beginWith/then.
     */
    private OneTimeWorkRequest getWorkRequest(String msg) {
        Data inputData = new Data.Builder()
                .putString("inputData", msg)
                .build();

        return new OneTimeWorkRequest.Builder(
                MsgWork.class)
                .addTag("newPelvicFloorPadMsg")
                .setInputData(inputData)
                .build();
    }

    /**
     * Tied to this activity's lifecycle; unlike sendMsg, it reports only failures that carry an
     * "outputData" message, and success is not logged.
     */
    private void changeListen(WorkManager manager, UUID id) {
        manager.getWorkInfoByIdLiveData(id)
                .observe(this, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        if (workInfo != null && workInfo.getState().isFinished()) {
                            if (workInfo.getState() == WorkInfo.State.FAILED) {
                                String out = workInfo.getOutputData().getString("outputData");
                                if (out != null) {
                                    Log.d("MsgWork", out);
                                    MyApp.ShowMsg(2, SelectionDeviceElectric0Activity.this, rootLayout, out);

                                }
                            }
                        }
                    }
                });
    }
}
