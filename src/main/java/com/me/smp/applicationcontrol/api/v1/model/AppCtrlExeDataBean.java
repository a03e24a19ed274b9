/*
 * Holds the attributes of one scanned executable as plain mutable fields, with no checks and
 * nothing derived. Each field is read through an accessor named after the field itself, except
 * getElevationType, and written through a matching setter.
 */
package com.me.smp.applicationcontrol.api.v1.model;

/**
 * One executable of an agent scan, read from the short keys FN, VN, TI, PN, BI, IV, IE, SH, FUP
 * and CN. parentExeHashMapID holds the HASH_EXE_PROD_VENDOR_ID of its parent process, or null.
 */
public class AppCtrlExeDataBean {

    private String fileName;
    private String vendorName;
    private String teamId;
    private String productName;
    private String bundleId;
    /**
     * A primitive int, so it is 0 until setIsVerified is called, and an unset bean cannot be told
     * apart from one explicitly set to 0.
     */
    private int isVerified;
    /**
     * Also a primitive and so 0 until set; its accessor alone keeps the get prefix.
     */
    private int elevationType;
    private String sha256;
    private String fullPath;
    private String companyName;
    /**
     * Typed Object so the setter takes whatever id type the caller holds; readers must cast it,
     * and null means there is no parent.
     */
    private Object parentExeHashMapID;

    public String fileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String vendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String teamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String productName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String bundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public int isVerified() {
        return isVerified;
    }

    public void setIsVerified(int isVerified) {
        this.isVerified = isVerified;
    }

    public int getElevationType() {
        return elevationType;
    }

    public void setElevationType(int elevationType) {
        this.elevationType = elevationType;
    }

    public String sha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public String fullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String companyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Object parentExeHashMapID() {
        return parentExeHashMapID;
    }

    public void setParentExeHashMapID(Object parentExeHashMapID) {
        this.parentExeHashMapID = parentExeHashMapID;
    }
}
