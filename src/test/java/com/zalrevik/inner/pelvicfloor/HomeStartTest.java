/*
 * Robolectric test that starts the app the way the launcher would. It checks that HomeActivity
 * opens with its six tiles clickable, shows the version label, and asks for permissions at start.
 */
package com.zalrevik.inner.pelvicfloor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zalrevik.inner.pelvicfloor.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
    @Before
    public void setUp() {
        // Clears the static singletons so this test runs against its own Application.
        TestSupport.reset();
    }

    @Test
    public void launcherOpensHomeWithSixTilesAndVersion() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The manifest's application class must be the one used.
        assertTrue(ctx instanceof MyApp);
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        // Bluetooth is switched on in the shadow adapter before the activity is created, so
        // HomeActivity starts with it enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // setup() takes the activity through create, start and resume and makes it visible.
        Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        int[] tiles = {R.id.layout_tab1, R.id.layout_tab2, R.id.layout_tab3, R.id.layout_tab4, R.id.layout_tab5, R.id.layout_tab6};
        for (int id : tiles) {
            assertTrue(home.findViewById(id).isClickable());
        }
        String version = ((TextView) home.findViewById(R.id.tv_version)).getText().toString();
        // The label is R.string.version followed by the versionName, which the test expects to be
        // 1.0.0.
        assertEquals(home.getString(R.string.version) + "1.0.0", version);
        // the permissions are asked at start
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        // Only the most recent permission request is checked, and it must include
        // BLUETOOTH_CONNECT.
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.BLUETOOTH_CONNECT));
    }
}
