/*
 * Runs the serial link: onStartCommand opens the port from the cached path and baud rate and
 * starts a thread that drains received chunks. SerialControl queues each chunk, and DispRecData,
 * on that thread, posts its text, drops "10S", splits it into frames and hands each frame to the
 * latest listener, to an earlier sender still awaiting that echo, and to bus subscribers. Send
 * events come in through the event bus. Each one registers its sender's listener, waits if the
 * previous send was under 100 ms ago, then writes to the port.
 */
package com.zalrevik.inner.pelvicfloor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.zalrevik.inner.pelvicfloor.bean.ComBean;
import com.zalrevik.inner.pelvicfloor.event.SendDataEvent;
import com.zalrevik.inner.pelvicfloor.event.SendHexDataEvent;
import com.zalrevik.inner.pelvicfloor.event.SerialDataEvent;
import com.zalrevik.inner.pelvicfloor.event.TempReceiveDataEvent;
import com.zalrevik.inner.pelvicfloor.event.TempSendDataEvent;
import com.zalrevik.inner.pelvicfloor.serialutils.MyFunc;
import com.zalrevik.inner.pelvicfloor.serialutils.SerialHelper;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Owns the serial port. It sends commands posted as events and splits incoming frames on their
 * heads ("T:", "C:", "S:") into replies for the latest sender's listener (and an earlier sender's
 * while its echo is still to come) and subscribers.
 */
public class SerialService extends Service {

    /**
     * Null until onStartCommand runs; the send helpers check for null, so a send before then is
     * dropped.
     */
    SerialControl serialControl;
    DispQueueThread DispQueue;
    /**
     * Shared by both send handlers to space writes to the port.
     */
    private long lastSendTime = System.currentTimeMillis();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registration lets the two @Subscribe handlers receive send events; onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String port = NDCacheToolKit.getInstance(this).getSerialPath();
        String baudrate = NDCacheToolKit.getInstance(this).getBaudRate();
        serialControl = new SerialControl(port, baudrate);


        // The drain thread is started before the port opens, so SerialControl.onDataReceived
        // already has a DispQueue to hand chunks to.
        DispQueue = new DispQueueThread();
        DispQueue.start();

        OpenComPort(serialControl);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand and reopens the port.
        return START_STICKY;
    }

    private void DispRecData(ComBean ComRecData) {
        String sRecD = new String(ComRecData.bRec);

        String sHexD = MyFunc.ByteArrToHex(ComRecData.bRec, 0, ComRecData.iSize);
        try {

            EventBus.getDefault().post(new TempReceiveDataEvent(sRecD));
            Log.d("SerialService", "收到：" + sRecD);
            // Every "10S" in the chunk is removed before splitting, so that token never reaches
            // listeners as part of a frame.
            String data = removeSubstring(sRecD, "10S");
            // 使用 split 方法进行切割，“(?=[A-Z]:)” 按每帧的帧头（T:、C:、S:）切分并保留帧头
            String[] parts = data.split("(?=[A-Z]:)");
            if (parts != null && parts.length > 0) {
                for (String part : parts) {
                    if (part != null && !part.equals("")) {
                        // The volatile field is read once, so the duplicate check below compares
                        // against the same listener that just got the frame, even if a send
                        // replaces it meanwhile.
                        OnMsgListener latest = onMsgListener;
                        if (latest != null) {
                            latest.onMsgListener(part);
                            Log.d("SerialService", "触发回调");
                        }
                        // 较早的发送者只收它自己的回显，收到即移除
                        for (Map.Entry<OnMsgListener, String> waiting : awaitingEcho) {
                            // The iterator works on a snapshot of the copy-on-write list, so
                            // removing during the loop is allowed. The latest listener already has
                            // the frame, so it is removed but not called again. Example: A sends
                            // "T:50D", then B sends "C:70D"; frame "T:50D" goes to B as latest,
                            // and A's entry, with body "5", matches, is removed and gets it too.
                            if (waiting.getValue().equals(body(part)) && awaitingEcho.remove(waiting) && waiting.getKey() != latest) {
                                waiting.getKey().onMsgListener(part);
                            }
                        }

                        // The hex string covers the whole received chunk, not just this frame.
                        EventBus.getDefault().post(new SerialDataEvent(ComRecData.sRecTime, ComRecData.sComPort, part, sHexD));
                    }
                }
            }




        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(SendDataEvent event){
        // Sending "10S" neither reports the send nor replaces the listener, so a sender already
        // waiting keeps getting replies.
        if (!event.getData().equals("10S")) {
            EventBus.getDefault().post(new TempSendDataEvent(event.getData()));
            setMsgListener(event.getOnListener(), event.getData());
        }
        // 获取当前时间
        long currentTime = System.currentTimeMillis();
        // A full 100 ms sleep, not the remainder: a send 30 ms after the last one goes out about
        // 130 ms after it. An interrupt during the sleep leaves by exception before anything is
        // written.
        if((currentTime - lastSendTime) < 100){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        sendPortData(serialControl, event.getData());
        lastSendTime = System.currentTimeMillis();
    }
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(SendHexDataEvent event){
        // Same gating, spacing and listener registration as the text handler; only the port write
        // differs.
        if (!event.getData().equals("10S")) {
            EventBus.getDefault().post(new TempSendDataEvent(event.getData()));
            setMsgListener(event.getOnListener(), event.getData());
        }

        // 获取当前时间
        long currentTime = System.currentTimeMillis();
        if((currentTime - lastSendTime) < 100){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        sendPortHexData(serialControl, event.getData());
        lastSendTime = System.currentTimeMillis();
    }

    /**
     * Received chunks are processed in arrival order on this one thread, so listeners and
     * subscribers get frames in order and never at the same time.
     */
    private class DispQueueThread extends Thread {
        private LinkedBlockingQueue<ComBean> QueueList = new LinkedBlockingQueue<ComBean>();

        @Override
        public void run() {
            super.run();
            try {
                while (!isInterrupted()) {
                    // take blocks while the queue is empty; the interrupt from onDestroy makes it
                    // throw, which ends the loop through the catch.
                    ComBean ComData = QueueList.take();
                    if (ComData != null) {
                        DispRecData(ComData);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //synchronized 获取到锁的同步
        public synchronized void AddQueue(ComBean ComData) {
            try {
                QueueList.put(ComData);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private class SerialControl extends SerialHelper {

        public SerialControl(String sPort, String sBaudRate) {
            super(sPort, sBaudRate);

        }

        public SerialControl() {
        }


        @Override
        protected void onDataReceived(ComBean ComRecData) {
            // Only queues the chunk; all parsing happens on the drain thread.
            DispQueue.AddQueue(ComRecData);
        }
    }

    private void sendPortData(SerialHelper ComPort, String sOut) {

        // While the port is missing or closed, the command is dropped without notice.
        if (ComPort != null && ComPort.isOpen()) {
            Log.d("SerialService", "发送：" + sOut);
            ComPort.sendTxt(sOut);
        }
    }

    private void sendPortHexData(SerialHelper ComPort, String sHex) {
        if (ComPort != null && ComPort.isOpen()) {
            ComPort.sendHex(sHex);
        }
    }

    //关闭串口
    private void CloseComPort(SerialHelper ComPort) {
        if (ComPort != null) {
            try {
                // Sending is stopped before the port closes; a failure is shown as a toast instead
                // of stopping teardown.
                ComPort.stopSend();
                ComPort.close();
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //打开串口
    private void OpenComPort(SerialHelper ComPort) {
        // Each failure kind is reported by toast and the service keeps running with the port
        // closed, so later sends are dropped by the isOpen check.
        try {
            ComPort.open();
        } catch (SecurityException e) {
            ShowMessage("打开串口失败:没有串口读/写权限!");
        } catch (IOException e) {
            ShowMessage("打开串口失败:未知错误!");
        } catch (InvalidParameterException e) {
            ShowMessage("打开串口失败:参数错误!");
        }
    }


    private void ShowMessage(String sMsg) {
        Toast.makeText(this, sMsg, Toast.LENGTH_SHORT).show();
    }

    public interface OnMsgListener {
        void onMsgListener(String msg);
    }

    // Only one listener hears every reply: each new send replaces it, so replies go to the latest
    // sender.
    private volatile OnMsgListener onMsgListener;
    // 多台设备并行发送时，每次发送的监听（最多 8 个）还等着自己的回显：监听 -> 命令主体
    private final List<Map.Entry<OnMsgListener, String>> awaitingEcho = new CopyOnWriteArrayList<>();

    /**
     * The newest entry goes to index 0, so dropping index 8 on the ninth entry removes the oldest.
     * A null listener clears the latest one but adds no entry.
     */
    public void setMsgListener(OnMsgListener listener, String command) {
            Log.d("SerialService","进入监听");
            this.onMsgListener = listener;
            if (listener != null) {
                awaitingEcho.add(0, new AbstractMap.SimpleEntry<>(listener, body(command)));
                if (awaitingEcho.size() > 8) {
                    awaitingEcho.remove(8);
                }
            }
    }

    /**
     * A frame without its two-character head, up to its "0D": a reply whose body is a send's body
     * is that send's echo, as MsgWork and MsgHexJob compare them.
     */
    private static String body(String frame) {
        // The search starts at index 2, so a "0D" inside the head is not taken as the end.
        int end = frame.indexOf("0D", 2);
        // Frames shorter than two characters come back whole; without "0D" the body runs to the
        // end. Example: "C:7" gives "7".
        return frame.length() < 2 ? frame : frame.substring(2, end < 0 ? frame.length() : end).trim();
    }

    public String removeSubstring(String str, String targetStr) {
        // replace removes every occurrence. Example: "10ST:50D" becomes "T:50D".
        if (str.contains(targetStr)) {
            str = str.replace(targetStr, "");
        }
        return str;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The port closes first, then the drain thread is interrupted, then the bus registration
        // is dropped. If onStartCommand never ran, the null check in CloseComPort skips the close.
        CloseComPort(serialControl);
        if (DispQueue != null) {
            DispQueue.interrupt();
        }
        EventBus.getDefault().unregister(this);
    }
}
