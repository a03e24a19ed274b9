/*
 * On each scheduled run, clears event report data, then default application groups, then
 * elevated-application data, and does not read the task properties.
 */
package com.me.smp.applicationcontrol.core.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.applicationcontrol.core.util.AppCtrlEventReportUtil;
import com.me.smp.applicationcontrol.core.util.AppGroupDBUtil;

import java.util.Properties;
import java.util.logging.Logger;

public class AppCtrlEventFeedCleaner implements SchedulerExecutionInterface {

    private Logger logger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlEventFeedCleaner.class.getName();

    @Override
    public void executeTask(Properties properties)
    {

        // There is no try here, so if one cleanup throws, the ones after it do not run in that
        // execution.
        AppCtrlEventReportUtil.getInstance().cleanUpEventReportData();
        AppGroupDBUtil.getInstance().cleanUpDefaultAppGroups();
        AppGroupDBUtil.getInstance().cleanUpElevatedAppsData();
    }
}
