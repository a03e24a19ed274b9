/*
 * Controls and labels columns of application-group views. The Action column is hidden during
 * export and from users holding neither AppCtrl_Admin nor AppCtrl_Write. After the parent renders
 * a cell, numeric group-type codes become localized whitelist, blacklist or privilege labels in
 * every view. In the ACPPolicySummary view, group-name cells get a JSON payload with a redirect
 * link, and deployed-status cells get a status text derived from the row's computer and completed
 * counts. Exceptions are logged to AppCtrlLogger with the column alias.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AppCtrlAppGroupTransformer extends NewViewRolecheckerTransformer {

	private Logger logger = Logger.getLogger("AppCtrlLogger");

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		ViewContext viewContext = tableContext.getViewContext();
		HttpServletRequest request = viewContext.getRequest();
		String columnAlias = tableContext.getPropertyName();
		String isExport = request.getParameter("isExport");
		if (columnAlias.equals("Action") && isExport != null && isExport.equalsIgnoreCase("true")) {
			return false;
		}

		// Either role is enough to see Action.
		if (columnAlias.equals("Action") && !request.isUserInRole("AppCtrl_Admin") && !request.isUserInRole("AppCtrl_Write")) {
			return false;
		}
		return true;
	}

	@Override
	public void renderCell(TransformerContext tableContext) {
		String columnAlias = null;
		try {
			super.renderCell(tableContext);
			ViewContext viewCtx = tableContext.getViewContext();
			String viewName = viewCtx.getUniqueId();
			columnAlias = tableContext.getPropertyName();

			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object presentValue = tableContext.getPropertyValue();

			// Codes 2 to 5 share the privilege label; any other code, or a non-Integer value,
			// keeps the parent's rendering.
			if (columnAlias.equals("ApplicationGroupDetails.GROUP_TYPE")) {
				if (presentValue != null && presentValue.equals(0)) {
					columnProperties.put("VALUE", I18N.getMsg("smp.appctrl.appgroup.whitelist", new Object[0]));
				}
				else if (presentValue != null && presentValue.equals(1)) {
					columnProperties.put("VALUE", I18N.getMsg("smp.appctrl.appgroup.blacklist", new Object[0]));
				}
				else if (presentValue != null && (presentValue.equals(2) || presentValue.equals(3) || presentValue.equals(4) || presentValue.equals(5))) {
					columnProperties.put("VALUE", I18N.getMsg("smp.appctrl.appgroup.privilege", new Object[0]));
				}
			}
			if (viewName.equals("ACPPolicySummary")) {
				if (columnAlias.equals("ApplicationGroupDetails.GROUP_NAME")) {
					// A null name or a non-numeric associated type throws here, before VALUE is
					// set, so the catch logs it and the cell stays as the parent rendered it.
					String appGroupName = tableContext.getPropertyValue().toString();
					Long appGroupType = Long.parseLong(tableContext.getAssociatedPropertyValue("ApplicationGroupDetails.GROUP_TYPE").toString());
					columnProperties.put("VALUE", appGroupName);
					JSONObject payload = new JSONObject();
					payload.put("deploymentName", appGroupName);
					// Group types other than whitelist (0) and blacklist (1) link to the privilege summary
					if (appGroupType.longValue() != 0L && appGroupType.longValue() != 1L) {
						payload.put("redirectLink", "/webclient#/uems/appcontrol/privilege/summary");
					}
					else {
						// The ID must be a Long or the cast throws; it is URL-encoded before being
						// appended to the summary path.
						Long appGroupID = (Long) tableContext.getAssociatedPropertyValue("ApplicationGroupDetails.APP_GROUP_ID");
						payload.put("redirectLink", "/webclient#/uems/appcontrol/manage/appgroup/summary/" + IAMEncoder.encodeURL(String.valueOf(appGroupID)));
					}
					columnProperties.put("PAYLOAD", payload);
				}
				if (columnAlias.equalsIgnoreCase("DEPLOYED_STATUS")) {
					// Missing counts default to 0. The equality test below uses intValue because
					// == on two Integer objects compares references, while > unboxes.
					Integer computerCount = (tableContext.getAssociatedPropertyValue("COMPUTERCOUNT") != null) ? ((Integer) tableContext.getAssociatedPropertyValue("COMPUTERCOUNT"))
							: 0;
					Integer completedCount = (tableContext.getAssociatedPropertyValue("COMPLETEDCOUNT") != null) ? ((Integer) tableContext.getAssociatedPropertyValue("COMPLETEDCOUNT"))
							: 0;
					// Example: 5 computers and 5 completed gives success, 5 and 3 gives in
					// progress, and 0 completed gives waiting for agent. More completed than
					// computers keeps the parent's value.
					if (completedCount != 0) {
						if (computerCount.intValue() == completedCount.intValue()) {
							columnProperties.put("VALUE", I18N.getMsg("smp.appctrl.policystatus.success", new Object[0]));
						}
						else if (computerCount > completedCount) {
							columnProperties.put("VALUE", I18N.getMsg("smp.appctrl.scanstatus.inprogress", new Object[0]));
						}
					}
					else {
						columnProperties.put("VALUE", I18N.getMsg("smp.appctrl.policystatus.waitingforagent", new Object[0]));
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "AppCtrlAppGroupTransformer : renderCell : Exception occured while rendering cell : " + columnAlias + " : \n" + ex);
		}
	}
}
