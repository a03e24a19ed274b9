/*
 * Puts readable placeholders in place of blank values in the elevated-applications view after the
 * role-checking parent has rendered each cell. renderCell overwrites the VALUE entry only when the
 * raw value is missing, so values that are present keep the parent's rendering. Any exception is
 * logged through AppCtrlLogUtil instead of being thrown.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ElevatedAppsTransformer extends NewViewRolecheckerTransformer {

    private Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = ElevatedAppsTransformer.class.getName();
    @Override
    public void renderCell(TransformerContext tableContext) {
        /***
         * Empty or unknown-acp values of the file columns are shown as --.
         * Empty user or computer names are shown as UNKNOWN.
         */
        String columnAlias = null;
        try {
            super.renderCell(tableContext);
            columnAlias = tableContext.getPropertyName();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object presentValue = tableContext.getPropertyValue();
            if (columnAlias.equals("ACPFileHashDetails.SHA256_HASH") || columnAlias.equals("ACPResourceExecutableList.FILE_PATH") || columnAlias.equals("ACPExecutableDetails.FILE_NAME") || columnAlias.equals("ElevatedApplications.ELEVATED_REASON")) {
                // The null test comes first so toString is never called on null; the unknown-acp
                // test uses equals, so it matches only a String value with exactly that text.
                if (presentValue == null || presentValue.equals("unknown-acp") || presentValue.toString().isEmpty()) {
                    columnProperties.put("VALUE", "--");
                }
            } else if ((columnAlias.equals("USER_NAME") || columnAlias.equals("COMPUTER_NAME"))) {
                // Blankness is tested with isEmpty, so a name made only of spaces is still shown
                // as it is.
                if (presentValue == null || presentValue.toString().isEmpty()) {
                    columnProperties.put("VALUE", I18N.getMsg("dc.common.UNKNOWN"));
                }
            }
        } catch (Exception ex) {
            // columnAlias is declared before the try so the log can name the column; it is still
            // null if the parent's renderCell threw first.
            AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : renderCell : Exception occurred while rendering cell for column : {1}", new Object[]{sourceClass, columnAlias}, ex);
        }
    }
}
