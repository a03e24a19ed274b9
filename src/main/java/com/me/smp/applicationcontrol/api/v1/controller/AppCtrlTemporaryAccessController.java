/*
 * Serves REST endpoints under appctrl that list the current customer's managed computers and read,
 * add, update and delete that customer's temporary access policies. Each endpoint takes the
 * customer ID from CustomerInfoUtil. Policy endpoints first check that the computer a policy
 * applies to passes SMPUtil.isAuthorizedResource for the supported platforms, and only then read
 * or write. Lookups go through AppCtrlTemporaryAccessUtil and writes go through
 * AppCtrlTempAccessService, where add and update share one method and a Boolean flag tells them
 * apart. checkTAPolicyResourceScope holds the shared scope check for stored policies.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.applicationcontrol.api.v1.model.ComputerNameListBean;
import com.me.smp.applicationcontrol.api.v1.model.TACreatedBean;
import com.me.smp.applicationcontrol.api.v1.model.TemporaryAccessBean;
import com.me.smp.applicationcontrol.api.v1.service.AppCtrlTempAccessService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlTemporaryAccessUtil;
import com.me.smp.common.util.SMPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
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
import javax.ws.rs.core.Response;

@Path("appctrl")
public class AppCtrlTemporaryAccessController {

    private static String sourceClass = com.me.smp.applicationcontrol.api.v1.controller.AppCtrlAPIController.class.getName();
    /**
     * One named logger, so entries from every endpoint in this class go to the same ApiLogger
     * channel.
     */
    private static Logger apiLogger = Logger.getLogger( "ApiLogger" );

    @GET
    @Path("/computerresources")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Admin", "AppCtrl_Write", "AppCtrl_Read"})
    @Produces("application/getManagedComputers.v1+json")
    public ComputerNameListBean getManagedComputers(@QueryParam("searchStr") String computerStr,
                                                    @QueryParam("startIndex") String startIndex, @QueryParam("limit") String limit) throws DCAPIException {
        String sourceMethod = "getManagedComputers";
        apiLogger.log(Level.INFO,"Invoked API : ".concat(sourceMethod));
        try {
            // The search and paging values go on as raw strings for the util to interpret, and the
            // customer ID keeps results to the caller's customer. Any exception from the lookup is
            // logged and reported only as INTERNAL_ERROR, without its details.
            ComputerNameListBean computerNameListBean = AppCtrlTemporaryAccessUtil.getInstance().getManagedComputers(computerStr, CustomerInfoUtil.getInstance().getCustomerId(), startIndex,limit);
            return computerNameListBean;
        } catch (Exception ex) {
            apiLogger.log(Level.SEVERE,sourceClass+":"+sourceMethod+":: Exception while getting Managed Computer List::",ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while getting Managed Computer List", new String[0]);
        }
    }
    @GET
    @Path("/temporaryaccess/{policyID}")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Admin", "AppCtrl_Write", "AppCtrl_Read"})
    @Produces("application/getTemporaryAccessDetails.v1+json")
    public TemporaryAccessBean getTemporaryAccessDetails(@PathParam("policyID") String policyID) throws DCAPIException {
        Long customerID=CustomerInfoUtil.getInstance().getCustomerId();
        try {
            apiLogger.log(Level.INFO, "Invoked getPolicyDetails  API  with policyID: " + policyID);
            String regex = "\\d+";
            // Only one or more ASCII digits pass, so "42" is accepted while "", "-1" and "4a" are
            // rejected before any lookup.
            if (policyID == null || !policyID.matches(regex)) {
                apiLogger.log(Level.WARNING, "Provided policyId is not a valid digit");
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Temporary Access Policy ID should be a digit", new String[0]);
            }
            Long resourceId = AppCtrlTemporaryAccessUtil.getInstance().getTAPolicyResource(Long.parseLong(policyID));
            // The scope check runs before the details are fetched, so a caller whose scope lacks
            // the policy's computer gets UNAUTHORIZED and no policy data.
            if (!(SMPUtil.isAuthorizedResource(resourceId, Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM))))
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "resourceID provided not in User scope", new String[0]);
            TemporaryAccessBean  temporaryAccessBean=AppCtrlTemporaryAccessUtil.getInstance().getTemporaryAccessDetails(Long.parseLong(policyID),customerID);
            apiLogger.log(Level.FINEST,"Temporary access policy details fetched.");
            return temporaryAccessBean;
        } catch (DCAPIException ex) {
            // Rethrown as is, so the validation and UNAUTHORIZED errors above keep their own
            // status instead of being wrapped by the generic catch below.
            throw ex;
        } catch (Exception ex) {
            // A digit string too long for a long, such as twenty nines, passes the regex but makes
            // Long.parseLong throw NumberFormatException, which ends up here as INTERNAL_ERROR.
            apiLogger.log(Level.SEVERE, "Exception while forming getTemporaryAccessDetails response",ex);
            ex.printStackTrace();
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming getTemporaryAccessDetails response", new String[0]);
        }

    }
    @POST
    @Path("/temporaryaccess")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Admin", "AppCtrl_Write"})
    @Produces({"application/addTemporaryAccessPolicy.v1+json"})
    @Consumes({"application/addTemporaryAccessPolicy.v1+json"})
    public TACreatedBean addTemporaryAccessPolicy(TemporaryAccessBean temporaryAccessBean) throws DCAPIException {
        apiLogger.log(Level.INFO,"Invoked addTemporaryAccessPolicy  API");
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // Any policy type and action type sent by the client are overwritten with these fixed
        // values before the policy is saved.
        temporaryAccessBean.setPolicyType("ACPTemporaryAccess");
        temporaryAccessBean.setActionType(2);
        Long resourceId = temporaryAccessBean.getComputerID();
        // For a new policy, the check uses the computer ID from the request body, because no
        // stored policy exists yet.
        if (!(SMPUtil.isAuthorizedResource(resourceId, Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM)))) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "You don't have access to the selected computer/Computer is not managed", new String[0]);
        }
        // FALSE selects the add path of the shared add/update service method.
        return AppCtrlTempAccessService.getInstance().addUpdateTemporaryAccessPolicy(temporaryAccessBean, Boolean.FALSE, customerId);
    }

    @PUT
    @Path("/temporaryaccess/{policyID}")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Admin", "AppCtrl_Write"})
    @Produces({"application/updateTemporaryAccessPolicy.v1+json"})
    @Consumes({"application/updateTemporaryAccessPolicy.v1+json"})
    public TACreatedBean updateTemporaryAccessPolicy(@PathParam("policyID") String policyID,TemporaryAccessBean temporaryAccessBean) throws DCAPIException {
        apiLogger.log(Level.INFO,"Invoked updateTemporaryAccessPolicy  API");
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // The ID from the path replaces any policy ID in the body, so the path decides which
        // policy is changed.
        temporaryAccessBean.setPolicyID(Long.parseLong(policyID));
        // An unknown policy ID has no computer to check, and the update below fails for it.
        if (AppCtrlTemporaryAccessUtil.getInstance().getTAPolicyResource(Long.parseLong(policyID)) != -1L) {
            // This checks the computer currently stored on the policy, and the lines below check
            // the computer in the body, so an update passes only when both are in the caller's
            // scope.
            checkTAPolicyResourceScope(Long.parseLong(policyID));
        }
        temporaryAccessBean.setPolicyType("ACPTemporaryAccess");
        temporaryAccessBean.setActionType(2);
        Long resourceId = temporaryAccessBean.getComputerID();
        if (!(SMPUtil.isAuthorizedResource(resourceId, Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM)))) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "You don't have access to the selected computer/Computer is not managed", new String[0]);
        }
        // TRUE selects the update path of the same service method used by add.
        return AppCtrlTempAccessService.getInstance().addUpdateTemporaryAccessPolicy(temporaryAccessBean, Boolean.TRUE, customerId);
    }

    @PUT
    @Path("/temporaryaccess/delete")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({"AppCtrl_Admin", "AppCtrl_Write"})
    @Produces({"application/deleteMultipleTemporaryAccess.v1+json"})
    public HashMap<String, String> deleteMultipleTemporaryAccess(Map temporaryAccessMap) throws DCAPIException {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // The body must hold a "policyIDs" entry whose value is an ArrayList, otherwise the cast
        // fails; a missing entry gives null and the loop below fails on it.
        List policyIDs=(ArrayList) temporaryAccessMap.get("policyIDs");
        List<Long> policyList = new ArrayList<>();
        for(Object policyId: policyIDs){
            // Going through toString accepts both numbers and numeric strings, so 7 and "7" both
            // become 7L.
            policyList.add(Long.parseLong(policyId.toString()));
        }
        // Every ID is scope-checked before the delete call, so a single ID outside the caller's
        // scope stops the whole batch with UNAUTHORIZED and nothing is deleted.
        for (Long policyId : policyList) {
            checkTAPolicyResourceScope(policyId);
        }
        return AppCtrlTempAccessService.getInstance().deleteTemporaryAccessPolicy(policyList, customerId);
    }

    /**
     * Throws unless the computer stored on the given policy is in the caller's scope, and returns
     * nothing otherwise.
     */
    private void checkTAPolicyResourceScope(Long policyId) throws DCAPIException {
        Long resourceId;
        try {
            resourceId = AppCtrlTemporaryAccessUtil.getInstance().getTAPolicyResource(policyId);
        } catch (Exception ex) {
            apiLogger.log(Level.SEVERE, "Exception while getting Temporary Access policy resource", ex);
            // Lookup failures are logged and reported as INTERNAL_ERROR, which keeps them apart
            // from the UNAUTHORIZED raised below for an out-of-scope computer.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while getting Temporary Access policy resource", new String[0]);
        }
        if (!(SMPUtil.isAuthorizedResource(resourceId, Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM)))) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "resourceID provided not in User scope", new String[0]);
        }
    }
}
