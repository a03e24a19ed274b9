/*
 * Deletes application control policies and schedules asynchronous regeneration of their files.
 * deleteAppCtrlPolicy collects each policy's custom groups and splits the associated collections
 * into ones to delete and ones to re-version. It then deletes the policies, removes their JSON
 * files and fires a deassociate event for every policy and group pair. The
 * invokeCollnFileUpdationAsync overloads all end in one method that schedules AppCtrlFilesUpdator
 * on the "appCtrlPool" pool. deleteEmptyPolicy keeps only the given policies that lack a matching
 * group relation and sends them through the same delete path.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyEvent;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyHandler;
import com.me.smp.applicationcontrol.core.task.AppCtrlFilesUpdator;
import com.me.smp.common.api.v1.model.CustomGroupBean;
import com.me.smp.common.collections.SMPMetaDataUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlPolicyCollectionUtil {
	/**
	 * Shared by every method; each log call prefixes its message with sourceClass and the method
	 * name.
	 */
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass=AppCtrlPolicyCollectionUtil.class.getName();

    /**
     * Private constructor to prevent instantiation
     */
    private AppCtrlPolicyCollectionUtil() {}
    
    /**
     * SingletonClass
     */
    private static class SingletonClass {
        /**
         * Holder idiom: the instance is built when getInstance first touches this nested class,
         * and class initialisation makes that thread-safe.
         */
        private static final AppCtrlPolicyCollectionUtil INSTANCE = new AppCtrlPolicyCollectionUtil();
    }
    
    /**
     * Returns the singleton instance of the AppCtrlPolicyCollectionUtil.
     *
     * @return The singleton instance of the AppCtrlPolicyCollectionUtil.
     */
    public static AppCtrlPolicyCollectionUtil getInstance(){
        return SingletonClass.INSTANCE;
    }
	
	public boolean deleteAppCtrlPolicy(List<Long> policyIDs, Long customerID,String policyType) throws Exception {
         // Passes a null login so the four-argument overload resolves it from the current session.
         return deleteAppCtrlPolicy( policyIDs, customerID,policyType, null);
    }

    /**
     * Returns the result of SMPPolicyDataProvider.deletePolicy. File removal and re-versioning
     * happen only when that is true, but deassociation events are fired either way.
     */
    public boolean deleteAppCtrlPolicy(List<Long> policyIDs, Long customerID,String policyType, String loginName) throws Exception {
		String sourceMethod = "deleteAppCtrlPolicy";
		boolean status=false;
		int targetResourceType = -1;
		
		ArrayList<Long> deleteCollectionIDs = new ArrayList<>(); 
		ArrayList<Long> editCollectionIDs = new ArrayList<>(); 
		
		// A null login name falls back to the logged-in user's name from the auth API.
		loginName = loginName != null ? loginName : ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();

		HashMap<Long, HashMap<Long, Integer>> policyCGMap = new HashMap<>();
		HashMap<Long, CustomGroupBean> customGroupNameMap = new HashMap<>();
		SMPPolicyDataProvider smpPolicyDataProvider=SMPPolicyDataProvider.getInstance();
		List<Long> policyIDsToExclude = new ArrayList<>();
		HashMap<String, Object> metaHashMap = null;
		CustomGroupBean customGroupBean = null;
		
		appCtrlLogger.log(Level.INFO, "{0}::{1}::Collection associated with those policies are fetched", new Object[]{sourceClass, sourceMethod});
		// Runs before the try block, so a failure here skips the event-log and one-line failure
		// logging in the catch.
		HashMap<Long, Boolean> collectionHashMap = smpPolicyDataProvider.getCollectionAssociatedToPolicy( policyIDs, true);
		try{
			for(Long policyID : policyIDs){
				
				HashMap<Long, Integer> customGroupDetails = SMPPolicyDataProvider.getInstance().getCustomGroupDetailsAssociatedToPolicy(policyID, policyType);
				// Policies with no custom groups are left out of policyCGMap, so no deassociation
				// event is fired for them later.
				if(!customGroupDetails.isEmpty()){
					policyCGMap.put(policyID, customGroupDetails);
				}

				for(Long customGroupID : customGroupDetails.keySet())
				{
					customGroupBean = new CustomGroupBean();
					customGroupBean.setResourceID(customGroupID);
					customGroupBean.setName(ResourceDataProvider.getResourceName(customGroupID));
					customGroupBean.setCgCategory(customGroupDetails.get(customGroupID));
					// Keyed by group ID only, so a group shared by several policies keeps the bean
					// built for the last one; the map is read only when logging a failure.
					customGroupNameMap.put(customGroupID, customGroupBean);
					
					// Applications requested from a device for this custom group are deleted
					if (policyType.equals("AppGroup")) {
						// Rebuilt for each group as every input policy except the current one. For
						// example, with policies [10, 11, 12] and current policy 11, the list
						// becomes [10, 12]. Because policyID is a Long, remove(Object) removes
						// that value rather than an index.
						policyIDsToExclude = new ArrayList<>(policyIDs);
						policyIDsToExclude.remove(policyID);
						AppCtrlReqDBUtil.getInstance().deleteRequestedAppsAssociatedToCustomGroup(customGroupID, policyIDsToExclude);
					}
				}
			}
			// A true value sends the collection to deleteCollection; false keeps it for a version
			// bump after the policies are deleted.
			for (Map.Entry<Long, Boolean> entry : collectionHashMap.entrySet())
			{
				if(entry.getValue())
				{
					deleteCollectionIDs.add(entry.getKey());
				} else {
					editCollectionIDs.add(entry.getKey());
				}
			}
			for(Long collnID: deleteCollectionIDs){
               // The "isACConfig" flag is passed as the config-type property set to true.
               deleteCollection(collnID, "isACConfig", loginName);
			}
			appCtrlLogger.log(Level.INFO, "{0}::{1}::Collections whit that particular policy alone are deleted and meta file regenerated.", new Object[]{sourceClass, sourceMethod});
			appCtrlLogger.log(Level.INFO, "{0}::{1}::Invoked deleteAppCtrlPolicy method ", new Object[]{sourceClass, sourceMethod});
			
			// Runs after the collections are deleted. If it returns false, the policy files and
			// the surviving collections are left untouched.
			status=smpPolicyDataProvider.deletePolicy(policyIDs,customerID);
			appCtrlLogger.log(Level.INFO, "{0}::{1}::App policy is deleted !", new Object[]{sourceClass, sourceMethod});
			if(status){
				for(Long policyID: policyIDs){
					String policyFileNameComplete;
						// DiscoveryAndRemediation policies use their own JSON path; every other
						// type uses the general policy path.
						if (policyType.equals("DiscoveryAndRemediation")) {
					policyFileNameComplete = SMPMetaDataUtil.getInstance().getJsonPathForAppCtrlDiscoveryAndRemediation(customerID, policyID);

						} else {	
				policyFileNameComplete = SMPMetaDataUtil.getInstance().getJsonPathForAppCtrlPolicy(customerID, policyID);
						}
					// The existence check keeps a deletion attempt away from files that were never
					// written.
					if (ApiFactory.getFileAccessAPI().isFileExists(policyFileNameComplete)) {
						ApiFactory.getFileAccessAPI().deleteFile(policyFileNameComplete);
					}
				}	
				
				if(editCollectionIDs.size()>0)
				{
					// Only collections that survive the deletion get a new version and regenerated
					// XML.
					ConfigHandler.getInstance().updateVersionsAndGenerateXml(editCollectionIDs);
				}
				SyMLogger.info(appCtrlLogger, sourceClass, sourceMethod, "Other Collections with this policy are increased version and meta file regenerated.");
				appCtrlLogger.log(Level.INFO, "{0}::{1}::Policy meta file regenerated.", new Object[]{sourceClass, sourceMethod});
			}

			// One event per policy and custom group pair, carrying the login name, the policy type
			// and the group's category from customGroupDetails.
			for(Map.Entry<Long, HashMap<Long, Integer>> entry1 : policyCGMap.entrySet())
			{
				Long policyID = entry1.getKey();
				HashMap<Long, Integer> customGroupDetails = entry1.getValue();
				for(Long customGroupID : customGroupDetails.keySet())
				{
						Properties properties = new Properties();
						properties.put("loginName",loginName);
						properties.put("policyType",policyType);
						AppPolicyEvent appPolicyEvent = new AppPolicyEvent(policyID, customGroupID, customGroupDetails.get(customGroupID),properties);
						AppPolicyHandler.getInstance().invokeAppPolicyListeners(appPolicyEvent, AppCtrlConstants.APP_POLICY_DEASSOCIATE);
				}
			}
		}catch(Exception ex){
			// Records event 30005 against the affected group IDs, writes a one-line failure log,
			// then rethrows the original exception to the caller.
			DCEventLogUtil.getInstance().addEvent(30005, loginName, null, 
					"smp.appctrl.eventlog.policy_delete_fail_desc", customGroupNameMap.keySet(), true);
			ACPOneLineLogUtil.getInstance().policyLog(customGroupNameMap, policyCGMap,"POLICY_DELETE_FAILED");
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception while forming deletePolicyDetails response", new Object[]{sourceClass, sourceMethod},ex);
			ex.printStackTrace();
			throw ex;
		}
		return status;
	}
	
    public void deleteCollection(Long collectionID, String configType, String loginName) throws Exception 
	{
	    ConfigRequestHandler crh = new ConfigRequestHandler();
        Properties collprops = new Properties();
	    collprops.put("collectionId", collectionID);
		collprops.put(configType,true); 
		// Sends the collection ID and the config-type flag to ConfigRequestHandler as request code
		// 6.
		crh.handleRequest(6,collprops);
	}
	
	 /**
     *
     * Invoke Appgroup File Updates for customer Async
     * @param appGroupID
     * @param customerID
     */
	public void invokeCollnFileUpdationAsync(Long appGroupID, Long customerID, Integer platformType) {
	   // Supplies empty policy and collection lists for a whole app-group update.
	   invokeCollnFileUpdationAsync(appGroupID, customerID, new ArrayList<Long>(),new ArrayList<Long>(), platformType);
	}
	/**
     *
     * Invoke Appgroup File Updates for customer Async Based on Policy
     * @param customerID
     * @param policyIDs
     * @param collectionIDs
     *
     */
	public void invokeCollnFileUpdationAsync(Long customerID, List<Long> policyIDs, List<Long> collectionIDs, Integer platformType ) throws DCAPIException {
		// Either list being empty is rejected as an internal API error; otherwise -1L is passed as
		// the app group ID.
		if(policyIDs.isEmpty() || collectionIDs.isEmpty()){
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Policy and Collection Id Cannot be Empty", new String[0]);
		}
		invokeCollnFileUpdationAsync(-1L, customerID, policyIDs, collectionIDs, platformType);
						
	}
	
	/**
     *
     * Invoke Appgroup File Updates for customer Async
     * @param appGroupID
     * @param customerID
     * @param policyIDs
     * @param collectionIDs
     *
     */
	public void invokeCollnFileUpdationAsync(Long appGroupID, Long customerID, List<Long> policyIDs, List<Long> collectionIDs, Integer platformType){

		// Tells the scheduler which task name, start time and thread pool to use.
		HashMap taskInfoMap = new HashMap();
		taskInfoMap.put("taskName", "AppCtrlFilesUpdator");
		taskInfoMap.put("schedulerTime", System.currentTimeMillis());
		taskInfoMap.put("poolName", "appCtrlPool");

		// To pass values to task class
		Properties taskProp = new Properties();
		taskProp.put("customerID", customerID);
		taskProp.put("appGroupID", appGroupID);
		// Properties is a Hashtable, which rejects null values, so a missing platform type is left
		// out rather than stored.
		if(platformType !=null){
			taskProp.put("platformType", platformType);
		}
		taskProp.put("policyIDs", policyIDs);
		taskProp.put("collectionIDs", collectionIDs);

			// The task is located by the canonical class name of AppCtrlFilesUpdator.
			ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay(AppCtrlFilesUpdator.class.getCanonicalName(), taskInfoMap, taskProp);
	}

    /**
     * @param policyIDs
     * @return Deleted Empty Policy IDs
     * @throws Exception
     */
    public List<Long> deleteEmptyPolicy(List<Long> policyIDs,Long customerId) throws Exception {
   
        // A null login name is resolved to the current user further down the delete path.
        return deleteEmptyPolicy( policyIDs,customerId,null);
    }
    /**
     * @param policyIDs
     * @return Deleted Empty Policy IDs
     * @throws Exception
     */
    public List<Long> deleteEmptyPolicy(List<Long> policyIDs,Long customerId, String loginName) throws Exception {

		// An empty result still goes through deleteAppCtrlPolicy, with an empty policy list.
		List<Long> emptyPolicies = deletionPolicyList(policyIDs);
        // The type is fixed to "AppGroup", so requested apps tied to each policy's custom groups
        // are also deleted.
        getInstance().deleteAppCtrlPolicy(emptyPolicies, customerId, "AppGroup", loginName);
        return emptyPolicies;
    }

    /**
     * Returns the input policies that have no ApplicationPolicyToGroupRel row joined to an
     * ApplicationGroupDetails row meeting the group type and category criteria.
     */
    private List<Long> deletionPolicyList(List<Long> policyIDs) throws DataAccessException {
        // Works on a copy so the caller's list is not changed by removeAll.
        List<Long> emptyPolicies = new ArrayList<>(policyIDs);
		List<Long> entirePolicyIDs = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationPolicyToGroupRel"));
        selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails",new String[] { "APP_GROUP_ID"},new String[] { "APP_GROUP_ID"},2));
        // The comparison codes 8, 9 and 1 and join type 2 are framework query constants used as
        // given.
        Criteria criteria = new Criteria(new Column("ApplicationPolicyToGroupRel", "APP_POLICY_ID"),policyIDs.toArray(), 8);
        criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), 
                AppCtrlConstants.PRIVILEGE_TYPES,9));
        criteria=criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"),
                Integer.valueOf(2),1));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("ApplicationPolicyToGroupRel", "*"));
        DataObject policyDO = SyMUtil.getPersistence().get(selectQuery);
        // With no matching rows, every input policy is returned as empty.
        if(!policyDO.isEmpty()){
            Iterator policyIterator=policyDO.getRows("ApplicationPolicyToGroupRel");
            while(policyIterator.hasNext()){
                Row policyRow=(Row) policyIterator.next();
                entirePolicyIDs.add((Long)policyRow.get("APP_POLICY_ID"));
            }
        }
		
        // For example, with input [5, 6, 7] and relation rows only for 6, the result is [5, 7].
        // removeAll drops every occurrence of a matched ID.
        emptyPolicies.removeAll(entirePolicyIDs);

        return emptyPolicies;
    }
}
