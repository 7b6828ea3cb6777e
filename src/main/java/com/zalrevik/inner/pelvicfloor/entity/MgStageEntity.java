/*
 * Describes one stage of a user's custom magnetic-field mode: three output channels A, B and C,
 * each with its own frequency and pulse width, plus run, stop and repeat values and a creation
 * date. Channel settings sit in parallel fields rather than an array, so code that handles a
 * channel by letter must read or write the matching rate and pulse-width pair. No method derives
 * or validates anything, and every setter accepts any value, including null.
 */
package com.zalrevik.inner.pelvicfloor.entity;

import java.util.Date;

public class MgStageEntity {
    private Long id;

    private Long userId;
    /**
     * Ties the stage to a custom mode id; several stage objects can carry the same value, and no
     * field here records their order within that mode.
     */
    private Long customModeId;       // 磁场自定义模式id
    private String name;             // 名称
    private Integer rateA;           // A频率(Hz)
    private Integer rateB;           // B频率(Hz)
    private Integer rateC;           // C频率(Hz)
    private Integer pulseWidthA;     // A脉宽
    private Integer pulseWidthB;     // B脉宽
    private Integer pulseWidthC;     // C脉宽

    /**
     * runTime, stopTime and repeatTime are Long while the channel fields are Integer, so moving
     * values between them needs an explicit conversion. The class itself fixes no unit for the
     * first two.
     */
    private Long runTime; // 上
    private Long stopTime; // 下
    private Long repeatTime; // 重复次数

    /**
     * The constructor and setter keep the very Date instance passed in, so later changes the
     * caller makes to that object show through here.
     */
    private Date createDate;

    /**
     * Fills all fourteen fields from the arguments in declaration order, with no checks.
     */
    public MgStageEntity(Long id, Long userId, Long customModeId
            , String name, Integer rateA, Integer rateB, Integer rateC
            , Integer pulseWidthA, Integer pulseWidthB, Integer pulseWidthC
            , Long runTime, Long stopTime, Long repeatTime
            , Date createDate) {
        this.id = id;
        this.userId = userId;
        this.customModeId = customModeId;

        this.name = name;

        this.rateA = rateA;
        this.rateB = rateB;
        this.rateC = rateC;
        this.pulseWidthA = pulseWidthA;
        this.pulseWidthB = pulseWidthB;
        this.pulseWidthC = pulseWidthC;
        this.runTime = runTime;
        this.stopTime = stopTime;
        this.repeatTime = repeatTime;

        this.createDate = createDate;
    }

    public MgStageEntity() {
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

    public Long getCustomModeId() {
        return customModeId;
    }

    public void setCustomModeId(Long customModeId) {
        this.customModeId = customModeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getRateA() {
        return rateA;
    }

    public void setRateA(Integer rateA) {
        this.rateA = rateA;
    }

    public Integer getRateB() {
        return rateB;
    }

    public void setRateB(Integer rateB) {
        this.rateB = rateB;
    }

    public Integer getRateC() {
        return rateC;
    }

    public void setRateC(Integer rateC) {
        this.rateC = rateC;
    }

    public Integer getPulseWidthA() {
        return pulseWidthA;
    }

    public void setPulseWidthA(Integer pulseWidthA) {
        this.pulseWidthA = pulseWidthA;
    }

    public Integer getPulseWidthB() {
        return pulseWidthB;
    }

    public void setPulseWidthB(Integer pulseWidthB) {
        this.pulseWidthB = pulseWidthB;
    }

    public Integer getPulseWidthC() {
        return pulseWidthC;
    }

    public void setPulseWidthC(Integer pulseWidthC) {
        this.pulseWidthC = pulseWidthC;
    }

    public Long getRunTime() {
        return runTime;
    }

    public void setRunTime(Long runTime) {
        this.runTime = runTime;
    }

    public Long getStopTime() {
        return stopTime;
    }

    public void setStopTime(Long stopTime) {
        this.stopTime = stopTime;
    }

    public Long getRepeatTime() {
        return repeatTime;
    }

    public void setRepeatTime(Long repeatTime) {
        this.repeatTime = repeatTime;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
