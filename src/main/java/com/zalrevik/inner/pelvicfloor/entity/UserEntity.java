/*
 * Holds one user's profile: login account, name and contact phone, age and sex, avatar path and
 * its source, delivery and pelvic-floor notes, probe lifespan counters, a bound probe device id,
 * health tags and a creation stamp. It implements Serializable with a fixed serialVersionUID, so
 * serialized copies stay readable after compatible changes to the class. Besides the persistent
 * fields it keeps an in-memory selection flag. The full constructor fills every persistent field
 * and leaves that flag false. Everything else is plain getters and setters with no checks.
 */
package com.zalrevik.inner.pelvicfloor.entity;

import java.io.Serializable;

public class UserEntity implements Serializable {
    /**
     * Fixing the UID stops Java serialization from computing one from the class shape. Adding or
     * removing a field keeps old streams readable, but changing a field's type can still break
     * them.
     */
    private static final long serialVersionUID = -1671056876634895717L;
    private Long id;
    private String loginPhone;          // 用户登录账号
    private String name;                // 用户姓名
    private String phone;               // 用户联系电话
    private Integer age;                // 用户年龄
    /**
     * sex and headSource are Integer codes, not enums; any other number, or null, is accepted and
     * stored unchanged.
     */
    private Integer sex;                // 用户性别(0:女,1:男)
    private String headPath;            // 头像路径
    private Integer headSource;         // 头像来源(0:网络头像,1:本地头像)
    private String deliverySituation;   // 分娩情况
    private String evaluationScore;     // 盆底评分
    private String remark;              // 备注
    /**
     * The two probe counters are separate Integers and nothing here compares them, so the used
     * count can be set above the total without any error.
     */
    private Integer probeLifespanUseNum; // 探头寿命已使用数
    private Integer probeLifespanCountNum; // 探头寿命总数
    /**
     * Because this is a Long, null is a possible third state besides 0 and a real id, and a test
     * for 0 alone does not catch it.
     */
    private Long probeDeviceId;         // 绑定探头器件ID(0:未绑定)
    private String healthDetails;          // 多选的健康类型，多条逗号;隔开
    private Long createTime;            // 创建时间(时间戳)

    //以下字段和数据库无关
    private boolean isSelect;

    /**
     * Sets all sixteen persistent fields in argument order. isSelect is not a parameter, so it
     * keeps its default of false.
     */
    public UserEntity(Long id, String loginPhone, String name, String phone, Integer age
            , Integer sex, String headPath, Integer headSource
            , String deliverySituation, String evaluationScore
            , String remark, Integer probeLifespanUseNum, Integer probeLifespanCountNum
            , Long probeDeviceId, String healthDetails, Long createTime) {
        this.id = id;
        this.loginPhone = loginPhone;

        this.name = name;
        this.phone = phone;
        this.age = age;
        this.sex = sex;
        this.headPath = headPath;
        this.headSource = headSource;

        this.deliverySituation = deliverySituation;
        this.evaluationScore = evaluationScore;

        this.remark = remark;
        this.probeLifespanUseNum = probeLifespanUseNum;
        this.probeLifespanCountNum = probeLifespanCountNum;
        this.probeDeviceId = probeDeviceId;

        this.healthDetails = healthDetails;

        this.createTime = createTime;
    }

    public UserEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public String getHeadPath() {
        return headPath;
    }

    public void setHeadPath(String headPath) {
        this.headPath = headPath;
    }

    public Integer getHeadSource() {
        return headSource;
    }

    public void setHeadSource(Integer headSource) {
        this.headSource = headSource;
    }

    public String getDeliverySituation() {
        return deliverySituation;
    }

    public void setDeliverySituation(String deliverySituation) {
        this.deliverySituation = deliverySituation;
    }

    public String getEvaluationScore() {
        return evaluationScore;
    }

    public void setEvaluationScore(String evaluationScore) {
        this.evaluationScore = evaluationScore;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getProbeLifespanUseNum() {
        return probeLifespanUseNum;
    }

    public void setProbeLifespanUseNum(Integer probeLifespanUseNum) {
        this.probeLifespanUseNum = probeLifespanUseNum;
    }

    public Integer getProbeLifespanCountNum() {
        return probeLifespanCountNum;
    }

    public void setProbeLifespanCountNum(Integer probeLifespanCountNum) {
        this.probeLifespanCountNum = probeLifespanCountNum;
    }

    public Long getProbeDeviceId() {
        return probeDeviceId;
    }

    public void setProbeDeviceId(Long probeDeviceId) {
        this.probeDeviceId = probeDeviceId;
    }

    public String getHealthDetails() {
        return healthDetails;
    }

    public void setHealthDetails(String healthDetails) {
        this.healthDetails = healthDetails;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    /**
     * The flag is not marked transient, so although it is kept out of the database it is still
     * written by Java serialization. Bean tools see it as a property named select.
     */
    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }
}
