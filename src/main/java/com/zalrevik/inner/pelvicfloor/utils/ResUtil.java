/*
 * Static helpers that look up strings, colors, dimensions, drawables, arrays and animations from
 * Android resources, plus two color-blending functions. Most lookups come in two forms: a
 * @Deprecated one that resolves against the application resources from MyApp.getInstance(), and
 * one that uses the Context passed in. The color helpers darker and lighter work only on the
 * packed int color and read no resources. The private constructor throws, so the class is used
 * only through its static methods.
 */
package com.zalrevik.inner.pelvicfloor.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.zalrevik.inner.pelvicfloor.MyApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResUtil {

    private ResUtil() {
        // Throws even if reached through reflection, so no instance can exist.
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    @Deprecated
    public static Resources getResources() {
        // Every deprecated overload goes through here, so MyApp.getInstance() must be set before
        // the first such call.
        return MyApp.getInstance().getResources();
    }

    public static Resources getResources(Context context) {
        return context.getResources();
    }

    @Deprecated
    public static String getString(final int id) {
        return getResources().getString(id);
    }

    public static String getString(final Context context, final int id) {
        return context.getResources().getString(id);
    }

    @Deprecated
    public static Drawable getDrawable(final int id) {
        return MyApp.getInstance().getDrawable(id);
    }

    public static Drawable getDrawable(final Context context, final int id) {
        return context.getDrawable(id);
    }

    public static Drawable getVectorDrawable(final Context context, final int id) {
        return context.getDrawable(id);
    }

    public static Drawable getDrawableAttrRes(Context context, TypedArray a, int resid) {
        // The context parameter is unused; the drawable comes straight from the TypedArray.
        return a.getDrawable(resid);
    }

    public static ColorStateList getColorStateListAttrRes(Context context, TypedArray a, int id) {
        ColorStateList csl = null;
        // On API 23 and above the TypedArray resolves the list itself; older versions turn the
        // attribute into a resource id and load it through AppCompatResources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            csl = a.getColorStateList(id);
        } else {
            int res = a.getResourceId(id, -1);
            // -1 means the attribute holds no resource reference, so null is returned without any
            // lookup.
            if (res != -1) {
                csl = AppCompatResources.getColorStateList(context, res);
            }
        }
        return csl;
    }

    @Deprecated
    public static float getDimens(final int id) {
        return getResources().getDimension(id);
    }

    public static float getDimens(final Context context, final int id) {
        return context.getResources().getDimension(id);
    }

    @Deprecated
    public static int getColor(final int id) {
        return getResources().getColor(id);
    }

    public static int getColor(final Context context, final int id) {
        return ContextCompat.getColor(context, id);
    }

    @Deprecated
    public static ColorStateList getColors(int resId) {
        return getResources().getColorStateList(resId);
    }

    public static ColorStateList getColors(Context context, int resId) {
        return ContextCompat.getColorStateList(context, resId);
    }

    /**
     * Scales each RGB channel by fraction and truncates, keeping alpha; e.g. 0xFF804020 with 0.5
     * gives red 128 to 64, green 64 to 32, blue 32 to 16, so 0xFF402010. Math.max only lifts a
     * negative product to 0; a fraction from 0 to 1 keeps channels in 0–255.
     */
    public static int darker(int color, float fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = Math.max((int) (red * fraction), 0);
        green = Math.max((int) (green * fraction), 0);
        blue = Math.max((int) (blue * fraction), 0);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    // 按比例向白色混合，保留透明度
    public static int lighter(int color, float fraction) {
        float red = Color.red(color);
        float green = Color.green(color);
        float blue = Color.blue(color);

        // Each channel becomes c*(1-fraction)+255*fraction, computed on a 0–1 scale and multiplied
        // back; e.g. red 100 with fraction 0.5 gives (100*0.5/255+0.5)*255 = 177.5, truncated to
        // 177. Fraction 0 leaves the color unchanged and 1 gives white.
        red = (red * (1 - fraction) / 255 + fraction);
        green = (green * (1 - fraction) / 255 + fraction);
        blue = (blue * (1 - fraction) / 255 + fraction);

        red *= 255;
        green *= 255;
        blue *= 255;

        return Color.argb(Color.alpha(color), (int) red, (int) green, (int) blue);
    }

    @Deprecated
    public static int getDimensionPixelOffset(int id) {
        return getResources().getDimensionPixelOffset(id);
    }

    public static int getDimensionPixelOffset(Context context, int id) {
        return context.getResources().getDimensionPixelOffset(id);
    }

    @Deprecated
    public static int getDimensionPixelSize(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public static int getDimensionPixelSize(Context context, int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    @Deprecated
    public static String[] getStringArray(int id) {
        return getResources().getStringArray(id);
    }

    public static String[] getStringArray(Context context, int id) {
        return context.getResources().getStringArray(id);
    }

    public static List<String> getStringList(Context context, int arrId) {
        return getStringList(context, arrId, 0);
    }

    /**
     * empty is a sentinel id: when arrId equals it, an empty list is returned without touching
     * resources. The shorter overload passes 0, never a valid resource id. The result is always a
     * new modifiable ArrayList, never null.
     */
    public static List<String> getStringList(Context context, int arrId, int empty) {
        List<String> resList = new ArrayList<>();
        if (arrId == empty) {
            return resList;
        }
        String[] res = context.getResources().getStringArray(arrId);
        if (res.length > 0) {
            resList.addAll(Arrays.asList(res));
        }
        return resList;
    }

    public static Drawable[] getDrawableArray(Context context, int resId) {
        // The TypedArray comes from the application resources via the deprecated getResources(),
        // while each drawable is loaded through the given context.
        TypedArray ta = getResources().obtainTypedArray(resId);
        Drawable[] drawables = new Drawable[ta.length()];
        for (int i = 0; i < ta.length(); i++) {
            int id = ta.getResourceId(i, 0);
            // Entries that are not resource references read as 0 and leave null at that index, so
            // the array keeps the resource array's length.
            if (id != 0) {
                drawables[i] = ContextCompat.getDrawable(context, id);
            }
        }
        // Recycled only after every index has been read; the TypedArray must not be touched after
        // this.
        ta.recycle();
        return drawables;
    }

    @Deprecated
    public static int[] getIntArray(int id) {
        return getResources().getIntArray(id);
    }

    public static int[] getIntArray(Context context, int id) {
        return context.getResources().getIntArray(id);
    }

    @Deprecated
    public static Animation getAnim(int resId) {
        return AnimationUtils.loadAnimation(MyApp.getInstance(), resId);
    }

    public static Animation getAnim(Context context, int resId) {
        return AnimationUtils.loadAnimation(context, resId);
    }

    @Deprecated
    public static boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
