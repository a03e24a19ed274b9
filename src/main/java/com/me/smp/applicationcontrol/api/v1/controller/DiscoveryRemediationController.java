/*
 * Serves REST endpoints under "appctrl" for listing local admin users and for keeping one
 * discovery-and-remediation exclusion config per customer. Each handler takes the customer, user
 * and MIME version from the request context through SMPCtrlRequestUtil and ConfigCollectionUtil,
 * then hands the work to DiscoveryAndRemediationService. The POST config handler reads the stored
 * config through getDiscoveryAndRemediationData and passes control to the PUT handler when one
 * already exists. The deploy handler first makes sure a config exists, takes a snapshot of the
 * policies on the "Discovery And Remediation CG" group, updates that group, deploys, and then
 * rewrites resource statuses.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomGroupDetails;
import com.adventnet.sym.server.admin.CustomGroupFactory;
import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.smp.applicationcontrol.api.v1.model.DiscoveryAndRemediationBean;
import com.me.smp.applicationcontrol.api.v1.model.LocalAdminUserBean;
import com.me.smp.applicationcontrol.api.v1.service.AppConfigDeployService;
import com.me.smp.applicationcontrol.api.v1.service.DiscoveryAndRemediationService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.DiscoveryAndRemediationDBUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPCtrlRequestUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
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

@Path("appctrl")
public class DiscoveryRemediationController {

    /**
     * Used as the source-class label on every SyMLogger.error call in this controller.
     */
    private static String sourceClass = DiscoveryRemediationController.class.getName();
    /**
     * Shared by all handlers; each failure is logged here before it is rewrapped, so the root
     * cause can be found only in this log.
     */
    private static Logger apiLogger = Logger.getLogger("ApiLogger");

    /**
     * Lists all The Local admin users
     * 
     * @param requestContext
     * @param searchStr
     * @return Returns list of Local admin user details
     * @throws DCAPIException
     */
    @GET
    @Path("localadminusers")
    @CustomerSegmented(requireCustomerID = true)
    @AllRolesMatched(@RolesAllowed({"AppCtrl_Admin", "All_Managed_Computer"}))
    @Produces("application/localadminusers.v1+json")
    public List getAllLocalAdminUserDetails(@Context ContainerRequestContext requestContext, @QueryParam("searchStr") String searchStr,
            @QueryParam("isForBuildAdmin") Boolean isForBuildAdmin, @QueryParam("startIndex") Integer startIndex,
            @QueryParam("limit") Integer limit) throws DCAPIException {
        String sourceMethod = "getAllLocalAdminUserDetails";
        // CustomerSegmented requires a customer id, and every service call below is scoped to it.
        Long customerId = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);

        List responseList;
        try {
            // Query parameters that are absent arrive as null and are passed on unchanged, so the
            // service decides the default paging and filtering.
            responseList = DiscoveryAndRemediationService.getInstance().getAllLocalAdminUsers(searchStr, startIndex, limit, isForBuildAdmin, customerId);
        } catch (Exception ex) {
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while fetching data", ex);

            // The client gets only this generic message, because the cause is logged above and not
            // attached to the exception.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to fetch discovery and remediation data", new String[0]);
        }

        return responseList;
    }

    @GET
    @Path("localadminusers/{resourceID}")
    @CustomerSegmented(requireCustomerID = true)
    @ValidResource(checkCustomerRel = true, validateType = true)
    @Produces("application/localadminusers.v1+json")
    public List<LocalAdminUserBean> getLocalAdminUserBasedOnResource(@PathParam("resourceID") Long resourceId, @Context ContainerRequestContext requestContext) {
        // This handler has no try/catch, so anything the service throws reaches the caller without
        // being wrapped as INTERNAL_ERROR.
        Long customerId = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        List<LocalAdminUserBean> localAdminUserBeans = DiscoveryAndRemediationService.getInstance().getLocalAdminUserBasedOnResource(resourceId, customerId);
        return localAdminUserBeans;
    }

    /**
     * Add a new discovery and remediation data
     * 
     * @param discoveryAndRemediationBean
     * @param requestContext
     * @return
     * @throws Exception
     */
    @POST
    @Path("discovery/exclusionconf")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"All_Managed_Computer"})
    @Consumes("application/localadminusers.v1+json")
    @Produces("application/localadminusers.v1+json")
    public DiscoveryAndRemediationBean addDiscoveryAndRemediationData(DiscoveryAndRemediationBean discoveryAndRemediationBean, @Context ContainerRequestContext requestContext) throws Exception { //No I18N
        String sourceMethod = "addDiscoveryAndRemediationData"; // No I18N
        DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
        Long userID = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(requestContext);
        Long customerId = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        // The version is read from the request's Content-Type and later passed to the policy
        // deploy call.
        String mimeVersion = ConfigCollectionUtil.getInstance().getMimeVersionFromContentType(requestContext); //No I18N
        // check whether the selected custom groups are accessible to the user
        AppConfigDeployService.getInstance().isResourceAccessible(dcUser.getLoginID(), dcUser.isUserInRole("Common_Write"), discoveryAndRemediationBean.getCustomGroupIds());
        // The access check runs before the try, so an exception it throws is not converted to
        // INTERNAL_ERROR.
        try {
            // The customer id always comes from the request, overwriting any value in the body.
            discoveryAndRemediationBean.setCustomerId(customerId);
            // POST acts as an upsert: the stored config for this customer decides whether this
            // request creates a config or updates one.
            DiscoveryAndRemediationBean persistedBean = getDiscoveryAndRemediationData(requestContext);
            // Either null or -1 as the stored id means nothing is saved yet. For example, a stored
            // id of 42 sends the request to the update path, while -1 falls through to the insert.
            if (persistedBean.getDiscId() != null && persistedBean.getDiscId() != -1) { // No I18N
                discoveryAndRemediationBean.setDiscId(persistedBean.getDiscId());
                // The update handler reads the id set on the bean just above; its discoveryId
                // argument is read only for a bean without one. Any DCAPIException it throws is
                // caught below and rewrapped as INTERNAL_ERROR.
                updateDiscoveryAndRemediationData(persistedBean.getDiscId(), discoveryAndRemediationBean, requestContext);
                // The response is the bean read before the update ran, not the merged request
                // bean.
                return  persistedBean;
            }
            // to add the discovery and remediation data.
            DiscoveryAndRemediationService.getInstance().addOrUpdateDiscoveryAndRemediationData(discoveryAndRemediationBean, userID);
            // to deploy discovery config
            if (discoveryAndRemediationBean.getType() == 1) {
                // Only a type 1 config is deployed at creation. Any other type is saved without a
                // deploy at this point.
                DiscoveryAndRemediationService.getInstance().deployAutomaticDiscoveryPolicy(discoveryAndRemediationBean, dcUser, mimeVersion, true);
            }

        } catch (Exception ex) {
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while saving data", ex);
            // Every failure in the try, including a DCAPIException from the update path, leaves as
            // INTERNAL_ERROR with this message.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to save discovery and remediation data", new String[0]);
        }
        return discoveryAndRemediationBean;
    }

    /**
     * Updates already present discovery and remediation data
     * 
     * @param discoveryId
     * @param discoveryAndRemediationBean
     * @param requestContext
     * @return
     * @throws DCAPIException
     */
    @PUT
    @Path("discovery/exclusionconf/{discoveryId}")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"All_Managed_Computer"})
    @Consumes("application/localadminusers.v1+json")
    @Produces("application/localadminusers.v1+json")
    public DiscoveryAndRemediationBean updateDiscoveryAndRemediationData(@PathParam("discoveryId") Long discoveryId, DiscoveryAndRemediationBean discoveryAndRemediationBean,
            @Context ContainerRequestContext requestContext) throws DCAPIException { //No I18N
        String sourceMethod = "addDiscoveryAndRemediationData"; // No I18N
        DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
        Long userID = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(requestContext);
        Long customerId = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        // As in POST, the customer in the request overrides the body, so a caller cannot write
        // another customer's config.
        discoveryAndRemediationBean.setCustomerId(customerId);
        String mimeVersion = ConfigCollectionUtil.getInstance().getMimeVersionFromContentType(requestContext); //No I18N

        // A body without an id takes the one in the path.
        if (discoveryAndRemediationBean.getDiscId() == null) {
            discoveryAndRemediationBean.setDiscId(discoveryId);
        }
        // The id is checked only after the path value has been filled in, so -1 is rejected
        // whether it came from the body or the path.
        if (discoveryAndRemediationBean.getDiscId() == -1) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Null UVH key found while on updating discovery and remediation data", new String[0]); //No I18N

        }

        // check whether the selected custom groups are accessible to the user
        AppConfigDeployService.getInstance().isResourceAccessible(dcUser.getLoginID(), dcUser.isUserInRole("Common_Write"), discoveryAndRemediationBean.getCustomGroupIds());

        try {
            // Check discovery and remediation policies are modified or not
            DiscoveryAndRemediationBean persistedDisAndRemediationBean = getDiscoveryAndRemediationData(requestContext);
            // The branch follows the stored type, not the incoming one. For example, a stored type
            // 1 with an incoming type 2 still goes to the automatic handler, which receives both
            // beans.
            if (persistedDisAndRemediationBean.getType().equals(1)) {
                DiscoveryAndRemediationService.getInstance().checkAndUpdateAutomaticDiscAndRemePolicy(discoveryAndRemediationBean, persistedDisAndRemediationBean, userID, dcUser, mimeVersion);
            } else {
                DiscoveryAndRemediationService.getInstance().checkManualDiscAndRemePolicy(discoveryAndRemediationBean, persistedDisAndRemediationBean, userID, dcUser, mimeVersion);
            }
        } catch (Exception ex) {
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while saving data", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to save discovery and remediation data", new String[0]);
        }
        return discoveryAndRemediationBean;
    }

    /**
     * Returns the discovery and remediation data
     * 
     * @param requestContext
     * @return
     * @throws DCAPIException
     */
    @GET
    @Path("discovery/exclusionconf")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/discoveryandremediation.v1+json")
    public DiscoveryAndRemediationBean getDiscoveryAndRemediationData(@Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "getAllLocalAdminUserDetails";
        Long customerId = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);

        DiscoveryAndRemediationBean discoveryAndRemediationBean;
        try {
            // When no config is stored, callers detect it by a discId of null or -1 on the
            // returned bean, not by an exception.
            discoveryAndRemediationBean = DiscoveryAndRemediationService.getInstance().getDiscoveryAndRemediationData(customerId);
        } catch (Exception ex) {
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while fetching data", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to fetch discovery and remediation data", new String[0]);
        }
        return discoveryAndRemediationBean;
    }
    
    /**
     * Assigns the selected computers to the discovery-and-remediation group and deploys to them.
     * The steps run in a fixed order: validate, ensure a config exists, snapshot the policies,
     * save, update the group, deploy, and reset statuses.
     */
    @POST
    @Path("/deployremediation") 
    @CustomerSegmented(requireCustomerID = true)
    @AllRolesMatched(@RolesAllowed({"AppCtrl_Admin", "All_Managed_Computer"}))
    @Consumes("application/deployremediation.v1+json")    
    public void config(CustomGroupDetails customGroupDetails, @Context ContainerRequestContext requestContext) throws Exception { 
        Long customerId = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
        Long userID = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(requestContext);
        String mimeVersion = ConfigCollectionUtil.getInstance().getMimeVersionFromContentType(requestContext); 

        // check whether resources are part of security managed computers
	if (!SMPPolicyDataProvider.getInstance().isSecurityManagedResource(Arrays.asList(customGroupDetails.resourceIds),  Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM))) {
	    // This check runs before anything is written, so a rejected request leaves the stored
	    // config, group and statuses unchanged.
	    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "You don't have access to the selected computer/Computer is not managed", new String[]{});
	}

        // check is discovery and remediationSettings added or not
        DiscoveryAndRemediationBean discoveryAndRemediationBean = getDiscoveryAndRemediationData(requestContext);
        // When no config exists yet, a type 2 config is created for this customer so that the
        // later deploy has a bean with an id.
        if (discoveryAndRemediationBean.getDiscId() == null || discoveryAndRemediationBean.getDiscId() == -1) {
            discoveryAndRemediationBean.setCustomerId(customerId);
            discoveryAndRemediationBean.setType(2);
            // to add the discovery and remediation data.
            DiscoveryAndRemediationService.getInstance().addOrUpdateDiscoveryAndRemediationData(discoveryAndRemediationBean, userID);
        }

        // Get the policies and collections associated to the discovery and remediation CG
        Long discoveryAndRemediationCgId = CustomGroupFactory.getCGObject().getGroupResourceId("Discovery And Remediation CG", customerId, "MULTIDOMAIN"); //No I18N
        // The snapshot is taken before the group is changed at the
        // addOrUpdateDiscoveryAndRemediationCG call, so the choice of deploy below reflects the
        // policies that were attached beforehand.
        List<HashMap<Long, Set<Long>>> cgCollnAndPolicyMap = SMPPolicyDataProvider.getInstance().getPolicyIdAndCollnIdAssociatedToGroup(Arrays.asList(new Long[]{discoveryAndRemediationCgId}), "DiscoveryAndRemediation");
        // to update an existing discovery and remediation data.
        DiscoveryAndRemediationService.getInstance().addOrUpdateDiscoveryAndRemediationData(discoveryAndRemediationBean, userID);
        // The group is created or updated with the selected resources, and its id is used for a
        // fresh deploy.
        Long customGroupId = DiscoveryAndRemediationService.getInstance().addOrUpdateDiscoveryAndRemediationCG(customGroupDetails, customerId);

        // Only index 0 is checked, because a single group id was queried. If any collection set
        // there has entries, the existing policies are redeployed. For example, {7: {}} leads to a
        // fresh deploy, while {7: {15}} leads to deployModifiedPolicy.
        if (cgCollnAndPolicyMap.get(0).values().stream().anyMatch(set -> !set.isEmpty())) {
            DiscoveryAndRemediationService.getInstance().deployModifiedPolicy(customerId, discoveryAndRemediationBean, dcUser, mimeVersion, true, cgCollnAndPolicyMap);
        } else {
            DiscoveryAndRemediationService.getInstance().deployDiscoveryRemediationPolicy(customGroupId, discoveryAndRemediationBean, dcUser, mimeVersion, false);
        }
        
        //Change all existing configurated resource to default
        DiscoveryAndRemediationDBUtil.getInstance().changeResourceStatusToDefault(customerId);
        //save resource statuses
        DiscoveryAndRemediationService.getInstance().changeResourceStatus(customerId, customGroupDetails.resourceIds, 1, false);
    }
}
