/*
 * Carries one set of common application-control settings: a settings ID, a template ID and an
 * isAppRequestable flag that starts at 0. fetchMap copies the three values into a map the caller
 * supplies, writing -1 in place of any null. fetchAsJSON builds a JSON object from the flag alone
 * and caches it in jsonObject, so later calls return that same object.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Jackson ignores unknown incoming fields and leaves null fields out of the output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ACPCommonSettingsBean {

    private Long commonSettingsID;
    private Long templateID;
    private Integer isAppRequestable=0;

    /**
     * Cached result of fetchAsJSON, which Jackson neither writes nor reads.
     */
    @JsonIgnore
    private JSONObject jsonObject;

    public ACPCommonSettingsBean() {

    }

    /**
     * Fills and returns the same map the caller passed in, with the settings ID under the key
     * commonSettingID. Example: a null templateID is written as templateID -> -1.
     */
    public HashMap<String, Object> fetchMap(HashMap<String, Object> properties) {
        properties.put("commonSettingID", commonSettingsID != null ? commonSettingsID : -1);
        properties.put("templateID", templateID != null ? templateID : -1);
        properties.put("isAppRequestable", isAppRequestable != null ? isAppRequestable : -1);

        return properties;
    }

    public JSONObject fetchAsJSON() {
        try {
            // The object is built only once. After that, changing isAppRequestable leaves the
            // cached object unchanged until setJsonObject replaces or clears it.
            if (jsonObject == null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("isAppRequestable", isAppRequestable);
                this.jsonObject = jsonObject;
            }
        } catch (Exception ex) {
            SyMLogger.error(Logger.getLogger("AppCtrlLogger"), MessageSettingBean.class.getName(), "getAsJSON", "Exception while setting JSON Object from bean::CommonSettingsBean", ex);
        }

        return this.jsonObject;
    }

    public Long getCommonSettingsID() {
        return commonSettingsID;
    }

    public void setCommonSettingsID(Long commonSettingsID) {
        this.commonSettingsID = commonSettingsID;
    }

    public Long getTemplateID() {
        return templateID;
    }

    public void setTemplateID(Long templateID) {
        this.templateID = templateID;
    }

    public Integer getIsAppRequestable() {
        return isAppRequestable;
    }

    public void setIsAppRequestable(Integer isAppRequestable) {
        this.isAppRequestable = isAppRequestable;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
