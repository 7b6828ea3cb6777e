/*
 * Row of the local account table: a boxed id, the mobile number used to sign in, the password
 * hash, nickname, sex, login and device types, and the registration date. The full constructor
 * fills every column at once. The empty constructor leaves every field null, to be filled through
 * the setters.
 */
package com.zalrevik.inner.pelvicfloor.entity;

import java.util.Date;

/**
 * A local sign-in account, made by RegisterUserActivity; mobile is the account name and
 * password holds the MD5 of the password.
 */
public class LoginEntity {
    /**
     * Boxed, so it can be null until it is set.
     */
    private Long id;
    private String mobile; // 登录手机号
    private String password; // 密码(MD5)
    private String nickname; // 昵称
    private String sex; // 性别("1":男,"2":女)
    private Integer loginType; // 登录类型
    private Integer deviceType; // 设备类型
    /**
     * Date is mutable and the getter returns this same object, so changing the returned Date also
     * changes this row.
     */
    private Date loginDate; // 注册时间

    /**
     * Arguments follow the field order. mobile, password, nickname and sex are all Strings, so
     * passing them in the wrong order still compiles and stores them in the wrong columns.
     */
    public LoginEntity(Long id, String mobile, String password, String nickname
            , String sex, Integer loginType, Integer deviceType, Date loginDate) {
        this.id = id;
        this.mobile = mobile;
        this.password = password;
        this.nickname = nickname;
        this.sex = sex;
        this.loginType = loginType;
        this.deviceType = deviceType;
        this.loginDate = loginDate;
    }

    public LoginEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public Integer getLoginType() {
        return loginType;
    }

    public void setLoginType(Integer loginType) {
        this.loginType = loginType;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public Date getLoginDate() {
        return loginDate;
    }

    public void setLoginDate(Date loginDate) {
        this.loginDate = loginDate;
    }
}
