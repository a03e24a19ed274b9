/*
 * Puts an application group into the default group of a resource. It looks up an existing default
 * group for the resource, group type and platform, then creates or updates the group and its rules
 * and notifies the group listeners. A newly created group is linked to the resource, and the
 * default policy is deployed for it. Success or failure is written to a one-line group log, and
 * failures are rethrown to the caller. One shared instance is reached through getInstance.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.me.dc.uac.api.v1.model.DCUser;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupEvent;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupHandler;
import com.me.smp.applicationcontrol.core.util.ACPOneLineLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.common.api.v1.model.CustomGroupBean;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GrayListService {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = GrayListService.class.getName();


    private GrayListService(){
    }

    /**
     * The holder class is only initialised on the first getInstance call, and the JVM's class
     * initialisation creates INSTANCE exactly once, even across threads.
     */
    private static class SingletonClass {
        private static final GrayListService INSTANCE = new GrayListService();
    }

    public static GrayListService getInstance() {
        return SingletonClass.INSTANCE;
    }

    /**
     * Returns the saved group ID. If the lookup returns [42], the bean is updated as group 42 and
     * no resource link is added. If it returns an empty list, appGroupID stays -1, the creator
     * fields are set, and the new ID is linked to the resource.
     */
    public Long updateDefaultAppGroupFromGreyList(CustomGroupBean resourceDetails, AppGroupBean appGroupBean, Long customerID, DCUser dcUser, String mimeVersion) throws Exception{
        String sourceMethod = "updateAppGroupAndGreyListStatus";
        // One timestamp is used for both creation and modification, so on create the two values
        // are equal.
        Long currentTime = System.currentTimeMillis();
        Long appGroupID = -1L;
        try {
            List platform = new ArrayList();
            platform.add(appGroupBean.getPlatformID());
            List appGroupIDList = AppCtrlDBUtil.getInstance().getDefaultAppGroupID(appGroupBean.getDefaultGroupResource().getResourceID(), appGroupBean.getAppGroupType(), platform);
            if(appGroupIDList != null && !appGroupIDList.isEmpty()) {
                // Only the first ID is used when the lookup returns several.
                appGroupID = (Long) appGroupIDList.get(0);
            }
            Boolean isUpdate;
            // The null check covers a null element in the returned list, which the cast lets
            // through.
            if (appGroupID != null && appGroupID!=-1L) {
                isUpdate = true;
                appGroupBean.setGroupID(appGroupID);
            }else{
                isUpdate = false;
                appGroupBean.setCreatedBy(dcUser.getUserID());
                appGroupBean.setCreatedTime(currentTime);
            }
            appGroupBean.setModifiedBy(dcUser.getUserID());
            appGroupBean.setModifiedTime(currentTime);

            appGroupBean.setCustomerID(customerID);
            Long resourceId = resourceDetails.getResourceID();

            appCtrlLogger.log(Level.INFO, "{0}:{1}::Going to create Default Application Group::{2}", new Object[]{sourceClass, sourceMethod, appGroupBean.getAppGroupName()});
            appGroupID = AppGroupService.getInstance().addUpdateAppGroupAndRules(appGroupBean, customerID).getGroupID();
            // The listeners get APP_GROUP_ADDED on both the create path and the update path.
            AppGroupEvent appGroupEvent = new AppGroupEvent(appGroupID, customerID, appGroupBean.fetchProperties());
            AppGroupHandler.getInstance().invokeAppGroupListeners(appGroupEvent, AppCtrlConstants.APP_GROUP_ADDED);

            // On the create path this is the ID of the newly created group.
            appGroupBean.setGroupID(appGroupID);
            // An existing default group found by the lookup is not linked again.
            if (!isUpdate) {
                AppCtrlDBUtil.getInstance().addDefaultGroupToResourceDB(appGroupID, resourceId);
            }

            AppConfigDeployService.getInstance().addUpdateDefaultPolicy(resourceId, resourceDetails.getCgCategory(), appGroupBean, customerID, dcUser, appGroupBean.getPlatformID(), mimeVersion);

            ACPOneLineLogUtil.getInstance().appGroupLog(appGroupID, appGroupBean.getAppGroupType(), appGroupBean.getPlatformID(), appGroupBean.getAppGroupCategory(),
                    appGroupBean.getModifiedBy(), appGroupBean.getModifiedTime(), "DEFAULT_APP_GROUP_MOVEMENT_SUCCESS");

        } catch (Exception ex) {
            // appGroupID is still -1 here if the failure happened before the group was saved.
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while moving to default appgroup: ", ex);
            ACPOneLineLogUtil.getInstance().appGroupLog(appGroupID, appGroupBean.getAppGroupType(), appGroupBean.getPlatformID(), appGroupBean.getAppGroupCategory(),
                    appGroupBean.getModifiedBy(), appGroupBean.getModifiedTime(), "DEFAULT_APP_GROUP_MOVEMENT_FAILED");
            // The original exception is rethrown, so the caller sees it after both logs are
            // written.
            throw ex;
        }
        return appGroupID;
    }
}
