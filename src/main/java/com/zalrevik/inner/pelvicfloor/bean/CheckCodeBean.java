/*
 * Carries the single key string that the code check returns, with a plain getter and setter.
 */
package com.zalrevik.inner.pelvicfloor.bean;

/**
 * api/user/checkCode 返回的数据: 重置密码用的 key
 */
public class CheckCodeBean {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
