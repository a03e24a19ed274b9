/*
 * Turns the stored verification status of software vendors into a localized certified or
 * uncertified label after the role-checking parent renders the cell. Columns are matched by
 * substring, and values are compared with the two vendor constants from AppCtrlConstants. Any
 * other column or value keeps the parent's rendering.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VendorStatusTransformer extends NewViewRolecheckerTransformer {
    private Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = VendorStatusTransformer.class.getName();
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            columnAlias = tableContext.getPropertyName();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object presentValue = tableContext.getPropertyValue();
            // contains rather than equals lets a table-qualified alias that includes IS_VERIFIED
            // or VERIFICATION_STATUS match as well.
            if(columnAlias.contains("IS_VERIFIED") || columnAlias.contains("VERIFICATION_STATUS")){
                // A null value, or one equal to neither constant, skips both branches and keeps
                // the parent's rendering.
                if(presentValue!=null && presentValue.equals(AppCtrlConstants.UNCERTIFIED_VENDOR)){
                    columnProperties.put("VALUE", I18N.getMsg("smp.appctrl.vendor.uncertified"));
                }
               else if(presentValue!=null && presentValue.equals(AppCtrlConstants.CERTIFIED_VENDOR)){
                    columnProperties.put("VALUE", I18N.getMsg("smp.appctrl.vendor.certified"));
                }
            }

        } catch (Exception e) {
            // Errors are logged with the class and column name and not rethrown, so the cell keeps
            // whatever was rendered before the failure.
            AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : renderCell : Exception occurred while rendering cell for column : {1}", new Object[]{sourceClass, columnAlias}, e);
        }
    }

}
