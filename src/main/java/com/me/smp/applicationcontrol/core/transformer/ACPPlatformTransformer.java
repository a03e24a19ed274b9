/*
 * Controls and formats platform-dependent columns of Application Control views. Team ID, bundle ID
 * and hash-type columns are hidden when the platformID request parameter is 1, and every other
 * column stays visible. When rendering, the parent's output is overridden: the value "unknown-acp"
 * shows as "--", and hash-type codes 1 and 2 show as SHA-256 and CD HASH. Rendering exceptions are
 * logged with the column alias.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ACPPlatformTransformer extends NewViewRolecheckerTransformer {
    
    private Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = ACPPlatformTransformer.class.getName();
    
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request = viewContext.getRequest();
        String platformId = request.getParameter("platformID");
        String columnAlias = tableContext.getPropertyName();
        if (!(columnAlias.contains("TEAM_ID") || columnAlias.contains("BUNDLE_ID") || columnAlias.contains("HASH_TYPE")
                || columnAlias.contains("ACPVendorDetails.TEAM_ID") || columnAlias.contains("ACPProductDetails.BUNDLE_ID") || columnAlias.contains("ACPFileHashDetails.HASH_TYPE"))
                || platformId == null 
                || (Integer.parseInt(platformId) != 1)) {
            return true;
        }
        return false;
    }
    @Override
    public void renderCell(TransformerContext tableContext) {
        String columnAlias = null;
        try {
            super.renderCell(tableContext);
            columnAlias = tableContext.getPropertyName();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object presentValue = tableContext.getPropertyValue();
            if (presentValue != null ) {
                if(presentValue.equals("unknown-acp")) {
                    columnProperties.put("VALUE", "--");
                }
            }
            // Only Integer codes match; other hash-type values keep the text rendered by the
            // parent.
            if ((columnAlias.equals("ACPFileHashDetails.HASH_TYPE") || columnAlias.equals("HASH_TYPE")) && presentValue != null && (presentValue.equals(1) || presentValue.equals(2))) {
				columnProperties.put("VALUE", presentValue.equals(1) ? "SHA-256" : "CD HASH");
			}
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : renderCell : Exception occurred while rendering cell for column : {1}", new Object[]{sourceClass, columnAlias}, ex);
        }
    }
}
