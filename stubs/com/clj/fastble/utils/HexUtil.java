package com.clj.fastble.utils;

/**
 * Stand-in for the FastBle library's HexUtil (not served): only formatHexString, which the BLE
 * receive path calls.
 */
public class HexUtil {

    /**
     * Bytes as lower-case hex, two digits each, separated by a space when addSpace is set. Null
     * or empty data gives null.
     */
    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null || data.length < 1) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (addSpace && sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
