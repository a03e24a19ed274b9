/*
 * Builds the product repository report query, listing product-vendor pairs with their vendor name
 * and verification flag. The pairs are reached through a chain of joins from products down to
 * managed computers. A cached set of unknown-product ids, chosen by the platform filter, is folded
 * into the product-vendor join condition. An optional association filter keeps or drops pairs that
 * appear in product rules of primary app groups. The rows are grouped on the selected columns,
 * then the unknown-search criteria and managed-computer scoping are applied before the superclass
 * runs. setSortColumn maps two column names from the request to sort columns and otherwise falls
 * back to product name.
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
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlProductRepoTRAction extends DCViewRetrieverAction {
    private static Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = AppCtrlProductRepoTRAction.class.getName();
    @Override
    public void setCriteria(SelectQuery selectQuery,ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        try {
            String associationFilter = request.getParameter("associationFilter");
            String platformIDStr = request.getParameter("platformFilter");
            // Empty, missing or "all" becomes -1, meaning every platform, and -1 is passed to the
            // cache as null. For example, "2" becomes 2. A non-numeric value throws and is logged
            // and rethrown by the outer handler.
            Integer platformID = (platformIDStr!=null && !platformIDStr.equalsIgnoreCase("") && !platformIDStr.equalsIgnoreCase("all")) ? Integer.parseInt(platformIDStr) : -1;
            // The cache is queried with null for all platforms, or with the parsed platform id.
            HashMap unknownAppIDs = AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(platformID != -1 ? platformID : null);
            // The product-vendor join condition is built as a Criteria, so the unknown-id
            // conditions below become part of the join's ON clause rather than a separate filter.
            Criteria joinCriteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), 0);
            // Without a platform, both the "PRODUCT_ID" and the "MAC_PRODUCT_ID" entries of the
            // cache are compared under operator code 1. With a platform, only the entry for that
            // platform's key is compared, and PLATFORM_ID must match too.
            if(platformID == -1){
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get("PRODUCT_ID"), 1));
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get("MAC_PRODUCT_ID"), 1));
            }else{
                // platformID is used as an array index here, so it must lie within the bounds of
                // UNKNOWN_PRODUCT_ID. Out of range, it throws and is logged and rethrown.
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformID]), 1));
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PLATFORM_ID"), platformID, 0));

            }
            selectQuery.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", joinCriteria, Join.INNER_JOIN));
            // Inner joins run down to ManagedComputer, so only pairs with an executable recorded
            // on a managed computer appear. One pair can yield many rows here, which the group-by
            // below collapses.
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] { "VENDOR_ID" }, new String[] { "VENDOR_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[] { "PRODUCT_VENDOR_ID" }, new String[] { "PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[] { "EXE_PRODUCT_VENDOR_ID" }, new String[] { "EXE_PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPResourceExecutableList", new String[] { "HASH_EXE_PROD_VENDOR_ID" }, new String[] { "HASH_EXE_PROD_VENDOR_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACPResourceExecutableList", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID"}, Join.INNER_JOIN));
            // A null value or "all" (case-insensitive) skips the filter. "associated" selects the
            // inner join, and any other value takes the left-join branch.
            if(associationFilter!=null && !associationFilter.equalsIgnoreCase("all")){
                Boolean isAssociated = associationFilter.equals("associated");
                Criteria groupTypeJoinCriteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), 0);
                groupTypeJoinCriteria = groupTypeJoinCriteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), AppCtrlConstants.PRIMARY_APPGROUPS, 8));
                // A subquery of distinct PRODUCT_VENDOR_ID values from product rules. The rules
                // must link to app groups that sit in a policy and whose GROUP_TYPE is among
                // PRIMARY_APPGROUPS.
                SelectQuery productRuleQuery = new SelectQueryImpl(Table.getTable("ACPProductRules"));
                productRuleQuery.addJoin(new Join("ACPProductRules", "ACPApplicationGroupToRulesRel", new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, Join.INNER_JOIN));
                productRuleQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationPolicyToGroupRel",  new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
                productRuleQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails",  groupTypeJoinCriteria, Join.INNER_JOIN));
                productRuleQuery.addSelectColumn(Column.getColumn("ACPProductRules", "PRODUCT_VENDOR_ID"));
                // Grouping on the single selected column removes duplicate ids, so joining the
                // derived table does not multiply rows.
                productRuleQuery.setGroupByClause(new GroupByClause(productRuleQuery.getSelectColumns()));
                DerivedTable productRuletable = new DerivedTable("productRuleTable", productRuleQuery);
                if(isAssociated){
                    selectQuery.addJoin(new Join(Table.getTable("ACPProductVendorRel"), productRuletable,
                            new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.INNER_JOIN));
                }
                else{
                    // The left join keeps every pair. The criterion then compares the derived
                    // PRODUCT_VENDOR_ID with null, using the table's alias, which is read from the
                    // DerivedTable.
                    selectQuery.addJoin(new Join(Table.getTable("ACPProductVendorRel"), productRuletable,
                            new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, Join.LEFT_JOIN));
                    selectQuery.setCriteria(new Criteria(Column.getColumn(productRuletable.getTableAlias(), "PRODUCT_VENDOR_ID"), null, 0));
                }
            }
            // These aliases match the names that setSortColumn accepts from _SB:
            // "ACPVendorDetails.VENDOR_NAME" and "IS_VERIFIED".
            selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel","PRODUCT_VENDOR_ID","ACPProductVendorRel.PRODUCT_VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME","ACPVendorDetails.VENDOR_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED",	"IS_VERIFIED"));
            
            // Built from the select columns present at this point, so it must follow the three
            // columns added just above. It collapses the per-executable and per-computer rows into
            // one row per distinct column set.
            selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
            AppCtrlParamUtil.invokeACPReportUsageUpdation(viewName);
            AppCtrlWebClientUtil.getInstance().setCriteriaForUnknownSearch(selectQuery, viewCtx);
            // The scoped query returned here is the one passed to the superclass.
            selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
        } catch (Exception e) {
        	AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[] { sourceClass, viewName }, e);
        	throw new RuntimeException(e);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
    @Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
		super.setSortColumn(query, viewCtx);
		try {
			List<SortColumn> sortCols = query.getSortColumns();
			HttpServletRequest request = viewCtx.getRequest();
			String sortOrder = request.getParameter("_SO");
			String sortColName = request.getParameter("_SB");
			if (sortCols.isEmpty() && sortOrder != null && sortColName != null) {
				Boolean isAsc = false;
				if (sortOrder.equals("A")) {
					isAsc = true;
				}
				Column sortCol = null;
				if (sortColName.equals("ACPVendorDetails.VENDOR_NAME")) {
					sortCol = Column.getColumn("ACPVendorDetails", "VENDOR_NAME");
				} else if (sortColName.equals("IS_VERIFIED")) {
					sortCol = Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED");
				}
				if (sortCol != null) {
					query.addSortColumn(new SortColumn(sortCol, isAsc));
				}
			} else {
				query.addSortColumn(new SortColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), true));
			}
		} catch (Exception e) {
			AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING,
					"{0} : setSortColumn : Exception occurred while setting sort column for view : {1}",
					new Object[] { sourceClass, viewCtx.getUniqueId() }, e);
		}
	}
}
