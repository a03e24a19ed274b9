/*
 * Hides the Action and CHECKBOX columns when isExport is "true", and hides Action from users
 * without the AppCtrl_Admin role; all other columns render.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;

import javax.servlet.http.HttpServletRequest;

public class ACPRequestTransformer extends NewViewRolecheckerTransformer {

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        HttpServletRequest request = tableContext.getRequest();
        String columnAlias = tableContext.getPropertyName();
        String isExport = request.getParameter("isExport");

        // The export check comes first, so CHECKBOX is hidden on export regardless of role, while
        // the role check below applies to Action alone.
        if (!((columnAlias.equals("Action") || columnAlias.equals("CHECKBOX")) && isExport != null && isExport.equalsIgnoreCase("true"))) {
            if (!(columnAlias.equals("Action") && !request.isUserInRole("AppCtrl_Admin"))) {
                return true;
            }
        }
        return false;
    }
}
