/*
 * Static helpers that turn serial bytes into hex text and hex text back into an int.
 */
package com.zalrevik.inner.pelvicfloor.serialutils;

/**
 * Hex helpers for serial frames.
 */
public class MyFunc {

    /**
     * Bytes start..end-1 as upper-case hex with no separator, e.g. {0x55, 0xAA} gives "55AA".
     */
    public static String ByteArrToHex(byte[] inBytArr, int start, int end) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            // & 0xFF turns a negative byte such as (byte) 0xAA, which is -86, into 170, so it
            // prints as AA and not as a sign-extended value.
            sb.append(String.format("%02X", inBytArr[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * "01F4" gives 500.
     */
    public static int HexToInt(String inHex) {
        // Surrounding spaces are trimmed. Text that is not hex throws NumberFormatException, and
        // so does any value above 7FFFFFFF.
        return Integer.parseInt(inHex.trim(), 16);
    }

}
