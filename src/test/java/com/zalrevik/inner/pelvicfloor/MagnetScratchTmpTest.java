package com.zalrevik.inner.pelvicfloor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.MotionEvent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-xhdpi")
public class MagnetScratchTmpTest {
    @Test
    public void shots() throws Exception {
        TestSupport.reset();
        com.zalrevik.inner.pelvicfloor.entity.UserEntity u = new com.zalrevik.inner.pelvicfloor.entity.UserEntity();
        u.setId(-1L); u.setName("体验和评估"); u.setSex(3); u.setAge(0); u.setRemark("售后服务");
        com.zalrevik.inner.pelvicfloor.activity.UserActivityTemp.editTempUser = u;
        for (Class<? extends Activity> c : new Class[]{com.zalrevik.inner.pelvicfloor.activity.CreateModuleMagnetismFormalActivity.class,
                com.zalrevik.inner.pelvicfloor.activity.CreateCustomModuleMagnetismActivity.class,
                com.zalrevik.inner.pelvicfloor.activity.ElectromagnetismActivity.class,
                com.zalrevik.inner.pelvicfloor.activity.ModuleSelectionMagnetismActivity.class,
                com.zalrevik.inner.pelvicfloor.activity.ModuleSelectionMagnetismFormalActivity.class,
                com.zalrevik.inner.pelvicfloor.activity.MagnetismRunActivity.class,
                com.zalrevik.inner.pelvicfloor.activity.TreatmentProgressActivity.class}) {
            Activity a = Robolectric.buildActivity(c).setup().visible().get();
            View d = a.getWindow().getDecorView();
            if (a instanceof com.zalrevik.inner.pelvicfloor.activity.CreateModuleMagnetismFormalActivity) {
                View bar = a.findViewById(R.id.my_seekbar3);
                long t = SystemClock.uptimeMillis();
                bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() / 2f, 0));
                bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, bar.getHeight() / 2f, 0));
                System.out.println("BAR3 " + ((android.widget.TextView) a.findViewById(R.id.tv_value3)).getText());
            }
            Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
            d.draw(new Canvas(b));
            try (FileOutputStream o = new FileOutputStream("/tmp/magnet-shots/" + c.getSimpleName() + ".png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        }
    }
}
