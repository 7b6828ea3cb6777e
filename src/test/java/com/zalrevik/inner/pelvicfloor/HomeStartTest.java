package com.zalrevik.inner.pelvicfloor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void launcherOpensHomeWithSixTilesAndVersion() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(ctx instanceof MyApp);
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        int[] tiles = {R.id.layout_tab1, R.id.layout_tab2, R.id.layout_tab3, R.id.layout_tab4, R.id.layout_tab5, R.id.layout_tab6};
        for (int id : tiles) {
            assertTrue(home.findViewById(id).isClickable());
        }
        String version = ((TextView) home.findViewById(R.id.tv_version)).getText().toString();
        assertEquals(home.getString(R.string.version) + "1.0.0", version);
    }
}
