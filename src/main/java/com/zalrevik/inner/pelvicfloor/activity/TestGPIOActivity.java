/*
 * Sets GPIO pins 1, 2 and 3 through XHApiManager when the activity is created, then starts a
 * background thread that reads all three pins over and over. The thread logs a debug line whenever
 * pins 2 and 3 read differently. It keeps going until onDestroy clears isRun, which the thread
 * checks on every pass.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.xhapimanager.XHApiManager;

// GPIO test: polls pins 1-3 until the activity is destroyed
public class TestGPIOActivity extends AppCompatActivity {
    /**
     * Volatile so the polling thread sees the write made in onDestroy on the main thread and
     * leaves its loop.
     */
    private volatile boolean isRun = true;
    int value1 = 1;
    int value2 = 1;
    int value3 = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final XHApiManager apiManager = new XHApiManager();
        apiManager.XHSetGpioValue(1, 2);
        apiManager.XHSetGpioValue(2, 2);
        apiManager.XHSetGpioValue(3, 2);

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRun) {
                    value1 = apiManager.XHReadGpioValue(1);
                    value2 = apiManager.XHReadGpioValue(2);
                    value3 = apiManager.XHReadGpioValue(3);
                    if (value2 != value3) {
                        Log.d("testRun", "变化："+"+,2-"+value2+",3-"+value3);
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRun=false;
    }
}
