/*
 * Lets the user choose devices before module selection: at most one pd device and at most two bw
 * devices. onCreate binds every row and registers this activity as the one click listener, and
 * onClick toggles each row's RadioButton together with its image border, refusing any choice that
 * breaks a limit. On Next, the cached IDs of the checked devices go into the static deviceIdList
 * and ModuleSelectionMagnetismActivity is started. The background is a blurred copy of the bitmap
 * held in ElectromagnetismActivity's static field, which onDestroy recycles.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity;
import com.zalrevik.inner.pelvicfloor.utils.BlurUtils;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;

import java.util.ArrayList;
import java.util.List;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

/**
 * Each selectable device has three views (a row layout, a RadioButton and an ImageView). Only the
 * row gets the click listener, and onClick keeps the other two in step.
 */
public class SelectionDeviceMagnetismActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rootLayout;

    private ImageView mRootImageView;
    /**
     * Same Bitmap object as ElectromagnetismActivity.mBitmap, not a copy, so recycling it here
     * also leaves that static field pointing at a recycled bitmap.
     */
    private Bitmap mBitmap;
    private Button btNext;
    private LinearLayout llClose;
    private LinearLayout llPd1;
    private LinearLayout llPd2;
    private LinearLayout llBw1;
    private LinearLayout llBw2;
    private LinearLayout llBw3;
    private LinearLayout llBw4;
    private RadioButton rbPd1;
    private RadioButton rbPd2;
    private RadioButton rbBw1;
    private RadioButton rbBw2;
    private RadioButton rbBw3;
    private RadioButton rbBw4;
    private ImageView ivPd1;
    private ImageView ivPd2;
    private ImageView ivBw1;
    private ImageView ivBw2;
    private ImageView ivBw3;
    private ImageView ivBw4;
    /**
     * Static, so it outlives this activity and keeps the last selection until the next press of
     * Next clears and refills it.
     */
    public static List<String> deviceIdList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_device);
        // Read before the null and isRecycled checks below, because an earlier instance of this
        // screen may already have recycled it in onDestroy.
        mBitmap = ElectromagnetismActivity.mBitmap;
        rootLayout = findViewById(R.id.activity_main_rootLayout);
        mRootImageView = findViewById(R.id.img_root_bg);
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
        llClose.setOnClickListener(this);
        btNext.setOnClickListener(this);
        llPd1.setOnClickListener(this);
        llPd2.setOnClickListener(this);
        llBw1.setOnClickListener(this);
        llBw2.setOnClickListener(this);
        llBw3.setOnClickListener(this);
        llBw4.setOnClickListener(this);

        // With no usable bitmap the blurred background is skipped and the layout's own background
        // stays.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            // The bitmap is compressed before blurring, and the blurred result rather than the
            // original is shown.
            Bitmap compressBitmap = BlurUtils.compressBitmap(mBitmap, 8);
            //高斯模糊
            Bitmap gaussianBlur = RSGaussianBlurProcessor.getInstance(this).process(compressBitmap, 10);

            mRootImageView.setImageBitmap(gaussianBlur);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the shared bitmap's pixels when this screen closes. The check makes a second
        // recycle, or a null left by another path, harmless.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        // Only requests a collection. The runtime may ignore it.
        System.gc();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_next:
                // Rebuilt from scratch on each press, so IDs from an earlier visit or press never
                // pile up.
                deviceIdList.clear();
                // Order in the list is fixed: the pd ID first, then bw1 to bw4. Because of the
                // limits below, the list holds at most three IDs, for example pd1, bw2 and bw4.
                if(rbPd1.isChecked())
                    deviceIdList.add(NDCacheToolKit.getInstance(this).getPd1DeviceId());
                if(rbPd2.isChecked())
                    deviceIdList.add(NDCacheToolKit.getInstance(this).getPd2DeviceId());
                if(rbBw1.isChecked())
                    deviceIdList.add(NDCacheToolKit.getInstance(this).getBw1DeviceId());
                if(rbBw2.isChecked())
                    deviceIdList.add(NDCacheToolKit.getInstance(this).getBw2DeviceId());
                if(rbBw3.isChecked())
                    deviceIdList.add(NDCacheToolKit.getInstance(this).getBw3DeviceId());
                if(rbBw4.isChecked())
                    deviceIdList.add(NDCacheToolKit.getInstance(this).getBw4DeviceId());

                // With nothing checked, a message is shown and the screen stays open with the list
                // left empty.
                if(deviceIdList.size()==0){
                    MyApp.ShowMsg(0,this,rootLayout,"先要选设备");
                    return;
                }
                Intent intent = new Intent(this, ModuleSelectionMagnetismActivity.class);
                // The new activity is started before finish(), so this screen is removed from the
                // back stack once the next one is launched.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            // Closing discards the current selection without touching deviceIdList.
            case R.id.ll_close:
                finish();
                break;
            case R.id.ll_pd1:
                // pd1 and pd2 are mutually exclusive. Clicking either row is refused while the
                // other is checked, so both can never be checked through these handlers. To
                // switch, the user must first uncheck the current one.
                if(rbPd2.isChecked()){
                    MyApp.ShowMsg(0,this,rootLayout,"一次只能选一个盆底设备");
                    return;
                }
                // Toggle: the RadioButton state and the image border change together. The border
                // drawable is the only visible cue set here, so keep both calls paired.
                if(rbPd1.isChecked()){
                    rbPd1.setChecked(false);
                    ivPd1.setBackgroundResource(R.drawable.shape_board_bt_00000000);
                }else{
                    rbPd1.setChecked(true);
                    ivPd1.setBackgroundResource(R.drawable.shape_board_bt_0ed57d);
                }
                break;
            case R.id.ll_pd2:
                // Mirror of the pd1 case with the roles swapped.
                if(rbPd1.isChecked()){
                    MyApp.ShowMsg(0,this,rootLayout,"一次只能选1个盆底设备");
                    return;
                }
                if(rbPd2.isChecked()){
                    rbPd2.setChecked(false);
                    ivPd2.setBackgroundResource(R.drawable.shape_board_bt_00000000);
                }else{
                    rbPd2.setChecked(true);
                    ivPd2.setBackgroundResource(R.drawable.shape_board_bt_0ed57d);
                }
                break;

            case R.id.ll_bw1:
                {
                    // At most two bw devices may be checked. The count covers only the other three
                    // boxes, so unchecking this one is never refused: if this box is checked, at
                    // most one other box can be. Example: bw2 and bw3 checked gives
                    // checkedOthers=2, so checking bw1 is refused.
                    int checkedOthers=0;
                    if(rbBw2.isChecked())
                        checkedOthers++;
                    if(rbBw3.isChecked())
                        checkedOthers++;
                    if(rbBw4.isChecked())
                        checkedOthers++;
                    if(checkedOthers>=2){
                        MyApp.ShowMsg(0, this, rootLayout,"一次只能选2个部位设备");
                        return;
                    }
                }
                // Reached only when the limit check passed. Unchecking always gets here because at
                // most one other bw box can be checked at that point.
                if(rbBw1.isChecked()){
                    rbBw1.setChecked(false);
                    ivBw1.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                }else{
                    rbBw1.setChecked(true);
                    ivBw1.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                }
                break;
            // Same two-device limit as bw1, but the count covers bw1, bw3 and bw4. For example,
            // with bw1 and bw4 checked, checkedOthers is 2 and checking bw2 is refused.
            case R.id.ll_bw2:
                {
                    int checkedOthers=0;
                    if(rbBw1.isChecked())
                        checkedOthers++;
                    if(rbBw3.isChecked())
                        checkedOthers++;
                    if(rbBw4.isChecked())
                        checkedOthers++;
                    if(checkedOthers>=2){
                        MyApp.ShowMsg(0, this, rootLayout,"一次只能选2个部位设备");
                        return;
                    }
                }
                if(rbBw2.isChecked()){
                    rbBw2.setChecked(false);
                    ivBw2.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                }else{
                    rbBw2.setChecked(true);
                    ivBw2.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                }
                break;
            // Same rule for bw3, counting bw1, bw2 and bw4.
            case R.id.ll_bw3:
                {
                    int checkedOthers=0;
                    if(rbBw1.isChecked())
                        checkedOthers++;
                    if(rbBw2.isChecked())
                        checkedOthers++;
                    if(rbBw4.isChecked())
                        checkedOthers++;
                    if(checkedOthers>=2){
                        MyApp.ShowMsg(0, this, rootLayout,"一次只能选2个部位设备");
                        return;
                    }
                }
                if(rbBw3.isChecked()){
                    rbBw3.setChecked(false);
                    ivBw3.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                }else{
                    rbBw3.setChecked(true);
                    ivBw3.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                }
                break;
            // Same rule for bw4, counting bw1, bw2 and bw3. Any change to the limit must be made
            // in all four cases.
            case R.id.ll_bw4:
                {
                    int checkedOthers=0;
                    if(rbBw1.isChecked())
                        checkedOthers++;
                    if(rbBw2.isChecked())
                        checkedOthers++;
                    if(rbBw3.isChecked())
                        checkedOthers++;
                    if(checkedOthers>=2){
                        MyApp.ShowMsg(0, this, rootLayout,"一次只能选2个部位设备");
                        return;
                    }
                }
                if(rbBw4.isChecked()){
                    rbBw4.setChecked(false);
                    ivBw4.setBackgroundResource(R.drawable.oval_board_bt_00000000);
                }else{
                    rbBw4.setChecked(true);
                    ivBw4.setBackgroundResource(R.drawable.oval_board_bt_0ed57d);
                }
                break;

            // Views without a listener never reach this method, so the default case only guards
            // against unexpected IDs.
            default:
                break;
        }
    }
}
