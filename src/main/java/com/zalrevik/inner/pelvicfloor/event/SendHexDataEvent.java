/*
 * Carries a string to send together with an optional SerialService.OnMsgListener. The one-argument
 * constructor leaves the listener null, so getOnListener returns null for it.
 */
package com.zalrevik.inner.pelvicfloor.event;

import com.zalrevik.inner.pelvicfloor.service.SerialService;

public class SendHexDataEvent {
    private String data;
    private SerialService.OnMsgListener onMsgListener;

    public SendHexDataEvent(String data) {
        this.data = data;
    }

    public SendHexDataEvent(String data, SerialService.OnMsgListener listener) {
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
