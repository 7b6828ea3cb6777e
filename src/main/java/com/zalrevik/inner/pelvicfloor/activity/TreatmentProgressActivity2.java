/*
 * Sets up the same treatment progress screen as TreatmentProgressActivity, with its layout, close
 * button and TreatmentProgressAdapter, but loads no plan data. onCreateDelay attaches the adapter
 * without calling setDatas, so this class gives the list nothing to show. The close button
 * finishes the activity.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.TreatmentProgressAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseNotTitleBarActivity;

/**
 * 订制治疗计划进度
 */
public class TreatmentProgressActivity2 extends BaseNotTitleBarActivity implements View.OnClickListener {
    private LinearLayout llClose;
    private RecyclerView rvData;
    private TreatmentProgressAdapter treatmentProgressAdapter;

    private ImageView mRootImageView;
    private RelativeLayout activityMainRootLayout;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treatment_progress);
        mRootImageView = findViewById(R.id.img_root_bg);
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);

        tvTitle = findViewById(R.id.tv_title);
        llClose = findViewById(R.id.ll_close);
        rvData = findViewById(R.id.rv_data);
        activityMainRootLayout=findViewById(R.id.activity_main_rootLayout);
        llClose.setOnClickListener(this);

        // The adapter is given this activity and attached with a vertical LinearLayoutManager.
        treatmentProgressAdapter = new TreatmentProgressAdapter(this);
        rvData.setLayoutManager(new LinearLayoutManager(this));
        rvData.setAdapter(treatmentProgressAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the close button is registered with this listener, so any other id is ignored.
        if (R.id.ll_close == viewId) {
            finish();
        }
    }
}
