package com.zalrevik.inner.pelvicfloor.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity;
import com.zalrevik.inner.pelvicfloor.event.UpdateCurrentUserEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.wiget.LinearProgressView;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Profile screen. It registers on EventBus and sends UpdateCurrentUserEvent when it is left.
 */
public class ElectromagnetismActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so it outlives the instance. onDestroy recycles it and sets it to null.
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
    private DaoSession daoSession;
    private MagnetismPlanEntityDao magnetismPlanEntityDao;
    private RelativeLayout activityMainRootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electromagnetism);
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        // This registration is paired with the unregister in onDestroy. Both must stay, or the bus
        // keeps a reference to a destroyed activity.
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
                // Leaving through the back button posts the event here and again in onDestroy, so
                // it is sent twice.
                EventBus.getDefault().post(new UpdateCurrentUserEvent());
                finish();
            }
        });
        btContinue.setOnClickListener(this);
        tvSleep.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The post comes before unregister, and onDestroy runs on the main thread. With
        // ThreadMode.MAIN, this activity's own subscriber therefore still receives the event.
        EventBus.getDefault().post(new UpdateCurrentUserEvent());
        EventBus.getDefault().unregister(this);
        // Setting the field to null after recycle means a later null check does not hand out a
        // recycled bitmap.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }

    public void OnNext(View v){

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateCurrentUserEvent event) {

    }
}
