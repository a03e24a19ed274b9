/*
 * Stores and reads the BlockedMessageSettings row of a settings template, which holds an enabled
 * flag and the blocked message text. addUpdateMessageSettingData reads the current row through
 * getMessageSettingDO, copies "templateID", "isEnabled" and "blockMsgContent" from the map into a
 * new or existing row, and persists the data object. It returns the template ID, and any failure
 * is logged and gives -1. getInstance creates the instance on its first call and reuses it
 * afterwards.
 */
package com.me.smp.applicationcontrol.core.policysettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageSettingsImpl {
	/**
	 * Cached instance; null until getInstance first runs.
	 */
	private static MessageSettingsImpl blockedmessagesettings;
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = MessageSettingsImpl.class.getName();
	
	public static MessageSettingsImpl getInstance() {
        if (blockedmessagesettings == null) {
        	blockedmessagesettings = new MessageSettingsImpl();
        }
        return blockedmessagesettings;
    }
	public Long addUpdateMessageSettingData(HashMap<String, Object> msgSettingsProperties) {
        String sourceMethod = "addUpdateAppCtrlPolicySettingsData";
        Long templateID = -1L;
        try {
            DataObject dataObject = getMessageSettingDO((Long)msgSettingsProperties.get("templateID"));
            // Empty means no row matched: either no template ID was given, or no settings row
            // exists yet for this template.
            if (dataObject.isEmpty()) {
                Row messageSettingRow = new Row("BlockedMessageSettings");
                messageSettingRow.set("TEMPLATE_ID", msgSettingsProperties.get("templateID"));
                // All three columns are written even when a key is absent. Map.get then yields
                // null, and that null goes into the row.
                messageSettingRow.set("IS_ENABLED", msgSettingsProperties.get("isEnabled"));
                messageSettingRow.set("BLOCKED_MESSAGE_CONTENT", msgSettingsProperties.get("blockMsgContent"));
                dataObject.addRow(messageSettingRow);
            } else {
                // Only the first matching row is updated.
                Row messageSettingRow = dataObject.getFirstRow("BlockedMessageSettings");
                messageSettingRow.set("TEMPLATE_ID", msgSettingsProperties.get("templateID"));
                messageSettingRow.set("IS_ENABLED", msgSettingsProperties.get("isEnabled"));
                messageSettingRow.set("BLOCKED_MESSAGE_CONTENT", msgSettingsProperties.get("blockMsgContent"));
                dataObject.updateRow(messageSettingRow);
            }
            SyMUtil.getPersistence().update(dataObject);
            // The returned ID is read from the row after the write rather than taken from the map.
            templateID = (Long) dataObject.getRow("BlockedMessageSettings").get("TEMPLATE_ID");
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceMethod+":: Exception while adding or Updating PolicySettings Template : ", e);
        }

        return templateID;
    }
	
	public DataObject getMessageSettingDO(Long templateID) {
		String sourceMethod = "getMessageSettingDO";
		DataObject msgSettingDO = null;
		try {
			// An empty data object is built first, so a null or -1 ID returns it without any
			// query. If the later query throws a DataAccessException, this empty object is
			// returned, whereas getCommonSettingsDO returns null in that case.
			msgSettingDO = SyMUtil.getPersistence().constructDataObject();
			final boolean isTemplate = (templateID != null) && (templateID != -1);
			if (isTemplate) {
				// Settings are read from BlockedMessageSettings itself, so a template that no policy
				// references still returns its settings row.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BlockedMessageSettings"));
				Criteria criteria = new Criteria(Column.getColumn("BlockedMessageSettings", "TEMPLATE_ID"), templateID, 0);
				selectQuery.setCriteria(criteria);
				// Selects every column of BlockedMessageSettings, so the returned row carries all
				// stored fields, not just TEMPLATE_ID.
				selectQuery.addSelectColumn(new Column("BlockedMessageSettings", "*"));
	            msgSettingDO = SyMUtil.getPersistence().get(selectQuery);
			}
		} catch (DataAccessException ex) {
			appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "Exception while getting Message Setting Details");
		}
		return msgSettingDO;

	}

}
