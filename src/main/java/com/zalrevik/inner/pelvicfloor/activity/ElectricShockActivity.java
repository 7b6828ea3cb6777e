/*
 * Shows a read-only profile of the user held in UserActivity2.editTempUser, with remaining probe
 * uses as text and as a progress bar. Four buttons each capture the window as a bitmap, keep it in
 * the public static mBitmap and open one of four device-selection screens. The user entity and the
 * latest capture are kept in public static fields, where other screens can read them.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity2;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.wiget.LinearProgressView;
import com.tarek360.instacapture.Instacapture;
import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;

import de.hdodenhof.circleimageview.CircleImageView;

public class ElectricShockActivity extends BaseActivity2 {

    private TextView tvName, tvPhone, tvName2, tvSex, tvAge, tvEvaluationScore, tvDeliverySituation, tvHealthDetails, tvRemark, tvProbeLifeProgressValue;
    /**
     * Copied from UserActivity2.editTempUser in onCreate, so it points at the same entity and not
     * at a copy.
     */
    public static UserEntity editTempUser;
    private RequestOptions requestOptions;
    private CircleImageView roundImageView;
    /**
     * Holds the latest window capture and is replaced by each button; onDestroy recycles whatever
     * it holds at that time.
     */
    public static Bitmap mBitmap;
    private LinearProgressView probeLifeProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electri_shock);
        editTempUser = UserActivity2.editTempUser;
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        roundImageView = findViewById(R.id.iv_head);
        tvName = findViewById(R.id.tv_name);
        tvPhone = findViewById(R.id.tv_phone);
        tvName2 = findViewById(R.id.tv_name2);
        tvSex = findViewById(R.id.tv_sex);
        tvAge = findViewById(R.id.tv_age);
        tvEvaluationScore = findViewById(R.id.tv_evaluation_score);
        tvDeliverySituation = findViewById(R.id.tv_delivery_situation);
        tvHealthDetails = findViewById(R.id.tv_health_details);
        tvRemark = findViewById(R.id.tv_remark);
        tvProbeLifeProgressValue = findViewById(R.id.tv_probe_life_progress_value);
        probeLifeProgress = findViewById(R.id.probe_life_progress);

        // Any exception while filling the fields stops the remaining assignments and is only
        // logged, leaving the later views as the layout has them.
        try {
            if (editTempUser != null) {
                tvName.setText(editTempUser.getName());
                tvName2.setText(editTempUser.getName());
                tvPhone.setText(editTempUser.getPhone());
                tvSex.setText(editTempUser.getSex() == 1 ? "女" : (editTempUser.getSex() == 2 ? "男" : "未知"));
                tvAge.setText(String.valueOf(editTempUser.getAge()));
                tvEvaluationScore.setText(editTempUser.getEvaluationScore());
                tvDeliverySituation.setText(editTempUser.getDeliverySituation());
                tvHealthDetails.setText(editTempUser.getHealthDetails());
                tvRemark.setText(editTempUser.getRemark());
                // Remaining uses are the total minus the used count, with a null used count
                // treated as 0. For example, a total of 30 and 12 used gives "18/30" and a
                // progress of 18 out of 30.
                int probeCount = editTempUser.getProbeLifespanCountNum() - (editTempUser.getProbeLifespanUseNum() == null ? 0 : editTempUser.getProbeLifespanUseNum());
                tvProbeLifeProgressValue.setText(probeCount + "/" + editTempUser.getProbeLifespanCountNum());
                probeLifeProgress.setCurrentProgressValue(probeCount, editTempUser.getProbeLifespanCountNum());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void OnNext1(View view) {
        // The next screen starts only from onCaptureComplete, after mBitmap already holds the new
        // capture.
        Instacapture.INSTANCE.capture(this, new SimpleScreenCapturingListener() {
            @Override
            public void onCaptureComplete(Bitmap bitmap) {
                mBitmap = bitmap;
                Intent intent = new Intent(ElectricShockActivity.this, SelectionDeviceElectric1Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }, getWindow().getDecorView());
    }

    /**
     * Same capture-then-start sequence as OnNext1, but it opens SelectionDeviceElectric2Activity.
     */
    public void OnNext2(View view) {
        Instacapture.INSTANCE.capture(this, new SimpleScreenCapturingListener() {
            @Override
            public void onCaptureComplete(Bitmap bitmap) {
                mBitmap = bitmap;
                Intent intent = new Intent(ElectricShockActivity.this, SelectionDeviceElectric2Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }, getWindow().getDecorView());
    }

    /**
     * Same sequence, opening SelectionDeviceElectric3Activity.
     */
    public void OnNext3(View view) {
        Instacapture.INSTANCE.capture(this, new SimpleScreenCapturingListener() {
            @Override
            public void onCaptureComplete(Bitmap bitmap) {
                mBitmap = bitmap;
                Intent intent = new Intent(ElectricShockActivity.this, SelectionDeviceElectric3Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }, getWindow().getDecorView());
    }

    /**
     * Same sequence, opening SelectionDeviceElectric0Activity.
     */
    public void OnAssessment(View view) {
        Instacapture.INSTANCE.capture(this, new SimpleScreenCapturingListener() {
            @Override
            public void onCaptureComplete(Bitmap bitmap) {
                mBitmap = bitmap;
                Intent intent = new Intent(ElectricShockActivity.this, SelectionDeviceElectric0Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }, getWindow().getDecorView());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is set to null after recycling, so a later check finds nothing to recycle.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }

}
