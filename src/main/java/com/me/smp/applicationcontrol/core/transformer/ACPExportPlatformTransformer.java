/*
 * Formats platform columns in table views. After the parent transformer renders a cell,
 * platform-ID columns holding 1 or 2 show the localized Windows or Mac label instead. Column
 * visibility depends on the isExport request parameter, and rendering failures are logged instead
 * of propagated.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ACPExportPlatformTransformer extends NewViewRolecheckerTransformer {

	private Logger logger = Logger.getLogger("WebClientLogger");
	/**
	 * Class name passed as the {0} argument of the warning log message.
	 */
	private static String sourceClass = ACPExportPlatformTransformer.class.getName();

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		ViewContext viewContext = tableContext.getViewContext();
		HttpServletRequest request = viewContext.getRequest();
		String isExport = request.getParameter("isExport");
		if (isExport != null && isExport.equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}

	@Override
	public void renderCell(TransformerContext tableContext) {
		String columnAlias = null;
		try {
			// The parent renders first so the VALUE attribute put below overrides its output; an
			// exception is caught and logged, leaving whatever was rendered so far.
			super.renderCell(tableContext);
			columnAlias = tableContext.getPropertyName();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object presentValue = tableContext.getPropertyValue();

			// equals(1) and equals(2) match only Integer values, so a Long platform ID keeps the
			// parent's rendering; 1 maps to Windows and 2 to Mac.
			if ((columnAlias.equals("ApplicationGroupDetails.PLATFORM_ID") || columnAlias.equals("PLATFORM_ID") || columnAlias.equals("OS_PLATFORM")
					|| columnAlias.equals("Computer.OS_PLATFORM")) && presentValue != null && (presentValue.equals(2) || (presentValue.equals(1)))) {
				columnProperties.put("VALUE", presentValue.equals(1) ? I18N.getMsg("dc.common.WINDOWS", new Object[0]) : I18N.getMsg("dc.common.MAC", new Object[0]));
			}
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : renderCell : Exception occurred while rendering cell for column : {1}",
					new Object[] { sourceClass, columnAlias }, ex);
		}
	}
}
