/*
 * Carries a customer's application-control message setting (type, heading, content and display
 * size) and renders part of it as an org.json object through a cached fetchAsJSON.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.logging.Logger;

import org.json.JSONObject;

public class AppMsgSettingBean {

    private Long customerID = (long) -1;
    private Long messageID;
    private Integer msgType = -1;
    /**
     * Heading and content start as "--", and height and width start at 12, until they are set.
     */
    private String msgHeading = "--";
    private String msgContent = "--";
    private Integer height = 12;
    private Integer width = 12;
    /**
     * Cache for fetchAsJSON, kept out of Jackson binding.
     */
    @JsonIgnore
    private JSONObject jsonObject;

    /**
     * Builds the JSON once and returns the cached object afterwards, so setter calls made after
     * the first call are not reflected. Only messageID, type, heading and content are written, the
     * last three under messageType, messageHeading and messageContent. Height, width and
     * customerID are left out. org.json drops a key whose value is null, so an unset messageID is
     * absent from the output.
     */
    public JSONObject fetchAsJSON() {
        try {
            if (this.jsonObject == null) {
                this.jsonObject = new JSONObject();
                this.jsonObject.put("messageID", this.messageID);
                this.jsonObject.put("messageType", this.msgType);
                this.jsonObject.put("messageHeading", this.msgHeading);
                this.jsonObject.put("messageContent", this.msgContent);
            }
        } catch (Exception ex) {
            SyMLogger.error(Logger.getLogger("AppCtrlLogger"), AppGroupBean.class.getName(), "getAsJSON", "Exception while setting JSON Object from bean::AppMsgSettingBean", ex);
        }
        return this.jsonObject;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    public Long getMessageID() {
        return messageID;
    }

    public void setMessageID(Long messageID) {
        this.messageID = messageID;
    }

    public Integer getMsgType() {
        return msgType;
    }

    public void setMsgType(Integer msgType) {
        this.msgType = msgType;
    }

    public String getMsgHeading() {
        return msgHeading;
    }

    public void setMsgHeading(String msgHeading) {
        this.msgHeading = msgHeading;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }
}
