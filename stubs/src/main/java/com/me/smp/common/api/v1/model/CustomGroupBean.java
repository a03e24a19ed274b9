// Stand-in for the host: a custom group's resource id, name and category, written from the module's calls.
package com.me.smp.common.api.v1.model;

public class CustomGroupBean {

    private Long resourceID;
    private String name;
    private Integer cgCategory;

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCgCategory() {
        return cgCategory;
    }

    public void setCgCategory(Integer cgCategory) {
        this.cgCategory = cgCategory;
    }
}
