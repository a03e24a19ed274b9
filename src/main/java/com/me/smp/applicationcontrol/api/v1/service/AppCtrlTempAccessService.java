/*
 * Creates, updates and deletes temporary access policies for application control, and tells the
 * target computer's agent about them. The add/update path checks that the caller may reach the
 * computer, then saves the policy through AppCtrlTemporaryAccessUtil and reads it back as JSON. It
 * encrypts that JSON into a code stored with the policy, optionally pushes the policy to the
 * agent, and records the deploy type. The delete path loads all requested policies with their
 * resources in one DataObject and checks access once. It then, per policy, optionally notifies the
 * agent before deleting through SMPPolicyDataProvider. Both paths write success or failure to the
 * event log and the one-line log.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;
import com.me.dc.common.util.CoreDBUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.TACreatedBean;
import com.me.smp.applicationcontrol.api.v1.model.TemporaryAccessBean;
import com.me.smp.applicationcontrol.core.util.ACPOneLineLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlTemporaryAccessUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.ResourceDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlTempAccessService {

    private static AppCtrlTempAccessService tempAccessService;

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    private static String sourceClass = AppCtrlTempAccessService.class.getName();

    private AppCtrlTempAccessService() {
    }

    private static class SingletonClass {
        /**
         * Holder class: INSTANCE is created lazily on the first getInstance call, and class
         * initialisation makes that creation thread-safe.
         */
        private static final AppCtrlTempAccessService INSTANCE =  new AppCtrlTempAccessService();   }

    public static AppCtrlTempAccessService getInstance() {
        return SingletonClass.INSTANCE;
    }

    /**
     * isModify picks between the update and create message keys and event IDs, both for success
     * and, reassigned in the catch, for failure. Any exception inside the try is logged, recorded
     * as a failure event and rethrown as a generic INTERNAL_ERROR DCAPIException.
     */
    public TACreatedBean addUpdateTemporaryAccessPolicy(TemporaryAccessBean temporaryAccessBean, Boolean isModify,Long customerID) throws DCAPIException {
        String i18n = (isModify ) ? "smp.appctrl.eventlog.TA_UPDATION_SUCCESS" : "smp.appctrl.eventlog.TA_CREATION_SUCCESS";
        int eventId = (isModify ) ? 30202 : 30200;
        String loginUser = "";
        String code = "";
        Object remarksArgs = null;

        // Add Computer Access check here
        Long computerID=temporaryAccessBean.getComputerID();
        // The access check and the OS lookup run before the try. Anything they throw reaches the
        // caller directly, with no failure event or one-line log.
        AppCtrlTemporaryAccessUtil.isComputerAccessibleByLoginId(Arrays.asList(computerID));

        Integer platformID = CoreDBUtil.getOperatingSystemType(computerID);
        temporaryAccessBean.setPlatformID(platformID);
        TACreatedBean taCreatedBean=new TACreatedBean();
        try{
            loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            remarksArgs = temporaryAccessBean.getPolicyName();
            Integer actionType= temporaryAccessBean.getActionType();
            appCtrlLogger.log(Level.INFO,"Invoked addUpdateTemporaryAccessPolicy method");
            Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            // When no user ID is available, 1 is recorded as both creator and modifier.
            techId = (techId == null) ? 1L : techId;
            temporaryAccessBean.setCreatedUserID(techId);
            temporaryAccessBean.setModifiedUserID(techId);
            AppCtrlTemporaryAccessUtil appCtrlTemporaryAccessUtil = AppCtrlTemporaryAccessUtil.getInstance();
            // The policy's user is always set to the resource ID of "All Users Group", whatever
            // the bean carried.
            temporaryAccessBean.setUserID(ResourceDataProvider.getInstance().getResourceID("All Users Group"));
            Long policyID = appCtrlTemporaryAccessUtil.addOrUpdateTemporaryAccess(temporaryAccessBean.fetchProperties(),isModify,customerID);
            // A policy ID of 0 or less is turned into an exception, which the catch below also
            // converts into the generic failure response and failure event.
            if(policyID <= 0)
            {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid PolicyID", new String[0]);
            }
            appCtrlLogger.log(Level.FINEST,"Temporary Access policy created in DB.");
            String jsonDataStr = appCtrlTemporaryAccessUtil.convertTemporaryAccessDOToJson(appCtrlTemporaryAccessUtil.getTemporaryAccess(policyID,customerID));
            appCtrlLogger.log(Level.FINEST,"Temporary Access policy data from DB is converted to JSON string.");
             // The stored JSON is built from the policy as re-read from the DB after saving, not
             // from the incoming bean. The resulting code is saved against the policy ID.
             code = appCtrlTemporaryAccessUtil.encryptJsonData(jsonDataStr);
             appCtrlTemporaryAccessUtil.updateTAGeneratedCode(code, policyID);
            appCtrlLogger.log(Level.FINEST,"Temporary Access policy data from DB is converted to JSON string.");
            boolean state = false;
            // The agent is contacted only when the action type is 2; otherwise state stays false.
            if(actionType!=null && temporaryAccessBean.getActionType()==2)
            {
                try {
                    // The status is set to in-progress before contacting the agent. It stays that
                    // way when NIO is disabled or when sendRequest returns without throwing.
                    appCtrlTemporaryAccessUtil.updateTAStatus("dc.db.config.status.in_progress", policyID);
                    appCtrlLogger.log(Level.FINEST,"Temporary Access policy data DEPLOY_ENTITY_IMMEDIATELY.");
                    AgentRequestHandler agentRequestHandler = AgentRequestHandler.getInstance();
                    // When NIO is off, no request is sent, state stays false, and the response
                    // reports "AgentNotAvailable".
                    if(agentRequestHandler.isNIOEnabled()) {
                        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                        Row row = new Row("AgentParams");
                        row.set("PARAM_NAME", "policyID");
                        row.set("PARAM_VALUE", policyID.toString());
                        dataObject.addRow(row);
                        Properties agentProperties = new Properties();
                        agentProperties.put("TA_DO", dataObject);
                         state = agentRequestHandler.sendRequest(temporaryAccessBean.getComputerID(), 554, agentProperties, false);
                    }
                }
                catch (Exception ex){
                    // An agent failure only marks the policy failed. The method continues, records
                    // the success event and returns the policy with "AgentNotAvailable".
                    appCtrlTemporaryAccessUtil.updateTAStatus("dc.db.config.status.failed", policyID);
                    appCtrlLogger.log(Level.SEVERE, "Unable to contact agent directly. Exception while forming addUpdateTemporaryAccessPolicy response",ex);
                }
            }
            // The deploy type is set to 2 on every successful save, whether or not the agent was
            // contacted.
            appCtrlTemporaryAccessUtil.updateTADeployType(2, policyID);
            appCtrlLogger.log(Level.FINEST,"Temporary Access policy data DEPLOY_ENTITY.");
            taCreatedBean.setPolicyID(policyID);
            // The encrypted code is kept only in the DB; the response always carries a null access
            // code.
            taCreatedBean.setAccessCode(null);
            taCreatedBean.setDeploymentType(state ? "DeployedToAgent" : "AgentNotAvailable");
            DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs,true);
            ACPOneLineLogUtil.getInstance().tempPolicyLog(computerID,(isModify ? "TEMPORARY_ACCESS_MODIFICATION_SUCCESS" : "TEMPORARY_ACCESS_CREATION_SUCCESS"));
            return taCreatedBean;
        }
        catch (Exception ex)
        {
            // remarksArgs holds the policy name only if the try got that far; an earlier failure
            // logs the event with null remarks.
            appCtrlLogger.log(Level.SEVERE, "Exception while forming addUpdateTemporaryAccessPolicy response",ex);
            i18n = (isModify ) ? "smp.appctrl.eventlog.TEMPORARY_ACCESS_UPDATION_FAILED" : "smp.appctrl.eventlog.TEMPORARY_ACCESS_CREATION_FAILED";
            eventId = (isModify ) ? 30203 : 30201;
            DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs,true);
            ACPOneLineLogUtil.getInstance().tempPolicyLog(computerID, (isModify ? "TEMPORARY_ACCESS_MODIFICATION_FAILED" : "TEMPORARY_ACCESS_CREATION_FAILED"));
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception while forming response", new String[0]);
        }
    }

    /**
     * Returns a status map. "failed" means nothing was deleted, which includes an empty lookup
     * result. "success" means at least one policy was deleted. "agent not online" plus a message
     * means at least one policy was skipped because its agent could not be reached.
     */
    public HashMap<String,String> deleteTemporaryAccessPolicy(List<Long> policyIDs,Long customerId) throws DCAPIException {
        String i18n = "smp.appctrl.eventlog.TA_DELETE_SUCCESS";
        int eventId = 30204;
        Boolean agentCommunicationError=false;
        String loginUser = "";

        HashMap<String,String> statusMap=new HashMap<String,String>();
        // Starts as "failed" and is overwritten only after a policy completes, so an empty or
        // unmatched ID list returns "failed".
        statusMap.put("status","failed");
        Object remarksArgs = null;
        appCtrlLogger.log(Level.INFO,"Invoked deleteTemporaryAccessPolicy  Method ");
        // computerId is looked up only on the agent path. Policies that skip it log with the
        // previous policy's computer, or -1 for the first one.
        Long computerId=-1l;
        DataObject policyResourceDO=AppCtrlTemporaryAccessUtil.getInstance().getTAPolicyResourceDO(policyIDs,customerId);
        if(!policyResourceDO.isEmpty()){
            // A single access check covers the computers of every policy in the DataObject before
            // any deletion.
            AppCtrlTemporaryAccessUtil.isComputerAccessibleByTempPolicyDO(policyResourceDO);
            for(Long policyID:policyIDs) {
                List<Long> pId = new ArrayList<Long>();
                pId.add(policyID);
                remarksArgs = policyID;
                try {
                    loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                    // When this check returns true, the agent is not contacted and the policy goes
                    // straight to deletion.
                    Boolean isExpiredPolicy=AppCtrlTemporaryAccessUtil.getInstance().isTempAccessPolicyDeletable(policyResourceDO,policyID);
                    if(!isExpiredPolicy) {
                        Criteria criteria = new Criteria(new Column("TemporaryAccess", "POLICY_ID"), policyID, 0);
                        // The policy's computer is taken from the TempAccessToResource row of the
                        // pre-loaded DataObject matching this policy ID.
                        computerId = (Long) policyResourceDO.getRow("TempAccessToResource", criteria).get("RESOURCE_ID");
                        appCtrlLogger.log(Level.FINEST,"Going to Delete TA Policy Data for Id ::"+policyID);
                        if (AgentRequestHandler.getInstance().isNIOEnabled()) {
                            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                            Row row = new Row("AgentParams");
                            row.set("PARAM_NAME", "policyID");
                            row.set("PARAM_VALUE", policyID);
                            dataObject.addRow(row);
                            Properties agentProperties = new Properties();
                            agentProperties.put("TA_DO", dataObject);
                            try {
                                // A SyMException from the agent skips this policy's deletion, its
                                // events and its "success" update. The loop then continues with
                                // the next ID.
                                AgentRequestHandler.getInstance().sendRequest(computerId, 555, agentProperties, false);
                            }
                            catch(SyMException e){
                                // Agent unreachable: skip deleting this policy and report it afterwards
                                agentCommunicationError=true;
                                continue;
                            }
                        }
                    }

                    // The delete is called with a one-element list, so policies are deleted,
                    // logged and counted one at a time.
                    SMPPolicyDataProvider.getInstance().deletePolicy(pId,customerId);
                    DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs,true);
                    ACPOneLineLogUtil.getInstance().tempPolicyLog(computerId, "TEMPORARY_ACCESS_DELETE_SUCCESS");

                } catch (Exception ex) {
                    appCtrlLogger.log(Level.SEVERE, "Exception while deleting Temporary Access Policy", ex);
                    i18n = "smp.appctrl.eventlog.TEMPORARY_ACCESS_DELETE_FAILED";
                    eventId = 30205;
                    DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs,true);
                    ACPOneLineLogUtil.getInstance().tempPolicyLog(computerId, "TEMPORARY_ACCESS_DELETE_FAILED");
                    // Any other failure stops the loop immediately. Policies already deleted in
                    // earlier iterations stay deleted, and the caller gets only the exception.
                    throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception while forming response", new String[0]);
                }
                statusMap.put("status","success");
            }
        }
        // One skipped policy overrides the status even if others were deleted, adding a localised
        // explanation message.
        if(agentCommunicationError){
            statusMap.put("status","agent not online");
            statusMap.put("message", I18N.getMsg("acp.temporaryaccess.communication.failure.errmsg", new Object[0]));

        }
        return statusMap;
    }

}
