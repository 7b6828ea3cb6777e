/*
 * Stand-in for getActivity's MultiLanguages (com.hjq.language, 6.x API), which no registry serves.
 * Only what the app calls: setAppLanguage(Context, Locale) keeps the chosen locale and applies it to the
 * resources of the context and of the application; getAppLanguage() returns it, or the system's locale when none was chosen.
 */
package com.hjq.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public final class MultiLanguages {

    private static Locale sAppLanguage;

    private MultiLanguages() {
    }

    /** Returns true when the language changed. */
    public static boolean setAppLanguage(Context context, Locale locale) {
        boolean changed = !locale.equals(getAppLanguage());
        sAppLanguage = locale;
        apply(context.getResources(), locale);
        apply(context.getApplicationContext().getResources(), locale);
        return changed;
    }

    private static void apply(Resources res, Locale locale) {
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static Locale getAppLanguage() {
        return sAppLanguage != null ? sAppLanguage : Locale.getDefault();
    }
}
