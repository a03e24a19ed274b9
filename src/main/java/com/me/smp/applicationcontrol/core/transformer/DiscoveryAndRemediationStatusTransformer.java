/*
 * Replaces the numeric scan status of admin-user-to-computer mappings with a localized label after
 * the parent renders the cell. renderCell handles only the status column and passes the value to
 * setStatus, which writes the VALUE entry of the rendered attributes. Other columns keep the
 * parent's rendering, and exceptions are logged, not rethrown.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiscoveryAndRemediationStatusTransformer extends NewViewRolecheckerTransformer {
    private Logger logger = Logger.getLogger("AppCtrlLogger");

    @Override
    public void renderCell(TransformerContext tableContext) {
        String columnAlias = null;
        try {
            super.renderCell(tableContext);
            columnAlias = tableContext.getPropertyName();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object presentValue = tableContext.getPropertyValue();
            // A null alias makes the string switch throw, and the catch only logs it.
            switch(columnAlias){
                case "ACPAdminUserComputerMappingRel.STATUS" :
                    // A value that is not an Integer throws ClassCastException here; the catch
                    // logs it and the cell keeps the parent's value.
                    Integer value = (Integer) presentValue;
                    setStatus(value,columnProperties);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "AppCtrlCGResourceTransformer : renderCell : Exception occured while rendering cell : " + columnAlias + " :\n", e);
        }
    }

    // 0 = not configured, 1 = in progress, 2 = completed, 3 = failed
    private void setStatus(Integer value, HashMap columnProperties){
        // Null is handled like 0, so both show the not-configured label; a code outside 0 to 3,
        // such as 5, leaves VALUE as the parent rendered it.
        if (value != null && !value.equals(0)) {
            if (value.equals(1)) {
                columnProperties.put("VALUE", I18N.getMsg("smp.appctrl.scanstatus.inprogress"));
            } else if (value.equals(2)) {
                columnProperties.put("VALUE", I18N.getMsg("dc.common.COMPLETED"));
            } else if (value.equals(3)) {
                columnProperties.put("VALUE", I18N.getMsg("smp.appctrl.scanstatus.failed"));
            }
        } else {
            columnProperties.put("VALUE", I18N.getMsg("dc.admin.common.text_not_configured"));
        }
    }
}
