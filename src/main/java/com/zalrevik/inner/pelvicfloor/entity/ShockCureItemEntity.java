/*
 * Stores one item of a shock cure: a named step with a frequency, a pulse width and four
 * durations, linked to its parent through shockCureId. It is a plain value holder with a full
 * constructor, an empty one, and a getter and setter for each field, and it validates nothing.
 */
package com.zalrevik.inner.pelvicfloor.entity;

public class ShockCureItemEntity {
    private Long id;
    /**
     * shockCureId is the item's only link to its owning cure record. An item built with the empty
     * constructor has it null until setShockCureId runs.
     */
    private Long shockCureId;
    private String name;              //名称
    private Integer rate;            //频率
    private Integer pulseWidth;      //脉宽
    /**
     * The four durations are separate Integers; no method here sums or compares them, and any of
     * them may be null or negative.
     */
    private Integer quickenTime;     //加速时长(s)
    private Integer runTime;         //运行时长(s)
    private Integer pauseTime;       //暂停时长(s)
    private Integer customTime;      //自定义时长(s)

    public ShockCureItemEntity(Long id, Long shockCureId
            , String name, Integer rate, Integer pulseWidth
            , Integer quickenTime, Integer runTime, Integer pauseTime, Integer customTime) {
        this.id = id;
        this.shockCureId = shockCureId;

        this.name = name;
        this.rate = rate;
        this.pulseWidth = pulseWidth;

        this.quickenTime = quickenTime;
        this.runTime = runTime;
        this.pauseTime = pauseTime;
        this.customTime = customTime;
    }

    public ShockCureItemEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getShockCureId() {
        return shockCureId;
    }

    public void setShockCureId(Long shockCureId) {
        this.shockCureId = shockCureId;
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

    public Integer getPulseWidth() {
        return pulseWidth;
    }

    public void setPulseWidth(Integer pulseWidth) {
        this.pulseWidth = pulseWidth;
    }

    public Integer getQuickenTime() {
        return quickenTime;
    }

    public void setQuickenTime(Integer quickenTime) {
        this.quickenTime = quickenTime;
    }

    public Integer getRunTime() {
        return runTime;
    }

    public void setRunTime(Integer runTime) {
        this.runTime = runTime;
    }

    public Integer getPauseTime() {
        return pauseTime;
    }

    public void setPauseTime(Integer pauseTime) {
        this.pauseTime = pauseTime;
    }

    public Integer getCustomTime() {
        return customTime;
    }

    public void setCustomTime(Integer customTime) {
        this.customTime = customTime;
    }
}
