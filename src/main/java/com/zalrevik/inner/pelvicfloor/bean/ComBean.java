/*
 * Holds one block of bytes received on a named port. The constructor copies the first size bytes
 * of the caller's buffer and records the time it was built as an hh:mm:ss string.
 */
package com.zalrevik.inner.pelvicfloor.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ComBean {
    public byte[] bRec = null;
    public String sComPort = "";
    public int iSize = 0;
    public String sRecTime = "";

    public ComBean(String port, byte[] buffer, int size) {
        sComPort = port;
        iSize = size;
        // The array is sized exactly to size, so later reuse of the caller's buffer leaves bRec
        // unchanged. buffer must hold at least size bytes, or the copy loop throws.
        bRec = new byte[size];
        for (int i = 0; i < size; i++) {
            bRec[i] = buffer[i];
        }
        // The hh pattern gives a 12-hour clock with no AM/PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
        java.util.Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        sRecTime = sdf.format(curDate);
    }
}
