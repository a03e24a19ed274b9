/*
 * Builds the table-view query for three application lists chosen by view id: products, executables
 * and store apps, each restricted by a derived table fetched for the current login and platform.
 * getSelectQuery builds an inner query with getBaseQuery, wraps it as the derived table
 * "baseQuery", and joins that to name and vendor detail tables in addOuterQuery. It then passes
 * this meta query, together with a flat equivalent from getOriginalQuery, to the inherited
 * rearrangeJoins. setCriteria later works on the inner query: it adds the access, view, search and
 * unknown-search criteria, groups it, and appends the COUNT column that the outer query selects as
 * baseQuery.COUNT, so it has to run before the query executes. getSelectQuery, getBaseQuery and
 * getOriginalQuery log failures and return null instead of throwing.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlRulesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UnassociatedApplicationTRAction extends DCMetaQueryVRAction {
    /**
     * Shared by every method's log call.
     */
    private static final Logger LOGGER = Logger.getLogger("WebClientLogger");
    /**
     * Passed as argument {0} to the AppCtrlLogUtil messages so each entry names this class.
     */
    private static String sourceClass = UnassociatedApplicationTRAction.class.getName();

    /**
     * Returns null; this class builds its base query in getSelectQuery through the private
     * getBaseQuery(String, Integer) overload.
     */
    @Override
    protected SelectQuery getBaseQuery(ViewContext vc) {
        return null;
    }

    @Override
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
        return null;
    }

    @Override
    protected SelectQuery getReferenceQuery() {
        return null;
    }

    /**
     * Dispatches on the view's unique id, not on cvId, so the same id selects the switch cases in
     * getBaseQuery, addOuterQuery and getOriginalQuery. If rearrangeJoins returns null, the
     * unrearranged meta query is used.
     */
    @Override
    public SelectQuery getSelectQuery(Object cvId, ViewContext viewCtx) throws Exception {
        String viewName = viewCtx.getUniqueId();
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String platformIDStr = request.getParameter("platformFilter");
            // A missing, empty or "all" filter becomes -1, which getBaseQuery reads as every
            // platform. A non-numeric value makes parseInt throw, and the catch below then returns
            // null.
            Integer platformID = (platformIDStr != null && !platformIDStr.equalsIgnoreCase("") && !platformIDStr.equalsIgnoreCase("all")) ? Integer.parseInt(platformIDStr) : -1;
            // The inner query's aliases (VENDOR_ID, PRODUCT_ID, FILE_HASH_ID, STOREAPP_ID,
            // IS_VERIFIED) are what addOuterQuery joins and selects through this derived table.
            DerivedTable baseTable = this.getBaseDerivedTable(getBaseQuery(viewName, platformID));
            SelectQuery metaQuery = new SelectQueryImpl(baseTable);
            addOuterQuery(metaQuery, viewName, baseTable);
            // Built on the raw tables with the same "Table.COLUMN" aliases as addOuterQuery, and
            // given to rearrangeJoins next to the meta query.
            SelectQuery originalQuery = this.getOriginalQuery(viewName);
            SelectQuery interChangeQuery = this.rearrangeJoins(metaQuery, originalQuery, viewCtx);
            if (interChangeQuery == null) {
                return metaQuery;
            }
            return interChangeQuery;
        } catch (Exception e) {
            AppCtrlLogUtil.getInstance().addLog(LOGGER, Level.WARNING, "{0} : getSelectQuery : Exception occurred while constructing query for view : {1}", new Object[] {sourceClass, viewName}, e);
        }
        return null;
    }

    /**
     * Fixes the derived-table name to "baseQuery"; addOuterQuery and setCriteria's COUNT column
     * reach the inner query through this name.
     */
    public DerivedTable getBaseDerivedTable(SelectQuery selectQuery) throws Exception {
        DerivedTable derivedTable = new DerivedTable("baseQuery", selectQuery);
        return derivedTable;
    }

    /**
     * Reads the CVNAME of the first ACTableViewConfig row and passes it as cvId; getSelectQuery
     * itself picks its branch from the view's unique id.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
        return getSelectQuery(customViewId, viewContext);
    }
    
    /**
     * Criteria go on the inner query, while search and sort go on the outer one. Any exception is
     * logged, and the query is left as far as it had got.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            AppCtrlParamUtil.invokeACPReportUsageUpdation(viewCtx.getUniqueId());
            // Pulls the inner "baseQuery" subquery back out of the meta query built in
            // getSelectQuery.
            SelectQuery subquery = this.getBaseQueryFromMetaQuery(selectQuery);
            // The access-scoped query replaces the local reference, so every later step in this
            // method works on what getRBCAQuery returns.
            subquery = getRBCAQuery(subquery, viewCtx);
            DMViewRetriver.criteria(subquery, viewCtx);
            this.setSearchCriteria(selectQuery, viewCtx);
            AppCtrlWebClientUtil.getInstance().setCriteriaForUnknownSearch(subquery, viewCtx);
            // The group-by is taken from the select columns before COUNT is added, so the
            // aggregate stays out of it. For products the group is PRODUCT_VENDOR_ID, VENDOR_ID,
            // PRODUCT_ID and IS_VERIFIED, plus any columns the criteria calls above added.
            subquery.setGroupByClause(new GroupByClause(subquery.getSelectColumns()));
            // The maximum of ResAppTable.COUNT per group is aliased COUNT, which is the name
            // addOuterQuery selects from the derived table. Without this step the outer COUNT
            // column has nothing in the inner query to refer to.
            Column countColumn = new Column("ResAppTable", "COUNT").maximum();
            countColumn.setColumnAlias("COUNT");
            subquery.addSelectColumn(countColumn);
            this.setColumnSort(selectQuery, viewCtx);
        } catch (Exception e) {
            AppCtrlLogUtil.getInstance().addLog(LOGGER, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[] {sourceClass, viewCtx.getUniqueId()}, e);
        }
    }
    
    /**
     * Builds the inner query for one view: base relation table, inner join to the per-login
     * computer table, left joins to rule subqueries, then a criteria on the rule side. An unknown
     * view leaves selectQuery null, so the addJoin at the end throws and null is returned after a
     * SEVERE log.
     */
    private SelectQuery getBaseQuery(String viewName, Integer platformID) {
        try {
            long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            SelectQuery selectQuery = null;
            Table baseTable = null;                                                         // Can be ACPHashExeProductVendorRel, ACPProductVendorRel or ResourceStoreAppList
            DerivedTable ruleTable1 = null, ruleTable2 = null;
            List<Column> selColumns = new ArrayList<>();
            Criteria criteria = null;
            String joinCol = null, joinCol2 = null;  // joinCol can be FILE_HASH_ID, PRODUCT_VENDOR_ID or STOREAPP_ID and joinCol2 can be VENDOR_ID for product
            Criteria ruleTable1JoinCriteria = null, ruleTable2JoinCriteria = null;
            // Fetched before the switch because all three views inner-join their base table to it.
            DerivedTable managedTable = AppCtrlWebClientUtil.getInstance().getAssociatedComputerList(loginId,viewName,platformID);		//Table for Managed Computers, computers for which user has access to view
            switch (viewName) {
                case "UnassociatedProduct":
                    baseTable = Table.getTable("ACPProductVendorRel");
                    joinCol = "PRODUCT_VENDOR_ID";
                    joinCol2 = "VENDOR_ID";
                    // The cache is asked for one platform, or with null when the filter is -1. The
                    // map is raw, so its values go into the Criteria untyped.
                    HashMap unknownAppIDs = AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(platformID != -1 ? platformID : null);
                    // Matches on PRODUCT_VENDOR_ID, and the lines below add PRODUCT_ID tests with
                    // comparator 1 against the cached unknown ids.
                    Criteria managedTableJoinCriteria = new Criteria(Column.getColumn(baseTable.getTableName(), joinCol), new Column(managedTable.getTableName(), joinCol), 0);
                    // With no platform filter both the "PRODUCT_ID" and "MAC_PRODUCT_ID" entries
                    // are tested, ANDed together. With a filter, platformID indexes
                    // UNKNOWN_PRODUCT_ID to choose the key, so an id outside that array throws and
                    // the method returns null.
                    if(platformID == -1){
                        managedTableJoinCriteria = managedTableJoinCriteria.and(new Criteria(Column.getColumn(baseTable.getTableName(), "PRODUCT_ID"), unknownAppIDs.get("PRODUCT_ID"), 1).and(new Criteria(Column.getColumn(baseTable.getTableName(), "PRODUCT_ID"), unknownAppIDs.get("MAC_PRODUCT_ID"), 1)));
                    }
                    else{
                        managedTableJoinCriteria = managedTableJoinCriteria.and(new Criteria(Column.getColumn(baseTable.getTableName(), "PRODUCT_ID"), unknownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformID]), 1));
                    }
                    selectQuery = new SelectQueryImpl(baseTable);
                    selectQuery.addJoin(new Join(baseTable, managedTable, managedTableJoinCriteria, Join.INNER_JOIN));
                    // Two rule subqueries are joined for products: the first is matched on
                    // PRODUCT_VENDOR_ID and the second on VENDOR_ID.
                    ruleTable1 = AppCtrlRulesUtil.getInstance().getRuleSubQuery(2, null, true);
                    ruleTable2 = AppCtrlRulesUtil.getInstance().getRuleSubQuery(1, null, true);
                    ruleTable1JoinCriteria = new Criteria(Column.getColumn(baseTable.getTableName(), joinCol), new Column(ruleTable1.getTableName(), joinCol), 0);
                    // A rule row matches only when its VERIFICATION_STATUS also equals the
                    // computer table's IS_VERIFIED, so one product can match for one verification
                    // state and not for the other.
                    ruleTable1JoinCriteria = ruleTable1JoinCriteria.and(new Criteria(new Column(managedTable.getTableName(), "IS_VERIFIED"), new Column(ruleTable1.getTableName(), "VERIFICATION_STATUS"), 0));
                    ruleTable2JoinCriteria = new Criteria(Column.getColumn(baseTable.getTableName(), joinCol2), new Column(ruleTable2.getTableName(), joinCol2), 0);
                    ruleTable2JoinCriteria = ruleTable2JoinCriteria.and(new Criteria(new Column(managedTable.getTableName(), "IS_VERIFIED"), new Column(ruleTable2.getTableName(), "VERIFICATION_STATUS"), 0));

                    // Compares each rule table's join column with null, ANDed for both subqueries.
                    // Because those tables are left-joined, base rows still come through when no
                    // rule row was joined.
                    criteria = new Criteria(new Column(ruleTable1.getTableName(), joinCol), null, 0);
                    criteria = criteria.and(new Criteria(new Column(ruleTable2.getTableName(), joinCol2), null, 0));

                    // VENDOR_ID and PRODUCT_ID are projected so addOuterQuery can join
                    // ACPVendorDetails and ACPProductDetails on them. IS_VERIFIED comes from the
                    // computer table, not the base table.
                    selColumns.add(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
                    selColumns.add(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"));
                    selColumns.add(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"));
                    selColumns.add(new Column(managedTable.getTableName(), "IS_VERIFIED"));
                    break;
                case "UnassociatedExecutable":
                    baseTable = Table.getTable("ACPHashExeProductVendorRel");
                    joinCol = "FILE_HASH_ID";
                    unknownAppIDs = AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(platformID != -1 ? platformID : null);
                    Criteria unknownHashJoinCriteria = new Criteria(Column.getColumn(baseTable.getTableName(), joinCol), new Column(managedTable.getTableName(), joinCol), 0);
                    // The vendor comes through two hops (hash to exe-product-vendor to
                    // product-vendor), so these two criteria constrain separate joins.
                    Criteria unknownProductjoinCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), 0);
                    if(platformID == -1){
                        // As in the product case, an unfiltered platform tests both the plain and
                        // the MAC_ keys. Here the hash test ANDs comparator 1 criteria, while the
                        // product join below ORs comparator 0 criteria.
                        unknownHashJoinCriteria = unknownHashJoinCriteria.and(new Criteria(Column.getColumn(baseTable.getTableName(), "FILE_HASH_ID"), unknownAppIDs.get("FILE_HASH_ID"), 1).and(new Criteria(Column.getColumn(baseTable.getTableName(), "FILE_HASH_ID"), unknownAppIDs.get("MAC_FILE_HASH_ID"), 1)));
                        unknownProductjoinCriteria = unknownProductjoinCriteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), unknownAppIDs.get("PRODUCT_ID"), 0).or(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), unknownAppIDs.get("MAC_PRODUCT_ID"), 0)));
                    }
                    else{
                        unknownHashJoinCriteria = unknownHashJoinCriteria.and(new Criteria(Column.getColumn(baseTable.getTableName(), "FILE_HASH_ID"), unknownAppIDs.get(AppCtrlConstants.UNKNOWN_FILE_HASH_ID[platformID]), 1));
                        unknownProductjoinCriteria = unknownProductjoinCriteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), unknownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformID]), 0));
                    }

                    selectQuery = new SelectQueryImpl(baseTable);
                    selectQuery.addJoin(new Join(baseTable, managedTable, unknownHashJoinCriteria, Join.INNER_JOIN));
                    // These chained inner joins drop any hash that has no exe-product-vendor or
                    // product-vendor row.
                    selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", unknownProductjoinCriteria, Join.INNER_JOIN));
                    // Only one rule subquery is joined here. No custom join criteria is set, so
                    // the final join falls back to FILE_HASH_ID equality.
                    ruleTable1 = AppCtrlRulesUtil.getInstance().getRuleSubQuery(4, null, true);
                    criteria = new Criteria(new Column(ruleTable1.getTableName(), joinCol), null, 0);
                    selColumns.add(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"));
                    // Aliased VENDOR_ID so the outer join in addOuterQuery finds the column on the
                    // derived table under that name.
                    selColumns.add(Column.getColumn("ACPProductVendorRel", "VENDOR_ID", "VENDOR_ID"));
                    selColumns.add(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
                    break;
                case "UnassociatedStoreApp":
                    baseTable = Table.getTable("ResourceStoreAppList");
                    selectQuery = new SelectQueryImpl(baseTable);
                    // Store apps join the computer table and the rule subquery on STOREAPP_ID
                    // alone. Only STOREAPP_ID is projected, so the outer query selects no
                    // IS_VERIFIED for this view.
                    ruleTable1 = AppCtrlRulesUtil.getInstance().getRuleSubQuery(9, null, true);
                    joinCol = "STOREAPP_ID";
                    selColumns.add(Column.getColumn("ResourceStoreAppList", "STOREAPP_ID"));
                    criteria = new Criteria(new Column(ruleTable1.getTableName(), joinCol), null, 0);
                    selectQuery.addJoin(new Join(baseTable, managedTable, new String[]{joinCol}, new String[]{joinCol}, Join.INNER_JOIN));
                    break;
                default:
                    break;
            }
            assert baseTable != null;
            // Uses the verification-aware criteria when the case set one (products only), and
            // otherwise a plain equality on joinCol. The join is LEFT so that rows without a rule
            // match are not removed here.
            selectQuery.addJoin(ruleTable1JoinCriteria != null ? new Join(baseTable, ruleTable1, ruleTable1JoinCriteria, Join.LEFT_JOIN) : new Join(baseTable, ruleTable1, new String[]{joinCol}, new String[]{joinCol}, Join.LEFT_JOIN));
            // ruleTable2 is set only in the product case, where it joins on VENDOR_ID through
            // ruleTable2JoinCriteria.
            if(ruleTable2 !=null) selectQuery.addJoin(ruleTable2JoinCriteria != null ? new Join(baseTable, ruleTable2, ruleTable2JoinCriteria, Join.LEFT_JOIN) : new Join(baseTable, ruleTable2, new String[]{joinCol}, new String[]{joinCol}, Join.LEFT_JOIN));
            // Replaces any criteria on the query with the rule-side null test built in the switch.
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumns(selColumns);
            return selectQuery;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while forming base query for {1}: {0}", new Object[]{ex,viewName});
        }
        return null;
    }

    /**
     * Joins the derived table to the detail tables by the ids the inner query projected. Each
     * label is aliased "Table.COLUMN", matching the aliases getOriginalQuery gives the same
     * columns.
     */
    private void addOuterQuery(SelectQuery metaQuery, String viewName, DerivedTable baseTable) {
        switch (viewName) {		//Include join of Base derived query with application repo table
            case "UnassociatedProduct":
                // Inner joins, so a derived row whose VENDOR_ID or PRODUCT_ID has no detail row
                // does not appear in the list.
                metaQuery.addJoin(new Join(baseTable, Table.getTable("ACPVendorDetails"), new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));	
                metaQuery.addJoin(new Join(baseTable, Table.getTable("ACPProductDetails"), new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
                metaQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME", "ACPProductDetails.PRODUCT_NAME"));
                metaQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID", "ACPVendorDetails.TEAM_ID"));
                metaQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "BUNDLE_ID", "ACPProductDetails.BUNDLE_ID"));
                metaQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
                
                // Read from the derived table, where the inner query projected IS_VERIFIED under
                // that name.
                metaQuery.addSelectColumn(new Column(baseTable.getTableName(), "IS_VERIFIED", "IS_VERIFIED"));
                break;
            case "UnassociatedExecutable":
                metaQuery.addJoin(new Join(baseTable, Table.getTable("ACPFileHashDetails"), new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, Join.INNER_JOIN));	
                metaQuery.addJoin(new Join(baseTable, Table.getTable("ACPVendorDetails"), new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
                metaQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_NAME", "ACPFileHashDetails.FILE_NAME"));
                metaQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH", "ACPFileHashDetails.SHA256_HASH"));
                metaQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID", "ACPVendorDetails.TEAM_ID"));
                metaQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
                metaQuery.addSelectColumn(new Column(baseTable.getTableName(), "IS_VERIFIED", "IS_VERIFIED"));
                break;
            // Store apps take their display and publisher names from StoreAppRepo, matched on
            // STOREAPP_ID.
            case "UnassociatedStoreApp":
                metaQuery.addJoin(new Join(baseTable, Table.getTable("StoreAppRepo"), new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, Join.INNER_JOIN));
                metaQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "DISPLAY_NAME", "StoreAppRepo.DISPLAY_NAME"));
                metaQuery.addSelectColumn(Column.getColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME", "StoreAppRepo.PUBLISHER_DISPLAY_NAME"));
                break;
            default:
                break;
        }
        // Added for every view, including unknown ones. The derived table has this column only
        // after setCriteria appends it to the inner query.
        metaQuery.addSelectColumn(new Column(baseTable.getTableName(), "COUNT", "COUNT"));
    }
    
    /**
     * Builds a non-nested query over the same tables and aliases, with IS_VERIFIED and COUNT taken
     * from ResAppTable, for rearrangeJoins. For an unrecognised view selectQuery stays null,
     * addSelectColumns throws, and null is returned after a WARNING.
     */
    private SelectQuery getOriginalQuery(String viewName) {
        String sourceMethod = "getOriginalQuery";
        try {
            List<Column> colList = new ArrayList<>();
            SelectQuery selectQuery = null;
            if (viewName.equals("UnassociatedProduct")) {
                selectQuery = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ResAppTable", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                colList.add(Column.getColumn("ACPVendorDetails", "TEAM_ID", "ACPVendorDetails.TEAM_ID"));
                colList.add(Column.getColumn("ACPProductDetails", "BUNDLE_ID", "ACPProductDetails.BUNDLE_ID"));
                colList.add(Column.getColumn("ACPProductDetails", "PRODUCT_NAME", "ACPProductDetails.PRODUCT_NAME"));
                colList.add(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
                colList.add(new Column("ResAppTable", "IS_VERIFIED", "IS_VERIFIED"));
            } else if (viewName.equals("UnassociatedExecutable")) {
                selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
                // The executable chain reaches ResAppTable through ACPProductVendorRel on
                // PRODUCT_VENDOR_ID, not on FILE_HASH_ID.
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ResAppTable", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                colList.add(Column.getColumn("ACPFileHashDetails", "FILE_NAME", "ACPFileHashDetails.FILE_NAME"));
                colList.add(Column.getColumn("ACPFileHashDetails", "SHA256_HASH", "ACPFileHashDetails.SHA256_HASH"));
                colList.add(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
                colList.add(Column.getColumn("ACPVendorDetails", "TEAM_ID", "ACPVendorDetails.TEAM_ID"));
                colList.add(new Column("ResAppTable", "IS_VERIFIED", "IS_VERIFIED"));
            } else if (viewName.equals("UnassociatedStoreApp")) {
                selectQuery = new SelectQueryImpl(Table.getTable("ResourceStoreAppList"));
                selectQuery.addJoin(new Join("ResourceStoreAppList", "StoreAppRepo", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ResourceStoreAppList", "ResAppTable", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, Join.INNER_JOIN));
                colList.add(Column.getColumn("StoreAppRepo", "DISPLAY_NAME", "StoreAppRepo.DISPLAY_NAME"));
                colList.add(Column.getColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME", "StoreAppRepo.PUBLISHER_DISPLAY_NAME"));
            }
            // Added after the view-specific columns, so COUNT is always the last select column.
            Column countCol = new Column("ResAppTable", "COUNT", "COUNT");
            colList.add(countCol);
            selectQuery.addSelectColumns(colList);
            return selectQuery;
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(LOGGER, Level.WARNING, "{0} : {1} : Exception occurred while getting original query for view : {2}", new Object[] {sourceClass, sourceMethod, viewName}, ex);
        }
        return null;
    }

}
