/*
 * Hides the Action and CHECKBOX columns in export requests and hides Action from users without the
 * AppCtrl_Admin role; every other column is renderable.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlGreyListTransformer extends NewViewRolecheckerTransformer {

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		HttpServletRequest request = tableContext.getRequest();
		String columnAlias = tableContext.getPropertyName();
		String isExport = request.getParameter("isExport");

		// Example: a non-admin user outside export still sees CHECKBOX but not Action.
		if (((columnAlias.equals("Action") || columnAlias.equals("CHECKBOX")) && isExport != null && isExport.equalsIgnoreCase("true"))
				|| (columnAlias.equals("Action") && !request.isUserInRole("AppCtrl_Admin"))) {
			return false;
		}
		return true;
	}
}
