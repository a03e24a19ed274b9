/*
 * Holds an application group's grey-list settings: its id and type, the ids of its rules,
 * default-group details and category values. Jackson fills and reads it by property, and unknown
 * JSON fields are skipped instead of failing deserialization.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect
public class GreyListAppGroupBean {

	/**
	 * Fields defaulting to -1 keep that value when a JSON payload omits them; cgCategory and
	 * appRuleType have no default and stay null in that case.
	 */
	private Long appGroupID = -1L;
	private Integer appGroupType = -1;
	/**
	 * Starts as an empty list, so getRuleIDs returns an empty list rather than null unless a
	 * setter or JSON passes null.
	 */
	private List<Long> ruleIDs = new ArrayList<>();
	private Boolean defaultAppGroup = false;
	/**
	 * Unlike the other type fields, this one defaults to 2, and defaultAppGroup defaults to false.
	 */
	private Integer defaultAppGroupType = 2;
	private Long defaultGroupResource = -1L;
	private Integer cgCategory;
	private Integer appGroupCategory = -1;
	private Integer appRuleType;
	
	 public Long getAppGroupID() {
		 return appGroupID;
	 }
	 
	 public void setAppGroupID(Long appGroupID) {
		 this.appGroupID = appGroupID;
	 }
	 
	 public Integer getAppGroupType() {
		 return appGroupType;
	 }
	 
	 public void setAppGroupType(Integer appGroupType) {
		 this.appGroupType = appGroupType;
	 }
	 
	 public List<Long> getRuleIDs() {
		 return ruleIDs;
	 }
	 
	 public void setRuleIDs(List<Long> ruleIDs) {
		 this.ruleIDs = ruleIDs;
	 }
	
	 /**
	  * The Boolean getter uses the get prefix, so Jackson exposes this property as
	  * defaultAppGroup.
	  */
	 public Boolean getDefaultAppGroup() {
		 return defaultAppGroup;
	 }
	 
	 public void setDefaultAppGroup(Boolean defaultAppGroup) {
		 this.defaultAppGroup = defaultAppGroup;
	 }
	
	 public Integer getDefaultAppGroupType() {
		 return defaultAppGroupType;
	 }
	 
	 public void setDefaultAppGroupType(Integer defaultAppGroupType) {
		 this.defaultAppGroupType = defaultAppGroupType;
	 }
	 
	 public Long getDefaultGroupResource() {
		 return defaultGroupResource;
	 }
	 
	 public void setDefaultGroupResource(Long defaultGroupResource) {
		 this.defaultGroupResource = defaultGroupResource;
	 }
	 
	 public Integer getAppGroupCategory() {
		 return appGroupCategory;
	 }
	 
	 public void setAppGroupCategory(Integer appGroupCategory) {
		 this.appGroupCategory = appGroupCategory;
	 }
	 
	 public Integer getAppRuleType() {
		 return appRuleType;
	 }
	 
	 public void setAppRuleType(Integer appRuleType) {
		 this.appRuleType = appRuleType;
	 }
	
	public Integer getCgCategory() {
		return cgCategory;
	}
	
	public void setCgCategory(Integer cgCategory) {
		this.cgCategory = cgCategory;
	}
}
