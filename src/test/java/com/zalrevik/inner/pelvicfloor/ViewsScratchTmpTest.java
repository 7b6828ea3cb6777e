package com.zalrevik.inner.pelvicfloor;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.LinearLayout;

import com.hjq.language.MultiLanguages;
import com.tarek360.instacapture.Instacapture;
import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;
import com.zalrevik.inner.pelvicfloor.dialog.*;
import com.zalrevik.inner.pelvicfloor.utils.BlurUtils;
import com.zalrevik.inner.pelvicfloor.wiget.*;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsScratchTmpTest {
    @Test
    public void all() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(a);
        root.setBackgroundColor(Color.RED);
        a.setContentView(root);
        Bitmap[] got = new Bitmap[1];
        Instacapture.INSTANCE.capture(a, new SimpleScreenCapturingListener() {
            @Override public void onCaptureComplete(Bitmap bitmap) { got[0] = bitmap; }
        }, a.getWindow().getDecorView());
        System.out.println("capture " + got[0].getWidth() + "x" + got[0].getHeight() + " px=" + Integer.toHexString(got[0].getPixel(got[0].getWidth()/2, got[0].getHeight()/2)));
        Bitmap src = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.WHITE);
        for (int y = 0; y < 40; y++) for (int x = 20; x < 40; x++) src.setPixel(x, y, Color.BLACK);
        Bitmap small = BlurUtils.compressBitmap(src, 8);
        assertEquals(5, small.getWidth());
        Bitmap out = RSGaussianBlurProcessor.getInstance(a).process(src, 5);
        System.out.println("blur row: " + Integer.toHexString(out.getPixel(14, 20)) + " " + Integer.toHexString(out.getPixel(19, 20)) + " " + Integer.toHexString(out.getPixel(20, 20)) + " " + Integer.toHexString(out.getPixel(25, 20)) + " " + Integer.toHexString(out.getPixel(0, 0)));
        System.out.println("lang " + MultiLanguages.getAppLanguage());
        MultiLanguages.setAppLanguage(a, Locale.ENGLISH);
        assertEquals("en", MultiLanguages.getAppLanguage().getLanguage());
        new DeleteDialog(a).setsTitle("T").setsMessage("M").show();
        new GeneralTipDialog(a).setsMessage("M").show();
        LoadingDialog ld = new LoadingDialog(a); ld.setMsg("x"); ld.show();
        new BlurDialog(a, BlurDialog.BLUR_TYPE_BLUR_BACKGROUND_AND_BEHIND).show();
        new CircleVagueDialog(a, null, 0, R.layout.dialog_blur).show();
        Canvas c = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        LinearProgressView lp = new LinearProgressView(a); lp.setCurrentProgressValue(0, 0); lp.setCurrentProgressValue(5L, 10); lay(lp); lp.draw(c);
        SportProgressView sp = new SportProgressView(a); sp.setProgress(50); lay(sp); sp.draw(c);
        new NoScrollViewPager(a).setNoScroll(true);
        new AlwaysMarqueeTextView(a).setText("x");
        RoundImageView r = new RoundImageView(a); lay(r); r.draw(c);
        SliderBar s = new SliderBar(a); lay(s); s.draw(c);
    }
    static void lay(android.view.View v) { v.measure(200 | 0x40000000, 100 | 0x40000000); v.layout(0, 0, 200, 100); }
}
