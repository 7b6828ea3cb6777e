/*
 * A mutable holder for one message string. The string is set at construction and can be replaced
 * by setMsgData.
 */
package com.zalrevik.inner.pelvicfloor.event;

public class TempReceiveDataEvent {
    private String msgData;

    public TempReceiveDataEvent(String msgData) {
        this.msgData = msgData;
    }

    public String getMsgData() {
        return msgData;
    }

    public void setMsgData(String msgData) {
        this.msgData = msgData;
    }
}
