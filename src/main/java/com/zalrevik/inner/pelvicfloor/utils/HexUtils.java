/*
 * Converts between hex text and strings or ints, and left-pads hex codes. intToHexString and
 * autoGenericCode combine, as in autoGenericCode(intToHexString(31), 4) giving "001F".
 */
package com.zalrevik.inner.pelvicfloor.utils;

import java.nio.charset.StandardCharsets;

/**
 * Hex text helpers for device frames.
 */
public class HexUtils {

    /**
     * Decodes hex text to the string its bytes spell, e.g. "543a31" gives "T:1". Spaces are
     * skipped; null stays null.
     */
    public static String hexStringToString(String s) {
        if (s == null) {
            return null;
        }
        String hex = s.replace(" ", "");
        // An odd length drops the last hex digit. A non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 255 gives "FF".
     */
    public static String intToHexString(int value) {
        // Negative values come out as eight digits, so -1 gives "FFFFFFFF".
        return Integer.toHexString(value).toUpperCase();
    }

    /**
     * Pads code with leading zeros to num characters, e.g. ("1F", 4) gives "001F".
     */
    public static String autoGenericCode(String code, int num) {
        StringBuilder sb = new StringBuilder(code);
        // A code already num characters or longer is returned unchanged.
        while (sb.length() < num) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
