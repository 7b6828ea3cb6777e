/*
 * Runs one command as a WorkManager task: it posts the "inputData" string in a SendDataEvent, then
 * polls every millisecond until an accumulated reply frame carries the same body. That frame is
 * returned under "outputData" as success, or a timeout message as failure. For both command and
 * frame, the body is the text between the two-character head and the first "0D".
 */
package com.zalrevik.inner.pelvicfloor.service;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalrevik.inner.pelvicfloor.event.SendDataEvent;

import org.greenrobot.eventbus.EventBus;

public class MsgWork extends Worker {
    String TAG = "MsgWork";
    /**
     * Appended to by the listener on the thread that delivers replies and read by the polling
     * loop, so it is volatile; nothing clears it during one run.
     */
    volatile String rveMsg = "";

    public MsgWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // 从输入数据中获取发送的消息
        String msg = getInputData().getString("inputData");

        Log.d(TAG, "发送：" + msg);

        EventBus.getDefault().post(new SendDataEvent(msg, new SerialService.OnMsgListener() {
            @Override
            public void onMsgListener(String data) {
                rveMsg = rveMsg + data; // 多台设备并行时回复可能紧挨着到达：攒下来逐帧比对
                Log.d(TAG,"MsgWork收到回复：" + rveMsg);
            }
        } ));

        // Example: in "S:1230D" the first "0D" sits at index 5, so the body is "123".
        String removeTargetStr = msg.substring(2,msg.indexOf("0D")).trim();

        Log.d(TAG,"去头去尾数据:" + removeTargetStr);
        boolean waiting = true;
        int timeCount = 0;
        while (waiting) {

            try {

                String[] strArray = rveMsg.split("(?=[A-Z]:)"); // each reply frame keeps the command's head (T:, C: or S:)
                for (int i = 0; i < strArray.length; i++) {
                    // Frames with no "0D", or whose "0D" starts inside the head, are skipped,
                    // which keeps the substring below from getting an end before its start.
                    // Example: replies "T:990D" then "S:1230D" split into those two frames, and
                    // only the second matches "123".
                    if(strArray[i] !=null && strArray[i].indexOf("0D") >= 2){
                        // Each reply frame is likewise cut between its head and its first "0D" before the comparison.
                        if (removeTargetStr.equals(strArray[i].substring(2, strArray[i].indexOf("0D")).trim())) {
                            Log.d(TAG,"收到回复，验证成功：" + rveMsg);
                            // 在返回结果中添加返回的消息：与命令相符的那一帧
                            Data outputData = new Data.Builder().putString("outputData", strArray[i]).build();
                            return Result.success(outputData);
                        }
                    }
                }
                // One count per poll of about 1 ms, so the wait ends after about 5 s.
                timeCount++;

                if (timeCount >= 5000) {
                    Log.i(TAG,msg + "超时");
                    Log.i(TAG,"收到的数据：" + rveMsg);
                    // Failure uses the same "outputData" key as success, so a caller reads one key
                    // either way.
                    Data outputData2 = new Data.Builder().putString("outputData", "COM口响应超时").build();
                    return Result.failure(outputData2);
                }
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        Log.d("tag", "Work doWork");

        // 如果没有返回值
        Data outputData2 = new Data.Builder().putString("outputData", "响应错误").build();
        return Result.failure(outputData2);
    }
}
