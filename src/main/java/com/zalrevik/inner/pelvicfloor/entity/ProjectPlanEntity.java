/*
 * Project row for the electric plans, with the same shape as ProjectEntity but separate from it.
 * ShockPlanEntity.projectId refers to its id. The icon is boxed and can be null, so it must be
 * checked before it is used as an int.
 */
package com.zalrevik.inner.pelvicfloor.entity;

/**
 * A project that groups the electric plans (ShockPlanEntity.projectId).
 */
public class ProjectPlanEntity {
    private Long id;
    private String name; // 项目名称
    private Integer icon; // 图标资源id

    public ProjectPlanEntity(Long id, String name, Integer icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public ProjectPlanEntity() {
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

    public Integer getIcon() {
        return icon;
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
    }
}
