/*
 * Runs a timed treatment screen with an intensity level, a list of the modules picked on the
 * module selection screen, and a chronometer that can be started, paused, resumed and stopped.
 * Four buttons move the intensity by 1 or 5 within 0..100 and mirror it to the gauge and the
 * number label. The tick listener, the start, pause and stop cases share pauseTime and isRun.
 * Pause saves the elapsed milliseconds, start moves the chronometer base back by that amount and
 * clears it, and stop resets the base and the progress bar.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.RunSelectModuleAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.utils.DateUtils;
import com.zalrevik.inner.pelvicfloor.wiget.LinearProgressView;
import com.zalrevik.inner.pelvicfloor.wiget.SportProgressView;

import java.util.ArrayList;
import java.util.List;

public class ElectricityRunActivity2 extends BaseActivity implements View.OnClickListener {

    /**
     * Intensity shown in both sportProgressView and tvIntensityValue; every button case in onClick
     * keeps it within 0..100.
     */
    private int mProgress = 0;
    private SportProgressView sportProgressView;
    private LinearProgressView treatProgress;
    private TextView tvIntensityValue;
    private TextView tvCountTime;
    private Chronometer chronometerNowTime;
    private RecyclerView rvModule;
    private RunSelectModuleAdapter selectModuleAdapter;
    private LinearLayout tvStart;
    private LinearLayout tvPause;
    private LinearLayout tvStop;
    private Button btSub5;
    private Button btSub;
    private Button btAdd;
    private Button btAdd5;
    /**
     * Static, so one list is shared by all instances; onCreate clears and refills it before
     * handing it to the adapter, so it holds only the current selection.
     */
    public static List<ModuleBean> mSelectModuleList=new ArrayList<>();
    /**
     * Used as the total in the tick listener: progress is elapsed seconds out of 180, and the
     * chronometer stops once elapsed reaches it.
     */
    private int mCountTime=180;//剩余时间秒
    //暂停时已运行的毫秒数，开始时从这里接着计时
    private long pauseTime=0;
    /**
     * True only between start and pause or stop; pause records pauseTime only while this is set,
     * so a second pause press keeps the first value.
     */
    private boolean isRun=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electricity);
        sportProgressView = findViewById(R.id.sportview);
        treatProgress = findViewById(R.id.treat_progress);
        tvIntensityValue = findViewById(R.id.tv_intensity_value);
        tvCountTime = findViewById(R.id.tv_count_time);
        chronometerNowTime = findViewById(R.id.chronometer_now_time);
        rvModule = findViewById(R.id.rv_module);
        tvStart = findViewById(R.id.tv_start);
        tvPause = findViewById(R.id.tv_pause);
        tvStop = findViewById(R.id.tv_stop);
        btSub5 = findViewById(R.id.bt_sub_5);
        btSub = findViewById(R.id.bt_sub);
        btAdd = findViewById(R.id.bt_add);
        btAdd5 = findViewById(R.id.bt_add_5);

        btSub5.setOnClickListener(this);
        btSub.setOnClickListener(this);
        btAdd5.setOnClickListener(this);
        btAdd.setOnClickListener(this);
        tvStart.setOnClickListener(this);
        tvPause.setOnClickListener(this);
        tvStop.setOnClickListener(this);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        selectModuleAdapter = new RunSelectModuleAdapter(this);
        rvModule.setLayoutManager(new LinearLayoutManager(this));
        rvModule.setAdapter(selectModuleAdapter);
        mSelectModuleList.clear();
        // The beans themselves are added, so setting 10 minutes also changes them as seen through
        // ModuleSelectionElectricActivity.selectModuleList.
        for(ModuleBean bean:ModuleSelectionElectricActivity.selectModuleList){
            bean.setMinute(10);
            mSelectModuleList.add(bean);
        }
        selectModuleAdapter.setDatas(mSelectModuleList);

        //设置时长
        tvCountTime.setText(DateUtils.s2HMS(mCountTime));

        //设置计时格式
        chronometerNowTime.setFormat("%s");
        chronometerNowTime.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Whole seconds since base; for example a base 65,000 ms before now gives 65,
                // shown as 65 of 180. After a resume the base was shifted back, so the count
                // continues from the paused value.
                long time = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
                treatProgress.setCurrentProgressValue(time, mCountTime);
                // Once 180 seconds have passed the ticks end, so the bar keeps its last value.
                if (time >= mCountTime)
                    chronometerNowTime.stop();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_add:
                // A single step is refused at the bound, while the 5-step cases clamp instead: 97
                // plus 5 gives 100, not 102.
                if (mProgress == 100)
                    return;
                mProgress++;
                sportProgressView.setProgress(mProgress);
                tvIntensityValue.setText(String.valueOf(mProgress));
                break;
            case R.id.bt_add_5:
                // For example 96 becomes 100 and 95 becomes 100 through the += 5 branch.
                if (mProgress > 95)
                    mProgress = 100;
                else
                    mProgress += 5;
                sportProgressView.setProgress(mProgress);
                tvIntensityValue.setText(String.valueOf(mProgress));
                break;
            case R.id.bt_sub:
                if (mProgress == 0)
                    return;
                --mProgress;
                sportProgressView.setProgress(mProgress);
                tvIntensityValue.setText(String.valueOf(mProgress));
                break;
            case R.id.bt_sub_5:
                // For example 3 becomes 0 and 5 becomes 0 through the -= 5 branch.
                if (mProgress < 5)
                    mProgress = 0;
                else
                    mProgress -= 5;
                sportProgressView.setProgress(mProgress);
                tvIntensityValue.setText(String.valueOf(mProgress));
                break;
            case R.id.tv_pause:
                // Elapsed milliseconds at the moment of pausing, for example 42,000; the next
                // start subtracts this from now to rebuild the base.
                if (isRun) pauseTime = SystemClock.elapsedRealtime() - chronometerNowTime.getBase();
                isRun = false;
                chronometerNowTime.stop();
                break;
            case R.id.tv_start:
                // The base is moved back by the time run before a pause, so pressing start after a
                // pause resumes the count; otherwise it counts from zero.
                chronometerNowTime.setBase(SystemClock.elapsedRealtime() - pauseTime);
                chronometerNowTime.start();
                // Cleared after use so a start after stop, or a second start, counts from zero.
                pauseTime = 0;
                isRun = true;
                break;
            case R.id.tv_stop:
                chronometerNowTime.stop();
                // A base of now makes the display read zero; the bar is then reset to 0 of 100.
                chronometerNowTime.setBase(SystemClock.elapsedRealtime());
                pauseTime = 0;
                isRun = false;
                treatProgress.setCurrentProgressValue(0, 100);
                break;
        }
    }
}
