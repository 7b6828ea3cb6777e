/*
 * Baud rate as text; public and non-final, so reassignable at runtime.
 */
package com.zalrevik.inner.pelvicfloor.serialutils;

/**
 * 串口配置
 */
public class SerialConfig {
    public static String baudRate = "9600";
}
