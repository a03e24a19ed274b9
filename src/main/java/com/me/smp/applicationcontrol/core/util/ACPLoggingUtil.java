/*
 * Produces log output for app-group rule changes. One method writes a single SEVERE record that
 * lists a group's added and removed rules, using AppGroupService to turn each rule list into
 * type-keyed data. The other turns a query row into a small JSON object that holds the identifying
 * columns for one rule type. Both methods are static and share only the "AppCtrlAppGrpLogger"
 * logger.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRulePostBean;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ACPLoggingUtil {
    private static Logger logger = Logger.getLogger("AppCtrlAppGrpLogger");

    /**
     * Both rule lists are resolved through the service before anything is logged, so an
     * SQLException from either lookup reaches the caller and no record is written.
     */
    public static void logForAppgroupModifications(Long customerID, AppGroupBean appgroup) throws SQLException {
        List<AppRulePostBean> addedRules = appgroup.getAddedRules();
        List<AppRulePostBean> removedRules = appgroup.getRemovedRules();
        AppGroupService appGroupServ = AppGroupService.getInstance();
        
        // Placeholders bind by array index, not by order in the text: {2} is the group name even
        // though it comes first in the message. Reordering the array would swap what each label
        // shows.
        logger.log(Level.SEVERE,"Application changes for appgroup :: {2} : AddedRules : {0} :: RemovedRules : {1}"
        		,new Object[] {
        				appGroupServ.getAddedRuleTypeData(customerID, addedRules).toString(),
        				appGroupServ.getRemovedRuleTypeData(customerID, removedRules).toString(),
        				appgroup.getAppGroupName() 
        		});
    }
    
    /**
     * Chooses two row columns by rule type. For example, type 3 reads EXECUTABLE_ID and FILE_NAME
     * into executableID and fileName. Types 1 to 5 and 9 are handled; any other value leaves the
     * object empty.
     */
    public static JSONObject processRuleDetailsForLog(final Integer appRuleType, DMDataSetWrapper row) throws Exception {
    	JSONObject processRuleDetailsForLog = new JSONObject();
        String sourceMethod = "processRuleDetailsObjFromDO";
    	if (appRuleType.equals(1)){
    		processRuleDetailsForLog.put("vendorID", row.getValue("VENDOR_ID"));
    		processRuleDetailsForLog.put("vendorName", row.getValue("VENDOR_NAME"));
    	}
    	else if (appRuleType.equals(2)){
    		// Unlike the other types, the product ID key is written in upper case as "PRODUCT_ID",
    		// so readers of product entries must use that exact key.
    		processRuleDetailsForLog.put("PRODUCT_ID", row.getValue("PRODUCT_ID"));
    		processRuleDetailsForLog.put("productName", row.getValue("PRODUCT_NAME"));
    	}
    	else if (appRuleType.equals(3)){
    		processRuleDetailsForLog.put("executableID", row.getValue("EXECUTABLE_ID"));
    		processRuleDetailsForLog.put("fileName", row.getValue("FILE_NAME"));
    	}
    	else if (appRuleType.equals(4)){
    		processRuleDetailsForLog.put("fileHashID", row.getValue("FILE_HASH_ID"));
    		processRuleDetailsForLog.put("sha256Hash", row.getValue("SHA256_HASH"));
    	}
    	else if (appRuleType.equals(5)){
    		processRuleDetailsForLog.put("appRuleID", row.getValue("APP_RULE_ID"));
    		processRuleDetailsForLog.put("folderPath", row.getValue("FOLDER_PATH"));
    	}
    	else if (appRuleType.equals(9)){
    		processRuleDetailsForLog.put("storeAppID", row.getValue("STOREAPP_ID"));
    		processRuleDetailsForLog.put("storeAppName", row.getValue("DISPLAY_NAME"));
    	}
    	// An empty result comes from an unhandled type, or from both columns being null, since
    	// org.json drops a key put with a null value. The Exception is built only to carry the
    	// message into the log and is never thrown. The empty object is still returned.
    	if ((processRuleDetailsForLog == null) || (processRuleDetailsForLog.length() == 0)) {
    	  Exception e = new Exception("Exception while getting the rule details from the DB. Rule Type: "+appRuleType);
    	  logger.log(Level.SEVERE, "Exception while processing logging data :: {0}", new Object[] { e });
        }
    	return processRuleDetailsForLog;
    }
}
