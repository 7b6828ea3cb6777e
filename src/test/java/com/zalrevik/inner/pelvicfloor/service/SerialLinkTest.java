/*
 * Checks the serial round trip under Robolectric. An EchoDevice is opened, its path is stored
 * through NDCacheToolKit, and SerialService is built and started. Then an EventBus SendDataEvent,
 * MsgJob and MsgHexJob run by the app's JobManager, and a MsgWork run by WorkManager must each get
 * the device's reply. Replies from the subscriber and result codes from the job callback meet in
 * one queue, which the test polls with a timeout. The last test skips startLink, so nothing
 * replies and both the job and the work must fail.
 */
package com.zalrevik.inner.pelvicfloor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;
import com.zalrevik.inner.pelvicfloor.EchoDevice;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.event.SendDataEvent;
import com.zalrevik.inner.pelvicfloor.event.SerialDataEvent;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Commands go out through SerialService to the stand-in device and come back as its echo. */
@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest {
    private static final String FRAME = "T:01,000000,1,1 0D";
    private EchoDevice device;
    private ServiceController<SerialService> service;
    /**
     * Shared by the subscriber and the job callback, which may run on other threads; it holds
     * SerialDataEvents and Integer result codes, and add throws once ten are waiting.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);

    /**
     * The path is stored before the service is created and started, so it is already in place when
     * the service starts.
     */
    private void startLink() throws Exception {
        device = new EchoDevice();
        NDCacheToolKit.getInstance(MyApp.getInstance()).setSerialPath(device.path);
        service = Robolectric.buildService(SerialService.class).create().startCommand(0, 1);
    }

    /**
     * EventBus only logs when asked to unregister a subscriber that never registered, so tests
     * that skip registering still tear down.
     */
    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        if (service != null) service.destroy();
        if (device != null) device.close();
    }

    @Subscribe
    public void onSerialData(SerialDataEvent event) {
        results.add(event);
    }

    @Test
    public void frameSentThroughServiceComesBackAsSerialDataEvent() throws Exception {
        startLink();
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new SendDataEvent(FRAME));
        // A timeout gives null, and the next line then fails on it.
        SerialDataEvent echo = (SerialDataEvent) results.poll(5, TimeUnit.SECONDS);
        assertEquals(FRAME, echo.getData());
        assertEquals(device.path, echo.getComPort());
        assertTrue(echo.getHexData().startsWith("543A3031")); // "T:01"
    }

    @Test
    public void jobAndWorkSucceedOnTheEcho() throws Exception {
        startLink();
        assertEquals(JobManagerCallbackAdapter.RESULT_SUCCEED, runJob(new MsgJob(FRAME)));
        WorkInfo work = runWork(FRAME);
        assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
        assertEquals(FRAME, work.getOutputData().getString("outputData"));
    }

    @Test
    public void hexJobSucceedsOnTheDevicesAcknowledgement() throws Exception {
        startLink();
        assertEquals(JobManagerCallbackAdapter.RESULT_SUCCEED, runJob(new MsgHexJob("55AA020C0D")));
    }

    @Test
    public void jobAndWorkFailWhenNoReplyComes() throws Exception {
        // no device and no SerialService: nothing answers
        assertEquals(JobManagerCallbackAdapter.RESULT_CANCEL_CANCELLED_VIA_SHOULD_RE_RUN, runJob(new MsgJob(FRAME)));
        WorkInfo work = runWork(FRAME);
        assertEquals(WorkInfo.State.FAILED, work.getState());
        // outputData carries MsgWork's timeout message when no reply came.
        assertEquals("COM口响应超时", work.getOutputData().getString("outputData"));
    }

    /** Runs the job through the app's JobManager; returns the result code of its last run. */
    private int runJob(Job job) throws Exception {
        JobManager jobManager = MyApp.getInstance().getJobManager();
        jobManager.addCallback(new JobManagerCallbackAdapter() {
            @Override
            public void onAfterJobRun(Job done, int resultCode) {
                // Failed attempts that will retry are skipped, so the first queued code is the
                // job's final outcome, such as the cancel code after its last retry.
                if (resultCode != RESULT_FAIL_WILL_RETRY) results.add(resultCode);
            }
        });
        jobManager.addJobInBackground(job);
        Object result = results.poll(10, TimeUnit.SECONDS);
        // Stopped once a result is in, before a test goes on to WorkManager.
        jobManager.stop();
        // If the poll timed out, unboxing the null result throws and fails the test.
        return (Integer) result;
    }

    private WorkInfo runWork(String msg) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MsgWork.class).addTag("newPelvicFloorPadMsg")
                .setInputData(new Data.Builder().putString("inputData", msg).build()).build();
        WorkManager wm = WorkManager.getInstance(MyApp.getInstance());
        wm.enqueue(request);
        UUID id = request.getId();
        // Polls up to 1500 times with 10 ms sleeps, about 15 seconds, idling the main looper each
        // round so WorkManager's main-thread work runs; isFinished holds for SUCCEEDED, FAILED and
        // CANCELLED.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            WorkInfo info = wm.getWorkInfoById(id).get();
            if (info != null && info.getState().isFinished()) return info;
            Thread.sleep(10);
        }
        throw new AssertionError("MsgWork did not end");
    }
}
