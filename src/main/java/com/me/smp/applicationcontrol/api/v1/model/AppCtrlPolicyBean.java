/*
 * Describes one application-control policy on top of PolicyBean, adding a resource, a category, a
 * name, a flexibility level, a privilege flag, four message IDs, and lists of application group
 * and resource IDs. fetchMap flattens the bean into a key-value map: it starts from PolicyBean's
 * map, adds its own fields, and then passes the map to any attached PolicySettingBean.
 * setProperties reads the same keys back and fills in defaults where a key is absent.
 * resourceCount and appGroupCount go through neither method and are changed only by their setters.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Jackson ignores unknown JSON fields on input and drops null fields on output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect
public class AppCtrlPolicyBean  extends PolicyBean{

    private Long resourceID;
    private Integer cgCategory;
    private String name;
    private Integer resourceCount;
    private Integer appGroupCount;
    /**
     * This default holds only for a freshly built bean. setProperties does not keep it and writes
     * 0 when the flexibility key is absent.
     */
    private Integer flexibility = AppCtrlConstants.LOW_FLEXIBILITY;
    private Boolean needPrivilege = Boolean.FALSE;
    private PolicySettingBean policySettingBean;
    private Long deniedMsgId;
    private Long selfApproveMsgId;
    private Long privBlockedId;
    private Long privSelfElevateId;

    //lists
    List<Long> appGroupIds;
    List<Long> resourceList;

    @Override
    public HashMap<String, Object> fetchMap() {
        HashMap<String, Object> properties = super.fetchMap();
        properties.put("resourceID", this.resourceID);
        properties.put("cgCategory", this.cgCategory);
        properties.put("name", this.name);
        properties.put("flexibility", this.flexibility);
        properties.put("deniedMsgId", this.deniedMsgId);
        properties.put("selfApproveMsgId", this.selfApproveMsgId);
        properties.put("privBlockedId", this.privBlockedId);
        properties.put("privSelfElevateId", this.privSelfElevateId);
        properties.put("needPrivilege", this.needPrivilege);

        //generics
        properties.put("appGroupIds", this.appGroupIds != null ? this.appGroupIds : new ArrayList<Long>());
        // Both lists fall back to new empty lists, so these two keys hold an empty list rather
        // than null. The single-value entries above are put as they are and may be null.
        properties.put("resourceList", this.resourceList != null ? this.resourceList : new ArrayList<Long>());

        //dependency
        properties = this.policySettingBean != null ? this.policySettingBean.fetchMap(properties) : properties;

        // When a PolicySettingBean is attached, this is whatever map its fetchMap returned.
        // Otherwise it is the map from super.fetchMap with this class's entries added.
        return properties;
    }

    @Override
    public void setProperties(Properties properties) {
        super.setProperties(properties);
        // Each value is cast to its exact boxed type, so an Integer stored where a Long is
        // expected throws ClassCastException. Absent keys get defaults: 0 for resourceID and the
        // four message IDs, -1 for cgCategory, 0 for flexibility, and false for needPrivilege.
        this.resourceID = properties.get("resourceID") != null ? (Long) properties.get("resourceID") : 0l;
        this.cgCategory = properties.get("cgCategory") != null ? (Integer) properties.get("cgCategory") : -1;
        // name has no default and stays null when the key is absent.
        this.name = (String) properties.get("name");
        this.flexibility = properties.get("flexibility") != null ? (Integer) properties.get("flexibility") : 0;
        this.needPrivilege = properties.get("needPrivilege") != null ? (Boolean) properties.get("needPrivilege") : false;
        this.deniedMsgId = properties.get("deniedMsgId") != null ? (Long) properties.get("deniedMsgId") : 0l;
        this.selfApproveMsgId = properties.get("selfApproveMsgId") != null ?(Long) properties.get("selfApproveMsgId") :  0l;
        this.privBlockedId = properties.get("privBlockedId") != null ? (Long) properties.get("privBlockedId") :  0l;
        this.privSelfElevateId = properties.get("privSelfElevateId") != null ? (Long) properties.get("privSelfElevateId") :  0l;

        //generics
        this.appGroupIds = properties.get("appGroupIds") != null ? (ArrayList<Long>) properties.get("appGroupIds") :  new ArrayList<Long>();
        // Both lists are cast to ArrayList, so any other List type under these keys throws
        // ClassCastException. The list taken from properties is assigned by reference, so later
        // changes to it show up in this bean.
        this.resourceList = properties.get("resourceList") != null ? (ArrayList<Long>) properties.get("resourceList") :  new ArrayList<Long>();
    }

    public Integer getResourceCount() {
        return resourceCount;
    }

    public void setResourceCount(Integer resourceCount) {
        this.resourceCount = resourceCount;
    }

    public Integer getAppGroupCount() {
        return appGroupCount;
    }

    public void setAppGroupCount(Integer appGroupCount) {
        this.appGroupCount = appGroupCount;
    }

    public Integer getFlexibility() {
        return flexibility;
    }

    public void setFlexibility(Integer flexibility) {
        this.flexibility = flexibility;
    }

    public Long getDeniedMsgId() {
        return deniedMsgId;
    }

    public void setDeniedMsgId(Long deniedMsgId) {
        this.deniedMsgId = deniedMsgId;
    }

    public Long getSelfApproveMsgId() {
        return selfApproveMsgId;
    }

    public void setSelfApproveMsgId(Long selfApproveMsgId) {
        this.selfApproveMsgId = selfApproveMsgId;
    }

    public List<Long> getAppGroupIds() {
        return appGroupIds;
    }

    public void setAppGroupIds(List<Long> appGroupIds) {
        this.appGroupIds = appGroupIds;
    }

    public List<Long> getResourceList() {
        return resourceList;
    }

    public void setResourceList(List<Long> resourceList) {
        this.resourceList = resourceList;
    }

    public Long getPrivBlockedId() {
        return privBlockedId;
    }

    public void setPrivBlockedId(Long privBlockedId) {
        this.privBlockedId = privBlockedId;
    }

    public Long getPrivSelfElevateId() {
        return privSelfElevateId;
    }

    public void setPrivSelfElevateId(Long privSelfElevateId) {
        this.privSelfElevateId = privSelfElevateId;
    }

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getNeedPrivilege() {
        return needPrivilege;
    }

    public void setNeedPrivilege(Boolean needPrivilege) {
        this.needPrivilege = needPrivilege;
    }

    public PolicySettingBean getPolicySettingBean() {
        return policySettingBean;
    }

    public void setPolicySettingBean(PolicySettingBean policySettingBean) {
        this.policySettingBean = policySettingBean;
    }

    public Integer getCgCategory() {
        return cgCategory;
    }

    public void setCgCategory(Integer cgCategory) {
        this.cgCategory = cgCategory;
    }
}
