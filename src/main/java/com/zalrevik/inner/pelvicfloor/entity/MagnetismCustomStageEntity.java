/*
 * Row of one stage of a custom magnetic mode: frequency, work and pause times, repeat count and
 * the A and B pulse settings. customModeId links the stage to its MagnetismCustomEntity. Every
 * field is a String or a boxed number, all Serializable, so whole stage lists serialize without
 * extra code.
 */
package com.zalrevik.inner.pelvicfloor.entity;

import java.io.Serializable;

/**
 * One stage of a custom magnetic mode, linked to it by customModeId. Lists of stages travel in
 * SerializableMap, hence Serializable.
 */
public class MagnetismCustomStageEntity implements Serializable {
    /**
     * Fixed at 1, so the serialized form does not depend on a computed id. A stage written into a
     * Bundle reads back as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private Long id;
    /**
     * Equals the id of the owning MagnetismCustomEntity, and every stage of one mode shares it.
     */
    private Long customModeId; // 磁场自定义模式id
    private String loginPhone; // 用户登录账号
    private String name; // 名称
    /**
     * These values are boxed, so a stage whose values were never set carries null, and unboxing
     * one into an int throws NullPointerException.
     */
    private Integer rate; // 频率(Hz)
    private Integer workTime; // 工作时间(s)
    private Integer pauseTime; // 暂停时间(s)
    private Integer repeatCount; // 循环次数
    private Integer timeBaseA; // A脉宽调节
    private Integer timeBaseB; // B脉宽调节

    //以下字段和数据库无关
    private Integer dataType; // 0:阶段；1：添加阶段条目

    /**
     * Arguments follow the field order. rate, workTime, pauseTime, repeatCount, timeBaseA and
     * timeBaseB are all Integers, so swapping two of them still compiles and stores them in the
     * wrong columns.
     */
    public MagnetismCustomStageEntity(Long id, Long customModeId, String loginPhone, String name
            , Integer rate, Integer workTime, Integer pauseTime, Integer repeatCount
            , Integer timeBaseA, Integer timeBaseB) {
        this.id = id;
        this.customModeId = customModeId;
        this.loginPhone = loginPhone;
        this.name = name;
        this.rate = rate;
        this.workTime = workTime;
        this.pauseTime = pauseTime;
        this.repeatCount = repeatCount;
        this.timeBaseA = timeBaseA;
        this.timeBaseB = timeBaseB;
    }

    public MagnetismCustomStageEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCustomModeId() {
        return customModeId;
    }

    public void setCustomModeId(Long customModeId) {
        this.customModeId = customModeId;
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

    public Integer getRate() {
        return rate;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }

    public Integer getWorkTime() {
        return workTime;
    }

    public void setWorkTime(Integer workTime) {
        this.workTime = workTime;
    }

    public Integer getPauseTime() {
        return pauseTime;
    }

    public void setPauseTime(Integer pauseTime) {
        this.pauseTime = pauseTime;
    }

    public Integer getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(Integer repeatCount) {
        this.repeatCount = repeatCount;
    }

    public Integer getTimeBaseA() {
        return timeBaseA;
    }

    public void setTimeBaseA(Integer timeBaseA) {
        this.timeBaseA = timeBaseA;
    }

    public Integer getTimeBaseB() {
        return timeBaseB;
    }

    public void setTimeBaseB(Integer timeBaseB) {
        this.timeBaseB = timeBaseB;
    }

    public Integer getDataType() {
        return dataType;
    }

    public void setDataType(Integer dataType) {
        this.dataType = dataType;
    }
}
