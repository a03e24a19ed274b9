/*
 * Builds and runs persistence queries over AppCtrlResourceRequest rows for executable rules (types
 * 2, 3 and 4). Each rule type starts its join chain at a different table and links to requests
 * through ACPReqExeRel; ACPHashExeProductVendorRel is the link every chain shares.
 * getReqAppsQueryForCG only builds a query and returns it. The other methods run their work inside
 * a try block: failures are logged and the method returns null or false.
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

public class ExecutableApplication implements AppCtrlAppsInterface{
	/**
	 * Logger is shared by every instance; sourceClass fills the first placeholder of each log
	 * message.
	 */
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private String sourceClass = ExecutableApplication.class.getName();
	
	
	/**
	 * Deletes, for every rule type in ACP_REQ_EXE_RULE_TYPES, the requests that AppCtrlReqDBUtil's
	 * derived table lists for the policy, one delete per rule type.
	 */
	@Override
	public void deleteRequestedApps(Long policyID) {
		String sourceMethod = "deleteRequestedApps";
		// The try block wraps the whole loop, so an exception on one rule type is logged and the
		// remaining rule types are not deleted.
		try {
				for (int ruleType : AppCtrlConstants.ACP_REQ_EXE_RULE_TYPES) {
					DerivedTable derivedTable = AppCtrlReqDBUtil.getInstance().getDerivedTableForReqDeletion(policyID, ruleType);
					DeleteQuery deleteQuery = new DeleteQueryImpl("AppCtrlResourceRequest");
					// Joining on REQUEST_ID limits the delete to request rows whose ID appears in
					// the derived table.
					deleteQuery.addJoin(new Join(Table.getTable("AppCtrlResourceRequest"), derivedTable, new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, 2));
					SyMUtil.getPersistence().delete(deleteQuery);
				}
		} catch (Exception e) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while deleting requested apps", new Object[] { this.sourceClass, sourceMethod }, e);
		}
	}


	/**
	 * Returns an unexecuted query that, per resource, finds the latest request for one
	 * application. appRuleType must be 2, 3 or 4; any other value leaves subQuery null and
	 * setGroupByClause throws NullPointerException. The outer query gets no select columns here,
	 * so the caller adds them.
	 */
	@Override
	public SelectQuery getReqAppsQueryForCG(Integer appRuleType, Long appID, Long cgID, Long customerID, Integer requestType, Integer isVerified) {
		SelectQuery subQuery = null;
		List groupByList = new ArrayList();

		// Customer and request type sit in the join condition, so only matching requests feed the
		// grouping and the maximum time.
		Criteria joinCriteria = new Criteria(Column.getColumn("ACPReqExeRel", "REQUEST_ID"),Column.getColumn("AppCtrlResourceRequest","REQUEST_ID"), 0);
		joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, 0));
		joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "REQUEST_TYPE"), requestType, 0));
		// Rule type 2 treats appID as a PRODUCT_VENDOR_ID and walks product, exe-product, hash and
		// request link tables.
		if (appRuleType.intValue() == 2) {
			subQuery = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
			Criteria appIDJoinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel","PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel","PRODUCT_VENDOR_ID"), 0);
			appIDJoinCriteria = appIDJoinCriteria.and(new Criteria(Column.getColumn("ACPProductVendorRel","PRODUCT_VENDOR_ID"), appID, 0));
			// A null isVerified adds no verification filter. CERTIFIED_VENDOR keeps only certified
			// hashes, and any other non-null value is treated as UNCERTIFIED_VENDOR.
			Integer vendorStatus = isVerified!=null ? isVerified.equals(AppCtrlConstants.CERTIFIED_VENDOR) ? AppCtrlConstants.CERTIFIED_VENDOR : AppCtrlConstants.UNCERTIFIED_VENDOR : null;
			Criteria isVerifiedJoinCrit = new Criteria(
					Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"),
					Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
			isVerifiedJoinCrit = vendorStatus != null ? isVerifiedJoinCrit.and(new Criteria(new Column("ACPHashExeProductVendorRel", "IS_VERIFIED"), vendorStatus, 0)) : isVerifiedJoinCrit;
			subQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", appIDJoinCriteria, 2));
			subQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel",isVerifiedJoinCrit, 2));
			subQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPReqExeRel", new String[] { "HASH_EXE_PROD_VENDOR_ID" },
					new String[] { "HASH_EXE_PROD_VENDOR_ID" }, 2));
			subQuery.addJoin(new Join("ACPReqExeRel", "AppCtrlResourceRequest", joinCriteria, 2));
			groupByList.add(Column.getColumn("ACPProductVendorRel","PRODUCT_VENDOR_ID"));
		} else if (appRuleType.intValue() == 4) {
			subQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
			Criteria appIDJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel","HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPReqExeRel","HASH_EXE_PROD_VENDOR_ID"), 0);
			appIDJoinCriteria = appIDJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","FILE_HASH_ID"), appID, 0));
			subQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPReqExeRel", appIDJoinCriteria, 2));
			subQuery.addJoin(new Join("ACPReqExeRel", "AppCtrlResourceRequest", joinCriteria, 2));
			groupByList.add(Column.getColumn("ACPHashExeProductVendorRel","FILE_HASH_ID"));
		} else if (appRuleType.intValue() == 3) {
			subQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
			Criteria appIDJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel","HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPReqExeRel","HASH_EXE_PROD_VENDOR_ID"), 0);
			appIDJoinCriteria = appIDJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"), appID, 0));
			subQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPReqExeRel", appIDJoinCriteria, 2));
			subQuery.addJoin(new Join("ACPReqExeRel", "AppCtrlResourceRequest", joinCriteria, 2));
			groupByList.add(Column.getColumn("ACPHashExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"));
		}
		// Latest request time per resource, joined back to pick the matching request rows
		groupByList.add(Column.getColumn("AppCtrlResourceRequest", "RESOURCE_ID"));
		subQuery.setGroupByClause(new GroupByClause(groupByList));
		// The alias makes the maximum addressable as DerivedTable.REQUESTED_TIME in the outer
		// join. Example: resource 5 requested at times 100 and 200 gives derived row (5, 200), and
		// the outer join keeps the request row at 200.
		Column lastReqTimeColumn = Column.getColumn("AppCtrlResourceRequest", "REQUESTED_TIME").maximum();
		lastReqTimeColumn.setColumnAlias("REQUESTED_TIME");
		subQuery.addSelectColumn(Column.getColumn("AppCtrlResourceRequest", "RESOURCE_ID"));
		subQuery.addSelectColumn(lastReqTimeColumn);
		DerivedTable derivedTable = new DerivedTable("DerivedTable", subQuery);
		Criteria dtJoinCriteria = new Criteria(Column.getColumn("AppCtrlResourceRequest", "RESOURCE_ID"),Column.getColumn("DerivedTable", "RESOURCE_ID"), 0).and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "REQUESTED_TIME"),Column.getColumn("DerivedTable", "REQUESTED_TIME"), 0));
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
		selectQuery.addJoin(new Join(Table.getTable("AppCtrlResourceRequest"), derivedTable, dtJoinCriteria, 2));
		return selectQuery;
	}

	/**
	 * Builds a derived table named ResourceApplicationList that counts distinct managed computers
	 * per application key, where viewName chooses the key. Any exception, including a null
	 * viewName, is logged and null is returned.
	 */
	@Override
	public DerivedTable getDerivedResListForRequestedApp(Long customGroupId, Long customerId, Integer requestType,
			String viewName) {
		String sourceMethod = "getDerivedResListForRequestedApp";
		DerivedTable derivedTable = null;
		Criteria cgCriteria = null;
		List groupByList = new ArrayList();		
		try {
			// The login ID is only used later, when the query is passed to RBCAQueryProvider.
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();		
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
			selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqExeRel", new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, 2));
			selectQuery.addJoin(new Join("ACPReqExeRel", "ACPHashExeProductVendorRel", new String[] { "HASH_EXE_PROD_VENDOR_ID" }, new String[] { "HASH_EXE_PROD_VENDOR_ID" }, 2));
			// Grouping also by IS_VERIFIED splits one product into separate certified and
			// uncertified rows. A view name not matched below adds no grouping columns.
			if (viewName.equals("RequestedProducts")) {
				selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[] { "EXE_PRODUCT_VENDOR_ID" }, new String[] { "EXE_PRODUCT_VENDOR_ID" }, 2));
				groupByList.add(new Column("ACPHashExeProductVendorRel", "IS_VERIFIED"));
				groupByList.add(new Column("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"));
			}
			else if (viewName.equals("RequestedExecutables")) {
				selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[] { "EXE_PRODUCT_VENDOR_ID" }, new String[] { "EXE_PRODUCT_VENDOR_ID" }, 2));
				groupByList.add(new Column("ACPExeProductVendorRel", "EXECUTABLE_ID"));
			}
			else if (viewName.equals("RequestedFileHash")) {
				groupByList.add(new Column("ACPHashExeProductVendorRel", "FILE_HASH_ID"));
			}
			// The all-managed group is looked up for CustomerInfoUtil's customer, not the
			// customerId argument. A null group or that group skips the custom-group joins
			// entirely.
			Long allManagedCG = CustomGroupingHandler.getAllManagedGroupResourceId(CustomerInfoUtil.getInstance().getCustomerId(), 1);
			if (customGroupId != null && !customGroupId.equals(allManagedCG)) {
				// The chain runs from the request's resource through its policy, config data,
				// collection and filter to the custom group, and the criteria below keep only
				// AppGroup policies.
				selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ResourcePolicy",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
				selectQuery.addJoin(new Join("ResourcePolicy", "Policy",new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
				selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy",new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
				selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection",new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
				selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection",new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
				selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel",new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
				cgCriteria = new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupId, 0);
				cgCriteria = cgCriteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), "AppGroup", 0));
			}
			selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ManagedComputer",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			// Only computers whose MANAGED_STATUS equals 61 are counted.
			Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
					Integer.valueOf(61), 0);
			criteria = criteria.and(new Criteria(new Column("AppCtrlResourceRequest", "CUSTOMER_ID"), customerId, 0));
			criteria = criteria.and(new Criteria(new Column("AppCtrlResourceRequest", "REQUEST_TYPE"), requestType, 0));
			// The custom-group condition is added to the WHERE criteria only when the joins above
			// were added.
			criteria = ((cgCriteria != null) ? criteria.and(cgCriteria) : criteria);
			selectQuery.setCriteria(criteria);
			GroupByClause groupByClause = new GroupByClause(groupByList);
			selectQuery.setGroupByClause(groupByClause);
			// Counting distinct computer IDs stops repeat requests inflating the total. Example:
			// computer A requests an app three times and B once, so COUNT is 2.
			Column countCol = new Column("ManagedComputer", "RESOURCE_ID").distinct().count();
			countCol.setColumnAlias("COUNT");
			selectQuery.addSelectColumn(countCol);
			// The grouping columns are also selected, so each row pairs its key with its COUNT.
			selectQuery.addSelectColumns(groupByList);
			// Each provider returns the query to use next, so the reassignments carry their
			// additions forward.
			selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginID);
			selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery,
					AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
			derivedTable = new DerivedTable("ResourceApplicationList", selectQuery);
		} catch (Exception e) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE,
					"{0} : {1} : Exception while getting derived table for requested apps",
					new Object[] { this.sourceClass, sourceMethod }, e);
		}
		// Stays null when any step above throws.
		return derivedTable;
	}
	
	/**
	 * Deletes requests for the listed application IDs, using the same per-rule-type chains as
	 * getReqAppsQueryForCG. Returns true only if at least one row was deleted. A rule type other
	 * than 2, 3 or 4 leaves selectQuery null, and the resulting NullPointerException is logged and
	 * yields false.
	 */
	@Override
	public boolean deleteRequestedApps(Integer appRuleType, List appIDs, Long cgID, Long customerID, Integer requestType, Integer isVerified) {
		String sourceMethod = "deleteRequestedApps";
		SelectQuery selectQuery = null;
		int result = 0;
		try {
			Criteria joinCriteria = new Criteria(Column.getColumn("ACPReqExeRel", "REQUEST_ID"),Column.getColumn("AppCtrlResourceRequest","REQUEST_ID"), 0);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, 0));
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "REQUEST_TYPE"), requestType, 0));
			if (appRuleType.intValue() == 2) {
				selectQuery = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
				Criteria appIDsJoinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel","PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel","PRODUCT_VENDOR_ID"), 0);
				// The whole ID list goes into one multi-value criterion, where the query builder
				// above compares a single ID.
				appIDsJoinCriteria = appIDsJoinCriteria.and(new Criteria(Column.getColumn("ACPProductVendorRel","PRODUCT_VENDOR_ID"), appIDs.toArray(), 8));
				Integer vendorStatus = isVerified!=null ? isVerified.equals(AppCtrlConstants.CERTIFIED_VENDOR) ? AppCtrlConstants.CERTIFIED_VENDOR : AppCtrlConstants.UNCERTIFIED_VENDOR : null;
				Criteria isVerifiedJoinCrit = new Criteria(
						Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"),
						Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
				isVerifiedJoinCrit = vendorStatus != null ? isVerifiedJoinCrit.and(new Criteria(new Column("ACPHashExeProductVendorRel", "IS_VERIFIED"), vendorStatus, 0)) : isVerifiedJoinCrit;
				selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", appIDsJoinCriteria, 2));
				selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel",isVerifiedJoinCrit, 2));
				selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPReqExeRel", new String[] { "HASH_EXE_PROD_VENDOR_ID" },
						new String[] { "HASH_EXE_PROD_VENDOR_ID" }, 2));
				selectQuery.addJoin(new Join("ACPReqExeRel", "AppCtrlResourceRequest", joinCriteria, 2));
			} else if (appRuleType.intValue() == 4) {
				selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
				Criteria appIDsJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel","HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPReqExeRel","HASH_EXE_PROD_VENDOR_ID"), 0);
				appIDsJoinCriteria = appIDsJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","FILE_HASH_ID"), appIDs.toArray(), 8));
				selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPReqExeRel", appIDsJoinCriteria, 2));
				selectQuery.addJoin(new Join("ACPReqExeRel", "AppCtrlResourceRequest", joinCriteria, 2));
			} else if (appRuleType.intValue() == 3) {
				selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
				Criteria appIDsJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel","HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPReqExeRel","HASH_EXE_PROD_VENDOR_ID"), 0);
				appIDsJoinCriteria = appIDsJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel","EXE_PRODUCT_VENDOR_ID"), appIDs.toArray(), 8));
				selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPReqExeRel", appIDsJoinCriteria, 2));
				selectQuery.addJoin(new Join("ACPReqExeRel", "AppCtrlResourceRequest", joinCriteria, 2));
			}
			
			// Unlike getDerivedResListForRequestedApp, the group and AppGroup conditions go into
			// the Policy and FilterToCustomGroupRel join conditions rather than a WHERE clause.
			Long allManagedCG = CustomGroupingHandler.getAllManagedGroupResourceId(CustomerInfoUtil.getInstance().getCustomerId(), 1);
			if (cgID != null && !cgID.equals(allManagedCG)) {
				Criteria policyTypeJoinCriteria = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"),Column.getColumn("Policy", "POLICY_ID"), 0);
				policyTypeJoinCriteria = policyTypeJoinCriteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", 0));
				Criteria cgJoinCriteria = new Criteria(Column.getColumn("FilterToCollection", "FILTER_ID"),Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"), 0);
				cgJoinCriteria = cgJoinCriteria.and(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgID, 0));
				selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ResourcePolicy",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
				selectQuery.addJoin(new Join("ResourcePolicy", "Policy",policyTypeJoinCriteria, 2));
				selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy",new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
				selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection",new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
				selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection",new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
				selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel",cgJoinCriteria, 2));
			}

			// The alias RequestTable.REQUEST_ID must match the right-hand column name in the
			// delete join below.
			selectQuery.addSelectColumn(
					Column.getColumn("AppCtrlResourceRequest", "REQUEST_ID", "RequestTable.REQUEST_ID"));

			DerivedTable derivedTable = new DerivedTable("RequestTable", selectQuery);
			DeleteQuery deleteQuery = new DeleteQueryImpl("AppCtrlResourceRequest");
			deleteQuery.addJoin(new Join(Table.getTable("AppCtrlResourceRequest"), derivedTable,
					new String[] { "REQUEST_ID" }, new String[] { "RequestTable.REQUEST_ID" }, 2));
			
			// The delete returns the number of rows removed; result stays 0 if anything throws.
			result = SyMUtil.getPersistence().delete(deleteQuery);
		} catch (Exception e) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while deleting requested apps", new Object[] { this.sourceClass, sourceMethod }, e);
		}
		return (result > 0);
	}

}
