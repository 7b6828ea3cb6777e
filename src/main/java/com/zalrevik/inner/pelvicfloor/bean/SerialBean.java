/*
 * One selectable serial device file. The path is fixed at construction, and only the selection
 * flag changes afterwards.
 */
package com.zalrevik.inner.pelvicfloor.bean;

/**
 * 串口设备文件 (SerialAdapter 的一项)
 */
public class SerialBean {
    //设备文件路径, 如 /dev/ttyS4
    private String name;
    //是否选中
    private boolean select;

    public SerialBean(String name, boolean select) {
        this.name = name;
        this.select = select;
    }

    public String getName() {
        return name;
    }

    public boolean getSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
