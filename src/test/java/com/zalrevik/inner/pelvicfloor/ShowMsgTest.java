/*
 * Robolectric test of MyApp.ShowMsg and showDismiss on a bare activity, going by their effects.
 * Type 1 adds a text view to the root that is gone within three seconds. Type 4 opens a dialog
 * whose tv_message holds the text until dismissed. Type 3 closes that dialog and puts its text on
 * the root.
 */
package com.zalrevik.inner.pelvicfloor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShowMsgTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void messagesShowOnTheRootAndLoadingStaysUntilDismissed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);

        // posted from another thread, as the job callbacks do
        Thread t = new Thread(() -> MyApp.ShowMsg(1, activity, root, "Saved"));
        // Joining first means the work ShowMsg posted is already queued when the main looper is
        // idled.
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ((TextView) root.getChildAt(0)).getText().toString());
        // Advances the main looper's clock by three seconds, so the delayed removal of the message
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, root.getChildCount());

        MyApp.ShowMsg(4, activity, root, "Loading");
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog returns the last dialog shown in this test.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading", ((TextView) loading.findViewById(R.id.tv_message)).getText().toString());
        MyApp.showDismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());

        // a result message replaces the loading overlay
        MyApp.ShowMsg(4, activity, root, "Verifying");
        MyApp.ShowMsg(3, activity, root, "Network error");
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog from the type 4 call just before must be closed, and the type 3 text must be
        // on the root.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Network error", ((TextView) root.getChildAt(0)).getText().toString());
    }
}
