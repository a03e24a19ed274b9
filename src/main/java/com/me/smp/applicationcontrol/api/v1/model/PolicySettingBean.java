/*
 * Groups a policy-settings template's metadata with an optional message setting and an optional
 * common setting, and flattens or serialises the whole group. fetchMap writes its own keys first
 * and then passes the same map to each nested bean in turn. fetchAsJSON nests the child objects
 * under "messageSettings" and "commonSettings". Like its children, it caches the JSONObject on the
 * first call.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PolicySettingBean {
    private Long templateID;
    private String templateName = "--";
    private String templateDescription = "Policy Settings for Policy"; //No I18N
    /**
     * The two timestamps come from separate clock reads, so they can differ by a millisecond at
     * construction.
     */
    private Long createdTime = System.currentTimeMillis();
    private Long modifiedTime = System.currentTimeMillis();
    private Long customerID;
    private Long createdBy;
    private Long modifiedBy;
    /**
     * Both nested beans are optional; a null one is skipped by fetchMap and fetchAsJSON.
     */
    private MessageSettingBean messageSettingBean;
    private ACPCommonSettingsBean commonSettingBean;
    @JsonIgnore
    private JSONObject jsonObject;

    /**
     * The times are stored as policySettingCreatedTime and policySettingModifiedTime, not as
     * createdTime and modifiedTime. A null ID falls back to -1 as an Integer. Order matters here:
     * the message bean runs afterwards and rewrites templateID. For example, with parent
     * templateID 5 and a message bean whose templateID is null, the map ends with templateID -1.
     */
    public HashMap<String, Object> fetchMap(HashMap<String, Object> propertiesMap) {
        propertiesMap.put("templateID", this.templateID != null ? this.templateID : -1);
        propertiesMap.put("templateName", this.templateName);
        propertiesMap.put("templateDescription", this.templateDescription);
        propertiesMap.put("policySettingCreatedTime", this.createdTime);
        propertiesMap.put("policySettingModifiedTime", this.modifiedTime);
        propertiesMap.put("customerID", this.customerID != null ? this.customerID : -1);
        propertiesMap.put("createdBy", this.createdBy != null ? this.createdBy : -1);
        propertiesMap.put("modifiedBy", this.modifiedBy != null ? this.modifiedBy : -1);
        // The nested fetchMap returns the same map it received, so reassigning here keeps a single
        // shared map.
        propertiesMap = messageSettingBean != null ? this.messageSettingBean.fetchMap(propertiesMap) : propertiesMap;
        propertiesMap = commonSettingBean != null ? this.commonSettingBean.fetchMap(propertiesMap) : propertiesMap;
        return propertiesMap;
    }

    /**
     * customerID, createdBy and modifiedBy are left out of the JSON. If an exception occurs, it is
     * logged under the name getAsJSON and the partly filled object is still cached and returned.
     */
    public JSONObject fetchAsJSON() {
        try {
            if(jsonObject == null) {
                jsonObject = new JSONObject();
                jsonObject.put("templateID", templateID);
                jsonObject.put("templateName", templateName);
                jsonObject.put("templateDescription", templateDescription);
                jsonObject.put("createdTime", createdTime);
                jsonObject.put("modifiedTime", modifiedTime);
                if(messageSettingBean != null) {
                    jsonObject.put("messageSettings", messageSettingBean.fetchAsJSON());
                }
                if(commonSettingBean != null) {
                    jsonObject.put("commonSettings", commonSettingBean.fetchAsJSON());
                }
            }
        } catch (Exception e) {
            SyMLogger.error(Logger.getLogger("AppCtrlLogger"), PolicySettingBean.class.getName(), "getAsJSON", "Exception while setting JSON Object from bean::PolicySettingBean", e);
        }
        return jsonObject;
    }

    public Long getTemplateID() {
        return templateID;
    }

    public void setTemplateID(Long templateID) {
        this.templateID = templateID;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateDescription() {
        return templateDescription;
    }

    public void setTemplateDescription(String templateDescription) {
        this.templateDescription = templateDescription;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public ACPCommonSettingsBean getCommonSettingBean() {
        return commonSettingBean;
    }

    public void setCommonSettingBean(ACPCommonSettingsBean commonSettingBean) {
        this.commonSettingBean = commonSettingBean;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public MessageSettingBean getMessageSettingBean() {
        return messageSettingBean;
    }

    public void setMessageSettingBean(MessageSettingBean messageSettingBean) {
        this.messageSettingBean = messageSettingBean;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }
}
