/*
 * Event carrying one text message to send over BLE. The one-argument constructor leaves the
 * listener null, so a handler must check getSendDataListens before it calls the listener.
 */
package com.zalrevik.inner.pelvicfloor.event;

/**
 * Text to write to the BLE characteristic. The listener, when given, hears whether the write was
 * started.
 */
public class SendBleDataEvent {
    private String msg;
    private SendDataListens sendDataListens;

    public SendBleDataEvent(String msg) {
        this.msg = msg;
    }

    public SendBleDataEvent(String msg, SendDataListens sendDataListens) {
        this.msg = msg;
        this.sendDataListens = sendDataListens;
    }

    public String getMsg() {
        return msg;
    }

    public SendDataListens getSendDataListens() {
        return sendDataListens;
    }
}
