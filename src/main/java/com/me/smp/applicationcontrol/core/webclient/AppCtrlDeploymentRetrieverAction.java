/*
 * Shapes the query behind several custom-group list views, picking the joins, count columns,
 * filters and sort order from the view's unique id and the request's filter parameters. The two
 * group views ("AppCtrlManagedCGs", "ACPPolicySummary") share a base filter on policy type,
 * customer, group type and group category, and each then adds its own joins and filters. The
 * app-group summary view ("AppCtrlCGAppGroupSummary") builds its criteria separately. setCriteria
 * then passes the query through RBCAQueryProvider to scope it to the login before the superclass
 * runs. setSortColumn adds a count-column sort only when the superclass set none.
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
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlReqDBUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlDeploymentRetrieverAction extends DCViewRetrieverAction {

    /**
     * Per-instance logger. It and sourceClass are passed to AppCtrlLogUtil in both catch blocks.
     */
    private Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = AppCtrlDeploymentRetrieverAction.class.getName();
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        String viewName = viewCtx.getUniqueId();
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // loginID drives both the role check on the allowed group categories and the
            // role-based scoping of the final query.
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            HttpServletRequest request = viewCtx.getRequest();         
            String flexibilityType = request.getParameter("flexibilityFilter");            
            String cgContainsApplication = request.getParameter("cgWithApplication");
            String platformType= request.getParameter("platformFilter");
            // Stays null when the view id matches neither branch. The query's own criteria are
            // then left untouched.
            Criteria criteria = null;    
            if (viewName.equals("AppCtrlManagedCGs") || viewName.equals("ACPPolicySummary")) {
                // Mutable list built through an anonymous ArrayList subclass with an instance
                // initializer. It starts with categories 1 and 5, so later add calls can widen it.
                final List<Integer> supportedCGCategory = new ArrayList<Integer>() {
                    {
                        add(Integer.valueOf(1));
                        add(Integer.valueOf(5));
                    }
                };
                // A user in the "All_Managed_Computer" role gets three more categories, five in
                // all. Other users keep the two.
                if (DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
                    supportedCGCategory.add(Integer.valueOf(2));
                    supportedCGCategory.add(Integer.valueOf(10));
                    supportedCGCategory.add(Integer.valueOf(11));
                }
                criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup",0);
                // Ties the rows to the current customer, so groups of other customers never
                // appear.
                criteria = criteria.and(new Criteria(new Column("Resource","CUSTOMER_ID"),customerId,0));
                
                // Total member count per custom group
                DerivedTable computerCountTable = AppCtrlWebClientUtil.getInstance().getDerivedCGMemberCountTable(null, null);
                // A left join keeps groups that have no row in the derived table, and their member
                // count is then null. The join key matches CustomGroup.RESOURCE_ID to the derived
                // GROUP_RESOURCE_ID.
                selectQuery.addJoin(new Join(Table.getTable("CustomGroup"), computerCountTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
                // The table name must match the alias that getDerivedCGMemberCountTable gives this
                // derived table. setSortColumn refers to the same name for "COMPUTERCOUNT".
                Column memberCount = new Column("AssociatedMemberCount", "COUNT", "COUNT");
                memberCount.setColumnAlias("COMPUTERCOUNT");
                selectQuery.addSelectColumn(memberCount);
                
                // Member count with completed status per custom group
                DerivedTable statusCompletedCountTable = AppCtrlWebClientUtil.getInstance().getDerivedCGMemberCountTable(null, 6);
                selectQuery.addJoin(new Join(Table.getTable("CustomGroup"), statusCompletedCountTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
                Column successCount = new Column("AssociatedMemberCount6", "COUNT", "COUNT");
                successCount.setColumnAlias("COMPLETEDCOUNT");
                selectQuery.addSelectColumn(successCount);                
    
                criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"),
                    Integer.valueOf(1), 0));
                // Restricts GROUP_CATEGORY to the values collected in supportedCGCategory, using
                // operator code 8 with an array value.
                Criteria cri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"),
                    supportedCGCategory.toArray(), 8);
                criteria = criteria.and(cri); 
    
                // A null value or "all" (case-insensitive) adds nothing. Any other value is
                // matched against the FLEXIBILITY column of AppGroupCountTable.
                if (flexibilityType != null && !flexibilityType.equalsIgnoreCase("all")) {
                   criteria = criteria.and(new Criteria(new Column("AppGroupCountTable","FLEXIBILITY"), flexibilityType, 0));
                }
                if(viewName.equals("AppCtrlManagedCGs")){
                    // AaaUser is joined twice under the aliases "createduser" and "modifieduser",
                    // so the creator and modifier names come from separate rows. Being inner
                    // joins, these drop policies whose user ids have no AaaUser row.
                    selectQuery.addJoin(new Join("Policy", "AaaUser", new String[] {"CREATED_BY"}, new String[] {"USER_ID"}, "Policy", "createduser", Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("Policy", "AaaUser", new String[] {"MODIFIED_BY"}, new String[] {"USER_ID"}, "Policy", "modifieduser", Join.INNER_JOIN));
                    selectQuery.addSelectColumn(Column.getColumn("createduser", "FIRST_NAME", "CREATED_USER"));
                    selectQuery.addSelectColumn(Column.getColumn("modifieduser", "FIRST_NAME", "MODIFIED_USER"));   
                    
                    // Four request-count derived tables follow the same pattern. Each is
                    // left-joined on the group id and exposed under its own alias, so groups with
                    // no requests still appear.
                    DerivedTable requestedProductsCountTable = AppCtrlWebClientUtil.getInstance().getCGRequestCountDerivedTable("RequestedProducts");
                    selectQuery.addJoin(new Join(Table.getTable("CustomGroup"), requestedProductsCountTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
                    Column requestedProductsCount = new Column("RequestedProducts", "COUNT", "COUNT");
                    requestedProductsCount.setColumnAlias("REQUESTEDPRODUCTSCOUNT");
                    selectQuery.addSelectColumn(requestedProductsCount);
    
                    DerivedTable requestedExeCountTable = AppCtrlWebClientUtil.getInstance().getCGRequestCountDerivedTable("RequestedExecutables");
                    selectQuery.addJoin(new Join(Table.getTable("CustomGroup"), requestedExeCountTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
                    Column requestedExecutablesCount = new Column("RequestedExecutables", "COUNT", "COUNT");
                    requestedExecutablesCount.setColumnAlias("REQUESTEDEXECUTABLESCOUNT");
                    selectQuery.addSelectColumn(requestedExecutablesCount);
                    
                    DerivedTable requestedFileHashCountTable = AppCtrlWebClientUtil.getInstance().getCGRequestCountDerivedTable("RequestedFileHash");
                    selectQuery.addJoin(new Join(Table.getTable("CustomGroup"), requestedFileHashCountTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
                    Column requestedFileHashCount = new Column("RequestedFileHash", "COUNT", "COUNT");
                    requestedFileHashCount.setColumnAlias("REQUESTEDFILEHASHCOUNT");
                    selectQuery.addSelectColumn(requestedFileHashCount);
    
                    DerivedTable requestedStoreAppsCountTable = AppCtrlWebClientUtil.getInstance().getCGRequestCountDerivedTable("RequestedStoreApps");
                    selectQuery.addJoin(new Join(Table.getTable("CustomGroup"), requestedStoreAppsCountTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
                    Column requestedStoreAppsCount = new Column("RequestedStoreApps", "COUNT", "COUNT");
                    requestedStoreAppsCount.setColumnAlias("REQUESTEDSTOREAPPSCOUNT");
                    selectQuery.addSelectColumn(requestedStoreAppsCount);
                    
                    // This table also provides the FLEXIBILITY column that the flexibility filter
                    // above refers to.
                    DerivedTable appGroupCountTable = AppCtrlWebClientUtil.getInstance().getDerivedCGAssociatedAppGroupCountTable();
                    selectQuery.addJoin(new Join(Table.getTable("CustomGroup"), appGroupCountTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
                    selectQuery.addSelectColumn(new Column("AppGroupCountTable","COUNT","COUNT"));
                    selectQuery.addSelectColumn(new Column("AppGroupCountTable","GROUP_RESOURCE_ID"));
                    Column flexCol = new Column("AppGroupCountTable","FLEXIBILITY","FLEX");
                    selectQuery.addSelectColumn(flexCol);   
                    
                    // Restricts rows on the associated app-group COUNT compared with 0 under
                    // operator code 5.
                    criteria = criteria.and(new Criteria(new Column("AppGroupCountTable", "COUNT"), Integer.valueOf(0), 5));
                    selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
                }
                if(viewName.equals("ACPPolicySummary")){
                    // parseGroupId yields null for a missing or non-numeric value. Only a positive
                    // id narrows the rows to one group, so "0" or "abc" leaves every group listed.
                    Long customGroupID = parseGroupId(request.getParameter("customGroupId"));
                    if(customGroupID!=null && customGroupID>0L){
                        criteria = criteria.and(new Criteria(new Column("CustomGroup","RESOURCE_ID"),customGroupID, 0));
                    }                    
                    criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"),AppCtrlConstants.PRIMARY_APPGROUPS,8));
                    selectQuery.addSortColumn(new SortColumn(Column.getColumn("ApplicationGroupDetails", "GROUP_NAME"), true));                         
                }
                // The value "request" (case-insensitive) limits the rows to the group ids that
                // AppCtrlReqDBUtil returns for this customer and login.
                if(cgContainsApplication!=null && cgContainsApplication.equalsIgnoreCase("request")){
                    List<Long> cgIds = AppCtrlReqDBUtil.getInstance().getCGWithRequestApplications(customerId, loginID);
                    criteria = criteria.and(new Criteria(new Column("CustomGroup","RESOURCE_ID"),cgIds.toArray(), 8));
                }
                // Appended after any view-specific sort, so Resource.NAME acts as the final
                // ordering for both views.
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));                

            }
            if (viewName.equals("AppCtrlCGAppGroupSummary")) {
                // The parameter name here is "customGroupID", which differs in case from the
                // "customGroupId" read by ACPPolicySummary.
                Long customGroupId = parseGroupId(request.getParameter("customGroupID"));
                String appGroupType = request.getParameter("appGroupFilter");
                selectQuery.addJoin(new Join("ApplicationGroupDetails", "AaaUser", new String[] {"CREATED_BY"}, new String[] {"USER_ID"}, "ApplicationGroupDetails", "createduser", Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ApplicationGroupDetails", "AaaUser", new String[] {"LAST_MODIFIED_BY"}, new String[] {"USER_ID"}, "ApplicationGroupDetails", "modifieduser", Join.INNER_JOIN));
                selectQuery.addSelectColumn(Column.getColumn("createduser", "FIRST_NAME", "CREATED_USER"));
                selectQuery.addSelectColumn(Column.getColumn("modifieduser", "FIRST_NAME", "MODIFIED_USER")); 
                // The summary joins and the group-id filter are added only when the id parses.
                // criteria is still null in this branch, so it is assigned rather than combined.
                if(customGroupId!=null){
                    DerivedTable appGroupSummaryDerivedTable = AppCtrlWebClientUtil.getInstance().getDerivedCGAssociatedAppGroupSummary(customGroupId);
                    selectQuery.addJoin( new Join(Table.getTable("ApplicationGroupDetails"), appGroupSummaryDerivedTable,new String[] { "APP_GROUP_ID" },new String[] { "APP_GROUP_ID" },Join.INNER_JOIN));
                    selectQuery.addJoin( new Join(appGroupSummaryDerivedTable,Table.getTable("CustomGroup"),new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" },Join.INNER_JOIN)); 
                    criteria = new Criteria(new Column("CustomGroup","RESOURCE_ID"),customGroupId, 0);
                }
                if (appGroupType != null && !appGroupType.equalsIgnoreCase("all")) {
                    Criteria appGroupTypeCri = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"),
                                appGroupType, 0);
                    // The null-aware combination is needed because criteria is still null when no
                    // group id was given.
                    criteria =criteria==null ? appGroupTypeCri :criteria.and(appGroupTypeCri);
                }
                if (platformType != null && !platformType.equalsIgnoreCase("all")) {
                    criteria = criteria.and(new Criteria(new Column("ApplicationGroupDetails", "PLATFORM_ID"), platformType, 0));
                }
                // Always applied, so this view lists only app groups whose GROUP_TYPE is 1 or 0,
                // on top of any type filter chosen above.
                Criteria appCategCri = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"),
                                new Integer[] {
                                        Integer.valueOf(1),
                                        Integer.valueOf(0) }, 8);
                criteria =criteria==null ? appCategCri :criteria.and(appCategCri);
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("ApplicationGroupDetails", "GROUP_NAME"), true));                         
            }
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
            // The provider returns the query that is handed to the superclass. Scoping happens
            // after the criteria have been set on it.
            selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginID);
        } catch (Exception ex) {
        	AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[] { sourceClass, viewName }, ex);
        	throw new RuntimeException(ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }

    /**
     * Long.valueOf throws NumberFormatException for both null and non-numeric input, so both give
     * null. For example, "42" gives 42L and "4x" gives null.
     */
    private static Long parseGroupId(String value) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);
        try {
            List<SortColumn> sortCols = query.getSortColumns();
            HttpServletRequest request = viewCtx.getRequest();
            String sortOrder = request.getParameter("_SO");
            String sortColName = request.getParameter("_SB");
            
            if (sortCols.isEmpty() && sortOrder!=null && sortColName!=null) {

                Boolean isAsc = false;
                if (sortOrder.equals("A")) {
                    isAsc = true;
                }
                Column sortCol = null;
                if ((sortOrder != null) && (sortColName != null)) {
                    // Only "COUNT" and "COMPUTERCOUNT" are recognised. They map to the app-group
                    // count and member count derived tables joined in setCriteria, and any other
                    // name adds no sort.
                    if (sortColName.equals("COUNT")) {
                        sortCol = new Column("AppGroupCountTable","COUNT","COUNT");
                    }
                    if (sortColName.equals("COMPUTERCOUNT")) {
                        sortCol = new Column("AssociatedMemberCount", "COUNT", "COUNT");
                    }
                }
                if (sortCol != null) {
                    query.addSortColumn(new SortColumn(sortCol, isAsc));
                }
            }
        } catch (Exception e) {
        	AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[] { sourceClass, viewCtx.getUniqueId() }, e);
        }
    }

}
