/*
 * Formats epoch milliseconds in the device's default time zone, as a display date-time or a
 * compact stamp.
 */
package com.zalrevik.inner.pelvicfloor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    //毫秒转日期时间，如 2024-05-01 14:30
    public static String getMillon(Long time) {
        // A new formatter per call means no SimpleDateFormat is shared between threads. A null
        // time throws when it is unboxed.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(new Date(time));
    }

    //毫秒转文件名用的时间，如 20240501143005
    public static String getMillon2(long time) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date(time));
    }
}
