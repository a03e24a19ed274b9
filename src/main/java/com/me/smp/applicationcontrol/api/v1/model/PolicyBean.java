/*
 * Holds a policy's attributes and converts them to and from a Properties table or a HashMap under
 * the same thirteen keys. fetchProperties and fetchMap apply identical null fallbacks.
 * setProperties overwrites every field from those keys but uses its own defaults, so a round trip
 * does not always give back the original nulls.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import java.util.HashMap;
import java.util.Properties;

public class PolicyBean {
    private Long policyID;
    private String policyName;
    private String description;
    /**
     * Starts at 2, so a fresh bean exports actionType 2; the fallback 0 applies only after
     * setActionType(null).
     */
    private Integer actionType=2;
    private Integer platformID;
    private Boolean isMultiConfigurationEnabled;
    private String policyType;
    /**
     * Captured when the bean is built. modifiedTime copies this same value, so the two are equal
     * until one of them is set.
     */
    private Long createdTime=System.currentTimeMillis();
    private Long modifiedTime=createdTime;
    private String createdUser;
    private String modifiedUser;
    private Long createdUserID;
    private Long modifiedUserID;

    /**
     * Package-private, so only code in this package can construct the bean directly.
     */
    PolicyBean(){}

    /**
     * Properties is a Hashtable, which throws NullPointerException on a null value, so every field
     * gets a fallback: -1L for IDs, times and user IDs, "" for strings, 0 for integers and false
     * for the flag. For example, a new bean with only policyName set exports policyID -1L,
     * actionType 2 and createdTime equal to its construction time.
     */
    public Properties fetchProperties(){
        Properties properties=new Properties();
        properties.put("policyID",policyID!=null?policyID:-1L);
        properties.put("policyName",policyName!=null?policyName:"");
        properties.put("description",description!=null?description:"");
        properties.put("actionType",actionType!=null?actionType:0);
        properties.put("platformID",platformID!=null?platformID:0);
        properties.put("isMultiConfigurationEnabled",isMultiConfigurationEnabled!=null?isMultiConfigurationEnabled:false);
        properties.put("policyType",policyType!=null?policyType:"");
        properties.put("createdTime",createdTime!=null?createdTime:-1L);
        properties.put("modifiedTime",modifiedTime!=null?modifiedTime:-1L);
        properties.put("createdUser",createdUser!=null?createdUser:"");
        properties.put("modifiedUser",modifiedUser!=null?modifiedUser:"");
        properties.put("createdUserID",createdUserID!=null?createdUserID:-1L);
        properties.put("modifiedUserID",modifiedUserID!=null?modifiedUserID:-1L);
        return properties;
    }

    /**
     * Same keys and fallbacks as fetchProperties, held in a HashMap instead; a field added to one
     * method must also be added to the other.
     */
    public HashMap<String, Object> fetchMap(){
        HashMap<String, Object> properties=new HashMap<>();
        properties.put("policyID",policyID!=null?policyID:-1L);
        properties.put("policyName",policyName!=null?policyName:"");
        properties.put("description",description!=null?description:"");
        properties.put("actionType",actionType!=null?actionType:0);
        properties.put("platformID",platformID!=null?platformID:0);
        properties.put("isMultiConfigurationEnabled",isMultiConfigurationEnabled!=null?isMultiConfigurationEnabled:false);
        properties.put("policyType",policyType!=null?policyType:"");
        properties.put("createdTime",createdTime!=null?createdTime:-1L);
        properties.put("modifiedTime",modifiedTime!=null?modifiedTime:-1L);
        properties.put("createdUser",createdUser!=null?createdUser:"");
        properties.put("modifiedUser",modifiedUser!=null?modifiedUser:"");
        properties.put("createdUserID",createdUserID!=null?createdUserID:-1L);
        properties.put("modifiedUserID",modifiedUserID!=null?modifiedUserID:-1L);
        return properties;
    }

    /**
     * Every field is overwritten. Missing keys become 0L, "", 0 or false, so a missing policyID
     * reads as 0L, while an exported null reads back as -1L. A missing actionType becomes 0, not
     * 2. Each cast needs the exact boxed type, so an Integer stored under policyID throws
     * ClassCastException.
     */
    public void setProperties(Properties properties) {
        policyID=properties.get("policyID")!=null?(Long)properties.get("policyID"):0L;
        policyName=properties.get("policyName")!=null?(String) properties.get("policyName"):"";
        description=properties.get("description")!=null?(String) properties.get("description"):"";
        actionType=properties.get("actionType")!=null?(Integer) properties.get("actionType"):0;
        platformID=properties.get("platformID")!=null?(Integer) properties.get("platformID"):0;
        isMultiConfigurationEnabled=properties.get("isMultiConfigurationEnabled")!=null?(Boolean) properties.get("isMultiConfigurationEnabled"):false;
        policyType=properties.get("policyType")!=null?(String) properties.get("policyType"):"";
        createdTime=properties.get("createdTime")!=null?(Long) properties.get("createdTime"):0L;
        modifiedTime=properties.get("modifiedTime")!=null?(Long) properties.get("modifiedTime"):0L;
        createdUser=properties.get("createdUser")!=null?(String) properties.get("createdUser"):"";
        modifiedUser=properties.get("modifiedUser")!=null?(String) properties.get("modifiedUser"):"";
        createdUserID=properties.get("createdUserID")!=null?(Long) properties.get("createdUserID"):0L;
        modifiedUserID=properties.get("modifiedUserID")!=null?(Long) properties.get("modifiedUserID"):0L;
    }

    public Long getPolicyID() {
        return policyID;
    }

    public void setPolicyID(Long policyID) {
        this.policyID = policyID;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public Integer getPlatformID() {
        return platformID;
    }

    public void setPlatformID(Integer platformID) {
        this.platformID = platformID;
    }

    /**
     * These accessors give the bean property the name multiConfigurationEnabled, while the map
     * keys use isMultiConfigurationEnabled.
     */
    public Boolean getMultiConfigurationEnabled() {
        return isMultiConfigurationEnabled;
    }

    public void setMultiConfigurationEnabled(Boolean multiConfigurationEnabled) {
        isMultiConfigurationEnabled = multiConfigurationEnabled;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getCreatedUser() {
        return createdUser;
    }

    public void setCreatedUser(String createdUser) {
        this.createdUser = createdUser;
    }

    public String getModifiedUser() {
        return modifiedUser;
    }

    public void setModifiedUser(String modifiedUser) {
        this.modifiedUser = modifiedUser;
    }

    public Long getCreatedUserID() {
        return createdUserID;
    }

    public void setCreatedUserID(Long createdUserID) {
        this.createdUserID = createdUserID;
    }

    public Long getModifiedUserID() {
        return modifiedUserID;
    }

    public void setModifiedUserID(Long modifiedUserID) {
        this.modifiedUserID = modifiedUserID;
    }
}
