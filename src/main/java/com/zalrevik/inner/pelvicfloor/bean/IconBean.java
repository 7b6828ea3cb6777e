/*
 * Pairs an icon resource with a selection flag. The icon is fixed at construction, and only the
 * flag can change afterwards.
 */
package com.zalrevik.inner.pelvicfloor.bean;

/**
 * 项目图标：图标资源与是否选中
 */
public class IconBean {
    private int icon;
    private boolean select;

    public IconBean(int icon, boolean select) {
        this.icon = icon;
        this.select = select;
    }

    public int getIcon() {
        return icon;
    }

    public boolean getSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
