package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.json.JSONObject;

/**
 * A local administrator account found on computers, or an account excluded from discovery and
 * remediation. Fields stay null until set. Unknown JSON fields are ignored when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocalAdminUserBean {

    private Long userId;
    private String userName;
    private String fullName;
    private String sId;
    private String domain;
    private Boolean buildInAdminUser;
    private Long resourceId;
    private Long resourceCount;

    /**
     * The excluded-account entry of the discovery and remediation settings, keyed by the
     * LocalAdminExcludeUser columns. With org.json a null value leaves its key out.
     */
    public JSONObject fetchLocalAdminUserDetailedMap() {
        JSONObject userObj = new JSONObject();
        userObj.put("ACCOUNT_NAME", this.userName);
        userObj.put("BUILTIN_ADMIN_USER", this.buildInAdminUser);
        return userObj;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getsId() {
        return sId;
    }

    public void setsId(String sId) {
        this.sId = sId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Boolean getBuildInAdminUser() {
        return buildInAdminUser;
    }

    public void setBuildInAdminUser(Boolean buildInAdminUser) {
        this.buildInAdminUser = buildInAdminUser;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public Long getResourceCount() {
        return resourceCount;
    }

    public void setResourceCount(Long resourceCount) {
        this.resourceCount = resourceCount;
    }
}
