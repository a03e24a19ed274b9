/*
 * Replaces the value of EVENT_TIME columns with the string returned by Utils.getEventTime for the
 * row's event time, after the parent has rendered the cell. Column visibility is inherited
 * unchanged from the parent.
 */
package com.me.smp.applicationcontrol.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlEventTimeTransformer extends NewViewRolecheckerTransformer {

	private Logger logger = Logger.getLogger("WebClientLogger");
	private static String sourceClass = AppCtrlEventTimeTransformer.class.getName();

	@Override
	public void renderCell(TransformerContext tableContext) {
		String columnAlias = null;
		try {
			super.renderCell(tableContext);
			columnAlias = tableContext.getPropertyName();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object presentValue = tableContext.getPropertyValue();

			if (columnAlias.equals("EVENT_TIME") || columnAlias.equals("ACPAppCtrlEventReport.EVENT_TIME")) {
				// The cell value must be a Long or null for the cast; any other type throws
				// ClassCastException, which the catch logs while the parent's rendering stays in
				// place.
				String value = Utils.getEventTime((Long) presentValue);
				columnProperties.put("VALUE", value);
			}
		} catch (Exception e) {
			AppCtrlLogUtil.getInstance().addLog(logger, Level.WARNING, "{0} : renderCell : Exception occurred while rendering cell for column : {1}",
					new Object[] { sourceClass, columnAlias }, e);
		}
	}

}
