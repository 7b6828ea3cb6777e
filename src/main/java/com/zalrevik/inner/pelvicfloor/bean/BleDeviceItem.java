/*
 * Holds one scanned BLE device together with the name, address and signal strength it was seen
 * with.
 */
package com.zalrevik.inner.pelvicfloor.bean;

import android.bluetooth.BluetoothDevice;

/**
 * One row of the BLE device list. A placeholder stands for the connected device when the scan
 * has not seen it.
 */
public class BleDeviceItem {
    public BluetoothDevice device;
    public String name;
    public String address;
    public int rssi;
    /**
     * The constructor leaves this false, so a placeholder row must be marked after it is built.
     */
    public boolean isPlaceholder;

    public BleDeviceItem(BluetoothDevice device, String name, String address, int rssi) {
        this.device = device;
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }
}
