/*
 * Prepares the child-process view by joining the executable-list and hash-product-vendor tables
 * twice, once under Child aliases, and requiring both executables to be on the same managed
 * computer with status 61. It then groups by the view's own select columns, applies the security
 * managed-computer filter and records report usage. super.setCriteria runs last, even after a
 * failure.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlChildProcessTRAction extends DCViewRetrieverAction {

    private static Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = AppCtrlChildProcessTRAction.class.getName();
    
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        String viewName = viewCtx.getUniqueId();        
        try {
            Criteria managedCompTableJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0);
            // Both the parent and the child executable rows must match the same ManagedComputer
            // RESOURCE_ID, so pairs recorded on different computers are dropped by the join.
            managedCompTableJoinCriteria = managedCompTableJoinCriteria.and(new Criteria(Column.getColumn("ChildACPResourceExecutableList", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0));
            managedCompTableJoinCriteria = managedCompTableJoinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));

            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPResourceExecutableList", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));
            // The aliases let the same two tables join a second time for the child side, without
            // clashing with the parent-side join above.
            selectQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel", "ChildHashExeProductVendorRel"), Table.getTable("ACPResourceExecutableList", "ChildACPResourceExecutableList"), new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "ManagedComputer", managedCompTableJoinCriteria, 2));
            // Grouping by every column the view already selects collapses the duplicate rows that
            // the double join can produce into one row per distinct combination.
            selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
            selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
            // Report usage is recorded only if every earlier step succeeds.
            AppCtrlParamUtil.invokeACPReportUsageUpdation(viewName);
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[]{sourceClass, viewName}, ex);
        }
        // This runs even when the try block failed, so the view is still served with the query as
        // it stood when the exception occurred.
        super.setCriteria(selectQuery, viewCtx);
    }
}
