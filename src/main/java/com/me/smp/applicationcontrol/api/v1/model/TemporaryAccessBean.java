/*
 * Carries one temporary access record for the API: Jackson reads and writes it as JSON, and
 * fetchProperties and setProperties convert it to and from a java.util.Properties map. Both
 * methods first hand the map to the PolicyBean parent and then handle this class's own fields,
 * each under a key equal to the field name. On the way out a null field becomes a default, and on
 * the way in a missing key gives the same default, so after setProperties no field here is null.
 * setProperties also derives agentStatus from an optional actionType key.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Properties;

/**
 * Jackson skips JSON properties that have no matching field instead of failing, and leaves null
 * fields out of its output, so a bean filled by setProperties writes all of its own fields while a
 * freshly built one writes only those that were set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonAutoDetect
public class TemporaryAccessBean extends PolicyBean {
    /**
     * Every field is boxed so that null can mean unset; fetchProperties and setProperties swap
     * null for the defaults each uses.
     */
    private Long tempAccessID;
    private Integer durationType;
    private Long durationFrom;
    private Long durationTo;
    private Long durationMinutes;
    private Integer tempAccessType;
    private String accessCode;
    private Long userID;
    private String userName;
    private Long computerID;
    private Integer platformID;
    private String computerName;
    private Boolean isAllowAllApps;
    private Boolean isSelfElevation;
    private Boolean isAllowBlocklist;
    private String agentStatus;
    private String agentRemark;
    private Long agentAppliedTime;
    private Boolean summaryRequest;
    private Long expiryTime;
    private String friendlyComputerName;

    @Override
    public Properties fetchProperties() {
        // Starts from the parent's map, so the parent's keys and these keys share one Properties
        // object; any key the parent already wrote under the same name is replaced by the value
        // put here.
        Properties properties = super.fetchProperties();

        // Properties is a Hashtable, which throws NullPointerException on a null value, so each
        // null field is swapped for a default: zero for numbers, an empty string for text and
        // false for flags.
        properties.put("tempAccessID", this.tempAccessID != null ? this.tempAccessID : 0);
        properties.put("durationType", this.durationType != null ? this.durationType : 0);
        properties.put("durationFrom", this.durationFrom != null ? this.durationFrom.longValue() : 0L);
        properties.put("durationTo", this.durationTo != null ? this.durationTo.longValue() : 0L);
        properties.put("expiryTime", this.expiryTime != null ? this.expiryTime.longValue() : 0L);
        properties.put("durationMinutes", this.durationMinutes != null ? this.durationMinutes.longValue() : 0L);
        properties.put("tempAccessType", this.tempAccessType != null ? this.tempAccessType : 0);
        properties.put("accessCode", this.accessCode != null ? this.accessCode : "");
        properties.put("userID", this.userID != null ? this.userID : 0L);
        properties.put("userName", this.userName != null ? this.userName : "");
        properties.put("computerID", this.computerID != null ? this.computerID.longValue() : 0L);
        // platformID defaults to 1, not 0, both here and in setProperties, so an unset platform
        // comes back as 1.
        properties.put("platformID", this.platformID != null ? this.platformID : 1);
        properties.put("computerName", this.computerName != null ? this.computerName : "");
        properties.put("friendlyComputerName", this.friendlyComputerName != null ? this.friendlyComputerName : "");
        properties.put("isAllowAllApps", this.isAllowAllApps != null ? this.isAllowAllApps : false);
        properties.put("isAllowBlocklist", this.isAllowBlocklist != null ? this.isAllowBlocklist : false);
        properties.put("isSelfElevation", this.isSelfElevation != null ? this.isSelfElevation : false);

        properties.put("agentStatus", this.agentStatus != null ? this.agentStatus : "");
        properties.put("agentRemark", this.agentRemark != null ? this.agentRemark : "");
        properties.put("agentAppliedTime", this.agentAppliedTime != null ? this.agentAppliedTime.longValue() : 0L);
        properties.put("summaryRequest", this.summaryRequest != null ? this.summaryRequest.booleanValue() : false);

        return properties;
    }

    @Override
    public void setProperties(Properties properties) {
        // The parent goes first, so its fields are filled before this class reads its own keys
        // from the same map.
        super.setProperties(properties);

        // Each value must already be the boxed type its cast names: Long for IDs, times and
        // minutes, Integer for the type codes and platform, Boolean for flags and String for text.
        // Any other type throws ClassCastException, while a missing key gives the same default
        // that fetchProperties uses.
        this.tempAccessID = properties.get("tempAccessID") != null ? (Long) properties.get("tempAccessID") : 0L;
        this.durationFrom = properties.get("durationFrom") != null ? ((Long) properties.get("durationFrom"))
                .longValue() : 0L;
        this.durationTo = properties.get("durationTo") != null ? ((Long) properties.get("durationTo")).longValue()
                : 0L;
        this.expiryTime = properties.get("expiryTime") != null ? ((Long) properties.get("expiryTime")).longValue()
                : 0L;
        this.durationMinutes = properties.get("durationMinutes") != null ? (Long) properties.get("durationMinutes")
                : 0L;
        this.userID = properties.get("userID") != null ? ((Long) properties.get("userID")) : 0L;
        this.computerID = properties.get("computerID") != null ? ((Long) properties.get("computerID")).longValue()
                : 0L;
        this.isAllowAllApps = properties.get("isAllowAllApps") != null ? ((Boolean) properties.get("isAllowAllApps"))
                .booleanValue() : false;
        this.isAllowBlocklist = properties.get("isAllowBlocklist") != null ? ((Boolean) properties.get("isAllowBlocklist"))
                .booleanValue() : false;
        this.isSelfElevation = properties.get("isSelfElevation") != null ? ((Boolean) properties.get("isSelfElevation"))
                .booleanValue() : false;
        this.agentAppliedTime = properties.get("agentAppliedTime") != null
                ? ((Long) properties.get("agentAppliedTime")).longValue()
                : 0L;
        this.durationType = properties.get("durationType") != null
                ? (Integer) properties.get("durationType")
                : 0;
        // Defaulting to 0 keeps tempAccessType non-null, which the actionType check below needs
        // when it calls intValue.
        this.tempAccessType = properties.get("tempAccessType") != null
                ? (Integer) properties.get("tempAccessType")
                : 0;
        this.accessCode = properties.get("accessCode") != null ? (String) properties.get("accessCode") : "";
        this.userName = properties.get("userName") != null ? (String) properties.get("userName") : "";
        this.computerName = properties.get("computerName") != null ? (String) properties.get("computerName")
                : "";
        this.platformID = properties.get("platformID") != null
                ? (Integer) properties.get("platformID")
                : 1;
        this.friendlyComputerName = properties.get("friendlyComputerName") != null
                ? (String) properties.get("friendlyComputerName")
                : "";

        // This is read before the actionType check so that the check can override it; if there is
        // no actionType key, or actionType matches neither case, this stored value stands.
        this.agentStatus = properties.get("agentStatus") != null ? (String) properties.get("agentStatus") : "";

        // action type 5 marks a declined request; action type 0 with temp access type 4 is an agent request
        if (properties.get("actionType") != null) {
            // actionType is only read here and is never kept in a field; a value that is not an
            // Integer throws ClassCastException.
            Integer actionType = (Integer) properties.get("actionType");
            this.agentStatus = actionType.intValue() == 5
                    ? "Declined"
                    : this.agentStatus;
            // Runs after the Declined check and can replace agentStatus only when actionType is 0,
            // so the two checks never conflict. For example, actionType 0 with tempAccessType 4
            // gives Agent Request, actionType 0 with tempAccessType 2 keeps the stored status, and
            // actionType 5 gives Declined.
            this.agentStatus = actionType.intValue() == 0
                    && this.tempAccessType.intValue() == 4
                            ? "Agent Request"
                            : this.agentStatus;
        }

        this.agentRemark = properties.get("agentRemark") != null ? (String) properties.get("agentRemark")
                : "";
        this.summaryRequest = properties.get("summaryRequest") != null
                ? ((Boolean) properties.get("summaryRequest")).booleanValue()
                : false;
    }

    /**
     * These accessors read and write the raw field, so they can return null where fetchProperties
     * would give a default.
     */
    public String getFriendlyComputerName() {
        return this.friendlyComputerName;
    }

    public void setFriendlyComputerName(String friendlyComputerName) {
        this.friendlyComputerName = friendlyComputerName;
    }

    public Boolean getSummaryRequest() {
        return this.summaryRequest;
    }

    public void setSummaryRequest(Boolean summaryRequest) {
        this.summaryRequest = summaryRequest;
    }

    /**
     * A value set here lasts only until setProperties runs, which recomputes it from the
     * agentStatus and actionType keys.
     */
    public String getAgentStatus() {
        return this.agentStatus;
    }

    public void setAgentStatus(String agentStatus) {
        this.agentStatus = agentStatus;
    }

    public String getAgentRemark() {
        return this.agentRemark;
    }

    public void setAgentRemark(String agentRemark) {
        this.agentRemark = agentRemark;
    }

    public Long getAgentAppliedTime() {
        return this.agentAppliedTime;
    }

    public void setAgentAppliedTime(Long agentAppliedTime) {
        this.agentAppliedTime = agentAppliedTime;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getComputerID() {
        return this.computerID;
    }

    public void setComputerID(Long computerID) {
        this.computerID = computerID;
    }

    public String getComputerName() {
        return this.computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public Long getTempAccessID() {
        return this.tempAccessID;
    }

    public void setTempAccessID(Long tempAccessID) {
        this.tempAccessID = tempAccessID;
    }

    public Integer getDurationType() {
        return this.durationType;
    }

    public void setDurationType(Integer durationType) {
        this.durationType = durationType;
    }

    public Long getDurationFrom() {
        return this.durationFrom;
    }

    public void setDurationFrom(Long durationFrom) {
        this.durationFrom = durationFrom;
    }

    public Long getDurationTo() {
        return this.durationTo;
    }

    public void setDurationTo(Long durationTo) {
        this.durationTo = durationTo;
    }

    public Long getDurationMinutes() {
        return this.durationMinutes;
    }

    public void setDurationMinutes(Long durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public Integer getTempAccessType() {
        return this.tempAccessType;
    }

    public void setTempAccessType(Integer tempAccessType) {
        this.tempAccessType = tempAccessType;
    }

    public String getAccessCode() {
        return this.accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public Long getExpiryTime() {
        return this.expiryTime;
    }

    public void setExpiryTime(Long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public Boolean getIsAllowAllApps() {
        return this.isAllowAllApps;
    }

    public void setIsAllowAllApps(Boolean isAllowAllApps) {
        this.isAllowAllApps = isAllowAllApps;
    }

    public Boolean getIsAllowBlocklist() {
        return this.isAllowBlocklist;
    }

    public void setIsAllowBlocklist(Boolean isAllowBlocklist) {
        this.isAllowBlocklist = isAllowBlocklist;
    }

    public Boolean getIsSelfElevation() {
        return this.isSelfElevation;
    }

    public void setIsSelfElevation(Boolean isSelfElevation) {
        this.isSelfElevation = isSelfElevation;
    }

    /**
     * Overrides the parent's platform accessors so that reads and writes use this class's own
     * platformID field, the one that fetchProperties and setProperties handle.
     */
    @Override
    public Integer getPlatformID() {
        return this.platformID;
    }

    @Override
    public void setPlatformID(Integer platformID) {
        this.platformID = platformID;
    }
}
