/*
 * Builds the query parts and lookups for application-control rules of several rule types.
 * addRulesForQuery attaches every rule table (and, where present, its repository mapping and
 * vendor tables) to a SelectQuery. addRulesSelectedColumns adds the columns and aliases.
 * getRuleValue then reads each result row by those same aliases to build one JSON object per rule.
 * So the three must change together: an alias renamed in one breaks the lookup in another.
 * getRuleIdForRepoTable and the two dependency-table methods work on their own, resolving table
 * and column names for a rule type; the class holds no mutable state beyond its loggers.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONObject;

public class AppCtrlRulesHandler {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    /**
     * Used as the prefix of log messages so entries name this class.
     */
    private static String sourceClass = AppCtrlRulesHandler.class.getName();

	private AppCtrlRulesHandler() {
	}

	/**
	 * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
	 * initialisation makes that happen once.
	 */
	private static class SingletonClass {
		private static final AppCtrlRulesHandler INSTANCE = new AppCtrlRulesHandler();
	}

	public static AppCtrlRulesHandler getInstance() {
		return SingletonClass.INSTANCE;
	}

	/**
	 * For each Rules constant, joins its rule table to MasterApplicationRules on APP_RULE_ID, so
	 * the query is expected to already contain MasterApplicationRules. The rule type then picks
	 * which vendor and product tables are chained on.
	 */
	public void addRulesForQuery(SelectQuery applicationGroupSummary) {
		for (Rules rule : Rules.values()) {
			applicationGroupSummary.addJoin(new Join("MasterApplicationRules", rule.getRuleTable(), new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, 1));
			if (rule.getRepoAvail()) {
				applicationGroupSummary.addJoin(new Join(rule.getRuleTable(), rule.getRepoMappingTable(), new String[] { rule.getRuleColumn() }, new String[] { rule.getRuleColumn() }, 1));
				if (rule.getRuleType().equals(2)) {
					// Vendor details are joined under the alias PRODUCT_VENDOR_REPO, which
					// addRulesSelectedColumns reads for the product rule's vendor name, id and
					// team id.
					applicationGroupSummary.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, "ACPProductVendorRel", "ACPProductDetails", 1));
					applicationGroupSummary.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] { "VENDOR_ID" }, new String[] { "VENDOR_ID" }, "ACPProductVendorRel", "PRODUCT_VENDOR_REPO", 1));
				} else if (rule.getRuleType().equals(3)) {
					// Executable rules reach product and vendor tables through their own aliases
					// (EXE_PROD_VENDOR_REL, EXE_PRODUCT_REPO, EXE_VENDOR_REPO), so they do not
					// clash with the type 2 joins on the same tables.
					applicationGroupSummary.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[] { "EXECUTABLE_ID" }, new String[] { "EXECUTABLE_ID" }, 1));
					applicationGroupSummary.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[] { "PRODUCT_VENDOR_ID" }, new String[] { "PRODUCT_VENDOR_ID" }, "ACPExeProductVendorRel", "EXE_PROD_VENDOR_REL", 1));
					applicationGroupSummary.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, "EXE_PROD_VENDOR_REL", "EXE_PRODUCT_REPO", 1));
					applicationGroupSummary.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] { "VENDOR_ID" }, new String[] { "VENDOR_ID" }, "EXE_PROD_VENDOR_REL", "EXE_VENDOR_REPO", 1));
				}
			}
		}
	}

	/**
	 * Appends to the caller's list, once per Rules constant, the repository column and, when the
	 * rule has a repository mapping, the mapping column. Per-type extras follow under aliases that
	 * getRuleValue reads back.
	 */
	public void addRulesSelectedColumns(List<Column> columns) {
		for (Rules rule : Rules.values()) {
			columns.add(new Column(rule.getRepoTable(), rule.getRepoColumn()));
			if (rule.getRepoAvail()) {
				columns.add(new Column(rule.getRepoMappingTable(), rule.getRuleColumn()));
			}
			if (rule.getRuleType().equals(4)) {
				// The alias is the table name joined to the column name, so "ACPFileHashDetails"
				// plus "FILE_NAME" gives "ACPFileHashDetailsFILE_NAME"; getRuleValue builds the
				// same string to read it.
				columns.add(new Column("ACPFileHashDetails", "FILE_NAME", "ACPFileHashDetails".concat("FILE_NAME")));
				columns.add(new Column("ACPFileHashDetails", "HASH_TYPE", "ACPFileHashDetails".concat("HASH_TYPE")));
			}
			if (rule.getRuleType().equals(1)) {
				// Aliased VENDOR_VERIFICATION_STATUS because every rule table has a
				// VERIFICATION_STATUS column; each rule type gets its own alias to tell them
				// apart.
				columns.add(new Column(rule.getRuleTable(), "VERIFICATION_STATUS", "VENDOR_VERIFICATION_STATUS"));
				columns.add(new Column(rule.getRepoTable(), "TEAM_ID", "TEAM_ID"));
			}
			if (rule.getRuleType().equals(2)) {
				// These read from the PRODUCT_VENDOR_REPO alias set up in addRulesForQuery, so
				// that join must be present in the query.
				columns.add(new Column("PRODUCT_VENDOR_REPO", "VENDOR_NAME", "PRODUCT_VENDOR_NAME"));
				columns.add(new Column("PRODUCT_VENDOR_REPO", "VENDOR_ID", "PRODUCT_RULE_VENDOR_ID"));
				columns.add(new Column("PRODUCT_VENDOR_REPO", "TEAM_ID", "PRODUCT_TEAM_ID"));
				columns.add(new Column(rule.getRuleTable(), "VERIFICATION_STATUS", "PRODUCT_VERIFICATION_STATUS"));
				columns.add(new Column(rule.getRepoTable(), "BUNDLE_ID", "BUNDLE_ID"));
			}
			if (rule.getRuleType().equals(3)) {
				// These read from the EXE_VENDOR_REPO alias joined for executable rules.
				columns.add(new Column("EXE_VENDOR_REPO", "VENDOR_NAME", "EXE_VENDOR_NAME"));
				columns.add(new Column("EXE_VENDOR_REPO", "VENDOR_ID", "EXE_VENDOR_ID"));
				columns.add(new Column("EXE_VENDOR_REPO", "TEAM_ID", "EXE_TEAM_ID"));
				columns.add(new Column(rule.getRuleTable(), "VERIFICATION_STATUS", "EXE_VERIFICATION_STATUS"));
			}
			if (rule.getRuleType().equals(9)) {
				// Added without aliases, so getRuleValue reads them by their plain column names.
				columns.add(new Column("StoreAppRepo", "PUBLISHER_DISPLAY_NAME"));
				columns.add(new Column("StoreAppRepo", "PACKAGE_FULL_NAME"));
				columns.add(new Column("StoreAppRepo", "PACKAGE_FAMILY_NAME"));
			}
		}
	}

	/**
	 * Maps one result row to JSON by rule type, reading values by the aliases from
	 * addRulesSelectedColumns. Any value read through toString or parseInt that is null or not
	 * numeric throws, and the exception goes to the caller. An unlisted type still gets appRuleID
	 * and the optional flags.
	 */
	public JSONObject getRuleValue(Integer applicationRuleType, DataSet dataSet, Boolean isExistKeyNeeded, boolean includeChildElevation) throws Exception {
		JSONObject jsonObject = new JSONObject();
		// PLATFORM_ID must be present in every row; only the value 2 adds teamID (and bundleID for
		// products) below.
		Integer platformID = Integer.parseInt(dataSet.getValue("PLATFORM_ID").toString());
		switch (applicationRuleType) {

		case 1: {
			jsonObject.put("vendorName", dataSet.getValue("VENDOR_NAME").toString());
			jsonObject.put("vendorID", dataSet.getValue("VENDOR_ID").toString());
			if (platformID.equals(2)) {
				jsonObject.put("teamID", dataSet.getValue("TEAM_ID").toString());
			}
			jsonObject.put("isVerified", Integer.parseInt(dataSet.getValue("VENDOR_VERIFICATION_STATUS").toString()));
			jsonObject.put("displayName", dataSet.getValue("VENDOR_NAME").toString());
			break;
		}
		case 2: {
			jsonObject.put("productVendorID", dataSet.getValue("PRODUCT_VENDOR_ID").toString());
			jsonObject.put("isVerified", Integer.parseInt(dataSet.getValue("PRODUCT_VERIFICATION_STATUS").toString()));
			// The vendor name is optional for products; a stored name matching "unknown-acp" in
			// any case is shown as "--".
			if (dataSet.getValue("PRODUCT_VENDOR_NAME") != null) {
				String vendorName = dataSet.getValue("PRODUCT_VENDOR_NAME").toString();
				if (vendorName.equalsIgnoreCase("unknown-acp")) {
					jsonObject.put("vendorName", "--");
				} else {
					jsonObject.put("vendorName", vendorName);
				}
			}
			// Once a vendor id is present, PRODUCT_TEAM_ID and BUNDLE_ID must also be non-null on
			// platform 2, or toString throws.
			if (dataSet.getValue("PRODUCT_RULE_VENDOR_ID") != null) {
				jsonObject.put("vendorID", dataSet.getValue("PRODUCT_RULE_VENDOR_ID").toString());
				if (platformID.equals(2)) {
					jsonObject.put("teamID", dataSet.getValue("PRODUCT_TEAM_ID").toString());
					jsonObject.put("bundleID", dataSet.getValue("BUNDLE_ID").toString());
				}
			}
			jsonObject.put("displayName", dataSet.getValue("PRODUCT_NAME").toString());
			jsonObject.put("productName", dataSet.getValue("PRODUCT_NAME").toString());
			break;
		}
		case 3: {
			jsonObject.put("exeProductVendorID", dataSet.getValue("EXE_PRODUCT_VENDOR_ID").toString());
			jsonObject.put("fileName", dataSet.getValue("FILE_NAME").toString());
			jsonObject.put("displayName", dataSet.getValue("FILE_NAME").toString());
			// Vendor fields are only read when EXE_VENDOR_NAME is present, and then EXE_VENDOR_ID
			// (and EXE_TEAM_ID on platform 2) must be present too.
			if (dataSet.getValue("EXE_VENDOR_NAME") != null) {
				jsonObject.put("vendorName", dataSet.getValue("EXE_VENDOR_NAME").toString());
				jsonObject.put("vendorID", dataSet.getValue("EXE_VENDOR_ID").toString());
				if (platformID.equals(2)) {
					jsonObject.put("teamID", dataSet.getValue("EXE_TEAM_ID").toString());
				}
			}
			jsonObject.put("isVerified", Integer.parseInt(dataSet.getValue("EXE_VERIFICATION_STATUS").toString()));
			break;
		}
		case 4: {
			jsonObject.put("sha256Hash", dataSet.getValue("SHA256_HASH").toString());
			jsonObject.put("fileHashID", dataSet.getValue("FILE_HASH_ID").toString());
			jsonObject.put("hashType", dataSet.getValue("ACPFileHashDetails".concat("HASH_TYPE")).toString());
			// Cast rather than toString, so a value that is not a String throws
			// ClassCastException.
			String file = (String) dataSet.getValue("ACPFileHashDetails".concat("FILE_NAME"));
			jsonObject.put("displayName", file);
			jsonObject.put("fileName", file);
			break;
		}
		case 5: {
			jsonObject.put("folderPath", dataSet.getValue("FOLDER_PATH").toString());
			jsonObject.put("displayName", dataSet.getValue("FOLDER_PATH").toString());
			break;
		}
		case 9: {
			jsonObject.put("storeAppID", dataSet.getValue("STOREAPP_ID").toString());
			jsonObject.put("storeAppName", dataSet.getValue("DISPLAY_NAME").toString());
			jsonObject.put("storeAppPublisher", dataSet.getValue("PUBLISHER_DISPLAY_NAME").toString());
			// Passed as raw objects without toString, so these two package values may be null
			// without throwing here.
			jsonObject.put("storeAppPackageFullName", dataSet.getValue("PACKAGE_FULL_NAME"));
			jsonObject.put("storeAppPackageFamilyName", dataSet.getValue("PACKAGE_FAMILY_NAME"));
			jsonObject.put("displayName", dataSet.getValue("DISPLAY_NAME").toString());
			break;
		}
		default: {
			break;
		}
		}
		// Added for every rule type, including those that reach the default branch.
		jsonObject.put("appRuleID", dataSet.getValue("APP_RULE_ID").toString());
		if(includeChildElevation) {
			// Only read when asked for, so rows without APPLICABLE_FEATURES are fine when
			// includeChildElevation is false. Only the exact value 1 gives true; for example 3
			// gives false.
			int restrictChildElevation = Integer.parseInt(dataSet.getValue("APPLICABLE_FEATURES").toString());
			if(restrictChildElevation == 1) {
				jsonObject.put("restrictChildElevation", Boolean.TRUE);
			} else {
				jsonObject.put("restrictChildElevation", Boolean.FALSE);
			}	
		}
		// isExistKeyNeeded is a Boolean, so a null argument throws NullPointerException when
		// unboxed here.
		if (isExistKeyNeeded) {
			jsonObject.put("isExisting", true);
		}
		return jsonObject;
	}

	/**
	 * This method is use to get the application control RULE_ID for the specific REPO rule id
	 *
	 * @param repoTable is the repo table name of the application control rule
	 * @param repoId    is the rule id of the REPO table
	 * @return RULE_ID of the application control
	 */
	public Long getRuleIdForRepoTable(String repoTable, Object repoId) {
		// Returns -1 whenever the lookup inside the try fails, for example when reading the first
		// row fails; the exception is logged, not rethrown.
		String sourceMethod = "getRuleIdForRepoTable";
		Long ruleId = -1L;
		Rules rule = Rules.getRulesByRepoTable(repoTable);
		String ruleTable = rule.getRuleTable();
		// With a repository mapping, the rule table holds the mapping column. Without one, it
		// refers to the repository column directly, so the matching column differs by rule.
		String ruleColumn = rule.getRepoAvail() ? rule.getRuleColumn() : rule.getRepoColumn();
		Criteria criteria = new Criteria(Column.getColumn(ruleTable, ruleColumn), repoId, 0);
		try {
			DataObject dataObject = DataAccess.get(ruleTable, criteria);
			Row row = dataObject.getFirstRow(ruleTable);
			// The cast assumes APP_RULE_ID is stored as a Long.
			ruleId = (Long) row.get("APP_RULE_ID");
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, new StringBuilder().append(sourceClass).append(" : ").append(sourceMethod).append(" Issue while getting rule id").toString(), ex);
		}
		return ruleId;
	}

	/**
	 * Resolves the tables and columns a rule type depends on. Keys are added only when their value
	 * is set, so callers must check for missing keys. searchOptions maps a table name to the
	 * columns that can be searched in it.
	 */
	public Hashtable getApplicationRuleDependencyTables(Integer appRuleType) {
		String ruleTableName = null;
		String repoTableName = null;
		String privilegeTableName = null;
		String joinColumnName = null;
		String mappingTableName = null;
		String repoColumnName = null;
		// put on a MultivaluedMap replaces the whole list for that key, so each type registers one
		// table with all its search columns.
		MultivaluedMap<String, String> searchTableList = new MultivaluedHashMap();
		Hashtable resultTable = new Hashtable();
		// A null appRuleType throws NullPointerException at intValue.
		if (appRuleType.intValue() == 1) {
			ruleTableName = "ACPVendorRules";
			repoTableName = "ACPVendorDetails";
			joinColumnName = "VENDOR_ID";
			repoColumnName = "VENDOR_ID";
			String searchTableName = "ACPVendorDetails";
			String searchColumnName = "VENDOR_NAME";
			List<String> searchColumnList = new ArrayList<>();
			searchColumnList.add(searchColumnName);
			searchTableList.put(searchTableName, searchColumnList);
		} else if (appRuleType.intValue() == 2) {
			ruleTableName = "ACPProductRules";
			repoTableName = "ACPProductDetails";
			mappingTableName = "ACPProductVendorRel";
			joinColumnName = "PRODUCT_VENDOR_ID";
			repoColumnName = "PRODUCT_ID";
			String searchTableName = "ACPProductDetails";
			String searchColumnName = "PRODUCT_NAME";
			List<String> searchColumnList = new ArrayList<>();
			searchColumnList.add(searchColumnName);
			searchTableList.put(searchTableName, searchColumnList);
		} else if (appRuleType.intValue() == 3) {
			ruleTableName = "ACPExecutableRuleList";
			repoTableName = "ACPExecutableDetails";
			joinColumnName = "EXE_PRODUCT_VENDOR_ID";
			repoColumnName = "EXECUTABLE_ID";
			String searchTableName = "ACPExecutableDetails";
			String searchColumnName = "FILE_NAME";
			List<String> searchColumnList = new ArrayList<>();
			searchColumnList.add(searchColumnName);
			searchTableList.put(searchTableName, searchColumnList);
		} else if (appRuleType.intValue() == 4) {
			ruleTableName = "ACPFileHashRules";
			repoTableName = "ACPFileHashDetails";
			joinColumnName = "FILE_HASH_ID";
			repoColumnName = "FILE_HASH_ID";
			String searchTableName = "ACPFileHashDetails";
			List<String> searchColumnList = new ArrayList<>();
			searchColumnList.add("SHA256_HASH");
			// Hash rules can be searched by hash or by file name, in that order.
			searchColumnList.add("FILE_NAME");
			searchTableList.put(searchTableName, searchColumnList);
		} else if (appRuleType.intValue() == 5) {
			// Folder rules have no repository table; the folder path lives in the rule table
			// itself.
			ruleTableName = "ApprovedFolderRules";
			joinColumnName = "FOLDER_PATH";
			String searchTableName = "ApprovedFolderRules";
			String searchColumnName = "FOLDER_PATH";
			List<String> searchColumnList = new ArrayList<>();
			searchColumnList.add(searchColumnName);
			searchTableList.put(searchTableName, searchColumnList);
		} else if (appRuleType.intValue() == 8) {
			// Custom rules only name their rule table, so no other keys are set.
			ruleTableName = "CustomRules";
		} else if (appRuleType.intValue() == 9) {
			ruleTableName = "StoreAppRuleList";
			repoTableName = "StoreAppRepo";
			joinColumnName = "STOREAPP_ID";
			String searchTableName = "StoreAppRepo";
			String searchColumnName = "DISPLAY_NAME";
			List<String> searchColumnList = new ArrayList<>();
			searchColumnList.add(searchColumnName);
			searchTableList.put(searchTableName, searchColumnList);
		}

		// Types other than 1–5, 8 and 9 leave ruleTableName null, and Hashtable rejects null
		// values, so such types end in a NullPointerException here.
		resultTable.put("ruleTableName", ruleTableName);
		// repoTableName and joinColumnName are added together or not at all. Type 5 sets a join
		// column but no repository table, so neither key is put.
		if (repoTableName != null && joinColumnName != null) {
			resultTable.put("repoTableName", repoTableName);
			resultTable.put("joinColumnName", joinColumnName);
		}
		if (privilegeTableName != null) {
			resultTable.put("privilegeTableName", privilegeTableName);
		}
		// Empty only for type 8, which sets no search columns.
		if (searchTableList.size() > 0) {
			resultTable.put("searchOptions", searchTableList);
		}
		if (mappingTableName != null) {
			resultTable.put("mappingTableName", mappingTableName);
		}
		if (repoColumnName != null) {
			resultTable.put("repoColumnName", repoColumnName);
		}

		return resultTable;
	}

	/**
	 * Like getApplicationRuleDependencyTables, but each key is added on its own, and it also gives
	 * the repository mapping table and column. Type 1 can also be searched by TEAM_ID and type 2
	 * by BUNDLE_ID.
	 */
	public Hashtable getAppRulesDependencyTables(Integer appRuleType) {
		String ruleTableName = null;
		String repoMappingTableName = null;
		String repoTableName = null;
		String joinColumnName = null;
		String repomappingColumnName = null;
		MultivaluedMap<String, String> searchTableList = new MultivaluedHashMap();
		Hashtable resultTable = new Hashtable();
		if (appRuleType.intValue() == 1) {
			ruleTableName = "ACPVendorRules";
			repoMappingTableName = "ACPVendorDetails";
			repoTableName = "ACPVendorDetails";
			joinColumnName = "VENDOR_ID";
			repomappingColumnName = "VENDOR_ID";
			String searchTableName = "ACPVendorDetails";
			String searchColumnName = "VENDOR_NAME";
			String teamIDSearchColumnName = "TEAM_ID";
			List<String> searchColumnList = new ArrayList<>();
			searchColumnList.add(searchColumnName);
			searchColumnList.add(teamIDSearchColumnName);
			searchTableList.put(searchTableName, searchColumnList);
		} else if (appRuleType.intValue() == 2) {
			ruleTableName = "ACPProductRules";
			repoMappingTableName = "ACPProductVendorRel";
			repoTableName = "ACPProductDetails";
			joinColumnName = "PRODUCT_VENDOR_ID";
			repomappingColumnName = "PRODUCT_ID";
			String searchTableName = "ACPProductDetails";
			String searchColumnName = "PRODUCT_NAME";
			String bundleIDSearchColumnName = "BUNDLE_ID";
			List<String> searchColumnList = new ArrayList<>();
			searchColumnList.add(searchColumnName);
			searchColumnList.add(bundleIDSearchColumnName);
			searchTableList.put(searchTableName, searchColumnList);
		} else if (appRuleType.intValue() == 3) {
			ruleTableName = "ACPExecutableRuleList";
			// Executable rules map through ACPExeProductVendorRel, while the rule table joins on
			// EXE_PRODUCT_VENDOR_ID.
			repoMappingTableName = "ACPExeProductVendorRel";
			repoTableName = "ACPExecutableDetails";
			joinColumnName = "EXE_PRODUCT_VENDOR_ID";
			repomappingColumnName = "EXECUTABLE_ID";
			String searchTableName = "ACPExecutableDetails";
			String searchColumnName = "FILE_NAME";
			List<String> searchColumnList = new ArrayList<>();
			searchColumnList.add(searchColumnName);
			searchTableList.put(searchTableName, searchColumnList);
		} else if (appRuleType.intValue() == 4) {
			ruleTableName = "ACPFileHashRules";
			repoMappingTableName = "ACPFileHashDetails";
			repoTableName = "ACPFileHashDetails";
			joinColumnName = "FILE_HASH_ID";
			repomappingColumnName = "FILE_HASH_ID";
			String searchTableName = "ACPFileHashDetails";
			List<String> searchColumnList = new ArrayList<>();
			searchColumnList.add("SHA256_HASH");
			searchColumnList.add("FILE_NAME");
			searchTableList.put(searchTableName, searchColumnList);
		} else if (appRuleType.intValue() == 5) {
			ruleTableName = "ApprovedFolderRules";
			// Only the join column is set for folder rules, and unlike the other method it is
			// still put on its own below.
			joinColumnName = "FOLDER_PATH";
			String searchTableName = "ApprovedFolderRules";
			String searchColumnName = "FOLDER_PATH";
			List<String> searchColumnList = new ArrayList<>();
			searchColumnList.add(searchColumnName);
			searchTableList.put(searchTableName, searchColumnList);
		} else if (appRuleType.intValue() == 8) {
			ruleTableName = "CustomRules";
		} else if (appRuleType.intValue() == 9) {
			ruleTableName = "StoreAppRuleList";
			repoMappingTableName = "StoreAppRepo";
			repoTableName = "StoreAppRepo";
			joinColumnName = "STOREAPP_ID";
			repomappingColumnName = "STOREAPP_ID";
			String searchTableName = "StoreAppRepo";
			String searchColumnName = "DISPLAY_NAME";
			List<String> searchColumnList = new ArrayList<>();
			searchColumnList.add(searchColumnName);
			searchTableList.put(searchTableName, searchColumnList);
		}
		// As in getApplicationRuleDependencyTables, a type with no rule table name leaves a null
		// value, which Hashtable rejects with NullPointerException.
		resultTable.put("ruleTableName", ruleTableName);
		if (repoMappingTableName != null) {
			resultTable.put("repoMappingTableName", repoMappingTableName);
		}
		if (repoTableName != null) {
			resultTable.put("repoTableName", repoTableName);
		}
		if(joinColumnName != null) {
			resultTable.put("joinColumnName", joinColumnName);
		}
		if(repomappingColumnName != null) {
			resultTable.put("repomappingColumnName", repomappingColumnName);
		}
		if (searchTableList.size() > 0) {
			resultTable.put("searchOptions", searchTableList);
		}
		return resultTable;

	}

    private static Logger queryLogger = Logger.getLogger("QueryLogger");
}
