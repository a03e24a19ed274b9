/*
 * Keeps each customer's discovery-and-remediation settings, stored as one DiscoveryAndRemediation
 * row plus LocalAdminExcludeUser rows, and deploys application-control policies of type
 * "DiscoveryAndRemediation" to custom groups. A type 1 setting ties one policy to each chosen
 * custom group; the manual path instead works on a single fixed-name "Discovery And Remediation
 * CG" group. The two check methods take the requested bean and the persisted bean, delete stale
 * policies, redeploy retained ones, deploy new ones, reset computers' REMEDIATION_STATUS and then
 * save the settings through addOrUpdateDiscoveryAndRemediationData. All calls go through one
 * lazily built singleton that holds the DB utility.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomGroupDetails;
import com.adventnet.sym.server.admin.CustomGroupFactory;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlPolicyBean;
import com.me.smp.applicationcontrol.api.v1.model.DiscoveryAndRemediationBean;
import com.me.smp.applicationcontrol.api.v1.model.LocalAdminUserBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyCollectionUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.applicationcontrol.core.util.DiscoveryAndRemediationDBUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DiscoveryAndRemediationService {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = DiscoveryAndRemediationService.class.getName();
	private DiscoveryAndRemediationDBUtil discoveryAndRemediationDBUtil;
	private static DiscoveryAndRemediationService discoveryAndRemediationService;

	private DiscoveryAndRemediationService() {
		discoveryAndRemediationDBUtil = DiscoveryAndRemediationDBUtil.getInstance();
	}

	/**
	 * The instance is built only when getInstance first touches this holder, and JVM class
	 * initialization guarantees a single instance even under concurrent first calls.
	 */
	private static class SingletonClass {
		private static final DiscoveryAndRemediationService INSTANCE = new DiscoveryAndRemediationService();
	}

	public static DiscoveryAndRemediationService getInstance () {
		return SingletonClass.INSTANCE;
	}

	/**
	 * Passes every argument straight to the DB utility and returns its list unchanged, so paging,
	 * search and the built-in-admin filter are handled there.
	 */
	public List getAllLocalAdminUsers(String searchStr, Integer startIndex, Integer limit, Boolean isForBuildAdminUser, Long customerId) throws Exception {
		List resultList = DiscoveryAndRemediationDBUtil.getInstance().fetchLocalAdminUsers(searchStr, startIndex, limit, isForBuildAdminUser, customerId);
		return resultList;
	}
	/**
	 * Reads ACPAdminGroupUsers rows for one resource and maps each to a bean. Any exception is
	 * logged rather than thrown, so the caller gets whatever beans were built before the failure,
	 * possibly an empty list.
	 */
	public List<LocalAdminUserBean> getLocalAdminUserBasedOnResource(Long resourceId, Long customerId) {
		String sourceMethod = "getLocalAdminUserBasedOnResource";
		List<LocalAdminUserBean> localAdminUserBeans = new ArrayList<>();
		try {
			DataObject dataObject = discoveryAndRemediationDBUtil.fetchLocalAdminUsers(resourceId,customerId);

			if(dataObject != null && !dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("ACPAdminGroupUsers");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					// Rows without a USER_ID yield no bean, so the result can hold fewer entries
					// than the table has rows.
					if(row.get("USER_ID") != null) {
						LocalAdminUserBean localAdminUserBean = new LocalAdminUserBean();
						localAdminUserBean.setUserId((Long) row.get("USER_ID"));
						localAdminUserBean.setUserName((String) row.get("ACCOUNT_NAME"));
						localAdminUserBean.setFullName((String) row.get("FULL_NAME"));
						localAdminUserBean.setsId((String) row.get("SID"));
						localAdminUserBean.setDomain((String) row.get("DOMAIN"));
						localAdminUserBean.setBuildInAdminUser((Boolean) row.get("BUILTIN_ADMIN_ENABLED"));
						localAdminUserBean.setResourceId((Long) row.get("RESOURCE_ID"));
						localAdminUserBeans.add(localAdminUserBean);
					}
				}
			}
		} catch (Exception ex) {
			SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod,
				sourceClass + ":" + sourceMethod + ":: Unable to fetch the local Admin user details: ", ex);
		}
		return localAdminUserBeans;
	}

	/**
	 * When no settings row exists, the returned bean has only an empty local-admin list and every
	 * other field unset.
	 */
	public DiscoveryAndRemediationBean getDiscoveryAndRemediationData(Long customerId) throws  Exception{
		DiscoveryAndRemediationBean discoveryAndRemediationBean = new DiscoveryAndRemediationBean();
		List<LocalAdminUserBean> localAdminUserBeans = new ArrayList<>();
		DataObject dataObject = discoveryAndRemediationDBUtil.fetchDiscoveryAndRemediationDO(customerId);
		if(dataObject != null && !dataObject.isEmpty()){
			Row row = dataObject.getFirstRow("DiscoveryAndRemediation");
			discoveryAndRemediationBean.setDiscId((Long) row.get("DISCOVERY_ID"));
			discoveryAndRemediationBean.setCreatedBy((Long)row.get("CREATED_BY"));
			discoveryAndRemediationBean.setModifiedBy((Long)row.get("LAST_MODIFIED_BY"));
			discoveryAndRemediationBean.setLastModifiedOn((Long)row.get("LAST_MODIFIED_ON"));
			discoveryAndRemediationBean.setCustomerId((Long)row.get("CUSTOMER_ID"));
			discoveryAndRemediationBean.setType((Integer)row.get("TYPE"));
			// Custom group ids are filled only for type 1; other types leave them unset on the
			// bean.
			if(discoveryAndRemediationBean.getType() == 1){
				List customGroupIds =  getAssociatedDiscoveryAndRemediationCGIds(customerId);
				discoveryAndRemediationBean.setCustomGroupIds((List<Long>) customGroupIds);
			}
			// Only account name and built-in flag are stored for excluded users, so user id, SID
			// and domain stay unset on these beans.
			Criteria localAdminCriteria = new Criteria(Column.getColumn("LocalAdminExcludeUser", "DISCOVERY_ID"), discoveryAndRemediationBean.getDiscId(),0);
			Iterator itr = dataObject.getRows("LocalAdminExcludeUser", localAdminCriteria);
			while(itr.hasNext()) {
				LocalAdminUserBean localAdminUserBean = new LocalAdminUserBean();
				Row excludeLocalAdminRow = (Row) itr.next();
				localAdminUserBean.setUserName((String) excludeLocalAdminRow.get("ACCOUNT_NAME"));
				localAdminUserBean.setBuildInAdminUser((Boolean) excludeLocalAdminRow.get("BUILTIN_ADMIN_USER"));
				localAdminUserBeans.add(localAdminUserBean);
			}
		}
		discoveryAndRemediationBean.setLocalAdminUsers(localAdminUserBeans);
		return discoveryAndRemediationBean;
	}

	/**
	 * Collects every POLICY_ID of the customer's DiscoveryAndRemediation policies, then asks the
	 * policy provider which custom groups those policies are assigned to. With no Policy table in
	 * the metadata it returns an empty list.
	 */
	public List<Long> getAssociatedDiscoveryAndRemediationCGIds (Long customerId) throws Exception{
		List<Long> customGroupIds = new ArrayList<>();
		List<Long> policyIds = new ArrayList<>();
		DataObject policyMetaDO = SMPPolicyDataProvider.getInstance().getPolicyMetaData("DiscoveryAndRemediation", customerId);
		if(policyMetaDO != null && !policyMetaDO.isEmpty() && policyMetaDO.containsTable("Policy")){
			Iterator iterator = policyMetaDO.getRows("Policy");
			while (iterator.hasNext()){
				Row policyRow = (Row) iterator.next();
				policyIds.add((Long) policyRow.get("POLICY_ID"));
			}
			customGroupIds = SMPPolicyDataProvider.getInstance().getCGIdAssociatedToPolicy(policyIds, "DiscoveryAndRemediation");
		}
		return customGroupIds;
	}

    /**
     * Upserts the settings row and fully replaces the exclusion list. For example, persisted
     * exclusions {admin, svc} with a request of {admin} leave only admin. In both branches the
     * resulting DISCOVERY_ID is written back into the bean for the caller.
     */
    public void addOrUpdateDiscoveryAndRemediationData (DiscoveryAndRemediationBean discoveryAndRemediationBean, Long techId) throws DataAccessException, Exception{
		DataObject dataObject = discoveryAndRemediationDBUtil.fetchDiscoveryAndRemediationDO(discoveryAndRemediationBean.getCustomerId());
		String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
		if(dataObject != null && dataObject.containsTable("DiscoveryAndRemediation")){
			Long discoveryIdRepo = (Long) dataObject.getFirstRow("DiscoveryAndRemediation").get("DISCOVERY_ID");
			// Old exclusion rows are removed in a separate call before the update, so the rows
			// added below become the complete new set instead of being merged with the old ones.
			discoveryAndRemediationDBUtil.removeLocalAdminExcludeUser(discoveryIdRepo);
			// The row is rebuilt from scratch, so CREATED_BY is also overwritten with the current
			// techId on every update.
			Row row = setDiscoveryAndRemediationRow(discoveryAndRemediationBean.getCustomerId(),techId,discoveryAndRemediationBean.getType());
			// Copying the stored id onto the fresh row is what makes updateRow target the existing
			// record.
			row.set("DISCOVERY_ID",discoveryIdRepo);
			dataObject.updateRow(row);
			setLocalAdminExcludeUsers(dataObject,discoveryAndRemediationBean.getLocalAdminUsers(),discoveryIdRepo);
			discoveryAndRemediationBean.setDiscId(discoveryIdRepo);
			SyMUtil.getPersistence().update(dataObject);
			DCEventLogUtil.getInstance().addEvent(30002, loginName, null, "smp.appctrl.eventlog.discrem_exclusion_updated", null, true);
		}else{
			Row discoveryAndRemediationRow = setDiscoveryAndRemediationRow(discoveryAndRemediationBean.getCustomerId(),techId,discoveryAndRemediationBean.getType());
			dataObject.addRow(discoveryAndRemediationRow);
			// Exclusion rows take the DISCOVERY_ID value held by the unsaved row, and the id
			// returned by add is then read back from the persisted DataObject.
			setLocalAdminExcludeUsers(dataObject,discoveryAndRemediationBean.getLocalAdminUsers(),discoveryAndRemediationRow.get("DISCOVERY_ID"));
			dataObject = SyMUtil.getPersistence().add(dataObject);
			discoveryAndRemediationBean.setDiscId((Long) dataObject.getFirstRow("DiscoveryAndRemediation").get("DISCOVERY_ID"));
			DCEventLogUtil.getInstance().addEvent(30000, loginName, null, "smp.appctrl.eventlog.discrem_exclusion_success", null, true);
		}
	}

	/**
	 * Fills the details with a fixed name, domain "MULTIDOMAIN" and the discovery flag, then
	 * updates the group if one with that name exists or adds it otherwise. The id is looked up
	 * again at the end so a newly created group's id is also returned.
	 */
	public Long addOrUpdateDiscoveryAndRemediationCG(CustomGroupDetails customGroupDetails,Long customerId) {
		Long customGroupId;
		customGroupDetails.groupName = "Discovery And Remediation CG";
		customGroupDetails.isEditable = true;
		customGroupDetails.customerId = customerId;
		customGroupDetails.groupType = 1;
		customGroupDetails.domainName = "MULTIDOMAIN";
		customGroupDetails.isDiscoveryAndRemediationCG = true;
		Boolean isCustomGroupPresent = CustomGroupUtil.getInstance().checkIfExist(customGroupDetails.groupName,null,"Computer");
		if(isCustomGroupPresent){
			customGroupId = CustomGroupFactory.getCGObject().getGroupResourceId("Discovery And Remediation CG",customerId,"MULTIDOMAIN");
			// updateGroup locates the group through resourceIdStr, so it must be set from the
			// looked-up id first.
			customGroupDetails.resourceIdStr = String.valueOf(customGroupId);
			CustomGroupFactory.getCGObject().updateGroup(customGroupDetails);
		}else {
			CustomGroupFactory.getCGObject().addGroup(customGroupDetails);
		}
		customGroupId = CustomGroupFactory.getCGObject().getGroupResourceId(customGroupDetails.groupName,customGroupDetails.customerId,customGroupDetails.domainName);
		return customGroupId;
	}

	/**
	 * Removes the given resources from the fixed-name group, whose id is resolved by name,
	 * customer and the "MULTIDOMAIN" domain.
	 */
	public void removeMemberFromDiscoveryAndRemediationCG(Long customerId,Long [] resourceIds){
		Long customGroupId = CustomGroupFactory.getCGObject().getGroupResourceId("Discovery And Remediation CG",customerId,"MULTIDOMAIN");
		CustomGroupFactory.getCGObject().removeMemberfromGroup(customGroupId,resourceIds);
	}

	/**
	 * Creates one policy for a custom group and pushes it out. The policy row is saved first to
	 * obtain its id, the JSON for that id is generated, and the id is put on the bean before
	 * createMapFields so the configuration map carries it.
	 */
	public void deployDiscoveryRemediationPolicy(Long customGroupId,DiscoveryAndRemediationBean discoveryAndRemediationBean,DCUser dcUser,String mimeVersion,Boolean isForAutomatic) throws Exception {
		Long collectionId = -1l;
		String configType = "Computer";
		int configId = 2001;
		Long userId=dcUser.getUserID();
		Long customerId = discoveryAndRemediationBean.getCustomerId();
		String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
		AppCtrlPolicyBean policyBean = new AppCtrlPolicyBean();
		policyBean.setName("Discovery And Remediation CG");
		policyBean.setPrivSelfElevateId(1l);
		policyBean.setPolicyName("DiscoveryAndRemediation");
		policyBean.setDescription("---");
		policyBean.setCreatedUserID(userId);
		policyBean.setModifiedUserID(userId);
		policyBean.setCreatedUser(DMUserHandler.getUserNameFromUserID(userId));
		policyBean.setModifiedUser(DMUserHandler.getUserNameFromUserID(userId));
		policyBean.setDeniedMsgId(AppCtrlPolicyDBUtil.getInstance().getDefaultMessageIdByType(AppCtrlConstants.DENIED_MSG_TYPE));
		policyBean.setSelfApproveMsgId(AppCtrlPolicyDBUtil.getInstance().getDefaultMessageIdByType(AppCtrlConstants.APPROVE_MSG_TYPE));
		// Replaces the literal 1 set above with the default self-approve message id; the blocked
		// id likewise comes from the default denied message.
		policyBean.setPrivSelfElevateId(policyBean.getSelfApproveMsgId());
		policyBean.setPrivBlockedId(policyBean.getDeniedMsgId());
		policyBean.setPlatformID(1);
		policyBean.setPolicyType("DiscoveryAndRemediation");
		policyBean.setResourceID(customGroupId);
		// On the automatic path each per-group policy is named after its group's resource name
		// instead of the fixed name.
		if(isForAutomatic){
			policyBean.setName(ResourceDataProvider.getResourceName(policyBean.getResourceID()));
		}
		Long policyId = AppCtrlPolicyDBUtil.getInstance().addUpdateAppCtrlPolicyData(policyBean.fetchMap(), false, customerId);
		AppCtrlCollnFileHandling.getInstance().generateDiscoveryAndRemediationJSON(policyId, customerId,discoveryAndRemediationBean);
		policyBean.setPolicyID(policyId);
		HashMap configFieldsMap = (HashMap) AppConfigDeployService.getInstance().createMapFields(policyBean, configType, false);
		// Only automatic deployments get the always-apply and startup/logon flags added to the
		// configuration map.
		if(isForAutomatic){
			configFieldsMap.put("applyAlways",true);
			configFieldsMap.put("applyAtStartupLogon",true);
		}
		AppConfigDeployService.getInstance().deployConfiguration(configId, Boolean.TRUE, configFieldsMap, customerId, dcUser, mimeVersion);
		// Only manual deployments log here; automatic callers log one summary event after all
		// groups are done.
		if(!isForAutomatic){
			DCEventLogUtil.getInstance().addEvent(30000, loginName, null, "smp.appctrl.eventlog.discrem_manual_policy_success", policyBean.getName(), true);
		}
	}

	/**
	 * Sets REMEDIATION_STATUS on every ACPAdminUserComputerMappingRel row fetched for the
	 * resources and saves all of them in one update; nothing is written if the fetch returns no
	 * rows.
	 */
	public void changeResourceStatus (Long customerId,Long [] resourceIds,Integer status, Boolean isForComplete) throws DataAccessException {
		DataObject dataObject  = discoveryAndRemediationDBUtil.fetchResources(resourceIds,customerId,isForComplete);
		if(dataObject != null && !dataObject.isEmpty()){
			Iterator iterator = dataObject.getRows("ACPAdminUserComputerMappingRel");
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();
				row.set("REMEDIATION_STATUS",status);
				dataObject.updateRow(row);
			}
			SyMUtil.getPersistence().update(dataObject);
		}
	}

	/**
	 * Handles the manual setting, whose policy lives on the fixed-name group. If the type changed,
	 * that policy and the group are removed, the settings saved, and policies deployed to the
	 * bean's custom groups with auditing. Otherwise the settings are saved and any existing manual
	 * policy is redeployed with the new data.
	 */
	public void checkManualDiscAndRemePolicy(DiscoveryAndRemediationBean discoveryAndRemediationBean, DiscoveryAndRemediationBean persistedDisAndReme,Long techId,DCUser dcUser,String mimeVersion) throws Exception{
		Long customerId = persistedDisAndReme.getCustomerId();
		String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
		Long discoveryAndRemediationCgId = CustomGroupFactory.getCGObject().getGroupResourceId("Discovery And Remediation CG",customerId,"MULTIDOMAIN");
		List<HashMap<Long, Set<Long>>> cgCollnPolicyMap = SMPPolicyDataProvider.getInstance().getPolicyIdAndCollnIdAssociatedToGroup(Arrays.asList(discoveryAndRemediationCgId), "DiscoveryAndRemediation");
		// Flattens the group-to-policy-ids map at index 0 into one list of policy ids for the
		// fixed group.
		List<Long> policyIds = cgCollnPolicyMap.get(0).values().stream().flatMap(Collection::stream).collect(Collectors.toList());
		if(!persistedDisAndReme.getType().equals(discoveryAndRemediationBean.getType())){
			if(!policyIds.isEmpty()){
				AppCtrlPolicyCollectionUtil.getInstance().deleteAppCtrlPolicy(policyIds,customerId,"DiscoveryAndRemediation");
				DCEventLogUtil.getInstance().addEvent(30004, loginName, null, "smp.appctrl.eventlog.discrem_manual_policy_deleted", null, true);
			}
			DiscoveryAndRemediationDBUtil.getInstance().removeDiscoveryAndRemediationCG(customerId);
			getInstance().addOrUpdateDiscoveryAndRemediationData(discoveryAndRemediationBean,techId);
			getInstance().deployAutomaticDiscoveryPolicy(discoveryAndRemediationBean,dcUser,mimeVersion,true);
		}else{
			getInstance().addOrUpdateDiscoveryAndRemediationData(discoveryAndRemediationBean,techId);
			if(policyIds != null && policyIds.size() > 0)
			{
				getInstance().deployModifiedPolicy(customerId,discoveryAndRemediationBean,dcUser,mimeVersion,true,cgCollnPolicyMap);
				List<Long> resourceIds = DiscoveryAndRemediationDBUtil.getInstance().getCustomGroupMemberIds(Arrays.asList(discoveryAndRemediationCgId),customerId);
				Long [] memberIds = new Long[resourceIds.size()] ;
				// Every computer of the customer is reset to the default status before the group
				// members are set to 1; in the reverse order the reset would wipe the new status.
				DiscoveryAndRemediationDBUtil.getInstance().changeResourceStatusToDefault(customerId);
				getInstance().changeResourceStatus(customerId,resourceIds.toArray(memberIds),1,false);
			}
		}
	}

	/**
	 * Handles the automatic setting by diffing custom groups. For example, persisted [10, 20, 30]
	 * and requested [20, 40] give trash [10, 30], retained [20] and new [40]. Type 1 deletes trash
	 * policies, redeploys retained ones, deploys new ones and recomputes statuses; type 2 deletes
	 * the policies of all persisted groups. In both branches the settings are saved last.
	 */
	public void checkAndUpdateAutomaticDiscAndRemePolicy(DiscoveryAndRemediationBean discoveryAndRemediationBean,DiscoveryAndRemediationBean persistedDisAndReme,Long techId,DCUser dcUser,String mimeVersion) throws Exception{
		Long customerId = persistedDisAndReme.getCustomerId();
		String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
		// Copies are taken because the bean's group list is later replaced with only the newly
		// added ids.
		List<Long> persistedCgIds = new ArrayList<>(persistedDisAndReme.getCustomGroupIds());
		List<Long> requestedCgIds = new ArrayList<>(discoveryAndRemediationBean.getCustomGroupIds());
		if(discoveryAndRemediationBean.getType() == 1)
		{
			List <Long> trashCgIds = getDistinctCgIds(persistedCgIds,requestedCgIds);
			List <Long> retainedCgIds = getRetainedCgIds(persistedCgIds,requestedCgIds);
			List <Long> newlyAddedCgIds = getDistinctCgIds(requestedCgIds,persistedCgIds);
			removeTrashPoliciesForDiscoveryAndRemediation(trashCgIds,customerId);
			List<HashMap<Long, Set<Long>>> cgCollnPolicyMap = SMPPolicyDataProvider.getInstance().getPolicyIdAndCollnIdAssociatedToGroup(retainedCgIds, "DiscoveryAndRemediation");
			// Retained groups are redeployed only when at least one of them actually has a policy;
			// redeploy and new deployments run unaudited here so that a single "updated" event is
			// logged below.
			if(cgCollnPolicyMap.get(0).values().stream().anyMatch(set -> !set.isEmpty())){
				deployModifiedPolicy(customerId,discoveryAndRemediationBean,dcUser,mimeVersion,false,cgCollnPolicyMap);
			}
			if(newlyAddedCgIds != null && !newlyAddedCgIds.isEmpty())
			{
				discoveryAndRemediationBean.setCustomGroupIds(newlyAddedCgIds);
				deployAutomaticDiscoveryPolicy(discoveryAndRemediationBean,dcUser,mimeVersion,false);
			}
			// Statuses are recomputed over retained plus new groups; with the example above that
			// is {20, 40}.
			Set<Long> customGroupIds = new HashSet<>();
			customGroupIds.addAll(newlyAddedCgIds);
			customGroupIds.addAll(retainedCgIds);
			// If the all-computers group is among them, every computer gets status 1 directly;
			// otherwise all computers are reset and only members of the groups are set to 1.
			Boolean isAllComputerCGPresent = DiscoveryAndRemediationDBUtil.getInstance().isAllComputerCustomGroupSelected(new ArrayList<>(customGroupIds));
			if(isAllComputerCGPresent){
				DiscoveryAndRemediationDBUtil.getInstance().updateStatusForAllComputers(customerId,1);
			}else{
				List<Long> resourceIds = DiscoveryAndRemediationDBUtil.getInstance().getCustomGroupMemberIds(new ArrayList<>(customGroupIds),customerId);
				Long [] memberResourceCount = new Long[resourceIds.size()] ;
				DiscoveryAndRemediationDBUtil.getInstance().changeResourceStatusToDefault(customerId);
				changeResourceStatus(customerId,resourceIds.toArray(memberResourceCount),1,false);
			}
			DCEventLogUtil.getInstance().addEvent(30002, loginName, null, "smp.appctrl.eventlog.discrem_auto_policy_updated", null, true);

			getInstance().addOrUpdateDiscoveryAndRemediationData(discoveryAndRemediationBean,techId);
		}else if(discoveryAndRemediationBean.getType() == 2){
			// The returned comma-terminated group names become the event's remark argument.
			String cgNames = removeTrashPoliciesForDiscoveryAndRemediation(persistedCgIds,customerId);
			DiscoveryAndRemediationDBUtil.getInstance().changeResourceStatusToDefault(customerId);
			DCEventLogUtil.getInstance().addEvent(30004, loginName, null, "smp.appctrl.eventlog.discrem_auto_policy_deleted", cgNames, true);
			getInstance().addOrUpdateDiscoveryAndRemediationData(discoveryAndRemediationBean,techId);
		}
	}

	/**
	 * Deploys one automatic policy for each custom group in the bean, so the bean's group list
	 * decides exactly which groups get policies. Status updates and the success event happen only
	 * when isAuditable is true; unaudited callers handle statuses themselves.
	 */
	public void deployAutomaticDiscoveryPolicy(DiscoveryAndRemediationBean discoveryAndRemediationBean,DCUser dcUser,String mimeVersion,Boolean isAuditable) throws Exception{
		String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
		for (Long customGroupId : discoveryAndRemediationBean.getCustomGroupIds()) {
			getInstance().deployDiscoveryRemediationPolicy(customGroupId,discoveryAndRemediationBean,dcUser,mimeVersion,true);
		}
		if (isAuditable) {
			if (DiscoveryAndRemediationDBUtil.getInstance().isAllComputerCustomGroupSelected(discoveryAndRemediationBean.getCustomGroupIds())) {
				DiscoveryAndRemediationDBUtil.getInstance().updateStatusForAllComputers(discoveryAndRemediationBean.getCustomerId(),1);
			} else {
				List<Long> resourceIds = DiscoveryAndRemediationDBUtil.getInstance().getCustomGroupMemberIds(discoveryAndRemediationBean.getCustomGroupIds(), discoveryAndRemediationBean.getCustomerId());
				Long[] memberResources = new Long[resourceIds.size()];
				DiscoveryAndRemediationDBUtil.getInstance().changeResourceStatusToDefault(discoveryAndRemediationBean.getCustomerId());
				getInstance().changeResourceStatus(discoveryAndRemediationBean.getCustomerId(), resourceIds.toArray(memberResources), 1, false);
			}
			DCEventLogUtil.getInstance().addEvent(30000, loginName, null, "smp.appctrl.eventlog.discrem_auto_policy_success", null, true);
		}
	}

	/**
	 * For every group in the map and each of its policies, all of that group's collections are
	 * redeployed and the policy's JSON regenerated. A group with two policies therefore has its
	 * collections redeployed twice.
	 */
	public void deployModifiedPolicy(Long customerId,DiscoveryAndRemediationBean discoveryAndRemediationBean,DCUser dcUser,String mimeVersion,Boolean isAuditable,List<HashMap<Long, Set<Long>>> cgCollnAndPolicyMap) throws Exception{
		// index 0 maps group id to policy ids, index 1 maps group id to collection ids
		if(!cgCollnAndPolicyMap.get(0).values().isEmpty()){
			String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
			for (Long cgId : cgCollnAndPolicyMap.get(0).keySet()) {
				for (Long policyId : cgCollnAndPolicyMap.get(0).get(cgId)) {
					for (Long collnId : cgCollnAndPolicyMap.get(1).get(cgId)) {
						AppConfigDeployService.getInstance().deployModifiedConfiguration(customerId, dcUser, mimeVersion, collnId, Boolean.TRUE);
					}
					AppCtrlCollnFileHandling.getInstance().generateDiscoveryAndRemediationJSON(policyId, customerId,discoveryAndRemediationBean);
				}
			}
			if(isAuditable) {
				// Type 1 logs the automatic-policy remark, any other type the manual one.
				String remark = discoveryAndRemediationBean.getType().equals(1) ? "smp.appctrl.eventlog.discrem_auto_policy_updated" : "smp.appctrl.eventlog.discrem_manual_policy_updated";
				DCEventLogUtil.getInstance().addEvent(30002, loginName, null, remark, null, true);
			}
		}
	}

	/**
	 * Builds a fresh settings row with both creator and modifier set to techId and the current
	 * time in milliseconds. DISCOVERY_ID is left unset and callers add it when updating.
	 */
	private Row setDiscoveryAndRemediationRow( Long customerId, Long techId, Integer type){
		Row discoveryAndRemediationRow = new Row("DiscoveryAndRemediation");
		discoveryAndRemediationRow.set("CREATED_BY",techId);
		discoveryAndRemediationRow.set("LAST_MODIFIED_BY",techId);
		discoveryAndRemediationRow.set("LAST_MODIFIED_ON",System.currentTimeMillis());
		discoveryAndRemediationRow.set("CUSTOMER_ID",customerId);
		discoveryAndRemediationRow.set("TYPE",type);
		return discoveryAndRemediationRow;
	}

	/**
	 * discoveryId is an Object because the insert path passes the value from a row that has not
	 * been persisted yet. A null or empty list adds no rows, which on update leaves the exclusion
	 * list empty.
	 */
	private void setLocalAdminExcludeUsers (DataObject localAdminExcludeUsersDO, List<LocalAdminUserBean> localAdminUserBeans, Object discoveryId) throws Exception {
		if(localAdminUserBeans != null && localAdminUserBeans.size() > 0) {
			for(LocalAdminUserBean localAdminUserBean : localAdminUserBeans){
				Row row = new Row("LocalAdminExcludeUser");
				row.set("ACCOUNT_NAME",localAdminUserBean.getUserName());
				row.set("BUILTIN_ADMIN_USER",localAdminUserBean.getBuildInAdminUser());
				row.set("DISCOVERY_ID",discoveryId);
				localAdminExcludeUsersDO.addRow(row);
			}
		}
	}

	/**
	 * Returns the ids of the first list that are absent from the second, keeping the first list's
	 * order and duplicates. contains compares Long values with equals, so equal ids match even
	 * when they are different objects.
	 */
	private List<Long> getDistinctCgIds(List<Long> firstCgIds, List<Long> secondCgIds){
		List<Long> cgIdList =  new ArrayList<>();
		for(Long id:firstCgIds){
			if(!secondCgIds.contains(id)){
				cgIdList.add(id);
			}
		}
		return cgIdList;
	}

	/**
	 * Returns the ids present in both lists, in the order of the existing list.
	 */
	private List<Long> getRetainedCgIds(List<Long> existingCgIds, List<Long> currentCgIds){
		List<Long> retainedCgIds = new ArrayList<>();
		for(Long id:existingCgIds){
			if(currentCgIds.contains(id)){
				retainedCgIds.add(id);
			}
		}
		return  retainedCgIds;
	}

	private Boolean compareCustomGroupIds ( List<Long> persistedCgIds,  List<Long> currentCgIds) {
		if (persistedCgIds.isEmpty() && currentCgIds != null && currentCgIds.isEmpty()) {
			return true;
		} else if(persistedCgIds == null || currentCgIds == null || persistedCgIds.size() != currentCgIds.size())  {
			return false;
		} else {
			Collections.sort(persistedCgIds);
			Collections.sort(currentCgIds);
			return persistedCgIds.equals(currentCgIds);
		}
	}

	/**
	 * Gathers the policy ids of every given group, deletes them all in one call, and returns the
	 * group names, each followed by a comma. For example, groups named A and B give "A,B,".
	 */
	private String removeTrashPoliciesForDiscoveryAndRemediation(List<Long> trashCgIds ,Long customerId) throws Exception{
		StringBuffer cgNames = new StringBuffer();
		List<Long> trashPolicyIds = new ArrayList<>();
		HashMap cgPolicyMap = SMPPolicyDataProvider.getInstance().getPolicyIDAssociatedToGroup(trashCgIds, "DiscoveryAndRemediation");
		HashMap<Long, String> resNames = (HashMap<Long, String>) SMPResourceUtil.getInstance().getResourceNames(trashCgIds);
		for (Long cgId : trashCgIds) {
			cgNames.append(resNames.get(cgId).concat(","));
			trashPolicyIds.addAll((Collection) cgPolicyMap.get(cgId));
		}
		AppCtrlPolicyCollectionUtil.getInstance().deleteAppCtrlPolicy(trashPolicyIds,customerId,"DiscoveryAndRemediation");
		return cgNames.toString();
	}
}
