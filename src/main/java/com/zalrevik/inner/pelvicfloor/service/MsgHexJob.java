package com.zalrevik.inner.pelvicfloor.service;

import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.zalrevik.inner.pelvicfloor.event.SendHexDataEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts one hex frame for the serial service, then blocks until a reply segment carries the same
 * payload or the wait times out.
 */
public class MsgHexJob extends Job {
    public static final int PRIORITY = 1;
    private String text;

    private volatile String rveMsg = "";

    public MsgHexJob(String text) {
        // Jobs are not persistent, so queued ones are lost if the process dies; the tag groups
        // them for lookup or cancel.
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
        Log.i(TAG, text + "  onRun进来了");
        EventBus.getDefault().post(new SendHexDataEvent(text, new SerialService.OnMsgListener() {
            @Override
            public void onMsgListener(String msg) {
                rveMsg = msg;
                Log.d(TAG, "MsgWork收到回复：" + rveMsg);
            }
        }));

        // The payload runs from index 2 up to the first "0D" that is a whole byte, e.g. "5530D10D"
        // gives "30D1". Text without such a "0D" throws here and goes to the retry rule.
        String targetHex = text.substring(2, 2 + endOf(text.substring(2))).trim();
        boolean waiting = true;
        int count = 0;
        while (waiting) {
            String[] arr;
            try {
                // rveMsg holds the latest reply from the listener. Each "T:" segment is compared
                // by its part before its own first whole-byte "0D".
                arr = rveMsg.split("T:");
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] != null && !arr[i].equals("") && endOf(arr[i]) >= 0) {
                        if (targetHex.equals(arr[i].substring(0, endOf(arr[i])).trim())) {
                            waiting = false;
                            Log.d(TAG, "收到回复，验证成功：" + rveMsg);
                            break;
                        }
                    }
                }
                // About 500 polls of at least 1 ms each, so the wait lasts half a second or more
                // before the exception goes to shouldReRunOnThrowable.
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

        Log.i(TAG, text + "完成");
    }

    /** Where the first "0D" on a byte boundary starts in hex, or -1: "30D10D" gives 4, not 1. */
    private static int endOf(String hex) {
        int end = hex.indexOf("0D");
        while (end > 0 && end % 2 != 0) {
            end = hex.indexOf("0D", end + 1);
        }
        return end;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        Log.i(TAG, text + "  onCancel");
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        Log.i(TAG, text + "  shouldReRunOnThrowable");
        // A second failed run cancels the job, so each frame is tried at most twice.
        if (runCount == 2) {
            return RetryConstraint.CANCEL;
        } else {
            return RetryConstraint.RETRY;
        }
    }
}
