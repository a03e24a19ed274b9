/*
 * Builds and runs queries over store app requests, where each AppCtrlResourceRequest row links
 * through ACPReqStoreAppMapping to one StoreAppRepo app. One deleteRequestedApps clears a policy's
 * rule type 9 requests through a derived table from AppCtrlReqDBUtil. The other deletes the
 * requests for chosen apps, narrowed to a custom group's AppGroup policies unless the group is
 * null or the all-managed group. getReqAppsQueryForCG returns an unexecuted query that keeps each
 * computer's latest request for one app. getDerivedResListForRequestedApp returns a derived table
 * counting the requesting managed computers per app. Failures in the three methods that catch them
 * are logged and not rethrown.
 */
package com.me.smp.applicationcontrol.core.service.application;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlReqDBUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles store app rule type 9, whose requests reach StoreAppRepo through ACPReqStoreAppMapping.
 * Store apps carry no vendor verification, so isVerified filters nothing here.
 */
public class StoreAppApplication implements AppCtrlAppsInterface {
	/**
	 * Shared by every instance under the name AppCtrlLogger; sourceClass and sourceMethod only
	 * label the log lines.
	 */
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private String sourceClass = StoreAppApplication.class.getName();

	@Override
	public void deleteRequestedApps(Long policyID) {
		String sourceMethod = "deleteRequestedApps";
		try {
			// Which rows go is decided entirely by the derived table AppCtrlReqDBUtil builds for
			// this policy and rule type 9; this method only joins it back to
			// AppCtrlResourceRequest on REQUEST_ID.
			DerivedTable derivedTable = AppCtrlReqDBUtil.getInstance().getDerivedTableForReqDeletion(policyID, 9);
			DeleteQuery deleteQuery = new DeleteQueryImpl("AppCtrlResourceRequest");
			deleteQuery.addJoin(new Join(Table.getTable("AppCtrlResourceRequest"), derivedTable, new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, 2));
			SyMUtil.getPersistence().delete(deleteQuery);
		} catch (Exception e) {
			// The failure is logged and not rethrown, and the method returns void, so a caller
			// cannot tell a failed delete from a successful one.
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while deleting requested store apps", new Object[] { this.sourceClass, sourceMethod }, e);
		}
	}

	/**
	 * Scopes by customer, request type and one store app only. The returned query has no select
	 * columns of its own, and building it catches nothing, so any exception reaches the caller.
	 */
	@Override
	public SelectQuery getReqAppsQueryForCG(Integer appRuleType, Long appID, Long cgID, Long customerID, Integer requestType, Integer isVerified) {
		Criteria joinCriteria = new Criteria(Column.getColumn("ACPReqStoreAppMapping", "REQUEST_ID"), Column.getColumn("AppCtrlResourceRequest", "REQUEST_ID"), 0);
		joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, 0));
		joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "REQUEST_TYPE"), requestType, 0));
		Criteria appIDJoinCriteria = new Criteria(Column.getColumn("StoreAppRepo", "STOREAPP_ID"), Column.getColumn("ACPReqStoreAppMapping", "STOREAPP_ID"), 0);
		appIDJoinCriteria = appIDJoinCriteria.and(new Criteria(Column.getColumn("StoreAppRepo", "STOREAPP_ID"), appID, 0));
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
		subQuery.addJoin(new Join("StoreAppRepo", "ACPReqStoreAppMapping", appIDJoinCriteria, 2));
		subQuery.addJoin(new Join("ACPReqStoreAppMapping", "AppCtrlResourceRequest", joinCriteria, 2));
		// Latest request time per resource, joined back to pick the matching request rows
		List groupByList = new ArrayList();
		// Because appID fixes STOREAPP_ID, these groups are in effect one per requesting resource.
		groupByList.add(Column.getColumn("StoreAppRepo", "STOREAPP_ID"));
		groupByList.add(Column.getColumn("AppCtrlResourceRequest", "RESOURCE_ID"));
		subQuery.setGroupByClause(new GroupByClause(groupByList));
		// The maximum is aliased back to REQUESTED_TIME so the outer join criteria can address
		// DerivedTable.REQUESTED_TIME by the same column name.
		Column lastReqTimeColumn = Column.getColumn("AppCtrlResourceRequest", "REQUESTED_TIME").maximum();
		lastReqTimeColumn.setColumnAlias("REQUESTED_TIME");
		subQuery.addSelectColumn(Column.getColumn("AppCtrlResourceRequest", "RESOURCE_ID"));
		subQuery.addSelectColumn(lastReqTimeColumn);
		// The alias DerivedTable is the table name the outer join criteria refer to; renaming it
		// means changing them as well.
		DerivedTable derivedTable = new DerivedTable("DerivedTable", subQuery);
		Criteria dtJoinCriteria = new Criteria(Column.getColumn("AppCtrlResourceRequest", "RESOURCE_ID"), Column.getColumn("DerivedTable", "RESOURCE_ID"), 0).and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "REQUESTED_TIME"), Column.getColumn("DerivedTable", "REQUESTED_TIME"), 0));
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
		// Example: if resource 7 requested the app at times 100 and 250, the subquery yields (7,
		// 250), and this join keeps the request row of resource 7 at time 250, not the one at 100.
		selectQuery.addJoin(new Join(Table.getTable("AppCtrlResourceRequest"), derivedTable, dtJoinCriteria, 2));
		return selectQuery;
	}

	/**
	 * Returns a derived table aliased ResourceApplicationList, with one row per requested store
	 * app giving STOREAPP_ID and COUNT, the number of distinct matching managed computers; it
	 * returns null if building the table threw.
	 */
	@Override
	public DerivedTable getDerivedResListForRequestedApp(Long customGroupId, Long customerId, Integer requestType, String viewName) {
		String sourceMethod = "getDerivedResListForRequestedApp";
		DerivedTable derivedTable = null;
		Criteria cgCriteria = null;
		List groupByList = new ArrayList();
		try {
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
			selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqStoreAppMapping", new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, 2));
			selectQuery.addJoin(new Join("ACPReqStoreAppMapping", "StoreAppRepo", new String[] { "STOREAPP_ID" }, new String[] { "STOREAPP_ID" }, 2));
			// One count row per requested store app, for the RequestedStoreApps view
			groupByList.add(new Column("StoreAppRepo", "STOREAPP_ID"));
			// A null group, or the group returned by getAllManagedGroupResourceId, adds no group
			// joins, so every requesting computer that passes the other criteria counts.
			Long allManagedCG = CustomGroupingHandler.getAllManagedGroupResourceId(CustomerInfoUtil.getInstance().getCustomerId(), 1);
			if (customGroupId != null && !customGroupId.equals(allManagedCG)) {
				// These joins walk from each requesting computer through its policies, config
				// data, collections and filters to the custom groups those filters belong to, and
				// only AppGroup policies qualify.
				selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ResourcePolicy", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
				selectQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
				selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
				selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
				selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
				selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
				cgCriteria = new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupId, 0);
				cgCriteria = cgCriteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), "AppGroup", 0));
			}
			selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
			criteria = criteria.and(new Criteria(new Column("AppCtrlResourceRequest", "CUSTOMER_ID"), customerId, 0));
			criteria = criteria.and(new Criteria(new Column("AppCtrlResourceRequest", "REQUEST_TYPE"), requestType, 0));
			// The group criteria are added only when the group joins above were made, because they
			// name tables that are otherwise absent from the query.
			criteria = ((cgCriteria != null) ? criteria.and(cgCriteria) : criteria);
			selectQuery.setCriteria(criteria);
			selectQuery.setGroupByClause(new GroupByClause(groupByList));
			// Distinct count, so a computer with several requests for one app counts once.
			Column countCol = new Column("ManagedComputer", "RESOURCE_ID").distinct().count();
			countCol.setColumnAlias("COUNT");
			selectQuery.addSelectColumn(countCol);
			// The group-by columns are also selected, so each row pairs a STOREAPP_ID with its
			// COUNT.
			selectQuery.addSelectColumns(groupByList);
			// Both providers receive the finished grouped query and return the query actually
			// used; the platform list passed is AppCtrlConstants' supported platforms, 1 and 2.
			selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginID);
			selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
			derivedTable = new DerivedTable("ResourceApplicationList", selectQuery);
		} catch (Exception e) {
			// On failure the partly built query is dropped and derivedTable stays null, so callers
			// must check for null.
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while getting derived table for requested store apps", new Object[] { this.sourceClass, sourceMethod }, e);
		}
		return derivedTable;
	}

	/**
	 * Returns true only if at least one request row was deleted.
	 */
	@Override
	public boolean deleteRequestedApps(Integer appRuleType, List appIDs, Long cgID, Long customerID, Integer requestType, Integer isVerified) {
		String sourceMethod = "deleteRequestedApps";
		// Stays 0 if any step throws, so a failure returns false, the same result as nothing
		// matching.
		int result = 0;
		try {
			Criteria joinCriteria = new Criteria(Column.getColumn("ACPReqStoreAppMapping", "REQUEST_ID"), Column.getColumn("AppCtrlResourceRequest", "REQUEST_ID"), 0);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, 0));
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "REQUEST_TYPE"), requestType, 0));
			Criteria appIDsJoinCriteria = new Criteria(Column.getColumn("StoreAppRepo", "STOREAPP_ID"), Column.getColumn("ACPReqStoreAppMapping", "STOREAPP_ID"), 0);
			// The whole appIDs list becomes one criterion on STOREAPP_ID, converted to an Object
			// array, so a single query covers every app in it.
			appIDsJoinCriteria = appIDsJoinCriteria.and(new Criteria(Column.getColumn("StoreAppRepo", "STOREAPP_ID"), appIDs.toArray(), 8));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
			selectQuery.addJoin(new Join("StoreAppRepo", "ACPReqStoreAppMapping", appIDsJoinCriteria, 2));
			selectQuery.addJoin(new Join("ACPReqStoreAppMapping", "AppCtrlResourceRequest", joinCriteria, 2));

			Long allManagedCG = CustomGroupingHandler.getAllManagedGroupResourceId(CustomerInfoUtil.getInstance().getCustomerId(), 1);
			// Only AppGroup policies count, and only filters bound to cgID.
			if (cgID != null && !cgID.equals(allManagedCG)) {
				// The AppGroup type check sits in the join condition to Policy, and the group id
				// sits in the join to FilterToCustomGroupRel, so both restrict those joins rather
				// than a separate where criteria.
				Criteria policyTypeJoinCriteria = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), Column.getColumn("Policy", "POLICY_ID"), 0);
				policyTypeJoinCriteria = policyTypeJoinCriteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", 0));
				Criteria cgJoinCriteria = new Criteria(Column.getColumn("FilterToCollection", "FILTER_ID"), Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"), 0);
				cgJoinCriteria = cgJoinCriteria.and(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgID, 0));
				selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ResourcePolicy", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
				selectQuery.addJoin(new Join("ResourcePolicy", "Policy", policyTypeJoinCriteria, 2));
				selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
				selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
				selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
				selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", cgJoinCriteria, 2));
			}
			// REQUEST_ID is aliased as RequestTable.REQUEST_ID, and the delete's join names that
			// alias, so the two strings must stay identical.
			selectQuery.addSelectColumn(Column.getColumn("AppCtrlResourceRequest", "REQUEST_ID", "RequestTable.REQUEST_ID"));
			DerivedTable derivedTable = new DerivedTable("RequestTable", selectQuery);
			DeleteQuery deleteQuery = new DeleteQueryImpl("AppCtrlResourceRequest");
			deleteQuery.addJoin(new Join(Table.getTable("AppCtrlResourceRequest"), derivedTable, new String[] { "REQUEST_ID" }, new String[] { "RequestTable.REQUEST_ID" }, 2));
			// The int result is the number of deleted rows: three request rows removed gives 3 and
			// a true return, while 0 gives false.
			result = SyMUtil.getPersistence().delete(deleteQuery);
		} catch (Exception e) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while deleting requested store apps", new Object[] { this.sourceClass, sourceMethod }, e);
		}
		return (result > 0);
	}
}
