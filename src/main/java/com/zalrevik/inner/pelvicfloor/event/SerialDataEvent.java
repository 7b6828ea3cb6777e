/*
 * Holds received text along with its receive time, port name and hex form. The one-argument
 * constructor sets only the text, so getRecTime, getComPort and getHexData then return null.
 */
package com.zalrevik.inner.pelvicfloor.event;

public class SerialDataEvent {
    private String recTime;
    private String comPort;
    private String data;
    private String hexData;

    public SerialDataEvent(String data) {
        this.data = data;
    }

    public SerialDataEvent(String recTime, String comPort, String data, String hexData) {
        this.recTime = recTime;
        this.comPort = comPort;
        this.data = data;
        this.hexData = hexData;
    }

    public String getRecTime() {
        return recTime;
    }

    public String getComPort() {
        return comPort;
    }

    public String getData() {
        return data;
    }

    public String getHexData() {
        return hexData;
    }
}
