/*
 * Runs the follow-up steps after an application-control policy is created, modified or deleted,
 * each taking a JSONObject of policy details. Each handler reads its fields and does the database
 * or file work its case needs. It then records an event-log entry and a one-line policy log.
 * Creation, and modifications that pass the app-group check, also have each registered app
 * implementation delete requested apps for the policy. The handlers share only the singleton and a
 * logger, and each catches and logs any exception, so a failing step skips the steps after it
 * without reaching the caller.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.service.application.AppCtrlApplicationFactory;
import com.me.smp.applicationcontrol.core.service.application.AppCtrlAppsInterface;
import com.me.smp.common.collections.SMPMetaDataUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class PostPolicyOperationUtil {

    private static PostPolicyOperationUtil postPolicyOperationUtil;

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    private PostPolicyOperationUtil() {}

    private static class SingletonClass {

        /**
         * Holder class: the JVM initialises it, and so builds the instance, only once and only
         * when getInstance first touches it.
         */
        private static final PostPolicyOperationUtil INSTANCE =
                new PostPolicyOperationUtil();
    }

    public static PostPolicyOperationUtil getInstance() {
        return SingletonClass.INSTANCE;
    }

    /**
     * Expects policyID, customGroupID and customerID as Long values, and cgCategory as anything
     * whose text parses as an integer. A value of the wrong type, or a missing cgCategory, throws
     * before either log entry or the app cleanup happens.
     */
    public void postPolicyCreation(JSONObject jsonObject) {
        try {
            Long policyID = (Long) jsonObject.get("policyID");
            Long customGroupID = (Long) jsonObject.get("customGroupID");
            Long customerID = (Long) jsonObject.get("customerID");
            Integer cgCategory = Integer.parseInt(jsonObject.get("cgCategory").toString());
            String loginName = (String) jsonObject.get("loginName");
            String customGroupName = ResourceDataProvider.getResourceName(customGroupID);
            DCEventLogUtil.getInstance().addEvent(30000,
                    loginName, null, "smp.appctrl.eventlog.policy_creation_success_desc",
                    customGroupName, true);
            ACPOneLineLogUtil.getInstance().policyLog(customGroupID,
                    customGroupName, cgCategory, policyID, "POLICY_CREATION_SUCCESS");
            // Runs after both logs are written; if one implementation throws, the loop ends and
            // the later implementations are not called.
            for (AppCtrlAppsInterface implementationClass : AppCtrlApplicationFactory.getAllImplementation()) {
                implementationClass.deleteRequestedApps(policyID);
            }
        }
        catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling policy associate listener", e);
        }
    }

    /**
     * Uses the same fields as creation, plus policyModifiedTime, policyModifiedBy, remarks and the
     * optional keys typeOfInvocation and appGroupType.
     */
    public void postPolicyModification(JSONObject jsonObject) {
        try {
            Long policyID = (Long) jsonObject.get("policyID");
            Long customGroupID = (Long) jsonObject.get("customGroupID");
            Long policyModifiedTime = (Long) jsonObject.get("policyModifiedTime");
            Long policyModifiedBy = (Long) jsonObject.get("policyModifiedBy");
            String remarks = (String) jsonObject.get("remarks");
            String loginName = (String) jsonObject.get("loginName");
            Long customerID = (Long) jsonObject.get("customerID");
            Integer cgCategory = Integer.parseInt(jsonObject.get("cgCategory").toString());
            String customGroupName = ResourceDataProvider.getResourceName(customGroupID);
            // Policy metadata is only updated when a modifier is given; a null policyModifiedBy
            // leaves it untouched.
            if (policyModifiedBy != null) {
                SMPPolicyDataProvider.getInstance().updatePolicyMeta(policyID, policyModifiedTime, policyModifiedBy);
            }
            String typeOfInvocation = jsonObject.containsKey("typeOfInvocation") ? (String) jsonObject.get("typeOfInvocation") : null;
            // An absent key and the value invokedByCG both skip the resource association update;
            // any other string triggers it with a null resource list.
            if (typeOfInvocation != null && !typeOfInvocation.equals("invokedByCG")) {
                AppCtrlPolicyDBUtil.getInstance().addOrUpdateResourceAssociatedToPolicy((List) null, policyID,
                        3, policyModifiedTime, remarks);
            }
            DCEventLogUtil.getInstance().addEvent(30002,
                    loginName, null, "smp.appctrl.eventlog.policy_update_success_desc",
                    customGroupName, true);
            ACPOneLineLogUtil.getInstance().policyLog(customGroupID,
                    customGroupName, cgCategory, policyID, "POLICY_MODIFICATION_SUCCESS");
            // Read through toString, so a Long and a numeric String both parse; a missing key
            // gives null.
            Integer appGroupType = jsonObject.containsKey("appGroupType") ? Integer.valueOf(Integer.parseInt(jsonObject.get("appGroupType").toString())) : null;
            // Example: with no appGroupType the requested apps are deleted; with a value that is
            // not in PRIMARY_APPGROUPS the deletion is skipped.
            if (appGroupType == null || Arrays.asList(AppCtrlConstants.PRIMARY_APPGROUPS).contains(appGroupType)) {
                for (AppCtrlAppsInterface implementationClass : AppCtrlApplicationFactory.getAllImplementation()) {
                    implementationClass.deleteRequestedApps(policyID);
                }
            }
        }
        catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling policy modified listener", ex);
        }
    }

    /**
     * Unlike the other handlers, the IDs are parsed from their text, so numeric Strings are
     * accepted as well as numbers. A missing ID, cgCategory or policyType throws and skips every
     * step after it.
     */
    public void postPolicyDeletion(JSONObject jsonObject) {
        try {
            Long policyID = Long.parseLong( jsonObject.get("policyID").toString());
            Long customGroupID = Long.parseLong(jsonObject.get("customGroupID").toString());
            Long customerID = Long.parseLong(jsonObject.get("customerID").toString());
            String loginName = (String) jsonObject.get("loginName");
            String policyType = (String) jsonObject.get("policyType");
            Integer cgCategory = Integer.parseInt(jsonObject.get("cgCategory").toString());
            String customGroupName = ResourceDataProvider.getResourceName(customGroupID);

            // Collects the group's computers on the supported platforms, then removes only this
            // one policy's associations from them, before any group-level cleanup.
            List<Long> computerList = SMPResourceUtil.getInstance().getComputersForCG(customGroupID, cgCategory, Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM), customerID);
            List<Long> policyIDs = new ArrayList<Long>();
            policyIDs.add(policyID);
            AppCtrlPolicyDBUtil.getInstance().deleteExistingResourcePolicies(computerList, policyIDs);

            // Only AppGroup policies have default app groups removed here; each ID returned from
            // the database removal also has its JSON file deleted when that file exists.
            if (policyType.equals("AppGroup") && customerID != null) { // No I18N
                List<Long> defaultAppGroupIds = AppCtrlPolicyDBUtil.getInstance().deleteDefaultAppGroups(customGroupID, customerID);
                for (Long defaultAppGroupId : defaultAppGroupIds) {
                    String appGroupFileName = SMPMetaDataUtil.getInstance().getJsonPathForAppGroups(customerID, defaultAppGroupId);
                    if (ApiFactory.getFileAccessAPI().isFileExists(appGroupFileName)) {
                        ApiFactory.getFileAccessAPI().deleteFile(appGroupFileName);
                    }
                }
            }
            DCEventLogUtil.getInstance().addEvent(30004,
                    loginName, null, "smp.appctrl.eventlog.policy_delete_success_desc",
                    customGroupName, true);
            ACPOneLineLogUtil.getInstance().policyLog(customGroupID,
                    customGroupName, cgCategory, policyID, "POLICY_DELETE_SUCCESS");
        }
        catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, "Exception while handling policy associate listener", e);
        }
    }
}
