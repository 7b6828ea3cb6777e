/*
 * Request body shared by registration and password recovery. It is a set of plain string fields
 * with getters and setters and no checking of any kind.
 */
package com.zalrevik.inner.pelvicfloor.bean;

/**
 * 注册/找回密码 请求参数
 */
public class RegisterBean {
    //短信验证码
    private String code;
    //手机号
    private String mobile;
    //昵称
    private String nickname;
    //密码(MD5)
    private String password;
    //性别 1:男 2:女 3:未知
    private String sex;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Takes the password exactly as it should be sent; nothing in this class hashes it.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getSex() {
        return sex;
    }

    /**
     * Kept as text, for example "2", not as a number, so it is compared as a string.
     */
    public void setSex(String sex) {
        this.sex = sex;
    }
}
