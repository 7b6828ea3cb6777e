/*
 * Row of a custom magnetic mode: an owner, a name, four drive values and a creation date. Stage
 * rows point to it through their customModeId. The drive values are boxed Floats, while ModuleBean
 * keeps them as rounded ints.
 */
package com.zalrevik.inner.pelvicfloor.entity;

import java.util.Date;

/**
 * A custom magnetic mode of a signed-in account (loginPhone), made for a user (userId). Its stages
 * are MagnetismCustomStageEntity rows whose customModeId is this id.
 */
public class MagnetismCustomEntity {
    private Long id;
    private Long userId;
    private String loginPhone; // 用户登录账号
    private String name; // 名称
    /**
     * Passing an unset value to ModuleBean.setThyristorRate(float) unboxes null and throws
     * NullPointerException. A value of 12.6 is stored there as 13.
     */
    private Float thyristorRate; // 可控硅频率
    private Float thyristorPWM; // 可控硅脉宽
    private Float boostRate; // 升压频率
    private Float boostPWM; // 升压脉宽
    /**
     * Date is mutable and the getter returns this same object, so changing the returned Date also
     * changes this row.
     */
    private Date createDate; // 创建时间

    //以下字段和数据库无关
    private Integer dataType; // 2:添加模式条目

    /**
     * dataType is not a parameter here, so a row built this way has a null dataType.
     */
    public MagnetismCustomEntity(Long id, Long userId, String loginPhone, String name
            , Float thyristorRate, Float thyristorPWM, Float boostRate, Float boostPWM
            , Date createDate) {
        this.id = id;
        this.userId = userId;
        this.loginPhone = loginPhone;
        this.name = name;
        this.thyristorRate = thyristorRate;
        this.thyristorPWM = thyristorPWM;
        this.boostRate = boostRate;
        this.boostPWM = boostPWM;
        this.createDate = createDate;
    }

    public MagnetismCustomEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getLoginPhone() {
        return loginPhone;
    }

    public void setLoginPhone(String loginPhone) {
        this.loginPhone = loginPhone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Float getThyristorRate() {
        return thyristorRate;
    }

    public void setThyristorRate(Float thyristorRate) {
        this.thyristorRate = thyristorRate;
    }

    public Float getThyristorPWM() {
        return thyristorPWM;
    }

    public void setThyristorPWM(Float thyristorPWM) {
        this.thyristorPWM = thyristorPWM;
    }

    public Float getBoostRate() {
        return boostRate;
    }

    public void setBoostRate(Float boostRate) {
        this.boostRate = boostRate;
    }

    public Float getBoostPWM() {
        return boostPWM;
    }

    public void setBoostPWM(Float boostPWM) {
        this.boostPWM = boostPWM;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Integer getDataType() {
        return dataType;
    }

    public void setDataType(Integer dataType) {
        this.dataType = dataType;
    }
}
