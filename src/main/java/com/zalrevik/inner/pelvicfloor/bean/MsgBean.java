/*
 * Generic server reply. data is typed Object, so each caller must cast or re-parse it into the
 * payload type it expects.
 */
package com.zalrevik.inner.pelvicfloor.bean;

/**
 * The server's answer: code 200 means success, data holds the payload.
 */
public class MsgBean {
    private int code;
    private Object data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
