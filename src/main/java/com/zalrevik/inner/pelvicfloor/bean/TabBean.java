/*
 * Holds one tab's icon and display name. The icon is an Integer, so it may be null.
 */
package com.zalrevik.inner.pelvicfloor.bean;

/**
 *  tab 实体
 */
public class TabBean {
    //图标
    private Integer icon;
    //tab名称
    private String tabName;


    public TabBean(Integer icon,String tabName){
        this.icon = icon;
        this.tabName = tabName;
    }

    public Integer getIcon() {
        return icon;
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }
}
