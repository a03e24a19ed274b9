/*
 * Reports how the application control module uses a custom group. getInstance hands out one shared
 * instance. getCGUsageInModuleDetails builds the usage entry from the number of app groups tied to
 * the group, but only for a user who holds the AppCtrl_Read role.
 */
package com.me.smp.applicationcontrol.core.service;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.common.service.SMPCGDeployments;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ACPCGDeploymentService implements SMPCGDeployments {

    private static ACPCGDeploymentService acpcgDeploymentService;
    private static final Logger LOGGER = Logger.getLogger("AppCtrlLogger");

    private ACPCGDeploymentService() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ACPCGDeploymentService getInstance() {
        if (acpcgDeploymentService == null) {
            acpcgDeploymentService = new ACPCGDeploymentService();
        }
        return acpcgDeploymentService;
    }

    @Override
    public CGUsageModuleDetails getCGUsageInModuleDetails(Long customGroupID) {
        CGUsageModuleDetails usageDetails = new CGUsageModuleDetails();

        try {
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

            // Both IDs come from the same getLoginID call, so the role check and the count both
            // use the logged-in user. Without the role the method returns null rather than an
            // empty entry.
            if (DCCoreUserHandler.isUserInRole(technicianID, "AppCtrl_Read")) {
                int appGroupCount = AppCtrlPolicyDBUtil.getInstance().getAppGroupsAssociatedToCGCount(customGroupID, loginId);
                usageDetails.setUniqueName(I18N.getMsg("common.productName.ACP"));
                usageDetails.setCommonInfo("An Application control policy is applied to this custom group");
                // The count is appended only when it is non-zero. For example, 3 groups gives the
                // product name followed by " (3)", while 0 leaves the bare name.
                usageDetails.setDisplayName(I18N.getMsg("common.productName.ACP").concat(appGroupCount != 0 ? " (" + appGroupCount + ")" : ""));
                usageDetails.setViewName("ACPPolicySummary");
                usageDetails.setCount(appGroupCount);
                if(CustomerInfoUtil.isACPProduct()) {
                    usageDetails.setIsSignleView(true);
                }
            }else{
                usageDetails = null;
                LOGGER.log(Level.INFO, "User does not have access to ACP module");
            }
        } catch (Exception e) {
            // If a call throws, the entry built so far is returned, possibly only partly filled,
            // instead of null.
            LOGGER.log(Level.INFO, "Exception while fetching CGUsageInModuleDetails", e);
        }

        return usageDetails;
    }
}
