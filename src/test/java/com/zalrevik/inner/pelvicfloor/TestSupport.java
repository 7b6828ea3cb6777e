/*
 * Test helpers. reset sets the static instance fields of DBManager, NDCacheToolKit and EventBus
 * back to null. stopJobs stops the app's job queue. layout, row and shows find list rows by their
 * text once the window is laid out. next waits for a frame echoed by the device while keeping the
 * main looper running.
 */
package com.zalrevik.inner.pelvicfloor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric gives every test a new Application and data folder, while static singletons live on in the
 * sandbox: call reset() in @Before so DBManager, NDCacheToolKit and EventBus start from this test's app.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void reset() {
        clear(DBManager.class, "mInstance");
        clear(NDCacheToolKit.class, "toolkit");
        clear(EventBus.class, "defaultInstance");
    }

    /** Stops the app's job queue once its running frames are through, so none of them reaches the next test's device. */
    public static void stopJobs() throws InterruptedException {
        // Runs the blocking stop on its own thread and waits for it to return before the next
        // step.
        Thread jobs = new Thread(MyApp.getInstance().getJobManager()::stopAndWaitUntilConsumersAreFinished);
        jobs.start();
        jobs.join();
    }

    private static void clear(Class<?> type, String field) {
        try {
            // The field names must match the classes exactly. A renamed field makes every test
            // fail here with IllegalStateException.
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // null as the target because the fields are static. The next getInstance-style call
            // builds a new object for this test's app.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what the main looper holds, then lays the window out at 1280x800 so lists bind their rows. */
    public static void layout(View decor) {
        // Running posted work first lets adapters set in callbacks be in place before the measure.
        shadowOf(Looper.getMainLooper()).idle();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1280, 800);
    }

    /** The list row that shows this text. */
    public static View row(RecyclerView list, String text) {
        // Only rows the RecyclerView has laid out are children, so call layout first. null means
        // no bound row shows the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    public static boolean shows(View v, String text) {
        // Depth-first search. A match needs a TextView whose whole text equals the given text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The next frame the stand-in device sent back, running the main looper while waiting (up to 10 s). */
    public static String next(BlockingQueue<String> echoes) throws InterruptedException {
        // 1000 polls of 10 ms each make the 10 second limit. Idling the main looper between polls
        // lets main-thread callbacks send their frames.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String echo = echoes.poll(10, TimeUnit.MILLISECONDS);
            if (echo != null) return echo;
        }
        throw new AssertionError("no frame came back from the device");
    }
}
