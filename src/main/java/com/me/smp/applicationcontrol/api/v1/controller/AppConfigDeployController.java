/*
 * Exposes REST endpoints under "appconfig" that create, update, read and delete an
 * application-control policy tied to a custom group, and that fetch the group's deployment summary
 * card. Create and update share one pipeline: check group access and category, save the policy
 * through AppConfigDeployService, deploy or redeploy its configuration collection, regenerate the
 * collection's metadata for its OS platform, and fire the policy listener. They then mark the
 * target computers as waiting for the agent and, for immediate actions, start an on-demand agent
 * task. The read, delete and summary handlers delegate to service and utility singletons. Failures
 * inside each try block reach the caller as a DCAPIException with INTERNAL_ERROR and a fixed
 * message.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlPolicyBean;
import com.me.smp.applicationcontrol.api.v1.model.SummaryCardBean;
import com.me.smp.applicationcontrol.api.v1.service.AppConfigDeployService;
import com.me.smp.applicationcontrol.api.v1.service.PolicySettingService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyCollectionUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.applicationcontrol.core.util.dataprovider.ACPDataProvider;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.restapi.annotations.ValidCGUser;
import com.me.smp.common.restapi.annotations.ValidScopeCGUser;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.common.util.SMPDataProviderUtil;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.common.util.SMPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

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

@Path("appconfig")
public class AppConfigDeployController {

    /**
     * Shared singleton used by addPolicyDetails to read the MIME version from the request's
     * content type; updatePolicyDetails fetches the instance itself and reads the version from the
     * Accept header instead.
     */
    private ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
    private Response accessDenied = DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");

    @POST
    @Path("deployAppCtrlConfig")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({ "AppCtrl_Admin", "AppCtrl_Write" })
    @Consumes("application/deployAppCtrlConfig.v1+json")
    @Produces("application/deployAppCtrlConfig.v1+json")
    public Long addPolicyDetails (AppCtrlPolicyBean appCtrlPolicyBean, @Context ContainerRequestContext request) throws DCAPIException {
        // Fixed collection type passed to deployConfiguration; each policy created here deploys as
        // this type.
        int collectionType = 2000;
        HashMap configFieldsMap;
        Long collectionId = 0L;
        int collnPlatForm = -1;
        String osPlatform = "Computer";
        Hashtable collectionProps;
        // An action type of 2 means apply now. A null action type throws here, before the try
        // block, so the fault is not wrapped as INTERNAL_ERROR.
        Boolean isImmediate = appCtrlPolicyBean.getActionType().equals(2) ? Boolean.TRUE : Boolean.FALSE;
        appCtrlPolicyBean.setPrivSelfElevateId(1L);
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(request);
        DCUser user = SMPCtrlRequestUtil.getInstance().getUser(request);
        Long userId = user.getUserID();
        String versionInfo = cfgUtil.getMimeVersionFromContentType(request);
        // Both access checks run outside the try block, so their own exceptions reach the client
        // unchanged instead of being replaced by the generic creation error.
        SMPResourceService.getInstance().isCGAccessible(user.getLoginID(), appCtrlPolicyBean.getResourceID(), "ApplicationControl", false);
        AppConfigDeployService.getInstance().isCgCategoryValid(appCtrlPolicyBean.getResourceID(), appCtrlPolicyBean.getCgCategory(), customerID);
        try{
            // Name and description are always overwritten from the group's defaults, and the
            // bean's name becomes the group name, so values the client sends for them are ignored.
            appCtrlPolicyBean.setPolicyName(AppCtrlPolicyDBUtil.getInstance().getDefaultPolicyName(appCtrlPolicyBean.getResourceID(), 0));
            appCtrlPolicyBean.setName(ResourceDataProvider.getInstance().getGroupName(appCtrlPolicyBean.getResourceID()));
            appCtrlPolicyBean.setDescription(AppCtrlPolicyDBUtil.getInstance().getDefaultPolicyDescription(appCtrlPolicyBean.getResourceID(), 0));
            // The service returns the stored bean; the policy ID and later fields come from this
            // returned copy, not from the request body.
            appCtrlPolicyBean = AppConfigDeployService.getInstance().addAppCtrlPolicy(appCtrlPolicyBean,customerID,userId);
            Long policyID = appCtrlPolicyBean.getPolicyID();
            configFieldsMap = (HashMap) AppConfigDeployService.getInstance().createMapFields(appCtrlPolicyBean, osPlatform, true);
            // Builds the configuration collection from the mapped fields; the returned properties
            // must hold "collectionId" as a Long, or the cast and the metadata steps that follow
            // fail.
            collectionProps = AppConfigDeployService.getInstance().deployConfiguration(collectionType, isImmediate,configFieldsMap, customerID, user, versionInfo);
            collectionId = (Long)collectionProps.get("collectionId");
            // The OS platform found in the new collection decides which metadata
            // generateACMetaData writes for it.
            collnPlatForm = ACPDataProvider.getInstance().osPlatformCollectionContains(collectionId, true);
            AppCtrlCollnFileHandling.getInstance().generateACMetaData(collectionId, customerID, collnPlatForm);
            AppConfigDeployService.getInstance().invokeAppPolicyListener(appCtrlPolicyBean, AppCtrlConstants.APP_POLICY_ASSOCIATE, null);
            // When the client names no computers, the target is every computer in the group on a
            // supported application-control platform.
            if (appCtrlPolicyBean.getResourceList() == null) {
                appCtrlPolicyBean.setResourceList(SMPResourceUtil.getInstance().getComputersForCG(appCtrlPolicyBean.getResourceID(), appCtrlPolicyBean.getCgCategory(), Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS), customerID));
            }
            if (isImmediate) {
                // Fallback for immediate deploys only: if the group lookup still gave null, the
                // non-DS resources of the group are used, so the copy below does not fail on a
                // null list.
                if (appCtrlPolicyBean.getResourceList() == null) {
                    appCtrlPolicyBean.setResourceList(SMPDataProviderUtil.getInstance().getNonDSResources(appCtrlPolicyBean.getResourceID(), appCtrlPolicyBean.getCgCategory(), 1, customerID, user.getLoginID()));
                }
                List<Long> computerList = new ArrayList<>(appCtrlPolicyBean.getResourceList());
                // Status 3 with the waiting-for-agent message key is recorded for each target
                // before the agent is asked to act, so the computers already show as pending when
                // the task runs.
                AppCtrlPolicyDBUtil.getInstance().addOrUpdateResourceAssociatedToPolicy(computerList, policyID, 3, appCtrlPolicyBean.getModifiedTime(), "smp.appctrl.policystatus.waitingforagent");
                // Queues the apply-policy task on the agent pool for the same computer list, under
                // request code 552.
                SMPUtil.getInstance().invokeAgentOnDemandRequest("AppCtrlApplyPolicyTask", "appCtrlPool", 552, appCtrlPolicyBean.getResourceList());
            }
            // Runs for scheduled and immediate actions alike, so resource and policy status is
            // refreshed even when no agent task was started.
            AppCtrlDBUtil.getInstance().invokeResourcePolicyUpdate(appCtrlPolicyBean, customerID, 3, appCtrlPolicyBean.getModifiedTime(), "smp.appctrl.policystatus.waitingforagent");
            return policyID;
        }
        catch (Exception ex) {
            // The caught exception is not carried into the response; the client sees only this
            // fixed message.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Creating AppCtrlPolicy :: ");
        }
    }



    @PUT
    @Path("deployAppCtrlConfig/{policyId}")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed({ "AppCtrl_Admin", "AppCtrl_Write" })
    @Consumes("application/deployAppCtrlConfig.v1+json")
    @Produces("application/deployAppCtrlConfig.v1+json")
    public Long updatePolicyDetails(@PathParam("policyId") Long policyID, AppCtrlPolicyBean appCtrlPolicyBean, @Context ContainerRequestContext request) throws DCAPIException {
        DCUser user;
        Long collnId ;
        int collnType;
        int newCollType=-1;
        // Same rule as create: action type 2 means immediate, and a null value throws before the
        // try block.
        Boolean isImmediate = appCtrlPolicyBean.getActionType().equals(2) ? Boolean.TRUE : Boolean.FALSE;
        // A fresh modification time is stamped here so the status rows written later carry the
        // time of this update.
        appCtrlPolicyBean.setModifiedTime(SyMUtil.getCurrentTime());
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(request);
        user = (DCUser) request.getSecurityContext().getUserPrincipal();
        Long userId = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(request);
        String versionInfo = ConfigCollectionUtil.getInstance().getMimeVersionFromAccept(request);
        SMPResourceService.getInstance().isCGAccessible(user.getLoginID(), appCtrlPolicyBean.getResourceID(), "ApplicationControl", false);
        AppConfigDeployService.getInstance().isCgCategoryValid(appCtrlPolicyBean.getResourceID(), appCtrlPolicyBean.getCgCategory(), customerID);
        // The existing collection is looked up from the group, not from the policy ID, so the
        // policy must belong to the group named in the body.
        collnId=SMPPolicyDataProvider.getInstance().getCollectionIDAssociatedToGroup(appCtrlPolicyBean.getResourceID(),customerID,"AppGroup");
        AppConfigDeployService.getInstance().isPolicyAccessibleByUser(user.getLoginID(), policyID);
        // The path ID always replaces any policy ID in the body, so the service updates the policy
        // that passed the access check above.
        appCtrlPolicyBean.setPolicyID(policyID);
        try{
            // The platform is read before the update so that a platform change caused by
            // redeploying can be detected below.
            collnType=ACPDataProvider.getInstance().osPlatformCollectionContains(collnId, true);
            Boolean isUpdated = AppConfigDeployService.getInstance().updateAppCtrlPolicy(appCtrlPolicyBean, customerID,userId);

            // When the service reports no change, nothing is redeployed and no status or listener
            // step runs, yet the policy ID is still returned.
            if (isUpdated) {
                AppConfigDeployService.getInstance().deployModifiedConfiguration(customerID, user, versionInfo, collnId, isImmediate);
                newCollType=ACPDataProvider.getInstance().osPlatformCollectionContains(collnId, true);
                // A platform that differs after redeploy is recorded as type 4 for metadata
                // generation; for example, 1 before and 2 after writes metadata with 4, while 1
                // and 1 keeps 1.
                if(newCollType!=collnType){
                    collnType=4;
                }
                AppCtrlCollnFileHandling.getInstance().generateACMetaData(collnId, customerID, collnType);
                // Same target-list rules as create: default to the group's computers on supported
                // platforms, and for immediate actions fall back to non-DS resources if that is
                // still null.
                if(appCtrlPolicyBean.getResourceList() == null)
                    appCtrlPolicyBean.setResourceList(SMPResourceUtil.getInstance().getComputersForCG(appCtrlPolicyBean.getResourceID(),appCtrlPolicyBean.getCgCategory(),Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS),customerID));
                if (isImmediate) {
                    if(appCtrlPolicyBean.getResourceList() == null) {
                        appCtrlPolicyBean.setResourceList(SMPDataProviderUtil.getInstance().getNonDSResources(appCtrlPolicyBean.getResourceID(), appCtrlPolicyBean.getCgCategory(),
                                1, customerID, user.getLoginID()));
                    }
                    List<Long>computerList= new ArrayList<>(appCtrlPolicyBean.getResourceList());
                    AppCtrlPolicyDBUtil.getInstance().addOrUpdateResourceAssociatedToPolicy(computerList, policyID, 3, appCtrlPolicyBean.getModifiedTime(), "smp.appctrl.policystatus.waitingforagent");
                    SMPUtil.getInstance().invokeAgentOnDemandRequest("AppCtrlApplyPolicyTask","appCtrlPool",552,appCtrlPolicyBean.getResourceList());
                }
                AppCtrlDBUtil.getInstance().invokeResourcePolicyUpdate(appCtrlPolicyBean, customerID, 3, appCtrlPolicyBean.getModifiedTime(), "smp.appctrl.policystatus.waitingforagent");
                // The listener fires last here with MODIFY, whereas create fires ASSOCIATE before
                // the resource list is resolved.
                AppConfigDeployService.getInstance().invokeAppPolicyListener(appCtrlPolicyBean, AppCtrlConstants.APP_POLICY_MODIFY, null);
            }
        } catch (Exception ex) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Updating AppCtrlPolicy :: ");
        }
        return appCtrlPolicyBean.getPolicyID();
    }
    @GET
    @Path("getAppGroup/{groupID}")
    @CustomerSegmented(requireCustomerID = true)
    @ValidScopeCGUser(checkCustomerRel = true,paramKey="groupID",moduleName = "ApplicationControl")
    @RolesAllowed({ "AppCtrl_Read", "AppCtrl_Write", "AppCtrl_Admin" })
    @Consumes("application/getAppGroup.v1+json")
    @Produces("application/getAppGroup.v1+json")
    public AppCtrlPolicyBean getAppGroupAssociatedToCG(@PathParam("groupID") Long groupID, @Context ContainerRequestContext request, @QueryParam("isSummary") Boolean isSummary) throws DCAPIException {
        //we have added validScopedCGUserRequestFilter to validate is_computer being requested is associated with collection groupID
        AppCtrlPolicyBean appCtrlPolicyBean = null;
        // A missing isSummary query parameter is treated as false, so only the policy details are
        // returned.
        isSummary = isSummary == null ? false : isSummary;
        try {
            Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(request);
            appCtrlPolicyBean = AppConfigDeployService.getInstance().getAppPolicyDetails(groupID, customerID);
            if(isSummary){
                // Summary counts are derived here: resource count is the size of the group's
                // managed computer list and app-group count is the size of the policy's app-group
                // ID list; for example, 12 computers and 3 app groups give 12 and 3.
                appCtrlPolicyBean.setResourceCount(SMPDataProviderUtil.getInstance().getManagedComputersID(groupID).size());
                appCtrlPolicyBean.setAppGroupCount(appCtrlPolicyBean.getAppGroupIds().size());
            }
        } catch (Exception ex) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While getting AppGroups :: ");
        }
        return appCtrlPolicyBean;
    }
    @PUT
    @Path("deleteCollection/{groupID}")
    @CustomerSegmented(requireCustomerID = true)
    @ValidScopeCGUser(checkCustomerRel = true,paramKey="groupID",moduleName = "ApplicationControl")
    @RolesAllowed({ "AppCtrl_Admin", "AppCtrl_Write" })
    @Consumes("application/deleteCollection.v1+json")
    @Produces("application/deleteCollection.v1+json")
    public HashMap deleteCollectionDetails(@PathParam("groupID") Long groupID, @Context ContainerRequestContext request) throws DCAPIException {
        //we have added validScopedCGUserRequestFilter to validate is_computer being requested is associated with collection groupID
        HashMap response = new HashMap<>();
        boolean res = false;
        List<Long> policyIDs;
        try {
            Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(request);
            policyIDs = SMPPolicyDataProvider.getInstance().getPolicyIDAssociatedToGroup(groupID, "AppGroup");
            // With no associated policy nothing is deleted. This exception is caught below, so the
            // client receives the generic deletion message.
            if(policyIDs.isEmpty()){
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "No App groups are associated for particular GroupID.So cant delete collection");
            }
            // Policy settings are removed only for the first associated policy, while the next
            // call deletes every policy in the list.
            PolicySettingService.getInstance().deletePolicySetting(policyIDs.get(0), customerID);
            res = AppCtrlPolicyCollectionUtil.getInstance().deleteAppCtrlPolicy(policyIDs, customerID, "AppGroup");
        } catch (Exception ex) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While deleting Collection :: ");
        }
        // The body is a map with one "status" entry holding the deletion result; a failure throws,
        // so the entry is false only when the delete call itself returned false.
        response.put("status", res);
        return response;
    }

    @GET
    @Path("summaryCard/{customGroupID}")
    @CustomerSegmented(requireCustomerID = true)
    @ValidCGUser(checkCustomerRel = true, moduleName ="APP_CTRL")
    @RolesAllowed({"AppCtrl_Read", "AppCtrl_Write", "AppCtrl_Admin" })
    @Consumes("application/getAppGroupAssociatedToCG.v1+json")
    @Produces("application/getAppGroupAssociatedToCG.v1+json")
    public SummaryCardBean getDeploymentCardDetailsOfCG(@PathParam("customGroupID") Long customGroupID, @Context ContainerRequestContext request) throws DCAPIException {
        // The customer ID is read outside the try block, so a failure here is not turned into the
        // summary-card error.
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(request);
        SummaryCardBean summaryCardBean = null;
        try {
            summaryCardBean =AppConfigDeployService.getInstance().getDeploymentCardDetailsByCG(customerID, customGroupID);
        } catch (Exception ex) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Fetching Deployment Summary Card Details:: ");
        }
        return summaryCardBean;
    }

}
