/*
 * Controls and labels columns of the custom-group views used by Application Control. During export
 * the Action, COMPLETEDPERCENT and FLEX columns are hidden. Action is also shown only to users who
 * hold both AppCtrl_Admin and AppCtrl_Write. Rendering branches on the view's unique ID. In
 * AppCtrlManagedCGs it labels group type, group category and flexibility mode and totals request
 * counts, and in AppCtrlCGComputerSummary it labels numeric status codes. Unmatched cells keep the
 * parent's rendering, and exceptions are logged with the column alias.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlCGResourceTransformer extends NewViewRolecheckerTransformer {

	private Logger logger = Logger.getLogger("WebClientLogger");
	private static String sourceClass = AppCtrlCGResourceTransformer.class.getName();

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		String columnAlias = tableContext.getPropertyName();
		String isExport = request.getParameter("isExport");
		if ((columnAlias.equals("Action") || columnAlias.equals("COMPLETEDPERCENT") || columnAlias.equals("FLEX")) && isExport != null && isExport.equalsIgnoreCase("true")) {
			return false;
		}
		// Because of ||, lacking either role hides Action; for example, an AppCtrl_Admin user
		// without AppCtrl_Write does not see it.
		if (columnAlias.equals("Action") && (!request.isUserInRole("AppCtrl_Admin") || !request.isUserInRole("AppCtrl_Write"))) {
			return false;
		}
		return true;
	}

	@Override
	public void renderCell(TransformerContext tableContext) {
		String columnAlias = null;

		try {
			// The parent renders first so every VALUE put below is applied on top of its output.
			super.renderCell(tableContext);
			columnAlias = tableContext.getPropertyName();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object presentValue = tableContext.getPropertyValue();

			ViewContext viewCtx = tableContext.getViewContext();
			String viewName = viewCtx.getUniqueId();

			if (viewName.equals("AppCtrlManagedCGs")) {
				if (columnAlias.equals("CustomGroup.GROUP_TYPE")) {
					if (presentValue != null && presentValue.equals(1)) {
						// Group-type labels are fixed English strings, unlike the localized
						// category labels below.
						columnProperties.put("VALUE", "Computer");
					}
					else if (presentValue != null && presentValue.equals(2)) {
						columnProperties.put("VALUE", "User");
					}
				}
				else if (columnAlias.equals("CustomGroup.GROUP_CATEGORY")) {
					if (presentValue != null && presentValue.equals(1)) {
						columnProperties.put("VALUE", I18N.getMsg("dc.admin.cg.group_static", new Object[0]));
					}
					else if (presentValue != null && presentValue.equals(5)) {
						columnProperties.put("VALUE", I18N.getMsg("dc.admin.cg.group_unique", new Object[0]));
					}
					else if (presentValue != null && presentValue.equals(2)) {
						columnProperties.put("VALUE", I18N.getMsg("dc.admin.cg.group_dynamic", new Object[0]));
					}
					else {
						// Unmatched categories, including null, are written back as the raw value.
						columnProperties.put("VALUE", presentValue);
					}
				}
				else {
					if (columnAlias.equals("FLEX")) {
						// The mode comes from the row's associated FLEX value, not the cell's own
						// value. Null or an unmatched value shows the unmonitored label, and
						// because matching uses equals, the type must agree with the
						// AppCtrlConstants values.
						presentValue = tableContext.getAssociatedPropertyValue("FLEX");
						Object alterValue = I18N.getMsg("smp.appctrl.deployment.unmonitored", new Object[0]);
						if (presentValue != null && presentValue.equals(AppCtrlConstants.LOW_FLEXIBILITY)) {
							alterValue = I18N.getMsg("smp.appctrl.apppolicy.strict_mode", new Object[0]);
						}
						else if (presentValue != null && presentValue.equals(AppCtrlConstants.MEDIUM_FLEXIBILITY)) {
							alterValue = I18N.getMsg("smp.appctrl.apppolicy.medium_flexibility", new Object[0]);
						}
						else if (presentValue != null && presentValue.equals(AppCtrlConstants.HIGH_FLEXIBILITY)) {
							alterValue = I18N.getMsg("smp.appctrl.apppolicy.audit_mode", new Object[0]);
						}
						columnProperties.put("VALUE", alterValue);
					}
					else if (columnAlias.equals("REQUESTCOUNT")) {
						// Each missing count counts as 0 and the four are summed; for example, 2
						// products, 1 executable, 0 hashes and 3 store apps shows 6. A non-Integer
						// count makes the cast throw, which the catch logs.
						Integer requestedProductsCount = (tableContext.getAssociatedPropertyValue("REQUESTEDPRODUCTSCOUNT") != null)
								? (Integer) tableContext.getAssociatedPropertyValue("REQUESTEDPRODUCTSCOUNT") : 0;
						Integer requestedExecutablesCount = (tableContext.getAssociatedPropertyValue("REQUESTEDEXECUTABLESCOUNT") != null)
								? (Integer) tableContext.getAssociatedPropertyValue("REQUESTEDEXECUTABLESCOUNT") : 0;
						Integer requestedFileHashCount = (tableContext.getAssociatedPropertyValue("REQUESTEDFILEHASHCOUNT") != null)
								? (Integer) tableContext.getAssociatedPropertyValue("REQUESTEDFILEHASHCOUNT") : 0;
						Integer requestedStoreAppsCount = (tableContext.getAssociatedPropertyValue("REQUESTEDSTOREAPPSCOUNT") != null)
								? (Integer) tableContext.getAssociatedPropertyValue("REQUESTEDSTOREAPPSCOUNT") : 0;
						columnProperties.put("VALUE", requestedProductsCount + requestedExecutablesCount + requestedFileHashCount + requestedStoreAppsCount);
					}
				}
			}
			else if (viewName.equals("AppCtrlCGComputerSummary")) {
				if (columnAlias.equals("STATUS")) {
					// The status is parsed from its text, so Integer or Long codes both work, and
					// a non-numeric value throws and is logged. Codes other than 3, 6 and 7 keep
					// the parent's value.
					int status = (presentValue != null) ? Integer.parseInt(presentValue.toString()) : 0;
					if (presentValue != null && status == 3) {
						columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.in_progress", new Object[0]));
					}
					else if (presentValue != null && status == 6) {
						columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.succeeded", new Object[0]));
					}
					else if (presentValue != null && status == 7) {
						columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.failed", new Object[0]));
					}
				}
			}
		} catch (Exception e) {
			AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : renderCell : Exception occurred while rendering cell for column : {1}",
					new Object[] { sourceClass, columnAlias }, e);
		}
	}
}
