/*
 * Describes one shock module inside a project for a user: a frequency, a pulse width and seven
 * timing values in seconds, covering the accelerate, run and pause phases and the rise, rise-hold,
 * fall and fall-hold phases. The full constructor sets the persistent fields together. The
 * selection flag lives only in memory and is handled apart from them. The class holds data only
 * and validates nothing.
 */
package com.zalrevik.inner.pelvicfloor.entity;

public class ShockModuleEntity {
    private Long id;
    private Long projectId;         // 所属项目id
    private Long userId;
    private String name;            // 模块名称
    private Integer rate;           // 频率
    private Integer pulseWidth;     // 脉宽
    private Integer quickenTime;    // 加速时长(s)
    private Integer runTime;        // 运行时长(s)
    private Integer pauseTime;      // 暂停时长(s)
    /**
     * The four rise and fall durations are independent fields; no method sums them or enforces
     * their order.
     */
    private Integer upTime;         // 上升时长(s)
    private Integer upKeepTime;     // 上升保持时长(s)
    private Integer downTime;       // 下降时长(s)
    private Integer downKeepTime;   // 下降保持时长(s)

    //以下字段和数据库无关
    private boolean isSelect;       // 是否选中

    /**
     * Takes all thirteen persistent values but not the selection flag, which starts false because
     * a primitive boolean defaults to false.
     */
    public ShockModuleEntity(Long id, Long projectId, Long userId
            , String name, Integer rate, Integer pulseWidth
            , Integer quickenTime
            , Integer runTime, Integer pauseTime
            , Integer upTime
            , Integer upKeepTime, Integer downTime, Integer downKeepTime) {
        this.id = id;
        this.projectId = projectId;
        this.userId = userId;

        this.name = name;
        this.rate = rate;
        this.pulseWidth = pulseWidth;

        this.quickenTime = quickenTime;
        this.runTime = runTime;
        this.pauseTime = pauseTime;

        this.upTime = upTime;

        this.upKeepTime = upKeepTime;
        this.downTime = downTime;
        this.downKeepTime = downKeepTime;
    }

    public ShockModuleEntity() {
    }

    /**
     * Under the JavaBeans rule for boolean getters, isSelect and setSelect expose a property named
     * select, not isSelect, to any tool that maps beans by name.
     */
    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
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
}
