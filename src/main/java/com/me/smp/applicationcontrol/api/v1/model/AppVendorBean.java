package com.me.smp.applicationcontrol.api.v1.model;

/**
 * A vendor: its id, its name and whether it is verified (CERTIFIED_VENDOR or
 * UNCERTIFIED_VENDOR). The id is -1, no vendor, until set; the other two stay null until set.
 */
public class AppVendorBean {
    private Long vendorID = -1L;
    private String vendorName;
    private Integer isVerified;

    public Long getVendorID() {
        return vendorID;
    }

    public void setVendorID(Long vendorID) {
        this.vendorID = vendorID;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public Integer getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(Integer isVerified) {
        this.isVerified = isVerified;
    }
}
