/*
 * Builds the list query behind ten custom-group deployment views, each showing one kind of
 * application rule: vendor, product, executable, file hash, folder path or store app. setCriteria
 * reads filters from the request, joins the rule tables for the requested view, groups the rows
 * and combines every filter with AND. It then hands the query to RBCAQueryProvider, and hands the
 * result to AppCtrlWebClientUtil. setSortColumn runs after the superclass has set its sort
 * columns. It maps the request's sort field to the table that the view actually joins, and
 * otherwise adds an ascending sort on group name.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CGDeployedApplicationDetailsRetrieverAction extends DCViewRetrieverAction {
    /**
     * Shared "WebClientLogger" that receives the generated SQL at INFO level and the warnings from
     * both overrides.
     */
    private Logger logger = Logger.getLogger("WebClientLogger");
    /**
     * Class name passed as the first argument of every warning message so the log line identifies
     * its source.
     */
    private static String sourceClass = CGDeployedApplicationDetailsRetrieverAction.class.getName();

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        // Read before the try block so the catch handler can still name the view in its warning.
        String viewName = viewCtx.getUniqueId();
        try {
            HttpServletRequest request = viewCtx.getRequest();

            // Only these ten view IDs are handled, and each one matches a case of the switch
            // below, so ruleTypeCriteria is always set for them. Any other view skips all custom
            // filtering and reaches super.setCriteria unchanged.
            if(viewName.equals("CGDeployedVendorDetails") || viewName.equals("CGDeployedProductDetails") || viewName.equals("CGDeployedExecutableDetails") || viewName.equals("CGDeployedFileHashDetails") || viewName.equals("CGDeployedFolderPathDetails") || viewName.equals("CGDeployedStoreAppDetails") || viewName.equals("CGDeployedDefaultProductDetails") || viewName.equals("CGDeployedDefaultExecutableDetails") || viewName.equals("CGDeployedDefaultFileHashDetails") || viewName.equals("CGDeployedDefaultStoreAppDetails")) {
                Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

                // Each of these request parameters is optional. A null value skips its filter, so
                // a request that sends none of them lists rules across all groups the login is
                // allowed to see.
                String cgID = request.getParameter("customGroupID");
                String app_group_type = request.getParameter("appGroupType");
                String app_group_id = request.getParameter("appGroupID");
                String platformId = request.getParameter("platformID");
                // Filters by vendor verification status. It is applied only by the vendor, product
                // and executable views, since only they build vendorCri.
                String isVerified = request.getParameter("associatedVendorFilter");
                Integer verificationStatus = null;
                // Accumulates the AND of each filter that applies. It stays null until the first
                // one is added, and the ternaries below use that null to avoid calling and() on
                // nothing.
                Criteria criteria = null;
                Criteria groupTypeCriteria = null;
                Criteria ruleTypeCriteria = null;
                Criteria appGroupCriteria = null;
                Criteria platformIdCriteria = null;
                Criteria vendorCri = null;

                // The same list serves as the select columns and then, extended, as the group-by
                // columns. Each case below adds only the columns its view displays.
                List colList = new ArrayList();

                // With a custom group ID, the joins walk from the application group to its policy,
                // then to config data, collection, filter and custom-group relation. This keeps
                // only rules whose policy is deployed through that custom group. Without an ID,
                // these joins and the group filter are skipped.
                if (cgID != null) {
                    selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationPolicyToGroupRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "CFGDataToPolicy", new String[]{"APP_POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("FilterToCollection", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("Filter", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));

                    criteria = new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgID, QueryConstants.EQUAL);

                }

                if (app_group_type != null) {
                    groupTypeCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), app_group_type, QueryConstants.EQUAL);
                    criteria = (criteria == null) ? groupTypeCriteria : criteria.and(groupTypeCriteria);
                }
                if (platformId != null) {
                    platformIdCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), platformId, QueryConstants.EQUAL);
                    criteria = (criteria == null) ? platformIdCriteria : criteria.and(platformIdCriteria);

                }
                // The value "all" in any letter case means no status filter. A value equal to
                // CERTIFIED_VENDOR's string form selects certified vendors, and any other value
                // selects uncertified ones.
                if (isVerified != null && !isVerified.equalsIgnoreCase("all")) {
                    verificationStatus = isVerified.equals(AppCtrlConstants.CERTIFIED_VENDOR.toString()) ? AppCtrlConstants.CERTIFIED_VENDOR : AppCtrlConstants.UNCERTIFIED_VENDOR;
                }
                // Each case does three things: it joins MasterApplicationRules to the detail
                // tables for its rule kind, it lists the display columns, and it fixes
                // APP_RULE_TYPE. The view-to-type mapping is vendor 1, product 2, executable 3,
                // file hash 4, folder path 5 and store app 9. Each "Default" view shares its case
                // with the matching non-default view.
                switch (viewName) {
                    case "CGDeployedVendorDetails":
                        selectQuery.addJoin(new Join("MasterApplicationRules", "ACPVendorRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
                        selectQuery.addJoin(new Join("ACPVendorRules", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));

                        colList.add(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                        colList.add(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
                        // The three-argument getColumn gives TEAM_ID an alias, presumably so the
                        // view can address it by the bare name.
                        colList.add(Column.getColumn("ACPVendorDetails", "TEAM_ID", "TEAM_ID"));
                        colList.add(Column.getColumn("ACPVendorRules", "VERIFICATION_STATUS"));

                        ruleTypeCriteria = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"), 1, QueryConstants.EQUAL);
                        // vendorCri targets the verification column of this view's own rule table.
                        // For vendors that is ACPVendorRules, while products and executables use
                        // their own rule tables.
                        vendorCri = verificationStatus != null ? new Criteria(Column.getColumn("ACPVendorRules", "VERIFICATION_STATUS"), verificationStatus, QueryConstants.EQUAL) : null;
                        break;

                    case "CGDeployedDefaultProductDetails":
                    case "CGDeployedProductDetails":
                        selectQuery.addJoin(new Join("MasterApplicationRules", "ACPProductRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
                        selectQuery.addJoin(new Join("ACPProductRules", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));

                        colList.add(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
                        colList.add(Column.getColumn("ACPProductDetails", "BUNDLE_ID", "BUNDLE_ID"));
                        colList.add(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                        colList.add(Column.getColumn("ACPVendorDetails", "TEAM_ID", "TEAM_ID"));
                        colList.add(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
                        colList.add(Column.getColumn("ACPProductRules", "VERIFICATION_STATUS"));

                        ruleTypeCriteria = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"), 2, QueryConstants.EQUAL);
                        vendorCri = verificationStatus != null ? new Criteria(Column.getColumn("ACPProductRules", "VERIFICATION_STATUS"), verificationStatus, QueryConstants.EQUAL) : null;
                        break;

                    case "CGDeployedDefaultExecutableDetails":
                    case "CGDeployedExecutableDetails":
                        selectQuery.addJoin(new Join("MasterApplicationRules", "ACPExecutableRuleList", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
                        selectQuery.addJoin(new Join("ACPExecutableRuleList", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, Join.INNER_JOIN));
                        selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));

                        colList.add(Column.getColumn("ACPExecutableDetails", "FILE_NAME"));
                        colList.add(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
                        colList.add(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                        colList.add(Column.getColumn("ACPVendorDetails", "TEAM_ID", "TEAM_ID"));
                        colList.add(Column.getColumn("ACPExecutableRuleList", "VERIFICATION_STATUS"));

                        ruleTypeCriteria = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"), 3, QueryConstants.EQUAL);
                        vendorCri = verificationStatus != null ? new Criteria(Column.getColumn("ACPExecutableRuleList", "VERIFICATION_STATUS"), verificationStatus, QueryConstants.EQUAL) : null;
                        break;

                    case "CGDeployedDefaultFileHashDetails":
                    case "CGDeployedFileHashDetails":
                        selectQuery.addJoin(new Join("MasterApplicationRules", "ACPFileHashRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
                        selectQuery.addJoin(new Join("ACPFileHashRules", "ACPFileHashDetails", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, Join.INNER_JOIN));

                        colList.add(Column.getColumn("ACPFileHashDetails", "FILE_NAME"));
                        colList.add(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
                        colList.add(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
                        // HASH_TYPE is aliased with its table-qualified name, unlike the TEAM_ID
                        // aliases above.
                        colList.add(Column.getColumn("ACPFileHashDetails", "HASH_TYPE", "ACPFileHashDetails.HASH_TYPE"));

                        ruleTypeCriteria = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"), 4, QueryConstants.EQUAL);
                        break;

                    case "CGDeployedFolderPathDetails":
                        selectQuery.addJoin(new Join("MasterApplicationRules", "ApprovedFolderRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));

                        colList.add(Column.getColumn("ApprovedFolderRules", "FOLDER_PATH"));

                        ruleTypeCriteria = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"), 5, QueryConstants.EQUAL);
                        break;

                    case "CGDeployedDefaultStoreAppDetails":
                    case "CGDeployedStoreAppDetails":
                        selectQuery.addJoin(new Join("MasterApplicationRules", "StoreAppRuleList", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
                        selectQuery.addJoin(new Join("StoreAppRuleList", "StoreAppRepo", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, Join.INNER_JOIN));

                        colList.add(Column.getColumn("StoreAppRepo", "STOREAPP_ID"));
                        colList.add(Column.getColumn("StoreAppRepo", "DISPLAY_NAME"));
                        colList.add(Column.getColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME"));

                        ruleTypeCriteria = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"), 9, QueryConstants.EQUAL);
                        break;
                    default:
                        break;
                }

                // Only the view's columns are added to the select list. The group-by clause built
                // next also includes group name and rule ID, so the same rule appearing under
                // different application groups yields separate rows.
                selectQuery.addSelectColumns(colList);
                colList.add(Column.getColumn("ApplicationGroupDetails", "GROUP_NAME"));
                colList.add(Column.getColumn("MasterApplicationRules", "APP_RULE_ID"));

                GroupByClause groupByClause = new GroupByClause(colList);

                selectQuery.setGroupByClause(groupByClause);

                // The rule-type condition is always ANDed in. It becomes the whole criteria when
                // no custom group, group type or platform was given.
                criteria = criteria == null ? ruleTypeCriteria : criteria.and(ruleTypeCriteria);
                // vendorCri is non-null only when a status was requested on a vendor, product or
                // executable view. In that case criteria is already non-null from the rule-type
                // step.
                criteria = vendorCri != null ? criteria.and(vendorCri) : criteria;

                // The application group ID filter is added last. It narrows the result to a single
                // group within whatever the earlier filters allow.
                if (app_group_id != null) {
                    appGroupCriteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), app_group_id, QueryConstants.EQUAL);
                    criteria = (criteria == null) ? appGroupCriteria : criteria.and(appGroupCriteria);
                }

                // The criteria must be set before the RBCA call so that the returned query carries
                // these filters.
                selectQuery.setCriteria(criteria);
                // The returned query replaces the local reference. Logging, the unknown-search
                // step and super.setCriteria therefore all work on the returned query.
                selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginID);

                logger.log(Level.INFO, RelationalAPI.getInstance().getSelectSQL(selectQuery));
                // Called after the criteria and RBCA step so it works on the final query.
                AppCtrlWebClientUtil.getInstance().setCriteriaForUnknownSearch(selectQuery, viewCtx);
            }
        } catch (Exception e) {
            AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[]{sourceClass, viewName}, e);
        }
        super.setCriteria(selectQuery, viewCtx);
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        // Runs the superclass first so the check below can tell whether it already chose sort
        // columns.
        super.setSortColumn(query, viewCtx);
        try {
            List<SortColumn> sortCols = query.getSortColumns();
            final HttpServletRequest request = viewCtx.getRequest();
            String sortOrder = request.getParameter("_SO");
            String sortColName = request.getParameter("_SB");
            Column sortCol = null;

            // The sort is mapped only when the superclass set none and both _SO and _SB are
            // present. Otherwise group name is added ascending. When the superclass did set
            // columns, group name becomes an extra trailing sort.
            if (sortCols.isEmpty() && sortOrder != null && sortColName != null) {
                String viewName = viewCtx.getUniqueId();
                Boolean isAsc = false;
                // Only the exact value "A" sorts ascending. Any other _SO value, such as "D" or
                // "a", sorts descending.
                if (sortOrder.equals("A")) {
                    isAsc = true;
                }
                // Maps the bare column name from _SB to a table that the current view joins. An
                // unlisted name leaves sortCol null, and then no sort is added at all.
                switch (sortColName) {
                    case "VENDOR_NAME": {
                        sortCol = Column.getColumn("ACPVendorDetails", "VENDOR_NAME");
                        break;
                    }
                    case "PRODUCT_NAME": {
                        sortCol = Column.getColumn("ACPProductDetails", "PRODUCT_NAME");
                        break;
                    }
                    case "FILE_NAME": {
                        // FILE_NAME exists in two tables. For example, _SB=FILE_NAME on
                        // CGDeployedDefaultFileHashDetails sorts by ACPFileHashDetails.FILE_NAME,
                        // while on an executable view it sorts by ACPExecutableDetails.FILE_NAME.
                        if (!viewName.equals("CGDeployedFileHashDetails") && !viewName.equals("CGDeployedDefaultFileHashDetails")) {
                            sortCol = Column.getColumn("ACPExecutableDetails", "FILE_NAME");
                        } else {
                            sortCol = Column.getColumn("ACPFileHashDetails", "FILE_NAME");
                        }
                        break;
                    }
                    case "SHA256_HASH": {
                        sortCol = Column.getColumn("ACPFileHashDetails", "SHA256_HASH");
                        break;
                    }
                    case "FOLDER_PATH": {
                        sortCol = Column.getColumn("ApprovedFolderRules", "FOLDER_PATH");
                        break;
                    }
                    case "DISPLAY_NAME": {
                        sortCol = Column.getColumn("StoreAppRepo", "DISPLAY_NAME");
                        break;
                    }
                    case "PUBLISHER_DISPLAY_NAME": {
                        sortCol = Column.getColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME");
                        break;
                    }
                }
                if (sortCol != null) {
                    query.addSortColumn(new SortColumn(sortCol, isAsc));
                }
            } else {
                query.addSortColumn(new SortColumn(Column.getColumn("ApplicationGroupDetails", "GROUP_NAME"), true));
            }
        } catch (Exception e) {
            AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[]{sourceClass, viewCtx.getUniqueId()}, e);
        }
    }
}
