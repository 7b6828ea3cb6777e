/*
 * Sends one text command through the event bus as a job and holds the job's run until a matching
 * reply arrives or about 500 polls pass. The posted listener overwrites rveMsg with each reply,
 * and the loop compares the command body with each "T:"-separated piece of it. A timeout throws,
 * and the retry rule then decides whether the job runs again.
 */
package com.zalrevik.inner.pelvicfloor.service;

import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.zalrevik.inner.pelvicfloor.event.SendDataEvent;

import org.greenrobot.eventbus.EventBus;

public class MsgJob2 extends Job {
    public static final int PRIORITY = 1;
    private String text;
    /**
     * Written by the listener on whichever thread delivers replies and read by the polling loop,
     * hence volatile; each reply replaces the last one instead of adding to it.
     */
    private volatile String rveMsg = "";
    String TAG = "Myjob";



    public MsgJob2(String text) {
        super(new Params(PRIORITY).setPersistent(false).setRequiresNetwork(false).addTags("PelvicFloorPad"));
        this.text = text;
    }

    @Override
    public void onAdded() {


    }

    @Override
    public void onRun() throws Throwable {
        Log.i(TAG,text + "  onRun进来了");
        EventBus.getDefault().post(new SendDataEvent(text, new SerialService.OnMsgListener() {
            @Override
            public void onMsgListener(String data) {
                rveMsg = data;
                Log.d(TAG,"MsgWork收到回复：" + rveMsg);
            }
        } ));

        // Drops the first two and the last character. Example: text "T:12;" gives "12", the same
        // form a reply piece takes once its own last character is cut below.
        String removeTargetStr = text.substring(2,text.length()-1).trim();

        boolean waiting = true;
        int timeCount = 0;
        while (waiting) {

            try {

                String[] strArray = rveMsg.split("T:");
                for (int i = 0; i < strArray.length; i++) {
                    if(strArray[i] !=null && !strArray[i].equals("")){
                    if (removeTargetStr.equals(strArray[i].substring(0, strArray[i].length() - 1).trim())) {
                        waiting = false;
                        Log.d(TAG,"收到回复，验证成功：" + rveMsg);
                        break;
                    }}
                }

                // The check comes before the count rises, so the timeout fires on the 501st poll,
                // about half a second of 1 ms sleeps.
                if (timeCount >= 500) {
                    Log.i(TAG,text + "超时");
                    throw new RuntimeException("==== COM口响应超时 =======");
                }
                timeCount++;
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        Log.i(TAG,text + "完成");
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        Log.i(TAG,text + "  onCancel");
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        Log.i(TAG,text + "  shouldReRunOnThrowable");
        // The first failed run is retried and the second is cancelled.
        if (runCount == 2) {

            return RetryConstraint.CANCEL;
        } else {
            return RetryConstraint.RETRY;
        }

    }
}
