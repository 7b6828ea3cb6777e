/*
 * Shows the user chosen in UserActivityTemp, with avatar, personal fields and remaining probe
 * uses, plus a "done/total" count summed from that user's MagnetismPlanEntity rows. It then sends
 * the user to the training run screen or the treatment progress screen. Setup happens in
 * onCreateDelay, which registers with EventBus. Each UpdateCurrentUserEvent re-runs showProgress,
 * and the same event is posted when leaving by back or on destroy. The continue button reads the
 * count back from tvProgress to choose its action, and OnNext captures the screen into the static
 * mBitmap before opening device selection.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateCurrentUserEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.wiget.LinearProgressView;
import com.tarek360.instacapture.Instacapture;
import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;

import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ElectromagnetismActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static screenshot set in OnNext's capture callback; onDestroy recycles and nulls it.
     */
    public static Bitmap mBitmap;

    private RequestOptions requestOptions;
    private CircleImageView roundImageView;
    private TextView tvName;
    private TextView tvPhone;
    private TextView tvName2;
    private TextView tvSex;
    private TextView tvAge;
    private TextView tvSleep;
    private TextView tvProgress;
    private TextView tvEvaluationScore;
    private TextView tvDeliverySituation;
    private TextView tvHealthDetails;
    private TextView tvRemark;
    private TextView tvProbeLifeProgressValue;
    private LinearProgressView probeLifeProgress;
    private Button btContinue;
    private RelativeLayout activityMainRootLayout;
    private UserEntity editTempUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electromagnetism);
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        // The views are bound and the EventBus registration is made here; the registration is
        // paired with unregister in onDestroy.
        super.onCreateDelay(savedInstanceState);
        EventBus.getDefault().register(this);
        roundImageView = findViewById(R.id.iv_head);
        tvName = findViewById(R.id.tv_name);
        tvPhone = findViewById(R.id.tv_phone);
        tvName2 = findViewById(R.id.tv_name2);
        tvSex = findViewById(R.id.tv_sex);
        tvAge = findViewById(R.id.tv_age);
        tvSleep = findViewById(R.id.tv_sleep);
        tvProgress = findViewById(R.id.tv_progress);
        tvEvaluationScore = findViewById(R.id.tv_evaluation_score);
        tvDeliverySituation = findViewById(R.id.tv_delivery_situation);
        tvHealthDetails = findViewById(R.id.tv_health_details);
        tvRemark = findViewById(R.id.tv_remark);
        tvProbeLifeProgressValue = findViewById(R.id.tv_probe_life_progress_value);
        probeLifeProgress = findViewById(R.id.probe_life_progress);
        btContinue = findViewById(R.id.bt_continue);
        activityMainRootLayout=findViewById(R.id.activity_main_rootLayout);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new UpdateCurrentUserEvent());
                finish();
            }
        });
        btContinue.setOnClickListener(this);
        tvSleep.setOnClickListener(this);
        // 显示 UserActivityTemp 选中的用户
        editTempUser = UserActivityTemp.editTempUser;
        try {
            // Sex 2 picks the male avatar and any other value the female one; the text maps 1 to
            // 女, 2 to 男 and anything else to 未知.
            roundImageView.setImageResource(editTempUser.getSex() == 2 ? R.mipmap.male_avatar : R.mipmap.female_avatar);
            tvName.setText(editTempUser.getName());
            tvName2.setText(editTempUser.getName());
            tvPhone.setText(editTempUser.getPhone());
            tvSex.setText(editTempUser.getSex() == 1 ? "女" : editTempUser.getSex() == 2 ? "男" : "未知");
            tvAge.setText(String.valueOf(editTempUser.getAge()));
            tvEvaluationScore.setText(editTempUser.getEvaluationScore());
            tvDeliverySituation.setText(editTempUser.getDeliverySituation());
            tvHealthDetails.setText(editTempUser.getHealthDetails());
            tvRemark.setText(editTempUser.getRemark());
            if (editTempUser.getId() != -1) { // 非体验用户显示探头寿命
                // Remaining uses are the total minus the used count, with a null used count taken
                // as 0; for example 100 total and 30 used shows "70/100" and fills the bar 70 of
                // 100.
                int resCount = editTempUser.getProbeLifespanCountNum() - (editTempUser.getProbeLifespanUseNum() == null ? 0 : editTempUser.getProbeLifespanUseNum());
                tvProbeLifeProgressValue.setText(resCount + "/" + editTempUser.getProbeLifespanCountNum());
                probeLifeProgress.setCurrentProgressValue(resCount, editTempUser.getProbeLifespanCountNum());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showProgress();
    }

    /**
     * 汇总该用户所有训练计划的已完成次数和总次数，格式 "完成/总数"，继续训练按钮读回这段文字
     */
    private void showProgress() {
        try {
            if (editTempUser.getId() != -1) {
                int cureCount = 0;
                int treatCount = 0;
                // 每次刷新用新的 session：旧 session 会交回它已缓存的旧行
                List<MagnetismPlanEntity> magnetismPlanEntities = DBManager.getInstance(this).getReadDaoSession().getMagnetismPlanEntityDao().queryBuilder().where(MagnetismPlanEntityDao.Properties.UserId.eq(editTempUser.getId())).list();
                // Sums over every plan; for example plans at 3/10 and 0/5 give "3/15". No plans
                // gives "0/0", which the continue button treats as no plan made.
                for (MagnetismPlanEntity entity : magnetismPlanEntities) {
                    cureCount += entity.getCureCount();
                    treatCount += entity.getTreatCount();
                }
                tvProgress.setText(cureCount + "/" + treatCount);
            } else { // 体验用户不显示进度
                // onClick returns early for id -1 before parsing, so this text never reaches
                // Integer.parseInt.
                tvProgress.setText("-/-");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Other subscribers to UpdateCurrentUserEvent are notified when the screen closes, as with
        // the back button.
        EventBus.getDefault().post(new UpdateCurrentUserEvent());
        EventBus.getDefault().unregister(this);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }

    /**
     * Capture is asynchronous, and the next screen starts only in onCaptureComplete after mBitmap
     * is assigned, so the bitmap is set before that screen opens.
     */
    public void OnNext(View v){
        // 截屏作为设备选择页的模糊背景
        Instacapture.INSTANCE.capture(this, new SimpleScreenCapturingListener() {
            @Override
            public void onCaptureComplete(Bitmap bitmap) {
                mBitmap = bitmap;
                Intent intent = new Intent(ElectromagnetismActivity.this, SelectionDeviceMagnetismActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }, getWindow().getDecorView());
    }

    @Override
    public void onClick(View v) {
        // 体验用户跳过，与 UserActivityTemp 的继续训练、治疗进度相同
        if (editTempUser == null || editTempUser.getId() == -1) {
            return;
        }
        // The guard above covers both cases, so neither the training run nor the treatment
        // progress screen opens for a missing or trial user.
        switch (v.getId()) {
            case R.id.bt_continue: { // 开始训练
                // Splits the text written by showProgress. For example "3/15" opens the run
                // screen, "15/15" reports the plan as finished, and "0/0" reports no plan. Both
                // parts must parse as integers.
                String[] split = tvProgress.getText().toString().split("\\/");
                if (Integer.parseInt(split[1]) == 0) {
                    MyApp.ShowMsg(2, this, activityMainRootLayout, "您还未制定训练方案！");
                } else if (Integer.parseInt(split[0]) < Integer.parseInt(split[1])) { // 用户制定的训练方案
                    Intent intent = new Intent(this, MagnetismRunActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("type", 2);
                    startActivity(intent);
                } else { // 训练结束，请重新制定训练方案
                    MyApp.ShowMsg(2, this, activityMainRootLayout, "您定制的训练方案已结束！");
                }
            }
            break;
            case R.id.tv_sleep: { // 治疗进度
                Intent intent = new Intent(this, TreatmentProgressActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            break;
        }
    }

    /**
     * Delivered on the main thread, so showProgress can update tvProgress whichever thread posted
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateCurrentUserEvent event) {
        showProgress(); // 训练结束后刷新进度
    }
}
