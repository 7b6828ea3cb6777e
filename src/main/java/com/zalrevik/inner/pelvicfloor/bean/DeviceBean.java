/*
 * Immutable pair of the chosen device id and its type. Both are fixed at construction because the
 * class has no setters.
 */
package com.zalrevik.inner.pelvicfloor.bean;

/**
 * 选中的设备：设备ID（来自设置）与设备类型（1为部位设备BW，2为盆底设备PD）
 */
public class DeviceBean {
    private String deviceId;
    private int deviceType;

    public DeviceBean(String deviceId, int deviceType) {
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDeviceType() {
        return deviceType;
    }
}
