/*
 * Takes application-control payloads that agents put on a server queue and writes them to the
 * database. Each public process method reads one DCQueueData payload as JSON and runs
 * handleAgentScanJsonParams for the queue types that need key replacement. It then resolves the
 * customer through isCustomerAvailable and hands arrays under fixed keys to utility classes, with
 * the scan handlers also setting a completed or failed scan status. The elevated-app path goes
 * deepest: it maps agent user ids to Resource ids, fills one ElevatedAppDataBean per app, reuses
 * or creates the repository rows, then adds an ElevatedApplications event row.
 */
package com.me.smp.applicationcontrol.core;

import com.me.smp.applicationcontrol.core.constants.ReplaceAppCtrlJSONKeys;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.smp.applicationcontrol.api.v1.model.DiscoveryAndRemediationBean;
import com.me.smp.applicationcontrol.api.v1.model.ElevatedAppDataBean;
import com.me.smp.applicationcontrol.api.v1.service.DiscoveryAndRemediationService;
import com.me.smp.applicationcontrol.core.util.AppCtrlAgentDataUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlEventReportUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlReqDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlScanUtil;
import com.me.smp.applicationcontrol.core.util.DiscoveryAndRemediationDBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless dispatcher for agent queue data; every method works only from its parameters and the
 * database, so the single shared instance carries nothing between calls.
 */
public class AppCtrlAgentDataHandler
{
    private static final Logger appCtrlQueueLogger = Logger.getLogger("AppCtrlQueueLogger");
    private static final Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    /**
     * Passed to SyMLogger with each method's name so log lines can be traced back to this class.
     */
    private static final String sourceClass = AppCtrlAgentDataHandler.class.getName();

    private static AppCtrlAgentDataHandler appCtrlAgentDataHandler = null;

    /**
     * Lazily creates the shared instance on the first call and returns that same object on every
     * later call; the check and the assignment are not synchronized.
     */
    public static AppCtrlAgentDataHandler getInstance()
    {
        if (appCtrlAgentDataHandler == null)
        {
            appCtrlAgentDataHandler = new AppCtrlAgentDataHandler();
        }

        return appCtrlAgentDataHandler;
    }

    /**
     * Handles the running-process scan: the queue type picks both the key-replacement step and
     * which array holds the process list, then the rows go to updateMasterAppData and the scan
     * status is set.
     */
    public void processResourceScanData(final DCQueueData qData)
    {
        final String sourceMethod = "processResourceScanData";
        appCtrlQueueLogger.log(Level.INFO, "Going to process app ctrl resource data");

        // Starts at -1 so that a failure before "RI" is read still records the failed status,
        // against resource -1.
        Long resourceID = -1L;
        // Platform 1 is the default; only the 571 queue type switches it to 2 below.
        Integer platformType = 1;
        try
        {
            final String strqData = (String) qData.queueData;
            SyMLogger.debug(appCtrlLogger, AppCtrlAgentDataHandler.sourceClass, sourceMethod, "App Ctrl Details load : \n" + strqData);
            JSONObject jsonObject = new JSONObject(strqData);
            final int actionType = qData.queueDataType;

            // Only queue type 550 runs key replacement; after this step every lookup reads the
            // replaced object, so keys such as "RI" and "ARP" must exist in that form.
            if (actionType == 550)
            {
                appCtrlQueueLogger.log(Level.INFO, "RunningProcess - Going to process handleAgentScanJsonParams method to replace param keys to short version - "+System.currentTimeMillis());
                jsonObject = handleAgentScanJsonParams(jsonObject);
                appCtrlQueueLogger.log(Level.INFO, "RunningProcess -Completed processing handleAgentScanJsonParams method to replace param keys to short version - "+System.currentTimeMillis());
            }
            JSONArray agentDataArr;
            // For 571 the list is read from "AMRP", otherwise from "ARP"; a missing key yields an
            // empty array instead of an exception. Example: type 550 with a replaced payload reads
            // "ARP" with platform 1.
            if (actionType == 571)
            {
                platformType = 2;
                agentDataArr = jsonObject.has("AMRP") ? jsonObject.getJSONArray("AMRP") : new JSONArray();
            }
            else
            {
                agentDataArr = jsonObject.has("ARP") ? jsonObject.getJSONArray("ARP") : new JSONArray();
            }

            // Customer is resolved before "RI" is parsed; in an MSP setup a null customer id comes
            // back unchanged as null and is passed on to the database utility.
            final Long customerID = this.isCustomerAvailable(qData.customerID);
            // Read through toString so the id parses whether the agent sent it as a number or as a
            // string; a missing "RI" throws and lands in the failure branch.
            resourceID = Long.parseLong(jsonObject.get("RI").toString());

            // An empty list skips the database update but still reaches the completed status
            // below, so an agent with no running processes reports a successful scan.
            if (agentDataArr.length() != 0)
            {
                AppCtrlDBUtil.getInstance().updateMasterAppData(agentDataArr, resourceID, customerID, platformType);
            }

            SyMLogger.info(appCtrlLogger, AppCtrlAgentDataHandler.sourceClass, sourceMethod, "App Ctrl detail processing completed.");
            // Status 228 with the completed-message key; it is only reached when parsing and the
            // master-data update both finished without an exception.
            AppCtrlScanUtil.getInstance().updateClientScanStatus(resourceID, 228, "dc.patch.util.Scanning_completedsuccessfully", null, 0, System.currentTimeMillis());
        }
        catch (final Exception ex)
        {
            SyMLogger.error(appCtrlLogger, AppCtrlAgentDataHandler.sourceClass, sourceMethod, "Error while processing App Ctrl details", ex);
            // Any exception, including JSON parse errors, becomes status 226 with the
            // failure-message key; resourceID is -1 if the error came before "RI" was parsed.
            AppCtrlScanUtil.getInstance().updateClientScanStatus(resourceID, 226, "dc.patch.util.Scanning_failedPlease_Contact_Support_with", null, 0, System.currentTimeMillis());
        }
    }

    /**
     * Same flow as processResourceScanData but for the installed-apps scan: 559 triggers key
     * replacement, 573 selects platform 2 and the "AMIA" array, any other type reads "AIA".
     */
    public void processInstalledAppsScanData(final DCQueueData qData)
    {
        final String sourceMethod = "processInstalledAppsScanData";
        appCtrlQueueLogger.log(Level.INFO, "Going to process app ctrl installed apps data");

        // Stays -1 until "RI" is parsed, so an early failure is reported against -1.
        Long resourceID = -1L;
        Integer platformType = 1;
        
        try {
            final String strqData = (String) qData.queueData;
            SyMLogger.debug(appCtrlLogger, AppCtrlAgentDataHandler.sourceClass, sourceMethod, "App Ctrl Details load : \n" + strqData);
            JSONObject jsonObject = new JSONObject(strqData);
            JSONArray agentDataArr = null;
            final int actionType = qData.queueDataType;
            if (actionType == 559) {
            	appCtrlQueueLogger.log(Level.INFO, "Installed Scan - Going to process handleAgentScanJsonParams method to replace param keys to short version - "+System.currentTimeMillis());
            	jsonObject = handleAgentScanJsonParams(jsonObject);
            	appCtrlQueueLogger.log(Level.INFO, "Installed Scan -Completed processing handleAgentScanJsonParams method to replace param keys to short version - "+System.currentTimeMillis());
            }
            // Checked after the replacement step, so a 559 payload always takes the "AIA" branch
            // with platform 1.
            if (actionType == 573) {
            	platformType = 2;
                agentDataArr = (jsonObject.has("AMIA")) ? jsonObject.getJSONArray("AMIA") : new JSONArray();
            } 
            else {
            	agentDataArr = (jsonObject.has("AIA")) ? jsonObject.getJSONArray("AIA") : new JSONArray();
            }
            
            final Long customerID = this.isCustomerAvailable(qData.customerID);
            resourceID = Long.parseLong(jsonObject.get("RI").toString());
            // An empty installed-apps array skips updateMasterAppData but still marks the scan
            // completed.
            if (agentDataArr.length() != 0)
            {
                AppCtrlDBUtil.getInstance().updateMasterAppData(agentDataArr, resourceID, customerID, platformType);
            }
            SyMLogger.info(appCtrlLogger, AppCtrlAgentDataHandler.sourceClass, sourceMethod, "App Ctrl detail processing completed.");
            AppCtrlScanUtil.getInstance().updateClientScanStatus(resourceID, 228, "dc.patch.util.Scanning_completedsuccessfully", null, 0, System.currentTimeMillis());
        } catch (final Exception ex) {
            SyMLogger.error(appCtrlLogger, AppCtrlAgentDataHandler.sourceClass, sourceMethod, "Error while processing App Ctrl details", ex);
            // Failures of any kind, parse or database, end in status 226; nothing is rethrown to
            // the queue.
            AppCtrlScanUtil.getInstance().updateClientScanStatus(resourceID, 226, "dc.patch.util.Scanning_failedPlease_Contact_Support_with", null, 0, System.currentTimeMillis());
        }
    }
    /**
     * Handles event-scan payloads: 560 triggers key replacement, 575 selects platform 2 and
     * "AMER", others read "AER", and the array goes to populateEventData.
     */
    public void processEventScanData(final DCQueueData qData)
    {
        final String sourceMethod = "processEventScanData";
        appCtrlQueueLogger.log(Level.INFO, "Going to process app ctrl event scan data");

        // Kept at -1 until "RI" is read so the failure branch always has a value to pass.
        Long resourceID = -1L;
        Integer platformType = 1;
        try
        {
            final String strqData = (String) qData.queueData;
            SyMLogger.debug(appCtrlLogger, AppCtrlAgentDataHandler.sourceClass, sourceMethod, "App Ctrl Details load : \n" + strqData);
            JSONObject jsonObject = new JSONObject(strqData);
            final int actionType = qData.queueDataType;
            if (actionType == 560)
            {
                appCtrlQueueLogger.log(Level.INFO, "Event Scan - Going to process handleAgentScanJsonParams method to replace param keys to short version - "+System.currentTimeMillis());
                jsonObject = handleAgentScanJsonParams(jsonObject);
                appCtrlQueueLogger.log(Level.INFO, "Event Scan - Completed processing handleAgentScanJsonParams method to replace param keys to short version - "+System.currentTimeMillis());
            }
            JSONArray agentDataArr;
            if (actionType == 575)
            {
                platformType = 2;
                agentDataArr = jsonObject.has("AMER") ? jsonObject.getJSONArray("AMER") : new JSONArray();
            }
            else
            {
                agentDataArr = (jsonObject.has("AER")) ? jsonObject.getJSONArray("AER") : new JSONArray();
            }
            final Long customerID = this.isCustomerAvailable(qData.customerID);
            resourceID =  Long.parseLong(jsonObject.get("RI").toString());

            // Unlike the two scan handlers, this call runs even when the event array is empty,
            // leaving the empty case to populateEventData.
            AppCtrlEventReportUtil.getInstance().populateEventData(agentDataArr, resourceID, customerID, platformType);
            SyMLogger.info(appCtrlLogger, AppCtrlAgentDataHandler.sourceClass, sourceMethod, "App Ctrl detail processing completed.");
            AppCtrlScanUtil.getInstance().updateClientScanStatus(resourceID, 228, "dc.patch.util.Scanning_completedsuccessfully", null, 0, System.currentTimeMillis());
        }
        catch (final Exception ex)
        {
            SyMLogger.error(appCtrlLogger, AppCtrlAgentDataHandler.sourceClass, sourceMethod, "Error while processing App Ctrl details", ex);
            // A parse or event-population failure sets status 226 and does not propagate.
            AppCtrlScanUtil.getInstance().updateClientScanStatus(resourceID, 226, "dc.patch.util.Scanning_failedPlease_Contact_Support_with", null, 0, System.currentTimeMillis());
        }
    }

    /**
     * Builds a new object from agent keys in lower snake case, copying only the keys that are
     * present under camel-case names. Example: {"file_name":"a.exe","sha256_hash":"h"} becomes
     * {"fileName":"a.exe","sha256Hash":"h"}. "parent_hash" and "full_path" keep their names, and
     * when "need_privilege" is present the value under "is_elevated" is copied.
     */
    private JSONObject modifyAgentJSONKeysToProcess(JSONObject jsonObject) throws Exception{
        JSONObject resultObj=new JSONObject();
        // The upper-case constants are lower-cased at run time, so the key actually looked up is,
        // for example, "file_name".
        if(jsonObject.has("FILE_NAME".toLowerCase())){
            resultObj.put("fileName",jsonObject.get("FILE_NAME".toLowerCase()));
        }
        if(jsonObject.has("FILE_VERSION".toLowerCase())){
            resultObj.put("fileVersion",jsonObject.get("FILE_VERSION".toLowerCase()));
        }
        if(jsonObject.has("COMPANY_NAME".toLowerCase())){
            resultObj.put("companyName",jsonObject.get("COMPANY_NAME".toLowerCase()));
        }
        if(jsonObject.has("FILE_DESCRIPTION".toLowerCase())){
            resultObj.put("description",jsonObject.get("FILE_DESCRIPTION".toLowerCase()));
        }
        if(jsonObject.has("PRODUCT_NAME".toLowerCase())){
            resultObj.put("productName",jsonObject.get("PRODUCT_NAME".toLowerCase()));
        }
        if(jsonObject.has("PRODUCT_VERSION".toLowerCase())){
            resultObj.put("productVersion",jsonObject.get("PRODUCT_VERSION".toLowerCase()));
        }
        if(jsonObject.has("SHA256_HASH".toLowerCase())){
            resultObj.put("sha256Hash",jsonObject.get("SHA256_HASH".toLowerCase()));
        }
        if(jsonObject.has("parent_hash")){
            resultObj.put("parent_hash",jsonObject.get("parent_hash"));
        }
        if(jsonObject.has("VENDOR_NAME".toLowerCase())){
            resultObj.put("vendorName",jsonObject.get("VENDOR_NAME".toLowerCase()));
        }
        if(jsonObject.has("IS_VERIFIED".toLowerCase())){
            resultObj.put("isVerified",jsonObject.get("IS_VERIFIED".toLowerCase()));
        }
        if(jsonObject.has("need_privilege")){
            resultObj.put("is_elevated",jsonObject.get("is_elevated"));
        }
        if(jsonObject.has("full_path")){
            resultObj.put("full_path",jsonObject.get("full_path"));
        }        
       return resultObj;
    }

    /**
     * Passes the whole driver-status JSON to addOrUpdateDriverInstallationStatus; only errors from
     * that call are caught here.
     */
    public void processDriverInstallationStatusData(final DCQueueData qData)
    {
        final String sourceMethod = "processDriverInstallationStatusData";
        SyMLogger.info(appCtrlLogger, AppCtrlAgentDataHandler.sourceClass, sourceMethod, "Going to process App Ctrl Driver Installation Status Data.");
        final String strqData = (String) qData.queueData;
        // Parsing sits outside the try, so a malformed payload throws an unchecked JSON exception
        // out of this method to the queue caller.
        final JSONObject driverStatusJO = new JSONObject(strqData);
        if (driverStatusJO != null)
        {
            try
            {
                AppCtrlPolicyDBUtil.getInstance().addOrUpdateDriverInstallationStatus(driverStatusJO);
            }
            catch (final Exception e)
            {
                SyMLogger.error(appCtrlLogger, AppCtrlAgentDataHandler.sourceClass, sourceMethod, "Error while processing App Ctrl Driver Installation status details", e);
            }
        }
    }

    /**
     * Replaces a resource's reported policy statuses: existing AppGroup and
     * DiscoveryAndRemediation policy links for the resource are deleted, then the new list is
     * stored with status 6 and the success message key.
     */
    public void processPolicyStatusData(final DCQueueData qData) throws Exception
    {
        final String sourceMethod = "processPolicyStatusData";
        SyMLogger.info(appCtrlLogger, AppCtrlAgentDataHandler.sourceClass, sourceMethod, "Going to process App Ctrl Policy Status Data.");
        JSONObject policyListJO = null;
        JSONArray policyArray = null;

        final String strqData = (String) qData.queueData;
        final Long customerID = this.isCustomerAvailable(qData.customerID);
        policyListJO = new JSONObject(strqData);
        // A missing "policies" key becomes an empty array, so the method still runs the delete and
        // stores an empty list.
        policyArray = (policyListJO.has("policies")) ? policyListJO.getJSONArray("policies") : new JSONArray();
        // getLong throws if "resource_id" is absent; because that happens before any try block,
        // the exception leaves this method through its throws clause.
        final Long resourceID = policyListJO.getLong("resource_id");
        if (policyArray != null)
        {
            // The delete has to run before the add so the stored statuses are only the ones in
            // this payload; its own failures are logged inside deleteExistingResourcePolicies and
            // do not stop the add.
            this.deleteExistingResourcePolicies(resourceID, customerID);

            try
            {
                AppCtrlPolicyDBUtil.getInstance().addAgentPolicyStatus(resourceID, policyArray, 6, "smp.appctrl.policystatus.success");
            }
            catch (final Exception e)
            {
                // Errors while adding statuses are only logged, so the earlier delete is not
                // undone.
                appCtrlLogger.log(java.util.logging.Level.WARNING, "Exception while updating policy status in  AppCtrlAgentDataHandler:processPolicyStatusData :: ", e);
            }
        }
    }
    
    /**
     * Applies one agent's discovery-and-remediation result: on "success" the resource's user
     * entries are removed and it is either dropped from the remediation group or given an admin
     * mapping, then its status is set to 2. Any other status sets 3.
     */
    public void processDiscoveryAndRemediationStatus(final DCQueueData qData) throws Exception
    {
        final String sourceMethod="processDiscoveryAndRemediationStatus";
        SyMLogger.info(appCtrlLogger, AppCtrlAgentDataHandler.sourceClass, sourceMethod, "Going to process App Ctrl Discovery And Remediation Status Data");
        String queueData = (String) qData.queueData;
        JSONObject discoveryAndRemediationObj = new JSONObject(queueData);
        final Long customerID = isCustomerAvailable(qData.customerID);
        // getString throws when "STATUS" is missing, and since nothing here is caught the
        // exception reaches the caller.
        String status = discoveryAndRemediationObj.getString("STATUS");
        DiscoveryAndRemediationBean discoveryAndRemediationBean = DiscoveryAndRemediationService.getInstance().getDiscoveryAndRemediationData(customerID);
        // Wrapped in a one-element array because the service and DB utility methods take resource
        // id arrays.
        Long[] resourceIds = new Long[]{discoveryAndRemediationObj.getLong("RESOURCE_ID")};
        // Compared case-insensitively, so "SUCCESS" and "Success" follow the same branch.
        if(status.equalsIgnoreCase("success")){
            DiscoveryAndRemediationDBUtil.getInstance().removeUserForResource(resourceIds, customerID);
            // The customer's discovery-and-remediation setting decides the path: type 2 removes
            // the resource from the group, any other type ensures the admin-to-computer mapping
            // row exists.
            if(discoveryAndRemediationBean.getType().equals(2)){
                DiscoveryAndRemediationService.getInstance().removeMemberFromDiscoveryAndRemediationCG(customerID, resourceIds);
            } else{
            	// Looks up the mapping row for this resource and customer so that
            	// addACPAdminComputer is only called when none exists, which avoids adding the
            	// same mapping twice.
            	Criteria criteria=new Criteria(Column.getColumn("ACPAdminUserComputerMappingRel", "RESOURCE_ID"), (java.lang.Object) resourceIds[0], 0);
            	criteria=criteria.and(Column.getColumn("ACPAdminUserComputerMappingRel", "CUSTOMER_ID"), (java.lang.Object) customerID, 0);
            	DataObject dataObject=DataAccess.get("ACPAdminUserComputerMappingRel", criteria);
                if(dataObject.isEmpty()){
                    DiscoveryAndRemediationDBUtil.getInstance().addACPAdminComputer(customerID, resourceIds[0]);
                }
            }
            // Runs after the mapping or group change so the status only moves to 2 once the
            // success work has been done.
            DiscoveryAndRemediationService.getInstance().changeResourceStatus(customerID, resourceIds, 2, true);
        } else{
            DiscoveryAndRemediationService.getInstance().changeResourceStatus(customerID, resourceIds, 3, true);
        }
    }
    /**
     * Stores admin accounts the agent found on a machine: the "AU" array is passed with the
     * resource and customer ids to addScannedAdminAccountDataFromAgent.
     */
    public void processDiscoveryAndRemediationData(final DCQueueData qData) throws Exception
    {
        final String sourceMethod = "processDiscoveryAndRemediationData";
        SyMLogger.info(appCtrlLogger, AppCtrlAgentDataHandler.sourceClass, sourceMethod, "Going to process App Ctrl Discovery And Remediation Data");

        final String queueDataStr = (String) qData.queueData;
        JSONObject adminAccountObj=  new JSONObject(queueDataStr);
        Long customerID = isCustomerAvailable(qData.customerID);
        final int actionType = qData.queueDataType;
        // Queue type 557 replaces the keys first; the "RI" and "AU" lookups below depend on the
        // replaced form.
        if (actionType == 557)
        {
            appCtrlQueueLogger.log(Level.INFO, "Discovery and Remediation Data - Going to process handleAgentScanJsonParams method to replace param keys to short version - "+System.currentTimeMillis());
            adminAccountObj = handleAgentScanJsonParams(adminAccountObj);
            appCtrlQueueLogger.log(Level.INFO, "Discovery and Remediation Data -Completed processing handleAgentScanJsonParams method to replace param keys to short version - "+System.currentTimeMillis());
        }
        // A missing "RI" or a non-numeric value throws before the guard below and leaves the
        // method, because this part is outside any try.
        final Long resourceId = Long.parseLong(adminAccountObj.get("RI").toString());
        // Returns quietly when the resource id is -1 or the payload has no "AU" key; an empty "AU"
        // array passes this check but skips the insert below.
        if(resourceId==null || resourceId==(-1) || !adminAccountObj.has("AU")){
        	appCtrlLogger.log(Level.WARNING,"Discovery remediation data is null or resource id is null");
        	return;
        }
        JSONArray jsonArray = adminAccountObj.getJSONArray("AU");
        if(jsonArray.length()>0){
            try {
                // Only insertion errors are caught and logged here; the method then returns
                // normally.
                DiscoveryAndRemediationDBUtil.getInstance().addScannedAdminAccountDataFromAgent(jsonArray,resourceId,customerID);
            } catch (Exception ex){
                appCtrlLogger.log(Level.SEVERE,"Exception while adding Discovery and remediation data in AppCtrlAgentDataHandler:processDiscoveryAndRemediationData :: ", ex);
            }
        }
    }

    /**
     * Stores store-app entries from the agent's "ASA" array; unlike the scan handlers, this method
     * never updates the client scan status.
     */
    public void processStoreAppScanData(final DCQueueData qData)
    {
        final String sourceMethod = "processStoreAppScanData";
        appCtrlQueueLogger.log(Level.INFO, "Going to process app ctrl StoreApp data");
        Long resourceId = -1L;
        Long customerId = -1L;
        try
        {
            final String strqdata = (String) qData.queueData;
            JSONObject jsonObject = new JSONObject(strqdata);

            final int actionType = qData.queueDataType;

            // Queue type 556 replaces the keys before "RI" and "ASA" are read.
            if (actionType == 556)
            {
                appCtrlQueueLogger.log(Level.INFO, "StoreApp Scan - Going to process handleAgentScanJsonParams method to replace param keys to short version - "+System.currentTimeMillis());
                jsonObject = handleAgentScanJsonParams(jsonObject);
                appCtrlQueueLogger.log(Level.INFO, "StoreApp Scan -Completed processing handleAgentScanJsonParams method to replace param keys to short version - "+System.currentTimeMillis());
            }
            resourceId = Long.parseLong(jsonObject.get("RI").toString());
            customerId = this.isCustomerAvailable(qData.customerID);
            // Missing "ASA" or an empty array means no database call at all.
            if(jsonObject.has("ASA")){
                JSONArray storeAppRepoArr = jsonObject.getJSONArray("ASA");
                if(storeAppRepoArr.length()!=0){
                    AppCtrlAgentDataUtil.addOrUpdateStoreAppData(storeAppRepoArr,resourceId,customerId);
                }
            }
        }
        catch (final Exception ex)
        {
            // All failures, including a missing "RI", are only logged.
            SyMLogger.error(appCtrlLogger, AppCtrlAgentDataHandler.sourceClass, sourceMethod, "Error while processing App Ctrl StoreApp details", ex);

        }
    }
    
    /**
     * Returns the given customer id unchanged when it is non-null; for null it returns the default
     * customer outside MSP setups and null inside them, which callers then pass on as-is.
     */
    private Long isCustomerAvailable(Long customerId)
    {
        if (customerId == null)
        {
            final CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
            if (!customerInfoUtil.isMSP())
            {
                customerId = customerInfoUtil.getDefaultCustomer();
                appCtrlLogger.log(Level.INFO, "Default customer Id is : " + customerId);
            }
            else
            {
                appCtrlLogger.log(Level.INFO, "This is DC MSP installation. Hence Customer ID is not added to the file name!!!");
            }
        }

        return customerId;
    }

   

    /**
     * Deletes ResourcePolicy rows for one resource whose policy belongs to the customer and whose
     * POLICY_TYPE is one of the two names listed below. The Resource and PolicyToCustomerRel
     * customer columns must both equal customerId.
     */
    private void deleteExistingResourcePolicies(final Long resourceID, Long customerId)
    {
        try
        {
            // Holds the policy types this delete may touch; policies of other types on the
            // resource are kept.
            final ArrayList policyList = new ArrayList();
            policyList.add("AppGroup");
            policyList.add("DiscoveryAndRemediation");
            appCtrlLogger.info(AppCtrlAgentDataHandler.sourceClass + " : deleteExistingResourcePolicies:: invoked");
            Criteria criteria = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, 0));
            // The type column is compared with the whole two-element array rather than a single
            // value, so one query covers both types.
            criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), policyList.toArray(), 8));
            final DeleteQuery deleteQuery = (DeleteQuery)new DeleteQueryImpl("ResourcePolicy");
            // The three joins on POLICY_ID and RESOURCE_ID bring in the tables that the customer
            // and type criteria refer to; without them the criteria could not be applied to a
            // delete on ResourcePolicy.
            deleteQuery.addJoin(new Join("ResourcePolicy", "PolicyToCustomerRel", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
            deleteQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
            deleteQuery.addJoin(new Join("ResourcePolicy", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
        }
        catch (final Exception ex)
        {
            // Failures are swallowed here, so processPolicyStatusData goes on to add statuses even
            // if the old rows were not removed.
            appCtrlLogger.log(java.util.logging.Level.SEVERE, AppCtrlAgentDataHandler.sourceClass + " : deleteExistingResourcePolicies:: Exception : ", ex);
        }
    }
    
    /**
     * Handles app access requests: nothing is stored unless a policy is associated with the
     * resource. For each entry in "ARA" the embedded app details are saved first and swapped for
     * an id, the request is validated against that id, and only valid requests are persisted.
     */
    public void processRequestAccessData(DCQueueData qData)
    {
        appCtrlQueueLogger.log(Level.INFO,"Process Started for AppCtrl Request Data");
        String requestData = (String) qData.queueData;
        // Resolved before the try, so it is available to every request in the loop.
        Long customerID = isCustomerAvailable(qData.customerID);
        try
        {
            JSONObject jsonObject = new JSONObject(requestData);
            final int actionType = qData.queueDataType;

            // Queue type 561 replaces keys before "RI" and "ARA" are read.
            if (actionType == 561)
            {
                appCtrlQueueLogger.log(Level.INFO, "Request Data - Going to process handleAgentScanJsonParams method to replace param keys to short version - "+System.currentTimeMillis());
                jsonObject = handleAgentScanJsonParams(jsonObject);
                appCtrlQueueLogger.log(Level.INFO, "Request Data -Completed processing handleAgentScanJsonParams method to replace param keys to short version - "+System.currentTimeMillis());
            }
            Long resourceID = jsonObject.getLong("RI");
            Boolean isRequestValid = false;
            // Requests from a resource with no associated policy are dropped before any app data
            // is stored.
            if(!AppCtrlPolicyDBUtil.getInstance().isPolicyAssociatedForResource(resourceID,true)){
                appCtrlQueueLogger.log(Level.INFO,"Policy not associated for resource id : {0}.So cannot process the app request.",resourceID);
                return;
            }
            // getJSONArray throws when "ARA" is absent, which ends in the catch below without
            // processing anything.
            JSONArray requestAppArray = jsonObject.getJSONArray("ARA");
            if(requestAppArray != null){
                appCtrlQueueLogger.log(Level.INFO,"Going to process the app request for resource id : {0}",resourceID);
                // One failing entry throws out of the loop to the catch below, so the entries
                // after it in the same payload are not processed.
                for(int itr=0; itr<requestAppArray.length(); itr++){
                    // Reset for each entry so a previous entry's validity never carries over.
                    isRequestValid = false;
                    JSONObject appJson = requestAppArray.getJSONObject(itr);
                    // Must come before the key checks: it replaces "ED" with
                    // "HASH_EXE_PROD_VENDOR_ID" or "ASA" with "STOREAPP_ID", and the checks below
                    // look for those ids.
                    persistIndividualRequestDataToID(customerID, appJson, resourceID);
                    // Validation type 10 goes with an executable id and 9 with a store-app id,
                    // matching the "RMT" value written by persistIndividualRequestDataToID. If
                    // neither id was added, for example because saving returned -1, the entry
                    // stays invalid and is skipped.
                    if(appJson.has("HASH_EXE_PROD_VENDOR_ID")){
                        // The cast works because the id was put into the object as a long by
                        // persistIndividualRequestDataToID, so get returns a Long.
                        isRequestValid = AppCtrlReqDBUtil.getInstance().validateAppRequest(10,(Long) appJson.get("HASH_EXE_PROD_VENDOR_ID"), resourceID);
                        appCtrlQueueLogger.log(Level.INFO,"HASH_EXE_PROD_VENDOR_ID : {0}, isRequestValid : {1}",new Object[]{appJson.get("HASH_EXE_PROD_VENDOR_ID"),isRequestValid});
                    }else if (appJson.has("STOREAPP_ID")){
                        isRequestValid = AppCtrlReqDBUtil.getInstance().validateAppRequest(9,(Long) appJson.get("STOREAPP_ID"), resourceID);
                        appCtrlQueueLogger.log(Level.INFO,"STOREAPP_ID : {0}, isRequestValid : {1}",new Object[]{appJson.get("STOREAPP_ID"),isRequestValid});
                    }
                    if(isRequestValid){
                        AppCtrlReqDBUtil.getInstance().persistRequestData(customerID, appJson,resourceID);
                    }
                 }
            }
        }
        catch(Exception e){
            appCtrlQueueLogger.log(Level.SEVERE,"Exception while processing Request Data :: ",e);

        }
    }
    /**
     * Rewrites a single request in place: "ED" details are saved through
     * populateIndividualScanData and replaced by "HASH_EXE_PROD_VENDOR_ID" with "RMT" 10, while
     * "ASA" details are saved through addUpdateIndividualStoreAppData and replaced by
     * "STOREAPP_ID" with "RMT" 9.
     */
    private void persistIndividualRequestDataToID(Long customerID, JSONObject requestObject, Long resourceID) throws Exception{
        // In org.json a JSON null value equals null, so this check skips an "ED" that was sent as
        // null as well as one that is missing; "ED" wins when both keys are present.
        if(requestObject.has("ED") && !(requestObject.get("ED").equals(null))){
            JSONObject exeDetailsObj = requestObject.getJSONObject("ED");
            long hashExeProdRelID = AppCtrlAgentDataUtil.populateIndividualScanData(exeDetailsObj,resourceID,customerID);
            // A -1 result leaves the request without an id, so the caller finds neither id key and
            // does not persist it.
            if (hashExeProdRelID == -1){
                appCtrlQueueLogger.log(Level.WARNING,"HASH_EXE_PROD_VENDOR_ID is null ");
                return;
            }
            requestObject.remove("ED");
            requestObject.put("HASH_EXE_PROD_VENDOR_ID",hashExeProdRelID);
            requestObject.put("RMT",10);
        }else if(requestObject.has("ASA") && !(requestObject.get("ASA").equals(null))){
            JSONObject storeAppDetails = requestObject.getJSONObject("ASA");
            Long storeAppId = AppCtrlAgentDataUtil.addUpdateIndividualStoreAppData(storeAppDetails, resourceID,customerID);
            // Both null and -1 mean the store app could not be saved; the request is left
            // unchanged and so fails validation in the caller.
            if (storeAppId == null || storeAppId == -1){
                appCtrlQueueLogger.log(Level.WARNING,"STOREAPP_ID is null");
                return;
            }
            requestObject.remove("ASA");
            requestObject.put("STOREAPP_ID",storeAppId);
            requestObject.put("RMT",9);
        }
    }
    /**
     * Records elevation events: user ids from "USERS" are first mapped to Resource ids, then each
     * "ELEVATEDAPPS" entry is turned into a bean and persisted.
     */
    public void processAppCtrlElevatedAppData(DCQueueData qData){
        appCtrlQueueLogger.log(Level.INFO,"Process Started for AppCtrl Elevated App Data");
        String requestData = (String) qData.queueData;
        Long customerID = isCustomerAvailable(qData.customerID);
        try{
            JSONObject jsonObject = new JSONObject(requestData);
            // Upper-cases the key, so the value is read from "RESOURCE_ID".
            Long resourceID = jsonObject.getLong("resource_id".toUpperCase());
            // Must run before the conversion, which looks up each app's "UID" in this map to set
            // the elevating user.
            HashMap userMap = fetchUserResourceID(jsonObject,customerID);
            convertElevatedDataJsonToBean(jsonObject, resourceID, userMap, customerID);
        }
        catch(Exception e){
            // Any exception from the user lookup or from an individual app is logged here and ends
            // processing of this payload.
            appCtrlQueueLogger.log(Level.SEVERE,"Exception while processing Elevated App Data :: ",e);

        }

    }

    /**
     * Fills one ElevatedAppDataBean per "ELEVATEDAPPS" entry from short keys and persists it right
     * away. Missing identity fields (vendor, product, hash, file, company) become "unknown-acp",
     * missing certificate and version strings become "", and owner, path and parent name stay
     * null.
     */
    private void convertElevatedDataJsonToBean(JSONObject jsonObject, Long resourceID, HashMap<Long,Long> userMap, Long customerID) throws DataAccessException{
        ElevatedAppDataBean elevatedAppDataBean = null;
        appCtrlQueueLogger.log(Level.INFO,"invoked :: convertElevatedDataJsonToBean");
        try{
            JSONArray elevatedDataArray = jsonObject.getJSONArray("ELEVATEDAPPS");
            // Each element is cast to JSONObject, so an entry that is not an object throws and
            // stops the remaining apps.
            for(Object object:elevatedDataArray){
                JSONObject elevatedObj = (JSONObject) object;
                elevatedAppDataBean = new ElevatedAppDataBean();
                // "UID" is required; getLong throws when it is missing.
                Long agentUserID = elevatedObj.getLong("UID");

                elevatedAppDataBean.setResourceID(resourceID);
                elevatedAppDataBean.setVendorName(elevatedObj.has("VN")?elevatedObj.getString("VN"):"unknown-acp");
                elevatedAppDataBean.setProductName(elevatedObj.has("PN")?elevatedObj.getString("PN"):"unknown-acp");
                elevatedAppDataBean.setSha256_Hash(elevatedObj.has("SH")?elevatedObj.getString("SH"):"unknown-acp");
                elevatedAppDataBean.setFileName(elevatedObj.has("FN")?elevatedObj.getString("FN"):"unknown-acp");
                elevatedAppDataBean.setCompanyName(elevatedObj.has("CN")?elevatedObj.getString("CN"):"unknown-acp");
                // Empty strings rather than null for the certificate fields let updateCertData
                // call isEmpty on them without a null check; an absent "SN" makes the certificate
                // lookup search for an empty serial number.
                elevatedAppDataBean.setSerialNumber(elevatedObj.has("SN")?elevatedObj.getString("SN"):"");
                elevatedAppDataBean.setProductVersion(elevatedObj.has("PV")?elevatedObj.getString("PV"):"");
                elevatedAppDataBean.setFileVersion(elevatedObj.has("FV")?elevatedObj.getString("FV"):"");
                elevatedAppDataBean.setFileDescription(elevatedObj.has("FD")?elevatedObj.getString("FD"):"");
                elevatedAppDataBean.setFileOwner(elevatedObj.has("FO")?elevatedObj.getString("FO"):null);
                elevatedAppDataBean.setFilePath(elevatedObj.has("FP")?elevatedObj.getString("FP"):null);
                // With no "TIME" the event is stamped with the server's current time.
                elevatedAppDataBean.setRequestedTime(elevatedObj.has("TIME")?elevatedObj.getLong("TIME"):System.currentTimeMillis());
                elevatedAppDataBean.setCounterSerialNumber(elevatedObj.has("CSN")?elevatedObj.getString("CSN"):"");
                elevatedAppDataBean.setCounterIssuerCommonName(elevatedObj.has("CICN")?elevatedObj.getString("CICN"):"");
                elevatedAppDataBean.setCounterSubjectCommonName(elevatedObj.has("CSCN")?elevatedObj.getString("CSCN"):"");
                elevatedAppDataBean.setIssuerCommonName(elevatedObj.has("ICN")?elevatedObj.getString("ICN"):"");
                // Parsed from the value's string form so both 1 and "1" give 1; absent means 0.
                elevatedAppDataBean.setIsVerified(elevatedObj.has("IV")?Integer.parseInt(elevatedObj.get("IV").toString()):0);
                elevatedAppDataBean.setParentExeName(elevatedObj.has("PEN")?elevatedObj.getString("PEN"):null);
                elevatedAppDataBean.setSubjectCommonName(elevatedObj.has("SCN")?elevatedObj.getString("SCN"):"");
                // Users the lookup could not match leave the user id unset, so the event row is
                // written with no elevating user.
                if(userMap.containsKey(agentUserID)){
                    elevatedAppDataBean.setUserID(userMap.get(agentUserID));
                }
                // "REASON" must be present, since getString throws otherwise; an empty reason
                // leaves the bean's reason unset instead of storing "".
                String reason = elevatedObj.getString("REASON");
                if(!reason.isEmpty()){
                    elevatedAppDataBean.setRequestedReason(elevatedObj.getString("REASON"));
                }
                persistElevatedAppDataEvent(elevatedAppDataBean, customerID);
            }
        }
        catch (Exception e){
            appCtrlQueueLogger.log(Level.SEVERE,"Exception in convertElevatedDataJsonToBean :: ",e);
            // Rethrown so processAppCtrlElevatedAppData logs it and stops; apps already persisted
            // in this loop stay stored.
            throw e;
        }
    }

    /**
     * Maps each agent user id to a Resource id using a single query. Each user adds an (NAME =
     * "UN" AND DOMAIN_NETBIOS_NAME = domain) clause, the clauses are OR-ed and limited to the
     * customer, and each user's own clause then picks that user's row out of the combined result.
     */
    private HashMap fetchUserResourceID(JSONObject jsonObject, Long customerID) throws DataAccessException{
        appCtrlQueueLogger.log(Level.INFO,"invoked :: fetchUserResourceID");
        HashMap<Long,Long> userMap = new HashMap<>();
        HashMap map = null;
        Criteria criteria = null;
        HashMap<Long, Criteria> userCriteriaMap = new HashMap<>();
        Long agentUserID = null;
        Long resourceID=null;
        try{
            // toList turns nested JSON objects into maps, which is why each entry is cast to
            // HashMap and read with get.
            List<Object> userArray = jsonObject.getJSONArray("USERS").toList();
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            for(Object user:userArray){
                map = (HashMap)user;
                agentUserID = Long.parseLong(map.get("UID").toString());
                String userName = map.get("UN").toString();
                Integer domainUser = Integer.parseInt(map.get("DU").toString());
                // A "DU" of 0 uses the fixed domain "WORKGROUP" and ignores "DON"; any other value
                // requires "DON". Example: {UID:5, UN:"u1", DU:0} produces NAME = "u1" AND
                // DOMAIN_NETBIOS_NAME = "WORKGROUP".
                String domainName = domainUser==0?"WORKGROUP":map.get("DON").toString();

                Criteria userCriteria = new Criteria(Column.getColumn("Resource", "NAME"),userName,0).and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),domainName,0));
                criteria  = criteria!=null?criteria.or(userCriteria):userCriteria;
                // The clause is kept per user id so the same clause can later filter the combined
                // result; a repeated UID keeps only its last clause here.
                userCriteriaMap.put(agentUserID,userCriteria);
            }

            // With an empty "USERS" array no clause exists, so an empty map is returned without
            // querying.
            if (criteria == null) {
                return userMap;
            }
            Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),customerID,0);
            criteria  = criteria.and(customerCriteria);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            DataObject dataObject = DataAccess.get(selectQuery);
            for(Long userID: userCriteriaMap.keySet()) {
                if (dataObject != null && !dataObject.isEmpty()) {
                    // getValue applies this user's clause to the rows already fetched, so no extra
                    // query runs per user.
                    resourceID = (Long) dataObject.getValue("Resource", "RESOURCE_ID", userCriteriaMap.get(userID));
                }
                // Every requested user id becomes a key, even when no Resource row was found for
                // it.
                userMap.put(userID,resourceID);
            }
        }
        catch(Exception e){
            appCtrlQueueLogger.log(Level.SEVERE,"Exception in fetchUserResourceID :: ",e);
            throw e;
        }
        return userMap;
    }

    /**
     * Repository rows are only written when no matching resource-to-executable mapping exists; on
     * a match, checkIfAppDataExists has already put the mapping id on the bean for
     * persistElevatedAppDataEvent.
     */
    private void checkAndUpdateAppDataInRepo(ElevatedAppDataBean elevatedAppDataBean, Long customerID) throws DataAccessException{
        appCtrlQueueLogger.log(Level.INFO,"invoked :: checkAndUpdateAppDataInRepo");
        try{
            if(checkIfAppDataExists(elevatedAppDataBean)) return;
            checkAndUpdateRepoAndRelData(elevatedAppDataBean,customerID);
        }
        catch(Exception e){
            appCtrlQueueLogger.log(Level.SEVERE,"Exception in checkAndUpdateAppDataInRepo :: ",e);
            throw e;
        }

    }

    /**
     * Looks for an existing mapping of this resource to the same hash, vendor, product and file
     * name on platform 1. The joins run from the hash table through the relation tables to the
     * executable, product and vendor tables; if found, the first mapping id is stored on the bean
     * and true is returned.
     */
    private Boolean checkIfAppDataExists(ElevatedAppDataBean elevatedAppDataBean) throws DataAccessException{
        appCtrlQueueLogger.log(Level.INFO,"invoked :: checkIfAppDataExists");
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPFileHashDetails"));

            selectQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", new String[] { "FILE_HASH_ID" }, new String[] { "FILE_HASH_ID" }, 2));
            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPResourceExecutableList", new String[] { "HASH_EXE_PROD_VENDOR_ID" }, new String[] { "HASH_EXE_PROD_VENDOR_ID" }, 2));

            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[] { "EXE_PRODUCT_VENDOR_ID" }, new String[] { "EXE_PRODUCT_VENDOR_ID" }, 2));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[] { "PRODUCT_VENDOR_ID" }, new String[] { "PRODUCT_VENDOR_ID" }, 2));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[] { "EXECUTABLE_ID" }, new String[] { "EXECUTABLE_ID" }, 2));
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 2));
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] { "VENDOR_ID" }, new String[] { "VENDOR_ID" }, 2));

            Criteria vendorCriteria,productCriteria,resourceCriteria,platformCriteria,fileCriteria;

            Criteria hashCriteria = new Criteria(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), elevatedAppDataBean.getSha256_Hash(), 0);
            vendorCriteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"),elevatedAppDataBean.getVendorName(),0);
            productCriteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), elevatedAppDataBean.getProductName(), 0);
            resourceCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), elevatedAppDataBean.getResourceID(), 0);
            fileCriteria =  new Criteria(Column.getColumn("ACPExecutableDetails","FILE_NAME"), elevatedAppDataBean.getFileName(), 0);
            platformCriteria = new Criteria(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"), Integer.valueOf(1), 0);

            // All six conditions must match, so the same hash under a different file name on this
            // resource counts as not existing and leads to new repository rows.
            Criteria criteria  = hashCriteria.and(vendorCriteria).and(productCriteria).and(resourceCriteria).and(fileCriteria).and(platformCriteria);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("ACPResourceExecutableList","RESOURCE_EXE_MAP_ID"));

            DataObject dataObject = DataAccess.get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()){
                elevatedAppDataBean.setResExeMapID((Long) dataObject.getFirstValue("ACPResourceExecutableList","RESOURCE_EXE_MAP_ID"));
                return true;
            }
        }
        catch(Exception e){
            appCtrlQueueLogger.log(Level.SEVERE,"Exception in checkIfAppDataExists :: ",e);
            throw e;
        }
        return false;

    }

    /**
     * Reuses or creates, in order, the vendor, product, executable and hash rows, then the
     * product-vendor, executable-product-vendor, hash-executable and resource-executable relation
     * rows, and finally the certificate row. All lookups merge into one DataObject, which is
     * written with a single DataAccess.update.
     */
    private void checkAndUpdateRepoAndRelData(ElevatedAppDataBean elevatedAppDataBean, Long customerID) throws DataAccessException{
        appCtrlQueueLogger.log(Level.INFO,"invoked :: checkAndUpdateRepoAndRelData");
        DataObject dataObject = new WritableDataObject();
        Criteria criteria = null;
        try{

            SelectQuery vendorQuery = new SelectQueryImpl(Table.getTable("ACPVendorDetails"));
            vendorQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
            criteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), elevatedAppDataBean.getVendorName(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"),Integer.valueOf(1),0));
            vendorQuery.setCriteria(criteria);
            // The vendor result becomes the working DataObject; each later query is merged into it
            // so that every new and existing row ends up in one object for the final update.
            dataObject = DataAccess.get(vendorQuery);
            Row vendorRow = dataObject.getRow("ACPVendorDetails");
            if (vendorRow == null)
            {
                vendorRow = new Row("ACPVendorDetails");
                vendorRow.set("VENDOR_NAME", elevatedAppDataBean.getVendorName());
                vendorRow.set("PLATFORM_ID", 1);
                dataObject.addRow(vendorRow);

            }else{
                // The bean ids are only set for rows that already existed; the relation steps
                // below read them to decide whether looking up an existing relation is worthwhile.
                elevatedAppDataBean.setVendorID((Long) vendorRow.get("VENDOR_ID"));
            }

            SelectQuery prodQuery = new SelectQueryImpl(Table.getTable("ACPProductDetails"));
            prodQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
            criteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), elevatedAppDataBean.getProductName(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PLATFORM_ID"), Integer.valueOf(1), 0));
            prodQuery.setCriteria(criteria);
            dataObject.merge(DataAccess.get(prodQuery));
            Row prodRow = dataObject.getRow("ACPProductDetails");
            if (prodRow == null)
            {
                prodRow = new Row("ACPProductDetails");
                prodRow.set("PRODUCT_NAME", elevatedAppDataBean.getProductName());
                prodRow.set("PLATFORM_ID", 1);
                dataObject.addRow(prodRow);

            }else{
                elevatedAppDataBean.setProductID((Long) prodRow.get("PRODUCT_ID"));

            }


            SelectQuery exeQuery =  new SelectQueryImpl(Table.getTable("ACPExecutableDetails"));
            exeQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"));
            criteria = new Criteria(Column.getColumn("ACPExecutableDetails", "FILE_NAME"), elevatedAppDataBean.getFileName(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ACPExecutableDetails", "PLATFORM_ID"), Integer.valueOf(1), 0));
            exeQuery.setCriteria(criteria);
            dataObject.merge(DataAccess.get(exeQuery));
            Row exeRow = dataObject.getRow("ACPExecutableDetails");
            if (exeRow == null)
            {
                exeRow = new Row("ACPExecutableDetails");
                exeRow.set("FILE_NAME", elevatedAppDataBean.getFileName());

                exeRow.set("FILE_DESCRIPTION", elevatedAppDataBean.getFileDescription());
                exeRow.set("COMPANY_NAME", elevatedAppDataBean.getCompanyName());
                exeRow.set("PLATFORM_ID", 1);
                dataObject.addRow(exeRow);

            }else{
                elevatedAppDataBean.setExecutableID((Long) exeRow.get("EXECUTABLE_ID"));

            }


            SelectQuery hashQuery = new SelectQueryImpl(Table.getTable("ACPFileHashDetails"));
            hashQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
            hashQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_VERSION"));
            hashQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "PRODUCT_VERSION"));
            hashQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
            hashQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_NAME"));
            criteria = new Criteria(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"), elevatedAppDataBean.getSha256_Hash(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"), Integer.valueOf(1), 0));
            hashQuery.setCriteria(criteria);
            dataObject.merge(DataAccess.get(hashQuery));

            Row hashRow = dataObject.getRow("ACPFileHashDetails");
            if (hashRow == null)
            {
                hashRow = new Row("ACPFileHashDetails");
                hashRow.set("FILE_NAME", elevatedAppDataBean.getFileName());
                hashRow.set("SHA256_HASH", elevatedAppDataBean.getSha256_Hash());
                hashRow.set("FILE_VERSION", elevatedAppDataBean.getFileVersion());
                hashRow.set("PRODUCT_VERSION", elevatedAppDataBean.getProductVersion());
                hashRow.set("PLATFORM_ID", 1);
                dataObject.addRow(hashRow);

            }else{
                hashRow = dataObject.getRow("ACPFileHashDetails");
                hashRow.set("FILE_VERSION",elevatedAppDataBean.getFileVersion());
                hashRow.set("PRODUCT_VERSION",elevatedAppDataBean.getProductVersion());
                // Existing hash rows get the reported versions; the file name is forced to
                // "unknown-acp" when the hash itself is the "unknown-acp" placeholder, so several
                // unrelated files share that name rather than overwriting each other.
                hashRow.set("FILE_NAME", elevatedAppDataBean.getSha256_Hash().equalsIgnoreCase("unknown-acp")?"unknown-acp": elevatedAppDataBean.getFileName());
                dataObject.updateRow(hashRow);
                elevatedAppDataBean.setFileHashID((Long) hashRow.get("FILE_HASH_ID"));

            }

            Row proVenRow=null;
            SelectQuery vendProQuery = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
            vendProQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
            // The criteria read ids straight from the row objects, so a vendor or product row
            // added above is referenced the same way as one that was found.
            criteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendorRow.get("VENDOR_ID"), 0).and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), prodRow.get("PRODUCT_ID"), 0));
            vendProQuery.setCriteria(criteria);
            // A relation can only exist when both parents existed; if either was just added, the
            // query is skipped and a new relation row is added below.
            if(elevatedAppDataBean.getProductID()!=null && elevatedAppDataBean.getVendorID()!=null){
                dataObject.merge(DataAccess.get(vendProQuery));
                proVenRow = dataObject.getRow("ACPProductVendorRel");
            }

            if (elevatedAppDataBean.getProductID()!=null && elevatedAppDataBean.getVendorID()!=null && proVenRow!=null){
                elevatedAppDataBean.setProdVenID((Long) proVenRow.get("PRODUCT_VENDOR_ID"));
            }else{
                proVenRow = new Row("ACPProductVendorRel");
                proVenRow.set("PRODUCT_ID", prodRow.get("PRODUCT_ID"));
                proVenRow.set("VENDOR_ID", vendorRow.get("VENDOR_ID"));
                dataObject.addRow(proVenRow);

            }

            Row exeProVenRow=null;
            SelectQuery exeProdVenQuery = new SelectQueryImpl(Table.getTable("ACPExeProductVendorRel"));
            exeProdVenQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
            criteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), proVenRow.get("PRODUCT_VENDOR_ID"), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), exeRow.get("EXECUTABLE_ID"), 0));
            exeProdVenQuery.setCriteria(criteria);

            // Same rule one level down: the query runs only when both the executable and the
            // product-vendor relation were found, otherwise a new row links them.
            if(elevatedAppDataBean.getExecutableID()!=null && elevatedAppDataBean.getProdVenID()!=null){
                dataObject.merge(DataAccess.get(exeProdVenQuery));
                exeProVenRow = dataObject.getRow("ACPExeProductVendorRel");
            }

            if (elevatedAppDataBean.getExecutableID()!=null && elevatedAppDataBean.getProdVenID()!=null && exeProVenRow!=null){
                elevatedAppDataBean.setExeProVenID((Long) exeProVenRow.get("EXE_PRODUCT_VENDOR_ID"));
            }else{
                exeProVenRow = new Row("ACPExeProductVendorRel");
                exeProVenRow.set("PRODUCT_VENDOR_ID", proVenRow.get("PRODUCT_VENDOR_ID"));
                exeProVenRow.set("EXECUTABLE_ID", exeRow.get("EXECUTABLE_ID"));
                dataObject.addRow(exeProVenRow);

            }


            Row hashExeRelRow = null;
            SelectQuery hashExeRelQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
            hashExeRelQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
            criteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), exeProVenRow.get("EXE_PRODUCT_VENDOR_ID"), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), hashRow.get("FILE_HASH_ID"), 0));
            hashExeRelQuery.setCriteria(criteria);

            // When a new hash-executable relation is created it is stored with IS_ELEVATED 1, the
            // bean's verification flag and the current time.
            if(elevatedAppDataBean.getFileHashID()!=null && elevatedAppDataBean.getExeProVenID()!=null){
                dataObject.merge(DataAccess.get(hashExeRelQuery));
                hashExeRelRow = dataObject.getRow("ACPHashExeProductVendorRel");
            }
            if (elevatedAppDataBean.getFileHashID()!=null && elevatedAppDataBean.getExeProVenID()!=null && hashExeRelRow!=null){
                elevatedAppDataBean.setHashExeProVenID((Long) hashExeRelRow.get("HASH_EXE_PROD_VENDOR_ID"));
            }else{
                hashExeRelRow = new Row("ACPHashExeProductVendorRel");
                hashExeRelRow.set("EXE_PRODUCT_VENDOR_ID", exeProVenRow.get("EXE_PRODUCT_VENDOR_ID"));
                hashExeRelRow.set("FILE_HASH_ID", hashRow.get("FILE_HASH_ID"));
                hashExeRelRow.set("IS_VERIFIED", elevatedAppDataBean.getIsVerified());
                hashExeRelRow.set("IS_ELEVATED", 1);
                hashExeRelRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                dataObject.addRow(hashExeRelRow);

            }

            Row resExeRow =  null;
            SelectQuery resExeQuery = new SelectQueryImpl(Table.getTable("ACPResourceExecutableList"));
            resExeQuery.addSelectColumn(Column.getColumn("ACPResourceExecutableList", "RESOURCE_EXE_MAP_ID"));
            criteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), elevatedAppDataBean.getResourceID(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID"), hashExeRelRow.get("HASH_EXE_PROD_VENDOR_ID"), 0));
            resExeQuery.setCriteria(criteria);

            // The resource mapping is only looked up when the hash-executable relation already
            // existed; otherwise a new mapping with the file path and current time is added.
            if(elevatedAppDataBean.getHashExeProVenID()!=null){
                dataObject.merge(DataAccess.get(resExeQuery));
                resExeRow = dataObject.getRow("ACPResourceExecutableList");
            }


            if(elevatedAppDataBean.getHashExeProVenID()==null || resExeRow==null){
                resExeRow = new Row("ACPResourceExecutableList");
                resExeRow.set("RESOURCE_ID", elevatedAppDataBean.getResourceID());
                resExeRow.set("HASH_EXE_PROD_VENDOR_ID", hashExeRelRow.get("HASH_EXE_PROD_VENDOR_ID"));
                resExeRow.set("FILE_PATH", elevatedAppDataBean.getFilePath());
                resExeRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                dataObject.addRow(resExeRow);

            }


            SelectQuery certQuery = new SelectQueryImpl(Table.getTable("CertificateRepo"));
            certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "CERTIFICATE_ID"));
            certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "SERIAL_NUMBER"));
            certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "CUSTOMER_ID"));
            certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "IS_VERIFIED"));
            certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "ISSUER_COMMON_NAME"));
            certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "SUBJECT_COMMON_NAME"));
            certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "COUNTER_ISSUER_COMMON_NAME"));
            certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "COUNTER_SERIAL_NUMBER"));
            certQuery.addSelectColumn(Column.getColumn("CertificateRepo", "COUNTER_SUBJECT_COMMON_NAME"));
            // Certificates are matched by serial number alone, so with no "SN" the empty serial
            // matches an existing certificate row with an empty serial; only a newly created
            // certificate row stores the customer id.
            criteria = new Criteria(Column.getColumn("CertificateRepo", "SERIAL_NUMBER"), elevatedAppDataBean.getSerialNumber(), 0);
            certQuery.setCriteria(criteria);
            dataObject.merge(DataAccess.get(certQuery));

            Row certRow = dataObject.getRow("CertificateRepo");
            if (certRow == null)
            {
                certRow = new Row("CertificateRepo");
                certRow.set("SERIAL_NUMBER", elevatedAppDataBean.getSerialNumber());
                certRow.set("CUSTOMER_ID", customerID);
                certRow.set("IS_VERIFIED", elevatedAppDataBean.getIsVerified());
                certRow.set("ISSUER_COMMON_NAME", elevatedAppDataBean.getIssuerCommonName());
                certRow.set("SUBJECT_COMMON_NAME", elevatedAppDataBean.getSubjectCommonName());
                certRow.set("COUNTER_ISSUER_COMMON_NAME", elevatedAppDataBean.getCounterIssuerCommonName());
                certRow.set("COUNTER_SERIAL_NUMBER", elevatedAppDataBean.getCounterSerialNumber());
                certRow.set("COUNTER_SUBJECT_COMMON_NAME", elevatedAppDataBean.getCounterSubjectCommonName());
                dataObject.addRow(certRow);

            } else{
                // An existing certificate is updated only with the non-empty fields reported now;
                // its serial, customer and verification flag stay as they are.
                dataObject.updateRow(updateCertData(elevatedAppDataBean, certRow));
            }

            // The one write for all rows added or updated above.
            DataAccess.update(dataObject);
            // The mapping id is read after the write, so the value is taken from the row as it was
            // persisted.
            elevatedAppDataBean.setResExeMapID((Long) resExeRow.get("RESOURCE_EXE_MAP_ID"));

        }
        catch(Exception e){
            appCtrlQueueLogger.log(Level.SEVERE,"Exception in AppCtrlAgentDataHandler :: checkAndUpdateRepoAndRelData :: ",e);
            throw e;
        }
    }

    /**
     * Overwrites a certificate's issuer, subject and counter-signature columns only with non-empty
     * bean values, so a sparse report does not blank out stored data. Example: an issuer name of
     * "" and a subject name of "S" leave the issuer column unchanged and set the subject column to
     * "S".
     */
    private Row updateCertData(ElevatedAppDataBean elevatedAppDataBean, Row certRow) {
        if (!elevatedAppDataBean.getIssuerCommonName().isEmpty()){
            certRow.set("ISSUER_COMMON_NAME", elevatedAppDataBean.getIssuerCommonName());
        }
        if (!elevatedAppDataBean.getSubjectCommonName().isEmpty()){
            certRow.set("SUBJECT_COMMON_NAME", elevatedAppDataBean.getSubjectCommonName());
        }
        if (!elevatedAppDataBean.getCounterIssuerCommonName().isEmpty()){
            certRow.set("COUNTER_ISSUER_COMMON_NAME", elevatedAppDataBean.getCounterIssuerCommonName());
        }
        if (!elevatedAppDataBean.getCounterSerialNumber().isEmpty()){
            certRow.set("COUNTER_SERIAL_NUMBER", elevatedAppDataBean.getCounterSerialNumber());
        }
        if (!elevatedAppDataBean.getCounterSubjectCommonName().isEmpty()){
            certRow.set("COUNTER_SUBJECT_COMMON_NAME", elevatedAppDataBean.getCounterSubjectCommonName());
        }
        return certRow;
    }
    /**
     * Makes sure the repository rows and the resource mapping exist, then adds one
     * ElevatedApplications row that links the mapping id to the reason, user and time; every call
     * adds a row, so the same elevation sent twice is stored twice.
     */
    private void persistElevatedAppDataEvent(ElevatedAppDataBean elevatedAppDataBean, Long customerID) throws DataAccessException{
        appCtrlQueueLogger.log(Level.INFO,"invoked :: persistElevatedAppDataEvent");
        DataObject dataObject = new WritableDataObject();
        try{
            // Has to come first because the mapping id written into the event row is set on the
            // bean by this call.
            checkAndUpdateAppDataInRepo(elevatedAppDataBean, customerID);
            Row elevatedAppRow =  new Row("ElevatedApplications");
            elevatedAppRow.set("RESOURCE_EXE_MAP_ID",elevatedAppDataBean.getResExeMapID());
            elevatedAppRow.set("ELEVATED_REASON",elevatedAppDataBean.getRequestedReason());
            elevatedAppRow.set("ELEVATED_USER",elevatedAppDataBean.getUserID());
            elevatedAppRow.set("ELEVATED_TIME",elevatedAppDataBean.getRequestedTime());
            dataObject.addRow(elevatedAppRow);
            // Runs in a separate call after the repository writes, so those writes stay in place
            // if this add fails.
            DataAccess.add(dataObject);

        }catch (Exception e){
            appCtrlQueueLogger.log(Level.SEVERE,"Exception in persistElevatedAppDataEvent :: ",e);
            throw e;
        }
    }

    /**
     * This method is used to replace the param keys of scan json of agent which is handled from a  queue.
     */
    public JSONObject handleAgentScanJsonParams(JSONObject jsonObject) {
    	JSONObject requiredOutputJSON = null;
    	// Callers use the returned object in place of their parsed payload, so every later key
    	// lookup in the process methods depends on the names this replacement produces.
    	requiredOutputJSON = (JSONObject) ReplaceAppCtrlJSONKeys.replaceJsonKeys(jsonObject);
		return requiredOutputJSON;
	}
}
