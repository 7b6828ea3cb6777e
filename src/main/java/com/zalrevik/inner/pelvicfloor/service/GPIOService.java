/*
 * Runs a background service that sets three GPIO pins through XHApiManager, then polls them on a
 * thread and logs presses. Each start call replaces the manager, and the polling thread reads that
 * field on every pass; destroying the service interrupts the thread. A pin that reads 0 counts as
 * held, and the first non-zero read after that counts as a release. A release is logged only if
 * enough time has passed since takeDate.
 */
package com.zalrevik.inner.pelvicfloor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.xhapimanager.XHApiManager;

public class GPIOService extends Service {
    private XHApiManager apiManager;

    private boolean isGPIORun = false;

    XHReadGpioThread xhReadGpioThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new manager on each start; a thread that is already running uses it from its next
        // pass.
        apiManager = new XHApiManager();
        apiManager.XHSetGpioValue(1, 2);
        apiManager.XHSetGpioValue(2, 2);
        apiManager.XHSetGpioValue(3, 2);

        // 再次启动时沿用已在轮询的线程
        if (xhReadGpioThread == null) {
            xhReadGpioThread = new XHReadGpioThread();
            xhReadGpioThread.start();
        }


        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (xhReadGpioThread != null) {
            xhReadGpioThread.interrupt();
        }
    }

    /**
     * Time in milliseconds of the last logged pin 1 release; it starts at 0, so the first release
     * of any pin passes its check. Pins 2 and 3 test against it but never set it: after a pin 1
     * release at 5000 ms, a pin 2 release at 5100 ms is not logged.
     */
    private long takeDate;

    private class XHReadGpioThread extends Thread {
        @Override
        public void run() {
            super.run();
            int gpio1Flag = 0;
            int gpio2Flag = 0;
            int gpio3Flag = 0;

            try {
                while (!this.isInterrupted()) {
                    // The two 5 ms sleeps space the polls about 10 ms apart. An interrupt during
                    // this outer sleep lands in the outer catch and ends the thread.
                    Thread.sleep(5);
                    try {
                        Thread.sleep(5);

                        int gpio1Value = apiManager.XHReadGpioValue(1);
                        int gpio2Value = apiManager.XHReadGpioValue(2);
                        int gpio3Value = apiManager.XHReadGpioValue(3);

                        if (gpio1Value == 0) {
                            gpio1Flag = 1;
                        } else if (gpio1Flag != 0) {
                            gpio1Flag = 0;
                            // 松开
                            if ((System.currentTimeMillis() - takeDate) >= 1000) {
                                Log.d("GPIOService", "按下开关");
                                takeDate = System.currentTimeMillis();
                            }
                        }

                        if (gpio2Value == 0) {
                            gpio2Flag = 1;
                        } else if (gpio2Flag != 0) {
                            gpio2Flag = 0;
                            // 松开
                            if ((System.currentTimeMillis() - takeDate) >= 250) {
                                Log.d("GPIOService", "左扭  <--------");
                            }
                        }

                        if (gpio3Value == 0) {
                            gpio3Flag = 1;
                        } else {
                            if (gpio3Flag != 0) {
                                gpio3Flag = 0;
                                // 松开
                                if ((System.currentTimeMillis() - takeDate) >= 250) {
                                    Log.d("GPIOService", "右扭  --------->");
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        interrupt(); // 服务已销毁：循环随即结束
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
