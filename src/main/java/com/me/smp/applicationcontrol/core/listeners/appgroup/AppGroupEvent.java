/*
 * Carries an app group's ID, optionally with its customer ID and a Properties bag, from the code
 * that changes a group to the AppGroupListener callbacks fired by AppGroupHandler. Any field a
 * constructor does not take stays null, and every field can be replaced through its setter.
 */
package com.me.smp.applicationcontrol.core.listeners.appgroup;

import java.util.Properties;

public class AppGroupEvent {

    private Long appGroupID;
    private Long customerID;
    private Properties appGroupProps;

    /**
     * Only the group ID is set, so getCustomerID and getAppGroupProps return null until their
     * setters run.
     */
    public AppGroupEvent(Long appGroupID) {
        this.appGroupID=appGroupID;
    }

    public AppGroupEvent(Long appGroupID, Long customerID) {
        this.appGroupID = appGroupID;
        this.customerID = customerID;
    }

    public AppGroupEvent(Long appGroupID,Long customerID, Properties appGroupProps) {
        this.appGroupID = appGroupID;
        this.customerID = customerID;
        this.appGroupProps=appGroupProps;
    }

    public Long getAppGroupID() {
        return appGroupID;
    }

    public void setAppGroupID(Long appGroupID) {
        this.appGroupID = appGroupID;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    public Properties getAppGroupProps() {
        return appGroupProps;
    }

    public void setAppGroupProps(Properties appGroupProps) {
        this.appGroupProps = appGroupProps;
    }
}
