/*
 * Plain holder for the figures on a custom group's summary card, with no logic. Counts start at 0,
 * the name and modifiedBy start as "", and modifiedTime starts at -1L. flexibility and cgCategory
 * start null.
 */
package com.me.smp.applicationcontrol.api.v1.model;

public class SummaryCardBean {
    private String customGroupName="";
    /**
     * -1L stands until a real modification time is set.
     */
    private Long modifiedTime=-1L;
    private String modifiedBy="";
    /**
     * Has no default, so it stays null until set, unlike the counts.
     */
    private Integer flexibility;
    private Integer appGroupCount=0;
    private Integer cgCategory;
    /**
     * Set independently of deployedComputerCount; nothing here requires deployed to be at most
     * total.
     */
    private Integer totalComputerCount=0;
    private Integer deployedComputerCount=0;
    private Integer greyListProductCount=0;
    private Integer greyListOrphanExeCount=0;

    public Integer getAppGroupCount() {
        return appGroupCount;
    }

    public void setAppGroupCount(Integer appGroupCount) {
        this.appGroupCount = appGroupCount;
    }

    public Integer getTotalComputerCount() {
        return totalComputerCount;
    }

    public void setTotalComputerCount(Integer totalComputerCount) {
        this.totalComputerCount = totalComputerCount;
    }

    public Integer getDeployedComputerCount() {
        return deployedComputerCount;
    }

    public void setDeployedComputerCount(Integer deployedComputerCount) {
        this.deployedComputerCount = deployedComputerCount;
    }

    public Integer getGreyListProductCount() {
        return greyListProductCount;
    }

    public void setGreyListProductCount(Integer greyListProductCount) {
        this.greyListProductCount = greyListProductCount;
    }

    public Integer getGreyListOrphanExeCount() {
        return greyListOrphanExeCount;
    }

    public void setGreyListOrphanExeCount(Integer greyListOrphanExeCount) {
        this.greyListOrphanExeCount = greyListOrphanExeCount;
    }

    public String getCustomGroupName() {
        return customGroupName;
    }

    public void setCustomGroupName(String customGroupName) {
        this.customGroupName = customGroupName;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Integer getFlexibility() {
        return flexibility;
    }

    public void setFlexibility(Integer flexibility) {
        this.flexibility = flexibility;
    }

    public Integer getCgCategory() {
        return cgCategory;
    }

    public void setCgCategory(Integer cgCategory) {
        this.cgCategory = cgCategory;
    }
}
