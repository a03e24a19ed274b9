/*
 * Builds the query for a view listing managed computers and the deployment status of the
 * application-control policy for one custom group. setCriteria starts from a fixed managed-status
 * condition. When customGroupID is present, it finds the relevant policy ID according to the
 * cgCategory parameter. It then joins ResourcePolicy for status and remarks, adds status and
 * platform filters, and passes the query through SecurityComputerQueryProvider. setSortColumn runs
 * after the superclass and allows only REMARKS as a request-chosen sort, otherwise adding resource
 * name ascending.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlPolicyDBUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CustomGroupResourceRetrieverAction extends DCViewRetrieverAction {
    /**
     * Shared "WebClientLogger" used for the warnings from both overrides.
     */
    private Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = CustomGroupResourceRetrieverAction.class.getName();

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        String viewName = viewCtx.getUniqueId();
        try {
            HttpServletRequest request = viewCtx.getRequest();

            // The parameters are optional. Without customGroupID, only the managed-status
            // condition at the start is applied.
            String deploymentStatus = request.getParameter("deploymentStatusFilter");
            String customGroupIdStr = request.getParameter("customGroupID");
            String platformType = request.getParameter("platformFilter");
            CustomerInfoUtil.getInstance().getCustomerId();

            String cgCategoryStr = request.getParameter("cgCategory");
            // A missing category becomes -1 and is handled like a static group. A non-numeric
            // value throws here, which skips all criteria.
            Integer cgCategory = cgCategoryStr != null ? Integer.parseInt(cgCategoryStr) : -1;
            // Every branch extends this condition. The value 61 is matched against
            // ManagedComputer.MANAGED_STATUS as given.
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);

            if (customGroupIdStr != null) {
                Long customGroupID = Long.parseLong(customGroupIdStr);
                boolean isAllMgComputer = false;
                boolean isDynamicCG = false;
                // Category 10 uses the all-managed-computers policy and adds no membership filter.
                // Category 2 is treated as dynamic: it takes the group's policy but adds no
                // membership join. Any other value, including -1, restricts rows to the group's
                // members.
                if (cgCategory == 10) {
                    isAllMgComputer = true;
                } else if (cgCategory == 2) {
                    isDynamicCG = true;
                }
                Long policyID = null;

                if (isAllMgComputer) {
                    policyID = AppCtrlPolicyDBUtil.getInstance().getAllManagedCustomGroupPolicyID(1, true);
                } else {
                    // For static groups, the two joins below map computers through
                    // CustomGroupMemberRel to the custom group. The group ID is then matched, so
                    // only the group's own members are listed.
                    policyID = AppCtrlPolicyDBUtil.getInstance().getPolicyIDsAssociatedToCustomGroup(customGroupID, true);
                    if (!isDynamicCG) {
                        selectQuery.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
                        selectQuery.addJoin(new Join("CustomGroupMemberRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                        criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupID, QueryConstants.EQUAL));
                    }
                }
                // Rows are limited to the resource-policy entries of the single policy found
                // above.
                Criteria policyCrit = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyID, QueryConstants.EQUAL);
                criteria = criteria.and(policyCrit);

                if (deploymentStatus != null && !deploymentStatus.equalsIgnoreCase("all")) {
                    criteria = criteria.and(new Criteria(new Column("ResourcePolicy", "STATUS_ID"), deploymentStatus, QueryConstants.EQUAL));
                }
                // "all" or no value falls back to an IN filter over
                // AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, so unsupported platforms are never
                // listed.
                if (platformType != null && !platformType.equalsIgnoreCase("all")) {
                    criteria = criteria.and(new Criteria(new Column("Computer", "OS_PLATFORM"), platformType, QueryConstants.EQUAL));
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, QueryConstants.IN));
                }

                // This join supplies the ResourcePolicy columns used by the policy and status
                // criteria above and by the select columns below.
                selectQuery.addJoin(new Join("Resource", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

                Column statusColumn = new Column("ResourcePolicy", "STATUS_ID");
                // The alias exposes STATUS_ID to the view under the name STATUS.
                statusColumn.setColumnAlias("STATUS");
                selectQuery.addSelectColumn(statusColumn);
                selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "REMARKS"));
                // The query returned here replaces the local reference. The criteria on the next
                // line and super.setCriteria therefore apply to it.
                selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
            }
            selectQuery.setCriteria(criteria);
        } catch (Exception e) {
            AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[]{sourceClass, viewName}, e);
        }
        super.setCriteria(selectQuery, viewCtx);
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);
        try {
            List<SortColumn> sortCols = query.getSortColumns();
            final HttpServletRequest request = viewCtx.getRequest();
            String sortOrder = request.getParameter("_SO");
            String sortColName = request.getParameter("_SB");
            Column sortCol = null;

            // As in the sibling action, a request sort is honoured only if the superclass chose
            // none and both _SO and _SB exist. Only "A" means ascending.
            if (sortCols.isEmpty() && sortOrder != null && sortColName != null) {
                Boolean isAsc = false;
                if (sortOrder.equals("A")) {
                    isAsc = true;
                }
                // REMARKS is the only sortable name mapped here. Any other _SB value adds no sort
                // column.
                if (sortColName.equals("REMARKS")) {
                    sortCol = Column.getColumn("ResourcePolicy", "REMARKS");
                }
                if (sortCol != null) {
                    query.addSortColumn(new SortColumn(sortCol, isAsc));
                }

            } else {
                // Used whenever the superclass already sorted or a sort parameter is missing, so
                // the list is at least ordered by computer name.
                query.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
            }
        } catch (Exception e) {
            AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[]{sourceClass, viewCtx.getUniqueId()}, e);
        }
    }
}
