/*
 * Adds the joins for a view of store apps, linking each StoreAppRepo row through
 * ResourceStoreAppList to the managed computers that have it. It then restricts the query through
 * the security managed-computer query for APPCTRL_SUPPORTED_PLATFORM. Every view name gets the
 * same joins, and the report usage update runs last, so a failure in any join step skips it.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StoreAppRetrieverAction extends DCViewRetrieverAction
{
	private static Logger logger = Logger.getLogger("WebClientLogger");
	private static String sourceClass = StoreAppRetrieverAction.class.getName();
	
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
	{
		String viewName = viewCtx.getUniqueId();
		try
		{
			selectQuery.addJoin(new Join("StoreAppRepo", "ResourceStoreAppList", new String[] { "STOREAPP_ID" }, new String[] { "STOREAPP_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ResourceStoreAppList", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			// The returned query replaces the local reference, and that query is what the parent's
			// setCriteria receives.
			selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
			AppCtrlParamUtil.invokeACPReportUsageUpdation(viewName);
		}
		catch (Exception ex)
		{
			AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : setCriteria : Exception occurred while setting criteria for view : {1}", new Object[]
			{
					sourceClass, viewName
			}, ex);
		}
		// Reached after a logged exception too, so the parent always runs.
		super.setCriteria(selectQuery, viewCtx);
	}
}
