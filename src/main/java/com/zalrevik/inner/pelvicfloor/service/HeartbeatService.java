package com.zalrevik.inner.pelvicfloor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zalrevik.inner.pelvicfloor.event.SendBleDataEvent;
import com.zalrevik.inner.pelvicfloor.event.SendDataListens;
import com.zalrevik.inner.pelvicfloor.event.TempEvent;

import org.greenrobot.eventbus.EventBus;

public class HeartbeatService extends Service {

    private static final String TAG = "HeartbeatService";
    /**
     * Created with the service, so heartbeats run on the main thread's looper.
     */
    private Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleHeartbeat();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "HeartbeatService destroyed");
        if (handler != null) {
            // Removes the pending post of this runnable, which stops the chain.
            handler.removeCallbacks(heartbeatRunnable);
        }
    }

    private void scheduleHeartbeat() {
        // The first heartbeat fires 3 s after a start call; a further start call restarts the one
        // chain rather than beginning another.
        handler.removeCallbacks(heartbeatRunnable);
        handler.postDelayed(heartbeatRunnable, 3000); // 每 3 秒发送一次心跳包
    }

    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // 在这里实现发送心跳包的逻辑
            Log.d(TAG, "心跳执行...");
            EventBus.getDefault().post(new SendBleDataEvent("10S", new SendDataListens() {
                @Override
                public void SendBackListen(boolean flag) {
                    // The reply flag is re-posted as a TempEvent for other subscribers.
                    EventBus.getDefault().post(new TempEvent(flag));
                }
            }));
            scheduleHeartbeat(); // 继续安排下一个心跳
        }
    };
}
