package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlPolicyBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.task.AppCtrlMasterRepoUpdator;
import com.me.smp.applicationcontrol.core.task.AppCtrlOnDemandTask;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Helpers for application group and rule data: saving group details, counting
 * rules, scheduling policy and master-repo tasks, building filter criteria,
 * and sort columns.
 */
public class AppCtrlDBUtil {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlDBUtil.class.getName();

	/**
	 * Update Application group details in DB
	 *
	 * @param customerID
	 * @param userID
	 * @param groupID
	 * @param groupName
	 * @param appGroupCategory
	 * @param groupType
	 * @param platformID
	 * @param description
	 * @param isElevationEnabled
	 * @return groupID
	 * @throws Exception
	 */
	public Long addOrUpdateAppGroupDetails(Long customerID, Long userID, Long groupID, String groupName,
										   Integer appGroupCategory, Integer groupType, Integer platformID,
										   String description, Boolean isElevationEnabled) throws Exception {
		String sourceMethod = "addOrUpdateAppGroupDetails";
		appCtrlLogger.logp(Level.FINEST, sourceClass, sourceMethod,
				"::Going to update the app group details in the DB. Details: {0} , {1} , {2} , {3} , {4}",
				new Object[] { groupID, groupName, appGroupCategory, groupType, description });
		try {
			long currentTime = System.currentTimeMillis();
			DataObject dataObject = null;
			// A null or -1 id creates a new group. Any other id updates the existing row.
			if (groupID == null || groupID == -1) {
				dataObject = SyMUtil.getPersistence().constructDataObject();
				Row row = new Row("ApplicationGroupDetails");
				row.set("CUSTOMER_ID", customerID);
				row.set("GROUP_NAME", groupName);
				row.set("GROUP_TYPE", groupType);
				row.set("PLATFORM_ID", platformID);
				row.set("GROUP_CATEGORY", appGroupCategory);
				row.set("MANUAL_ELEVATION", isElevationEnabled);
				row.set("DESCRIPTION", description);
				row.set("CREATED_TIME", currentTime);
				row.set("LAST_UPDATED_TIME", currentTime);
				row.set("LAST_MODIFIED_BY", userID);
				row.set("CREATED_BY", userID);
				dataObject.addRow(row);
			} else {
				dataObject = getAppGroupDetails(customerID, groupID);
				if (dataObject != null && !dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow("ApplicationGroupDetails");
					if (SyMUtil.isStringValid(groupName)) {
						row.set("GROUP_NAME", groupName);
					}
					// A description containing the text "null" anywhere is left unchanged.
					if (description != null && !description.contains("null")) {
						row.set("DESCRIPTION", description);
					}
					if (groupType != null && groupType != -1) {
						// A group type outside PRIVILEGE_TYPES is silently kept as it was.
						if (Arrays.asList(AppCtrlConstants.PRIVILEGE_TYPES).contains(groupType)) {
							row.set("GROUP_TYPE", groupType);
						}
					}
					// Elevation is always overwritten, even with null, unlike the optional fields
					// above.
					row.set("MANUAL_ELEVATION", isElevationEnabled);
					row.set("LAST_UPDATED_TIME", currentTime);
					row.set("LAST_MODIFIED_BY", userID);
					dataObject.updateRow(row);
				}
			}
			dataObject = SyMUtil.getPersistence().update(dataObject);
			// APP_GROUP_ID is read back after the update because a new row gets its id only from
			// persistence.
			groupID = (Long) dataObject.getRow("ApplicationGroupDetails").get("APP_GROUP_ID");
			return groupID;
		} catch (final Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE,
					" {0} :: {1} :: Exception while add/update appgroups. Details: {2} , {3} , {4} , {5} , {6} ",
					new Object[] { sourceClass, sourceMethod, groupID, groupName, appGroupCategory, groupType,
							description },
					ex);
			// The error is logged and then rethrown, so callers still see the failure.
			throw ex;
		}
	}



	/**
	 * Get App Rule Counts
	 *
	 * @param appGroupId
	 * @return Map with Count of Rules
	 * @throws SQLException
	 */
	public static HashMap<String, Long> getAppRulesCount(Long appGroupId) throws SQLException {
		String sourceMethod = "getAppRulesCount";
		HashMap<String, Long> appRuleCountMap = new HashMap<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("MasterApplicationRules"));
		Criteria criteria = null;

		// A null or -1 group id counts rules across all groups.
		if (appGroupId != null && appGroupId != -1) {
			criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL);
		}
		Join join = new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel", new String[]{ "APP_RULE_ID" },new String[]{ "APP_RULE_ID" }, Join.INNER_JOIN);
		query.addJoin(join);
		query.addSelectColumn(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"));
		query.addGroupByColumn(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"));
		// Counts relation rows per rule type. Keys are rule types as strings, for example {"1"=3,
		// "4"=2}.
		Column column = Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID").count();
		column.setColumnAlias("COUNT");
		query.addSelectColumn(column);
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		DataSet dataSet = null;
		Connection conn = null;
		try {
			conn = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, conn);
			if (dataSet != null) {
				while (dataSet.next()) {

					appRuleCountMap.put(dataSet.getValue("APP_RULE_TYPE").toString(),
							Long.parseLong(dataSet.getValue("COUNT").toString()));
				}
			}
		} catch (Exception e) {
			// On failure the error is only logged, and the counts read so far are returned.
			appCtrlLogger.log(Level.INFO, sourceClass + ":" + sourceMethod + "::App Group summary Graph : Get rule count");
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
			if (conn != null) {
				// Closing the connection can throw SQLException, which is why the method declares
				// it.
				conn.close();
			}
		}
		return appRuleCountMap;
	}


	public void invokeResourcePolicyUpdate(AppCtrlPolicyBean policyBean, Long customerID , Integer status , Long appliedTime , String remarks) throws Exception {
		HashMap taskInfoMap = new HashMap();
		taskInfoMap.put("taskName", "ResourcePolicyUpdate");
		taskInfoMap.put("schedulerTime", System.currentTimeMillis());
		taskInfoMap.put("poolName", "appCtrlPool");
		Properties taskProps = new Properties();
		taskProps.put("resourceID",policyBean.getResourceID());
		taskProps.put("customerID", customerID);
		taskProps.put("policyID" , policyBean.getPolicyID());
		taskProps.put("status" , status);
		taskProps.put("appliedTime" , appliedTime);
		taskProps.put("remarks" , remarks);
		taskProps.put("taskName", "ResourcePolicyUpdate");

		// Runs on the appCtrlPool with a delay, and the task reads its inputs from taskProps.
		ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay(AppCtrlOnDemandTask.class.getCanonicalName(), taskInfoMap, taskProps);
	}

	public void invokeMasterAppUpdateAsync(Long customerID, Long currentTime) {
		HashMap taskInfoMap = new HashMap();
		taskInfoMap.put("taskName", "AppMasterRepoUpdator");
		taskInfoMap.put("schedulerTime", System.currentTimeMillis());
		taskInfoMap.put("poolName", "appCtrlPool");
		Properties taskProp = new Properties();
		taskProp.put("customerID",customerID);
		taskProp.put("currentTime",currentTime);
		// Unlike the policy update, this task is queued to run without a delay.
		ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(AppCtrlMasterRepoUpdator.class.getCanonicalName(), taskInfoMap, taskProp);
	}

	public void updateMasterAppData(JSONArray resToRunArr, Long resourceID, Long customerID, Integer platformType) {
		try {
			// Scan-data errors are logged and not passed back to the caller.
			AppCtrlAgentDataUtil.populateScanData(resToRunArr, resourceID, customerID, platformType);
		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, "Exception occurred: ", e);
		}
	}

	/**
	 * Builds the combined filter for a rule listing and returns null when no filter applies. When
	 * "isAssociated" is given it also adds a left join to the passed query, so the query must not
	 * be reused without that join.
	 */
	private Criteria getFilterCriteriaForRules(Properties filterProps, SelectQuery query , Hashtable ruleDependencyTables , Integer platformType) throws Exception {

		Criteria filterCriteria = null;
		HashMap unknownAppIDs = AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(platformType);
		String repoTableName = (String) ruleDependencyTables.get("repoTableName");
		String joinColumn = (String)ruleDependencyTables.get("joinColumnName");
		// The verified filter applies only to these four repo tables and is ignored for any other.
		// The value must be a Boolean: false becomes 0 and true becomes 1.
		if(filterProps.containsKey("isVerified") && (repoTableName.equals("ACPVendorDetails") || repoTableName.equals("ACPProductDetails") || repoTableName.equals("ACPFileHashDetails") || repoTableName.equals("ACPExecutableDetails"))) {
			Boolean isVerifiedBool=  (Boolean)filterProps.get("isVerified");
			Integer isVerified = isVerifiedBool ==false? 0 : 1;
			filterCriteria =  new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, QueryConstants.EQUAL);
		}
		// Only the presence of the "isElevated" key matters, not its value. Both true and false
		// restrict to self-elevated entries.
		if (filterProps.containsKey("isElevated") && !repoTableName.equalsIgnoreCase("StoreAppRepo")) {
			Criteria privCriteria = new Criteria(new Column("ACPHashExeProductVendorRel", "IS_ELEVATED"), AppCtrlConstants.SELF_ELEVATED, QueryConstants.EQUAL);
			filterCriteria = (filterCriteria == null) ? privCriteria : filterCriteria.and(privCriteria);
		}
		Boolean isExeWithoutProduct = (Boolean)filterProps.getOrDefault("exeWithoutProd", Boolean.FALSE);
		if(repoTableName.equals("ACPExecutableDetails")){
			Criteria exeCriteria = null;
			// platformType indexes the unknown-ID constant arrays, so it must be within their
			// bounds, and the cache must hold an entry for that key.
			if(isExeWithoutProduct){
				// With "exeWithoutProd" set, only executables mapped to the unknown product-vendor
				// pair are listed. Otherwise those with the unknown vendor are excluded.
				Long unknownPVRel = 0L;
				unknownPVRel = Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_VENDOR_ID[platformType]).toString());
				exeCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"),  unknownPVRel, QueryConstants.EQUAL);
			}
			else{
				Long unknownVendorID = 0L;
				unknownVendorID = Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformType]).toString());
				exeCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownVendorID, QueryConstants.NOT_EQUAL);
				// Platform 1 also requires the verified flag when listing executables that have a
				// known vendor.
				if(platformType==1){
					exeCriteria =  exeCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"),AppCtrlConstants.VERIFIED_PRODUCTS,QueryConstants.EQUAL));
				}
			}
			filterCriteria = (filterCriteria == null) ? exeCriteria : filterCriteria.and(exeCriteria);
		}
		if (filterProps.containsKey("isAssociated")) {
			Boolean isAssociated = (Boolean) filterProps.get("isAssociated");
			String ruleTableName = (String) ruleDependencyTables.get("ruleTableName");
			// A missing RESOURCE_ID becomes -1, which the associated-rule query treats as "any
			// policy" because it only filters on ids above 0.
			Long customGroupId = filterProps.containsKey("RESOURCE_ID") ? (Long) filterProps.get("RESOURCE_ID") : -1;

			DerivedTable associatedApps = getAssociatedRuleTable(customGroupId, ruleTableName,repoTableName,joinColumn);
			// Associated rows have a matching join column in the derived table; unassociated ones have null
			Criteria associatedCriteria = new Criteria(Column.getColumn(associatedApps.getTableAlias(), joinColumn), null, isAssociated == false ? 0 : 1);
			// A left join keeps unassociated repo rows in the result, with null in the derived
			// column, so the criterion above can select either side.
			query.addJoin(new Join(Table.getTable((String)ruleDependencyTables.get("repoMappingTableName")), associatedApps, new String[]{joinColumn}, new String[]{joinColumn}, Join.LEFT_JOIN));

			filterCriteria = (filterCriteria != null) ? filterCriteria.and(associatedCriteria) : associatedCriteria;
		}
		return filterCriteria;
	}

	private DerivedTable getAssociatedRuleTable(Long customGroupId, String ruleTableName, String repoTableName, String joinColumn) {
		String sourceMethod = "getAssociatedRuleIds";
		Criteria criteria = null;
		SelectQuery associatedPolicySQ = new SelectQueryImpl(Table.getTable("Policy"));
		// A positive custom group id starts from the policy-to-custom-group association query.
		// Otherwise every policy is considered.
		if (customGroupId != null && customGroupId > 0) {
			associatedPolicySQ = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
			criteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL);
		}
		associatedPolicySQ.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
		associatedPolicySQ.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
		associatedPolicySQ.addJoin(new Join("ApplicationGroupDetails", "ACPApplicationGroupToRulesRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
		associatedPolicySQ.addJoin(new Join("ACPApplicationGroupToRulesRel", ruleTableName, new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
		associatedPolicySQ.addSelectColumn(new Column(ruleTableName, joinColumn, joinColumn));
		// Only groups of type 0 or 1 count as associating a rule.
		Criteria appGroupCriteria =  new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"),
				new Integer[]{Integer.valueOf(0), Integer.valueOf(1)},QueryConstants.IN);
		criteria = (criteria == null) ? appGroupCriteria : criteria.and(appGroupCriteria);

		associatedPolicySQ.setCriteria(criteria);
		// Grouping by the single select column yields each join value once, so the left join
		// cannot duplicate repo rows.
		associatedPolicySQ.setGroupByClause(new GroupByClause(associatedPolicySQ.getSelectColumns()));
		return new DerivedTable("associatedApps", associatedPolicySQ);
	}

	/**
	 * A null rule type throws on unboxing in the switch. Unknown types return an empty list.
	 */
	public List<SortColumn> getSortColumnList(Integer appRuleTypeID) {
		List<SortColumn> sortColumns = new ArrayList<>();

		switch (appRuleTypeID) {
			case 1 -> sortColumns.add(new SortColumn("ACPVendorDetails", "VENDOR_NAME", true));
			case 2 -> {
				sortColumns.add(new SortColumn("ACPVendorDetails", "VENDOR_NAME", true));
				sortColumns.add(new SortColumn("ACPHashExeProductVendorRel", "IS_VERIFIED", true));
			}
			case 4 -> sortColumns.add(new SortColumn("ACPFileHashDetails", "FILE_NAME", true));
			case 9 -> {
				sortColumns.add(new SortColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME", true));
				sortColumns.add(new SortColumn("StoreAppRepo", "DISPLAY_NAME", true));
			}
			// Type 3 sorts the same way as type 1.
			case 3 -> sortColumns.add(new SortColumn("ACPVendorDetails", "VENDOR_NAME", true));
			default -> {
			}
		}

		return sortColumns;
	}

}
