/*
 * Plan row: id, the ProjectPlanEntity id it belongs to, and a name. ShockCureEntity rows point
 * back to it through shockPlanId. The empty constructor leaves every field null.
 */
package com.zalrevik.inner.pelvicfloor.entity;

/**
 * An electric plan in a ProjectPlanEntity project.
 */
public class ShockPlanEntity {
    private Long id;
    private Long projectId; // 所属项目id
    private String name; // 方案名称

    public ShockPlanEntity(Long id, Long projectId, String name) {
        this.id = id;
        this.projectId = projectId;
        this.name = name;
    }

    public ShockPlanEntity() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
