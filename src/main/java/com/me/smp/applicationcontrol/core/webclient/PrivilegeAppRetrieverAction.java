/*
 * Builds the query that lists products and vendors of executables whose event type is compared
 * against APPLICATION_PRIVILEGE_ESCALATED, with a distinct count of managed computers per row, and
 * orders its rows. setCriteria applies to every view it serves. It sets Range(0, 10) for
 * TopPrivilegeApplicationDetails and calls the report usage update for every other view. It then
 * joins event reports through resource, hash, executable and product-vendor links to the product,
 * vendor and managed computer tables. setSortColumn runs after the parent's sorting and maps _SB
 * to the selected columns, including the COUNT alias.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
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

public class PrivilegeAppRetrieverAction extends DCViewRetrieverAction
{
    private static String sourceClass = PrivilegeAppRetrieverAction.class.getName();
    private static Logger logger = Logger.getLogger("WebClientLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
        String viewName = viewCtx.getUniqueId();
        try
        {
            if(viewName.equalsIgnoreCase("TopPrivilegeApplicationDetails"))
            {
            	// This view gets Range(0, 10) and skips the report usage update that every other
            	// view name triggers.
            	selectQuery.setRange(new Range(0, 10));
            }
            else
            {
            	AppCtrlParamUtil.invokeACPReportUsageUpdation(viewName);
            }
            Criteria eventTypeJoinCriteria = new Criteria(Column.getColumn("ACPEventReport", "RESOURCE_EXE_MAP_ID"), Column.getColumn("ACPResourceExecutableList", "RESOURCE_EXE_MAP_ID"), 0);
            // Only event rows whose EVENT_TYPE_ID is tested against
            // APPLICATION_PRIVILEGE_ESCALATED survive this inner join, so the report is driven by
            // events rather than by all executables.
            eventTypeJoinCriteria=eventTypeJoinCriteria.and(new Criteria(Column.getColumn("ACPEventReport", "EVENT_TYPE_ID"), AppCtrlConstants.APPLICATION_PRIVILEGE_ESCALATED, 0));
            Criteria managedStatusJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0);
			managedStatusJoinCriteria = managedStatusJoinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
			// The cache is asked with the fixed argument 1 rather than a request filter, and only
			// its PRODUCT_ID entry is used, as an extra condition on the product join.
			HashMap unknownAppIDs =AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(1);
			Criteria unknownProductJoinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), Column.getColumn("ACPProductDetails", "PRODUCT_ID"), 0);
			unknownProductJoinCriteria=unknownProductJoinCriteria.and(new Criteria(new Column("ACPProductDetails", "PRODUCT_ID"), unknownAppIDs.get("PRODUCT_ID"), 1));
			// Each join names a table already in the query, walking from event rows to the
			// resource list, hash link, executable link and product-vendor link, then to product
			// and vendor, and finally to the managed computer.
			selectQuery.addJoin(new Join("ACPEventReport", "ACPResourceExecutableList", eventTypeJoinCriteria, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[] {
                    "HASH_EXE_PROD_VENDOR_ID"
            }, new String[] {
                    "HASH_EXE_PROD_VENDOR_ID"
            }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[] {
			        "EXE_PRODUCT_VENDOR_ID"
			}, new String[] {
			        "EXE_PRODUCT_VENDOR_ID"
			}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[] {
			    "PRODUCT_VENDOR_ID"
			}, new String[] {
			    "PRODUCT_VENDOR_ID"
			}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", unknownProductJoinCriteria, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] {
			        "VENDOR_ID"
			}, new String[] {
			        "VENDOR_ID"
			}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ACPResourceExecutableList", "ManagedComputer", managedStatusJoinCriteria, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME", "ACPProductDetails.PRODUCT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED", "IS_VERIFIED"));
            // Counting distinct resource ids means a computer that appears several times for one
            // row still adds only one to COUNT; the alias matches the _SB value handled in
            // setSortColumn.
            Column resourceCountColumn = Column.getColumn("ManagedComputer", "RESOURCE_ID").distinct().count();
            resourceCountColumn.setColumnAlias("COUNT");
            // The grouping is built from the select columns present before the count is added,
            // giving one row per product-vendor id, product name, vendor name and IS_VERIFIED
            // value.
            selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
            selectQuery.addSelectColumn(resourceCountColumn);
            // Uses the single APPCTRL_SUPPORTED_PLATFORM constant rather than a request filter;
            // the returned query replaces the local reference passed on below.
            selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery,AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
            AppCtrlWebClientUtil.getInstance().setCriteriaForUnknownSearch(selectQuery, viewCtx);
        }
        catch (Exception ex)
        {
            AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[] {
                sourceClass, viewName
            }, ex);
        }
        // Called after the catch too, so a failure part-way still hands the partly built query to
        // the parent.
        super.setCriteria(selectQuery, viewCtx);
    }
    
    @Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception
	{
		super.setSortColumn(query, viewCtx);
		try
		{
			List<SortColumn> sortCols = query.getSortColumns();
			HttpServletRequest request = viewCtx.getRequest();
			String sortOrder = request.getParameter("_SO");
			String sortColName = request.getParameter("_SB");
			// The request column is used only if the parent set no sort and both _SB and _SO are
			// present; otherwise PRODUCT_NAME ascending is added.
			if (sortCols.isEmpty() && sortOrder != null && sortColName != null)
			{
				Boolean isAsc = false;
				// Only an exact "A" is ascending; any other value sorts descending.
				if (sortOrder.equals("A"))
				{
					isAsc = true;
				}
				Column sortCol = null;
				if (sortColName.equals("ACPProductDetails.PRODUCT_NAME"))
				{
					sortCol = Column.getColumn("ACPProductDetails", "PRODUCT_NAME");
				}
				else if (sortColName.equals("ACPVendorDetails.VENDOR_NAME"))
				{
					sortCol = Column.getColumn("ACPVendorDetails", "VENDOR_NAME");
				}
				else if (sortColName.equals("IS_VERIFIED"))
				{
					sortCol = Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED");
				}
				else if (sortColName.equals("COUNT"))
				{
					// Sorting by COUNT rebuilds the same distinct count over
					// ManagedComputer.RESOURCE_ID, so when ascending, a product on 3 computers
					// comes before one on 7.
					sortCol = Column.getColumn("ManagedComputer", "RESOURCE_ID", "COUNT").distinct().count();
				}
				// An _SB value matching none of the four names adds no sort column.
				if (sortCol != null)
				{
					query.addSortColumn(new SortColumn(sortCol, isAsc));
				}

			}
			else
			{
				query.addSortColumn(new SortColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), true));
			}
		}
		catch (Exception e)
		{
			AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[] {
					sourceClass, viewCtx.getUniqueId()
			}, e);
		}

	}
}
