/*
 * Saves and reads the CommonPolicySettings row for a policy settings template through the SyM
 * persistence layer. addUpdateCommonSettingData loads any existing row with getCommonSettingsDO,
 * then inserts or updates it from a map keyed "templateID" and "isAppRequestable". It writes the
 * data object back and returns the stored template ID. Errors are logged instead of thrown, so
 * callers see -1 or null.
 */
package com.me.smp.applicationcontrol.core.policysettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonSettingImpl {


    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private String sourceClass = CommonSettingImpl.class.getName();

    private CommonSettingImpl() {
    }

    private static class SingletonClass {
        private static final CommonSettingImpl INSTANCE = new CommonSettingImpl();
    }

    public static CommonSettingImpl getInstance() {
        return CommonSettingImpl.SingletonClass.INSTANCE;
    }
    /**
     * Any exception is logged and -1 is returned, including a ClassCastException when "templateID"
     * is not a Long.
     */
    public Long addUpdateCommonSettingData(HashMap<String, Object> commonSettingsMap) {
        String sourceMethod = "addUpdateCommonSettingData";
        Long templateID = -1L;
        try {
            DataObject dataObject = getCommonSettingsDO((Long) commonSettingsMap.get("templateID"));
            // -1 means "not supplied", and IS_APP_REQUESTABLE is written only otherwise. The entry
            // is parsed from its string form, so both Integer 1 and "1" give 1. A non-numeric
            // string throws and the method returns -1.
            Integer isAppRequestable = -1;
            if(commonSettingsMap.containsKey("isAppRequestable")){
                isAppRequestable = Integer.valueOf(commonSettingsMap.get("isAppRequestable").toString());
            }
            // The object is empty when no ID was given or no row exists yet. A new row is then
            // built, with TEMPLATE_ID copied straight from the map.
            if (dataObject.isEmpty()) {
                Row messageSettingRow = new Row("CommonPolicySettings");
                messageSettingRow.set("TEMPLATE_ID", commonSettingsMap.get("templateID"));
                if(isAppRequestable !=-1){
                    messageSettingRow.set("IS_APP_REQUESTABLE", isAppRequestable);
                }
                dataObject.addRow(messageSettingRow);
            } else {
                // Only the first matching row is changed.
                Row messageSettingRow = dataObject.getFirstRow("CommonPolicySettings");
                messageSettingRow.set("TEMPLATE_ID", commonSettingsMap.get("templateID"));
                if(isAppRequestable !=-1){
                    messageSettingRow.set("IS_APP_REQUESTABLE", isAppRequestable);
                }
                dataObject.updateRow(messageSettingRow);
            }
            SyMUtil.getPersistence().update(dataObject);
            // TEMPLATE_ID is read back from the row after the write, so the result is the value
            // the row holds, not the map's input.
            templateID = (Long) dataObject.getRow("CommonPolicySettings").get("TEMPLATE_ID");
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, sourceMethod+":: Exception while adding or Updating PolicySettings Template : ", e);
        }
        return templateID;
    }

    public DataObject getCommonSettingsDO(Long templateID) {
        String sourceMethod = "getCommonSettingsDO";
        DataObject commonSettingsDO = null;
        try {
            // A null or -1 ID means no template. The method then returns an empty data object
            // without querying, and it returns null when the query throws a DataAccessException.
            Boolean isTemplate = (templateID != null) && (templateID !=-1);
            if (isTemplate) {
                commonSettingsDO = SyMUtil.getPersistence().get("CommonPolicySettings", new Criteria(Column.getColumn("CommonPolicySettings", "TEMPLATE_ID"), templateID, 0));
            } else {
                commonSettingsDO = SyMUtil.getPersistence().constructDataObject();
            }
        } catch (DataAccessException ex) {
            appCtrlLogger.log(Level.SEVERE, () -> sourceClass + ":" +sourceMethod+"Exception while getting Message Setting Details");
        }
        return commonSettingsDO;
    }
}
