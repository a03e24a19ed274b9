package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.sql.Connection;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the application repository listing and reads the cleanup periods for the application
 * control tables.
 */
public class AppCtrlDBUtil {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlDBUtil.class.getName();

	/**
	 * Returns an empty array when appRuleTypeID or ruleID is null or the rule type is not 1 to 4.
	 * Errors are logged rather than thrown, so callers always get an array, which may be partly
	 * filled.
	 */
	public JSONArray getAppRepoDetailsNew(Long customerID, Integer appRuleTypeID,
			Long ruleID, Long customGroupID, Integer cgCategory,
			Integer start, Integer limit, Integer isVerified) {
		String sourceMethod = "getAppRepoDetailsNew";
		SelectQuery selectQuery = null;
		DataSet ds = null;
		JSONArray repoDetailsArray = new JSONArray();
		boolean isAllMgComputer = false;
		boolean isDynamicCG = false;
		try {
			// Any other rule type leaves selectQuery null, so no query runs and the empty array is
			// returned.
			if (appRuleTypeID != null && ruleID != null
					&& (Arrays.asList(new Integer[] {1, 2, 3, 4})).contains(appRuleTypeID)) {
				/**
				 * Common join
				 */
				Criteria hashExeProdVenJoinCrit = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
				// Only CERTIFIED_VENDOR selects certified entries; any other non-null value
				// filters to UNCERTIFIED_VENDOR.
				if (isVerified != null) { /* condition to check whether to filter out any vendors based on their status (certified or uncertified) */
					if (isVerified.equals(AppCtrlConstants.CERTIFIED_VENDOR)) {
						// The status filter is part of the hash join criteria, so each case below
						// picks it up when it builds that join.
						hashExeProdVenJoinCrit = hashExeProdVenJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, 0));
					} else {
						hashExeProdVenJoinCrit = hashExeProdVenJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.UNCERTIFIED_VENDOR, 0));
					}
				}
				/**
				 * The base table and its joins depend on the app rule type (vendor, product, executable, hash).
				 */
				switch (appRuleTypeID) {
					case 1: 
						Criteria joinCriteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), 0);
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), ruleID, 0));
						selectQuery = new SelectQueryImpl(Table.getTable("ACPVendorDetails"));
						selectQuery.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel", joinCriteria, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[] {"PRODUCT_VENDOR_ID"}, new String[] {"PRODUCT_VENDOR_ID"}, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[] {"EXECUTABLE_ID"}, new String[] {"EXECUTABLE_ID"}, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVenJoinCrit, 2));
						selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[] {"FILE_HASH_ID"}, new String[] {"FILE_HASH_ID"}, 2));
						break;
					case 2:
						joinCriteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), 0);
						// For this type ruleID is matched against PRODUCT_VENDOR_ID, not
						// PRODUCT_ID.
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), ruleID, 0));
						selectQuery = new SelectQueryImpl(Table.getTable("ACPProductDetails"));
						selectQuery.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", joinCriteria, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] {"VENDOR_ID"}, new String[] {"VENDOR_ID"}, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[] {"PRODUCT_VENDOR_ID"}, new String[] {"PRODUCT_VENDOR_ID"}, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[] {"EXECUTABLE_ID"}, new String[] {"EXECUTABLE_ID"}, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVenJoinCrit, 2));
						selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[] {"FILE_HASH_ID"}, new String[] {"FILE_HASH_ID"}, 2));
						break;
					case 3:
						joinCriteria = new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), 0);
						// For this type ruleID is matched against EXE_PRODUCT_VENDOR_ID.
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), ruleID, 0));
						/**
						 * Without a status filter, only certified hash entries are joined for executables.
						 */
						if(isVerified==null){
							// This must run before the hash join below is built, because that join
							// takes the criteria as it stands then.
							hashExeProdVenJoinCrit = hashExeProdVenJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, 0));
						}
						selectQuery = new SelectQueryImpl(Table.getTable("ACPExecutableDetails"));
						selectQuery.addJoin(new Join("ACPExecutableDetails", "ACPExeProductVendorRel", joinCriteria, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[] {"PRODUCT_VENDOR_ID"}, new String[] {"PRODUCT_VENDOR_ID"}, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] {"VENDOR_ID"}, new String[] {"VENDOR_ID"}, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVenJoinCrit, 2));
						selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[] {"FILE_HASH_ID"}, new String[] {"FILE_HASH_ID"}, 2));
						break;
					case 4:
						joinCriteria = new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), 0);
						// For this type ruleID is matched against FILE_HASH_ID.
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), ruleID, 0));
						selectQuery = new SelectQueryImpl(Table.getTable("ACPFileHashDetails"));
						selectQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", joinCriteria, 2));
						selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[] {"EXE_PRODUCT_VENDOR_ID"}, new String[] {"EXE_PRODUCT_VENDOR_ID"}, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[] {"EXECUTABLE_ID"}, new String[] {"EXECUTABLE_ID"}, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[] {"PRODUCT_VENDOR_ID"}, new String[] {"PRODUCT_VENDOR_ID"}, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] {"VENDOR_ID"}, new String[] {"VENDOR_ID"}, 2));
						break;
				}
				
				// Category 10 sets isAllMgComputer, which skips the group restriction below.
				// Category 2 marks a dynamic group. Other values use the static membership path.
				if(cgCategory!=null){
					if(cgCategory == 10){
						isAllMgComputer = true;
					}
					else if(cgCategory == 2){
						isDynamicCG = true;
					}
				}
				
				// Keeps only hash entries found on computers in the group whose MANAGED_STATUS is
				// 61. The match goes through ACPResourceExecutableList and a derived table of
				// resource IDs.
				if(customGroupID!= null && !isAllMgComputer){
					Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
					SelectQuery subQuery;
					if(isDynamicCG){
						subQuery = SMPResourceUtil.getInstance().getDynamicCGQuery(customGroupID, Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM),customerID);
						// The dynamic query's own criteria are combined here because setCriteria
						// below replaces the subquery criteria. Without this step the group filter
						// would be lost.
						criteria = criteria.and(subQuery.getCriteria());
					}
					else{
						subQuery = new SelectQueryImpl(new Table("CustomGroupMemberRel"));
						subQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer",new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
						SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(subQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
						criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel",	"GROUP_RESOURCE_ID"), customGroupID, 0));						
					}
					subQuery.setCriteria(criteria);
					// The alias must match "DerivedTable.RESOURCE_ID" in the join to the derived
					// table further down.
					subQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "DerivedTable.RESOURCE_ID"));
					RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(subQuery, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
					DerivedTable subTable = new DerivedTable("DerivedTable", subQuery);
					
					selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPResourceExecutableList", new String[] { "HASH_EXE_PROD_VENDOR_ID" }, new String[] { "HASH_EXE_PROD_VENDOR_ID" }, 2));
					selectQuery.addJoin(new Join(Table.getTable("ACPResourceExecutableList"), subTable, new String[] { "RESOURCE_ID" }, new String[] { "DerivedTable.RESOURCE_ID" }, 2));
				}

				/**
				 * SelectAll Columns
				 */
				selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "BUNDLE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "FILE_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
				selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "HASH_TYPE"));
				selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
				// All Select columns added.

				start = (start != null && start != -1) ? start : 0;
				limit = (limit != null && limit != -1) ? limit : 30;
				selectQuery.setRange(new Range(start, limit));
				// Groups by every select column added so far, so the select columns must all be
				// added before this line. Any column added afterwards would not be part of the
				// grouping.
				selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns())); // To avoid data duplication while using joins
				selectQuery.addSortColumn(new SortColumn("ACPVendorDetails", "VENDOR_NAME", true));
				Connection connection = null;
				try {
					connection = RelationalAPI.getInstance().getConnection();
					ds = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
					while (ds != null && ds.next()) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("VENDOR_NAME", transformUnknownValue(ds.getValue("VENDOR_NAME")));
						jsonObject.put("TEAM_ID", transformUnknownValue(ds.getValue("TEAM_ID")));
						jsonObject.put("PRODUCT_NAME", transformUnknownValue(ds.getValue("PRODUCT_NAME")));
						jsonObject.put("BUNDLE_ID", transformUnknownValue(ds.getValue("BUNDLE_ID")));
						jsonObject.put("FILE_NAME", transformUnknownValue(ds.getValue("FILE_NAME")));
						jsonObject.put("SHA256_HASH", transformUnknownValue(ds.getValue("SHA256_HASH")));
						// This compares the raw value, before "unknown-acp" is turned into "--".
						// An unknown hash always reports HASH_TYPE 0, whatever is stored.
						if(ds.getValue("SHA256_HASH").equals("unknown-acp")){
							jsonObject.put("HASH_TYPE", 0);
						}
						else{
							jsonObject.put("HASH_TYPE", transformUnknownValue(ds.getValue("HASH_TYPE")));
						}
						// Sent as a string, not a number.
						jsonObject.put("HASH_EXE_PROD_VENDOR_ID", ds.getValue("HASH_EXE_PROD_VENDOR_ID").toString());
						jsonObject.put("VENDOR_STATUS", transformIsVerifiedValue(ds.getValue("IS_VERIFIED")));
						// The group context is echoed only when both the group ID and the category
						// were given.
						if(customGroupID!=null && cgCategory!=null){
							jsonObject.put("customGroupID",customGroupID);
							jsonObject.put("cgCategory", cgCategory);
						}
						repoDetailsArray.put(jsonObject);
						
					}
				} catch (Exception ex) {
					// Rows read before the failure stay in the returned array.
					appCtrlLogger.log(Level.WARNING, "Exception occured while fetching app repo details from db", ex);
				} finally {
					// The data set is closed before its connection.
					try {
						if (ds != null) {
							ds.close();
						}
						if (connection != null) {
							connection.close();
						}
					} catch (Exception e) {
						appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + " Issue while closing connection", e);
					}
				}
			}
		} catch (Exception ex) {
			// Failures while building the query end here and give an empty array.
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception occurred while fetching overall app repo details", new Object[] {sourceClass,sourceMethod}, ex);
		}

		return repoDetailsArray;
	}
	
	/**
	 * Maps the "unknown-acp" marker to "--" for display and returns other values unchanged. The
	 * value must be non-null, since equals is called on it.
	 */
	private Object transformUnknownValue(Object presentValue){
		if(presentValue.equals("unknown-acp")){
			return "--";
		}
		else{
			return presentValue;
		}
	}
	
	/**
	 * Any value other than CERTIFIED_VENDOR, including null-free unknown values, is reported as
	 * uncertified.
	 */
	private String transformIsVerifiedValue(Object presentValue){
		if(presentValue.equals(AppCtrlConstants.CERTIFIED_VENDOR)){
			return I18N.getMsg("smp.appctrl.vendor.certified", new Object[0]);
		}
		return I18N.getMsg("smp.appctrl.vendor.uncertified", new Object[0]);
	}

	/**
	 * Gives the cleanup days for ACPEventReport, ACPExecutableDetails or ACPFileHashDetails. A
	 * stored AppCtrlParams value overrides the constant default. A null or other table name gives
	 * -1. If the lookup fails, for example because PARAM_VALUE is not an Integer, the default
	 * already set is returned.
	 */
	public int getAppctrlTableCleanupDays(String tableName){
		String sourceMethod = "getAppctrlTableCleanupDays";
		int cleanupDays = -1;
		String cleanupParam = null;
		try{
			if(tableName != null){
				switch(tableName){
					case "ACPEventReport": cleanupDays = AppCtrlConstants.DEFAULT_EVENTLOG_DAYS; cleanupParam = "EVENT_LOG_CLEANUP_DAYS"; break;
					case "ACPExecutableDetails": cleanupDays = AppCtrlConstants.DEFAULT_EXELOG_DAYS; cleanupParam = "EXE_LOG_CLEANUP_DAYS"; break;
					case "ACPFileHashDetails": cleanupDays = AppCtrlConstants.DEFAULT_HASHLOG_DAYS; cleanupParam = "HASH_LOG_CLEANUP_DAYS"; break;
				}
				// A value of -1 here means the table name matched no case, so there is no
				// parameter to look up.
				if(cleanupDays != -1 && cleanupParam != null){
					Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), cleanupParam, 0);
					DataObject dataObject = DataAccess.get("AppCtrlParams", criteria);
					if(!dataObject.isEmpty()){
						// If several rows share the parameter name, only the first is used.
						Row row = dataObject.getFirstRow("AppCtrlParams");
						cleanupDays = (Integer) row.get("PARAM_VALUE");
					}
				}
			}
		}
		catch(Exception ex){
			appCtrlLogger.log(Level.SEVERE, sourceClass+":"+sourceMethod+"::Exception while getting cleanup days", ex);
		}
		return cleanupDays;
	}

	
}
