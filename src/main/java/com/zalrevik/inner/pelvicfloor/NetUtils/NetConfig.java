/*
 * Holds a single mutable static base address, so any assignment is seen by every request URL built
 * from it afterwards.
 */
package com.zalrevik.inner.pelvicfloor.NetUtils;

/**
 * Server address. It is a setting: the system property "pelvicfloor.server.url" sets it, and by
 * default it points at the stand-in server on this machine (stubs/StandInServer, port 18080).
 * Code may also assign URL before a request. It ends with "/".
 */
public class NetConfig {
    public static String URL = System.getProperty("pelvicfloor.server.url", "http://127.0.0.1:18080/");
}
