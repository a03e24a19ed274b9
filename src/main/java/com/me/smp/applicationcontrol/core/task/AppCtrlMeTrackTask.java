/*
 * Dispatches on the "taskName" property. "GreylistActionTask" raises the grey list action count
 * for a group type, category, app count and platform. "AppCtrlMeTrackTask" raises the report usage
 * count for a view. Empty properties, or a missing or unknown task name, do nothing.
 */
package com.me.smp.applicationcontrol.core.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;

import java.util.Properties;

public class AppCtrlMeTrackTask implements SchedulerExecutionInterface {

    @Override
    public void executeTask(Properties properties) {

        // 1. use case for Report usage count schedule
        // 2. use case for increasing Greylist action count schedule
        if (properties.isEmpty()) {
            return;
        }
        if (properties.containsKey("taskName")) {
            String taskName = properties.getProperty("taskName");
            switch (taskName) {
                case "GreylistActionTask":
                    // Each value is parsed with Integer.valueOf, and an absent key is passed on as
                    // null. Non-numeric text throws NumberFormatException, which this method does
                    // not catch.
                    Integer groupType = properties.getProperty("AppGroupType") != null ? Integer.valueOf(properties.getProperty("AppGroupType")) : null;

                    Integer groupCategory = properties.getProperty("AppGroupCategory") != null ? Integer.valueOf(properties.getProperty("AppGroupCategory")) : null;

                    Integer appCount = properties.getProperty("AppCount") != null ? Integer.valueOf(properties.getProperty("AppCount")) : null;

                    Integer platformId = properties.getProperty("platformID") != null ? Integer.valueOf(properties.getProperty("platformID")) : null;

                    AppCtrlDBUtil.getInstance().increaseGreyListActionDrivenRepo(groupType, groupCategory, appCount, platformId);
                    break;
                case "AppCtrlMeTrackTask":

                    // ViewName may be absent, in which case null is passed to the usage counter.
                    String viewName = properties.getProperty("ViewName") != null ? properties.getProperty("ViewName") : null;
                    AppCtrlDBUtil.getInstance().increaseACPReportUsageCount(viewName);
                    break;
            }
        }
    }
}
