/*
 * Serves the REST endpoints under "appctrl" for application groups, the rule repository, custom
 * groups, custom rules and a few per-user message and promo flags. Most handlers follow one path:
 * read the customer, user or login ID from the request context through SMPCtrlRequestUtil,
 * validate the request with AppGroupDBUtil where a group is involved, call a singleton service or
 * utility, and return its result as the response body. Failures are logged through AppCtrlLogUtil
 * or the shared logger and mostly rethrown as DCAPIException. The class has no per-request state;
 * its only fields are the static class name and logger used in every log line.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleListBean;
import com.me.smp.applicationcontrol.api.v1.service.AppConfigDeployService;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;
import com.me.smp.applicationcontrol.api.v1.service.AppRepoPopulationService;
import com.me.smp.applicationcontrol.core.util.AppCtrlCGResourceUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.applicationcontrol.core.util.AppGroupDBUtil;
import com.me.smp.common.restapi.annotations.ValidCGUser;
import com.me.smp.common.util.SMPCtrlRequestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONObject;

@Path("appctrl")
public class AppCtrlAPIController {

    /**
     * Filled into the {0} slot of the log message patterns below, so every entry names this class.
     */
    private static String sourceClass = AppCtrlAPIController.class.getName();
    /**
     * One logger named "ApiLogger" is shared by all handlers for both INFO tracing and SEVERE
     * failures.
     */
    private static Logger apiLogger = Logger.getLogger("ApiLogger");

    /**
     * Returns every application group of the request's customer; any read, write or admin
     * app-control role may call it.
     */
    @GET
    @Path("/appgroups")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Read", "AppCtrl_Write", "AppCtrl_Admin"})
    @Consumes({"application/getAllAppGroups.v1+json"})
    @Produces({"application/getAllAppGroups.v1+json"})
    public List<AppGroupBean> getAllAppGroups(@Context ContainerRequestContext requestContext) throws DCAPIException {
        List<AppGroupBean> appGroupMap;
        // Read outside the try block, so an exception while resolving the customer is not turned
        // into the generic INTERNAL_ERROR below.
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        try {
            appGroupMap = AppConfigDeployService.getInstance().getAppGroupList(customerID);
        } catch (Exception e) {
            // Every service failure, whatever its type, reaches the client as the same
            // INTERNAL_ERROR; the cause is neither logged here nor attached.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While getting AppGroups :: ", new String[0]);
        }
        return appGroupMap;
    }

    @GET
    @Path(value = "/appgroups/customgroup/{customGroupID}")
    @CustomerSegmented(requireCustomerID = true)
    @ValidCGUser(checkCustomerRel = true, moduleName = "APP_CTRL")
    @RolesAllowed({"AppCtrl_Read", "AppCtrl_Write", "AppCtrl_Admin"})
    @Consumes({"application/getAppGroupsForCG.v1+json"})
    @Produces({"application/getAppGroupsForCG.v1+json"})
    public List<AppGroupBean> getAppGroupsForCG(@PathParam("customGroupID") Long customGroupID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        // The null start value is never returned, because the try either assigns the list or
        // throws.
        List<AppGroupBean> appGroupMap = null;
        try {
            appGroupMap = AppConfigDeployService.getInstance().getAppGroupList(customerID, customGroupID);
        } catch (Exception e) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While getting AppGroups :: ", new String[0]);
        }
        return appGroupMap;
    }

    /**
     * Returns one application group with its rules; isSummary is passed to the service unchanged
     * and may be null when the query omits it.
     */
    @GET
    @Path(value = "/appgroups/{appGroupID}")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Read", "AppCtrl_Write", "AppCtrl_Admin"})
    @Produces({"application/getAppGroupRules.v1+json"})
    public AppGroupBean getAppGroupRules(@PathParam("appGroupID") Long appGroupID,
            @Context ContainerRequestContext requestContext, @QueryParam("isSummary") Boolean isSummary, @Context HttpServletRequest httpServletRequest) throws DCAPIException {
        String sourceMethod = "getAppGroupRules";
        // This bean only carries the group ID into validation; it is replaced by the service
        // result once validation passes.
        AppGroupBean appGroupBean = new AppGroupBean();
        try {
            Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
            appGroupBean.setGroupID(appGroupID);
            // Validation runs with operation code 4, where add, update and delete pass 1, 2 and 3;
            // a rejected group surfaces as a DCAPIException.
            AppGroupDBUtil.getInstance().validateBeanForPrimaryAppGroup(appGroupBean, 4, customerID, AppCtrlDBUtil.getInstance());
            apiLogger.log(Level.INFO, "{0}:{1}::Going to fetch the details of a application group::{2}", new Object[]{sourceClass, sourceMethod, appGroupID});
            appGroupBean = AppGroupService.getInstance().getAppGroupBean(customerID, appGroupID, isSummary);
            // The customer ID is set on the bean the service returns, so the response always
            // carries the customer the request was scoped to.
            appGroupBean.setCustomerID(customerID);
        } catch (DCAPIException dcEx) {
            AppCtrlLogUtil.getInstance().addLog(apiLogger, Level.SEVERE, "{0}:{1} ::DCAPIException while validating bean for primary app group", new Object[]{sourceClass, sourceMethod}, dcEx);
            throw dcEx;
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(apiLogger, Level.SEVERE, "{0}:{1}::Exception while fetching the details of an application group", new Object[]{sourceClass, sourceMethod}, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while fetching the details of an application group::", new String[0]);
        }
        return appGroupBean;
    }

    /**
     * Updates an existing group's name and rules, then reports status true when the service
     * returns at least one rule bean and false when the list is empty. The group's stored
     * properties are loaded first because they drive both validation and the fields the client may
     * not change.
     */
    @PUT
    @Path(value = "/appgroups/{appGroupID}")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Admin", "AppCtrl_Write"})
    @Consumes({"application/updateAppGroupRules.v1+json"})
    @Produces({"application/updateAppGroupRules.v1+json"})
    public HashMap updateAppGroupRules(AppGroupBean appGroupBean,
            @PathParam("appGroupID") Long appGroupID, @QueryParam("isUpdate") Boolean isUpdate, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "updateAppGroupRules";
        List<AppRuleBean> appRuleBeans;
        HashMap response = new HashMap();
        // Only DCAPIException is caught here; any other exception, for example a
        // NumberFormatException from parsing the stored category or type, leaves the method
        // unwrapped.
        try {
            Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
            // The stored row is looked up by customer and group ID; the two null arguments are
            // passed through as given.
            Properties appGroupProps = AppCtrlDBUtil.getInstance().getAppGroupProps(customerID, appGroupID, null, null);
            // This validation overload takes the loaded properties instead of the customer ID, so
            // the database is not queried a second time.
            AppGroupDBUtil.getInstance().validateBeanForPrimaryAppGroup(appGroupBean, 2, appGroupProps);
            Long userID = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(requestContext);
            Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
            // The access check follows validation, so a request that fails both gets the
            // validation error rather than 403.
            boolean isAGoperationsAllowed = AppGroupDBUtil.getInstance().isAppgroupOperationsAllowed(appGroupID, userID, loginID);
            if (!isAGoperationsAllowed) {
                throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(403L), "You don't have access to perform the action", new String[0]);
            }
            // A group with no stored name yields null here, which is then only used if the request
            // also sent no name.
            String appGroupName = appGroupProps.get("GROUP_NAME") != null ? appGroupProps.get("GROUP_NAME").toString() : null;
            Integer appGroupCategory = Integer.valueOf(appGroupProps.get("GROUP_CATEGORY").toString());
            Integer appGroupType = Integer.valueOf(appGroupProps.get("GROUP_TYPE").toString());

            // A blank or missing name in the request keeps the stored name instead of clearing it.
            if (!SyMUtil.isStringValid(appGroupBean.getAppGroupName())) {
                appGroupBean.setAppGroupName(appGroupName);
            }
            // Category and type are always overwritten with the stored values, so whatever the
            // client sent for them is ignored.
            appGroupBean.setAppGroupCategory(appGroupCategory);
            appGroupBean.setAppGroupType(appGroupType);
            appRuleBeans = AppGroupService.getInstance().updateApplicationGroupDetails(appGroupBean, customerID, loginID, userID, appGroupID);
            response.put("status", !appRuleBeans.isEmpty());
        } catch (DCAPIException dcEx) {
            AppCtrlLogUtil.getInstance().addLog(apiLogger, Level.SEVERE, "{0}:{1}::DCAPIException while validating bean for primary app group", new Object[]{sourceClass, sourceMethod}, dcEx);
            throw dcEx;
        }
        return response;
    }

    /**
     * Creates a new application group and answers with its generated ID under "appGrpId".
     */
    @POST
    @Path(value = "/appgroups")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Admin", "AppCtrl_Write"})
    @Consumes({"application/addAppGroupRules.v1+json"})
    @Produces({"application/addAppGroupRules.v1+json"})
    public HashMap addAppGroupRules(AppGroupBean appGroupBean,
            @Context ContainerRequestContext requestContext, @Context HttpServletRequest httpServletRequest) throws DCAPIException {
        String sourceMethod = "addAppGroupRules";
        try {
            HashMap response = new HashMap();
            Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
            // Category is forced to 0 before validation, whatever the request body carried, so
            // every group created here starts in that category.
            appGroupBean.setAppGroupCategory(0);
            AppGroupDBUtil.getInstance().validateBeanForPrimaryAppGroup(appGroupBean, 1, customerID, AppCtrlDBUtil.getInstance());
            Long userID = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(requestContext);
            // The service returns the saved bean; its group ID is the new key, which the request
            // bean did not yet have.
            appGroupBean = AppGroupService.getInstance().addApplicationGroupDetails(appGroupBean, customerID, userID);
            response.put("appGrpId", appGroupBean.getGroupID());
            return response;
        } catch (DCAPIException dcEx) {
            AppCtrlLogUtil.getInstance().addLog(apiLogger, Level.SEVERE, "{0}:{1}::DCAPIException while validating bean for primary app group", new Object[]{sourceClass, sourceMethod}, dcEx);
            throw dcEx;
        }
    }

    /**
     * Deletes one group, reached through PUT on a delete path, and answers with the service's
     * boolean under "status".
     */
    @PUT
    @Path(value = "/appgroups/delete/{appGroupID}")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Admin", "AppCtrl_Write"})
    @Consumes({"application/deleteAppGroup.v1+json"})
    @Produces({"application/deleteAppGroup.v1+json"})
    public HashMap deleteAppGroup(@PathParam("appGroupID") Long appGroupID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "deleteAppGroup";
        HashMap response = new HashMap();
        boolean result = false;
        try {
            Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
            AppGroupBean appGroupBean = new AppGroupBean();
            appGroupBean.setGroupID(appGroupID);
            Long userID = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(requestContext);
            Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
            // Unlike update, the access check runs before validation, so a user without access
            // gets 403 even for a group that would fail validation.
            boolean isAGoperationsAllowed = AppGroupDBUtil.getInstance().isAppgroupOperationsAllowed(appGroupID, userID, loginID);
            if (!isAGoperationsAllowed) {
                throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(403L), "You don't have access to perform the action", new String[0]);
            }
            AppGroupDBUtil.getInstance().validateBeanForPrimaryAppGroup(appGroupBean, 3, customerID, AppCtrlDBUtil.getInstance());
            apiLogger.log(Level.INFO, "{0}:{1}::Going to delete the application group::{2}", new Object[]{sourceClass, sourceMethod, appGroupID});
            // The service takes a list of IDs, so the single path ID is wrapped in a one-element
            // list.
            ArrayList<Long> appGroupIds = new ArrayList<Long>();
            appGroupIds.add(appGroupID);
            result = AppGroupService.getInstance().deleteAppGroup(appGroupIds, customerID, userID);
        } catch (DCAPIException dcEx) {
            AppCtrlLogUtil.getInstance().addLog(apiLogger, Level.SEVERE, "{0}:{1}::DCAPIException while validating bean for primary app group", new Object[]{sourceClass, sourceMethod}, dcEx);
            throw dcEx;
        } catch (Exception ex) {
            // Non-API exceptions are logged at INFO without the exception object, so the stack
            // trace is not recorded before the generic error is thrown.
            apiLogger.log(Level.INFO, "{0}:{1}::Exception Occurred While Getting Login Name", new Object[]{sourceClass, sourceMethod});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error Occurred while Deleting Application Group", new String[0]);
        }
        response.put("status", result);
        return response;
    }

    /**
     * Lists rule-repository entries of one rule type, splitting the query into three property
     * sets: scope (custom group or technician), search (text and paging) and filter (flags and
     * platform), which are handed together to the service.
     */
    @GET
    @Path(value = "/appruletypes/{appRuleTypeID}")
    @CustomerSegmented(requireCustomerID = true)
    @ValidCGUser(checkCustomerRel = true, paramType = "query", moduleName = "APP_CTRL")
    @RolesAllowed({"AppCtrl_Read", "AppCtrl_Write", "AppCtrl_Admin"})
    @Produces({"application/rulerepository.v1+json", "application/json"})
    public AppRuleListBean getRuleRepository(@PathParam("appRuleTypeID") Integer appRuleTypeID, @QueryParam("platformID") Integer platformID,
            @QueryParam("customGroupID") Long customGroupID, @QueryParam("cgCategory") Integer cgCategory,
            @QueryParam("technicianID") Long technicianID, @QueryParam("isAssociated") Boolean isAssociated,
            @QueryParam("isVerified") Boolean isVerified, @QueryParam("isElevated") Boolean isElevated,
            @QueryParam("exeWithoutProd") Boolean exeWithoutProd, @QueryParam("searchStr") String searchStr,
            @QueryParam("startIndex") Integer startIndex, @QueryParam("limit") Integer limit,
            @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "getRuleRepository";
        apiLogger.log(Level.INFO, "{0}:{1}::Going to fetch all the details of the app Rule Type::{2}", new Object[]{sourceClass, sourceMethod, appRuleTypeID});
        try {
            Properties scopeProps = new Properties();
            Properties searchProps = new Properties();
            Properties filterProps = new Properties();
            Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
            // Properties is a Hashtable and rejects null values, so a customGroupID without
            // cgCategory throws NullPointerException here and ends as INTERNAL_ERROR.
            if (customGroupID != null) { //common filter for all the module
                //checking if cgCategory & customerID present with customGroup 
                scopeProps.put("summaryScopeValueTypeID", customGroupID);
                scopeProps.put("cgCategory", cgCategory);
                // Checks that the category matches the group for this customer; any exception it
                // throws ends in the catch below.
                AppConfigDeployService.getInstance().isCgCategoryValid(customGroupID, cgCategory, customerID);
                scopeProps.put("summaryScopeTypeID", SummaryScopeConstants.CUSTOM_GROUP);
            }
            // Runs after the custom-group block and reuses the same keys, so a technician
            // overrides it: with customGroupID 10 and technicianID 5 the scope value becomes 5
            // with type TECHNICIAN, while cgCategory stays set.
            if (technicianID != null) { //common filter for all the module
                scopeProps.put("summaryScopeValueTypeID", technicianID);
                scopeProps.put("summaryScopeTypeID", SummaryScopeConstants.TECHNICIAN);
            }
            if (searchStr != null) { //common filter for all the module
                searchProps.put("searchStr", searchStr);
            }
            // startIndex and limit are put without a null check, so both are required: a missing
            // one makes Properties throw NullPointerException, reported as INTERNAL_ERROR.
            searchProps.put("startIndex", startIndex);
            searchProps.put("limit", limit);
            if (isAssociated != null) {
                filterProps.put("isAssociated", isAssociated);
            }
            if (isVerified != null) {
                filterProps.put("isVerified", isVerified);
            }
            if (isElevated != null) {
                filterProps.put("isElevated", isElevated);
            }
            if (exeWithoutProd != null) {
                filterProps.put("exeWithoutProd", exeWithoutProd);
            }
            // When the query has no platformID, platform 1 is used, so the filter always carries a
            // platform.
            if (platformID != null) {
                filterProps.put("platformID", platformID);
            } else {
                filterProps.put("platformID", 1);
            }
            AppRuleListBean appRuleListBean = AppGroupService.getInstance().getApplicationRepositoryRuleTypeList(customerID, appRuleTypeID, scopeProps, searchProps, filterProps);
            return appRuleListBean;
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(apiLogger, Level.SEVERE, "{0} :: {1} :: Exception while fetching the rule details of app rule Type:: {2} ", new Object[]{sourceClass, sourceMethod, appRuleTypeID}, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while fetching the rule details::", new String[0]);
        }
    }

    /**
     * Lists custom groups visible to the logged-in technician, with optional search text, paging
     * and two exclusion flags.
     */
    @GET
    @Path(value = "/customgroups")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Read", "AppCtrl_Write", "AppCtrl_Admin"})
    @Produces({"application/getCustomGroups.v1+json"})
    public List getCustomGroups(@QueryParam("searchStr") String searchString, @QueryParam("startIndex") Integer startIndex,
            @QueryParam("limit") Integer limit, @QueryParam("exACG") Boolean isNeglectAssociatedGroups,
            @QueryParam("exDCG") Boolean isNeglectDynamicCG) throws DCAPIException {
        String sourceMethod = "getCustomGroups";
        SyMLogger.info(apiLogger, sourceClass, sourceMethod, "Fetch the Custom groups");
        try {
            // The technician is taken from the auth utility's login ID rather than from the
            // request context used by the other handlers.
            Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // Missing paging values become 0 and missing exclusion flags become false before the
            // utility call, so it never receives nulls.
            if (limit == null) {
                limit = 0;
            }
            if (startIndex == null) {
                startIndex = 0;
            }
            if (isNeglectAssociatedGroups == null) {
                isNeglectAssociatedGroups = false;
            }
            if (isNeglectDynamicCG == null) {
                isNeglectDynamicCG = false;
            }
            List listCG = AppCtrlCGResourceUtil.getInstance().getCustomGroupForUser(searchString, techId, startIndex, limit, isNeglectAssociatedGroups, isNeglectDynamicCG);
            return listCG;
        } catch (Exception ex) {
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while forming response", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while fetching custom groups", new String[0]);
        }
    }

    /**
     * Adds or updates a custom rule from a raw JSON body and returns the saved rule. Errors are
     * not wrapped, so a malformed body surfaces as the JSON library's exception.
     */
    @POST
    @Path(value = "/customrule")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Admin", "AppCtrl_Write"})
    @Produces({"application/customrules.v1+json"})
    public AppRuleBean addOrUpdateCustomRule(@Context ContainerRequestContext requestContext, String ruleDataStr) throws Exception {
        AppRuleBean appRuleBean = null;
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        // The user ID from the request is passed to the service as the technician ID.
        Long techId = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(requestContext);
        JSONObject ruleData = new JSONObject(ruleDataStr);
        if (ruleData != null) {
            appRuleBean = AppRepoPopulationService.getInstance().addOrUpdateRuleData(customerID, techId, ruleData);
            // The rule type is read from the request JSON after the service call, so a missing or
            // non-integer "appRuleType" throws even though the rule was already saved.
            appRuleBean.setAppRuleType(ruleData.getInt("appRuleType"));
        }
        return appRuleBean;
    }

    /**
     * Returns whitelisted applications of one rule type for the customer, sorted ascending, with
     * optional search and paging.
     */
    @GET
    @Path(value = "/allwhitelistapplication")
    @CustomerSegmented(requireCustomerID = true)
    @AllRolesMatched(@RolesAllowed({"AppCtrl_Admin", "All_Managed_Computer"}))
    @Produces({"application/appruletypelist.v1+json", "application/json"})
    public AppGroupBean getAllWhiteListedApplication(@Context ContainerRequestContext requestContext,
            @QueryParam("searchStr") String searchStr, @QueryParam("limit") Integer limit, @QueryParam("ruleType") Integer appRuleType,
            @QueryParam("startIndex") Integer index) throws DCAPIException {
        String sourceMethod = "getAllWhiteListedApplication";
        apiLogger.log(Level.INFO, "{0}:{1}::Going to fetch all the whitelisted rules from DB", new Object[]{sourceClass, sourceMethod});
        AppGroupBean appGroupBean = new AppGroupBean();
        try {
            SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
            // Without a ruleType the service is never called and an empty AppGroupBean is
            // returned.
            if (appRuleType != null) {
                Properties requestProps = new Properties();
                requestProps.put("isAscending", true);
                requestProps.put("appRuleType", appRuleType);
                if (SyMUtil.isStringValid(searchStr)) {
                    requestProps.put("searchStr", searchStr);
                }
                // As in getRuleRepository, limit and startIndex are required; a null makes
                // Properties throw, and the catch reports INTERNAL_ERROR.
                requestProps.put("limit", limit);
                requestProps.put("startIndex", index);
                Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
                appGroupBean = AppGroupService.getInstance().getAllWhiteListedApplicationForPrivilege(customerID, requestProps);
            }
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(apiLogger, Level.SEVERE, "{0}:{1} ::Exception while fetching the app rule type list", new Object[]{sourceClass, sourceMethod}, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while fetching the rule details of app rule type list::", new String[0]);
        }
        return appGroupBean;
    }

    /**
     * Returns application details for a rule and rule type, optionally scoped to a custom group.
     * Exceptions are not wrapped, and isVerified is an Integer here rather than a Boolean as in
     * getRuleRepository.
     */
    @GET
    @Path(value = "/getAppDetails")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Read", "AppCtrl_Write", "AppCtrl_Admin"})
    @Produces({"application/getAppRuleDetails.v1+json", "application/json"})
    public AppRuleBean getAppRuleDetails(@Context ContainerRequestContext requestContext, @QueryParam("ruleType") Integer ruleType,
            @QueryParam("ruleID") Long ruleID, @QueryParam("customGroupID") Long customGroupID, @QueryParam("cgCategory") Integer cgCategory,
            @QueryParam("startIndex") Integer start, @QueryParam("limit") Integer limit, @QueryParam("isVerified") Integer isVerified) throws Exception {
        String sourceMethod = "getAppRuleDetails";
        apiLogger.log(Level.INFO, "{0}:{1}::Going to fetch app details for the given rule type from DB", new Object[]{sourceClass, sourceMethod});
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        // The category check runs only when a custom group is given; otherwise cgCategory is
        // passed on unchecked.
        if (customGroupID != null) {
            AppConfigDeployService.getInstance().isCgCategoryValid(customGroupID, cgCategory, customerID);
        }
        AppRuleBean appRuleBean = AppGroupService.getInstance().getApplicationRepositoryDetails(customerID, ruleType, ruleID, customGroupID, cgCategory, start, limit, isVerified);
        return appRuleBean;
    }
    
    /**
     * Tells the client whether to show the group-rename message: true only when the global flag is
     * on and this user has not yet closed it.
     */
    @GET
    @Path("appGrpNameChangeMsg")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/appGrpNameChangeMsgStatus.v1+json"})
    public Map getAppGrpNameChangeMsgStatus(@Context SecurityContext securityContext) throws DCAPIException {
        // The principal is cast to DCUser outside the try, so a different principal type fails
        // with ClassCastException rather than INTERNAL_ERROR.
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long userID = dcUser.getUserID();

        Map msgStatus = new HashMap();
        boolean status;
        try {
            // Boolean.parseBoolean treats null and anything other than "true" (ignoring case) as
            // false, so a missing user parameter means not yet shown: global "true" and user unset
            // gives status true, user "true" gives false.
            boolean isUEMRebrandMsgNeed = Boolean.parseBoolean(SyMUtil.getSyMParameter("isAppGrpNameChangeMsgNeed"));
            status = isUEMRebrandMsgNeed && !Boolean.parseBoolean(SyMUtil.getUserParameter(userID, "isAppGrpNameChangeMsgShowed"));
        } catch (Exception e) {
            apiLogger.log(Level.WARNING, "Exception occurred while get the AppGroup Name Change Message status", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while getting AppGroup name change status", new String[0]);
        }
        msgStatus.put("showAppGrpNameChangeMsg", status);
        return msgStatus;
    }

    /**
     * Marks the rename message as shown for this user, so the GET above returns false from then
     * on; the response is always true, and a SyMException from the update propagates unwrapped.
     */
    @PUT
    @Path("appGrpNameChangeMsg")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/appGrpNameChangeMsgStatus.v1+json"})
    public Map closeAppGrpNameChangeMsg(@Context SecurityContext securityContext) throws DCAPIException, SyMException {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long userID = dcUser.getUserID();
        Map msgCloseStatus = new HashMap();
        SyMUtil.updateUserParameter(userID, "isAppGrpNameChangeMsgShowed", String.valueOf(true));
        msgCloseStatus.put("appGrpNameChangeMsgStatus", true);
        return msgCloseStatus;
    }
    /**
     * Reports whether the module may be rendered; only taskID 1 is checked, and any other or
     * missing taskID answers true.
     */
    @GET
    @Path(value = "isModuleRenderable")
    @Produces({"application/isModuleRenderable.v1+json"})
    public Map isModuleRenderable(@Context SecurityContext securityContext,
            @QueryParam("taskID") Integer taskID) throws DCAPIException {
        Boolean isRenderable = true;
        Map response = new HashMap();
        if (taskID != null && taskID == 1) {
            // Renderable unless the stored value equals "false" ignoring case: null gives true,
            // "FALSE" gives false, and any other text gives true.
            String isMigrationCompleted = AppCtrlParamUtil.getAppCtrlParameterFromDB("isAppCtrlMigrationCompleted");
            isRenderable = ((isMigrationCompleted == null) || (!isMigrationCompleted.equalsIgnoreCase(String.valueOf(false))));
        }
        response.put("isModuleRenderable", isRenderable);
        return response;
    }

    /**
     * Stores FALSE as this user's mac promo status and returns the utility's boolean result; any
     * failure becomes a 500 with INTERNAL_ERROR.
     */
    @POST
    @Path("/macpromo")
    @Produces({"application/json", "text/plain"})
    public Boolean updateMacPromo(@Context SecurityContext securityContext) throws DCAPIException {
        String sourceMethod = "updateMacPromo";
        boolean value = false;
        try {
            DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
            Long userId = dcUser.getUserID();
            value = AppCtrlParamUtil.getInstance().addOrUpdateMacPromoStatus(userId, Boolean.FALSE);
        } catch (Exception exp) {
            apiLogger.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception while forming response", exp);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error!", new String[0]);
        }
        return value;
    }

    /**
     * Returns the user's mac promo status only when the global ACP_MAC_PROMO parameter parses as
     * true; a null or any other value returns false without reading the user's status.
     */
    @GET
    @Path("/macpromo")
    @Produces({"application/json", "text/plain"})
    public Boolean getMacPromo(@Context SecurityContext securityContext) throws DCAPIException {
        String sourceMethod = "getMacPromo";
        boolean status = false;
        try {
            DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
            Long userId = dcUser.getUserID();
            Object acpMacPromo = AppCtrlParamUtil.getAppCtrlParameterFromDB("ACP_MAC_PROMO");
            boolean acpMacPromoApplicable = acpMacPromo != null && Boolean.parseBoolean(acpMacPromo.toString());
            if (acpMacPromoApplicable) {
                status = AppCtrlParamUtil.getInstance().getMacPromoStatus(userId);
            }
        } catch (Exception exp) {
            apiLogger.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception while forming response", exp);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error!", new String[0]);
        }
        return status;
    }

}
