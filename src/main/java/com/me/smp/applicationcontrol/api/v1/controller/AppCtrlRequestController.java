/*
 * Two endpoints under the same "appctrl" path as the integration controller, covering pending
 * application requests. One lists the computers that requested an application, and the other
 * declines a request. Both read the customer ID from the request context and delegate to
 * AppCtrlRequestService, returning its result with no error handling of their own. So any
 * exception from the service or the access check propagates to the framework. The decline path
 * uses the same service method the graylist approve handlers call, with a false final flag where
 * they pass true and a caller-chosen request type where they pass 0.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.RequestComputerListBean;
import com.me.smp.applicationcontrol.api.v1.service.AppCtrlRequestService;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.restapi.annotations.ValidCGUser;
import com.me.smp.common.util.SMPCtrlRequestUtil;

import java.util.HashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("appctrl")
public class AppCtrlRequestController {

    /**
     * Every query parameter is a boxed type, so any of them may arrive as null and is passed to
     * the service unchanged. The ValidCGUser annotation declares a check on the query-parameter
     * custom group with a customer relation for module APP_CTRL.
     */
    @GET
    @Path("/getRequestedComputers")
    @CustomerSegmented(requireCustomerID = true)
    @ValidCGUser(checkCustomerRel = true, paramType = "query", moduleName = "APP_CTRL")
    @Produces("application/getRequestedComputers.v1+json")
    public RequestComputerListBean getRequestedComputers(@QueryParam("customGroupID") Long customGrpID, @QueryParam("appruletype") Integer appruletype, @QueryParam("applicationID") Long applicationID, @QueryParam("requestType") Integer requestType, @QueryParam("isVerified") Integer isVerified, @Context ContainerRequestContext requestContext) {
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        return AppCtrlRequestService.getInstance().getRequestedComputers(customerID, customGrpID, appruletype, applicationID, requestType, isVerified);
    }

    /**
     * Declines a requested application for the bean's resource. It runs the access check before
     * deleting, and it returns the service's result map nested under "status".
     */
    @PUT
    @Path("/declineAppRequest")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/application.v1+json")
    @Produces("application/declineRequestedApplication.v1+json")
    public HashMap declineRequestedApplication(AppGroupBean appGroupBean, @QueryParam("requestType") Integer requestType, @Context ContainerRequestContext requestContext) throws DCAPIException {
        HashMap response = new HashMap();
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
        // A bean without a default group resource fails at this dereference, before any request is
        // deleted.
        SMPResourceService.getInstance().isCGAccessible(dcUser.getLoginID(), appGroupBean.getDefaultGroupResource().getResourceID(), "ApplicationControl", false);
        HashMap result = AppCtrlRequestService.getInstance().deleteRequestedAppsAndAddEvent(customerID, appGroupBean, requestType, false);
        response.put("status", result);
        return response;
    }
}
