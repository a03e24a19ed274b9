package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class AppCtrlDBUtil {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlDBUtil.class.getName();

	public void addIndividualAppGrpRules(Long appGroupID, Object ruleData, Integer ruleType, DataObject resultDataObject, Long customerID, Integer isRestrictChildProcess, Integer verifiedStatus) {
		String sourceMethod = "addIndividualAppGrpRules";
		try {
			Row masterRules = new Row("MasterApplicationRules");
			masterRules.set("CUSTOMER_ID", customerID);
			masterRules.set("APP_RULE_TYPE", ruleType);
			masterRules.set("APPLICABLE_FEATURES", isRestrictChildProcess);
			resultDataObject.addRow(masterRules);
			// The child row and the group relation row both take their APP_RULE_ID from the master
			// row as it reads after addRow, so the master row must be added first.
			Object ruleID = masterRules.get("APP_RULE_ID");
			Row row;
			switch (ruleType) {
				case 1: {
					row = new Row("ACPVendorRules");
					row.set("APP_RULE_ID", ruleID);
					row.set("VENDOR_ID", ruleData);
					row.set("VERIFICATION_STATUS", verifiedStatus);
					resultDataObject.addRow(row);
					break;
				}
				case 2: {
					row = new Row("ACPProductRules");
					row.set("APP_RULE_ID", ruleID);
					row.set("PRODUCT_VENDOR_ID", ruleData);
					row.set("VERIFICATION_STATUS", verifiedStatus);
					resultDataObject.addRow(row);
					break;
				}
				case 3: {
					row = new Row("ACPExecutableRuleList");
					row.set("APP_RULE_ID", ruleID);
					row.set("EXE_PRODUCT_VENDOR_ID", ruleData);
					row.set("VERIFICATION_STATUS", verifiedStatus);
					resultDataObject.addRow(row);
					break;
				}
				case 4: {
					row = new Row("ACPFileHashRules");
					row.set("APP_RULE_ID", ruleID);
					row.set("FILE_HASH_ID", ruleData);
					resultDataObject.addRow(row);
					break;
				}
				case 5: {
					row = new Row("ApprovedFolderRules");
					row.set("APP_RULE_ID", ruleID);
					row.set("FOLDER_PATH", ruleData);
					resultDataObject.addRow(row);
					break;
				}
				case 9:{
                    row = new Row("StoreAppRuleList");
                    row.set("APP_RULE_ID", ruleID);
                    row.set("STOREAPP_ID", ruleData);
                    resultDataObject.addRow(row);
				}
				default: {
					break;
				}
			}
			// A null or -1 rule ID gets no group link. The master and type rows added above stay
			// in resultDataObject either way.
			if (ruleID != null && !ruleID.equals(-1L)) {
				row = new Row("ACPApplicationGroupToRulesRel");
				row.set("APP_GROUP_ID", appGroupID);
				row.set("APP_RULE_ID", ruleID);
				resultDataObject.addRow(row);
			}
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception occurred while adding appGroup Rules: AppGroupID :{2} , AppGroupType :{3}", new Object[] { sourceClass, sourceMethod, appGroupID, ruleType }, ex);
		}
	}
	
	/**
	 * Builds one AppRuleBean per MasterApplicationRules row and appends it to the given list,
	 * which is also returned. A null dataObject returns the list unchanged.
	 */
	public List<AppRuleBean> constructAppRuleDetails(DataObject dataObject, List<AppRuleBean> appRuleBeanList) throws DataAccessException {
        JSONObject jsonObject = null;
        if(dataObject != null) {
            Iterator masterAppRules = dataObject.getRows("MasterApplicationRules");
            Row row;
            while(masterAppRules.hasNext()) {
                AppRuleBean appRuleBean = new AppRuleBean();
                jsonObject = new JSONObject();
                row = ((Row) masterAppRules.next());
                Long appRuleID = (Long) row.get("APP_RULE_ID");
                Integer appRuleType = (Integer) row.get("APP_RULE_TYPE");
                // Switching on an Integer unboxes it, so a null APP_RULE_TYPE throws
                // NullPointerException. An unlisted type yields JSON holding only appRuleID.
                switch (appRuleType) {
                    case 1: {
                        // Each master row needs its matching detail row in dataObject, because the
                        // result of getRow is dereferenced without a null check.
                        Row vendorRuleRow = dataObject.getRow("ACPVendorRules", new Criteria(Column.getColumn("ACPVendorRules", "APP_RULE_ID"), appRuleID, QueryConstants.EQUAL));
                        jsonObject.put("vendorID", vendorRuleRow.get("VENDOR_ID").toString());
                        jsonObject.put("isVerified", vendorRuleRow.get("VERIFICATION_STATUS"));
                        break;
                    }
                    case 2: {
                        Row productRuleRow = dataObject.getRow("ACPProductRules", new Criteria(Column.getColumn("ACPProductRules", "APP_RULE_ID"), appRuleID, QueryConstants.EQUAL));
                        jsonObject.put("productVendorID", productRuleRow.get("PRODUCT_VENDOR_ID").toString());
                        jsonObject.put("isVerified", productRuleRow.get("VERIFICATION_STATUS"));
                        break;
                    }
                    case 3: {
                        Row exeRuleRow = dataObject.getRow("ACPExecutableRuleList", new Criteria(Column.getColumn("ACPExecutableRuleList", "APP_RULE_ID"), appRuleID, QueryConstants.EQUAL));
                        jsonObject.put("exeProductVendorID", exeRuleRow.get("EXE_PRODUCT_VENDOR_ID").toString());
                        jsonObject.put("isVerified", exeRuleRow.get("VERIFICATION_STATUS"));
                        break;
                    }
                    case 4: {
                        Row hashRule = dataObject.getRow("ACPFileHashRules", new Criteria(Column.getColumn("ACPFileHashRules", "APP_RULE_ID"), appRuleID, QueryConstants.EQUAL));
                        jsonObject.put("fileHashID", hashRule.get("FILE_HASH_ID").toString());
                        break;
                    }
                    case 5: {
                        Row folderPathRule = dataObject.getRow("ApprovedFolderRules", new Criteria(Column.getColumn("ApprovedFolderRules", "APP_RULE_ID"), appRuleID, QueryConstants.EQUAL));
                        // The folder path is stored as it is, while the ID fields of the other
                        // types are converted to strings.
                        jsonObject.put("folderPath", folderPathRule.get("FOLDER_PATH"));
                        break;
                    }
                    case 9: {
                        Row storeAppRule = dataObject.getRow("StoreAppRuleList", new Criteria(Column.getColumn("StoreAppRuleList", "APP_RULE_ID"), appRuleID, QueryConstants.EQUAL));
                        jsonObject.put("storeAppID", storeAppRule.get("STOREAPP_ID").toString());
                        break;
                    }
                    default: {
                        break;
                    }
                }

                jsonObject.put("appRuleID", appRuleID.toString());
                appRuleBean.setAppRuleType(appRuleType);
                appRuleBean.setRuleDetails(jsonObject.toString());
                appRuleBeanList.add(appRuleBean);
            }
        }
        return appRuleBeanList;
    }
	
	/**
	 * Returns the joinColumnName values from appRules that are already linked to the group through
	 * its rule table, filtered by verification status where that applies.
	 */
	public List getAppGroupDeployedRuleData(Long appGroupID, Integer appRuleType, List appRules, Integer verificationStatus) {
        String sourceMethod = "getAppGroupDeployedRuleData";
        List deployedRules = new ArrayList();
        // The verification filter only applies to rule types listed in
        // VERIFICATION_STATUS_APPLICABLE_RULE_TYPES. For other types it is dropped by nulling the
        // status.
        if (!Arrays.asList(AppCtrlConstants.VERIFICATION_STATUS_APPLICABLE_RULE_TYPES).contains(appRuleType)) {
            verificationStatus = null;
        }
        // A null or -1 group, or no rules to check, returns an empty list without querying.
        if (appGroupID == null || appGroupID == -1 || appRules == null || appRules.isEmpty()) {
            return deployedRules;
        }
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;
        Connection connection = null;
        Hashtable ruleDependencyTables = AppCtrlRulesHandler.getInstance().getAppRulesDependencyTables(appRuleType);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPApplicationGroupToRulesRel"));
        Join appJoin = new Join("ACPApplicationGroupToRulesRel", (String) ruleDependencyTables.get("ruleTableName"), new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, Join.INNER_JOIN);
        selectQuery.addJoin(appJoin);
        
        Criteria criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupID, QueryConstants.EQUAL);
        // The IN list holds every element of appRules in a single criterion.
        criteria = criteria.and(new Criteria(Column.getColumn((String) ruleDependencyTables.get("ruleTableName"), (String) ruleDependencyTables.get("joinColumnName")), appRules.toArray(), QueryConstants.IN));
        if (verificationStatus != null) {
            criteria = criteria.and(new Criteria(Column.getColumn((String) ruleDependencyTables.get("ruleTableName"), "VERIFICATION_STATUS"), verificationStatus, QueryConstants.EQUAL));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn((String) ruleDependencyTables.get("ruleTableName"), (String) ruleDependencyTables.get("joinColumnName")));
        try {
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                deployedRules.add(dataSet.getValue(ruleDependencyTables.get("joinColumnName").toString()));
            }
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:: {1} :: Exception occurred while getting rule specific Appgroup deployed data: ", new Object[] { sourceClass, sourceMethod }, ex);
        } finally {
            try {
                // The data set is closed before the connection it was read from.
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                appCtrlLogger.log(Level.WARNING, "class : AppGroupService , method : getAssociatedCustomGroupCountById", e);
            }

        }
        return deployedRules;
    }
	
	/**
	 * Returns false both when no row exists and when the lookup fails.
	 */
	public Boolean isAppGroupExists(Long appGroupID){
        String sourceMethod = "isAppGroupExists";
        Boolean isExists =false;
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ApplicationGroupDetails"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), appGroupID, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "*"));
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(dataObject!=null && dataObject.size("ApplicationGroupDetails")>0){
                isExists = true;
            }
        }catch(Exception e){
            appCtrlLogger.log(Level.SEVERE, sourceClass +" : "+sourceMethod+" Issue while checking appgroup existence",e);
        }
        return isExists;
    }
	
	public void deleteAppRules(Long customerID, Long appGroupID, List<Long> appRulesIDs) throws Exception {
        String sourceMethod = "deleteAppRules";
        // A null customerID or appGroupID is unboxed here and throws NullPointerException, as does
        // a null list. Only this invalid-input case reaches the caller as an exception.
        if (customerID == -1 || appGroupID == -1 || appRulesIDs.size() <= 0) {
            throw new Exception(" AppCtrlDBUtil :: deleteAppRules :: Data Provided to delete application rules in a app group is not valid.");
        }
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("MasterApplicationRules");
            Join ruleTableJoin = new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel", new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, Join.INNER_JOIN);
            deleteQuery.addJoin(ruleTableJoin);
            // The join to ApplicationGroupDetails ties the delete to CUSTOMER_ID, so rules of a
            // group owned by another customer are not deleted.
            Join appGroupJoin = new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails", new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" }, Join.INNER_JOIN);
            deleteQuery.addJoin(appGroupJoin);
            Criteria criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            // start stays 0 because each processed batch is removed from the front of the list.
            // The next batch is therefore always the first up to 1000 remaining IDs.
            int start = 0;
            int end = 0;
            int offset = 1000;
            // Delete in batches of at most 'offset' rule IDs
            while (!appRulesIDs.isEmpty()) {
                // For example, 2500 IDs are deleted in batches of 1000, 1000 and 500.
                end = Math.min(offset, appRulesIDs.size());
                List<Long> subList = appRulesIDs.subList(start, end);
                Criteria ruleCritera = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_ID"), subList.toArray(), QueryConstants.IN);
                // The same DeleteQuery is reused, and its criteria is replaced on every pass
                // rather than accumulated.
                deleteQuery.setCriteria(criteria.and(ruleCritera));
                DataAccess.delete(deleteQuery);
                // This empties the caller's list, so appRulesIDs must be mutable and is empty when
                // the method returns normally. removeAll also drops duplicates of the batch's
                // values found later in the list.
                appRulesIDs.removeAll(subList);
            }
            appCtrlLogger.log(Level.INFO, "{0} :: {1} :: Successfully deleted Removed App Rules : AppGroupID:{2} ", new Object[] { sourceClass, sourceMethod, appGroupID });
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception Occurred while deleting removed App Rules : AppGroupID: {2} ", new Object[] { sourceClass, sourceMethod, appGroupID }, ex);
        }
    }
	
	/**
	 * Returns the select columns for a repository table. A null or unlisted table name gives an
	 * empty list.
	 */
	public List<com.adventnet.ds.query.Column> getRepoSelectColumnList(String tableName) {
        List<com.adventnet.ds.query.Column> selectColumnList = new ArrayList<com.adventnet.ds.query.Column>();
        com.adventnet.ds.query.Column column = null;
        if(tableName != null) {
            switch (tableName) {
                case "ACPVendorDetails": {
                    selectColumnList.add(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
                    selectColumnList.add(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                    selectColumnList.add(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
                    selectColumnList.add(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));
                    break;
                }
                case "ACPProductDetails": {
                    selectColumnList.add(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
                    selectColumnList.add(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
                    selectColumnList.add(Column.getColumn("ACPProductDetails", "BUNDLE_ID"));
                    break;
                }
                case "ACPExecutableDetails": {
                    selectColumnList.add(Column.getColumn("ACPExecutableDetails","EXECUTABLE_ID"));
                    selectColumnList.add(Column.getColumn("ACPExecutableDetails", "FILE_NAME"));
                    selectColumnList.add(Column.getColumn("ACPExecutableDetails", "COMPANY_NAME"));
                    selectColumnList.add(Column.getColumn("ACPExecutableDetails", "FILE_DESCRIPTION"));
                    break;
                }
                case "ACPFileHashDetails": {
                    selectColumnList.add(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
                    selectColumnList.add(Column.getColumn("ACPFileHashDetails", "FILE_NAME"));
                    selectColumnList.add(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
                    selectColumnList.add(Column.getColumn("ACPFileHashDetails", "HASH_TYPE"));
                    selectColumnList.add(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"));
                    // This column belongs to ACPHashExeProductVendorRel, so a query using this
                    // list needs that table joined.
                    selectColumnList.add(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
                    break;
                }
                case "StoreAppRepo":{
                    selectColumnList.add(Column.getColumn("StoreAppRepo", "STOREAPP_ID"));
                    selectColumnList.add(Column.getColumn("StoreAppRepo", "DISPLAY_NAME"));
                    selectColumnList.add(Column.getColumn("StoreAppRepo", "CUSTOMER_ID"));
                    selectColumnList.add(Column.getColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME"));
                    selectColumnList.add(Column.getColumn("StoreAppRepo", "PACKAGE_FULL_NAME"));
                    selectColumnList.add(Column.getColumn("StoreAppRepo", "PACKAGE_FAMILY_NAME"));
                    break;
                }
            }
        }
        return selectColumnList;
    }
}
