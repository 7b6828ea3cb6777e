/*
 * Describes one treatment module: names, code, frequency, length in minutes, mode, timing and
 * pulse values, and for custom mode the stage list and four whole-number drive values. startBlock
 * and endBlock place the module in a run queue, and moveQueuedEnds shifts endBlock for a module
 * and every module after it. clone() makes a shallow copy, so customStageList is the same list
 * object in the copy and in the original.
 */
package com.zalrevik.inner.pelvicfloor.bean;

import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomStageEntity;

import java.io.Serializable;
import java.util.List;

/**
 * One module (or a title row, showType 0) of the selection lists and the run queues. It is read
 * from the assets JSON by fastjson, copied with clone() and travels inside SerializableMap.
 */
public class ModuleBean implements Cloneable, Serializable {
    private String name;
    /**
     * For rows under a title row, this is the value that ties them to that title, as
     * ModuleBeanWrapper describes.
     */
    private String moduleName;
    private String code;
    private String frequency;
    private int showType;// 1代表子条目，0代表父项目
    private int minute;
    private int modeType;// 0:磁场模式；1：自定义模式
    /**
     * endBlock is moved by the seconds passed to moveQueuedEnds, so it is kept in that same unit.
     * startBlock is never moved there.
     */
    private long startBlock;
    private long endBlock;
    /**
     * These are boxed, so a value that was never set stays null, and unboxing it into an int
     * throws NullPointerException.
     */
    private Integer count;
    private Integer cureCount;
    private Integer rate;
    private Integer pulseWidth;
    private Integer quickenTime;
    private Integer runTime;
    private Integer pauseTime;
    private Integer upTime;
    private Integer upKeepTime;
    private Integer downTime;
    private Integer downKeepTime;
    private Long entityId;
    private Long magnetismCustomId;
    private List<MagnetismCustomStageEntity> customStageList;
    // Custom-mode values: stored as whole numbers because they are sent with HexUtils.intToHexString.
    private int thyristorRate;
    private int thyristorPWM;
    private int boostRate;
    private int boostPWM;
    /**
     * clone() copies these flags too, so a copy starts out with the run and selection state of its
     * source.
     */
    private boolean isRun;
    private boolean isSelect;

    /**
     * Object.clone copies every field by value. The copy shares the customStageList object, so
     * changing its stages changes the original's stages as well. The AssertionError cannot be
     * reached because the class implements Cloneable.
     */
    @Override
    public ModuleBean clone() {
        try {
            return (ModuleBean) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getModeType() {
        return modeType;
    }

    public void setModeType(int modeType) {
        this.modeType = modeType;
    }

    public long getStartBlock() {
        return startBlock;
    }

    public void setStartBlock(long startBlock) {
        this.startBlock = startBlock;
    }

    public long getEndBlock() {
        return endBlock;
    }

    public void setEndBlock(long endBlock) {
        this.endBlock = endBlock;
    }

    /**
     * Moves the end of this module, and of every module queued after it, by seconds: a minute
     * changed while a run is paused. A module not in the queue moves nothing.
     */
    public static void moveQueuedEnds(List<?> queue, ModuleBean module, long seconds) {
        // indexOf uses equals, which this class does not override, so the module is found by
        // identity. If it is absent, indexOf gives -1 and the loop does nothing. Example: queue
        // [a, b, c], module b, seconds 30. Then b and c each gain 30 on endBlock, and a is left
        // alone.
        for (int i = queue.indexOf(module); i >= 0 && i < queue.size(); i++) {
            // The queue is typed List<?>, so each element is cast. An element of another type, at
            // or after the module's index, throws ClassCastException.
            ModuleBean queued = (ModuleBean) queue.get(i);
            queued.setEndBlock(queued.getEndBlock() + seconds);
        }
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getCureCount() {
        return cureCount;
    }

    public void setCureCount(Integer cureCount) {
        this.cureCount = cureCount;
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

    public Integer getUpTime() {
        return upTime;
    }

    public void setUpTime(Integer upTime) {
        this.upTime = upTime;
    }

    public Integer getUpKeepTime() {
        return upKeepTime;
    }

    public void setUpKeepTime(Integer upKeepTime) {
        this.upKeepTime = upKeepTime;
    }

    public Integer getDownTime() {
        return downTime;
    }

    public void setDownTime(Integer downTime) {
        this.downTime = downTime;
    }

    public Integer getDownKeepTime() {
        return downKeepTime;
    }

    public void setDownKeepTime(Integer downKeepTime) {
        this.downKeepTime = downKeepTime;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getMagnetismCustomId() {
        return magnetismCustomId;
    }

    public void setMagnetismCustomId(Long magnetismCustomId) {
        this.magnetismCustomId = magnetismCustomId;
    }

    public List<MagnetismCustomStageEntity> getCustomStageList() {
        return customStageList;
    }

    public void setCustomStageList(List<MagnetismCustomStageEntity> customStageList) {
        this.customStageList = customStageList;
    }

    public int getThyristorRate() {
        return thyristorRate;
    }

    /**
     * Math.round stores the nearest whole number: 12.5f gives 13, 12.4f gives 12, and -2.5f gives
     * -2. The fraction is lost, and the getter returns the rounded value.
     */
    public void setThyristorRate(float thyristorRate) {
        this.thyristorRate = Math.round(thyristorRate);
    }

    public int getThyristorPWM() {
        return thyristorPWM;
    }

    /**
     * Rounds the same way as setThyristorRate.
     */
    public void setThyristorPWM(float thyristorPWM) {
        this.thyristorPWM = Math.round(thyristorPWM);
    }

    public int getBoostRate() {
        return boostRate;
    }

    /**
     * Rounds the same way as setThyristorRate.
     */
    public void setBoostRate(float boostRate) {
        this.boostRate = Math.round(boostRate);
    }

    public int getBoostPWM() {
        return boostPWM;
    }

    /**
     * Rounds the same way as setThyristorRate.
     */
    public void setBoostPWM(float boostPWM) {
        this.boostPWM = Math.round(boostPWM);
    }

    public boolean isRun() {
        return isRun;
    }

    public void setRun(boolean run) {
        isRun = run;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }
}
