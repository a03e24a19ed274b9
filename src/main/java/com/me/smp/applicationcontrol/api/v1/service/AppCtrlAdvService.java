/*
 * Looks up and manages one customer's advanced application-control groups: the privilege group,
 * the child-process group (type 6), parent rule listings for rule creation, privilege group
 * updates and the child-on-child metadata flag. Most methods first fetch the customer's group of a
 * given type through AppCtrlAdvDBUtil, where a group ID of -1 means none exists. When a group
 * exists they hand the loading, deleting or updating to AppGroupService. Errors are logged and, in
 * most methods, rethrown as DCAPIException with INTERNAL_ERROR; getChildProcessAppGroupBean and
 * changeChildOnChildStatus only log them.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleListBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.ACPOneLineLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlAdvDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppCtrlAdvService
{
    /**
     * Shared logger for every method; messages are prefixed with sourceClass and the calling
     * method's name.
     */
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlAdvService.class.getName();

    private AppCtrlAdvService(){}

    /**
     * Holder idiom: the JVM initialises this nested class once, on the first getInstance call, so
     * INSTANCE is built lazily and only once.
     */
    private static class SingletonClass
    {
        private static final AppCtrlAdvService INSTANCE = new AppCtrlAdvService();
    }

    public static AppCtrlAdvService getInstance()
    {
        return SingletonClass.INSTANCE;
    }

    /**
     * Returns the lookup bean unchanged when no privilege group exists (ID -1). Otherwise it
     * reloads the full bean and overwrites the reloaded bean's ID, type and manual elevation flag
     * with the lookup's values.
     */
    public AppGroupBean getPrivilegeAppGroupBean(Long customerID) throws DCAPIException {
        String sourceMethod = "getPrivilegeAppGroupBean";
        AppGroupBean appGroupBean = AppCtrlAdvDBUtil.getInstance().getAdvanceAppGroupByType(customerID, AppCtrlConstants.PRIVILEGE_TYPES);
        Long appGroupID = appGroupBean.getGroupID();
        Integer appGroupType = appGroupBean.getAppGroupType();
        Boolean manualElevationEnabled = appGroupBean.isManualElevationEnabled();

        // The lookup above sits outside this try, so its exceptions reach the caller without being
        // wrapped.
        try {
            if (!appGroupID.equals(-1L)) {
                appGroupBean = AppGroupService.getInstance().getAppGroupBean(customerID, appGroupID, null);

                appGroupBean.setCustomerID(customerID);
                appGroupBean.setGroupID(appGroupID);
                appGroupBean.setAppGroupType(appGroupType);
                appGroupBean.setManualElevationEnabled(manualElevationEnabled);
                // False only when all three hold. For example, type 2 with 0 rules and manual
                // elevation on gives false, while type 2 with 3 rules gives true.
                appGroupBean.setConfigSpecificAppEnabled(
                        (appGroupBean.getApplicationRuleCount() == 0)
                                && (appGroupBean.isManualElevationEnabled()) && (appGroupBean.getAppGroupType() == 2 )
                                ? Boolean.FALSE
                                : Boolean.TRUE
                );
            }
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}:: Exception Occurred While fetch Privilege app group", new Object[]{sourceClass, sourceMethod}, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error Occurred while fetch Privilege app group", new String[0]);
        }
        return appGroupBean;
    }

    /**
     * Returns false when the customer has no group of the given types. Otherwise it returns
     * whatever AppGroupService.deleteAppGroup reports for the single-element ID list.
     */
    public boolean deleteAdvanceAppGroup(Long customerID,Long loginID,Long userID,Integer[] appGroupTypes) throws DCAPIException {
        String sourceMethod = "deleteAdvanceAppGroup";
        AppGroupBean appGroupBean = AppCtrlAdvDBUtil.getInstance().getAdvanceAppGroupByType(customerID,appGroupTypes);
        Long appGroupID = appGroupBean.getGroupID();
        List<Long> appGroupIds = new ArrayList<>();
        boolean result = false;
        try {
            appCtrlLogger.log(Level.INFO,sourceClass + ":" + sourceMethod + "::Going to delete the application group details::" + appGroupID);
            // Comparing a Long with the long -1L unboxes it, so this compares values rather than
            // references; a null ID would throw here and become INTERNAL_ERROR.
            if ( appGroupID != -1L){
                appGroupIds.add(appGroupID);
                result = AppGroupService.getInstance().deleteAppGroup(appGroupIds,customerID,userID);
            }
        }catch (Exception e){
            appCtrlLogger.log(Level.SEVERE,sourceClass + ":" + sourceMethod +  "::Exception while deleting the application group details",e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception while deleting the Advance Group details", new String[0]);
        }
        return result;
    }

    /**
     * Never throws. On failure it logs and returns the last bean assigned, which may be an empty
     * AppGroupBean or a partly rewritten reloaded one.
     */
    public AppGroupBean getChildProcessAppGroupBean(Long customerID){
        String sourceMethod = "getChildProcessAppGroupBean";
        AppGroupBean appGroupBean = new AppGroupBean();
        List<AppRuleBean> appRuleBeans;
        JSONObject ruleDetails;
        Boolean isProduct;

        try{
            // child process app group type
            final Integer[] childProcessType = {6};
            appGroupBean = AppCtrlAdvDBUtil.getInstance().getAdvanceAppGroupByType(customerID,childProcessType);
            Long appGroupID = appGroupBean.getGroupID();
            Integer appGroupType = appGroupBean.getAppGroupType();

            if (!appGroupID.equals(-1L)) {
                appGroupBean = AppGroupService.getInstance().getAppGroupBean(customerID, appGroupID, null);

                appGroupBean.setCustomerID(customerID);
                appGroupBean.setGroupID(appGroupID);
                appGroupBean.setAppGroupType(appGroupType);
                appRuleBeans = appGroupBean.getApplicationRules();
                // Adds a displayId to each rule's JSON details: for example, a rule of type 2
                // copies productVendorID, and any other type copies exeProductVendorID. A missing
                // key makes JSONObject.get throw, which stops the loop partway through.
                if (appGroupType.equals(6) && appRuleBeans != null && appRuleBeans.size() > 0) {
                    for (AppRuleBean appRuleBean : appRuleBeans) {
                        ruleDetails = new JSONObject(appRuleBean.getRuleDetails());
                        isProduct = appRuleBean.getAppRuleType().equals(2);
                        ruleDetails.put("displayId", (isProduct ? ruleDetails.get("productVendorID") : ruleDetails.get("exeProductVendorID")));
                        appRuleBean.setRuleDetails(ruleDetails.toString());
                    }
                }
            }
            appCtrlLogger.log(Level.INFO, "Successfully fetched ChildProcessAppGroupBean");
        }catch (Exception ex){
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception while getting Child Process Data", new Object[]{sourceClass, sourceMethod}, ex);
        }
        return appGroupBean;
    }

    /**
     * Defaults are platformID 1, startIndex 1 and limit 50; exeWithoutProd is added to the filter
     * only when it is given.
     */
    public AppRuleListBean getParentAppRuleList(Long customerId, Integer appRuleTypeID, Long customGroupID, Integer platformID, String searchStr, Integer startIndex, Integer limit, Boolean exeWithoutProd) throws DCAPIException {
        String sourceMethod = "getParentAppRuleList";
        try{
            Properties filterProps = new Properties();
            if ( exeWithoutProd != null){
                filterProps.put("exeWithoutProd",exeWithoutProd);
            }
            if (platformID !=null){
                filterProps.put("platformID",platformID);
            }else{
                filterProps.put("platformID",1);
            }
            startIndex = startIndex !=null ? startIndex : 1;
            limit = limit != null ? limit : 50;
            SelectQuery selectQuery = AppCtrlDBUtil.getInstance().getRepositoryDetailsForRuleCreation(customerId, appRuleTypeID, customGroupID, null,searchStr, startIndex, limit, filterProps);
            // The platform is read back from filterProps, so the default of 1 reaches
            // processDOForRepoRuleTypeList as 1L.
            AppRuleListBean appRuleListBean = AppGroupService.getInstance().processDOForRepoRuleTypeList(appRuleTypeID, selectQuery,Long.parseLong(filterProps.get("platformID").toString()));
            return appRuleListBean;
        }catch(Exception e){
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception while getting Child Process Data", new Object[]{sourceClass, sourceMethod}, e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Cant Retrieve Child Process Data", new String[0]);
        }
    }

    /**
     * Takes the old group type and group ID from appGroupProps keys GROUP_TYPE and APP_GROUP_ID; a
     * missing key throws and becomes INTERNAL_ERROR. Returns true only when the update yields a
     * non-empty rule list.
     */
    public boolean updatePrivilegeAppGroupDetails(AppGroupBean appGroupBean, Long customerID, Long loginID, Long userID, Properties appGroupProps, Boolean isAdmin) throws DCAPIException {
        Boolean isConfigSpecificAppEnabled;
        Integer oldAppGroupType;
        Integer newAppGroupType;
        Boolean result = false;
        Long appGroupID;
        List<AppRuleBean> appRuleBeans;
        try {
            oldAppGroupType = Integer.valueOf(appGroupProps.get("GROUP_TYPE").toString());
            newAppGroupType = appGroupBean.getAppGroupType();
            appGroupID = Long.parseLong(appGroupProps.get("APP_GROUP_ID").toString());
            isConfigSpecificAppEnabled = appGroupBean.isConfigSpecificAppEnabled();

            // Existing rules are cleared before the update runs, so the update writes into a group
            // whose old rules are already gone.
            if (isClearExistingPrivilegeGroupRules(oldAppGroupType, newAppGroupType, isConfigSpecificAppEnabled)) {
                AppCtrlDBUtil.getInstance().clearExistingRulesForGroupID(Collections.singletonList(appGroupID));
            }
            appRuleBeans = AppGroupService.getInstance().updateApplicationGroupDetails(appGroupBean, customerID, loginID, userID, appGroupID);
            if(appRuleBeans != null && !appRuleBeans.isEmpty()) {
                result = true;
            }
        }catch (DCAPIException dcapiException){
            // Rethrown as is so the error code set deeper in the call survives instead of being
            // turned into INTERNAL_ERROR.
            throw dcapiException;
        }catch (Exception e){
            appCtrlLogger.log(Level.SEVERE,"AppCtrlAdvService : updatePrivilegeAppGroupDetails :: Exception while updating privilege app group details",e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception while updating the privilege app group details", new String[0]);
        }
        return result;
    }

    /**
     * True in three cases: a switch from an all-whitelisted type to a specific type, the reverse
     * switch, or an old specific type whose config-specific flag is now off. A null flag only
     * matters in the third check, where unboxing throws.
     */
    private Boolean isClearExistingPrivilegeGroupRules(Integer oldAppGroupType, Integer newAppGroupType, Boolean isConfigSpecificAppEnabled) {
        if(Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(oldAppGroupType)
                && Arrays.asList(AppCtrlConstants.PRIVILEGE_SPECIFIC_APPGROUP_TYPES).contains(newAppGroupType)) {
            return true;
        }
        else if(Arrays.asList(AppCtrlConstants.PRIVILEGE_SPECIFIC_APPGROUP_TYPES).contains(oldAppGroupType)
                && Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(newAppGroupType)) {
            return true;
        }
        else if(!isConfigSpecificAppEnabled
                && Arrays.asList(AppCtrlConstants.PRIVILEGE_SPECIFIC_APPGROUP_TYPES).contains(oldAppGroupType)) {
            return true;
        }
        return false;
    }

    /**
     * Stores "true" or "false" as the customer's ACPChildOnChild metadata parameter, regenerates
     * that customer's metadata, then records the new status in the one-line log. A null isEnabled
     * throws while unboxing, so nothing is written. Failures are logged at INFO only, and the
     * caller cannot tell that the change did not happen.
     */
    public void changeChildOnChildStatus(Boolean isEnabled,Long customerID){

        try{
            String paramValue = "false";
            if(isEnabled){
                paramValue = "true";
            }
            DCMetaDataUtil.getInstance().addOrUpdateCustomerMetaDataParam("ACPChildOnChild", paramValue, customerID);
            DCMetaDataUtil.getInstance().generateCustomerMetaData(customerID, false);
            org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
            jsonObject.put("Status",paramValue);
            ACPOneLineLogUtil.getInstance().addLog(jsonObject, "CHILD_ON_CHILD");
        }catch (Exception e){
            appCtrlLogger.log(Level.INFO,"Exception while changing child on child status",e);
        }
    }

}
