/*
 * Sends application-control audit events to SecurityOneLineLogger under the fixed module name
 * "ApplicationControl" at INFO level. Each public log method packs identifiers into a json-simple
 * JSONObject and passes it, with the caller-supplied method name, to addLog. A single shared
 * instance is reached through getInstance. Failures while building or sending an entry are caught
 * and noted on "AppCtrlLogger" rather than thrown. The batch policyLog fans out to the
 * single-entry overload once per policy and group pair.
 */
package com.me.smp.applicationcontrol.core.util;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.smp.common.api.v1.model.CustomGroupBean;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class ACPOneLineLogUtil {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	
	private ACPOneLineLogUtil() {
	}
	
	/**
	 * The holder class is initialised on the first getInstance call, and class initialisation runs
	 * once, so every caller gets the same object without locking.
	 */
	private static class SingletonClass {
		private static final ACPOneLineLogUtil INSTANCE = new ACPOneLineLogUtil();
	}

	public static ACPOneLineLogUtil getInstance() {
		return SingletonClass.INSTANCE;
	}

	/**
	 * Short form that records only the group ID and type.
	 */
	public void appGroupLog(Long appGroupId,Integer appGroupType,String oneLineMethodName) {
		try {
			JSONObject appGroupDetailsJson = new JSONObject();
			appGroupDetailsJson.put("appGroupID", appGroupId);
			appGroupDetailsJson.put("appGroupType", appGroupType);
			this.addLog(appGroupDetailsJson, oneLineMethodName);
		} catch (Exception e) {
			// Only a fixed message is logged; the exception and its details are dropped, and the
			// caller is not told that the entry was lost.
			appCtrlLogger.info("Json exception while Adding the data to OneLine Logger");
		}
	}
	
	/**
	 * Full form: the user ID is stored as appGroupModifiedUser and the time as
	 * appGroupModifiedTime, and these key names are what consumers of the one-line log see.
	 */
	public void appGroupLog(Long appGroupId,Integer appGroupType,Integer platformID,Integer appGroupCategory,Long userID,Long modifiedTime, String oneLineMethodName) {
		try {
			JSONObject appGroupDetailsJson = new JSONObject();
			appGroupDetailsJson.put("appGroupID", appGroupId);
			appGroupDetailsJson.put("appGroupType", appGroupType);
			appGroupDetailsJson.put("platformID", platformID);
			appGroupDetailsJson.put("appGroupCategory", appGroupCategory);
			appGroupDetailsJson.put("appGroupModifiedUser", userID);
			appGroupDetailsJson.put("appGroupModifiedTime", modifiedTime);
			this.addLog(appGroupDetailsJson, oneLineMethodName);
		} catch (Exception e) {
			appCtrlLogger.info("Json exception while Adding the data to OneLine Logger");
		}
	}
	
	/**
	 * Emits one entry per policy and custom group pair. For example, policy 7 mapped to groups 11
	 * and 12 produces two entries. Each group ID is looked up in customGroupNameMap for its name
	 * and category. The Integer values of the inner map are not read.
	 */
	public void policyLog(HashMap<Long,CustomGroupBean> customGroupNameMap, HashMap<Long, HashMap<Long,Integer>> policyCGMap, String oneLineMethodName) {
        for(Map.Entry<Long, HashMap<Long,Integer>> entry : policyCGMap.entrySet()){
        	Long policyID = (Long) entry.getKey();
        	CustomGroupBean customGroupBean = null;
        	HashMap<Long,Integer> customGroupDetails = entry.getValue();
        	for(Long customGroupID : customGroupDetails.keySet()) {
        		customGroupBean = customGroupNameMap.get(customGroupID);
        		policyLog(customGroupID, customGroupBean.getName(), customGroupBean.getCgCategory(), policyID, oneLineMethodName);
        	}
        }
	}

	/**
	 * The key names mix cases ("CustomGroupID", "CUSTOM_GROUP_CATEGORY", "policyID"), and
	 * downstream readers depend on these exact spellings.
	 */
	public void policyLog(Long customGroupID,String customGroupName,Integer customGroupCategory,Long policyID, String oneLineMethodName) {
		try {
			JSONObject customGroupDetailsJson = new JSONObject();
			customGroupDetailsJson.put("CustomGroupID", customGroupID);
			customGroupDetailsJson.put("CustomGroupName", customGroupName);
			customGroupDetailsJson.put("CUSTOM_GROUP_CATEGORY", customGroupCategory);
			customGroupDetailsJson.put("policyID", policyID);
			this.addLog(customGroupDetailsJson, oneLineMethodName);
		} catch (Exception e) {
			appCtrlLogger.info("Json exception while Adding the data to OneLine Logger");
		}
	}
	
	/**
	 * The resource ID is written under the key "ComputerId".
	 */
	public void tempPolicyLog(Long resourceID, String oneLineMethodName) {
		try {
			JSONObject resourceDetails = new JSONObject();
			resourceDetails.put("ComputerId", resourceID);
			this.addLog(resourceDetails, oneLineMethodName);
		} catch (Exception e) {
			appCtrlLogger.info("Json exception while Adding the data to OneLine Logger");
		}
	}

	/**
	 * Every log method ends here. Callers may also pass their own JSON directly, and no exception
	 * handling is added at this level.
	 */
	public void addLog(JSONObject objDetails, String oneLineMethodName) {
		SecurityOneLineLogger.log("ApplicationControl", oneLineMethodName, objDetails, Level.INFO);
	}
}
