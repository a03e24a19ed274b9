/*
 * Seeds a customer with a ready-made Windows blocklist application group. populateAppGroupTemplate
 * loads the group from an XML template under the server home and makes sure rows exist for a fixed
 * list of vendors. For each vendor it then adds a master rule, a vendor rule, a group-to-rule link
 * and custom rule relations, and stamps the customer and system user. It saves in two steps,
 * vendors first and then the group with its rules, and finally generates the group's JSON.
 */
package com.me.smp.applicationcontrol.core.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.util.AppCtrlCustomRulesUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlServiceHandler {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static AppCtrlServiceHandler AppCtrlServiceHandler = null;

    private AppCtrlServiceHandler() {

    }

    /**
     * Builds the handler on the first call and returns the same instance on every later call.
     */
    public static AppCtrlServiceHandler getInstance() {
        if (AppCtrlServiceHandler == null) {
            AppCtrlServiceHandler = new AppCtrlServiceHandler();
        }
        return AppCtrlServiceHandler;
    }

    public void populateAppGroupTemplate(Long customerId) {
        AppCtrlCustomRulesUtil appCtrlCustomRulesUtil = AppCtrlCustomRulesUtil.getInstance();
        try {
            // Resolved against the server.home system property, so the file sits in
            // conf/ApplicationControl/PrePopulation under that directory.
            String windowsBlockListAppgroupTemplate = System.getProperty("server.home") + File.separator + "conf"
                    + File.separator
                    + "ApplicationControl" + File.separator + "PrePopulation"
                    + File.separator + "windows-blocklist-storeapp-appgroup-template.xml";

            // A null or negative customer ID skips all work and is only logged. Zero is accepted,
            // since the test is greater than -1.
            if(customerId != null && customerId > -1) {
                AppCtrlParamUtil.getInstance().addUnknownEntryInTables();

                List<String> vendorList = Arrays.asList("BitTorrent Inc", "Telegram FZ-LLC",
                        "Ubisoft Entertainment Sweden AB",
                        "Valve Corp.", "Rainberry Inc",
                        "Dropbox, Inc", "WhatsApp, Inc", "Valve", "Epic Games Inc.");

                DataObject appGroupDO = SyMUtil.convertXMLToDO(windowsBlockListAppgroupTemplate); //NoI18N

                // Get/Create vendors in Vendor Details table
                Criteria windowsVendorCrit = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorList.toArray(), QueryConstants.IN)
                                .and(new Criteria(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"), 1, QueryConstants.EQUAL)); //NoI18N

                // Fetches only those stored vendors with PLATFORM_ID 1 whose names are in the
                // list.
                DataObject vendorDO = SyMUtil.getPersistence().get("ACPVendorDetails", windowsVendorCrit); //NoI18N
                boolean isVendorEmpty = vendorDO.isEmpty();
                for (String vendor : vendorList) {
                    Row vendorRow = null;
                    // When nothing matched, the per-name lookup is skipped and every name gets a
                    // new row. For example, if 3 of the 9 names already exist, those 3 rows are
                    // reused and the other 6 are added.
                    if(!isVendorEmpty) { //NoI18N
                        vendorRow = vendorDO.getRow("ACPVendorDetails", new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendor, QueryConstants.EQUAL)); //NoI18N
                    }
                    if(vendorRow == null) {
                        vendorRow = new Row("ACPVendorDetails"); //NoI18N
                        vendorRow.set("VENDOR_NAME", vendor); //NoI18N
                        vendorDO.addRow(vendorRow);
                    }
                }
                // Vendors are saved before the loop below reads VENDOR_ID from each row. Nothing
                // here undoes this save if a later step fails.
                SyMUtil.getPersistence().update(vendorDO);
                appGroupDO.merge(vendorDO);

                // ID of the first ApplicationGroupDetails row, the group that every rule created
                // below is linked to.
                Object appGroupId = appGroupDO.getRow("ApplicationGroupDetails").get("APP_GROUP_ID"); //NoI18N

                // Create Master App Rules, Vendor Rules and AppGroup Vendor Rel for each Vendor
                // Create CustomRuleVendorRel with fileName/identifier null and exeName/publisher null
                // Set Customer ID

                Iterator<Row> vendorRows = appGroupDO.getRows("ACPVendorDetails"); //NoI18N
                // Walks every vendor row in the merged object: the listed vendors plus any vendor
                // rows the template itself carried.
                while(vendorRows.hasNext()){
                    Row vendorRow = vendorRows.next();
                    Row masterAppsRow = new Row("MasterApplicationRules"); //NoI18N
                    masterAppsRow.set("APP_RULE_TYPE", 1); //NoI18N
                    masterAppsRow.set("CUSTOMER_ID", customerId); //NoI18N

                    Row vendorRulesRow = new Row("ACPVendorRules"); //NoI18N
                    // Both the vendor rule and the group relation copy the unsaved master row's
                    // APP_RULE_ID, so all three rows refer to the same rule once the object is
                    // saved.
                    vendorRulesRow.set("APP_RULE_ID", masterAppsRow.get("APP_RULE_ID")); //NoI18N
                    vendorRulesRow.set("VENDOR_ID", vendorRow.get("VENDOR_ID")); //NoI18N
                    vendorRulesRow.set("VERIFICATION_STATUS", AppCtrlConstants.CERTIFIED_VENDOR); //NoI18N

                    Row appGrpToRulesRelRow = new Row("ACPApplicationGroupToRulesRel"); //NoI18N
                    appGrpToRulesRelRow.set("APP_GROUP_ID", appGroupId); //NoI18N
                    appGrpToRulesRelRow.set("APP_RULE_ID", masterAppsRow.get("APP_RULE_ID")); //NoI18N

                    appGroupDO.merge(appCtrlCustomRulesUtil.getAddCustomRuleRelDO((Long)vendorRow.get("VENDOR_ID"), null, null, null, AppCtrlConstants.CERTIFIED_VENDOR, 1));

                    appGroupDO.addRow(masterAppsRow);
                    appGroupDO.addRow(vendorRulesRow);
                    appGroupDO.addRow(appGrpToRulesRelRow);

                    // These stamps run again on every vendor pass, and the system user ID is
                    // looked up each time. The values are the same on every pass.
                    Long dcSysUserid = DMUserHandler.getUserID("DC-SYSTEM-USER"); //NoI18N
                    appGroupDO.set("StoreAppRepo", "CUSTOMER_ID", customerId); //NoI18N
                    appGroupDO.set("MasterApplicationRules", "CUSTOMER_ID", customerId); //NoI18N
                    appGroupDO.set("ApplicationGroupDetails", "CUSTOMER_ID", customerId); //NoI18N
                    appGroupDO.set("ApplicationGroupDetails", "CREATED_BY", dcSysUserid); //NoI18N
                    appGroupDO.set("ApplicationGroupDetails", "LAST_MODIFIED_BY", dcSysUserid); //NoI18N
                }

                // The second save writes the group, its rules and relations together.
                SyMUtil.getPersistence().update(appGroupDO);

                Long appGroupID = (Long) appGroupDO.getRow("ApplicationGroupDetails").get("APP_GROUP_ID"); //NoI18N
                // The group ID is read back after the save and passed with the customer ID to JSON
                // generation.
                AppCtrlCollnFileHandling.getInstance().generateAppGroupJSON(appGroupID, customerId);

                appCtrlLogger.log(Level.INFO, "APPGROUPTEMPLATE:: Blocklist Appgroup Template Populated"); //NoI18N
            } else {
                appCtrlLogger.log(Level.INFO, "APPGROUPTEMPLATE:: Invalid CustomerID received: {0}", customerId); //NoI18N
            }
        } catch (Exception e) {
            // Any failure is logged at INFO and swallowed, so the caller gets no signal that
            // seeding failed.
            appCtrlLogger.log(Level.INFO, "APPGROUPTEMPLATE:: Exception while creating Blocklist Appgroup Template", e); //NoI18N
        }
    }
}
