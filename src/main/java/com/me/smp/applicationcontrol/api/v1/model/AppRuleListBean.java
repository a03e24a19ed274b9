/*
 * Wraps a list of AppRuleBean and renders it as an org.json array, each element produced by that
 * rule's own fetchAsJSON. A vendor grouping list travels alongside but is not rendered.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;

public class AppRuleListBean {
    private List<AppRuleBean> applicationRules = new ArrayList<AppRuleBean>();
    private List<VendorMapBean> appVendorGroupingList = new ArrayList<VendorMapBean>();

    @JsonIgnore
    private JSONArray jsonArray;

    public List<AppRuleBean> getApplicationRules() {
        return applicationRules;
    }

    public void setApplicationRules(List<AppRuleBean> applicationRules) {
        this.applicationRules = applicationRules;
    }

    /**
     * Built once and cached, so replacing applicationRules after the first call does not change
     * the result. A null list or a failing rule is caught and logged, and the array is left as
     * filled so far.
     */
    public JSONArray fetchJSONArray(){
        try {
            if(this.jsonArray==null){
                this.jsonArray=new JSONArray();
                for(AppRuleBean appRule:applicationRules){
                    this.jsonArray.put(appRule.fetchAsJSON());
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(Logger.getLogger("AppCtrlLogger"), AppRuleListBean.class.getName(), "getJSONArray", "Exception while setting JSON Array from bean::AppRuleListBean", ex);
        }
        return this.jsonArray;
    }

    public List<VendorMapBean> getAppVendorGroupingList() {
        return appVendorGroupingList;
    }

    public void setAppVendorGroupingList(List<VendorMapBean> appVendorGroupingList) {
        this.appVendorGroupingList = appVendorGroupingList;
    }
}
