/*
 * Patient entry in the selection list: id, name and whether it is ticked. The id is boxed, so an
 * entry read without one carries null.
 */
package com.zalrevik.inner.pelvicfloor.bean;

/**
 * A patient picked for treatment, kept as a JSON list under SELECT_USER_DATA.
 */
public class UseUserBean {
    private Long id;
    private String name;
    private boolean isSelect;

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

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }
}
