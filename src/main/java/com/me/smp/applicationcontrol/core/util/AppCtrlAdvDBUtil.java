/*
 * Reads advanced application groups from the ApplicationGroupDetails table, filtered by group type
 * and by one customer or a list of customers. From those rows it derives a bean for the first
 * matching group, and a global-settings JSON with a file name and version per advanced group type.
 * getAdvanceAppGroupByType and getGlobalSettingsJSON both go through the single-customer
 * getAdvAppGroupDO. Every method catches its own exceptions and logs them to "AppCtrlLogger".
 * Failures yield a null DataObject or an empty or partly filled result instead of an exception.
 * One shared instance is reached through getInstance.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.constants.AppCtrlJSONConstants;
import com.me.smp.common.collections.SMPMetaDataUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppCtrlAdvDBUtil {
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlAdvDBUtil.class.getName();

	private AppCtrlAdvDBUtil() {

	}

	private static class SingletonClass {
		private static final AppCtrlAdvDBUtil INSTANCE = new AppCtrlAdvDBUtil();
	}

	public static AppCtrlAdvDBUtil getInstance() {
		return SingletonClass.INSTANCE;
	}

	/**
	 * Always returns a new bean. When nothing matches or the lookup fails, no field is set. When
	 * several groups match, only the first row of the result is read.
	 */
	public AppGroupBean getAdvanceAppGroupByType(Long customerId, Integer[] grpTypes) {
		String sourceMethod = "getAdvanceAppGroupByType";
		AppGroupBean appGrpBean = new AppGroupBean();
		try {
			DataObject dataObject = this.getAdvAppGroupDO(customerId, grpTypes);
			if (dataObject != null && !dataObject.isEmpty()) {
				// The first row also supplies MANUAL_ELEVATION, which is cast straight to Boolean
				// and stored as the bean's manual-elevation flag.
				Row advGrpRow = dataObject.getFirstRow("ApplicationGroupDetails");
				Long groupID = (Long) advGrpRow.get("APP_GROUP_ID");
				Integer appGroupType = (Integer) advGrpRow.get("GROUP_TYPE");
				Boolean enableSelfPrivilege = (Boolean) advGrpRow.get("MANUAL_ELEVATION");
				appGrpBean.setGroupID(groupID);
				appGrpBean.setAppGroupType(appGroupType);
				appGrpBean.setManualElevationEnabled(enableSelfPrivilege);
			}
		} catch (DataAccessException e) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception Occurred in getAdvanceAppGroupByType ", new Object[] {
			        sourceClass, sourceMethod }, e);
		}
		return appGrpBean;
	}

	/**
	 * The filter is GROUP_TYPE IN grpTypes AND CUSTOMER_ID = customerId. Null is returned when the
	 * query throws, so callers must check for null before use.
	 */
	public DataObject getAdvAppGroupDO(Long customerId, Integer[] grpTypes) {
		String sourceMethod = "getAdvAppGroupDO";
		DataObject dataObject = null;
		try {
			Criteria typeCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"),
			        grpTypes, QueryConstants.IN);
			typeCriteria = typeCriteria.and(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerId,
			        QueryConstants.EQUAL);
			dataObject = DataAccess.get("ApplicationGroupDetails", typeCriteria);
		} catch (Exception e) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception Occurred", new Object[] {
			        sourceClass, sourceMethod }, e);
		}
		return dataObject;
	}

	/**
	 * Same query as the single-customer form, but CUSTOMER_ID is matched with IN against the list
	 * turned into an array. A null list throws inside the try, is logged, and yields null.
	 */
	public DataObject getAdvAppGroupDO(List<Long> customerIds, Integer[] grpTypes) {
		String sourceMethod = "getAdvAppGroupDO";
		DataObject dataObject = null;
		try {
			Criteria typeCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"),
			        grpTypes, QueryConstants.IN);
			typeCriteria = typeCriteria.and(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerIds.toArray(),
			        QueryConstants.IN);
			dataObject = DataAccess.get("ApplicationGroupDetails", typeCriteria);
		} catch (Exception e) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception Occurred", new Object[] {
			        sourceClass, sourceMethod }, e);
		}
		return dataObject;
	}	

	/**
	 * Result shape: {"acpGlobalSettingsData": {"filePath": ..., <key for group type>: {"fileName":
	 * ..., "version": ...}}}. For example, group 42 gives fileName "42.json", and its
	 * LAST_UPDATED_TIME becomes the version.
	 */
	public JSONObject getGlobalSettingsJSON(Long customerID) {
		String sourceMethod = "getGlobalSettingsJSON";
		JSONObject globalSettingsMetaData = new JSONObject();
		try {
			JSONObject globalSettingsJson = new JSONObject();
	        globalSettingsJson.put("filePath", SMPMetaDataUtil.getInstance().getFolderPathForAppGroups(customerID));
			// ADVANCE_APPGROUP is turned into an Integer array because the IN criteria takes an
			// array of values.
			Integer[] advGrpTypes = AppCtrlConstants.ADVANCE_APPGROUP.stream().toArray(Integer[]::new);
			DataObject dataObject = this.getAdvAppGroupDO(customerID, advGrpTypes);
			// If getAdvAppGroupDO returned null, this call throws and the outer catch handles it.
			// The method then returns an object without acpGlobalSettingsData.
			if (!dataObject.isEmpty()) {
				Iterator advGrpItr = dataObject.getRows("ApplicationGroupDetails");
				while (advGrpItr.hasNext()) {
					StringBuffer fileName = new StringBuffer();
					JSONObject subJson = new JSONObject();
					Row advGrpRow = (Row) advGrpItr.next();
					fileName.append(advGrpRow.get("APP_GROUP_ID"));
					fileName.append(".json");
					subJson.put("fileName", fileName.toString());
					subJson.put("version", advGrpRow.get("LAST_UPDATED_TIME"));
					// GROUP_TYPE goes through toString and parseInt, so any numeric column type
					// maps to the settings key. Two groups of the same type write the same key,
					// and the later row replaces the earlier one.
					globalSettingsJson
							.put(AppCtrlJSONConstants.GLOBAL_SETTINGS_KEY
									.get(Integer.parseInt(advGrpRow.get("GROUP_TYPE").toString())), subJson);
				}
			}
			// The inner JSON is attached only after every row is processed, so any exception
			// earlier leaves the returned object empty.
			globalSettingsMetaData.put("acpGlobalSettingsData", globalSettingsJson);

		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE,
					sourceClass + " " + sourceMethod + " Exception occurred while construction of globalSettings jsonObject", e);

		}
		return globalSettingsMetaData;
	}
}
