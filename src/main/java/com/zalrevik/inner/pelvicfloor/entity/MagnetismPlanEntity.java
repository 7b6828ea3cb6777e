/*
 * Holds one plan record for the magnetic-field mode: its identity and owner, the course it belongs
 * to, session counts and interval, which mode drives it, an update stamp, and three values kept
 * apart from the full constructor. The class carries no logic. Values get in only through the full
 * constructor or the setters. Every field is a nullable wrapper, so callers that unbox a count to
 * int must check it for null first.
 */
package com.zalrevik.inner.pelvicfloor.entity;

public class MagnetismPlanEntity {
    private Long id;
    private String name;// 名称
    private String code;// 编号

    private Long userId;
    private Long courseId;// 所属课程id
    /**
     * courseName is not a constructor parameter, so a plan built with the full constructor has it
     * null until setCourseName is called.
     */
    private String courseName;

    private Integer cureCount;// 治疗次数
    private Integer treatCount;// 特训次数
    private Integer treatTime;// 特训次间隔(该课程完成时间结束时间+间隔时间=下一次特训开始时间，为0当天可训),天为单位
    /**
     * Nothing here keeps modeType and magnetismCustomId consistent: setting one never changes or
     * checks the other, so a stale custom id can remain after the mode changes.
     */
    private Integer modeType;// 0:磁场模式；1：自定义模式
    private Long magnetismCustomId;// 磁场自定义模式id
    /**
     * dataType and dataPos are also left out of the full constructor, so both start null rather
     * than 0, and null matches neither of the listed states.
     */
    private Integer dataType;//  0:数据库中；1：历史数据
    private Integer dataPos;//  0：未选中；1：选中

    private Long updateTime;

    /**
     * Sets eleven of the fourteen fields in argument order; courseName, dataType and dataPos stay
     * null. Arguments are stored as given, with no range or null checks.
     */
    public MagnetismPlanEntity(Long id, String name, String code, Long userId, Long courseId
            , Integer cureCount, Integer treatCount, Integer treatTime
            , Integer modeType, Long magnetismCustomId
            , Long updateTime) {
        this.id = id;
        this.name = name;
        this.code = code;

        this.userId = userId;
        this.courseId = courseId;

        this.cureCount = cureCount;
        this.treatCount = treatCount;
        this.treatTime = treatTime;

        this.modeType = modeType;
        this.magnetismCustomId = magnetismCustomId;

        this.updateTime = updateTime;
    }

    /**
     * Leaves every field null, so each value must then be set through its setter.
     */
    public MagnetismPlanEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getCourseId() {
        return courseId;
    }

    public void setCourseId(Long courseId) {
        this.courseId = courseId;
    }

    public Integer getCureCount() {
        return cureCount;
    }

    public void setCureCount(Integer cureCount) {
        this.cureCount = cureCount;
    }

    public Integer getTreatCount() {
        return treatCount;
    }

    public void setTreatCount(Integer treatCount) {
        this.treatCount = treatCount;
    }

    public Integer getTreatTime() {
        return treatTime;
    }

    public void setTreatTime(Integer treatTime) {
        this.treatTime = treatTime;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public Integer getDataType() {
        return dataType;
    }

    public void setDataType(Integer dataType) {
        this.dataType = dataType;
    }

    public Integer getDataPos() {
        return dataPos;
    }

    public void setDataPos(Integer dataPos) {
        this.dataPos = dataPos;
    }

    public Integer getModeType() {
        return modeType;
    }

    public void setModeType(Integer modeType) {
        this.modeType = modeType;
    }

    public Long getMagnetismCustomId() {
        return magnetismCustomId;
    }

    public void setMagnetismCustomId(Long magnetismCustomId) {
        this.magnetismCustomId = magnetismCustomId;
    }
}
