/*
 * Sends one text frame over the serial link through EventBus and blocks the job until a matching
 * reply arrives or the wait runs out. The listener stores the latest reply in rveMsg, and onRun
 * checks each "T:" segment of it against the frame's payload about once per millisecond. A timeout
 * throws, and shouldReRunOnThrowable decides whether the queue runs the job again.
 */
package com.zalrevik.inner.pelvicfloor.service;

import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.zalrevik.inner.pelvicfloor.event.SendDataEvent;

import org.greenrobot.eventbus.EventBus;

public class MsgJob extends Job {
    public static final int PRIORITY = 1;
    private String text;

    /**
     * Written by the listener and read by the polling loop, so it is volatile; it starts empty, so
     * no segment can match before a reply arrives.
     */
    private volatile String rveMsg = "";

    public MsgJob(String text) {
        super(new Params(PRIORITY)
                .setPersistent(false) // 设置为 false 使任务不持久化
                .setRequiresNetwork(false) // 设置为 false 使任务不依赖于网络连接
                .addTags("PelvicFloorPad"));
        this.text = text;
    }

    @Override
    public void onAdded() {

    }

    String TAG = "Myjob";

    @Override
    public void onRun() throws Throwable {
        Log.i(TAG, "发送数据：" + text);
        EventBus.getDefault().post(new SendDataEvent(text, new SerialService.OnMsgListener() {
            @Override
            public void onMsgListener(String msg) {
                rveMsg = msg;
            }
        }));

        // The payload drops the first two characters and the last one, e.g. "55AB1" gives "AB".
        String targetHex = text.substring(2, text.length() - 1).trim();
        //此处等待串口返回的数据
        boolean waiting = true;
        int count = 0;
        while (waiting) {
            String[] arr;
            try {
                arr = rveMsg.split("T:");
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] != null && !arr[i].equals("")) {
                        // Each segment also loses its last character first, so a reply "T:AB\n"
                        // matches the payload "AB".
                        if (targetHex.equals(arr[i].substring(0, arr[i].length() - 1).trim())) {
                            waiting = false;
                            Log.d(TAG, "收到回复，验证成功：" + rveMsg);
                            break;
                        }
                    }
                }
                // After 500 passes, each with a sleep of at least 1 ms, the job throws.
                if (count >= 500) {
                    Log.i(TAG, text + "超时");
                    throw new RuntimeException("==== COM口响应超时 =======");
                } else {
                    count++;
                }
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        Log.i(TAG, text + "  onCancel");
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        Log.i(TAG, text + "  shouldReRunOnThrowable");
        // A throw on the run counted 2 cancels the job; any other count asks for another run.
        if (runCount == 2) {
            return RetryConstraint.CANCEL;
        } else {
            return RetryConstraint.RETRY;
        }
    }
}
