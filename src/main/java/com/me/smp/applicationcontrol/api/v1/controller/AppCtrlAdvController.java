/*
 * Serves a REST resource under "appctrl" that creates, updates, reads and deletes one customer's
 * advanced application groups: a privilege group and a child-process group. Each handler reads the
 * customer ID, and where needed the user and login IDs, from the request context through
 * SMPCtrlRequestUtil. It then delegates to AppCtrlAdvService, AppGroupService and the DB
 * utilities. Both add/update handlers first look up the customer's stored group. If there is none,
 * they validate in mode 1 and add a group. Otherwise they validate in mode 2 and update that
 * group. Results are wrapped in a HashMap or returned as the service's bean.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleListBean;
import com.me.smp.applicationcontrol.api.v1.service.AppCtrlAdvService;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppGroupDBUtil;
import com.me.smp.common.restapi.annotations.ValidCGUser;
import com.me.smp.common.util.SMPCtrlRequestUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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

@Path("appctrl")
public class AppCtrlAdvController {
    /**
     * Fetched once when the class loads and shared by every request. Some handlers below call
     * getInstance() again instead of using this field.
     */
    private static AppCtrlAdvService appCtrlAdvService = AppCtrlAdvService.getInstance();

    private static Logger apiLogger = Logger.getLogger("ApiLogger");


    /**
     * Creates or updates the customer's privilege group. Category, name and platform are
     * overwritten whatever the client sent, so every customer's group gets the same fixed name.
     * The response is {"status": result}. On the add path, result is true once a group ID was
     * assigned. On the update path, it is the boolean the service returns.
     */
    @POST
    @Path("/privilegeAppGroup")
    @CustomerSegmented(requireCustomerID = true)
    @AllRolesMatched({@RolesAllowed({"AppCtrl_Admin", "All_Managed_Computer"})})
    @Consumes({"application/addUpdatePrivilegeAppGroup.v1+json"})
    @Produces({"application/addUpdatePrivilegeAppGroup.v1+json"})
    public HashMap addUpdatePrivilegeAppGroup(AppGroupBean reqBean, @Context ContainerRequestContext context) throws DCAPIException {
        HashMap map = new HashMap();
        boolean result = false;
        try {
            Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(context);
            Long userID = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(context);
            Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(context);
            reqBean.setAppGroupCategory(0);
            reqBean.setAppGroupName("Default_Privilege_Group");
            reqBean.setPlatformID(1);
            // Only this combination (config-specific apps off, manual elevation on) forces type 2.
            // In every other case the type is left as the client sent it.
            if(!reqBean.isConfigSpecificAppEnabled() && reqBean.isManualElevationEnabled()){
                reqBean.setAppGroupType(2);
            }
            // Looks for an existing group whose type is among PRIVILEGE_TYPES for this customer. A
            // null result picks the add path.
            Properties appGroupProps = AppCtrlDBUtil.getInstance().getAppGroupProps(customerID, null, Arrays.asList(AppCtrlConstants.PRIVILEGE_TYPES), 0);
            if (appGroupProps == null) {
                // Mode 1 validates for creation with no stored properties. Mode 2, in the else
                // branch, also receives the stored properties of the existing group.
                AppGroupDBUtil.getInstance().validateBeanForPrivilegeAppGroup(reqBean, 1, null);
                // reqBean is replaced by the bean the service returns. Its group ID is what
                // decides the status reported to the caller.
                reqBean = AppGroupService.getInstance().addApplicationGroupDetails(reqBean, customerID, userID);
                result = reqBean.getGroupID() != null;
            } else {
                AppGroupDBUtil.getInstance().validateBeanForPrivilegeAppGroup(reqBean, 2, appGroupProps);
                result =  AppCtrlAdvService.getInstance().updatePrivilegeAppGroupDetails(reqBean, customerID, loginID, userID, appGroupProps, true);
            }
        } catch (DCAPIException dcEx) {
            apiLogger.log(Level.SEVERE, "AppCtrlAdvService : addUpdatePrivilegeAppGroup :: DCAPIException while validating bean for privilege app group", dcEx);
            throw dcEx;
        } catch (Exception ex) {
            apiLogger.logp(Level.INFO, AppCtrlAdvController.class.getName(), "addUpdatePrivilegeAppGroup", "Exception Occurred While add or update privilege app group");
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error Occurred while add or update privilege app group");
        }
        map.put("status", result);
        return map;
    }

    /**
     * Creates or updates the customer's child-process group, which is always type 6 with a fixed
     * name. It responds with {"applicationRules": list}, taken from the added bean or from the
     * update call.
     */
    @POST
    @Path("/childProcessGroup")
    @CustomerSegmented(requireCustomerID = true)
    @AllRolesMatched({@RolesAllowed({"AppCtrl_Admin", "All_Managed_Computer"})})
    @Consumes({"application/addUpdateChildProcessAppGroup.v1+json"})
    @Produces({"application/addUpdateChildProcessAppGroup.v1+json"})
    public HashMap addUpdateChildProcessAppGroup(AppGroupBean reqBean, @Context ContainerRequestContext context, @Context HttpServletRequest req) throws DCAPIException {
        HashMap map = new HashMap();
        List<AppRuleBean> rules = new ArrayList<>();
        try {
            Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(context);
            Long userID = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(context);
            Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(context);
            reqBean.setAppGroupCategory(0);
            reqBean.setAppGroupType(6);
            reqBean.setAppGroupName("Default_Child_Process_Group");
            reqBean.setPlatformID(1);
            // Selects only type 6 groups. A null result means the customer has no child-process
            // group yet.
            Properties appGroupProps = AppCtrlDBUtil.getInstance().getAppGroupProps(customerID, null, Arrays.asList(6), 0);
            if (appGroupProps == null) {
                AppGroupDBUtil.getInstance().validateBeanForChildProcessAppGroup(reqBean, 1);
                reqBean = AppGroupService.getInstance().addApplicationGroupDetails(reqBean, customerID, userID);
                rules = reqBean.getApplicationRules();
            } else {
                AppGroupDBUtil.getInstance().validateBeanForChildProcessAppGroup(reqBean, 2);
                // The stored APP_GROUP_ID is turned into a Long through its string form. A value
                // that is not numeric throws NumberFormatException, which lands in the generic
                // catch and becomes INTERNAL_ERROR.
                Long appGroupID = Long.parseLong(appGroupProps.get("APP_GROUP_ID").toString());
                rules = AppGroupService.getInstance().updateApplicationGroupDetails(reqBean, customerID, loginID, userID, appGroupID);
            }
        } catch (DCAPIException dcEx) {
            apiLogger.log(Level.SEVERE, "AppCtrlAdvService : addUpdateChildProcessAppGroup :: DCAPIException while validating bean for child process app group", dcEx);
            throw dcEx;
        } catch (Exception ex) {
            apiLogger.logp(Level.INFO, AppCtrlAdvController.class.getName(), "addUpdateChildProcessAppGroup", "Exception Occurred While add or update Child process app group");
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Error Occurred while add or update Child process app group");
        }
        // Both a null and an empty rule list produce an empty list. The "applicationRules" key is
        // therefore present in every successful response.
        if(rules != null && !rules.isEmpty()){
            map.put("applicationRules", rules);
        } else {
            map.put("applicationRules", new ArrayList<>());
        }
        return map;
    }

    /**
     * Returns the privilege group bean as the service builds it. The customer ID is read outside
     * the try, so errors there are not logged by this method. Only DCAPIException is caught,
     * logged and rethrown.
     */
    @GET
    @Path("/privilegeAppGroup")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/getPrivilegeAppGroup.v1+json"})
    public AppGroupBean getPrivilegeAppGroup(@Context ContainerRequestContext context) throws DCAPIException {
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(context);
        try {
            AppGroupBean appGroupbean = appCtrlAdvService.getPrivilegeAppGroupBean(customerID);
            return appGroupbean;
        } catch (DCAPIException dcEx) {
            apiLogger.log(Level.SEVERE, "AppCtrlAdvService : getPrivilegeAppGroup :: DCAPIException while fetching  Privilege app group", dcEx);
            throw dcEx;
        }

    }

    /**
     * Passes the service's child-process bean straight through, with no error handling of its own.
     */
    @GET
    @Path("/childProcessGroup")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/childProcessGroup.v1+json"})
    public AppGroupBean getChildProcessGroup(@Context ContainerRequestContext context) {
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(context);
        return appCtrlAdvService.getChildProcessAppGroupBean(customerID);
    }

    /**
     * Lists rules of the given rule type for the parent-process picker. The platform is fixed at
     * 1. Query parameters the client omits reach the service as null, because each is a boxed
     * type.
     */
    @GET
    @Path("/childProcessTypes/{appRuleTypeID}")
    @CustomerSegmented(requireCustomerID = true)
    @ValidCGUser(checkCustomerRel = true, paramType = "query", moduleName = "APP_CTRL")
    @AllRolesMatched({@RolesAllowed({"AppCtrl_Admin", "All_Managed_Computer"})})
    @Produces({"application/getParentProcessGroup.v1+json", "application/json"})
    public AppRuleListBean getParentProcessGroup(@PathParam("appRuleTypeID") Integer appRuleTypeID ,@QueryParam("customGroupID") Long customGroupID ,@QueryParam("searchStr") String searchStr ,@QueryParam("startIndex") Integer startIndex ,@QueryParam("limit") Integer limit , @QueryParam("exeWithoutProd") Boolean exeWithoutProd ,@Context ContainerRequestContext context) throws DCAPIException {
        Integer platformID = 1;
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(context);
        return appCtrlAdvService.getParentAppRuleList(customerID, appRuleTypeID, customGroupID, platformID, searchStr, startIndex, limit, exeWithoutProd);
    }

    /**
     * Deletes the customer's type 6 (child-process) group through the generic advanced-group
     * delete, which takes an array of types. The request body is ignored. The response is
     * {"status": result}.
     */
    @PUT
    @Path("/deleteChildProcess")
    @CustomerSegmented(requireCustomerID = true)
    @AllRolesMatched({@RolesAllowed({"AppCtrl_Admin", "All_Managed_Computer"})})
    @Consumes({"application/deleteChildProcessGroup.v1+json"})
    @Produces({"application/deleteChildProcessGroup.v1+json"})
    public HashMap deleteChildProcessGroup(@Context ContainerRequestContext context) throws DCAPIException {
        HashMap map = new HashMap();
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(context);
        Long userID = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(context);
        Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(context);
        boolean result = appCtrlAdvService.deleteAdvanceAppGroup(customerID, loginID, userID,new Integer[]{6});
        map.put("status", result);
        return map;
    }

    /**
     * Forwards the isEnabled flag, which is null if the client omits it, to the service for this
     * customer. The response has no body.
     */
    @GET
    @Path("/childonchildstatus")
    @RolesAllowed({"AppCtrl_Admin"})
    public void childOnChildStatusUpdation(@QueryParam("isEnabled") Boolean isEnabled, @Context HttpServletRequest request, @Context ContainerRequestContext context){
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(context);
        AppCtrlAdvService.getInstance().changeChildOnChildStatus(isEnabled, customerID);
    }
}
