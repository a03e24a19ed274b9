/*
 * Holds one application group's data as it moves between Jackson-bound API payloads, a Properties
 * map and an org.json object. Callers fill it through the setters or through setValues, which
 * replaces nulls with defaults. They read it back through fetchProperties or fetchAsJSON;
 * fetchAsJSON renders applicationRules through AppRuleListBean and AppRuleBean and caches the
 * result. Rule edits travel separately as two lists of AppRulePostBean, addedRules and
 * removedRules, which the fetch and validate methods count, flatten and test for emptiness. The
 * advanced-rule helpers select, map and prune entries of addedRules by their numeric rule type.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.api.v1.model.CustomGroupBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * ignoreUnknown lets Jackson skip incoming fields with no matching property instead of failing.
 * Under default bean detection, get- and is-named methods without arguments become output
 * properties, so getAdvRules and getResourceID are written out as well. The fetch, validate and
 * argument-taking helpers are not.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect
public class AppGroupBean {
    /**
     * Starts at -1, the same fallback setValues uses for a null argument; the constructor does not
     * reassign it.
     */
    private Long customerID = (long) -1;
    private Long groupID;
    private Long createdBy;
    private Long modifiedBy;
    private Integer platformID = 1;
    private Integer appGroupType = -1;
    private Integer appGroupCategory;
    private String description = "";
    private List<AppRuleBean> applicationRules = new ArrayList<>();
    /**
     * addedRules and removedRules carry pending edits as AppRulePostBean batches, kept apart from
     * applicationRules, which holds full rule beans.
     */
    private List<AppRulePostBean> addedRules = new ArrayList<>();
    private List<AppRulePostBean> removedRules = new ArrayList<>();
    private Integer applicationRuleCount = 0;
    private Integer associatedCustomGroupCount = 0;
    private String appGroupName = "";
    private Long createdTime;
    private Long modifiedTime;
    private String createdByUser;
    private Boolean defaultAppGroup;
    private Integer defaultAppGroupType;
    private List<CustomGroupBean> defaultGroupResources;
    /**
     * Primitive flags default to false and appear in neither fetchProperties nor fetchAsJSON; they
     * reach Jackson output only through their is-getters.
     */
    private boolean manualElevationEnabled;
    private boolean configSpecificAppEnabled;
    /**
     * Optional: fetchProperties adds it only when it is non-null, and getResourceID returns null
     * without it.
     */
    private CustomGroupBean defaultGroupResource = null;
    /**
     * Builds a fresh Properties map on each call. Properties is a Hashtable and rejects null
     * values, so every field written here without a guard must already be non-null. The
     * constructor and setValues give each of those fields a default, but the plain setters can
     * still store null. platformID is written under the key platformType.
     */
    public Properties fetchProperties(){
        Properties properties=new Properties();
        properties.put("customerID",this.customerID);
        properties.put("groupID",this.groupID);
        properties.put("appGroupType",this.appGroupType);
        properties.put("platformType",this.platformID);
        properties.put("appGroupCategory",this.appGroupCategory);
        properties.put("description",this.description);
        // A null rule list becomes a new empty list in the map; the bean's own field is left as it
        // is.
        properties.put("applicationRules",this.applicationRules!=null?this.applicationRules: new ArrayList<AppRuleBean>());
        properties.put("addedRules",this.addedRules!=null?this.addedRules: new ArrayList<AppRulePostBean>());
        properties.put("removedRules",this.removedRules!=null?this.removedRules: new ArrayList<AppRulePostBean>());
        if(this.applicationRuleCount!=null)
        properties.put("applicationRuleCount",this.applicationRuleCount);
        if(this.associatedCustomGroupCount!=null)
        properties.put("associatedCustomGroupCount",this.associatedCustomGroupCount);
        properties.put("appGroupName",this.appGroupName);
        if(this.createdTime!=null)
        properties.put("createdTime",this.createdTime);
        if(this.createdBy!=null)
        properties.put("createdBy",this.createdBy);
        properties.put("modifiedTime",this.modifiedTime);
        properties.put("modifiedBy",this.modifiedBy);
        if(this.defaultGroupResource!=null)
        properties.put("defaultGroupResource",this.defaultGroupResource);
        // A null createdByUser is written as an empty string rather than skipped.
        properties.put("createdByUser",this.createdByUser!=null?this.createdByUser:"");

        return properties;
    }
    /**
     * Cache filled by fetchAsJSON. Once it is set, later field changes are not reflected in it,
     * and Jackson never reads or writes it.
     */
    @JsonIgnore
    private JSONObject jsonObject;

    /**
     * Puts every collection, counter and text field into an empty or zero state and stamps both
     * times from the clock. This leaves non-null values for every key that fetchProperties writes
     * without a guard. groupID, createdBy and modifiedBy start at -1, while customerID and
     * appGroupType keep their -1 initializers.
     */
    public AppGroupBean() {
        this.platformID = 1;
        this.applicationRules = new ArrayList<AppRuleBean>();
        this.addedRules = new ArrayList<AppRulePostBean>();
        this.removedRules = new ArrayList<AppRulePostBean>();
        this.applicationRuleCount = 0;
        this.associatedCustomGroupCount = 0;
        this.appGroupName = "";
        this.groupID=-1L;

        // Two separate clock reads, so createdTime and modifiedTime can differ slightly.
        this.createdTime = System.currentTimeMillis();
        this.modifiedTime = System.currentTimeMillis();
        this.description="";
        this.defaultGroupResource=null;
        this.appGroupCategory = 0;
        this.createdBy =-1L;
        this.modifiedBy=-1L;
        this.createdByUser="";
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }



    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }



    public Integer getAppGroupCategory() {
        return appGroupCategory;
    }

    public void setAppGroupCategory(Integer appGroupCategory) {
        this.appGroupCategory = appGroupCategory;
    }

    public CustomGroupBean getDefaultGroupResource() {
        return defaultGroupResource;
    }

    public void setDefaultGroupResource(CustomGroupBean defaultGroupResource) {
        this.defaultGroupResource = defaultGroupResource;
    }

    /**
     * Builds the JSON view once and returns the cached object on later calls, even if fields have
     * changed since. The object is assigned before it is filled, so if a put throws, the exception
     * is logged and a partly filled object is cached and returned. groupID is written under
     * appGroupID, and rules holds one entry per applied rule, rendered by AppRuleBean.fetchAsJSON.
     */
    public JSONObject fetchAsJSON() {
        // Created on every call but used only when the cache is still empty.
        AppRuleListBean ruleListBean = new AppRuleListBean();
        try {
            if (this.jsonObject == null) {
                this.jsonObject = new JSONObject();
                ruleListBean.setApplicationRules(this.applicationRules);
                this.jsonObject.put("appGroupID", this.groupID);
                this.jsonObject.put("appGroupType", this.appGroupType);
                this.jsonObject.put("platformID", this.platformID);
                this.jsonObject.put("appGroupName", this.appGroupName);
                this.jsonObject.put("rules", ruleListBean.fetchJSONArray());
            }
        } catch (Exception ex) {
            SyMLogger.error(Logger.getLogger("AppCtrlLogger"), AppGroupBean.class.getName(), "getAsJSON", "Exception while setting JSON Object from bean::AppGroupBean", ex);
        }
        return this.jsonObject;
    }


    public Long getGroupID() {
        return groupID;
    }

    public void setGroupID(Long groupID) {
        this.groupID = groupID;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    public Integer getAppGroupType() {
        return appGroupType;
    }

    public void setAppGroupType(Integer appGroupType) {
        this.appGroupType = appGroupType;
    }

    public Integer getPlatformID() {
        return platformID;
    }

    public void setPlatformID(Integer platformType) {
        this.platformID = platformType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<AppRuleBean> getApplicationRules() {
        return applicationRules;
    }

    public void setApplicationRules(List<AppRuleBean> applicationRules) {
        this.applicationRules = applicationRules;
    }

    public List<AppRulePostBean> getAddedRules() {
        return addedRules;
    }

    public void setAddedRules(List<AppRulePostBean> addedRules) {
        this.addedRules = addedRules;
    }

    public List<AppRulePostBean> getRemovedRules() {
        return removedRules;
    }

    public void setRemovedRules(List<AppRulePostBean> removedRules) {
        this.removedRules = removedRules;
    }

    public String getAppGroupName() {
        return appGroupName;
    }

    public void setAppGroupName(String appGroupName) {
        this.appGroupName = appGroupName;
    }

    public Integer getApplicationRuleCount() {
        return applicationRuleCount;
    }

    public void setApplicationRuleCount(Integer applicationRuleCount) {
        this.applicationRuleCount = applicationRuleCount;
    }

    public Integer getAssociatedCustomGroupCount() {
        return associatedCustomGroupCount;
    }

    public void setAssociatedCustomGroupCount(Integer associatedCustomGroupCount) {
        this.associatedCustomGroupCount = associatedCustomGroupCount;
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

    public String getCreatedByUser() {
        return createdByUser;
    }

    public void setCreatedByUser(String createdByUser) {
        this.createdByUser = createdByUser;
    }

    /**
     * Collects each applied rule's appRuleID in list order, or returns an empty list when
     * applicationRules is null. Entries can be null, since AppRuleBean starts appRuleID as null.
     * JsonIgnore keeps this derived list out of Jackson output.
     */
    @JsonIgnore
    public List<Long> getAppRulesIDs() {
        List<Long> ruleIDs = new ArrayList<Long>();
        if (this.applicationRules != null) {
            for (AppRuleBean appRuleBean : this.applicationRules) {
                ruleIDs.add(appRuleBean.getAppRuleID());
            }
        }
        return ruleIDs;
    }

    /**
     * Sums verified and unverified repo IDs across all added batches rather than counting their
     * appRuleIDs. For example, batches holding 2+1 and 0+3 repo IDs give 6. Folder paths and
     * publisher names are not counted, and the result is 0 when addedRules is null.
     */
    public int fetchAddedRuleCount()
    {
        int count=0;
        if(this.addedRules!=null) {
            for (AppRulePostBean appRulesBean : this.addedRules) {
                count = count + appRulesBean.fetchSizeOfAllRepoIDs();
            }
        }
        return count;
    }
    /**
     * Counts rule IDs, unlike fetchAddedRuleCount: removed batches holding [5,6] and [7] give 3.
     * Returns 0 when removedRules is null.
     */
    public int fetchRemovedRulesCount()
    {
        int count=0;
        if(this.removedRules!=null) {
            for (AppRulePostBean appRulesBean : this.removedRules) {
                count = count + appRulesBean.getAppRuleIDs().size();
            }
        }
        return count;
    }

    /**
     * Flattens every removed batch's appRuleIDs into one list in order, keeping duplicates. It
     * relies on removedRules being non-null, which the constructor and setValues ensure.
     */
    public List<Long> fetchAllRemovedRules()
    {
        List<Long> allRemovedRules=new ArrayList<>();
        for (AppRulePostBean appRuleBean : this.removedRules) {
            allRemovedRules.addAll(appRuleBean.getAppRuleIDs());
        }
        return allRemovedRules;
    }

    /**
     * True when at least one added batch exists, even if every list inside that batch is empty.
     */
    public boolean validateAddedRules()
    {
        return this.addedRules!=null && !this.addedRules.isEmpty();
    }

    public boolean validateRemovedRules()
    {
        return this.removedRules!=null && !this.removedRules.isEmpty();
    }

    /**
     * Bulk assignment that replaces each null with the same default the constructor uses, with two
     * differences. createdTime and modifiedTime fall back to the current time, and
     * applicationRules and defaultGroupResource are stored as passed, null included. createdByUser
     * and the boolean flags are not touched.
     */
    public void setValues(Long customerID, Long groupID,Long createdBy,Long modifiedBy, Integer appGroupType, Integer appGroupCategory, Integer platformType, String description,
                          List<AppRuleBean> applicationRules, List<AppRulePostBean> addedRules, List<AppRulePostBean> removedRules,
                          Integer applicationRuleCount, Integer associatedCustomGroupCount, String appGroupName, Long createdTime, Long modifiedTime,CustomGroupBean defaultGroupResources) {
        // The int -1 and the unboxed Long meet in a numeric conditional, so the result is a long
        // that is boxed back into the field.
        this.customerID = customerID == null ? -1 : customerID;
        this.groupID = groupID == null ? -1 : groupID;
        this.createdBy = createdBy == null ? -1 : createdBy;
        this.modifiedBy = modifiedBy == null ? -1 : modifiedBy;
        this.platformID = platformType == null ? 1 : platformType;
        this.appGroupType = appGroupType == null ? -1 : appGroupType;
        this.appGroupCategory = appGroupCategory == null ? 0 : appGroupCategory;
        this.description = description==null?"":description;
        this.applicationRules = applicationRules;
        this.addedRules = (addedRules == null)?new ArrayList<>():addedRules;
        this.removedRules = (removedRules == null)?new ArrayList<>():removedRules;
        this.applicationRuleCount = applicationRuleCount == null ? 0 : applicationRuleCount;
        this.associatedCustomGroupCount = associatedCustomGroupCount == null? 0 : associatedCustomGroupCount;
        this.appGroupName = (appGroupName == null) ? "" : appGroupName;
        this.createdTime = (createdTime == null) ? System.currentTimeMillis() : createdTime;
        this.modifiedTime = (modifiedTime == null) ? System.currentTimeMillis() : modifiedTime;
        this.defaultGroupResource =defaultGroupResources;
    }

    /**
     * Returns the added batch for the given rule type if one exists. Otherwise it appends a new
     * empty batch to addedRules and returns it, so the caller can fill the result in place and it
     * is already part of the group's added rules. The new batch is built before the search and
     * dropped when a match is found.
     */
    public AppRulePostBean getAddedPostBeanForRuleType(Integer appRuleType) {
        AppRulePostBean appRulePostBean = new AppRulePostBean(appRuleType);
        for (AppRulePostBean addedRule : this.addedRules) {
            if (addedRule.getAppRuleType() == appRuleType){
                return addedRule;
            }
        }
        this.addRules(appRulePostBean);
        return appRulePostBean;
    }

    private void addRules(AppRulePostBean appRulePostBean) {
        this.addedRules.add(appRulePostBean);
    }

    /**
     * Selects added batches of type 12, 13 or 19 in list order, and they also stay in addedRules.
     * Each batch's type must be non-null for intValue.
     */
    public List<AppRulePostBean> getAdvRules(){
        List<AppRulePostBean> advRules = new ArrayList<>();
        for (AppRulePostBean addedRule : this.addedRules) {
            if(addedRule.getAppRuleType().intValue() == 12 || addedRule.getAppRuleType().intValue() == 13 || addedRule.getAppRuleType().intValue() == 19){
                advRules.add(addedRule);
            }
        }
        return advRules;
    }

    /**
     * Maps an advanced type to its paired type: 12 gives 2, 13 gives 3, and 19 gives 9. Any other
     * input also yields 2, the starting value.
     */
    public int getNormalRuleTypeForAdvRuleType(int advRuleType){
        int normalRuleType = 2;
        switch (advRuleType){
            case 12 :
                normalRuleType = 2;
                break;
            case 13 :
                normalRuleType = 3;
                break;
            case 19 :
                normalRuleType = 9;
                break;
        }
        return normalRuleType;
    }
    /**
     * Removes in place every added batch whose type appears in
     * AppCtrlConstants.ACP_ADV_RULE_TYPES, wrapping that array in a list for each batch tested.
     */
    public void removeAdvRules(){
        this.addedRules.removeIf(bean-> Arrays.asList(AppCtrlConstants.ACP_ADV_RULE_TYPES).contains(bean.getAppRuleType()));
    }

    /**
     * Null when no default group resource is set, otherwise that resource's ID.
     */
    public Long getResourceID(){
        if(this.defaultGroupResource != null){
            return this.defaultGroupResource.getResourceID();
        }
        return null;
    }

    public boolean isManualElevationEnabled() {
        return manualElevationEnabled;
    }

    public void setManualElevationEnabled(boolean manualElevationEnabled) {
        this.manualElevationEnabled = manualElevationEnabled;
    }

	public boolean isConfigSpecificAppEnabled() {
		return configSpecificAppEnabled;
	}

	public void setConfigSpecificAppEnabled(boolean configSpecificAppEnabled) {
		this.configSpecificAppEnabled = configSpecificAppEnabled;
	}
}
