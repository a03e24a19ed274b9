/*
 * Batches the rule IDs, folder paths, publisher names and repo IDs of one rule type for adding or
 * removing rules in an AppGroupBean. AppGroupBean counts these batches through
 * fetchSizeOfAllRepoIDs and getAppRuleIDs. Every list starts empty, so a new batch can be filled
 * in place.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import java.util.ArrayList;
import java.util.List;

public class AppRulePostBean {
    /**
     * Stays -1 until set through the constructor or setter; AppGroupBean matches added batches by
     * this value.
     */
    private Integer appRuleType = -1;
    /**
     * Rule IDs are what AppGroupBean counts and flattens for removed batches.
     */
    private List<Long> appRuleIDs = new ArrayList<Long>();
    private List<String> folderPaths=new ArrayList<String>();
    private List<String> publisherNames=new ArrayList<String>();
    private List<Long> verifiedAppRepoIDs=new ArrayList<Long>();
    private List<Long> unVerifiedAppRepoIDs=new ArrayList<>();
    /**
     * These three child-elevation lists mirror the folder path and verified/unverified repo lists
     * above, and fetchSizeOfAllRepoIDs does not count them.
     */
    private List<String> childElevationRestrictedFolderPaths = new ArrayList<>();
    private List<Long> childElevationRestrictedVerifiedApps = new ArrayList<>();
    private List<Long> childElevationRestrictedUnVerifiedApps = new ArrayList<>();


    public AppRulePostBean() {
    }

    /**
     * Sets only the type; every list keeps its empty initial value.
     */
    public AppRulePostBean(Integer appRuleType) {
        this();
        this.appRuleType = appRuleType;
    }

    public Integer getAppRuleType() {
        return appRuleType;
    }

    public void setAppRuleType(Integer appRuleType) {
        this.appRuleType = appRuleType;
    }

    public List<Long> getAppRuleIDs() {
        return appRuleIDs;
    }

    public void setAppRuleIDs(List<Long> appRuleIDs) {
        this.appRuleIDs = appRuleIDs;
    }

    public List<String> getFolderPaths() {
        return folderPaths;
    }

    public void setFolderPaths(List<String> folderPaths) {
        this.folderPaths = folderPaths;
    }

    public List<String> getPublisherNames() {
        return publisherNames;
    }

    public void setPublisherNames(List<String> publisherNames) {
        this.publisherNames = publisherNames;
    }

    public List<Long> getVerifiedAppRepoIDs() {
        return verifiedAppRepoIDs;
    }

    public void setVerifiedAppRepoIDs(List<Long> verifiedAppRepoIDs) {
        this.verifiedAppRepoIDs = verifiedAppRepoIDs;
    }

    public List<Long> getUnVerifiedAppRepoIDs() {
        return unVerifiedAppRepoIDs;
    }

    public void setUnVerifiedAppRepoIDs(List<Long> unVerifiedAppRepoIDs) {
        this.unVerifiedAppRepoIDs = unVerifiedAppRepoIDs;
    }
    public List<Long> getChildElevationRestrictedVerifiedApps() {
        return childElevationRestrictedVerifiedApps;
    }

    public void setChildElevationRestrictedVerifiedApps(List<Long> childElevationRestrictedVerifiedApps) {
        this.childElevationRestrictedVerifiedApps = childElevationRestrictedVerifiedApps;
    }

    public List<Long> getChildElevationRestrictedUnVerifiedApps() {
        return childElevationRestrictedUnVerifiedApps;
    }

    public void setChildElevationRestrictedUnVerifiedApps(List<Long> childElevationRestrictedUnVerifiedApps) {
        this.childElevationRestrictedUnVerifiedApps = childElevationRestrictedUnVerifiedApps;
    }

    public List<String> getChildElevationRestrictedFolderPaths() {
        return childElevationRestrictedFolderPaths;
    }

    public void setChildElevationRestrictedFolderPaths(List<String> childElevationRestrictedFolderPaths) {
        this.childElevationRestrictedFolderPaths = childElevationRestrictedFolderPaths;
    }

    /**
     * Counts only verified plus unverified repo IDs: for example, 2 verified and 3 unverified give
     * 5. Rule IDs, paths and publisher names are excluded. Both lists must be non-null, which
     * holds unless a setter stored null.
     */
    public int fetchSizeOfAllRepoIDs()
    {
        int count=0;
        count=count+this.verifiedAppRepoIDs.size()+this.unVerifiedAppRepoIDs.size();
        return count;

    }
}
