package com.zalrevik.inner.pelvicfloor.serialutils;

/**
 * Hex helpers for serial frames.
 */
public class MyFunc {

    /**
     * Bytes start..end-1 as upper-case hex with no separator, e.g. {0x55, 0xAA} gives "55AA".
     */
    public static String ByteArrToHex(byte[] inBytArr, int offset, int byteCount) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < byteCount; i++) {
            sb.append(String.format("%02X", inBytArr[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * "01F4" gives 500.
     */
    public static int HexToInt(String inHex) {
        return Integer.parseInt(inHex.trim(), 16);
    }

}
