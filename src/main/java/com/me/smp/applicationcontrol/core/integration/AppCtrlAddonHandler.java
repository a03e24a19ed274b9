/*
 * Reacts to the application-control add-on being turned on or off and to related add-on and
 * computer events. The pre-handling hook stores the enabled flag for a customer. The post-handling
 * hook switches the daily scheduler tasks, updates the add-on cache, and refreshes DS meta data
 * and unknown-app entries. The dependent-add-on hook can trash every app-control and discovery
 * policy for a customer, computersModified clears collections in the free edition, and
 * regenerateGlobalSettings runs only while a stored parameter is set and deletes that parameter
 * when done. One shared instance is reached through getInstance.
 */
package com.me.smp.applicationcontrol.core.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;
import com.me.dc.server.addons.utils.AddOnsCacheUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.util.AppCtrlAdvDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLicenseUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyCollectionUtil;
import com.me.smp.common.util.SMPAddonUtil;
import com.me.smp.common.util.SMPPolicyUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppCtrlAddonHandler implements AddOnsApplicationHandler, FreeAddOnsComputerListener {
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger"); //No I18N
    private static String sourceClass = AppCtrlAddonHandler.class.getName();
    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this nested class, and JVM
     * class initialisation makes that creation happen once.
     */
    private static class SingletonClass {
        private static final AppCtrlAddonHandler INSTANCE = new AppCtrlAddonHandler();
    }

    public static AppCtrlAddonHandler getInstance() {
        return SingletonClass.INSTANCE;
    }

    /**
     * Marks the APPCTRL application enabled, and on an ACP product also marks DC disabled.
     * Exceptions are logged at INFO and swallowed, so no caller learns of a failure.
     */
    private void enableAppCtrlModule() {
        try {
            DMApplicationHandler.updateDMApplicationStatus("APPCTRL",Boolean.TRUE);
            if(CustomerInfoUtil.isACPProduct()){
                DMApplicationHandler.updateDMApplicationStatus("DC", false);
            }
            DMApplicationHandler.setDCModulesInExtn();
            AppCtrlLicenseUtil.getInstance().mapAppCtrlRolesToAdmin();
        }catch (Exception ex){
            appCtrlLogger.log(Level.INFO,"Exception occurred while enabling addon",ex);
        }

    }

    /**
     * Reverse of enableAppCtrlModule, except that the DC application status is left untouched.
     * Failures are likewise logged and swallowed.
     */
    private void disableAppCtrlModule() {
        try {
            DMApplicationHandler.updateDMApplicationStatus("APPCTRL",Boolean.FALSE);
            DMApplicationHandler.setDCModulesInExtn();
            AppCtrlLicenseUtil.getInstance().removeAppCtrlRolesFromAdmin();
        }catch (Exception ex){
            appCtrlLogger.log(Level.INFO,"Exception occurred while disabling addon",ex);
        }
    }

    /**
     * Applies the same state to each named scheduler task in array order. An exception from one
     * task stops the loop and propagates to the caller.
     */
    private void changeDailyScheduleState(String[] taskList, Boolean state) {
        for (String task : taskList) {
            DCApiFactoryProvider.getSchedulerAPI().setSchedulerState(state,task);
        }
    }

    @Override
    public boolean addOnStatusUpdated(int staus, JSONObject addOnJSON) {
        return true;
    }

    @Override
    public boolean addOnPreHandling(int addOnStatus, JSONObject JSONObject) {
        try {
            appCtrlLogger.log(Level.INFO, "Invoked addOnPreHandling :: AppCtrlAddOnHandler ");
            Boolean val = false;
            // Statuses 1 and 2 both count as enabled; every other status stores false.
            if(addOnStatus == 1 || addOnStatus == 2){
                val = true;
            }
            appCtrlLogger.log(Level.INFO,"Regenerated ACP meta Json");
            // When customer_id is absent, optLong falls back to -1 on an MSP setup or to the
            // current customer otherwise. With -1 the per-customer flag below is skipped, so an
            // MSP call must pass customer_id explicitly.
            Long customerID = JSONObject.optLong("customer_id",CustomerInfoUtil.getInstance().isMSP()?-1:CustomerInfoUtil.getInstance().getCustomerId());
            if(customerID != null && customerID > -1){
                CustomerParamsHandler.getInstance().addOrUpdateParameter("ACP_ADDON_ENABLED", val+"",customerID);
                CustomerInfoUtil.setIsACPAddonEnabledProperty(val+"");
            }
            appCtrlLogger.log(Level.INFO, "Updated ACP addon Enabled Status :: "+addOnStatus);

            // Returns true even when the customer flag was skipped; only an exception returns
            // false.
            return true;
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, "Exception occurred while enabling addon", ex);
            return false;
        }
    }

    @Override
    public boolean addOnPostHandling(int addOnStatus, JSONObject jsonObject) {
        // Uses the same customer fallback as addOnPreHandling, so an MSP call without customer_id
        // skips the meta-data refresh below and returns true.
        Long customerId = jsonObject.optLong("customer_id",CustomerInfoUtil.getInstance().isMSP()?-1:CustomerInfoUtil.getInstance().getCustomerId());
        appCtrlLogger.log(Level.INFO, "Invoked addOnPostHandling :: AppCtrlAddOnHandler ");
        // Status 2 is handled like ENABLE. Any status other than ENABLE, 2 or DISABLE leaves the
        // scheduler and the cache untouched.
        if(addOnStatus == AppCtrlConstants.ENABLE || addOnStatus == 2) {
            changeDailyScheduleState(AppCtrlConstants.SCHEDULE_TASKS, Boolean.TRUE);
            AddOnsCacheUtil.addOrUpdateAddOnsParamsCache("ApplicationControl");
        }else if(addOnStatus == AppCtrlConstants.DISABLE) {
            changeDailyScheduleState(AppCtrlConstants.SCHEDULE_TASKS, Boolean.FALSE);
            AddOnsCacheUtil.removeAddOnInCache("ApplicationControl");
        }
        appCtrlLogger.log(Level.INFO, "Changed Daily Scheduler State for AppCtrl :: "+addOnStatus);
        boolean dsMetaUpdateStatus = true;
        // Only a valid customer triggers the DS meta-data update and the unknown-entry seeding.
        // The return value reflects the meta-data update alone.
        if(customerId > -1) {
            dsMetaUpdateStatus = SMPAddonUtil.getInstance().updatedDSMetaDataFiles(customerId);
            AppCtrlParamUtil.getInstance().addUnknownEntryInTables();
            AppCtrlParamUtil.getInstance().addUnknownAppDataToCache();
        }
        appCtrlLogger.log(Level.INFO, "Updated DS meta Data Status for AppCtrl :: "+dsMetaUpdateStatus);
        return dsMetaUpdateStatus;
    }

    @Override
    public void addOnPreHandlingRevert(int addOnStatus, JSONObject JSONObject) {
    }

    @Override
    public void addOnPostHandlingRevert(int addOnStatus, JSONObject addonJSONObject) {
    }

    @Override
    public boolean dependentAddOnPreHandling(int agentId, JSONObject jsonObject) {
        appCtrlLogger.log(Level.INFO, "Invoked dependentAddOnPreHandling :: AppCtrlAddOnHandler ");
        try{
            // Policies are trashed only for agent IDs 1 or 2, and only when trashPolicies is true.
            // In that case a missing customer_id makes getLong throw, and the method returns
            // false.
            if(agentId == 1 || agentId == 2) {
                if (jsonObject.optBoolean("trashPolicies", Boolean.FALSE))
                    this.trashAppCtrlPolicies(jsonObject.getLong("customer_id")); //No I18N
            }
            return true;
        }catch (Exception exception){
            appCtrlLogger.log(Level.SEVERE, "Exception occurred, Method : dependentAddOnPreHandling" ,exception);
            return false;
        }
    }

    @Override
    public boolean dependentAddOnPostHandling(int agentId, JSONObject jsonObject) {
        appCtrlLogger.log(Level.INFO, "Invoked dependentAddOnPostHandling :: AppCtrlAddOnHandler ");
        try{
            // Unlike the other hooks, the fallback here is the current customer even under MSP.
            Long customerId = jsonObject.optLong("customer_id",CustomerInfoUtil.getInstance().getCustomerId());
            return SMPAddonUtil.getInstance().updatedDSMetaDataFiles(customerId);
        }catch (Exception exception){
            appCtrlLogger.log(Level.SEVERE, "Exception occurred, Method : dependentAddOnPostHandling" ,exception);
            return false;
        }
    }

    @Override
    public void addOrModifyAddonsForBulkResources(JSONObject jsonObject) {
    }

    /**
     * Every resource and every group is accepted, so the add-on applies no per-target filter.
     */
    @Override
    public boolean isResourceApplicableForAddon(Long aLong) {
        return true;
    }

    @Override
    public boolean isGroupApplicableForAddon(Long aLong) {
        return true;
    }

    @Override
    public void addAddonForResource(Long aLong) {
    }

    @Override
    public void removeAddonForResource(Long aLong) {
    }

    @Override
    public int getLicensedResourceCountForAddon() {
        return 64000;
    }

    @Override
    public void addOnResourceLimitExceedHandling() {
    }

    @Override
    public String getAddonApplicationName() {
        return "APPCTRL";
    }

    /**
     * Role names come from AppCtrlLicenseUtil and are copied into a new array in list order.
     */
    @Override
    public String[] getListOfApplicationRolesToBeHandled() {
        List<String> appCtrlRoles = AppCtrlLicenseUtil.getInstance().getAppCtrlRoles();
        return appCtrlRoles.toArray(new String[appCtrlRoles.size()]);
    }

    @Override
    public void generateAddonMetaFile() {
        String sourceMethod = "generateAddonMetaFile";
    }

    @Override
    public void rolesUpdated() {
    }

    @Override
    public Set<Long> getViewIdListToBeHandled() {
        return ScheduleReportUtil.getViewIdsUnderCategory(16000);
    }

    @Override
    public void computersModified(Long[] resourceIds) {
        try {
            SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
            boolean addonState = securityAddOnFlags.isAddonApplicable("ApplicationControl");
            if(addonState){
                appCtrlLogger.log(Level.INFO,"ACP Addon is in Active State");
                if(securityAddOnFlags.isSecurityFreeEdition()){
                    appCtrlLogger.log(Level.INFO,"ACP Addon license state in free edition");
                    // The customer is looked up from the first resource ID only, and collections
                    // are cleared for that one customer. An empty array throws, and the catch logs
                    // it.
                    Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceIds[0]);
                    SMPPolicyUtil.getInstance().clearAllCollectionWithoutFreeEditionCGTarget(2000, customerId);
                }
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, " *** Exception in computerModified Method of AppCtrlAddonHandler *** ", ex);
        }
    }

    public void trashAppCtrlPolicies(Long customerID) {
        try {
            List policyIDs = null;
            // Loads both app-control and discovery policies in one query, then splits the rows in
            // memory with the same two criteria so each set is deleted under its own type name.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_TYPE")); //No I18N
            Criteria acpPolicyCriteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", 0);
            Criteria acpDiscoveryPolicyCriteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "DiscoveryAndRemediation", 0);
            selectQuery.setCriteria(acpPolicyCriteria.or(acpDiscoveryPolicyCriteria));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // Nothing of either type means there is nothing to delete, so the method logs and
            // returns.
            if (dataObject == null || dataObject.isEmpty()) {
                appCtrlLogger.log(Level.INFO, "*** Application control policies are empty. In trashAppCtrlPolicies Method of AppCtrlAddonHandler *** ");
                return ;
            }
            //Trashing App Control Policies
            policyIDs = DBUtil.getColumnValuesAsList(dataObject.getRows("Policy", acpPolicyCriteria), "POLICY_ID"); //No I18N
            if (policyIDs != null && !policyIDs.isEmpty()) {
                // Deletion runs as the system user rather than the logged-in technician.
                AppCtrlPolicyCollectionUtil.getInstance().deleteAppCtrlPolicy(policyIDs, customerID, "AppGroup",
                        ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName());
            }
            //Trashing Discovery Policies
            policyIDs = DBUtil.getColumnValuesAsList(dataObject.getRows("Policy", acpDiscoveryPolicyCriteria), "POLICY_ID"); //No I18N
            if (policyIDs != null && !policyIDs.isEmpty()) {
                AppCtrlPolicyCollectionUtil.getInstance().deleteAppCtrlPolicy(policyIDs, customerID, "DiscoveryAndRemediation",
                        ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName());
            }
            // If the first delete throws, the discovery policies are not trashed and the catch
            // logs the error.
            appCtrlLogger.log(Level.INFO, "*** Application control policies are trashed successfully in trashAppCtrlPolicies Method of AppCtrlAddonHandler *** ");
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, " *** Exception in trashAppCtrlPolicies Method of AppCtrlAddonHandler *** ", ex);
        }
    }

    public void regenerateGlobalSettings() {
        try{
            // The work runs only while the regenerateGlobalSettings parameter equals "true". A
            // null or other value skips everything, including the delete below.
            String isRegenerateGlobalSettings = AppCtrlParamUtil.getAppCtrlParameterFromDB("regenerateGlobalSettings");
            if(isRegenerateGlobalSettings != null && isRegenerateGlobalSettings.equals("true")) {
                Long[] customerIdList = CustomerInfoUtil.getInstance().getCustomers();
                if (customerIdList != null && customerIdList.length > 0) {
                    Integer[] childProcessType ={6};
                    // Fetches application groups of child process type 6 for all customers at
                    // once, and each row supplies its own group ID and customer ID.
                    DataObject appGroupDO = AppCtrlAdvDBUtil.getInstance().getAdvAppGroupDO(Arrays.asList(customerIdList),childProcessType);
                    if (appGroupDO != null) {
                        Iterator itr = appGroupDO.getRows("ApplicationGroupDetails");
                        while (itr.hasNext()) {
                            Row appGroupRow = (Row) itr.next();
                            Long appGroupID = appGroupRow.getLong("APP_GROUP_ID");
                            Long customerID = appGroupRow.getLong("CUSTOMER_ID");
                            // For each group row, the group JSON is regenerated before the
                            // customer's global settings. A customer with several groups therefore
                            // has its global settings regenerated once per group.
                            AppCtrlCollnFileHandling.getInstance().generateAppGroupJSON(appGroupID, customerID);
                            AppCtrlCollnFileHandling.getInstance().generateAndUpdateACPGlobalSettings(customerID,childProcessType[0]);
                        }
                        appCtrlLogger.log(Level.INFO,"Regenerated Global Settings for Customer ID:{0}", new Object[]{customerIdList});
                    }
                }
                // Deleting the parameter makes the work run once each time the parameter is set.
                // An exception earlier skips this line, so the parameter stays and the next call
                // retries.
                AppCtrlParamUtil.deleteAppCtrlParameter("regenerateGlobalSettings");
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.INFO, "Exception while regenerateGlobalSettings during startup", ex);
        }
    }

}
