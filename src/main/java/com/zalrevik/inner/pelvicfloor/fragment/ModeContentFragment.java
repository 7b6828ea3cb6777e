/*
 * Edits one stage's rate, run time, pause time, repeat count and strength through five vertical
 * seek bars and paired plus/minus buttons, and turns changes into text commands posted on EventBus
 * as SendDataEvent. onCreate pulls the stage from the arguments, onLazyInitView wires the bars and
 * copies the stage into the m-fields, and onClick and the release listeners keep those fields, the
 * labels and the bars in step. A test run starts a worker thread that reads the same fields to
 * play each cycle, with the isRun flag shared between it and the UI thread. The fragment is
 * registered on EventBus in initView and unregistered in onDestroyView.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseBackFragment;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomStageEntity;
import com.zalrevik.inner.pelvicfloor.event.SendDataEvent;
import com.zalrevik.inner.pelvicfloor.event.UpdateBaseABEvent;
import com.zalrevik.inner.pelvicfloor.event.UpdateCustomParamEvent;
import com.zalrevik.inner.pelvicfloor.service.SerialService;
import com.zalrevik.inner.pelvicfloor.utils.ArithUtils;
import com.lukelorusso.verticalseekbar.VerticalSeekBar;
import com.tarek360.instacapture.Instacapture;
import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;
import com.uzairiqbal.circulartimerview.CircularTimerListener;
import com.uzairiqbal.circulartimerview.CircularTimerView;
import com.uzairiqbal.circulartimerview.TimeFormatEnum;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.anim.DefaultNoAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implementing OnClickListener lets the single onClick below serve all fourteen clickable views
 * wired in initView.
 */
public class ModeContentFragment extends BaseBackFragment implements View.OnClickListener {

    private static final String ARG_POS = "arg_pos";
    /**
     * Taken from the arguments and handed back unchanged in UpdateCustomParamEvent.
     */
    private int mPos;
    private RelativeLayout rootLayout;
    private CircularTimerView countDownView;
    /**
     * These defaults stay unless the stage entity supplies time base A or an UpdateBaseABEvent
     * arrives. Both values go out in the save event and in the advanced-set map.
     */
    private int mTimeBaseA = 4000;
    private int mTimeBaseB = 1000;
    private VerticalSeekBar vsb1;
    private VerticalSeekBar vsb4;
    private VerticalSeekBar vsb5;
    private VerticalSeekBar vsb6;
    private VerticalSeekBar vsb7;
    private ImageView ivRateAdd;
    private ImageView ivRateSub;
    private ImageView ivRunAdd;
    private ImageView ivRunSub;
    private ImageView ivPauseAdd;
    private ImageView ivPauseSub;
    private ImageView ivCycleAdd;
    private ImageView ivCycleSub;
    private ImageView ivStrengthAdd;
    private ImageView ivStrengthSub;
    private LinearLayout llTestRun;
    private LinearLayout llStopRunning;
    private LinearLayout llSaveParameters;
    private LinearLayout llAdvancedSet;
    private TextView tvValue1;
    private TextView tvValue4;
    private TextView tvValue5;
    private TextView tvValue6;
    private TextView tvValue7;
    private TextView tvState;
    /**
     * The current values start at 0, and the plus buttons clamp them to each bar's max (50, 10,
     * 10, 10, 100). The worker thread rereads them on every cycle, so an edit made during a run
     * takes effect from the next cycle.
     */
    private int mRate = 0;
    private int mRunTime = 0;
    private int mPauseTime = 0;
    private int mRepeatCount = 0;
    private int mStrength = 0;
    /**
     * Stays null when the arguments carry no map, and onLazyInitView then leaves every value at
     * its default.
     */
    private MagnetismCustomStageEntity stageEntity;

    /**
     * The map must hold an Integer under Position and may hold a MagnetismCustomStageEntity under
     * StageEntities; onCreate reads both back.
     */
    public static ModeContentFragment newInstance(SerializableMap serializableMap) {
        ModeContentFragment fragment = new ModeContentFragment();
        Bundle args = new Bundle();
        args.putSerializable(SerializableMap.MAP_KEY, serializableMap);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            SerializableMap serializableMap = (SerializableMap) bundle.getSerializable(SerializableMap.MAP_KEY);
            if (serializableMap != null) {
                Map<String, Object> map = serializableMap.getMap();
                // The unboxing cast throws if Position is missing or isn't an Integer, so callers
                // must always supply it.
                mPos = (int) map.get("Position");
                // If StageEntities is missing, stageEntity is left null.
                stageEntity = (MagnetismCustomStageEntity) map.get("StageEntities");
            }
        }
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultNoAnimator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_mode_content, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // Registration happens once per created view and is undone in onDestroyView; registering
        // the same object twice makes EventBus throw.
        EventBus.getDefault().register(this);
        tvValue1 = view.findViewById(R.id.tv_value1);
        tvValue4 = view.findViewById(R.id.tv_value4);
        tvValue5 = view.findViewById(R.id.tv_value5);
        tvValue6 = view.findViewById(R.id.tv_value6);
        tvValue7 = view.findViewById(R.id.tv_value7);
        tvState = view.findViewById(R.id.tv_state);
        vsb1 = view.findViewById(R.id.my_seekbar1);
        vsb4 = view.findViewById(R.id.my_seekbar4);
        vsb5 = view.findViewById(R.id.my_seekbar5);
        vsb6 = view.findViewById(R.id.my_seekbar6);
        vsb7 = view.findViewById(R.id.my_seekbar7);

        ivRateAdd = view.findViewById(R.id.iv_rate_add);
        ivRateSub = view.findViewById(R.id.iv_rate_sub);
        ivRunAdd = view.findViewById(R.id.iv_run_add);
        ivRunSub = view.findViewById(R.id.iv_run_sub);
        ivPauseAdd = view.findViewById(R.id.iv_pause_add);
        ivPauseSub = view.findViewById(R.id.iv_pause_sub);
        ivCycleAdd = view.findViewById(R.id.iv_cycle_add);
        ivCycleSub = view.findViewById(R.id.iv_cycle_sub);
        ivStrengthAdd = view.findViewById(R.id.iv_strength_add);
        ivStrengthSub = view.findViewById(R.id.iv_strength_sub);

        llTestRun = view.findViewById(R.id.ll_test_run);
        llStopRunning = view.findViewById(R.id.ll_stop_running);
        llSaveParameters = view.findViewById(R.id.ll_save_parameters);
        llAdvancedSet = view.findViewById(R.id.ll_advanced_set);
        rootLayout = view.findViewById(R.id.activity_main_rootLayout);
        countDownView = view.findViewById(R.id.progress_circular);
        llTestRun.setOnClickListener(this);
        llStopRunning.setOnClickListener(this);
        llSaveParameters.setOnClickListener(this);
        llAdvancedSet.setOnClickListener(this);
        ivRateAdd.setOnClickListener(this);
        ivRateSub.setOnClickListener(this);
        ivRunAdd.setOnClickListener(this);
        ivRunSub.setOnClickListener(this);
        ivPauseAdd.setOnClickListener(this);
        ivPauseSub.setOnClickListener(this);
        ivCycleAdd.setOnClickListener(this);
        ivCycleSub.setOnClickListener(this);
        ivStrengthAdd.setOnClickListener(this);
        ivStrengthSub.setOnClickListener(this);
    }

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        // Depends on initView having bound every bar and label. The listeners are attached before
        // the stage values are loaded at the end.
        super.onLazyInitView(savedInstanceState);
        {
            // The max of 50 matches the limit checked by the rate plus button.
            vsb1.setMaxValue(50);
            vsb1.setProgress(0);
            vsb1.setBarWidth(20);
            vsb1.setBarCornerRadius(40);
            vsb1.setOnProgressChangeListener(new Function1<Integer, Unit>() {
                @Override
                public Unit invoke(Integer progress) {
                    // Only the label follows the drag. mRate and the device command change on
                    // release, so one drag sends a single command rather than one per step.
                    tvValue1.setText(progress + "Hz");
                    return null;
                }
            });
            vsb1.setOnReleaseListener(new Function1<Integer, Unit>() {
                @Override
                public Unit invoke(Integer progress) {
                    mRate = progress;
                    // Pulse period in milliseconds for the selected frequency
                    int period = 0;
                    if (mRate != 0) {
                        // A rate of zero skips the division and sends a period of 0000. Otherwise
                        // the quotient from ArithUtils.div2 is scaled by 1000 and truncated to
                        // int.
                        period = (int) (ArithUtils.div2(1.0, mRate, 3) * 1000.0);
                    }
                    // %04d pads to at least four digits, so a period of 20 is sent as
                    // T:1,0,4,0020, while values of 10000 or more keep all their digits.
                    String msg = "T:1,0,4," + String.format(Locale.ENGLISH, "%04d", period);
                    sendMsg(msg);
                    return null;
                }
            });
        }

        {
            vsb4.setMaxValue(10);
            vsb4.setProgress(0);
            vsb4.setBarWidth(20);
            vsb4.setBarCornerRadius(40);
            vsb4.setOnProgressChangeListener(new Function1<Integer, Unit>() {
                @Override
                public Unit invoke(Integer progress) {
                    tvValue4.setText(progress + "s");
                    return null;
                }
            });
            vsb4.setOnReleaseListener(new Function1<Integer, Unit>() {
                @Override
                public Unit invoke(Integer progress) {
                    // No command is sent here; the worker thread uses mRunTime as the length of
                    // the sleep between its start command and its stop command.
                    mRunTime = progress;
                    return null;
                }
            });
        }

        {
            vsb5.setMaxValue(10);
            vsb5.setProgress(0);
            vsb5.setBarWidth(20);
            vsb5.setBarCornerRadius(40);
            vsb5.setOnProgressChangeListener(new Function1<Integer, Unit>() {
                @Override
                public Unit invoke(Integer progress) {
                    tvValue5.setText(progress + "s");
                    return null;
                }
            });
            vsb5.setOnReleaseListener(new Function1<Integer, Unit>() {
                @Override
                public Unit invoke(Integer progress) {
                    // Pause time is only stored; the worker sleeps for this many seconds after
                    // each work phase.
                    mPauseTime = progress;
                    return null;
                }
            });
        }

        {
            vsb6.setMaxValue(10);
            vsb6.setProgress(0);
            vsb6.setBarWidth(20);
            vsb6.setBarCornerRadius(40);
            vsb6.setOnProgressChangeListener(new Function1<Integer, Unit>() {
                @Override
                public Unit invoke(Integer progress) {
                    tvValue6.setText(progress + getString(R.string.times));
                    return null;
                }
            });
            vsb6.setOnReleaseListener(new Function1<Integer, Unit>() {
                @Override
                public Unit invoke(Integer progress) {
                    // The worker's loop condition reads this count, so 0 repeats ends a test run
                    // without any cycle.
                    mRepeatCount = progress;
                    return null;
                }
            });
        }
        {
            // Strength runs from 0 to 100 and, like the rate bar, sends its command only on
            // release.
            vsb7.setMaxValue(100);
            vsb7.setProgress(0);
            vsb7.setBarWidth(20);
            vsb7.setBarCornerRadius(40);
            vsb7.setOnProgressChangeListener(new Function1<Integer, Unit>() {
                @Override
                public Unit invoke(Integer progress) {
                    tvValue7.setText(progress + "%");
                    return null;
                }
            });
            vsb7.setOnReleaseListener(new Function1<Integer, Unit>() {
                @Override
                public Unit invoke(Integer progress) {
                    mStrength = progress;
                    // %03d pads the percentage to three digits, so 5 is sent as T:1,0,3,005 and
                    // 100 stays 100.
                    String msg = "T:1,0,3," + String.format(Locale.ENGLISH, "%03d", mStrength);
                    sendMsg(msg);
                    return null;
                }
            });
        }

        try {
            // Each value is applied only when the entity holds it, and the zero default is kept
            // otherwise. The label is set alongside the bar.
            if (stageEntity != null) {
                if (stageEntity.getRate() != null) {
                    mRate = stageEntity.getRate();
                    tvValue1.setText(mRate + "Hz");
                    vsb1.setProgress(mRate);
                }
                if (stageEntity.getWorkTime() != null) {
                    mRunTime = stageEntity.getWorkTime();
                    tvValue4.setText(mRunTime + "s");
                    vsb4.setProgress(mRunTime);
                }
                if (stageEntity.getPauseTime() != null) {
                    mPauseTime = stageEntity.getPauseTime();
                    tvValue5.setText(mPauseTime + "s");
                    vsb5.setProgress(mPauseTime);
                }
                if (stageEntity.getRepeatCount() != null) {
                    mRepeatCount = stageEntity.getRepeatCount();
                    tvValue6.setText(mRepeatCount + getString(R.string.times));
                    vsb6.setProgress(mRepeatCount);
                }
                if (stageEntity.getTimeBaseA() != null) {
                    mTimeBaseA = stageEntity.getTimeBaseA();
                    // Time base B is read whenever A is present. Any exception in this block is
                    // printed and stops the loads after it.
                    mTimeBaseB = stageEntity.getTimeBaseB();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onBackPressedSupport() {
        return super.onBackPressedSupport();
    }

    private void sendMsg(String msg) {
        // No echo listener is attached, so nothing checks whether the device answered, unlike the
        // chained sends in the worker.
        EventBus.getDefault().post(new SendDataEvent(msg));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with the registration in initView, so events stop reaching a
        // fragment whose views are gone.
        EventBus.getDefault().unregister(this);
        // Interrupting wakes the worker from its sleep so it stops driving views that are being
        // destroyed. It then ends through its catch, so isRun is cleared here as stop does.
        isRun = false;
        if (thread != null)
            thread.interrupt();
    }

    @Override
    public void onClick(View view) {
        // Every plus/minus case returns early at its limit, so nothing is sent or redrawn when the
        // value cannot move.
        switch (view.getId()) {
            case R.id.iv_rate_add:
                if (mRate >= 50) {
                    return;
                }
                mRate++;
                tvValue1.setText(mRate + "Hz");
                vsb1.setProgress(mRate);
                int period = 0;
                if (mRate != 0) {
                    // This uses the same period formula as the rate bar's release listener, so a
                    // button press and a drag produce identical commands.
                    period = (int) (ArithUtils.div2(1.0, mRate, 3) * 1000.0);
                }
                String msg = "T:1,0,4," + String.format(Locale.ENGLISH, "%04d", period);
                sendMsg(msg);
                break;
            case R.id.iv_rate_sub:
                if (mRate <= 0) {
                    return;
                }
                mRate--;
                tvValue1.setText(mRate + "Hz");
                vsb1.setProgress(mRate);
                // period and msg were declared in the iv_rate_add case; all switch cases share one
                // scope, so they are reassigned here rather than redeclared.
                period = 0;
                if (mRate != 0) {
                    period = (int) (ArithUtils.div2(1.0, mRate, 3) * 1000.0);
                }
                msg = "T:1,0,4," + String.format(Locale.ENGLISH, "%04d", period);
                sendMsg(msg);
                break;
            case R.id.iv_run_add:
                // The limits of 10 here and in the next four cases match the max of the run, pause
                // and repeat bars.
                if (mRunTime >= 10) {
                    return;
                }
                mRunTime++;
                tvValue4.setText(mRunTime + "s");
                vsb4.setProgress(mRunTime);
                break;
            case R.id.iv_run_sub:
                if (mRunTime <= 0) {
                    return;
                }
                mRunTime--;
                tvValue4.setText(mRunTime + "s");
                vsb4.setProgress(mRunTime);
                break;
            case R.id.iv_pause_add:
                if (mPauseTime >= 10) {
                    return;
                }
                mPauseTime++;
                tvValue5.setText(mPauseTime + "s");
                vsb5.setProgress(mPauseTime);
                break;
            case R.id.iv_pause_sub:
                if (mPauseTime <= 0) {
                    return;
                }
                mPauseTime--;
                tvValue5.setText(mPauseTime + "s");
                vsb5.setProgress(mPauseTime);
                break;
            case R.id.iv_cycle_add:
                if (mRepeatCount >= 10) {
                    return;
                }
                mRepeatCount++;
                tvValue6.setText(mRepeatCount + getString(R.string.times));
                vsb6.setProgress(mRepeatCount);
                break;
            case R.id.iv_cycle_sub:
                if (mRepeatCount <= 0) {
                    return;
                }
                mRepeatCount--;
                tvValue6.setText(mRepeatCount + getString(R.string.times));
                vsb6.setProgress(mRepeatCount);
                break;
            case R.id.iv_strength_add:
                if (mStrength >= 100) {
                    return;
                }
                mStrength++;
                tvValue7.setText(mStrength + "%");
                vsb7.setProgress(mStrength);
                // This reuses the msg variable declared in the rate case.
                msg = "T:1,0,3," + String.format(Locale.ENGLISH, "%03d", mStrength);
                sendMsg(msg);
                break;
            case R.id.iv_strength_sub:
                if (mStrength <= 0) {
                    return;
                }
                mStrength--;
                tvValue7.setText(mStrength + "%");
                vsb7.setProgress(mStrength);
                msg = "T:1,0,3," + String.format(Locale.ENGLISH, "%03d", mStrength);
                sendMsg(msg);
                break;

            case R.id.ll_test_run:
                // This guard prevents a second worker thread while one is running. isRun is
                // cleared by the stop case, by onDestroyView, or by the worker when it finishes.
                if (isRun == true) {
                    MyApp.ShowMsg(1, getContext(), rootLayout, "已经在运行中");
                    return;
                }
                isRun = true;
                // cycleIndex is reset here and again at the top of run.
                count = 0;
                cycleIndex = 0;
                countDownView.setVisibility(View.VISIBLE);
                // Each run wraps the shared runnable in a new Thread, because a Thread can be
                // started only once.
                thread = new Thread(runnable);
                thread.start();
                break;

            case R.id.ll_stop_running:
                // Clearing isRun makes the worker break at its next check. The interrupt below
                // cuts a sleep short with InterruptedException, which lands in the worker's catch
                // and skips its own end-of-run update, so the reset done here stands.
                isRun = false;
                // This is the same command the worker sends at the end of every work phase.
                msg = "T:1,0,1,0";
                sendMsg(msg);
                countDownView.setText(getString(R.string.stopped));
                tvState.setText("");
                countDownView.setVisibility(View.INVISIBLE);
                MyApp.ShowMsg(1, getContext(), rootLayout, getString(R.string.run_end));
                if (thread != null)
                    thread.interrupt();
                break;

            case R.id.ll_save_parameters:
                // Posts mPos with the current rate, run time, pause time, repeat count and both
                // time bases.
                EventBus.getDefault().post(new UpdateCustomParamEvent(mPos, mRate, mRunTime, mPauseTime, mRepeatCount, mTimeBaseA, mTimeBaseB));
                MyApp.ShowMsg(1, getContext(), rootLayout, getString(R.string.saved_successfully));
                break;
            case R.id.ll_advanced_set:
                // Instacapture renders the decor view into a bitmap asynchronously, so the next
                // screen opens only from onCaptureComplete.
                Instacapture.INSTANCE.capture(getActivity(), new SimpleScreenCapturingListener() {
                    @Override
                    public void onCaptureComplete(Bitmap bitmap) {
                        SerializableMap serializableMap = new SerializableMap();
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("Bitmap", bitmap);
                        map.put("BaseA", mTimeBaseA);
                        map.put("BaseB", mTimeBaseB);
                        serializableMap.setMap(map);

                        // The advanced screen opens only when this fragment sits inside
                        // CreateCustomFragment2; otherwise the capture is dropped. SINGLETASK
                        // reuses an instance already on that stack.
                        if (getParentFragment() instanceof CreateCustomFragment2)
                            ((CreateCustomFragment2) getParentFragment()).start(AdvancedSetFragment.newInstance(serializableMap), ISupportFragment.SINGLETASK);

                    }
                }, getActivity().getWindow().getDecorView());

                break;
        }
    }
    /**
     * Shared by the UI thread and the worker. The test-run case sets it, and it is cleared by
     * stop, onDestroyView and the end of run.
     */
    boolean isRun = false;
    int count = 0;
    /**
     * Written by the worker and shown 1-based in tvState.
     */
    int cycleIndex = 0;
    /**
     * Holds the last started worker so that stop and onDestroyView can interrupt it.
     */
    Thread thread;
    // Runs mRepeatCount cycles of a work phase followed by a pause phase
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            try {
                cycleIndex = 0;
                // mRepeatCount is reread on each pass. With run 5 s, pause 3 s and 2 repeats, the
                // loop makes two 8 s cycles, about 16 s in all plus command and UI overhead.
                while (cycleIndex < mRepeatCount) {
                    int period = 0;
                    if (mRate != 0) {
                        // Rate and strength are read afresh each cycle, so the period and strength
                        // commands always reflect the latest edits.
                        period = (int) (ArithUtils.div2(1.0, mRate, 3) * 1000.0);
                    }
                    String msg = "T:1,0,4," + String.format(Locale.ENGLISH, "%04d", period);
                    // msg and msg2 are effectively final, which lets the anonymous listeners below
                    // capture them.
                    String msg2 = "T:1,0,3," + String.format(Locale.ENGLISH, "%03d", mStrength);
                    // Send frequency, then strength, then start, each after the previous one is acknowledged
                    EventBus.getDefault().post(new SendDataEvent(msg, new SerialService.OnMsgListener() {
                        @Override
                        public void onMsgListener(String echo) {
                            // Each step goes out only if the echo equals what was just sent. Any
                            // other echo ends the chain quietly, with no retry and no message.
                            if (echo.equals(msg)) {
                                EventBus.getDefault().post(new SendDataEvent(msg2, new SerialService.OnMsgListener() {
                                    @Override
                                    public void onMsgListener(String echo) {
                                        if (echo.equals(msg2)) {
                                            String msgF = "T:1,0,1,1";
                                            EventBus.getDefault().post(new SendDataEvent(msgF, new SerialService.OnMsgListener() {
                                                @Override
                                                public void onMsgListener(String echo) {
                                                    if (echo.equals(msgF)) {
                                                        Log.d("MagnetismRunssss", "运行");
                                                    }
                                                }
                                            }));
                                        }
                                    }
                                }));
                            }
                        }
                    }));
                    // The post above returns without waiting for the echoes, so the timer and the
                    // sleep start straight away. View calls go through runOnUiThread because this
                    // code runs on the worker thread.
                    _mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A fresh listener is set for each phase, and its updateDataOnTick
                            // returns the same label on every tick whatever time remains.
                            countDownView.setCircularTimerListener(new CircularTimerListener() {
                                @Override
                                public String updateDataOnTick(long remainingTimeInMs) {
                                    return getString(R.string.exciting);
                                }

                                @Override
                                public void onTimerFinished() {

                                }
                            }, mRunTime, TimeFormatEnum.SECONDS, 10);
                            countDownView.startTimer();
                            // The cycle number shown is 1-based, while cycleIndex counts from 0.
                            tvState.setText(String.format(getString(R.string.is_times), cycleIndex + 1));
                        }
                    });

                    // The sleep of mRunTime seconds is the work phase. An interrupt here throws
                    // straight into the catch at the bottom.
                    Thread.sleep(mRunTime * 1000);
                    // Checked after every sleep, so a cleared flag ends the loop before another
                    // command is sent.
                    if (!isRun) {
                        break;
                    }
                    String msgF = "T:1,0,1,0";
                    // Sent without an echo listener, unlike the three-step start chain.
                    EventBus.getDefault().post(new SendDataEvent(msgF));
                    _mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            countDownView.setCircularTimerListener(new CircularTimerListener() {
                                @Override
                                public String updateDataOnTick(long remainingTimeInMs) {
                                    return getString(R.string.paused);
                                }

                                @Override
                                public void onTimerFinished() {

                                }
                            }, mPauseTime, TimeFormatEnum.SECONDS, 10);
                            countDownView.startTimer();
                            // The pause phase shows the same cycle number as its work phase,
                            // because cycleIndex is only incremented after the pause.
                            tvState.setText(String.format(getString(R.string.is_times), cycleIndex + 1));
                        }
                    });

                    // The sleep of mPauseTime seconds is the pause phase; 0 makes it end at once.
                    Thread.sleep(mPauseTime * 1000);
                    if (!isRun) {
                        break;
                    }
                    // Counting only after both phases means a run stopped mid-cycle never shows
                    // the next cycle's number.
                    cycleIndex++;
                }
                // Reached when every cycle is done or a flag check breaks. An interrupted sleep
                // skips this block, leaving the UI reset to the stop case.
                isRun = false;
                _mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countDownView.setText(getString(R.string.over));
                        tvState.setText("");
                        countDownView.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (Exception e) {
                // Catches the InterruptedException from a cut-short sleep, which ends the thread.
                e.printStackTrace();
            }
        }
    };

    /**
     * ASYNC makes EventBus call this on one of its background threads rather than on the poster's
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(UpdateBaseABEvent event) {
        // The new bases are kept so that saving and the advanced screen send them on.
        mTimeBaseA = event.getBaseA();
        mTimeBaseB = event.getBaseB();
        // Both bases are appended unpadded, unlike the rate and strength values.
        String CMD_A = "T:1,0,10," + mTimeBaseA;
        String CMD_B = "T:1,0,11," + mTimeBaseB;
        // A separate thread posts the pair. CMD_B goes out only after the echo of CMD_A matches,
        // and CMD_B's own echo is ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBus.getDefault().post(new SendDataEvent(CMD_A, new SerialService.OnMsgListener() {
                        @Override
                        public void onMsgListener(String echo) {
                            if (echo.equals(CMD_A)) {
                                EventBus.getDefault().post(new SendDataEvent(CMD_B, new SerialService.OnMsgListener() {
                                    @Override
                                    public void onMsgListener(String echo) {

                                    }
                                }));
                            }
                        }
                    }));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
