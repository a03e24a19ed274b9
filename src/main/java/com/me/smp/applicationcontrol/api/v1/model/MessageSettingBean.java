/*
 * Carries one message setting (IDs, enabled flag and block-mode text) in three shapes: a
 * Jackson-bound bean, entries in a shared flat map, and an org.json object. fetchMap writes into a
 * map that the caller owns, so several beans can fill one map in turn. fetchAsJSON builds its
 * JSONObject on the first call and then keeps returning that cached object. Setters called later
 * are therefore not reflected until the cache is cleared with setJsonObject(null).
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
 * On read, unknown JSON properties are skipped; on write, null fields are left out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MessageSettingBean {
    private Long messageID;
    private Long templateID;
    private Integer isEnabled;
    private String blockMsgContent; // Message content for block mode
    @JsonIgnore
    private JSONObject jsonObject;

    /**
     * Adds entries to the given map and returns that same map, replacing any keys of the same
     * name. A null ID falls back to -1 boxed as an Integer, while a set ID stays a Long; null
     * content and flag are stored as null. When PolicySettingBean.fetchMap calls this, the
     * templateID written here replaces the parent's.
     */
    public HashMap<String, Object> fetchMap(HashMap<String, Object> propertiesMap) {
        propertiesMap.put("messageID", this.messageID != null ? this.messageID : -1);
        propertiesMap.put("templateID", this.templateID != null ? this.templateID : -1);
        propertiesMap.put("blockMsgContent", blockMsgContent);
        propertiesMap.put("isEnabled", isEnabled);
        return propertiesMap;
    }

    /**
     * templateID is not part of this view, and org.json drops a key whose value is null. The
     * object is assigned before it is filled, so after an exception the partly filled object stays
     * cached and is returned.
     */
    public JSONObject fetchAsJSON() {
        try {
            if(jsonObject == null) {
                jsonObject = new JSONObject();
                jsonObject.put("messageID", messageID);
                jsonObject.put("isEnabled", isEnabled);
                jsonObject.put("blockMsgContent", blockMsgContent);
            }
        } catch (Exception e) {
            SyMLogger.error(Logger.getLogger("AppCtrlLogger"), MessageSettingBean.class.getName(), "getAsJSON", "Exception while setting JSON Object from bean::MessageSettingBean", e);
        }
        return jsonObject;
    }

    public Integer getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Integer isEnabled) {
        this.isEnabled = isEnabled;
    }

    public Long getMessageID() {
        return messageID;
    }

    public void setMessageID(Long messageID) {
        this.messageID = messageID;
    }

    public String getBlockMsgContent() {
        return blockMsgContent;
    }

    public void setBlockMsgContent(String blockMsgContent) {
        this.blockMsgContent = blockMsgContent;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public Long getTemplateID() {
        return templateID;
    }

    public void setTemplateID(Long templateID) {
        this.templateID = templateID;
    }
}
