/*
 * Shows the assessment layout and registers this activity as the click listener for the start,
 * pause and stop buttons.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity;

/**
 * 盆底测评页
 */
public class PelvicFloorAssessmentActivity2 extends BaseActivity implements View.OnClickListener {
    /*
    操作按钮
     */
    private LinearLayout tvStart;
    private LinearLayout tvPause;
    private LinearLayout tvStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the same layout as PelvicFloorAssessmentActivity, but this class extends
        // BaseActivity and binds its buttons directly in onCreate.
        setContentView(R.layout.activity_pelvic_floor_assessment);

        tvStart = findViewById(R.id.tv_start);
        tvPause = findViewById(R.id.tv_pause);
        tvStop = findViewById(R.id.tv_stop);

        tvStart.setOnClickListener(this);
        tvPause.setOnClickListener(this);
        tvStop.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        v.getId();
    }

}
