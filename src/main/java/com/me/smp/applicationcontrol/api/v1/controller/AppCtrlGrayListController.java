/*
 * REST endpoints under "graylist" that approve graylisted applications into a target's default
 * application group or an existing group, and remove them from the default group. Each handler
 * reads the customer and user from the request context, overwrites fields on the incoming
 * AppGroupBean, and runs validation and access calls whose results are not checked, so these calls
 * only stop a request by throwing. It then passes the bean to a service. A DCAPIException from any
 * step is logged and rethrown unchanged; any other exception is logged and replaced by a generic
 * INTERNAL_ERROR. The two approve handlers also trigger a repository update and, when isFromReq is
 * true, clear pending app requests after the group change.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.service.AppConfigDeployService;
import com.me.smp.applicationcontrol.api.v1.service.AppCtrlRequestService;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;
import com.me.smp.applicationcontrol.api.v1.service.GrayListService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupEvent;
import com.me.smp.applicationcontrol.core.listeners.appgroup.AppGroupHandler;
import com.me.smp.applicationcontrol.core.util.ACPOneLineLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlGrayListUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppGroupDBUtil;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.util.SMPCtrlRequestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("graylist")
public class AppCtrlGrayListController {

    /**
     * Passed as the {0} argument of log message patterns, with each handler's sourceMethod as {1}.
     */
    private static String sourceClass = AppCtrlGrayListController.class.getName();

    /**
     * Looked up by name, so every class asking for "ApiLogger" shares this same java.util.logging
     * logger.
     */
    private static Logger apiLogger = Logger.getLogger("ApiLogger");

    /**
     * Approves the bean's added rules into the default group of the bean's resource and returns a
     * map whose "appGroupId" key holds the ID returned by the group update service.
     */
    @POST
    @Path("/appgroups/defaultappgroup")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/approveApplicationToDefaultAppGroup.v1+json")
    @Produces("application/approveApplicationToDefaultAppGroup.v1+json")
    public HashMap approveApplicationToDefaultAppGroup(AppGroupBean greyListAppGroupBean, @Context ContainerRequestContext requestContext, @QueryParam("isFromReq") Boolean isFromReq) throws DCAPIException {
        String sourceMethod = "approveApplicationToDefaultAppGroup";
        HashMap response = new HashMap();
        // The -1 is never returned: any path that reaches the response put has already overwritten
        // it at the service call.
        Long appGroupID = -1l;

        try {
            Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
            // Set before validation so the validator sees the graylist category whatever the
            // client sent.
            greyListAppGroupBean.setAppGroupCategory(2);               // Making sure the Category is set to Graylist
            // The second argument is 1 here and 2 in removeApplicationFromDefaultAppGroup.
            AppGroupDBUtil.getInstance().validateBeanForDefaultAppGroup(greyListAppGroupBean, 1);
            DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
            // The category check uses the customer ID, while the access check below uses the
            // caller's login ID, the module name "ApplicationControl" and a false flag.
            AppConfigDeployService.getInstance().isCgCategoryValid(greyListAppGroupBean.getDefaultGroupResource().getResourceID(), greyListAppGroupBean.getDefaultGroupResource().getCgCategory(), customerID);
            SMPResourceService.getInstance().isCGAccessible(dcUser.getLoginID(), greyListAppGroupBean.getDefaultGroupResource().getResourceID(), "ApplicationControl", false);

            // A platform mismatch is thrown as DCAPIException, so the first catch rethrows it as
            // is instead of replacing its message with the generic one.
            if (!AppGroupDBUtil.getInstance().isRuleOnPlatform(greyListAppGroupBean.getAddedRules(), greyListAppGroupBean.getPlatformID())) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Platform Type and Given rules are mismatched");
            }
            String mimeVersion = ConfigCollectionUtil.getInstance().getMimeVersionFromContentType(requestContext);
            // The client's group name and description are replaced. The name is derived from
            // resource, group type and platform, while the description uses only resource and
            // type.
            greyListAppGroupBean.setAppGroupName(AppCtrlDBUtil.getInstance().getDefaultGroupName(greyListAppGroupBean.getDefaultGroupResource().getResourceID(), greyListAppGroupBean.getAppGroupType(), greyListAppGroupBean.getPlatformID()));
            greyListAppGroupBean.setDescription(AppCtrlDBUtil.getInstance().getDefaultGroupDescription(greyListAppGroupBean.getDefaultGroupResource().getResourceID(), greyListAppGroupBean.getAppGroupType()));
            // The resource is passed separately as well as inside the bean, together with the MIME
            // version read from the Content-Type.
            appGroupID = GrayListService.getInstance().updateDefaultAppGroupFromGreyList(greyListAppGroupBean.getDefaultGroupResource(), greyListAppGroupBean, customerID, dcUser, mimeVersion);

            // Deleting the AppRequests and adding app update
            if (isFromReq != null && isFromReq) {
                // This call passes request type 0 and true. The decline endpoint passes the
                // caller's request type and false.
                AppCtrlRequestService.getInstance().deleteRequestedAppsAndAddEvent(customerID, greyListAppGroupBean, 0, true);
            }
            // The category passed here is the 2 forced above, and the size passed is the count of
            // added rules.
            AppCtrlGrayListUtil.getInstance().invokeGreylistActionDrivenRepoUpdation(greyListAppGroupBean.getAppGroupType(), greyListAppGroupBean.getAppGroupCategory(), greyListAppGroupBean.fetchAddedRuleCount(), greyListAppGroupBean.getPlatformID());
        } catch (DCAPIException dcEx) {
            AppCtrlLogUtil.getInstance().addLog(apiLogger, Level.SEVERE, "{0}:{1}::DCAPIException while validating bean for default app group", new Object[]{sourceClass, sourceMethod}, dcEx);
            throw dcEx;
        } catch (Exception ex) {
            // Wrapping drops the original exception from the response; the cause is kept only in
            // this log entry.
            AppCtrlLogUtil.getInstance().addLog(apiLogger, Level.SEVERE, "{0}:{1}::Exception while updating the application group details and their corresponding rule details", new Object[]{sourceClass, sourceMethod}, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while updating the application group details and their corresponding rule details");
        }

        response.put("appGroupId", appGroupID);
        return response;
    }

    /**
     * Removes rules from the default group of the bean's resource and returns the service's
     * boolean under "status".
     */
    @PUT
    @Path("/appgroups/defaultappgroup")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/removeApplicationFromDefaultAppGroup.v1+json")
    @Produces("application/removeApplicationFromDefaultAppGroup.v1+json")
    public HashMap removeApplicationFromDefaultAppGroup(AppGroupBean greyListAppGroupBean, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "removeApplicationFromDefaultAppGroup";
        HashMap response = new HashMap();
        boolean result = false;

        try {
            Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
            // A one-element list is built because the default group lookup takes a list of
            // platforms.
            List platform = new ArrayList();
            Long appGroupID = null;
            platform.add(greyListAppGroupBean.getPlatformID());

            // Getting AppGroupID for the default app from the resourceID
            List appGroupIDList = AppCtrlDBUtil.getInstance().getDefaultAppGroupID(greyListAppGroupBean.getDefaultGroupResource().getResourceID(), greyListAppGroupBean.getAppGroupType(), platform);

            // When no default group exists, appGroupID stays null and the bean goes into
            // validation with a null group ID.
            if (appGroupIDList != null && !appGroupIDList.isEmpty()) {
                // If several IDs come back, only the first one is used.
                appGroupID = (Long) appGroupIDList.get(0);
            }
            greyListAppGroupBean.setGroupID(appGroupID);                                          // Getting the appGroupID for the default App
            greyListAppGroupBean.setAppGroupCategory(2);               // Making sure the Category is set to Graylist
            AppGroupDBUtil.getInstance().validateBeanForDefaultAppGroup(greyListAppGroupBean, 2);
            DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
            SMPResourceService.getInstance().isCGAccessible(dcUser.getLoginID(), greyListAppGroupBean.getDefaultGroupResource().getResourceID(), "ApplicationControl", false);
            AppConfigDeployService.getInstance().isCgCategoryValid(greyListAppGroupBean.getDefaultGroupResource().getResourceID(), greyListAppGroupBean.getDefaultGroupResource().getCgCategory(), customerID);
            // The audit fields and customer are stamped on the bean after validation, so the
            // service receives the caller's user ID and the current time.
            greyListAppGroupBean.setModifiedBy(dcUser.getUserID());
            greyListAppGroupBean.setModifiedTime(System.currentTimeMillis());
            greyListAppGroupBean.setCustomerID(customerID);
            greyListAppGroupBean.setDescription(AppCtrlDBUtil.getInstance().getDefaultGroupDescription(greyListAppGroupBean.getDefaultGroupResource().getResourceID(), greyListAppGroupBean.getAppGroupType()));
            result = AppGroupService.getInstance().removeApplicationFromDefaultGroup(greyListAppGroupBean, customerID);
        } catch (DCAPIException dcEx) {
            AppCtrlLogUtil.getInstance().addLog(apiLogger, Level.SEVERE, "{0}:{1}::DCAPIException while validating bean for default app group", new Object[]{sourceClass, sourceMethod}, dcEx);
            throw dcEx;
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(apiLogger, Level.SEVERE, "{0}:{1}::Exception while removing rules from default app group", new Object[]{sourceClass, sourceMethod}, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while removing rules from default app group and their corresponding rule details");
        }
        response.put("status", result);
        return response;
    }

    /**
     * Approves rules into a client-chosen existing group. It loads that group's stored properties
     * and copies them into the bean before updating, then notifies group listeners.
     */
    @POST
    @Path("/appgroups/existingappgroup")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/approveApplicationToExistingAppGroup.v1+json")
    @Produces("application/approveApplicationToExistingAppGroup.v1+json")
    public HashMap approveApplicationToExistingAppGroup(AppGroupBean greyListAppGroupBean, @Context ContainerRequestContext requestContext, @QueryParam("isFromReq") Boolean isFromReq) throws DCAPIException {
        String sourceMethod = "approveApplicationToExistingAppGroup";
        HashMap response = new HashMap();
        boolean result = false;
        try {
            Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
            Long userID = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(requestContext);
            Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
            Long appGroupID = greyListAppGroupBean.getGroupID();

            // The group ID comes straight from the client, so this permission check on it runs
            // before anything is read or changed.
            AppGroupDBUtil.getInstance().isAppgroupOperationsAllowed(appGroupID, userID, loginID);
            // The stored row is loaded before validation because validateBeanForPrimaryAppGroup
            // takes these properties as input.
            Properties appGroupProps = AppCtrlDBUtil.getInstance().getAppGroupProps(customerID, appGroupID, null, null);
            AppGroupDBUtil.getInstance().validateBeanForPrimaryAppGroup(greyListAppGroupBean, 2, appGroupProps);
            AppConfigDeployService.getInstance().isCgCategoryValid(greyListAppGroupBean.getDefaultGroupResource().getResourceID(), greyListAppGroupBean.getDefaultGroupResource().getCgCategory(), customerID);
            SMPResourceService.getInstance().isCGAccessible(loginID, greyListAppGroupBean.getDefaultGroupResource().getResourceID(), "ApplicationControl", false);
            apiLogger.log(Level.INFO, sourceClass + ":" + sourceMethod + "::Going to update the application group details::" + greyListAppGroupBean.getGroupID());

            // Copying the stored appgroup details into the bean
            Integer appGroupType = Integer.valueOf(appGroupProps.get("GROUP_TYPE").toString());
            // toString on a missing key throws NullPointerException, which the generic catch turns
            // into INTERNAL_ERROR.
            Integer platformID = Integer.valueOf(appGroupProps.get("PLATFORM_ID").toString());
            String appGroupName = appGroupProps.get("GROUP_NAME").toString();
            // The stored category is not read. The bean is set to 0, and that 0 drives the
            // repository update and the one-line log.
            Integer appGroupCategory = 0;
            String description = appGroupProps.get("DESCRIPTION").toString();
            greyListAppGroupBean.setAppGroupType(appGroupType);
            greyListAppGroupBean.setPlatformID(platformID);
            greyListAppGroupBean.setAppGroupName(appGroupName);
            greyListAppGroupBean.setDescription(description);
            greyListAppGroupBean.setAppGroupCategory(appGroupCategory);
            greyListAppGroupBean.setCustomerID(customerID);
            greyListAppGroupBean.setModifiedBy(userID);
            greyListAppGroupBean.setModifiedTime(System.currentTimeMillis());

            // The returned bean, not the request bean, decides the result: true only when it
            // carries a non-null group ID.
            AppGroupBean appGroupBean = AppGroupService.getInstance().addUpdateAppGroupAndRules(greyListAppGroupBean, customerID);        // insertion of the given data to the database
            result = (appGroupBean.getGroupID() != null);

            AppCtrlGrayListUtil.getInstance().invokeGreylistActionDrivenRepoUpdation(appGroupType, appGroupCategory, greyListAppGroupBean.fetchAddedRuleCount(), platformID);
            apiLogger.log(Level.INFO, "Updated the Application Group Type: " + appGroupType + " and Group Name " + appGroupName + " and App Group Category::" + appGroupCategory);
            // The event takes the client-supplied group ID and the bean's properties after the
            // stored values were copied in.
            AppGroupEvent appGroupEvent = new AppGroupEvent(appGroupID, customerID, greyListAppGroupBean.fetchProperties());
            AppGroupHandler.getInstance().invokeAppGroupListeners(appGroupEvent, AppCtrlConstants.APP_GROUP_MODIFIED);

            // Request cleanup runs only after listeners were notified, so a failure here still
            // reports an error although the group was already modified.
            if ((isFromReq != null) && (isFromReq)) {
                AppCtrlRequestService.getInstance().deleteRequestedAppsAndAddEvent(customerID, greyListAppGroupBean, 0, true);
            }

            ACPOneLineLogUtil.getInstance().appGroupLog(appGroupID, appGroupType, platformID, greyListAppGroupBean.getAppGroupCategory(), greyListAppGroupBean.getModifiedBy(), greyListAppGroupBean.getModifiedTime(), "APP_GROUP_MODIFICATION_SUCCESS");
        } catch (DCAPIException dcEx) {
            // This handler logs directly through apiLogger with string concatenation rather than
            // through AppCtrlLogUtil.
            apiLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::DCAPIException while validating bean for primary app group", dcEx);
            throw dcEx;
        } catch (Exception ex) {
            ACPOneLineLogUtil.getInstance().appGroupLog(greyListAppGroupBean.getGroupID(), greyListAppGroupBean.getAppGroupType(), greyListAppGroupBean.getPlatformID(), greyListAppGroupBean.getAppGroupCategory(), greyListAppGroupBean.getModifiedBy(), greyListAppGroupBean.getModifiedTime(), "APP_GROUP_MODIFICATION_SUCCESS");
            apiLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while updating the application group details and their corresponding rule details", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while updating the application group details and their corresponding rule details");
        }
        response.put("status", result);
        return response;
    }
}
