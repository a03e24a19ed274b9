/*
 * Holds application-control event settings for one customer. A new bean starts with customerID -1,
 * the event feed cleanup period at AppCtrlConstants.DEFAULT_EVENTLOG_DAYS, and immediate block
 * notification off. Each setter replaces one of these defaults.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;

public class AppEventSettingBean {
    private Long customerID;
    private Integer appCtrlEventFeedCleanupDays;
    private Boolean immediateBlockNotification;

    public AppEventSettingBean(){
        this.customerID = -1l;
        this.appCtrlEventFeedCleanupDays = AppCtrlConstants.DEFAULT_EVENTLOG_DAYS;
        this.immediateBlockNotification = Boolean.FALSE;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerId) {
        this.customerID = customerId;
    }

    public Integer getAppCtrlEventFeedCleanupDays() {
        return appCtrlEventFeedCleanupDays;
    }

    /**
     * There is no range check: zero, negative or null values are stored as given.
     */
    public void setAppCtrlEventFeedCleanupDays(Integer appCtrlEventCleanupDays) {
        this.appCtrlEventFeedCleanupDays = appCtrlEventCleanupDays;
    }

    public Boolean getImmediateBlockNotification() {
        return immediateBlockNotification;
    }

    public void setImmediateBlockNotification(Boolean immediateBlockNotification) {
        this.immediateBlockNotification = immediateBlockNotification;
    }
}
