package com.zalrevik.inner.pelvicfloor.utils;

import java.util.Locale;

/**
 * Formats a count of seconds as a clock string.
 */
public class DateUtils {

    //秒转 时:分:秒，如 3725 -> 01:02:05
    public static String s2HMS(int seconds) {
        // Hours do not wrap at 24, so 90000 gives 25:00:00.
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
