/*
 * A callback interface with one method that takes a boolean flag.
 */
package com.zalrevik.inner.pelvicfloor.event;

public interface SendDataListens {
    void SendBackListen(boolean flag);
}
