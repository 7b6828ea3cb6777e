/*
 * Row of one course in a user's magnetic plan: id, owning user id and name. The empty constructor
 * leaves all three null.
 */
package com.zalrevik.inner.pelvicfloor.entity;

/**
 * A course of a user's magnetic plan; MagnetismPlanEntity.courseId points at its id.
 */
public class MagnetismPlanCourseEntity {
    private Long id;
    /**
     * Ties the course to one user. The course's own id is what MagnetismPlanEntity.courseId refers
     * to.
     */
    private Long userId;
    private String name; // 课程名称

    public MagnetismPlanCourseEntity(Long id, Long userId, String name) {
        this.id = id;
        this.userId = userId;
        this.name = name;
    }

    public MagnetismPlanCourseEntity() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
