/*
 * Pairs a rule type number with a rule name as a plain value holder with no defaults, so both
 * fields stay null until set.
 */
package com.me.smp.applicationcontrol.api.v1.model;

public class AppRuleTypeListBean {
    private Integer appRuleType;
    private String appRuleName;

    public String getAppRuleName() {
        return appRuleName;
    }

    public void setAppRuleName(String appRuleName) {
        this.appRuleName = appRuleName;
    }

    public Integer getAppRuleType() {
        return appRuleType;
    }

    public void setAppRuleType(Integer appRuleType) {
        this.appRuleType = appRuleType;
    }
}
