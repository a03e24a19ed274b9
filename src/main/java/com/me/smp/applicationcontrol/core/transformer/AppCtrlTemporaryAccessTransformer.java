/*
 * Rewrites the displayed value of cells in temporary-access tables after the role-checking parent
 * has rendered them, and hides two admin-only columns from users without the AppCtrl_Admin role.
 * renderCell lets the parent fill the rendered-attribute map first, then overwrites its VALUE
 * entry for the column aliases it knows, turning stored codes into localized labels. Columns it
 * does not know keep the parent's value. checkIfColumnRendererable is a separate check that
 * decides whether a column appears at all.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.smp.applicationcontrol.core.util.AppCtrlTemporaryAccessUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlTemporaryAccessTransformer extends NewViewRolecheckerTransformer {
    /**
     * Shared by every instance and passed to SyMLogger so log entries name this class.
     */
    static String sourceClass = AppCtrlTemporaryAccessTransformer.class.getName();
    static Logger logger = Logger.getLogger("WebClientLogger");
    @Override
    public void renderCell(TransformerContext tableContext) {
        String sourceMethod = "renderCell";
        ViewContext viewCtx = tableContext.getViewContext();
        String viewName = viewCtx.getUniqueId();
        String displayColumn = tableContext.getDisplayName();
        String columnAlias = tableContext.getPropertyName(); //returns proper alias for the column
        SyMLogger.info(logger, sourceClass, sourceMethod, "Entered into StatusTransformer.renderCell() for the viewName: " + viewName + "and displayColumn: " + displayColumn);
        try {
            // The parent renders first so the rendered-attribute map is filled; the branches below
            // only replace its VALUE entry.
            super.renderCell(tableContext);
            // A null property value makes toString throw here, and the catch below then shows --.
            String typeID = tableContext.getPropertyValue().toString();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            if (typeID == null) {
                columnProperties.put("VALUE", "--");
            } else if (columnAlias.equalsIgnoreCase("TemporaryAccess.DURATION_TYPE")) {
                // AppCtrlTemporaryAccessUtil turns the stored number into a display label; a
                // non-numeric value fails parseInt and ends in the catch.
                columnProperties.put("VALUE", AppCtrlTemporaryAccessUtil.getInstance().getTADurationType(Integer.parseInt(typeID)));
            } else if (columnAlias.equalsIgnoreCase("UR.NAME")) {
                // The built-in group name is shown as All users; any other user or group name
                // passes through unchanged.
                columnProperties.put("VALUE", typeID.equalsIgnoreCase("All Users Group") ? "All users" : typeID);
            }else if(columnAlias.equalsIgnoreCase("Policy.STATUS")){
                // Only codes 3, 6 and 7 are translated; any other status keeps the parent's
                // rendered value.
                if(typeID.equalsIgnoreCase("3")){
                    columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.in_progress"));

                }
                else if(typeID.equalsIgnoreCase("6")){
                    columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.succeeded"));
                }

                else if(typeID.equalsIgnoreCase("7")){
                    columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.failed"));
                }
            }
            else if(columnAlias.equalsIgnoreCase("ApplicationAccessDetails.IS_ALLOW_ALL_APPS")){
                // 0 maps to Disabled and 1 to Enabled, and other values keep the parent's
                // rendering; the self-elevation column below uses the same mapping.
                if(typeID.equalsIgnoreCase("0")){
                    columnProperties.put("VALUE", I18N.getMsg("dc.common.Disabled"));
                }
                else if (typeID.equalsIgnoreCase("1")){
                    columnProperties.put("VALUE", I18N.getMsg("dc.common.Enabled"));
                }
            }

            else if(columnAlias.equalsIgnoreCase("ApplicationAccessDetails.IS_SELF_ELEVATION")){
                if(typeID.equalsIgnoreCase("0")){
                    columnProperties.put("VALUE", I18N.getMsg("dc.common.Disabled"));
                }
                else if (typeID.equalsIgnoreCase("1")){
                    columnProperties.put("VALUE", I18N.getMsg("dc.common.Enabled"));
                }
            }
        } catch (Exception ex) {
            // Any exception, including one thrown by the parent's renderCell, is logged and the
            // cell falls back to --.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while rendering cell value for device control policy view: " + viewName, ex);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext)
            throws Exception {
        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request=viewContext.getRequest();
        String columnalias = tableContext.getPropertyName();
        // The checkbox and STATUS_ACTION columns are hidden from users without AppCtrl_Admin;
        // every other column, and these two for admins, goes to the parent's own check.
        if((columnalias.equals("checkbox") || columnalias.equals("STATUS_ACTION")) && !request.isUserInRole("AppCtrl_Admin")){
            return false;
        }
        else{
            return super.checkIfColumnRendererable(tableContext);
        }
    }
}
