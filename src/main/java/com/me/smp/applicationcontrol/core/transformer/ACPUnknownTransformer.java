/*
 * Shows "--" in place of the value "unknown-acp" in any column using this transformer, after the
 * parent has rendered the cell. Column visibility is left to the parent.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ACPUnknownTransformer extends NewViewRolecheckerTransformer {

	
private Logger logger = Logger.getLogger("WebClientLogger");
private static String sourceClass = ACPUnknownTransformer.class.getName();


@Override
public void renderCell(TransformerContext tableContext) {
    String columnAlias = null;
    try {
        // Parent rendering runs first so the VALUE override wins; any exception is caught and
        // logged with the column alias, so it never reaches the caller.
        super.renderCell(tableContext);
        columnAlias = tableContext.getPropertyName();
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Object presentValue = tableContext.getPropertyValue();
        if (presentValue != null ) {
            if(presentValue.equals("unknown-acp"))
            {
                columnProperties.put("VALUE", "--");
            }
        }
    } catch (Exception ex) {
        AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : renderCell : Exception occurred while rendering cell for column : {1}", new Object[]{sourceClass, columnAlias}, ex);
    }
}

}
