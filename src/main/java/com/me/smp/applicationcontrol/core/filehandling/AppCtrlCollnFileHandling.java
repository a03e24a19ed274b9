/*
 * Writes the files that describe application control policies to per-customer folders, and
 * rebuilds the per-domain meta data that points to them. The policy JSON lists each app group's
 * file name and version, plus a policy settings template entry. After writing it, the policy's
 * meta file path is stored in the Policy row's POLICY_META_FILE column. The collection writer
 * later reads that column back into the collection JSON. The three generateACMetaData overloads
 * collect their inputs from a Properties map, from a collection, or directly. They reach
 * generateACMetaCG only when the target resource type is 101. That method writes Windows and Mac
 * XML for each domain and registers them. The class is a lazily created singleton with no instance
 * fields.
 */
package com.me.smp.applicationcontrol.core.filehandling;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.DiscoveryAndRemediationBean;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;
import com.me.smp.applicationcontrol.api.v1.service.PolicySettingService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlAdvDBUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.applicationcontrol.core.util.PolicySettingsDBUtil;
import com.me.smp.applicationcontrol.core.util.dataprovider.ACPDataProvider;
import com.me.smp.common.collections.ISMPPolicyDataProvider;
import com.me.smp.common.collections.SMPMetaDataUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCtrlCollnFileHandling {
	
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlCollnFileHandling.class.getName();

	private AppCtrlCollnFileHandling() {

	}

	/**
	 * Holder idiom: INSTANCE is built when this nested class is first loaded, on the first
	 * getInstance call, and the JVM's class initialization makes that creation thread-safe.
	 */
	private static class SingletonClass {
		private static final AppCtrlCollnFileHandling INSTANCE = new AppCtrlCollnFileHandling();
	}

	public static AppCtrlCollnFileHandling getInstance() {
		return SingletonClass.INSTANCE;
	}

	/**
	 * The path is resolved outside the try, so a failure there reaches the caller. Failures while
	 * fetching or writing are only logged, and the file may be left unwritten.
	 */
	public void generateAppGroupJSON(Long appGroupId, Long customerID) {
		String appGroupFile = SMPMetaDataUtil.getInstance().getJsonPathForAppGroups(customerID, appGroupId);
		try {
			JSONObject jsonObject = AppGroupService.getInstance().getAppGroupDetails(customerID, appGroupId)
					.fetchAsJSON();
			// The group file omits platformID. The policy JSON records each group's PLATFORM_ID
			// next to its file name instead.
			jsonObject.remove("platformID");
			ApiFactory.getFileAccessAPI().writeFile(appGroupFile, jsonObject.toString().getBytes());
		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, sourceClass + ": Exception while creating Appgroup Fil", e);
		}
	}

	/**
	 * Unlike the group and settings writers, this throws on read or write failures. If the policy
	 * DO is null or empty, it still writes "{}" and still records the meta path.
	 */
	public void generateAppPolicyJSON(Long policyID, Long customerID) throws Exception{
		appCtrlLogger.log(Level.INFO, "generateAppPolicyJSON method invoked");
		JSONObject jsonObj = new JSONObject();
		List<Long> policyList = new ArrayList<Long>();
		policyList.add(policyID);
		DataObject policyDO = AppCtrlPolicyDBUtil.getInstance().getAppPolicyDataFromDB(policyList);
		DataObject policySettingDO = PolicySettingsDBUtil.getInstance().getPolicySettingsDO(policyID);
		String policyFileNameComplete = SMPMetaDataUtil.getInstance().getJsonPathForAppCtrlPolicy(customerID, policyID);
		if(policyDO != null && !policyDO.isEmpty()) {
			Row policyrow = policyDO.getFirstRow("Policy");
			jsonObj.put("policyID",policyrow.get("POLICY_ID"));
			jsonObj.put("policy_modified_time",policyrow.get("MODIFIED_TIME"));
			// The variable is reused: FLEXIBILITY and NEED_PRIVILEGE come from the first
			// ApplicationPolicyDetails row, not from the Policy row.
			policyrow = policyDO.getFirstRow("ApplicationPolicyDetails");

			jsonObj.put("flexibility",policyrow.get("FLEXIBILITY"));
			// Only these two privilege flags default to 0. privilegeMgmtEnabled,
			// manualElevationEnabled and autoElevateEnabled are absent, not 0, unless some group
			// sets them.
			jsonObj.put("privilegeSpecificAppsEnabled",0);
			jsonObj.put("privilegeWhiteAppsEnabled",0);

			Boolean isPrivilegedPolicy =(Boolean) policyrow.get("NEED_PRIVILEGE");
			Iterator appGroupsIterator = policyDO.getRows("ApplicationGroupDetails");
			JSONArray appGroups = new JSONArray();
			JSONObject appGroupObj = new JSONObject();
			// The folder is stored once. Each group entry carries only a file name built from
			// APP_GROUP_ID, so id 42 gives "42.json".
			appGroupObj.put("appGroupsPath", SMPMetaDataUtil.getInstance().getFolderPathForAppGroups(customerID));

			while (appGroupsIterator.hasNext()){
				JSONObject groupObj = new JSONObject();
				StringBuffer buffer = new StringBuffer();

				Row appGroupRow = (Row) appGroupsIterator.next();
				Integer appGroupType = ((Integer)appGroupRow.get("GROUP_TYPE"));

				// Flags are per policy but set inside the per-group loop. Once any group sets a
				// flag to 1 it stays 1, so each flag is an OR over all groups. With no group rows,
				// privilegeMgmtEnabled never appears, even for a privileged policy.
				if(isPrivilegedPolicy!=null && isPrivilegedPolicy == Boolean.TRUE) {
					jsonObj.put("privilegeMgmtEnabled", 1);
					if (((Boolean) appGroupRow.get("MANUAL_ELEVATION"))) {
						jsonObj.put("manualElevationEnabled", 1);
					}

					// appGroupType is an Integer, so contains compares by value against the
					// constant type arrays.
					if(Arrays.asList(AppCtrlConstants.PRIVILEGE_SPECIFIC_APPGROUP_TYPES).contains(appGroupType)){
						jsonObj.put("privilegeSpecificAppsEnabled",1);
					}

					if(Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(appGroupType)){
						jsonObj.put("privilegeWhiteAppsEnabled",1);
					}

					// Group types 5 and 4 set autoElevateEnabled. A privileged policy with groups
					// of only other types leaves it absent.
					if (appGroupType.equals(5) ||appGroupType.equals(4)) {
						jsonObj.put("autoElevateEnabled", 1);
					}
				}
				buffer.append(appGroupRow.get("APP_GROUP_ID"));
				buffer.append(".json");
				groupObj.put("fileName",buffer.toString());
				// LAST_UPDATED_TIME serves as the group file's version, letting a reader tell
				// whether a listed group file has changed.
				groupObj.put("version",appGroupRow.get("LAST_UPDATED_TIME"));
				groupObj.put("platformID",appGroupRow.get("PLATFORM_ID"));
				appGroups.put(groupObj);
			}
			appGroupObj.put("appGroups", appGroups);

			jsonObj.put("appGroupsData", appGroupObj);
			// The settings section is added only when the template table is present and has a
			// first row. Otherwise the key policySettingsData is absent.
			if (policySettingDO.containsTable("AppCtrlPolicySettingsTemplate")) {
				Row policySettingRow = policySettingDO.getFirstRow("AppCtrlPolicySettingsTemplate");
				if (policySettingRow!=null) {
					JSONObject policySettingObj = new JSONObject();
					policySettingObj.put("policySettingsPath", SMPMetaDataUtil.getInstance().getFolderPathForPolicySettings(customerID));
					// Parsing through toString accepts TEMPLATE_ID whatever numeric type the row
					// holds. Template 7 gives fileName "7.json" with MODIFIED_TIME as its version.
					Long templateId = Long.parseLong(policySettingRow.get("TEMPLATE_ID").toString());
					JSONObject groupObj = new JSONObject();
					StringBuffer buffer = new StringBuffer();					
					buffer.append(templateId);
					buffer.append(".json");
					groupObj.put("fileName",buffer.toString());
					groupObj.put("version",policySettingRow.get("MODIFIED_TIME"));
					policySettingObj.put("settings",groupObj);
					jsonObj.put("policySettingsData", policySettingObj);
				}
			}
			
		}
		ApiFactory.getFileAccessAPI().writeFile(policyFileNameComplete, jsonObj.toString().getBytes());
		// The stored path is the meta path derived from customer and policy, not the file just
		// written. A failure while storing it is only logged.
		setMetaFileForPolicy(policyID,SMPMetaDataUtil.getInstance().getJsonMetaPathForAppCtrlPolicy(customerID,policyID));		
	}
	
	/**
	 * Key lookups and the config id resolution run before the try, so their exceptions reach the
	 * caller. Failures inside the try are logged and swallowed.
	 */
	public void generateAppPolicyCollnMeta(Properties props) {
		String sourceMethod = "generateAppPolicyJSON";
		Long collectionID = (Long) props.get("collectionId");
		Integer configId = CollectionUtil.getConfigIdForCollectionId(collectionID);
		DataObject collnDO = (DataObject) props.get("collectionDO");
		try {
			
			Long customerID = (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
			DataObject policyDO = AppCtrlPolicyDBUtil.getInstance().getPolicyDeployData(collectionID);
			generateAppPolicyCollnMeta(policyDO,collectionID,customerID,configId);
		} catch (DataAccessException e) {
			appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception : ", e);
		}
		catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception : ", e);
		}
	}
	
	/**
	 * With a null or empty DO nothing is written, and any previous XML and JSON stay as they were.
	 */
	public void generateAppPolicyCollnMeta(DataObject policyDO, Long collectionID, Long customerID,Integer configId) throws Exception {	
		if (policyDO !=null && !policyDO.isEmpty() ) {
			String policyFileNameComplete = DCMetaDataUtil.getInstance().getXMLFilePathForColln(customerID, collectionID, DCMetaDataUtil.getInstance().getConfigFileName(configId));
			DCMetaDataUtil.getInstance().generateXML(policyDO, policyFileNameComplete);
			// The JSON goes next to the XML under the same name. replace changes every ".xml" in
			// the path, so "a/coll.xml" becomes "a/coll.json".
			policyFileNameComplete = policyFileNameComplete.replace(".xml", ".json");
			JSONObject resultJSON = new JSONObject();
			JSONArray policyArray = new JSONArray();
			Iterator policyIterator = policyDO.getRows("Policy");
			while(policyIterator.hasNext()) {
				 Row policyRow = (Row)policyIterator.next();
				 HashMap<String, Object> policyHashmap = new HashMap<String, Object>();
				 policyHashmap.put("policyID", policyRow.get("POLICY_ID"));
				 policyHashmap.put("policyMetaFile", policyRow.get("POLICY_META_FILE"));
				 // org.json wraps the map as a JSONObject and skips null values. A policy whose
				 // POLICY_META_FILE is null therefore gets an entry with only policyID.
				 policyArray.put(policyHashmap);
			}
			resultJSON.put("collectionId", collectionID);
	        resultJSON.put("policy", policyArray);
			// The old JSON is deleted before the new one is written, so the result holds exactly
			// the policies in this DO.
			ApiFactory.getFileAccessAPI().deleteFile(policyFileNameComplete);
			ApiFactory.getFileAccessAPI().writeFile(policyFileNameComplete, resultJSON.toString().getBytes());
		}		
	}
	
	/**
	 * Serializes the whole meta data DO returned for "AppGroup" into a fixed file name.
	 * checkAndCreateAppCtrlPolicyDir returns the customer's policy folder, creating it first if
	 * needed.
	 */
	public void generateAppPolicyMetaJSON(Long customerID) throws Exception{
		appCtrlLogger.log(Level.INFO, "generateAppPolicyMetaJSON method invoked");
		String tempFile = SMPMetaDataUtil.getInstance().checkAndCreateAppCtrlPolicyDir(customerID)
				+ File.separator + "appctrl-policy-meta-data.json";		
		
		DataObject dataObject =  AppCtrlPolicyDBUtil.getInstance().getPolicyMetaData("AppGroup", customerID);
		String data = Do2JsonConverter.getJsonString(dataObject);
		ApiFactoryProvider.getFileAccessAPI().writeFile(tempFile, data.getBytes());		
	}	
	
	public void generateACMetaData(Properties props) throws SyMException {
		String sourceMethod = "generateACMetaData";
		Boolean generateJSON = (Boolean) props.get("generateJSONFromDO");
		Long collectionID = (Long) props.get("collectionId");
		Integer configId = CollectionUtil.getConfigIdForCollectionId(collectionID);
		String configType = (String) props.get("CONFIG_TYPE");
		Integer platFormID = (Integer) props.get("platformID");
		List<Long> resourceIDs = (ArrayList<Long>) props.get("selectedCGList");
		// The comparison ignores case: "computer" gives target type 1, and any other value, such
		// as "User", gives 2. A missing CONFIG_TYPE fails here, before the try.
		Integer targetType = (configType.compareToIgnoreCase("Computer")) == 0 ? 1 : 2;
		try {
			// Config 2001 gives apply type 1, and every other config gives 2.
			Integer applyType = (configId == 2001) ? 1 : 2;
			HashMap<String, List<Long>> domainResourceMap = SMPPolicyDataProvider.getInstance().getDomainNameResourceMap(resourceIDs);
			DataObject collnDO = (DataObject) props.get("collectionDO");
			// This value decides whether anything is generated: the dispatcher acts only on 101.
			int targetResourceType = SMPResourceUtil.getInstance().getTargetResourceType(resourceIDs);
			int osType = ACPDataProvider.getInstance().osPlatformCollectionContains(collectionID,true);
			Long customerID = (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
			// Only DataAccessException and DCAPIException are caught, and they are logged without
			// the exception. A SyMException from generation reaches the caller.
			generateACMetaData(customerID, collectionID, osType, domainResourceMap, targetType, applyType, platFormID, configId, targetResourceType);
		} catch (DataAccessException e) {
			appCtrlLogger.log(Level.SEVERE, "Exception occurred while processing : " + sourceMethod + " :: " + sourceClass);
		}
		catch (DCAPIException e) {
			appCtrlLogger.log(Level.SEVERE, "Exception occurred while processing : " + sourceMethod + " :: " + sourceClass + "Resources Does Not belong to a Type");
		}
	}
	
	public void generateDiscoveryAndRemediationJSON(Long policyId, Long customerId, DiscoveryAndRemediationBean discoveryAndRemediationBean) throws Exception {
		appCtrlLogger.log(Level.INFO, "generateAppPolicyJSON method invoked");
		
		
		// A discovery id of -1 is rejected before any database access or file write.
		if(discoveryAndRemediationBean.getDiscId() == -1 ) {
			throw new Exception("Un handled or null discovery id");
		}
		JSONObject jsonObj = new JSONObject();
		Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_ID"),policyId,0);
		DataObject policyDO = DataAccess.get("Policy",criteria);
		
		String policyFileNameComplete = SMPMetaDataUtil.getInstance().getJsonPathForAppCtrlDiscoveryAndRemediation(customerId, policyId);
		
		Row policyrow = null;
		// An unknown policy id still produces a file, holding only the discovery_and_remediation
		// section.
		if(!policyDO.isEmpty()) {
			policyrow = policyDO.getFirstRow("Policy");
			jsonObj.put("policyID",policyrow.get("POLICY_ID"));
			jsonObj.put("policy_modified_time",policyrow.get("MODIFIED_TIME"));
			
		}
		
		jsonObj.put("discovery_and_remediation", discoveryAndRemediationBean.fetchProperties());
		
		ApiFactory.getFileAccessAPI().writeFile(policyFileNameComplete, jsonObj.toString().getBytes());
		// Here the meta path is derived from the written file's path rather than from customer and
		// policy ids.
		setMetaFileForPolicy(policyId,SMPMetaDataUtil.getInstance().getJsonMetaPathForDiscoveryAndRemediation(policyFileNameComplete));		
	}
	
	
	/**
	 * Passing -1 for osType makes the method look it up from the collection. If resolving the
	 * resource type throws DCAPIException, targetResourceType stays -1 and the dispatcher does
	 * nothing.
	 */
	public void generateACMetaData(Long collectionId, Long customerID, int osType)throws SyMException {
		String sourceMethod = "generateACMetaData";
		int targetResourceType = -1;
		HashMap<String, Object> metaHashMap = null;
		ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
		List<Long> resourceIds = smpPolicyDataProvider.getResourceIDsAssociatedToCollection(collectionId);
		HashMap<String, List<Long>> domainResourceMap = SMPPolicyDataProvider.getInstance().getDomainNameResourceMap(resourceIds);
		try {
		targetResourceType = SMPResourceUtil.getInstance().getTargetResourceType(resourceIds);
		} catch (DCAPIException e) {
			appCtrlLogger.log(Level.SEVERE, "Exception occurred while processing : " + sourceMethod + " :: " + sourceClass + "Resources Does Not belong to a Type");
		}
		// metaHashMap is always null at this point, so the collection meta data is always fetched.
		// If that returns null, nothing is generated.
		if (metaHashMap == null)
			metaHashMap = smpPolicyDataProvider.getCollectionMetaData(collectionId);
		if(metaHashMap != null) {
			if(osType == -1) {
				osType = ACPDataProvider.getInstance().osPlatformCollectionContains(collectionId,true);
			}
			// Each value is parsed through toString, so the map may hold Integer, Long or String
			// values for these keys.
			generateACMetaData( customerID,  collectionId,  osType,
					 domainResourceMap,  Integer.parseInt(metaHashMap.get("targetType").toString()),  Integer.parseInt(metaHashMap.get("applyType").toString()),  Integer.parseInt(metaHashMap.get("platFormID").toString()), Integer.parseInt(metaHashMap.get("configID").toString()),targetResourceType);
		}
	}

	public void generateACMetaData(Long customerID, Long collectionID, int osType, HashMap<String, List<Long>> domainResourceMap, Integer targetType, Integer applyType, Integer platFormID,Integer configId,int targetResourceType) throws SyMException {
		// Only resource type 101 leads to generation. Every other value, including the -1
		// fallback, returns silently.
		switch (targetResourceType) {
		case 101:
			generateACMetaCG(customerID, collectionID, osType, domainResourceMap, targetType, applyType, platFormID, configId);
			break;
		}
	}
	
	public void generateACMetaCG(Long customerID, Long collectionID, int osType, HashMap<String, List<Long>> domainResourceMap, Integer targetType, Integer applyType, Integer platFormID, Integer configId) throws SyMException {
		appCtrlLogger.log(Level.INFO, "AppCtrlCollnFileHandling: generateACMetaCG invoked (generation comp-ac)");
		String winMetaDataFile = "";
		String winMetaDataFileKey = "";
		String macMetaDataFile = "";
		String macMetaDataFileKey = "";
		boolean isWindows = false;
		boolean isMac = false;
		// Target type 1 sets both Windows and Mac computer keys. Type 2 sets only the Windows user
		// key, so the Mac strings stay empty and the Mac block is skipped. Any other value leaves
		// all four empty.
		switch (targetType) {
		case 1:
			winMetaDataFileKey = "ACMComputerMetaData";
			winMetaDataFile = SMPMetaDataUtil.getInstance().getMetaDataFileNameForKey("ACMComputerMetaData");
			macMetaDataFileKey = "ACMMacComputerMetaData";
			macMetaDataFile = SMPMetaDataUtil.getInstance().getMetaDataFileNameForKey("ACMMacComputerMetaData");
			break;
		case 2:
			winMetaDataFileKey = "ACMUserMetaData";
			winMetaDataFile = SMPMetaDataUtil.getInstance().getMetaDataFileNameForKey("ACMUserMetaData");
			break;
		}
		// A non-positive osType is resolved from the collection when the id is positive. After
		// that, 1 marks Windows, 2 marks Mac and 4 marks both. Any other result, such as 3, leaves
		// both flags false.
		if(osType < 1 && collectionID > 0 ) {
			osType = ACPDataProvider.getInstance().osPlatformCollectionContains(collectionID,true);
		}
		if (osType == 1) {
			isWindows = true;
		}else if (osType == 2) {
			isMac = true;
		}else if (osType == 4) {	
			isMac = true;
			isWindows = true;
		}
		
		// Each domain gets its own query, XML files and meta regeneration. A DataAccessException
		// is logged and the loop moves on to the next domain. A SyMException stops the loop and
		// propagates.
		for (String nameSpace : domainResourceMap.keySet()) {
			try {
				SelectQuery winQuery = DCMetaDataUtil.getInstance().getCollectionMetaDataBaseQuery(customerID, nameSpace, targetType, 2, platFormID, null);
				// The clone is taken before any Windows changes, so the Mac query starts from the
				// unmodified base query.
				SelectQuery macQuery = (SelectQuery)winQuery.clone();
				String winConfigMetaDataXMLFile = DCMetaDataUtil.getInstance().getXMLFilePathForDomain(customerID, nameSpace, winMetaDataFile);
				// The two joins reach ApplicationGroupDetails from Policy. The added criteria then
				// keeps only policies with a group whose PLATFORM_ID is 1; the Mac query below
				// uses 2.
				winQuery = SMPPolicyDataProvider.getInstance().getTargetBasedCollectionMetaDataQuery(winQuery, 2000, -1L, 101, 1);
				winQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[] { "POLICY_ID" }, new String[] { "APP_POLICY_ID" }, 2));
				winQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" }, 2));
				winQuery.setCriteria(winQuery.getCriteria().and(new Criteria(Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), Integer.valueOf(1), 0)));
				DataObject winCollnMetaDO = SyMUtil.getPersistence().get(winQuery);
				// Collection modified times are converted to seconds before the XML is written.
				winCollnMetaDO = ConfigUtil.updateCollectionModifiedTimeToSeconds(winCollnMetaDO);
				// Both discovery meta data sets for config 2001 are fetched. The apply-type 2 set
				// is merged if it contains a Filter table, otherwise the apply-type 1 set. The
				// merge goes only into the Windows DO, so the Mac XML carries no discovery data.
				DataObject discoveryManualPolicyMeta = SMPPolicyDataProvider.getInstance().getCollectionMetaData(customerID, nameSpace, targetType, 1, platFormID, 2001, -1L, 101);
				DataObject discoveryAutomaticPolicyMeta = SMPPolicyDataProvider.getInstance().getCollectionMetaData(customerID, nameSpace, targetType, 2, platFormID, 2001, -1L, 101);
				if(discoveryAutomaticPolicyMeta.containsTable("Filter")) {
					winCollnMetaDO.merge(discoveryAutomaticPolicyMeta);
				} else {
					winCollnMetaDO.merge(discoveryManualPolicyMeta);
				}
				DCMetaDataUtil.getInstance().generateXML(winCollnMetaDO, winConfigMetaDataXMLFile);
				// The Windows XML is written for every domain. isWindows only controls whether it
				// is registered in the domain meta data. The Mac block below follows the same
				// rule, but runs only when the target type has a Mac meta data file.
				if (isWindows) {
					DCMetaDataUtil.getInstance().addOrUpdateMetaData(winMetaDataFileKey, customerID, nameSpace);
				}
				
				if (!macMetaDataFile.isEmpty() && !macMetaDataFileKey.isEmpty()) {
					String macConfigMetaDataXMLFile = DCMetaDataUtil.getInstance().getXMLFilePathForDomain(customerID, nameSpace, macMetaDataFile);
					macQuery = SMPPolicyDataProvider.getInstance().getTargetBasedCollectionMetaDataQuery(macQuery, 2000, -1L, 101, 2);
					macQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[] { "POLICY_ID" }, new String[] { "APP_POLICY_ID" }, 2));
					macQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" }, 2));
					macQuery.setCriteria(macQuery.getCriteria().and(new Criteria(Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), Integer.valueOf(2), 0)));
					DataObject macCollnMetaDO = SyMUtil.getPersistence().get(macQuery);
					macCollnMetaDO = ConfigUtil.updateCollectionModifiedTimeToSeconds(macCollnMetaDO);
					DCMetaDataUtil.getInstance().generateXML(macCollnMetaDO, macConfigMetaDataXMLFile);
					if (isMac) {
						DCMetaDataUtil.getInstance().addOrUpdateMetaData(macMetaDataFileKey, customerID, nameSpace);
					}
				}
				
				// Runs once per domain, after both XML files and their registrations, so the
				// domain meta data reflects this pass.
				DCMetaDataUtil.getInstance().generateMetaData(customerID, nameSpace, false);
			} catch (DataAccessException e) {
				appCtrlLogger.log(Level.SEVERE, "Exception occurred in generateACMetaCG", e);
			}
		}
		
	}
	
	/**
	 * Loads the policy's row by id and stores the path in POLICY_META_FILE. A missing policy is a
	 * no-op. Errors are logged, not thrown, so the caller's earlier file write stands.
	 */
	private void setMetaFileForPolicy(Long policyID,String path) {
		String sourceMethod = "setMetaFileForPolicy";
		DataObject policyDO = null;
		try {
			policyDO = SyMUtil.getPersistence().get("Policy", new Criteria(new Column("Policy", "POLICY_ID"), policyID,0));
			Row policyRow;
			if(policyDO !=null && !policyDO.isEmpty()) {
				policyRow= policyDO.getRow("Policy");
				policyRow.set("POLICY_META_FILE", path);
				policyDO.updateRow(policyRow);
				SyMUtil.getPersistence().update(policyDO);
			}
			
		}
		catch(Exception e) {
			appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception : ", e);
		}
		
	}

	/**
	 * Same pattern as the app group writer, except that every key of the settings JSON is kept.
	 * Failures inside the try are only logged.
	 */
	public void generatePolicySettingJSON(Long templateId, Long customerID) {
		String appGroupFile = SMPMetaDataUtil.getInstance().getJsonPathForPolicySettings(customerID, templateId);
		try {
			JSONObject jsonObject = PolicySettingService.getInstance().getPolicySettingsDetails(customerID, templateId)
			.fetchAsJSON();
			ApiFactory.getFileAccessAPI().writeFile(appGroupFile, jsonObject.toString().getBytes());
		}catch(Exception e) {
			appCtrlLogger.log(Level.SEVERE, sourceClass + ": Exception while creating Appgroup Fil", e);
		
		}		
		
	}
	
	public void generateAndUpdateACPGlobalSettings(Long customerID, Integer appGroupType){
		String sourceMethod = "generateAndUpdateACPGlobalSettings";
		try {
			// Only group types in ADVANCE_APPGROUP trigger anything. The JSON writer logs its own
			// errors, so domain meta regeneration runs even if writing the file failed.
			if(AppCtrlConstants.ADVANCE_APPGROUP.contains(appGroupType)){
				getInstance().generateACPGlobalSettingsJson(customerID);
				regenerateDomainMetaForACPGlobalSettings(customerID);
			}
		}
		catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE,
					sourceClass + ":" + sourceMethod + "Exception while modification of App group from Listener", ex);
		}
		
	}

	/**
	 * Registers the acp-global-settings entry for one domain, then rebuilds that domain's meta
	 * data so the entry takes effect.
	 */
	public void regenerateDomainMetaForACPGlobalSettings(Long customerID, String domainName) throws SyMException {
		DCMetaDataUtil.getInstance().addOrUpdateMetaData("acp-global-settings", customerID, domainName);
		DCMetaDataUtil.getInstance().generateMetaData(customerID, domainName);	
	}

	/**
	 * Same two steps as the single-domain variant, applied to the whole set of managed domains
	 * returned by getManagedDomainNames(true).
	 */
	public void regenerateDomainMetaForACPGlobalSettings(Long customerID)
			throws SyMException {
		Set<String> managedDomains = SMPPolicyDataProvider.getInstance().getManagedDomainNames(true);
		DCMetaDataUtil.getInstance().addOrUpdateMetaData("acp-global-settings", customerID, managedDomains);
		DCMetaDataUtil.getInstance().generateMetaData(customerID, managedDomains);
	}

	private void generateACPGlobalSettingsJson(Long customerId) {
		try {
			// checkAndCreateAppCtrlGlobalSettingsDir returns the customer's global settings
			// folder, creating it first if needed. The file name is fixed, so each call overwrites
			// the previous settings file.
			JSONObject jsonObject = AppCtrlAdvDBUtil.getInstance().getGlobalSettingsJSON(customerId);
			String globalSettingJsonFile = SMPMetaDataUtil.getInstance().checkAndCreateAppCtrlGlobalSettingsDir(customerId)
			+ File.separator + "acp-global-settings.json";
			ApiFactoryProvider.getFileAccessAPI().writeFile(globalSettingJsonFile, jsonObject.toString().getBytes());
		}
		catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, "Exception occurred while writing ACP Global settings File", ex);
		}
	}
}
