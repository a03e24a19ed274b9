/*
 * Records the latest application-control scan status of one resource as a single row in
 * AppCtrlClientScanStatus, inserting the row the first time and updating it afterwards. A lazily
 * created singleton exposes the one method. The method decides which columns to touch from the
 * status value and from whether an agent is installed. Failures are logged and swallowed, so
 * callers get no signal that the write did not happen.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlScanUtil {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlScanUtil.class.getName();

	private AppCtrlScanUtil() {

	}

	/**
	 * Holder idiom: the JVM creates INSTANCE only when getInstance first touches this class, and
	 * class initialisation guarantees it is created once even under concurrent calls.
	 */
	private static class SingletonClass {
		private static final AppCtrlScanUtil INSTANCE = new AppCtrlScanUtil();
	}

	public static AppCtrlScanUtil getInstance() {
		return SingletonClass.INSTANCE;
	}

	public void updateClientScanStatus(final Long resourceID, final int statusId, final String remarks, final String remarksArgs, final int scanDiff, final Long agentScanTime) {
		try {

			Persistence persistence = SyMUtil.getPersistence();
			Criteria criteria = new Criteria(Column.getColumn("AppCtrlClientScanStatus", "RESOURCE_ID"), resourceID, 0);
			DataObject dataObject = persistence.get("AppCtrlClientScanStatus", criteria);
			appCtrlLogger.log(Level.FINE, "resourceID :::: " + resourceID);
			appCtrlLogger.log(Level.FINE, "dataObject :::: " + dataObject);
			Row scanStatusRow = null;
			// An empty result means no row exists yet for this resource; the same check is
			// repeated before the write to choose add over update.
			if (dataObject.isEmpty()) {
				scanStatusRow = new Row("AppCtrlClientScanStatus");
			} else {
				scanStatusRow = dataObject.getRow("AppCtrlClientScanStatus");
			}
			boolean agentInstalled = SoMUtil.getInstance().isAgentInstalled(resourceID);
			// Without an installed agent, the caller's status, remarks and arguments are ignored
			// and fixed values are stored instead; the scan time columns keep their previous
			// values.
			if (!agentInstalled) {
				scanStatusRow.set("RESOURCE_ID",resourceID);
				scanStatusRow.set("SCAN_STATUS_ID",229);
				scanStatusRow.set("REMARKS","dc.common.AGENT_NOT_INSTALLED");
				scanStatusRow.set("REMARKS_ARGS",null);
				appCtrlLogger.log(Level.INFO, "Scan error - Agent not installed | Resource_ID:" + resourceID);
			}else {
				scanStatusRow.set("RESOURCE_ID",resourceID);
				long timestamp = new Date().getTime();
				// Both 226 and 228 stamp LAST_SCAN_TIME with the server clock, but only 228 also
				// records the successful-scan time, diff marker and agent time below; any other
				// status updates just the status and remarks.
				if(statusId == 226 || statusId == 228) {
					scanStatusRow.set("LAST_SCAN_TIME",timestamp);
				}
				if(statusId == 228) {
					appCtrlLogger.log(Level.INFO, "Updated the app ctrl scan status with diff value : " + timestamp);
					scanStatusRow.set("LAST_SUCCESSFUL_SCAN",timestamp);
					// SCAN_DIFF is written only when it is 1, so a later call with 0 leaves an
					// earlier 1 and its time in place on an existing row.
					if( scanDiff == 1 ) {	
						scanStatusRow.set("SCAN_DIFF", new Integer(scanDiff));
						scanStatusRow.set("LAST_SCAN_DIFF_TIME", new Long(timestamp));
					}
					// A null agent time is logged, and the previously stored LAST_SCAN_TIME_AGENT
					// is kept.
					if( agentScanTime != null) {
						scanStatusRow.set("LAST_SCAN_TIME_AGENT", agentScanTime);
					} else {
						appCtrlLogger.log(Level.INFO, "Scan error - LAST_SCAN_TIME_AGENT is empty | Resource_ID:" + resourceID);
					}
				}
				scanStatusRow.set("SCAN_STATUS_ID",statusId);
				scanStatusRow.set("REMARKS",remarks);
				scanStatusRow.set("REMARKS_ARGS",remarksArgs);
			}
			appCtrlLogger.log(Level.FINE, "scanStatusRow :::: " + scanStatusRow);
			if (dataObject.isEmpty()) {
				dataObject = persistence.constructDataObject();
				dataObject.addRow(scanStatusRow);
				persistence.add(dataObject);
			} else {
				dataObject.updateRow(scanStatusRow);
				persistence.update(dataObject);
			}
		} catch (final Exception ex) {
			appCtrlLogger.log(Level.WARNING, "Caught exception while updating APPCTRLCLIENTSCANSTATUS for the resource " + resourceID + " with status constant " + statusId, ex);
		}
	}
}
