/*
 * Builds database queries for application-control reporting views and wraps most of them as named
 * derived tables that callers use as subqueries. Most builders follow one shape: take a base
 * query, either built here or obtained from a shared provider, add joins across policy, group,
 * computer and executable tables, keep only computers whose MANAGED_STATUS is 61, attach a
 * distinct count aliased COUNT grouped by a key column, and then often narrow rows through the
 * role-based or security-managed-computer query providers. The class holds no query state beyond
 * its lazily created instance. The final method instead edits a query that the caller passes in,
 * using request parameters and cached IDs.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.dc.customgroup.core.DynamicCustomGroupUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlCGResourceUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlWebClientUtil {

	/**
	 * Not read anywhere in the methods of this class.
	 */
	private static String sourceClass = AppCtrlWebClientUtil.class.getName();
	private static AppCtrlWebClientUtil appCtrlWebClientUtil = null;
	/**
	 * The class shares the "WebClientLogger" logger. Only setCriteriaForUnknownSearch writes to
	 * it.
	 */
	private static Logger logger =  Logger.getLogger("WebClientLogger");
	
	private AppCtrlWebClientUtil() {}

	/**
	 * Creates the shared instance on the first call and returns that same object on later calls.
	 * The check and the assignment are not synchronized.
	 */
	public static AppCtrlWebClientUtil getInstance() {
		if(appCtrlWebClientUtil == null) {
			appCtrlWebClientUtil = new AppCtrlWebClientUtil();
		}
		return appCtrlWebClientUtil;
	}
	
	/**
	 * Counts the distinct resources per custom group (FilterToCustomGroupRel.GROUP_RESOURCE_ID)
	 * that carry an application-group policy. The base query comes from SMPPolicyDataProvider, and
	 * this method adds the joins from Policy through ResourcePolicy to Computer and to the
	 * application group tables. "all" (in any case) or null for appGroupId means no group filter.
	 * Null or -1 for policyStatus means no status filter. The login ID is fetched here so that the
	 * result is scoped to the current user's custom groups.
	 */
	public DerivedTable getDerivedCGMemberCountTable(String appGroupId, Integer policyStatus) throws Exception {
		String derivedTableName = "AssociatedMemberCount";
		Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		SelectQuery selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
		// The join to ApplicationGroupDetails matches on two conditions, the group ID and the
		// group's PLATFORM_ID against the computer's OS_PLATFORM. A group therefore counts only
		// computers of its own platform.
		Criteria appGrpJoinCrit = (new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), 0)).and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), 0));
		selectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
		selectQuery.addJoin(new Join("ResourcePolicy", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		selectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
		selectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
		selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", appGrpJoinCrit, 2));
		Criteria criteria = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"),Integer.valueOf(61),0);
		// Comparator 8 takes the whole array of supported platforms, where comparator 0 elsewhere
		// compares against a single value.
		criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, 8));
		if (appGroupId != null && !appGroupId.equalsIgnoreCase("all")) {
			criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), appGroupId, 0));
		}
		if (policyStatus != null && !policyStatus.equals(-1)) {
			// The status is appended to the table name, so status 3 gives
			// "AssociatedMemberCount3". Several status-specific tables built by this method then
			// get different aliases.
			derivedTableName = derivedTableName + policyStatus;
			criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "STATUS_ID"), policyStatus, 0));
		}
		selectQuery.setCriteria(criteria);
		Column countColumn = new Column("ResourcePolicy", "RESOURCE_ID").distinct().count();
		Column customgroupIdColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID");
		countColumn.setColumnAlias("COUNT");
		selectQuery.addSelectColumn(countColumn);
		selectQuery.addSelectColumn(customgroupIdColumn);
		List grpByList = new ArrayList();
		grpByList.add(customgroupIdColumn);
		GroupByClause grpBY = new GroupByClause(grpByList);
		selectQuery.setGroupByClause(grpBY);
		// Narrows the query to the custom groups visible to loginID first. The second provider
		// then applies its own restriction for security-managed computers on the supported
		// platforms.
		selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginID);
		selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
		DerivedTable derivedTable = new DerivedTable(derivedTableName, selectQuery);
		return derivedTable;
	}
	
	/**
	 * For each application group, counts the distinct policies that link it to custom groups. The
	 * result has two columns aliased COUNT and APP_GROUP_ID, and it is filtered through the
	 * role-based custom-group provider for the current login.
	 */
	public DerivedTable getDerivedAppGroupAssociatedCustomGroupCountTable() throws Exception {
		Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		
		SelectQuery selectQuery = AppCtrlCGResourceUtil.getInstance().getAppGrpCustomGrpAssociatedQuery();
		// This ResourcePolicy join uses join code 1, while the other joins in this class use 2.
		selectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 1));
		
		Column countColumn = new Column("Policy", "POLICY_ID").distinct().count();
		countColumn.setColumnAlias("COUNT");
		selectQuery.addSelectColumn(countColumn);
		
		List grpByList = new ArrayList();
		Column resourseIDColumn = new Column("ApplicationGroupDetails", "APP_GROUP_ID");
		// The aliases fix the column names, APP_GROUP_ID and COUNT, that outer queries read from
		// the "CustomGroupCountTable" derived table.
		resourseIDColumn.setColumnAlias("APP_GROUP_ID");
		selectQuery.addSelectColumn(resourseIDColumn);
		grpByList.add(resourseIDColumn);
		GroupByClause grpBY = new GroupByClause(grpByList);
		selectQuery.setGroupByClause(grpBY);
		
		selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginID);
		DerivedTable deviceDerivedTable = new DerivedTable("CustomGroupCountTable", selectQuery);
		return deviceDerivedTable;
	}
	
	/**
	 * Lists rows of custom group, application group and group resource ID, built on the
	 * app-group-to-custom-group association query. A null customGroupId or -1 returns the
	 * associations of every custom group. Any other value keeps only the rows of that group.
	 */
	public DerivedTable getDerivedCGAssociatedAppGroupSummary(Long customGroupId) {
		SelectQuery selectQuery = AppCtrlCGResourceUtil.getInstance().getAppGrpCustomGrpAssociatedQuery();	
		selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
		// customGroupId is unboxed here for the comparison with the primitive -1L. The null test
		// must come first.
		if (customGroupId != null && customGroupId != -1l) {
			selectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupId, 0));
		}
		DerivedTable appGroupDerivedTable = new DerivedTable("AppGroupSummaryTable", selectQuery);
		return appGroupDerivedTable;
	}
	
	/**
	 * Counts the distinct application groups per combination of custom group, application policy
	 * and policy FLEXIBILITY. Only groups with GROUP_CATEGORY 0 and GROUP_TYPE 0 or 1 are counted.
	 * Unlike the member-count table, it applies no role-based filter.
	 */
	public DerivedTable getDerivedCGAssociatedAppGroupCountTable() {
		SelectQuery selectQuery = AppCtrlCGResourceUtil.getInstance().getAppGrpCustomGrpAssociatedQuery();
		
		List grpByList = new ArrayList();
		Column countColumn = new Column("ApplicationGroupDetails", "APP_GROUP_ID").distinct().count();
		Column resourseIDColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID");
		Column appPolCol = new Column("ApplicationPolicyDetails", "APP_POLICY_ID");
		// FLEXIBILITY is selected and grouped without an alias, unlike the other two key columns.
		Column flexCol = new Column("ApplicationPolicyDetails","FLEXIBILITY");
		
		Criteria criteria = null;
		countColumn.setColumnAlias("COUNT");
		resourseIDColumn.setColumnAlias("GROUP_RESOURCE_ID");
		appPolCol.setColumnAlias("APP_POLICY_ID");
		
		criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"), Integer.valueOf(0), 0);
		// The filter is set as the query's only criteria, so it replaces any criteria the shared
		// base query may already carry.
		criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), new Integer[] {Integer.valueOf(0), Integer.valueOf(1)}, 8));
		
		selectQuery.setCriteria(criteria);
		
		selectQuery.addSelectColumn(countColumn);
		selectQuery.addSelectColumn(resourseIDColumn);
		selectQuery.addSelectColumn(appPolCol);
		selectQuery.addSelectColumn(flexCol);

		grpByList.add(resourseIDColumn);
		grpByList.add(appPolCol);
		grpByList.add(flexCol);
		GroupByClause grpBY = new GroupByClause(grpByList);
		selectQuery.setGroupByClause(grpBY);
		// The same derived-table name is used by getComputerAssociatedAppGroupTable.
		DerivedTable deviceDerivedTable = new DerivedTable("AppGroupCountTable", selectQuery);
		return deviceDerivedTable;
	}
	
	/**
	 * Counts, for each managed computer, the distinct application groups reached through its
	 * resource policies. Only groups with GROUP_TYPE 0 or 1 are included, and GROUP_CATEGORY 2 is
	 * handled with comparator 1. The result is a table of COUNT and RESOURCE_ID rows under the
	 * alias "AppGroupCountTable".
	 */
	public DerivedTable getComputerAssociatedAppGroupTable() {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("Policy"));
		// A query that was just created usually has no criteria, so the else branch normally runs.
		// The null check lets both paths produce the same three-part filter.
		Criteria criteria = selectQuery.getCriteria();		
		
		selectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
		selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
		
		selectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
		selectQuery.addJoin(new Join("ResourcePolicy", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		
		Criteria managedCompCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
		Criteria appgroupTypeCri = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), new Integer[] {Integer.valueOf(0), Integer.valueOf(1)}, 8);
		Criteria appGroupCategCri = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"), Integer.valueOf(2), 1);
		
		if(criteria != null) {
			criteria = criteria.and(managedCompCrit).and(appgroupTypeCri).and(appGroupCategCri);
		}
		else {
			criteria = managedCompCrit.and(appgroupTypeCri).and(appGroupCategCri);
		}
		
		selectQuery.setCriteria(criteria);
		List grpByList = new ArrayList();
		Column countColumn = new Column("ApplicationGroupDetails", "APP_GROUP_ID").distinct().count();
		Column resourceIDCol = new Column("ManagedComputer","RESOURCE_ID");
		countColumn.setColumnAlias("COUNT");
		resourceIDCol.setColumnAlias("RESOURCE_ID");
		selectQuery.addSelectColumn(countColumn);
		selectQuery.addSelectColumn(resourceIDCol);
		grpByList.add(resourceIDCol);
		GroupByClause grpBY = new GroupByClause(grpByList);
		selectQuery.setGroupByClause(grpBY);
		DerivedTable deviceDerivedTable = new DerivedTable("AppGroupCountTable", selectQuery);
		return deviceDerivedTable;
		
	}
	
	/**
	 * Counts the application-group policies assigned to each managed, security-managed computer,
	 * with one row of ASSOCIATED_POLICY_COUNT and RESOURCE_ID per resource. The filters are built
	 * into the join conditions instead of the WHERE clause: the policy type, the managed status,
	 * and a match between the policy's PLATFORM_ID and the computer's OS_PLATFORM.
	 */
	public DerivedTable getAssociatedPolicyCountTable() {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("ResourcePolicy"));
		Criteria policyCriteria = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), Column.getColumn("Policy", "POLICY_ID"), 0);
		policyCriteria = policyCriteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", 0));
		selectQuery.addJoin(new Join("ResourcePolicy", "Policy", policyCriteria, 2));
		
		Criteria managedComputerCriteria = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0);
		managedComputerCriteria = managedComputerCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
		
		Criteria computerCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Computer", "RESOURCE_ID"), 0);
		// A policy is joined to a computer only when the platforms match. A policy whose platform
		// differs from the computer's OS is therefore not counted for that computer.
		computerCriteria = computerCriteria.and(new Criteria(Column.getColumn("Policy", "PLATFORM_ID"), Column.getColumn("Computer", "OS_PLATFORM"), 0));
		
		Criteria smrCriteria = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), 0);
		
		selectQuery.addJoin(new Join("ResourcePolicy", "ManagedComputer", managedComputerCriteria, 2));
		selectQuery.addJoin(new Join("ManagedComputer","Computer", computerCriteria, 2));
		// This join to SecurityManagedResource is written inline, whereas most other methods here
		// get the same restriction from SecurityComputerQueryProvider.
		selectQuery.addJoin(new Join("Computer","SecurityManagedResource", smrCriteria, 2));
		
		// This count is not distinct, unlike the other counts in this class, so it counts every
		// joined policy row for the resource.
		Column associatedPolicycountColumn = new Column("Policy", "POLICY_ID").count();
		Column resourceIDColumn = new Column("ResourcePolicy","RESOURCE_ID");
		associatedPolicycountColumn.setColumnAlias("ASSOCIATED_POLICY_COUNT");
		resourceIDColumn.setColumnAlias("RESOURCE_ID");
		
		selectQuery.addSelectColumn(associatedPolicycountColumn);
		selectQuery.addSelectColumn(resourceIDColumn);

		List<Column> grpByList = new ArrayList<Column>();
		grpByList.add(resourceIDColumn);
		GroupByClause grpBY = new GroupByClause(grpByList);
		selectQuery.setGroupByClause(grpBY);
		DerivedTable deviceDerivedTable = new DerivedTable("AssociatedPolicyCountTable", selectQuery);
		return deviceDerivedTable;
	}
	
	/**
	 * Wraps getResoureAppListQuery as "GreylistResAppTable". When isForMetrack is false, it first
	 * restricts the query to the computers loginID may see. isForMetrack is unboxed, so a null
	 * value throws a NullPointerException. Apart from the order of the loginID and customerID
	 * parameters, this method matches getDerivedResourceAppListForUser.
	 */
	public DerivedTable getDerivedResourceAppListForCG(String customGroupId, Integer cgCategory, Long loginID, Long customerID, String viewName, Boolean isForMetrack, Integer platformID) throws Exception {
		SelectQuery selectQuery = getResoureAppListQuery(customGroupId, cgCategory, customerID, viewName, platformID);
		if (!isForMetrack) {
			selectQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(selectQuery, loginID);
		}
		DerivedTable DTable = new DerivedTable("GreylistResAppTable", selectQuery);
		return DTable;
	}
	
	/**
	 * Same body as getDerivedResourceAppListForCG, but here customerID comes before loginID in the
	 * parameter list. Callers must pass the two Long values in this order, because swapping them
	 * still compiles.
	 */
	public DerivedTable getDerivedResourceAppListForUser(String customGroupId, Integer cgCategory, Long customerID, Long loginID, String viewName, Boolean isForMetrack, Integer platformID) throws Exception {
		SelectQuery selectQuery = getResoureAppListQuery(customGroupId, cgCategory, customerID, viewName, platformID);
		if (!isForMetrack) {
			selectQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(selectQuery, loginID);
		}
		DerivedTable DTable = new DerivedTable("GreylistResAppTable", selectQuery);
		return DTable;
	}
	
	/**
	 * Builds a query that counts the distinct managed computers per application item in one custom
	 * group. cgCategory 10 means all managed computers and 2 means a dynamic group. Any other
	 * category is treated as a static group and resolved through CustomGroupMemberRel. viewName
	 * picks the item columns that are joined, selected and grouped. cgCategory and viewName must
	 * not be null, because unboxing and the string comparisons would throw.
	 */
	public SelectQuery getResoureAppListQuery(String customGroupId, Integer cgCategory, Long customerID, String viewName, Integer platformID) throws Exception {
		boolean isAllMgComputer = false, isDynamicCG = false;
		if (cgCategory == 10) {
			isAllMgComputer = true;
		}
		else if (cgCategory == 2) {
			isDynamicCG = true;
		}
		
		SelectQuery selectQuery = null;
		Criteria criteria = null;
		List<Column> selectCols = new ArrayList<Column>();
		
		selectQuery = new SelectQueryImpl(new Table("ManagedComputer"));
		selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
		
		if (isDynamicCG) {
			
			// Groups without hidden criteria are resolved through their policy associations
			if (!(Boolean) DynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(Arrays.asList(Long.parseLong(customGroupId))).get(Long.parseLong(customGroupId))) {
				
				List<Long> policyIds = SMPPolicyDataProvider.getInstance().getPolicyIDAssociatedToGroup(Long.parseLong(customGroupId), "AppGroup");
				
				// Keeps only the computers that hold one of the application-group policies
				// associated with the custom group. The join condition carries both the policy ID
				// list and the resource match.
				Criteria resPolicyCrit = (new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyIds.toArray(), 8)).and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("ResourcePolicy", "RESOURCE_ID"), 0));
				selectQuery.addJoin(new Join("ManagedComputer", "ResourcePolicy", resPolicyCrit, 2));
			}
			else {
				// Replaces the query built so far with the dynamic-group query. The earlier
				// SecurityManagedResource join is discarded on this path, and the replacement
				// query's own criteria are merged back in further down.
				selectQuery = SMPResourceUtil.getInstance().getDynamicCGQuery(Long.parseLong(customGroupId), null, customerID);
			}
		}
		else if (!isAllMgComputer) {
			selectQuery.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel", new String[] {"RESOURCE_ID"}, new String[] {"MEMBER_RESOURCE_ID"}, 2));
			criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupId, 0);
		}
		// The replacement dynamic-group query may already contain Computer. Joining it a second
		// time is skipped so that the table appears only once.
		if (!selectQuery.getTableList().contains(new Table("Computer"))) {
			selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
		}
		Criteria platformCrit = null;
		// A platform in the supported list narrows the results to that platform alone. Any other
		// value, including one not in the list, falls back to every supported platform.
		if (Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS).contains(platformID)) {
			platformCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, 0);
		}
		else {
			platformCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, 8);
		}
		Criteria managedComputerCri = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
		managedComputerCri = managedComputerCri.and(platformCrit);
		// criteria is still null unless the static-group branch ran. Otherwise the group
		// membership filter is combined with the managed-status and platform filter.
		criteria = criteria == null ? managedComputerCri : criteria.and(managedComputerCri);
		
		// The first three view names are matched ignoring case, but "UnmanagedStoreApps" must
		// match exactly. A name that matches none of them adds no item joins and groups by an
		// empty column list.
		if (viewName.equalsIgnoreCase("UnmanagedProducts")) {
			selectQuery.addJoin(new Join("ManagedComputer", "ACPResourceExecutableList", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
			selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[] {"HASH_EXE_PROD_VENDOR_ID"}, new String[] {"HASH_EXE_PROD_VENDOR_ID"}, 2));
			selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[] {"EXE_PRODUCT_VENDOR_ID"}, new String[] {"EXE_PRODUCT_VENDOR_ID"}, 2));
			// Products are keyed by PRODUCT_VENDOR_ID together with IS_VERIFIED, so a verified row
			// and an unverified row of the same product are counted as separate groups.
			selectCols.add(new Column("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"));
			selectCols.add(new Column("ACPHashExeProductVendorRel", "IS_VERIFIED"));
		}
		else if (viewName.equalsIgnoreCase("UnmanagedExecutables")) {
			selectQuery.addJoin(new Join("ManagedComputer", "ACPResourceExecutableList", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[] {"HASH_EXE_PROD_VENDOR_ID"}, new String[] {"HASH_EXE_PROD_VENDOR_ID"}, 2));
            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[] {"EXE_PRODUCT_VENDOR_ID"}, new String[] {"EXE_PRODUCT_VENDOR_ID"}, 2));
            selectCols.add(new Column("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
		}
		else if (viewName.equalsIgnoreCase("UnmanagedFileHash")) {
			selectQuery.addJoin(new Join("ManagedComputer", "ACPResourceExecutableList", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
			selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[] {"HASH_EXE_PROD_VENDOR_ID"}, new String[] {"HASH_EXE_PROD_VENDOR_ID"}, 2));
			selectCols.add(new Column("ACPHashExeProductVendorRel", "FILE_HASH_ID"));
		}
		else if (viewName.equals("UnmanagedStoreApps")) {
            selectQuery.addJoin(new Join("ManagedComputer", "ResourceStoreAppList", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            selectCols.add(Column.getColumn("ResourceStoreAppList", "STOREAPP_ID"));
        }
        // The group-by columns are taken from selectCols before the count column is added below.
        GroupByClause groupByClause = new GroupByClause(selectCols);
        selectQuery.setGroupByClause(groupByClause);

        Column countCol = Column.getColumn("ManagedComputer", "RESOURCE_ID").distinct().count();
        countCol.setColumnAlias("COUNT");
        // Merges the criteria the query already carries, such as the dynamic-group query's filter,
        // with the filters built here. Setting only the new criteria would drop the group's
        // membership conditions.
        criteria = selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(criteria) : criteria;
        selectQuery.setCriteria(criteria);
        selectCols.add(countCol);
        selectQuery.addSelectColumns(selectCols);
        return selectQuery;
    }
	
	/**
	 * Dashboard variant of getResoureAppListQuery. It selects and groups only the item key, either
	 * HASH_EXE_PROD_VENDOR_ID for the three executable views or STOREAPP_ID for store apps, and
	 * adds no count column. Dynamic groups always use the full dynamic-group query, and the result
	 * is filtered through the role-based custom-group provider for loginID. View names are matched
	 * case-sensitively here.
	 */
	public DerivedTable getResoureAppListQueryForDashboard(String customGroupId, Integer cgCategory, Long loginID, Long customerID, String viewName) {
        
		boolean isAllMgComputer = false, isDynamicCG = false;
		if (cgCategory == 10) {
			isAllMgComputer = true;
		}
		else if (cgCategory == 2) {
			isDynamicCG = true;
		}
		
		SelectQuery selectQuery = null;
		Criteria criteria = null;
		Column resAppCol = null;
		List groupByList = new ArrayList();
		
		selectQuery = new SelectQueryImpl(new Table("ManagedComputer"));
		selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
		
		if (isDynamicCG) {
			selectQuery = SMPResourceUtil.getInstance().getDynamicCGQuery(Long.parseLong(customGroupId), null, customerID);
		}
		else if (!isAllMgComputer) {
			selectQuery.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel", new String[] {"RESOURCE_ID"}, new String[] {"MEMBER_RESOURCE_ID"}, 2));
			criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupId, 0);
		}
		if (!selectQuery.getTableList().contains(new Table("Computer"))) {
			selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
		}
		Criteria managedComputerCri = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
		managedComputerCri = managedComputerCri.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, 8));
    	
		criteria = criteria == null ? managedComputerCri : criteria.and(managedComputerCri);
    	
		// Products, executables and file hashes all share the raw HASH_EXE_PROD_VENDOR_ID key
		// here, so no further joins are added to separate them.
		if (viewName.equals("UnmanagedProducts") || viewName.equals("UnmanagedExecutables") || viewName.equals("UnmanagedFileHash")) {
			selectQuery.addJoin(new Join("ManagedComputer", "ACPResourceExecutableList", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
			resAppCol = Column.getColumn("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID");
		}
		else if (viewName.equals("UnmanagedStoreApps")) {
			selectQuery.addJoin(new Join("ManagedComputer", "ResourceStoreAppList", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
			resAppCol = Column.getColumn("ResourceStoreAppList", "STOREAPP_ID");
		}

		
		groupByList.add(resAppCol);
		GroupByClause groupByClause = new GroupByClause(groupByList);
        selectQuery.setGroupByClause(groupByClause);
        // Keeps any criteria from the dynamic-group query and adds the membership, managed-status
        // and platform filters built above.
        criteria = selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(criteria) : criteria;
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(resAppCol);
        selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginID);
        DerivedTable derivedTable = new DerivedTable("GreylistResAppTable", selectQuery);
        return derivedTable;
	}
	
	/**
	 * Counts the distinct managed computers per unassociated product, executable or store app,
	 * chosen by viewName with case ignored. Role-based filtering for loginID is applied first,
	 * then the restriction to security-managed computers. platformID -1 selects every supported
	 * platform, and any other value selects only that one. A null platformID throws when it is
	 * unboxed.
	 */
	public DerivedTable getAssociatedComputerList(Long loginID, String viewName, Integer platformID) {
		
		SelectQuery selectQuery = new SelectQueryImpl(new Table("ManagedComputer"));
		List<Column> selectCols = new ArrayList<Column>();
		
		if(viewName.equalsIgnoreCase("UnassociatedProduct")) {
			selectQuery.addJoin(new Join("ManagedComputer", "ACPResourceExecutableList", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
			selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[] {"HASH_EXE_PROD_VENDOR_ID"}, new String[] {"HASH_EXE_PROD_VENDOR_ID"}, 2));
			selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[] {"EXE_PRODUCT_VENDOR_ID"}, new String[] {"EXE_PRODUCT_VENDOR_ID"}, 2));
			// As in the unmanaged products view, IS_VERIFIED is part of the product key.
			selectCols.add(new Column("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"));
			selectCols.add(new Column("ACPHashExeProductVendorRel", "IS_VERIFIED"));
		}
		else if(viewName.equalsIgnoreCase("UnassociatedExecutable")) {
			 selectQuery.addJoin(new Join("ManagedComputer", "ACPResourceExecutableList", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
	         selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[] {"HASH_EXE_PROD_VENDOR_ID"}, new String[] {"HASH_EXE_PROD_VENDOR_ID"}, 2));
			 selectCols.add(new Column("ACPHashExeProductVendorRel", "FILE_HASH_ID"));
		}
		else if(viewName.equalsIgnoreCase("UnassociatedStoreApp")) {
			selectQuery.addJoin(new Join("ManagedComputer", "ResourceStoreAppList", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
			selectCols.add(Column.getColumn("ResourceStoreAppList", "STOREAPP_ID"));
		}
        GroupByClause groupByClause = new GroupByClause(selectCols);
        selectQuery.setGroupByClause(groupByClause);         
        Column countCol = Column.getColumn("ManagedComputer", "RESOURCE_ID").distinct().count();
        countCol.setColumnAlias("COUNT");
        selectCols.add(countCol);
        selectQuery.addSelectColumns(selectCols);
        
        // The managed-status filter is the only criteria at this point. The two providers below
        // then add their own restrictions to the query.
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"),Integer.valueOf(61),0);
        selectQuery.setCriteria(criteria);
        
		selectQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(selectQuery, loginID);
		Integer[] appctrlSupportedPlatforms;
		if(platformID == -1) {
			appctrlSupportedPlatforms = AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS;
		}
		else {
			appctrlSupportedPlatforms = new Integer[] {platformID};
		}
		selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, appctrlSupportedPlatforms);
        
		return new DerivedTable("ResAppTable", selectQuery);
	}
	
	/**
	 * Shared base for the request counts. It walks from each access request through its computer,
	 * resource policy, policy, configuration data, collection and filter to
	 * FilterToCustomGroupRel, so every row pairs a request with a custom group whose policy covers
	 * the requesting computer.
	 */
	private SelectQuery getReqCustomGroupAssociationQuery() {
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
		selectQuery.addJoin(new Join("AppCtrlResourceRequest","ManagedComputer",new String[]{"RESOURCE_ID"},new String[] {"RESOURCE_ID"},2));
		selectQuery.addJoin(new Join("ManagedComputer","ResourcePolicy",new String[]{"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, 2));
		selectQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
		selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
		selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
		selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
		selectQuery.addJoin(new Join("FilterToCollection", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
		selectQuery.addJoin(new Join("Filter", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
		return selectQuery;
	}

	/**
	 * Counts the distinct requested items per custom group, naming the derived table after
	 * tableName. Only "RequestedProducts", "RequestedExecutables", "RequestedFileHash" and
	 * "RequestedStoreApps" assign countColumn, which is dereferenced after the switch. Callers
	 * must pass one of these four names, and switching on a null string throws.
	 */
	public DerivedTable getCGRequestCountDerivedTable(String tableName) {
		
		SelectQuery selectQuery = getReqCustomGroupAssociationQuery();
		Column countColumn = null;
		Criteria criteria = new Criteria(new Column("Policy","POLICY_TYPE"), "AppGroup", 0);
		criteria = criteria.and(new Criteria(new Column("ManagedComputer","MANAGED_STATUS"), Integer.valueOf(61), 0));
		
		switch(tableName) {
			
			case "RequestedProducts" :
										
										selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqExeRel", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
										selectQuery.addJoin(new Join("ACPReqExeRel", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));
										selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
										selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
										selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
										// Comparator 1 is used against "unknown-acp" here, while
										// the executable and file-hash cases compare the same
										// literal with comparator 0.
										criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", 1));
										String concatSyntax = "STRING_CONCAT";
									     Boolean isOldMSSQL = DCApiFactoryProvider.getReportAPI().isOldMSSQL();
									     // The database API reports whether the server is an older
									     // MSSQL, and in that case the other concatenation
									     // function name is used. A null result keeps the default
									     // name.
									     if ((isOldMSSQL != null) && (isOldMSSQL)) {
										       concatSyntax = "STRING_CONCAT_BEFORE_MSSQL_2012";
										     } 
									     
									     // Count distinct product-vendor / verification pairs
									     Column PVIDColumn = Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID");
									     Column isVerifiedColumn = Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED");
									     // Joins the two values with "####" so that one distinct
									     // count covers the pair. Product-vendor 5 verified and
									     // product-vendor 5 unverified give two different strings,
									     // and each counts once.
									     Column concatColumn = Column.createFunction(concatSyntax, new Object[] { PVIDColumn, "####", isVerifiedColumn });
									     concatColumn.setDataType("INTEGER");
									     countColumn = concatColumn.distinct().count();
										break;
										
										
			case "RequestedExecutables" :
				
										selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqExeRel", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
										selectQuery.addJoin(new Join("ACPReqExeRel", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));
										selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
										selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
										selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, 2));
										selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
										selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
										criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", 0).or(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", 0).and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), "unknown-acp", 0))));
										countColumn = new Column("ACPExecutableDetails","EXECUTABLE_ID").distinct().count();
										
										break;
										
			case "RequestedFileHash" :
				
										selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqExeRel", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
										selectQuery.addJoin(new Join("ACPReqExeRel", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));
										selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
										selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
										selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, 2));
										selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
										selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
										criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", 0).or(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), "unknown-acp", 0).and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), "unknown-acp", 0))));
										// On top of the product and vendor condition, file hashes
										// are counted only when FILE_NAME equals "unknown-acp".
										criteria = criteria.and(new Criteria(Column.getColumn("ACPExecutableDetails", "FILE_NAME"), "unknown-acp", 0));
										countColumn = new Column("ACPHashExeProductVendorRel","FILE_HASH_ID").distinct().count();										
										
										break;
										
			case "RequestedStoreApps" :
				
										// Store-app requests skip the executable chain and add no
										// criteria beyond the policy type and the managed status.
										selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqStoreAppMapping", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
										selectQuery.addJoin(new Join("ACPReqStoreAppMapping", "StoreAppRepo", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, 2));
										countColumn = new Column("StoreAppRepo","STOREAPP_ID").distinct().count();
										
										break;
										
		}
		// Every case's extra conditions were added to criteria, so setting it once here applies
		// the common filters and the case filters together.
		selectQuery.setCriteria(criteria);
		List groupByList = new ArrayList();
		groupByList.add(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
		GroupByClause groupByClause = new GroupByClause(groupByList);
		selectQuery.setGroupByClause(groupByClause);
		// The grouping column is also selected, which gives each row a custom group ID next to its
		// COUNT.
		selectQuery.addSelectColumns(groupByList);
		countColumn.setColumnAlias("COUNT");
		selectQuery.addSelectColumn(countColumn);
		// This call passes the APPCTRL_SUPPORTED_PLATFORM constant, while the other calls in this
		// class pass APPCTRL_SUPPORTED_PLATFORMS.
		selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery,AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
		
		return new DerivedTable(tableName,selectQuery);
	}

	/**
	 * Extends the resource-to-executable query with product and vendor joins. The result keeps
	 * that query's managed-status, role-based and security-managed restrictions.
	 */
	public SelectQuery getResToProductQuery(Long loginID) throws Exception {
		
		SelectQuery selectQuery = getResToExeQuery(loginID);
		selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
		
		return selectQuery;
	}

	/**
	 * Maps each managed computer to the executables recorded for it, through the hash and
	 * product-vendor relation tables. The query is limited to managed computers, the role-based
	 * view of the login and security-managed computers on the supported platforms. No select
	 * columns are added, so callers choose their own.
	 */
	public SelectQuery getResToExeQuery(Long loginID) throws Exception {
		// Any login ID other than -1, null included, is replaced by the current session's login
		// ID. Only -1 is passed unchanged to the role-based provider.
		if(loginID == null || loginID != -1){
			loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		
		selectQuery.addJoin(new Join("ManagedComputer", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));
		selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
		selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, 2));
		
		Criteria managedStatusCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
		selectQuery.setCriteria(managedStatusCrit);
		selectQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(selectQuery, loginID);
		selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
		
		return selectQuery;
	}
	
	/**
	 * Adds ID conditions on vendor or product to selectQuery in place when the request searches
	 * for an unknown vendor or product. SEARCH_COLUMN and SEARCH_VALUE are comma-separated lists
	 * paired by position. If either parameter is absent, the query is left unchanged. Any
	 * exception is logged and swallowed, and because the criteria are set only at the end, a
	 * failure leaves the query's criteria as they were.
	 */
	public void setCriteriaForUnknownSearch(SelectQuery selectQuery, ViewContext viewContext) {
		
		try {
			String  searchColumn = viewContext.getRequest().getParameter("SEARCH_COLUMN");
			String  searchValue = viewContext.getRequest().getParameter("SEARCH_VALUE");
			if (searchColumn != null && searchValue != null) {
			// A value containing a comma is split as well. With fewer values than columns, the
			// lookup by index throws, and the catch logs it.
			List<String> searchColumnList = Arrays.asList(searchColumn.split(","));
			List<String> searchValueList = Arrays.asList(searchValue.split(","));
			// The cached map supplies the unknown vendor and product IDs, each for Windows and for
			// Mac, under the keys read below.
			HashMap unknownAppIDs = AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(null);

			Criteria criteria = null;
			for (int i = 0; i < searchColumnList.size(); i++) {
				String searchColumnName = searchColumnList.get(i);
				// The vendor branch accepts the qualified or the bare column name. The product
				// branch accepts only the qualified name.
				if (searchColumnName.equals("ACPVendorDetails.VENDOR_NAME") || 
								  searchColumnName.equals("VENDOR_NAME")) {
					// This is a substring test of the search text inside "unknown-acp". "Unknown"
					// lowercases to "unknown" and matches, "acp" matches, and an empty value also
					// matches. "Adobe" does not match and adds nothing.
					if ("unknown-acp".contains(searchValueList.get(i).toLowerCase())) {
						if (criteria == null) {
							// The first match starts the criteria. Later matches from other
							// columns are joined to it with AND.
							criteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"),
									unknownAppIDs.get("VENDOR_ID"), 1);
							criteria = criteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"),
									unknownAppIDs.get("MAC_VENDOR_ID"), 1));
						} else {
							criteria = criteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"),
									unknownAppIDs.get("VENDOR_ID"), 1));
							criteria = criteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"),
									unknownAppIDs.get("MAC_VENDOR_ID"), 1));
						}
					}
				} else if (searchColumnName.equals("ACPProductDetails.PRODUCT_NAME")) {
					if ("unknown-acp".contains(searchValueList.get(i).toLowerCase())) {
						if (criteria == null) {
							criteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"),
									unknownAppIDs.get("PRODUCT_ID"), 1);
							criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"),
									unknownAppIDs.get("MAC_PRODUCT_ID"), 1));
						} else {
							criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"),
									unknownAppIDs.get("PRODUCT_ID"), 1));
							criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"),
									unknownAppIDs.get("MAC_PRODUCT_ID"), 1));
						}
					}
				}
			}
			// When the query already has criteria, the new conditions are combined with them by
			// AND, so existing filters stay in place.
			if (criteria != null && selectQuery.getCriteria() != null) {
				selectQuery.setCriteria(selectQuery.getCriteria().and(criteria));
			} else if (criteria != null) {
				selectQuery.setCriteria(criteria);
			}
		}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while setting criteria for unknown search", e);
		}
	}
}
