/*
 * Row of one cure inside an electric plan: its plan, name and interval in days. It sits between
 * ShockPlanEntity and ShockCureItemEntity in the project, plan, cure, item chain.
 */
package com.zalrevik.inner.pelvicfloor.entity;

/**
 * A cure of an electric plan; its items are ShockCureItemEntity rows whose shockCureId is this id.
 */
public class ShockCureEntity {
    private Long id;
    /**
     * Equals ShockPlanEntity.id of the plan that owns this cure.
     */
    private Long shockPlanId; // 所属方案id
    private String name; // 名称
    /**
     * The 0 to 3 range is not enforced here: the setter stores any value, including null.
     */
    private Integer intervalDay; // 间隔天数(0~3)

    public ShockCureEntity(Long id, Long shockPlanId, String name, Integer intervalDay) {
        this.id = id;
        this.shockPlanId = shockPlanId;
        this.name = name;
        this.intervalDay = intervalDay;
    }

    public ShockCureEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getShockPlanId() {
        return shockPlanId;
    }

    public void setShockPlanId(Long shockPlanId) {
        this.shockPlanId = shockPlanId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getIntervalDay() {
        return intervalDay;
    }

    public void setIntervalDay(Integer intervalDay) {
        this.intervalDay = intervalDay;
    }
}
