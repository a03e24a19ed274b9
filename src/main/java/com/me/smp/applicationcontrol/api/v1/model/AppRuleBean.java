/*
 * Represents one application rule. Jackson reads and writes it with ruleDetails kept as raw JSON
 * text, and fetchAsJSON converts it to an org.json object for AppRuleListBean's rule array.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Jackson ignores appRuleID and the cache in both directions, so an ID arrives only through
 * setAppRuleID and never appears in Jackson output.
 */
@JsonIgnoreProperties(value = {"appRuleID","jsonObject"}, ignoreUnknown = true)
@JsonAutoDetect
public class AppRuleBean {
    private Integer appRuleType = -1;
    private String appRuleName;
    private Integer trustedUpdater = 0;
    // JsonRawValue writes the stored text straight into the output as JSON rather than as a quoted
    // string, so the field must hold valid JSON.
    @JsonRawValue
    private String ruleDetails = null;
    private Long appRuleID = null;

    @JsonIgnore
    private JSONObject jsonObject;

    public AppRuleBean() {
        this.appRuleName = "";
        this.jsonObject = null;
    }

    // Caches its result like the other beans in this package. trustedUpdater is written under the
    // plural key trustedUpdaters, and ruleDetails is parsed into a nested object. Malformed or
    // missing details therefore end in the logged catch, leaving a partly filled object cached.
    public JSONObject fetchAsJSON() {
        try {
            if (this.jsonObject == null) {
                this.jsonObject = new JSONObject();
                
                this.jsonObject.put("appRuleID", this.appRuleID);
                this.jsonObject.put("appRuleType", this.appRuleType);
                this.jsonObject.put("appRuleName", this.appRuleName);
                this.jsonObject.put("trustedUpdaters", this.trustedUpdater);
                this.jsonObject.put("ruleDetails", this.fetchRuleJSONObject(this.ruleDetails));
            }
        } catch (Exception ex) {
            SyMLogger.error(Logger.getLogger("AppCtrlLogger"), AppRuleBean.class.getName(), "getAsJSON", "Exception while setting JSON Object from bean::AppRuleBean", ex);
        }
        return this.jsonObject;
    }

    public String getAppRuleName() {
        return appRuleName;
    }

    public void setAppRuleName(String appRuleName) {
        this.appRuleName = appRuleName;
    }

    public Integer getAppRuleType() {
        return appRuleType;
    }

    public void setAppRuleType(Integer appRuleType) {
        this.appRuleType = appRuleType;
    }

    public Integer getTrustedUpdater() {
        return trustedUpdater;
    }

    public void setTrustedUpdater(Integer trustedUpdater) {
        this.trustedUpdater = trustedUpdater;
    }

    public String getRuleDetails() {
        return ruleDetails;
    }

    public JSONObject fetchRuleJSONObject(String ruleDetails) throws JSONException {
        return new JSONObject(ruleDetails);
    }

    // Jackson passes the nested ruleDetails node here, and toString keeps it as JSON text, which
    // pairs with JsonRawValue so the details round-trip unchanged.
    @JsonSetter("ruleDetails")
    public void setRuleDetails(JsonNode ruleDetails) {
        this.ruleDetails = ruleDetails.toString();
    }

    public void setRuleDetails(String ruleDetails) {
        this.ruleDetails = ruleDetails;
    }
    
    public Long getAppRuleID() {
        return appRuleID;
    }
    
    public void setAppRuleID(Long appRuleID) {
        this.appRuleID = appRuleID;
    }
}
