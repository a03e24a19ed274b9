/*
 * Carries an app control policy ID, together with the custom group it targets and that group's
 * category, to the AppPolicyListener callbacks fired by AppPolicyHandler. The settings travel
 * either as a Properties bag or as a JSON object. The three constructors fill different subsets of
 * fields, so the chosen constructor decides which of modifiedBy, modifiedTime, appPolicyProps and
 * appPolicyJson start out null. Every field can later be replaced through setters.
 */
package com.me.smp.applicationcontrol.core.listeners.policy;

import java.util.Properties;

import org.json.simple.JSONObject;

public class AppPolicyEvent {

    private Long policyID;
    private Long modifiedBy;
    private Long modifiedTime;
    private Long customGroupID;
    private Integer cgCategory;
    private Properties appPolicyProps;
    private JSONObject appPolicyJson;

    /**
     * modifiedBy and modifiedTime are nulled explicitly and appPolicyJson is left null.
     * getAppPolicyJson therefore returns null for events built this way.
     */
    public AppPolicyEvent(Long policyID, Long customGroupID, Integer cgCategory,Properties appPolicyProps) {
        this.policyID = policyID;
        this.customGroupID = customGroupID;
        this.cgCategory = cgCategory;
        this.appPolicyProps=appPolicyProps;
        modifiedTime=null;
        modifiedBy=null;
    }

    /**
     * Unlike the first constructor, this one starts appPolicyJson as an empty JSONObject instead
     * of null. Listeners can then read it or put keys into it without a null check.
     */
    public AppPolicyEvent(Long policyID, Long customGroupID, Integer cgCategory, Long modifiedBy, Long modifiedTime,Properties appPolicyProps) {
        this.policyID = policyID;
        this.customGroupID = customGroupID;
        this.cgCategory = cgCategory;
        this.modifiedBy = modifiedBy;
        this.modifiedTime = modifiedTime;
        this.appPolicyProps=appPolicyProps;
        appPolicyJson = new JSONObject();
    }

    /**
     * appPolicyProps is left null here, so listeners handling these events must read the settings
     * from the JSON object.
     */
    public AppPolicyEvent(Long policyID, Long customGroupID, Integer cgCategory, Long modifiedBy, Long modifiedTime,JSONObject appPolicyJson) {
        this.policyID = policyID;
        this.customGroupID = customGroupID;
        this.cgCategory = cgCategory;
        this.modifiedBy = modifiedBy;
        this.modifiedTime = modifiedTime;
        this.appPolicyJson = appPolicyJson;
    }

    public JSONObject getAppPolicyJson() {
        return appPolicyJson;
    }

    public void setAppPolicyJson(JSONObject appPolicyJson) {
        this.appPolicyJson = appPolicyJson;
    }
    public Long getPolicyID() {
        return policyID;
    }

    public void setPolicyID(Long policyID) {
        this.policyID = policyID;
    }

    public Properties getAppPolicyProps() {
        return appPolicyProps;
    }

    public void setAppPolicyProps(Properties appPolicyProps) {
        this.appPolicyProps = appPolicyProps;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Long getCustomGroupID() {
        return customGroupID;
    }

    public void setCustomGroupID(Long customGroupID) {
        this.customGroupID = customGroupID;
    }

    public Integer getCgCategory() {
        return cgCategory;
    }

    public void setCgCategory(Integer cgCategory) {
        this.cgCategory = cgCategory;
    }
}
