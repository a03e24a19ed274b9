/*
 * Carries the settings for a discovery-and-remediation entry: ids, audit values, a type, custom
 * group ids and a list of local admin users. fetchProperties turns each admin user into a JSON
 * object through fetchLocalAdminUserDetailedMap and stores that list and the type in a Properties
 * map.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class DiscoveryAndRemediationBean {

    private Long discId;

    private Long customerId;

    /**
     * These audit defaults apply unless setters replace them: createdBy starts at 1, while
     * modifiedBy and lastModifiedOn start at -1.
     */
    private Long createdBy = 1L;

    private Long modifiedBy = - 1L;

    private Long lastModifiedOn = -1L;

    private Integer type;

    private List<Long> customGroupIds = new ArrayList<Long>();

    /**
     * Has no default, unlike customGroupIds, so it must be set before fetchProperties is called;
     * otherwise that method's loop throws NullPointerException.
     */
    private List<LocalAdminUserBean> localAdminUsers;

    public List<Long> getCustomGroupIds() {
        return customGroupIds;
    }

    public void setCustomGroupIds(List<Long> customGroupIds) {
        this.customGroupIds = customGroupIds;
    }
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getLastModifiedOn() {
        return lastModifiedOn;
    }

    public void setLastModifiedOn(Long lastModifiedOn) {
        this.lastModifiedOn = lastModifiedOn;
    }

    public Long getDiscId() {
        return discId;
    }

    public void setDiscId(Long discId) {
        this.discId = discId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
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

    public List<LocalAdminUserBean> getLocalAdminUsers() {
        return localAdminUsers;
    }

    public void setLocalAdminUsers(List<LocalAdminUserBean> localAdminUsers) {
        this.localAdminUsers = localAdminUsers;
    }

    public Properties fetchProperties() throws Exception
    {
        Properties properties = new Properties();
        // An empty user list still stores an empty list under the key.
        List<JSONObject> excludeUserList = new ArrayList<JSONObject>();

        for(LocalAdminUserBean localAdminUserBean : this.getLocalAdminUsers())
        {
            excludeUserList.add(localAdminUserBean.fetchLocalAdminUserDetailedMap());
        }
        // The key is lowercased before it is stored. Properties is a Hashtable, so a null type
        // makes the next put throw NullPointerException.
        properties.put("LocalAdminExcludeUser".toLowerCase(),excludeUserList);
        properties.put("TYPE",this.getType());

        return properties;
    }
}
