/*
 * Keeps only the mobile number of the signed-in account; no other field maps onto this class.
 */
package com.zalrevik.inner.pelvicfloor.bean;

/**
 * The signed-in account, stored as JSON under NOW_LOGIN_USER_DATA.
 */
public class UserBean {
    private String mobile;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
