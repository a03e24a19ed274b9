/*
 * Carries out the follow-up work after an application group is created, modified or deleted, and
 * each handler reads its inputs from a JSON object built by the caller. Creation and modification
 * regenerate the group's JSON file, deletion removes it, and all three refresh the customer's
 * global settings through AppCtrlCollnFileHandling. Modification and deletion also refresh the
 * affected policies' collection files and fire a policy-modify event through AppPolicyHandler for
 * each such policy. A missing or wrongly typed key throws inside the try, so the handler logs the
 * error and stops partway, leaving the later steps undone.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyEvent;
import com.me.smp.applicationcontrol.core.listeners.policy.AppPolicyHandler;
import com.me.smp.common.collections.SMPMetaDataUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class PostAppGroupTaskUtil {

	private static PostAppGroupTaskUtil postAppGroupTaskUtil;
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

	private PostAppGroupTaskUtil() {

	}

	private static class SingletonClass {
		private static final PostAppGroupTaskUtil INSTANCE = new PostAppGroupTaskUtil();
	}

	public static PostAppGroupTaskUtil getInstance() {
		return SingletonClass.INSTANCE;
	}

	public void postAppGroupCreation(final JSONObject jsonObject) {
		String sourceMethod = "postAppGroupCreation";
		try {
			Long appGroupID = (Long) jsonObject.get("appGroupID");
			Long customerID = (Long) jsonObject.get("customerID");
			// appGroupType can arrive as any value whose text is an integer, which is why it goes
			// through toString and parseInt; the ids must already be Long or the cast throws.
			Integer appGroupType = Integer.parseInt(jsonObject.get("appGroupType").toString());
			AppCtrlCollnFileHandling.getInstance().generateAppGroupJSON(appGroupID, customerID);
			AppCtrlCollnFileHandling.getInstance().generateAndUpdateACPGlobalSettings(customerID, appGroupType);
		} catch (final Exception ex) {
			appCtrlLogger.log(Level.SEVERE, sourceMethod + "Exception while modification of App group from Listener", ex);
		}
	}

	public void postAppGroupModification(final JSONObject jsonObject) {
		String sourceMethod = "modifyAppGroup";
		try {
			Long appGroupID = (Long) jsonObject.get("appGroupID");
			Long customerID = (Long) jsonObject.get("customerID");
			Long modifiedTime = (Long) jsonObject.get("modifiedTime");
			Long modifiedBy = (Long) jsonObject.get("modifiedBy");
			Integer appGroupType = Integer.parseInt(jsonObject.get("appGroupType").toString());
			Integer platformType = Integer.parseInt(jsonObject.get("platformType").toString());
			AppCtrlCollnFileHandling.getInstance().generateAppGroupJSON(appGroupID, customerID);
			AppCtrlCollnFileHandling.getInstance().generateAndUpdateACPGlobalSettings(customerID, appGroupType);
			// This refreshes the collection files of every policy using the group, asynchronously,
			// before the policy events below are fired.
			AppCtrlPolicyCollectionUtil.getInstance().invokeCollnFileUpdationAsync(appGroupID, customerID, platformType);
			//Create the App event and invoke the modify event for the first custom group of each policy
			List<Long> policyIDs = AppCtrlPolicyDBUtil.getInstance().getPoliciesAssociatedToAppGroup(appGroupID);
			for(Long policyID :policyIDs) {
				HashMap<Long,Integer> customGroup = SMPPolicyDataProvider.getInstance().getCustomGroupDetailsAssociatedToPolicy(policyID,"AppGroup");
				// The break means only the first custom group the HashMap yields gets an event;
				// HashMap iteration order is unspecified, so which group that is is not fixed. A
				// policy with no custom group gets no event.
				for(Long cgId: customGroup.keySet()){
					AppPolicyEvent appPolicyEvent = new AppPolicyEvent(policyID, cgId, customGroup.get(cgId), modifiedBy, modifiedTime, jsonObject);
					AppPolicyHandler.getInstance().invokeAppPolicyListeners(appPolicyEvent, AppCtrlConstants.APP_POLICY_MODIFY);
					break;
				}
			}
			
		} catch (final Exception ex) {
			appCtrlLogger.log(Level.SEVERE, sourceMethod + "Exception while modification of App group from Listener", ex);
		}
	}

	public void postAppGroupDeletion(final JSONObject jsonObject) {
		String sourceMethod = "deleteAppGroup";
		try {
			Long appGroupID = (Long) jsonObject.get("appGroupID");
			Long customerID = (Long) jsonObject.get("customerID");
			Long modifiedTime = (Long) jsonObject.get("modifiedTime");
			Long modifiedBy = (Long) jsonObject.get("modifiedBy");
			String loginName = jsonObject.get("loginName").toString();
			Integer appGroupType = Integer.parseInt(jsonObject.get("appGroupType").toString());
			Integer platformType = Integer.parseInt(jsonObject.get("platformType").toString());
			String appGroupFile = SMPMetaDataUtil.getInstance().getJsonPathForAppGroups(customerID, appGroupID);
			Boolean isPrivilege = Boolean.FALSE;
			// A group type listed in PRIVILEGE_TYPES marks this deletion as privilege-related,
			// which later decides whether privilege status is cleared.
			if (appGroupType != null && Arrays.asList(AppCtrlConstants.PRIVILEGE_TYPES).contains(appGroupType)) {
				isPrivilege = Boolean.TRUE;
			}
			// The list taken from the JSON is changed in place by removeAll below, so the caller's
			// object, which is also passed to each AppPolicyEvent, sees the reduced list.
			final List<Long> policyIDs = (List<Long>) jsonObject.get("policyIDs");
			// The group's file is removed before global settings are regenerated; the existence
			// check skips the delete when no file was written.
			if (ApiFactory.getFileAccessAPI().isFileExists(appGroupFile)) {
				ApiFactory.getFileAccessAPI().deleteFile(appGroupFile);
			}
			AppCtrlCollnFileHandling.getInstance().generateAndUpdateACPGlobalSettings(customerID, appGroupType);
			// Policies reported as removed are dropped before collections are looked up. Only the
			// remaining policies have their privilege status cleared, their collection files
			// refreshed and a modify event fired.
			final List<Long> removedPolicies = AppCtrlPolicyCollectionUtil.getInstance().deleteEmptyPolicy(policyIDs, customerID, loginName);
			policyIDs.removeAll(removedPolicies);
			final List<Long> collectionIDs = new ArrayList<Long>(SMPPolicyDataProvider.getInstance().getCollectionAssociatedToPolicy(policyIDs, true).keySet());
			// The privilege flag is set to false only when the group was a privilege type and at
			// least one policy remains.
			if (isPrivilege && !policyIDs.isEmpty()) {
				AppCtrlPolicyDBUtil.getInstance().updatePrivilegeStatus(policyIDs, false);
			}
			// This overload receives the remaining policy ids and their collection ids computed
			// above, instead of looking up the group's policies itself as modification does.
			AppCtrlPolicyCollectionUtil.getInstance().invokeCollnFileUpdationAsync(appGroupID, customerID, policyIDs, collectionIDs, platformType);
			//Create the App event and invoke the modify event for the first custom group of each policy
			for(Long policyID :policyIDs) {
				HashMap<Long,Integer> customGroup = SMPPolicyDataProvider.getInstance().getCustomGroupDetailsAssociatedToPolicy(policyID,"AppGroup");
				// As in modification, only the first custom group per policy gets an event.
				for(Long cgId: customGroup.keySet()){
					AppPolicyEvent appPolicyEvent = new AppPolicyEvent(policyID, cgId, customGroup.get(cgId), modifiedBy, modifiedTime, jsonObject);
					AppPolicyHandler.getInstance().invokeAppPolicyListeners(appPolicyEvent, AppCtrlConstants.APP_POLICY_MODIFY);
					break;
				}
			}
		} catch (final Exception e) {
			appCtrlLogger.log(Level.SEVERE, sourceMethod + "Exception while deleting App group association from Listener", e);
		}
	}

}
