/*
 * executeTask copies the customer id and base time from the task properties into instance fields
 * and does nothing else with them.
 */
package com.me.smp.applicationcontrol.core.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;

public class AppCtrlMasterRepoUpdator implements SchedulerExecutionInterface {

    Long customerID = null;
    Long baseTime = null;

    @Override
    public void executeTask(Properties taskProps) {
        if (taskProps.get("customerID") != null) {
            // Cast directly, so the values must be Long objects; a String value throws
            // ClassCastException.
            customerID = (Long) taskProps.get("customerID");
        }
        if (taskProps.get("currentTime") != null) {
            baseTime = (Long) taskProps.get("currentTime");
        }
    }
}
