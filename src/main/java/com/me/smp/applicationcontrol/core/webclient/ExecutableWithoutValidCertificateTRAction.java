/*
 * Builds the report query for executables whose hash-to-product-vendor link has IS_VERIFIED
 * compared against AppCtrlConstants.UNCERTIFIED_VENDOR, and orders its rows. setCriteria acts only
 * for the ExecutableWithoutValidCertificateReport view. It reads the optional platformFilter
 * request parameter and joins executables through product, vendor, hash and resource tables to
 * managed computers, filtering executable ids against the unknown-app cache. It then groups by
 * product, vendor and SHA-256 hash and passes the query to the security and unknown-search helpers
 * before the parent class. setSortColumn runs after the parent's own sorting and maps the _SB and
 * _SO request parameters onto the three selected columns.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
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

public class ExecutableWithoutValidCertificateTRAction extends DCViewRetrieverAction
{
	
	/**
	 * Class name passed as the first argument of every log message, so a warning shows which
	 * action produced it.
	 */
	private static String sourceClass = ExecutableWithoutValidCertificateTRAction.class.getName();
	private static Logger logger = Logger.getLogger("WebClientLogger");

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
	{
		
		HttpServletRequest request = viewCtx.getRequest();
		String viewName = viewCtx.getUniqueId();
		try
		{
			String platformIDStr = request.getParameter("platformFilter");
			// A missing, empty or "all" (any case) value becomes -1, meaning every supported
			// platform; otherwise the text must parse as an integer, e.g. "2" gives 2, while "abc"
			// throws NumberFormatException, which the catch below logs before the still-unchanged
			// query reaches the parent.
			Integer platformID = (platformIDStr!=null && !platformIDStr.equalsIgnoreCase("") && !platformIDStr.equalsIgnoreCase("all"))? Integer.parseInt(platformIDStr) : -1;
			// Any other view skips all joins and columns and goes straight to the parent's
			// criteria.
			if(viewName.equals("ExecutableWithoutValidCertificateReport"))
			{
				// The cache is asked with null when no platform was chosen and with the platform
				// id otherwise; the returned map is then read by key below.
				HashMap unknownAppIDs =AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(platformID!=-1?platformID:null);
				Criteria unknownEXEJoinCriteria = new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), 0);
				// With no platform chosen, both the EXECUTABLE_ID and MAC_EXECUTABLE_ID entries
				// become extra join conditions; with a platform, the key comes from
				// UNKNOWN_EXECUTABLE_ID indexed by the platform id, so an id outside that array's
				// range throws and is logged by the catch.
				if(platformID == -1)
				{
					unknownEXEJoinCriteria = unknownEXEJoinCriteria.and(new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"),unknownAppIDs.get("EXECUTABLE_ID"), 1));
					unknownEXEJoinCriteria = unknownEXEJoinCriteria.and(new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"),unknownAppIDs.get("MAC_EXECUTABLE_ID"), 1));
				}
				else
				{
					unknownEXEJoinCriteria = unknownEXEJoinCriteria.and(new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"),unknownAppIDs.get(AppCtrlConstants.UNKNOWN_EXECUTABLE_ID[platformID]), 1));
				}	 
				// Because this join is inner, only executables having a hash link whose
				// IS_VERIFIED compares to UNCERTIFIED_VENDOR reach the result.
				Criteria isVerifiedJoinCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
				isVerifiedJoinCriteria = isVerifiedJoinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"),AppCtrlConstants.UNCERTIFIED_VENDOR, 0));
				// Restricts resource rows to computers whose MANAGED_STATUS column is tested
				// against 61 inside the join.
				Criteria managedStatusJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0);
				managedStatusJoinCriteria = managedStatusJoinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
					
				// The joins follow the chain of keys: executable to product-vendor link, to
				// product and vendor names, to hash link and file hash, to the per-resource list
				// and finally the managed computer; each join names a table already joined.
				selectQuery.addJoin(new Join("ACPExecutableDetails", "ACPExeProductVendorRel", unknownEXEJoinCriteria, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[] { "PRODUCT_VENDOR_ID" }, new String[] { "PRODUCT_VENDOR_ID" }, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] { "VENDOR_ID" }, new String[] { "VENDOR_ID" }, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", isVerifiedJoinCriteria, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[] { "FILE_HASH_ID" }, new String[] { "FILE_HASH_ID" }, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPResourceExecutableList", new String[] { "HASH_EXE_PROD_VENDOR_ID" }, new String[] { "HASH_EXE_PROD_VENDOR_ID" }, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ACPResourceExecutableList", "ManagedComputer", managedStatusJoinCriteria, Join.INNER_JOIN));
				selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME", "ACPProductDetails.PRODUCT_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails.VENDOR_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH", "ACPFileHashDetails.SHA256_HASH"));
				AppCtrlParamUtil.invokeACPReportUsageUpdation(viewName);
				// The grouping is built from the three select columns present at this point,
				// collapsing the many resource rows for one product, vendor and hash into a single
				// row.
				selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
				// The security query is limited either to every supported platform or to just the
				// chosen one.
				Integer[] appctrlSupportedPlatforms;
				if(platformID == -1)
				{
					appctrlSupportedPlatforms = AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS;
				}
				else
				{
					appctrlSupportedPlatforms = new Integer[] {
							platformID
					};
				}
				// The returned query replaces the local reference, and it is this query that the
				// helper below and the parent's setCriteria receive.
				selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, appctrlSupportedPlatforms);
				AppCtrlWebClientUtil.getInstance().setCriteriaForUnknownSearch(selectQuery, viewCtx);
			}
		}
		catch (Exception e)
		{
			AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[] {
					sourceClass, viewName
			}, e);
		}
		// Runs even after an exception, so the parent always gets the query with whatever joins
		// were added before the failure.
		super.setCriteria(selectQuery, viewCtx);
	}
	
	@Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception
	{
		// Parent sorting runs first, and its result decides below whether the request's _SB column
		// is used.
		super.setSortColumn(query, viewCtx);
		 try
		 {
			List<SortColumn> sortCols = query.getSortColumns();
			HttpServletRequest request = viewCtx.getRequest();
			String sortOrder = request.getParameter("_SO");
			String sortColName = request.getParameter("_SB");
			// The request's column is used only when the parent added no sort and both parameters
			// are present; otherwise FILE_NAME ascending is added alongside any sort the parent
			// set.
			if (sortCols.isEmpty() && sortOrder != null && sortColName != null)
			{
				 // Only an exact "A" sorts ascending; any other _SO value, such as "D" or "a",
				 // sorts descending.
				 Boolean isAsc = false;
		         if (sortOrder.equals("A")) {
		             isAsc = true;
		         }
		         Column sortCol = null;
		         if (sortColName.equals("ACPProductDetails.PRODUCT_NAME")) {
		            sortCol = Column.getColumn("ACPProductDetails", "PRODUCT_NAME");
		         }
		         else if(sortColName.equals("ACPVendorDetails.VENDOR_NAME"))
		         {
		        	 sortCol = Column.getColumn("ACPVendorDetails", "VENDOR_NAME");
		         }
		         else if(sortColName.equals("ACPFileHashDetails.SHA256_HASH"))	// No I18N
		         {
		        	 sortCol = Column.getColumn("ACPFileHashDetails", "SHA256_HASH");
		         }
		         // An _SB value naming none of the three select aliases adds no sort column at
		         // all.
		         if (sortCol!=null) {
		        	 query.addSortColumn(new SortColumn(sortCol, isAsc));
		         }
		         
			}
			else
			{
				query.addSortColumn(new SortColumn(Column.getColumn("ACPExecutableDetails", "FILE_NAME"), true));
			}
		 }
		 catch(Exception e)
		 {
			 AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setSortColumn : Exception occurred while setting sort column for view : {1}", new Object[] {
						sourceClass, viewCtx.getUniqueId()
				}, e);
		 }
		
	}
	
}
