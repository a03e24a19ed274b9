/*
 * Builds the query behind a view of managed computers for application control, narrowing it by
 * request filters for platform, policy status and scan status. setCriteria starts from a
 * managed-status test and ANDs each active filter onto it. It then hands the query to the
 * role-based provider for the current login and left-joins two per-computer count tables, adding
 * their columns to the select list. setSortColumn runs after the framework's own sort handling and
 * adds either a COUNT sort or a default ascending Resource.NAME sort.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlDBUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlScanSystemsTRAction extends DCViewRetrieverAction {
    private static String sourceClass = AppCtrlScanSystemsTRAction.class.getName();
    private static Logger logger = Logger.getLogger("WebClientLogger");


    /**
     * Each filter is ANDed onto the running criteria, so a filter can only narrow the rows. Any
     * exception is logged and swallowed, which skips super.setCriteria and leaves the query as far
     * as it got.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        String sourceMethod = "setCriteria";
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();

        Criteria criteria = null;
        String policyStatus = request.getParameter("policyStatusFilter");
        String scanStatus = request.getParameter("scanStatusFilter");
        String platformID = request.getParameter("platformFilter");


        SyMLogger.info(logger, sourceClass, sourceMethod, "Entered into AppCtrlScanSystemsTRAction.setCriteria() for the viewName: " + viewName);
        try {
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);

            // A non-numeric platform value is handled the same way as "all".
            if (platformID != null && !platformID.equals("all") && isLongValue(platformID)) {
                criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Long.parseLong(platformID), 0));
            } else {
                // With no platform filter, with "all", or with a non-numeric value, rows are limited
                // to the supported platform list instead.
                criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, 8));
            }

            criteria = criteria.and(AppCtrlDBUtil.getInstance().getMacOsVersionCriteria());

            if (policyStatus != null && !policyStatus.equalsIgnoreCase("all")) {
                // Policy filtering uses the subquery of systems with an application-control
                // policy. When the util returns null, only "unmonitored" still adds a test, on
                // ManagedComputer.RESOURCE_ID against null, and every other value adds nothing.
                SelectQuery appCtrlManagedSysSQ = AppCtrlDBUtil.getInstance().getAppCtrlPolicyManagedSystemsSQ();
                if (appCtrlManagedSysSQ != null) {
                    Criteria configCriteria = new Criteria(Column.getColumn("Configuration", "CONFIG_NAME"), "APP_CONTROL", 0);
                    appCtrlManagedSysSQ.setCriteria(configCriteria);
                    DerivedTable cgDerivedTable = new DerivedTable("cgDerivedTable", appCtrlManagedSysSQ);
                    // A left join keeps every computer, and cgDerivedTable.RESOURCE_ID is null
                    // exactly for computers with no row in the subquery; the two null tests below
                    // split on that.
                    Join derivedJoin = new Join(Table.getTable("ManagedComputer"), cgDerivedTable, new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN);
                    selectQuery.addJoin(derivedJoin);
                    // Only the exact value "monitored" takes the first test; any other value
                    // except "all", such as "unmonitored" or a typo, takes the second.
                    if (policyStatus.equals("monitored")) {
                        criteria = criteria.and(new Criteria(new Column("cgDerivedTable", "RESOURCE_ID"), null, 1));
                    } else {
                        criteria = criteria.and(new Criteria(new Column("cgDerivedTable", "RESOURCE_ID"), null, 0));
                    }
                } else {
                    if (policyStatus.equals("unmonitored")) {
                        criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), null, 0));
                    }
                }
            }

            if (scanStatus != null && !scanStatus.equalsIgnoreCase("all")) {
                criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlClientScanStatus", "SCAN_STATUS_ID"), scanStatus, 0));
            }
            // Criteria are set before the role-based rewrite so the provider receives the filtered
            // query. Its return value replaces selectQuery, and the joins and columns below go
            // onto that returned query.
            selectQuery.setCriteria(criteria);
            selectQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(selectQuery, loginID);

            DerivedTable dtab = AppCtrlWebClientUtil.getInstance().getComputerAssociatedAppGroupTable();
            // Because these are left joins, a computer with no associated app groups or policies
            // keeps its row, and its count column comes back null.
            selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), dtab, new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},
                    Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column("AppGroupCountTable", "COUNT", "COUNT"));

            DerivedTable assoPolCntDerivedTable = AppCtrlWebClientUtil.getInstance().getAssociatedPolicyCountTable();
            selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), assoPolCntDerivedTable, new String[] {"RESOURCE_ID"},
                    new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column("AssociatedPolicyCountTable", "ASSOCIATED_POLICY_COUNT", "ASSOCIATED_POLICY_COUNT"));

            selectQuery.setDistinct(true);
            super.setCriteria(selectQuery, viewCtx);

        } catch (Exception ee) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while setting the criteria for the viewName: " + viewName, ee);
        }
    }

    /**
     * Returns true only when Long.parseLong accepts the text. "12" and "-3" give true, while
     * "abc", "" and "9223372036854775808" (past Long.MAX_VALUE) give false and so fall back to the
     * supported-platform list.
     */
    private static boolean isLongValue(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);
        List<SortColumn> sortCols = query.getSortColumns();
        HttpServletRequest request = viewCtx.getRequest();
        String sortOrder = request.getParameter("_SO");
        String sortColName = request.getParameter("_SB");

        // A custom sort is considered only when the framework set no sort and both _SO and _SB are
        // present. For example, _SO=A with _SB=COUNT sorts ascending by app-group count; any other
        // _SO sorts descending, and any other _SB adds nothing.
        if (sortCols.isEmpty() && sortOrder != null && sortColName != null) {
            viewCtx.getUniqueId();
            Boolean isAsc = false;

            if (sortOrder.equals("A")) {
                isAsc = true;
            }

            Column sortCol = null;
            if (sortOrder != null && sortColName != null && sortColName.equals("COUNT")) {
                sortCol = new Column("AppGroupCountTable", "COUNT", "COUNT");
            }
            if (sortCol != null) {
                query.addSortColumn(new SortColumn(sortCol, isAsc));
            }
        } else {
            // In every other case, including when the framework already set sort columns, an
            // ascending Resource.NAME sort is appended after any existing ones.
            Column sortCol = new Column("Resource", "NAME", "NAME");
            query.addSortColumn(new SortColumn(sortCol, true));
        }

    }


}
