/*
 * Carries a string to send and an optional SerialService.OnMsgListener. The one-argument
 * constructor leaves the listener null, so getOnListener returns null for such events.
 */
package com.zalrevik.inner.pelvicfloor.event;

import com.zalrevik.inner.pelvicfloor.service.SerialService;

public class SendDataEvent {
    private String data;
    private SerialService.OnMsgListener onMsgListener;

    public SendDataEvent(String data) {
        this.data = data;
    }

    public SendDataEvent(String data, SerialService.OnMsgListener listener) {
        this.data = data;
        this.onMsgListener = listener;
    }

    public String getData() {
        return data;
    }

    public SerialService.OnMsgListener getOnListener(){
        return onMsgListener;
    }
}
