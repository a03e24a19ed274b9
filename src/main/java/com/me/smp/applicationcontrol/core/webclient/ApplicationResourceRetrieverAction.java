/*
 * Builds the query that lists managed computers holding a given application rule's executables or
 * store app, chosen by the appRuleType and appRuleID request parameters. setCriteria picks a join
 * chain from Resource to the rule's tables according to the type. It then either scopes rows to a
 * custom group through an inner-joined derived table or, with no group, applies the managed-status
 * and supported-platform tests and the security managed-computer provider. The select columns then
 * become the group-by clause. setSortColumn adds a FILE_PATH or Resource.NAME sort.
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
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPResourceUtil;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ApplicationResourceRetrieverAction extends DCViewRetrieverAction {

    private static Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = ApplicationResourceRetrieverAction.class.getName();

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        String viewName = viewCtx.getUniqueId();

        try {
            HttpServletRequest request = viewCtx.getRequest();
            // The login ID is used only for the role-based rewrite of the custom-group subquery.
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // appRuleType is required. When it is missing, the equals calls below throw and the
            // catch logs and rethrows.
            String appRuleType = request.getParameter("appRuleType");
            // appRuleID is compared as the raw request string against whichever key column the
            // rule type selects.
            String appRuleID = request.getParameter("appRuleID");
            String cgID = request.getParameter("customGroupID");
            String cgCategoryStr = request.getParameter("cgCategory");
            String isVerified = request.getParameter("isVerified");

            boolean isAllMgComputer = false;
            boolean isDynamicCG = false;

            // cgCategory is optional, and a non-numeric value makes parseInt throw. A value of 10
            // sends a present customGroupID down the no-group branch, 2 marks the group as
            // dynamic, and any other number treats it as a static group.
            if (cgCategoryStr != null) {
                int cgCategory = Integer.parseInt(cgCategoryStr);
                if (cgCategory == 10) {
                    isAllMgComputer = true;
                } else if (cgCategory == 2) {
                    isDynamicCG = true;
                }
            }

            Criteria appRuleIDJoinCriteria = null;
            Criteria joinCriteria = null;
            // Each rule type is compared as a decimal string, so "2", "3", "4", "9" and "10" each
            // pick a join chain and any other value adds no rule join.
            if (appRuleType.equals(String.valueOf(2))) {
                // Type 2 uses three inner joins, from Resource to ACPResourceExecutableList to
                // ACPHashExeProductVendorRel to ACPExeProductVendorRel, and matches appRuleID
                // against PRODUCT_VENDOR_ID at the last step.
                appRuleIDJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
                appRuleIDJoinCriteria = appRuleIDJoinCriteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), appRuleID, 0));

                joinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), 0);
                // isVerified is optional. The CERTIFIED_VENDOR string selects certified rows, any
                // other non-null value selects uncertified rows, and null leaves IS_VERIFIED
                // unfiltered.
                if (isVerified != null) {
                    if (isVerified.equals(AppCtrlConstants.CERTIFIED_VENDOR.toString())) {
                        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, 0));
                    } else {
                        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.UNCERTIFIED_VENDOR, 0));
                    }
                }
                selectQuery.addJoin(new Join("Resource", "ACPResourceExecutableList", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", joinCriteria, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", appRuleIDJoinCriteria, Join.INNER_JOIN));
            } else if (appRuleType.equals(String.valueOf(4))) {
                // Types 4 and 3 share the same two-join chain and differ only in the key column:
                // FILE_HASH_ID for 4 and EXE_PRODUCT_VENDOR_ID for 3.
                appRuleIDJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), 0);
                appRuleIDJoinCriteria = appRuleIDJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), appRuleID, 0));
                selectQuery.addJoin(new Join("Resource", "ACPResourceExecutableList", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", appRuleIDJoinCriteria, Join.INNER_JOIN));

            } else if (appRuleType.equals(String.valueOf(3))) {
                appRuleIDJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), 0);
                appRuleIDJoinCriteria = appRuleIDJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), appRuleID, 0));
                selectQuery.addJoin(new Join("Resource", "ACPResourceExecutableList", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", appRuleIDJoinCriteria, Join.INNER_JOIN));
            } else if (appRuleType.equals(String.valueOf(9))) {
                // Type 9 joins store-app ownership directly to Resource instead of going through
                // the executable list.
                appRuleIDJoinCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("ResourceStoreAppList", "RESOURCE_ID"), 0);
                appRuleIDJoinCriteria = appRuleIDJoinCriteria.and(new Criteria(Column.getColumn("ResourceStoreAppList", "STOREAPP_ID"), appRuleID, 0));
                selectQuery.addJoin(new Join("Resource", "ResourceStoreAppList", appRuleIDJoinCriteria, Join.INNER_JOIN));
            } else if (appRuleType.equals(String.valueOf(10))) {
                // Type 10 matches one HASH_EXE_PROD_VENDOR_ID and is the only type that adds
                // FILE_PATH to the select list, so FILE_PATH also becomes part of the group-by
                // below.
                appRuleIDJoinCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), 0);
                appRuleIDJoinCriteria = appRuleIDJoinCriteria.and(new Criteria(Column.getColumn("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID"), appRuleID, 0));
                selectQuery.addJoin(new Join("Resource", "ACPResourceExecutableList", appRuleIDJoinCriteria, Join.INNER_JOIN));
                selectQuery.addSelectColumn(Column.getColumn("ACPResourceExecutableList", "FILE_PATH", "FILE_PATH"));
            }
            // A group ID scopes rows through a derived table of the group's member computers. When
            // cgCategory is 10, the group is ignored and the general branch runs instead.
            if (cgID != null && !isAllMgComputer) {
                Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
                SelectQuery subQuery;
                if (isDynamicCG) {
                    // For a dynamic group, the util's query supplies the membership rules. Its
                    // criteria are ANDed with the managed-status test, and the subquery's criteria
                    // are later replaced with that combination.
                    subQuery = SMPResourceUtil.getInstance().getDynamicCGQuery(Long.valueOf(cgID), Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS), CustomerInfoUtil.getInstance().getCustomerId());
                    criteria = criteria.and(subQuery.getCriteria());
                } else {
                    // For a static group, membership comes from CustomGroupMemberRel rows whose
                    // GROUP_RESOURCE_ID equals the given ID, joined to ManagedComputer on the
                    // member resource.
                    subQuery = new SelectQueryImpl(new Table("CustomGroupMemberRel"));
                    subQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                    SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(subQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
                    criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgID, 0));
                }
                subQuery.setCriteria(criteria);
                // The alias DerivedTable.RESOURCE_ID is the name the joins below use on the
                // derived side, so the two must change together.
                subQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "DerivedTable.RESOURCE_ID"));
                RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(subQuery, loginID);
                DerivedTable subTable = new DerivedTable("DerivedTable", subQuery);

                // Store-app rows carry the resource on ResourceStoreAppList, so type 9 joins the
                // group there; every other type joins on ACPResourceExecutableList.
                if (appRuleType.equals(String.valueOf(9))) {
                    selectQuery.addJoin(new Join(Table.getTable("ResourceStoreAppList"), subTable, new String[] { "RESOURCE_ID" }, new String[] { "DerivedTable.RESOURCE_ID" }, Join.INNER_JOIN));
                } else {
                    selectQuery.addJoin(new Join(Table.getTable("ACPResourceExecutableList"), subTable, new String[] { "RESOURCE_ID" }, new String[] { "DerivedTable.RESOURCE_ID" }, Join.INNER_JOIN));
                }
            } else {
                // With no group, or for category 10, rows are limited to managed computers on the
                // supported platforms, and the provider's returned query replaces selectQuery.
                Criteria managedStatusCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
                Criteria platformCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, 8);
                selectQuery.setCriteria(managedStatusCriteria.and(platformCriteria));
                selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
            }
            // Grouping by every select column makes each distinct combination, such as a computer
            // or, for type 10, a computer and file path, appear once even when several executable
            // rows match. This step runs after all select columns are added so that the clause
            // covers FILE_PATH.
            selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
            super.setCriteria(selectQuery, viewCtx);
        } catch (Exception ex) {
            // Failures are logged as warnings and rethrown, so the view is not run half-built.
            AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[] { sourceClass, viewName }, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * super.setSortColumn sits outside the try, so its exceptions propagate, while failures in the
     * extra logic are only logged.
     */
    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);

        try {
            List<SortColumn> sortCols = query.getSortColumns();
            HttpServletRequest request = viewCtx.getRequest();
            String sortOrder = request.getParameter("_SO");
            String sortColName = request.getParameter("_SB");

            // A custom sort is considered only when the framework set no sort and both _SO and _SB
            // are present. _SB=FILE_PATH with _SO=A sorts file paths ascending, any other _SO
            // sorts descending, and any other _SB adds no sort.
            if (sortCols.isEmpty() && sortOrder != null && sortColName != null) {
                Boolean isAsc = false;
                if (sortOrder.equals("A")) {
                    isAsc = true;
                }
                Column sortCol = null;
                if (sortColName.equals("FILE_PATH")) {
                    sortCol = Column.getColumn("ACPResourceExecutableList", "FILE_PATH");
                }
                if (sortCol != null) {
                    query.addSortColumn(new SortColumn(sortCol, isAsc));
                }
            } else {
                // Otherwise an ascending Resource.NAME sort is appended, including after sort
                // columns the framework already added.
                query.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
            }
        } catch (Exception e) {
            AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[] { sourceClass, viewCtx.getUniqueId() }, e);
        }
    }
}
