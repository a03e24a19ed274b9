/*
 * Handles on-demand scheduled work. Only the task name "ResourcePolicyUpdate" is acted on. For
 * that task it records a policy's applied status against the computers of a custom group. It then
 * asks every app implementation from the factory to delete the requested apps for that policy.
 * Exceptions in the update are logged and not rethrown.
 */
package com.me.smp.applicationcontrol.core.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.service.application.AppCtrlApplicationFactory;
import com.me.smp.applicationcontrol.core.service.application.AppCtrlAppsInterface;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlOnDemandTask implements SchedulerExecutionInterface {

    private static String sourceClass = AppCtrlOnDemandTask.class.getName();
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    @Override
    public void executeTask(Properties props) {
        appCtrlLogger.log(Level.INFO, "{0}::Invoked", new Object[]{sourceClass});
        // Empty properties return right after the invocation is logged.
        if (props.isEmpty()) {
            return;
        }
        String taskName = props.containsKey("taskName") ? props.getProperty("taskName") : null;
        if (taskName != null && taskName.equals("ResourcePolicyUpdate")) {
            updateResourcePolicyStatus(props);
        }
    }

    public void updateResourcePolicyStatus(Properties props) {
        try {
            // Each field is parsed from its text form, and absent keys become null; parse errors
            // are caught at the end of the method.
            Long policyID = props.get("policyID") != null ? Long.valueOf(Long.parseLong(props.get("policyID").toString())) : null;
            Integer status = props.get("status") != null ? Integer.valueOf(Integer.parseInt(props.get("status").toString())) : null;
            Long appliedTime = props.get("appliedTime") != null ? Long.valueOf(Long.parseLong(props.get("appliedTime").toString())) : null;
            String remarks = props.get("remarks") != null ? props.get("remarks").toString() : null;
            Long resourceID = props.get("resourceID") != null ? Long.valueOf(Long.parseLong(props.get("resourceID").toString())) : null;
            Long customerID = props.get("customerID") != null ? Long.valueOf(Long.parseLong(props.get("customerID").toString())) : null;
            // resourceID is used as the custom group id: its category is looked up, and then its
            // computers on the supported platforms. Both calls run before the null check below.
            int cgCategoryID = ResourceDataProvider.getInstance().getCGCategoryID(resourceID, customerID);
            List<Long> resourceIDs = SMPResourceUtil.getInstance().getComputersForCG(resourceID, cgCategoryID, Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS), customerID);
            // Status is stored only when all five values are present; customerID is not part of
            // this check.
            if (policyID != null && status != null && appliedTime != null && remarks != null && resourceID != null) {
                // An empty group returns here, which also skips the app deletion loop below.
                if (resourceIDs.size() == 0) {
                    return;
                }
                AppCtrlPolicyDBUtil.getInstance().addOrUpdateResourceAssociatedToPolicy(new ArrayList<>(resourceIDs), policyID, status, appliedTime, remarks);
            }
            // Reached when any required value was missing, so deleteRequestedApps may receive a
            // null policyID.
            for (AppCtrlAppsInterface implementationClass : AppCtrlApplicationFactory.getAllImplementation()) {
                implementationClass.deleteRequestedApps(policyID);
            }
        } catch (Exception e) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:Exception occurred in updateResourcePolicyStatus method", new Object[]{sourceClass}, e);
        }
    }
}
