/*
 * Builds query-library select queries, derived tables and derived columns over the
 * application-control rule tables, and runs one of them. getAllWhitelistedApplications reads
 * paging, search and rule-type values from request properties. It builds the listing through
 * getRuleListBaseQuery, runs it on a RelationalAPI connection and turns each row into an
 * AppRuleBean through AppCtrlRulesHandler. getRuleSubQuery returns a per-rule-type derived table
 * of rule keys reached through policy groups. getManagedAppRuleSubQuery, getManagedAppRuleCrit and
 * getUnmanagedSubQuery form a chain: each feeds the next, and all three must get the same view
 * name because each picks matching column names from it.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONObject;

public class AppCtrlRulesUtil {
	private static final Logger LOGGER = Logger.getLogger(AppCtrlRulesUtil.class.getName());
	/**
	 * Created on the first getInstance call and shared afterwards; the class keeps no other state,
	 * so every instance behaves alike.
	 */
	private static AppCtrlRulesUtil appCtrlRulesUtil = null;

	/**
	 * Private so that callers go through getInstance.
	 */
	private AppCtrlRulesUtil() {
	}

	public static AppCtrlRulesUtil getInstance() {
		if (appCtrlRulesUtil == null) {
			appCtrlRulesUtil = new AppCtrlRulesUtil();
		}
		return appCtrlRulesUtil;
	}

	/**
	 * Returns null whenever anything in the try block throws, so callers must check for null. That
	 * includes a missing or non-Integer appRuleType and a startIndex or limit that is not numeric.
	 * Group type 0 is set both on the bean and in the query filter.
	 */
	public AppGroupBean getAllWhitelistedApplications(long customerId, Properties requestProps) {
		String sourceMethod = "getAllWhitelistedApplications";
		Connection connection = null;
		DataSet appGroupDataSet = null;
		try {
			AppGroupBean appGroupBean = new AppGroupBean();
			appGroupBean.setCustomerID(customerId);
			appGroupBean.setAppGroupType(0);
			// Read with get rather than getProperty because the value is stored as an Integer
			// object. A missing key makes intValue throw, which ends in the catch and a null
			// result.
			Integer appRuleType = ((Integer) requestProps.get("appRuleType")).intValue();
			String searchStr = (String) requestProps.getProperty("searchStr");
			// getOrDefault followed by toString accepts values stored either as strings or as
			// numbers. With neither key set, the range is Range(1, 40).
			int startIndex = Integer.parseInt(requestProps.getOrDefault("startIndex", "1").toString());
			int limit = Integer.parseInt(requestProps.getOrDefault("limit", "40").toString());
			Range range = new Range(startIndex, limit);
			SelectQuery appGroupQuery = AppCtrlRulesUtil.getInstance().getRuleListBaseQuery(customerId, appRuleType, 0, searchStr, range);
			connection = RelationalAPI.getInstance().getConnection();
			appGroupDataSet = RelationalAPI.getInstance().executeQuery(appGroupQuery, connection);
			List<AppRuleBean> appRuleBeans = new ArrayList<>();

			// A null data set gives a bean with an empty rule list rather than a null result.
			if (appGroupDataSet != null) {
				while (appGroupDataSet.next()) {
					AppRuleBean appRuleBean = new AppRuleBean();
					appRuleBean.setAppRuleType(appRuleType);
					// getRuleValue works on the row the data set currently points at, so it must
					// run before the next call to next(). Each row yields exactly one AppRuleBean.
					JSONObject ruleObject = AppCtrlRulesHandler.getInstance().getRuleValue(appRuleType,appGroupDataSet, false, false);
					appRuleBean.setRuleDetails(ruleObject.toString());
					appRuleBeans.add(appRuleBean);
				}
			}
			appGroupBean.setApplicationRules(appRuleBeans);
			return appGroupBean;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching all whitelisted applications", e);
		}
		finally {
			// Runs after both success and failure. The data set and connection may still be null
			// here if the failure came before the query was executed.
			AppCtrlDBUtil.getInstance().safelyClosingConnection(appGroupDataSet, connection, sourceMethod);
		}
		return null;
	}

	/**
	 * Builds the query in two levels. The inner query joins groups, group-rule links, policy-group
	 * links, master rules and the type-specific rule table. It filters by group type, customer and
	 * rule type, and collapses rows per join key and verification status. The outer query joins
	 * that derived table to the repository mapping table, adds type-specific joins, optional
	 * search, sorting and paging.
	 */
	public SelectQuery getRuleListBaseQuery(Long customerID, Integer appRuleType, Integer ruleGroupType, String searchStr, Range range) {

		// The names read below go straight into table and column references. searchOptions must
		// also list columns for the repository table whenever a search string is given.
		Hashtable ruleDependencies = AppCtrlRulesHandler.getInstance().getAppRulesDependencyTables(appRuleType);
		String ruleTableName = (String) ruleDependencies.get("ruleTableName");
		String repoMappingTableName = (String) ruleDependencies.get("repoMappingTableName");
		String repoTableName = (String) ruleDependencies.get("repoTableName");
		String joinColumnName = (String) ruleDependencies.get("joinColumnName");
		MultivaluedMap<String, String> searchOptions = (MultivaluedMap<String, String>) ruleDependencies.get("searchOptions");

		SelectQuery innerQuery = new SelectQueryImpl(new Table("ApplicationGroupDetails"));
		innerQuery.addJoin(new Join("ApplicationGroupDetails", "ACPApplicationGroupToRulesRel", new String[]{"APP_GROUP_ID"},new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
		// Inner join, so only groups linked to a policy are kept. A group linked to several
		// policies multiplies rows, and the grouping below collapses them.
		innerQuery.addJoin(new Join("ApplicationGroupDetails", "ApplicationPolicyToGroupRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
		innerQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "MasterApplicationRules", new String[]{"APP_RULE_ID"},new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
		innerQuery.addJoin(new Join("MasterApplicationRules", ruleTableName, new String[]{"APP_RULE_ID"},new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));

		Criteria ruleCriteria = new Criteria(new Column("ApplicationGroupDetails", "GROUP_TYPE"), ruleGroupType, 0);
		ruleCriteria = ruleCriteria.and(new Criteria(new Column("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, 0));
		ruleCriteria = ruleCriteria.and(new Criteria(new Column("MasterApplicationRules","APP_RULE_TYPE"), appRuleType, 0));
		innerQuery.setCriteria(ruleCriteria);

		List<Column> innerColumns = new ArrayList<>();
		innerColumns.add(new Column(ruleTableName, joinColumnName, joinColumnName));
		innerColumns.add(new Column(ruleTableName, "VERIFICATION_STATUS", "VERIFICATION_STATUS"));
		innerQuery.addSelectColumns(innerColumns);

		// MAX over APP_RULE_ID keeps one rule id per group of rows. The alias lets the outer query
		// read it as AppGroupRuleTable.APP_RULE_ID. For example, key 7 with status 1 held by rules
		// 10 and 15 gives one row with APP_RULE_ID 15.
		Column ruleIDCol = Column.getColumn("MasterApplicationRules", "APP_RULE_ID", "APP_RULE_ID").maximum();
		ruleIDCol.setColumnAlias("APP_RULE_ID");
		innerQuery.addSelectColumn(ruleIDCol);

		// The group-by reuses the same list as the plain select columns, so any column added to
		// innerColumns also becomes a grouping key.
		innerQuery.setGroupByClause(new GroupByClause(innerColumns));

		// The alias AppGroupRuleTable is also written out literally in addRulesSelectColumns;
		// renaming it here requires the same change there.
		DerivedTable derivedTable = new DerivedTable("AppGroupRuleTable", innerQuery);

		SelectQuery ruleListQuery = new SelectQueryImpl(derivedTable);
		ruleListQuery.addJoin(new Join(derivedTable, Table.getTable(repoMappingTableName), new String[]{joinColumnName},new String[]{joinColumnName}, Join.INNER_JOIN));

		// For type 2 both joins are inner, so rows without a product or vendor row drop out. For
		// type 3 the product-vendor and vendor joins are left joins, so executables without that
		// link stay, with null vendor columns.
		if (appRuleType == 2) {
			ruleListQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"},new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
			ruleListQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"},new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
		} else if (appRuleType == 3) {
			ruleListQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, Join.INNER_JOIN));
			ruleListQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.LEFT_JOIN));
			ruleListQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.LEFT_JOIN));
		}
		List<Column> columns = new ArrayList<>();
		columns.add(new Column(derivedTable.getTableAlias(), "APP_RULE_ID"));
		// All repository columns are selected. The type-specific columns added next carry aliases
		// such as PRODUCT_VENDOR_NAME, so names shared between tables stay distinct.
		columns.add(new Column(repoTableName, "*"));

		//Adds the columns specific to the rule type.
		addRulesSelectColumns(columns, appRuleType);

		// Search applies only when SyMUtil accepts the string. It uses only the first column
		// listed for the repository table in searchOptions.
		if (SyMUtil.isStringValid(searchStr)) {
			String searchColumn = (String) ((List) searchOptions.get(repoTableName)).get(0);
			ruleListQuery.setCriteria(new Criteria(new Column(repoTableName, searchColumn), searchStr, 12, false));
		}
		ruleListQuery.addSelectColumns(columns);
		// Types 1 to 3 hold ACPVendorDetails (type 1 as its repository, 2 and 3 through the joins
		// above) and sort by vendor name; file hashes and store apps sort by their repo column.
		ruleListQuery.addSortColumn(appRuleType <= 3 ? new SortColumn("ACPVendorDetails", "VENDOR_NAME", true)
				: new SortColumn(repoTableName, Rules.getRulesByType(appRuleType).getRepoColumn(), true));
		// A null range leaves the query unpaged, so every matching row is returned.
		if (range != null) {
			ruleListQuery.setRange(range);
		}
		return ruleListQuery;
	}

	/**
	 * Appends extra columns for rule types 1, 2, 3, 4 and 9; any other type adds nothing. The same
	 * derived VERIFICATION_STATUS is aliased differently per type, for example
	 * VENDOR_VERIFICATION_STATUS for type 1 and EXE_VERIFICATION_STATUS for type 3.
	 */
	public void addRulesSelectColumns(List<Column> columns, int appRuleType) {

		if (appRuleType == 4) {
			// The alias is the table name joined directly to the column name with no separator,
			// giving ACPFileHashDetailsFILE_NAME.
			columns.add(new Column("ACPFileHashDetails", "FILE_NAME", "ACPFileHashDetails".concat("FILE_NAME")));
			columns.add(new Column("ACPFileHashDetails", "HASH_TYPE", "ACPFileHashDetails".concat("HASH_TYPE")));
		}

		if (appRuleType == 1) {
			// Reads VERIFICATION_STATUS from the inner derived table by its alias, not from the
			// rule table itself.
			columns.add(new Column("AppGroupRuleTable", "VERIFICATION_STATUS", "VENDOR_VERIFICATION_STATUS"));
			columns.add(new Column("ACPVendorDetails", "TEAM_ID", "TEAM_ID"));
		}

		if (appRuleType == 2) {
			columns.add(new Column("AppGroupRuleTable", "VERIFICATION_STATUS", "PRODUCT_VERIFICATION_STATUS"));
			columns.add(new Column("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
			columns.add(new Column("ACPVendorDetails", "VENDOR_NAME", "PRODUCT_VENDOR_NAME"));
			columns.add(new Column("ACPVendorDetails", "VENDOR_ID", "PRODUCT_RULE_VENDOR_ID"));
			columns.add(new Column("ACPVendorDetails", "TEAM_ID", "PRODUCT_TEAM_ID"));
			columns.add(new Column("ACPProductDetails", "BUNDLE_ID", "BUNDLE_ID"));
		}

		if (appRuleType == 3) {
			columns.add(new Column("AppGroupRuleTable", "VERIFICATION_STATUS", "EXE_VERIFICATION_STATUS"));
			columns.add(new Column("ACPExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"));
			columns.add(new Column("ACPVendorDetails", "VENDOR_NAME", "EXE_VENDOR_NAME"));
			columns.add(new Column("ACPVendorDetails", "VENDOR_ID", "EXE_VENDOR_ID"));
			columns.add(new Column("ACPVendorDetails", "TEAM_ID","EXE_TEAM_ID"));
		}

		if (appRuleType == 9) {
			columns.add(new Column("StoreAppRepo", "PUBLISHER_DISPLAY_NAME"));
			columns.add(new Column("StoreAppRepo", "PACKAGE_FULL_NAME"));
			columns.add(new Column("StoreAppRepo", "PACKAGE_FAMILY_NAME"));
		}
	}

	/**
	 * Returns a derived table named RuleTable_ followed by the type number, for example
	 * RuleTable_2. With a valid customGroupId it starts from SMPPolicyDataProvider's policy and
	 * custom-group query and keeps only that group. Otherwise it starts from the rule table and
	 * covers every policy-linked group.
	 */
	public DerivedTable getRuleSubQuery(Integer appRuleType, String customGroupId,boolean isView) {

		Hashtable appRuleMap = AppCtrlRulesHandler.getInstance().getApplicationRuleDependencyTables(appRuleType);
		String ruleTableName = (String)appRuleMap.get("ruleTableName");
		String joinColumnName = (String)appRuleMap.get("joinColumnName");

		// The group-type test sits in the join condition against
		// AppCtrlConstants.PRIMARY_APPGROUPS. Because the join is inner, rules whose groups fail
		// the test drop out.
		Criteria groupTypeJoinCriteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), 0);
		groupTypeJoinCriteria = groupTypeJoinCriteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), AppCtrlConstants.PRIMARY_APPGROUPS, 8));

		SelectQuery selectQuery = null;
		if (SyMUtil.isStringValid(customGroupId)) {
			selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
			// These joins and the criteria below refer to Policy and FilterToCustomGroupRel, which
			// this branch takes from the provider's query.
			selectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ACPApplicationGroupToRulesRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", ruleTableName, new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails", groupTypeJoinCriteria, Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupId, 0));
		} else {
			selectQuery = new SelectQueryImpl(Table.getTable(ruleTableName));
			selectQuery.addJoin(new Join(ruleTableName, "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationPolicyToGroupRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails", groupTypeJoinCriteria, Join.INNER_JOIN));

		}
		// In view mode, rule types 1 and 2 get their own select and group-by columns; for other
		// types the query is left unchanged.
		if(isView) {
			selectQuery = addJoinForView(appRuleType,selectQuery);
		}
		// These fallbacks run only when no earlier step set columns or grouping. They yield one
		// row per distinct join key, which is what makes the result usable as a keyed derived
		// table.
		if(selectQuery.getSelectColumns().isEmpty()) {
			selectQuery.addSelectColumn(new Column(ruleTableName, joinColumnName));
		}
		if(selectQuery.getGroupByClause() == null) {
			selectQuery.setGroupByClause(new GroupByClause(Collections.singletonList(new Column(ruleTableName, joinColumnName))));
		}
		return new DerivedTable("RuleTable_"+appRuleType, selectQuery);
	}

	/**
	 * For type 1 it selects vendor id and status, and for type 2 product-vendor id and status. It
	 * groups by the same columns, giving one row per key and status pair. Other types return the
	 * query untouched.
	 */
	private SelectQuery addJoinForView(int appRuleType, SelectQuery selectQuery) {

		List selectColumns = null;
		if(appRuleType == 1) {
			selectColumns =  new ArrayList<>();
			selectColumns.add(new Column("ACPVendorRules", "VENDOR_ID"));
			selectColumns.add(new Column("ACPVendorRules", "VERIFICATION_STATUS"));
		} else if(appRuleType == 2) {
			selectColumns =  new ArrayList<>();
			selectColumns.add(new Column("ACPProductRules", "PRODUCT_VENDOR_ID"));
			selectColumns.add(new Column("ACPProductRules", "VERIFICATION_STATUS"));
		}

		if (selectColumns != null) {
			selectQuery.addSelectColumns(selectColumns);
			selectQuery.setGroupByClause(new GroupByClause(selectColumns));
		}
		return selectQuery;
	}

	/**
	 * Returns the derived table ManagedApps: the items covered by rules in policies deployed to
	 * the given custom group. The first three view names are matched ignoring case, while
	 * UnmanagedStoreApps must match exactly. Callers pass one of these four names; any other
	 * leaves relFunctionCol and ruleCrit null.
	 */
	public DerivedTable getManagedAppRuleSubQuery(String customGroupId, String viewName) {

		Criteria ruleCrit = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FilterToCustomGroupRel"));
		selectQuery.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("CFGDataToPolicy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ACPApplicationGroupToRulesRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));

		Criteria joinCrit = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), 0);
		joinCrit = joinCrit.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), AppCtrlConstants.PRIMARY_APPGROUPS, 8));
		selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails", joinCrit, Join.INNER_JOIN));

		Criteria cgCrit = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupId, 0);
		Column relFunctionCol = null;

		if(viewName.equalsIgnoreCase("UnmanagedProducts")) {

			// The rule tables are left-joined, so each row may come from a product rule or a
			// vendor rule. The vendor branch then expands to that vendor's product-vendor rows.
			selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPProductRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPVendorRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ACPVendorRules", "ACPProductVendorRel", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.LEFT_JOIN));

			ruleCrit = new Criteria(Column.getColumn("ACPProductRules", "APP_RULE_ID"), null, 1);
			ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("ACPVendorRules", "APP_RULE_ID"), null, 1));

			// COALESCE prefers the product rule's own PRODUCT_VENDOR_ID and falls back to the
			// vendor's product-vendor rows. For example, a product rule for pair 5 gives 5, while
			// a vendor rule for a vendor with pairs 5 and 6 gives two rows, 5 and 6. The dotted
			// alias is the exact column name that getManagedAppRuleCrit reads.
			relFunctionCol = Column.createFunction("COALESCE", new Object[]{Column.getColumn("ACPProductRules", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID")});
			relFunctionCol.setColumnAlias("ACPProductRules.PRODUCT_VENDOR_ID");
			relFunctionCol.setDataType("BIGINT");

			// The status is taken the same way: from the product rule when there is one, otherwise
			// from the vendor rule.
			Column statusFunCol = Column.createFunction("COALESCE", new Object[]{Column.getColumn("ACPProductRules", "VERIFICATION_STATUS"), Column.getColumn("ACPVendorRules", "VERIFICATION_STATUS")});
			statusFunCol.setColumnAlias("ACPProductRules.VERIFICATION_STATUS");
			statusFunCol.setDataType("BIGINT");
			selectQuery.addSelectColumn(statusFunCol);
		}
		else if(viewName.equalsIgnoreCase("UnmanagedExecutables")){

			selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel","ACPExecutableRuleList", new String[]{ "APP_RULE_ID"}, new String[]{ "APP_RULE_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel","ACPVendorRules", new String[]{ "APP_RULE_ID"}, new String[]{ "APP_RULE_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ACPVendorRules", "ACPProductVendorRel", new String[]{ "VENDOR_ID"}, new String[]{ "VENDOR_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[]{ "PRODUCT_VENDOR_ID"}, new String[]{ "PRODUCT_VENDOR_ID"}, Join.LEFT_JOIN));

			ruleCrit = new Criteria(Column.getColumn("ACPExecutableRuleList", "APP_RULE_ID"), null, 1);
			ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("ACPVendorRules", "APP_RULE_ID"), null, 1));

			// Same fallback as in the product branch, one level down. The executable rule's own
			// pair id comes first, otherwise every executable pair under the vendor rule's
			// products.
			relFunctionCol = Column.createFunction("COALESCE", new Object[]{Column.getColumn("ACPExecutableRuleList", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID")});
			relFunctionCol.setColumnAlias("ACPExecutableRuleList.EXE_PRODUCT_VENDOR_ID");
			relFunctionCol.setDataType("BIGINT");

			Column statusFunCol = Column.createFunction("COALESCE", new Object[]{Column.getColumn("ACPExecutableRuleList", "VERIFICATION_STATUS"), Column.getColumn("ACPVendorRules", "VERIFICATION_STATUS")});
			statusFunCol.setColumnAlias("ACPExecutableRuleList.VERIFICATION_STATUS");
			statusFunCol.setDataType("BIGINT");
			selectQuery.addSelectColumn(statusFunCol);
		}
		else if(viewName.equalsIgnoreCase("UnmanagedFileHash")){

			selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel","ACPFileHashRules", new String[]{ "APP_RULE_ID"}, new String[]{ "APP_RULE_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel","ACPVendorRules", new String[]{ "APP_RULE_ID"}, new String[]{ "APP_RULE_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ACPVendorRules", "ACPProductVendorRel", new String[]{ "VENDOR_ID"}, new String[]{ "VENDOR_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[]{ "PRODUCT_VENDOR_ID"}, new String[]{ "PRODUCT_VENDOR_ID"}, Join.LEFT_JOIN));

			// The hash link matches either through the executable pairs reached from a vendor rule
			// or directly through the file hash rule's FILE_HASH_ID. As an inner join, it drops
			// rows matching neither.
			Criteria fileHashJoinCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
			fileHashJoinCrit = fileHashJoinCrit.or(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), Column.getColumn("ACPFileHashRules", "FILE_HASH_ID"), 0 ));
			selectQuery.addJoin(new Join("ACPFileHashRules", "ACPHashExeProductVendorRel", fileHashJoinCrit, Join.INNER_JOIN));

			ruleCrit = new Criteria(Column.getColumn("ACPFileHashRules", "APP_RULE_ID"), null, 1);
			ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("ACPVendorRules", "APP_RULE_ID"), null, 1));
			// Built in sequence, so the two rule-table tests combined by OR are then ANDed with
			// the IS_VERIFIED test against 0.
			ruleCrit = ruleCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), 0, 0));

			relFunctionCol = Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID", "HASH_EXE_PROD_VENDOR_ID");
		}
		else if(viewName.equals("UnmanagedStoreApps")) {
			// Store apps have a single rule table, so there is no vendor fallback and no COALESCE.
			selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "StoreAppRuleList", new String[]{ "APP_RULE_ID"}, new String[]{ "APP_RULE_ID"}, Join.LEFT_JOIN));
			ruleCrit = new Criteria(Column.getColumn("StoreAppRuleList", "APP_RULE_ID"), null, 1);

			relFunctionCol = Column.getColumn("StoreAppRuleList", "STOREAPP_ID", "STOREAPP_ID");
		}

		// Added after any status column, so product and executable views list the status first and
		// the key second.
		selectQuery.addSelectColumn(relFunctionCol);
		// The custom-group filter always applies; the per-view rule criteria narrow it further.
		selectQuery.setCriteria(cgCrit.and(ruleCrit));

		return new DerivedTable("ManagedApps", selectQuery);
	}

	/**
	 * Wraps the ManagedApps table in a query whose criteria refer to ACPExeProductVendorRel,
	 * ACPHashExeProductVendorRel or StoreAppRepo. Those tables must be present in whatever outer
	 * query uses the returned column, as they are in getUnmanagedSubQuery for the same view name.
	 */
	public DerivedColumn getManagedAppRuleCrit(DerivedTable subQuery,String viewName){

		SelectQuery selectQuery = new SelectQueryImpl(subQuery);

		Criteria criteria = null;
		if(viewName.equalsIgnoreCase("UnmanagedProducts")) {
			// The dotted names are the aliases given to the COALESCE columns in
			// getManagedAppRuleSubQuery, used here as plain column names of the derived table.
			Column prodVendIdColumn = Column.getColumn(subQuery.getTableName(),"ACPProductRules.PRODUCT_VENDOR_ID");
			Column verificationStatusCol = Column.getColumn(subQuery.getTableName(),"ACPProductRules.VERIFICATION_STATUS");
			selectQuery.addSelectColumn(prodVendIdColumn);
			criteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), prodVendIdColumn, 0);
			// A row correlates only when both the pair id and IS_VERIFIED line up with the rule's
			// coalesced pair id and status.
			criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"),verificationStatusCol,0));
		}
		else if(viewName.equalsIgnoreCase("UnmanagedExecutables")){
			Column prodVendIdColumn = Column.getColumn(subQuery.getTableName(),"ACPExecutableRuleList.EXE_PRODUCT_VENDOR_ID");
			Column verificationStatusCol = Column.getColumn(subQuery.getTableName(),"ACPExecutableRuleList.VERIFICATION_STATUS");
			selectQuery.addSelectColumn(prodVendIdColumn);
			criteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), prodVendIdColumn, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"),verificationStatusCol,0));
		}
		else if(viewName.equalsIgnoreCase("UnmanagedFileHash")) {
			// For file hashes the correlation uses only the hash-pair id; verification was already
			// filtered inside ManagedApps.
			selectQuery.addSelectColumn(Column.getColumn(subQuery.getTableName(), "HASH_EXE_PROD_VENDOR_ID"));
			criteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), Column.getColumn(subQuery.getTableName(),"HASH_EXE_PROD_VENDOR_ID"), 0);
		}
		else if(viewName.equals("UnmanagedStoreApps")){
			selectQuery.addSelectColumn(Column.getColumn(subQuery.getTableName(), "STOREAPP_ID", "STOREAPP_ID"));
			criteria = new Criteria(Column.getColumn("StoreAppRepo", "STOREAPP_ID"), Column.getColumn(subQuery.getTableName(), "STOREAPP_ID"), 0);
		}

		selectQuery.setCriteria(criteria);
		return new DerivedColumn("CritQuery", selectQuery);
	}

	/**
	 * Builds the derived table named SubQuery. Every view except UnmanagedStoreApps starts from
	 * ACPHashExeProductVendorRel; store apps start from StoreAppRepo. The only filter is the
	 * criteria built from critColumn, which ties each row to the correlated query from
	 * getManagedAppRuleCrit.
	 */
	public DerivedTable getUnmanagedSubQuery(DerivedColumn critColumn, String viewName){

		SelectQuery selectQuery = null;
		// This test uses exact equals, consistent with the store-app branches elsewhere, so the
		// store-app view name must be spelled exactly.
		if (!viewName.equals("UnmanagedStoreApps")) {
			selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
			selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
		} else {
			selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
		}

		if(viewName.equalsIgnoreCase("UnmanagedProducts")){
			// These joins reach ACPProductVendorRel for the product and vendor ids. They also put
			// ACPExeProductVendorRel in scope, which the product correlation criteria refer to.
			selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));

			selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"));
		}
		else if(viewName.equalsIgnoreCase("UnmanagedExecutables")){
			// The executable and file-hash views select the same columns; they differ only through
			// the critColumn each receives.
			selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
		}
		else if(viewName.equalsIgnoreCase("UnmanagedFileHash")){
			selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
		}
		else if(viewName.equals("UnmanagedStoreApps")) {
			selectQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "STOREAPP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "DISPLAY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME"));
		}
		// critColumn must come from getManagedAppRuleCrit with the same view name, or its criteria
		// name tables this query does not contain.
		selectQuery.setCriteria(new Criteria(critColumn, 25));

		return new DerivedTable("SubQuery", selectQuery);
	}
}
