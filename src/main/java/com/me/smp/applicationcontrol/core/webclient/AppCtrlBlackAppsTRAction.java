/*
 * Builds the queries behind the blocked-application views, choosing the shape by the view's unique
 * ID. The two product-level views join product, vendor, executable and file-hash tables to a
 * derived per-product block count built from the login ID and platform filter. The per-computer
 * view lists the managed computers where one product vendor was blocked, with the latest event
 * time for each. setSortColumn then maps the request's sort parameters onto those columns, or adds
 * a default sort.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlEventReportUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlBlackAppsTRAction extends DCViewRetrieverAction {

    /**
     * Both static fields are used only to build the warning log lines written when a method fails.
     */
    private static Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = AppCtrlBlackAppsTRAction.class.getName();

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        // The request carries the platform filter, and for the per-computer view the product
        // vendor ID and verified flag.
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        try {
            String platformIDStr = request.getParameter("platformFilter");
            // A missing, empty or "all" platform filter becomes -1. Any other value must parse as
            // an integer; otherwise the NumberFormatException is caught below and rethrown, so the
            // view does not run.
            Integer platformID = (platformIDStr != null && !platformIDStr.equalsIgnoreCase("") && !platformIDStr.equalsIgnoreCase("all")) ? Integer.parseInt(platformIDStr) : -1;
            // View names are matched exactly here; a view matching neither branch gets no extra
            // joins and goes straight to super.setCriteria.
            if (viewName.equals("BlockListApplications") || viewName.equals("TopBlackListApplications")) {
                // The login ID and platform ID are passed to the derived-table builder, which
                // returns the per-product counts joined below.
                Long techID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                DerivedTable dtab = AppCtrlEventReportUtil.getInstance().getDerivedBlackListCountByProducts(techID, platformID);
                //Exclude the unknown product IDs (Windows and Mac) from the product join.
                HashMap unknownAppIDs = AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(null);
                // The unknown-product exclusions sit in the join condition, so products matching
                // either cached ID produce no joined rows at all.
                Criteria joinCriteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), 0);
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get("PRODUCT_ID"), 1));
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get("MAC_PRODUCT_ID"), 1));

                // These joins run product, then vendor, executable, hash link, and finally file
                // hash, so each row carries the file name and SHA-256 of a blocked executable.
                selectQuery.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", joinCriteria, 2));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 2));

                // Joining the derived table on PRODUCT_VENDOR_ID attaches the IS_VERIFIED flag and
                // COUNT to each product-vendor row.
                selectQuery.addJoin(new Join(Table.getTable("ACPProductVendorRel"), dtab, new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));

                selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID", "ACPProductVendorRel.PRODUCT_VENDOR_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_NAME", "ACPFileHashDetails.FILE_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH", "ACPFileHashDetails.SHA256_HASH"));

                // setSortColumn refers to these two columns under the table name
                // BlackListCountByProduct, so that name and the derived table's name must stay in
                // step for those sorts to work.
                selectQuery.addSelectColumn(new Column(dtab.getTableName(), "IS_VERIFIED", "IS_VERIFIED"));
                selectQuery.addSelectColumn(new Column(dtab.getTableName(), "COUNT", "COUNT"));

                // For the top view, Range(0, 10) caps the result at the first ten rows; only the
                // full list view records report usage.
                if (viewName.equalsIgnoreCase("TopBlackListApplications")) {
                    selectQuery.setRange(new Range(0, 10));
                } else {
                    AppCtrlParamUtil.invokeACPReportUsageUpdation(viewName);
                }
                // The unknown-search criteria are added after all joins, so they can refer to any
                // of the tables joined above.
                AppCtrlWebClientUtil.getInstance().setCriteriaForUnknownSearch(selectQuery, viewCtx);
            } else if (viewName.equals("ResourceBlockListApplications")) {
                // Both parameters go into the join criteria as raw strings, so the result is
                // scoped to one product vendor and one verified state.
                String productVendorID = request.getParameter("productVendorID");
                String isVerified = request.getParameter("isVerified");

                // The event type check is part of the join condition, so only events of the
                // blacklist-blocked type reach the executable list.
                Criteria eventTypeJoinCriteria = new Criteria(Column.getColumn("ACPEventReport", "RESOURCE_EXE_MAP_ID"), Column.getColumn("ACPResourceExecutableList", "RESOURCE_EXE_MAP_ID"), 0);
                eventTypeJoinCriteria = eventTypeJoinCriteria.and(new Criteria(Column.getColumn("ACPEventReport", "EVENT_TYPE_ID"), AppCtrlConstants.APPLICATION_BLACKLIST_BLOCKED, 0));

                Criteria isVerifiedJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"), 0);
                isVerifiedJoinCriteria = isVerifiedJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, 0));

                Criteria PVIDJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
                PVIDJoinCriteria = PVIDJoinCriteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"), productVendorID, 0));

                Criteria managedStatusJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0);
                managedStatusJoinCriteria = managedStatusJoinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));

                selectQuery.addJoin(new Join("ACPEventReport", "ACPResourceExecutableList", eventTypeJoinCriteria, 2));
                selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", isVerifiedJoinCriteria, 2));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", PVIDJoinCriteria, 2));
                selectQuery.addJoin(new Join("ACPResourceExecutableList", "ManagedComputer", managedStatusJoinCriteria, 2));

                selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
                selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 1));

                selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME", "Resource.NAME"));
                selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME", "Computer.OS_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "AGENT_VERSION", "ManagedComputer.AGENT_VERSION"));
                selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));

                // The group-by clause is built from the select columns before the MAX column is
                // added, so it holds only the plain columns. For example, three blocked events on
                // one computer collapse into one row showing the latest EVENT_TIME. Adding
                // eventTime first would put the aggregate into the group-by.
                Column eventTime = Column.getColumn("ACPEventReport", "EVENT_TIME").maximum();
                eventTime.setColumnAlias("EVENT_TIME");
                selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
                selectQuery.addSelectColumn(eventTime);

                // The provider returns the query to use from here on, and super.setCriteria below
                // receives that returned query.
                selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
            }
        } catch (Exception e) {
            AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[]{sourceClass, viewName}, e);
            // Wrapping and rethrowing stops the method before super.setCriteria, so a bad platform
            // filter or a failed lookup stops the view from running.
            throw new RuntimeException(e);
        }
        super.setCriteria(selectQuery, viewCtx);
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        // The superclass runs first, and the request-based mapping below is used only when it left
        // the query with no sort columns.
        super.setSortColumn(query, viewCtx);
        try {
            List<SortColumn> sortCols = query.getSortColumns();
            HttpServletRequest request = viewCtx.getRequest();
            String sortOrder = request.getParameter("_SO");
            String sortColName = request.getParameter("_SB");
            // All three conditions must hold. Otherwise the else branch adds a default sort, even
            // after any sort columns the superclass already set.
            if (sortCols.isEmpty() && sortOrder != null && sortColName != null) {
                // Only "A" gives ascending order; any other value of _SO sorts descending.
                Boolean isAsc = false;
                if (sortOrder.equals("A")) {
                    isAsc = true;
                }
                Column sortCol = null;
                // Each accepted _SB value is a select-column alias from setCriteria, mapped back
                // to its underlying column; an unmatched name leaves sortCol null and adds no
                // sort.
                if (sortColName.equals("ACPVendorDetails.VENDOR_NAME")) {
                    sortCol = Column.getColumn("ACPVendorDetails", "VENDOR_NAME");
                } else if (sortColName.equals("IS_VERIFIED")) {
                    sortCol = Column.getColumn("BlackListCountByProduct", "IS_VERIFIED");
                } else if (sortColName.equals("COUNT")) {
                    sortCol = Column.getColumn("BlackListCountByProduct", "COUNT");
                } else if (sortColName.equals("Resource.NAME")) {
                    sortCol = Column.getColumn("Resource", "NAME");
                } else if (sortColName.equals("Resource.DOMAIN_NETBIOS_NAME")) {
                    sortCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
                } else if (sortColName.equals("Computer.OS_NAME")) {
                    sortCol = Column.getColumn("Computer", "OS_NAME");
                } else if (sortColName.equals("ManagedComputer.AGENT_VERSION")) {
                    sortCol = Column.getColumn("ManagedComputer", "AGENT_VERSION");
                } else if (sortColName.equals("BranchOfficeDetails.BRANCH_OFFICE_NAME")) {
                    sortCol = Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME");
                } else if (sortColName.equals("EVENT_TIME")) {
                    // EVENT_TIME is sorted through the same MAX aggregate that setCriteria
                    // selects, so the sort follows the grouped value.
                    sortCol = Column.getColumn("ACPEventReport", "EVENT_TIME", "EVENT_TIME").maximum();
                }
                if (sortCol != null) {
                    query.addSortColumn(new SortColumn(sortCol, isAsc));
                }
            } else {
                String viewName = viewCtx.getUniqueId();
                // The per-computer view defaults to computer name ascending; the other views
                // default to product name ascending.
                if (viewName.equals("ResourceBlockListApplications")) {
                    query.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
                } else {
                    query.addSortColumn(new SortColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), true));
                }
            }
        } catch (Exception e) {
            // Unlike setCriteria, a failure here is only logged, so the view still runs with
            // whatever sort columns were already added.
            AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[]{sourceClass, viewCtx.getUniqueId()}, e);
        }
    }
}
