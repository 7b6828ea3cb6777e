/*
 * Shows the training record screen. onCreate sets the layout and registers the activity with
 * MyApp, and onCreateDelay looks up the record list and the return button; clicking the return
 * button closes the activity.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseNotTitleBarActivity;

/**
 * 训练记录类
 */
public class TrainingRecordActivity extends BaseNotTitleBarActivity implements View.OnClickListener {
    private LinearLayout layoutReturn;
    private RecyclerView rvRecord;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_record);
        MyApp.addActivity(this);
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        rvRecord = findViewById(R.id.rv_record);
        layoutReturn = findViewById(R.id.layout_return);
        // The activity is the click listener, so onClick must match layout_return's id before
        // finishing.
        layoutReturn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.layout_return) {
            finish();
        }
    }
}
