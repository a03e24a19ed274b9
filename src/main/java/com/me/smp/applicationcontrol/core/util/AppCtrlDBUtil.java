/*
 * Gathers the database helpers of application control behind one shared instance: lookups and
 * find-or-insert writes for the vendor, product and file-hash repositories, reads and writes of
 * application groups and their rules, builders for repository listing and count queries, and
 * deletes of aged rows. Most helpers build a SelectQuery, UpdateQuery or DeleteQuery from Criteria
 * and Join objects and run it through DataAccess, the SyMUtil persistence, or RelationalAPI with a
 * Connection and DataSet that a finally block closes. A rule is stored as a MasterApplicationRules
 * row, one row in a table chosen by its rule type, and a link in ACPApplicationGroupToRulesRel.
 * The same rule type numbers pick the tables again when rules are read back in getRuleQuery and
 * constructAppRuleDetails. Many methods log a failure and hand back a fallback such as -1L, an
 * empty collection, null or false, so callers must check those values.
 */
package com.me.smp.applicationcontrol.core.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlPolicyBean;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppProductBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRulePostBean;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.task.AppCtrlEventFeedCleaner;
import com.me.smp.applicationcontrol.core.task.AppCtrlMasterRepoUpdator;
import com.me.smp.applicationcontrol.core.task.AppCtrlOnDemandTask;
import com.me.smp.applicationcontrol.core.webclient.AppCtrlWebClientUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPResourceUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.ws.rs.core.MultivaluedMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton of lookup and insert helpers for the application control tables. The ID getters return
 * -1L when nothing matches or the lookup fails, and they log exceptions instead of rethrowing
 * them.
 *
 * Helpers for application group and rule data: saving group details, counting
 * rules, scheduling policy and master-repo tasks, building filter criteria,
 * and sort columns.
 *
 * Builds the application repository listing and reads the cleanup periods for the application
 * control tables.
 */
public class AppCtrlDBUtil {
    private static AppCtrlDBUtil appCtrlDBUtil;
	private static Logger queryLogger = Logger.getLogger("QueryLogger");
	/**
	 * Logger that receives every message the methods below write, either directly or through
	 * AppCtrlLogUtil.addLog.
	 */
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	/**
	 * Fully qualified class name, put in front of the method name in log messages so each entry
	 * can be traced to the method that wrote it.
	 */
	private static String sourceClass = AppCtrlDBUtil.class.getName();

	/**
	 * Private, so the only instance is the one the holder class below creates.
	 */
	private AppCtrlDBUtil() {
		
	}

	/**
	 * Initialization-on-demand holder: the JVM creates INSTANCE the first time SingletonClass is
	 * touched, which happens only in getInstance, so creation is lazy and needs no locking.
	 */
	private static class SingletonClass {
		private static final AppCtrlDBUtil INSTANCE = new AppCtrlDBUtil();
	}

	/**
	 * The class has no instance fields, so the one instance returned here carries no per-caller
	 * state and every caller shares it.
	 */
	public static AppCtrlDBUtil getInstance() {
		return SingletonClass.INSTANCE;
	}
	/**
	 * Reads the ApplicationRuleTypes rows that match the criteria; getAppRuleTypeNames and
	 * getAppRuleTypeName both go through this method.
	 */
	public DataObject getAppRuleTypeListDO(Criteria criteria) throws Exception {
		return DataAccess.get("ApplicationRuleTypes", criteria);
	}

	/**
	 * Finds the ACPVendorDetails row for a vendor name, team and platform. When
	 * SyMUtil.isStringValid rejects vendorName, no query runs and the empty data object built
	 * first is returned, so callers cannot tell an invalid name from an unknown vendor. The name
	 * term passes Boolean.TRUE as a fourth Criteria argument; the team and platform terms do not.
	 */
	public DataObject getVendorRepoDO(String vendorName, String teamID,
			Integer platformID) throws Exception {
		DataObject dataObject = SyMUtil.getPersistence()
				.constructDataObject();
		if (SyMUtil.isStringValid(vendorName)) {
			Criteria criteria = new Criteria(Column.getColumn(
					"ACPVendorDetails", "VENDOR_NAME"), vendorName,
					QueryConstants.EQUAL, Boolean.TRUE);
			// All three terms are and-ed, so the same vendor name under another team or platform
			// is a separate row.
			criteria = criteria.and(new Criteria(Column.getColumn(
					"ACPVendorDetails", "PLATFORM_ID"), platformID,
					QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn(
					"ACPVendorDetails", "TEAM_ID"), teamID,
					QueryConstants.EQUAL));
			dataObject = DataAccess.get("ACPVendorDetails", criteria);
		}
		return dataObject;
	}
	
	/**
	 * Delegates to getVendorRepoDO, so an invalid vendorName gives the same -1L as a vendor that
	 * is not in the repository.
	 */
	public Long getVendorIDFromRepo(String vendorName, String teamID,
			Integer platformID) {
		String sourceMethod = "getVendorIDFromRepo";
		Long vendorID = -1L;
		try {
			DataObject dataObject = getVendorRepoDO(vendorName, teamID, platformID);
			if (!dataObject.isEmpty()) {
				vendorID = (Long) dataObject.getRow("ACPVendorDetails").get(
						"VENDOR_ID");
			}
		} catch (Exception ex) {
			appCtrlLogger.log(
					Level.SEVERE,
					sourceClass + ":" + sourceMethod
							+ ":: Vendor check in the master repo for the vendorName: "
							+ vendorName + " failed due to exception:: ", ex);
		}
		return vendorID;
	}
	
	/**
	 * Find-or-insert for a vendor. An existing row is returned unchanged, even though the name
	 * says update. When nothing matches, a new ACPVendorDetails row is added and its VENDOR_ID is
	 * read back from the data object that add returns. An invalid vendorName also leads to an
	 * insert, because getVendorRepoDO returns an empty data object for it.
	 */
	public Long addOrUpdateVendorRepo(String vendorName, String teamID, Integer platformID) {
		String sourceMethod = "addOrUpdateVendorRepo";
		Long vendorID = -1L;
		try {
			DataObject dataObject = getVendorRepoDO(vendorName, teamID,
					platformID);
			// Only a missing vendor causes a write.
			if (dataObject.isEmpty()) {
				Row row = new Row("ACPVendorDetails");
				row.set("VENDOR_NAME", vendorName);
				row.set("PLATFORM_ID", platformID);
				row.set("TEAM_ID", teamID);
				dataObject.addRow(row);
				// The result of add replaces dataObject, so the VENDOR_ID generated for the new
				// row can be read below.
				dataObject = SyMUtil.getPersistence().add(dataObject);
			}
			vendorID = (Long) dataObject.getRow("ACPVendorDetails").get(
					"VENDOR_ID");
		} catch (Exception ex) {
			appCtrlLogger
					.log(Level.SEVERE,
							sourceClass
									+ ":"
									+ sourceMethod
									+ "::Exception while adding vendor details to the vendor repository. Details: "
									+ vendorName + " : ", ex);
		}
		return vendorID;
	}
	/**
	 * A match needs SHA256_HASH, HASH_TYPE and PLATFORM_ID together, so one hash stored under
	 * another type or platform is a separate row. Unlike the vendor and product lookups there is
	 * no guard on hashValue, so a query always runs.
	 */
	public DataObject getFileHashRepoDO(String hashValue, Integer hashType, Integer platformID)
	throws Exception {
		DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
		Criteria criteria = new Criteria(Column.getColumn("ACPFileHashDetails",
				"SHA256_HASH"), hashValue, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(
				"ACPFileHashDetails", "HASH_TYPE"), hashType,
				QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn(
				"ACPFileHashDetails", "PLATFORM_ID"), platformID,
				QueryConstants.EQUAL));
		dataObject = DataAccess.get("ACPFileHashDetails", criteria);
		return dataObject;
	}

	/**
	 * Reads FILE_HASH_ID from the row that getFileHashRepoDO finds for the hash, type and
	 * platform.
	 */
	public Long getFileHashIDFromRepo(String hashValue, Integer hashType, Integer platformID) {
		String sourceMethod = "getFileHashIDFromRepo";
		Long fileHashID = -1L;
		try {
			DataObject dataObject = getFileHashRepoDO(hashValue, hashType, platformID);
			if (!dataObject.isEmpty()) {
				fileHashID = (Long) dataObject.getRow("ACPFileHashDetails").get(
						"FILE_HASH_ID");
			}
		} catch (Exception ex) {
			appCtrlLogger
					.log(Level.SEVERE,
							sourceClass
									+ ":"
									+ sourceMethod
									+ "::File Hash check in the master repo for the hashValue:" + hashValue +
									" hashType:"+hashType+"failed due to exception:: ", ex);
		}
		return fileHashID;
	}
	

	/**
	 * Insert-or-update for a file hash, returning FILE_HASH_ID. A null sha256 returns -1L before
	 * any database call. An unknown hash, type and platform triple gets a new row holding all six
	 * values. For a known triple only the descriptive columns are rewritten. Failures are logged
	 * with the file name and hash.
	 */
	public Long addOrUpdateFileHashRepo(String fileName,String sha256,String fileVersion,String productVersion,
			Integer hashType,Integer platformID) {	
		Long fileHashId = -1L;	
		String sourceMethod = "addOrUpdateFileHashRepo";
		try {
			DataObject dataObject = SyMUtil.getPersistence().constructDataObject();	
			Long osSeconds = System.currentTimeMillis();
			// The hash is part of the lookup key, so without it nothing is looked up or stored.
			if(sha256 == null) {
				return fileHashId;
			}
			dataObject = getFileHashRepoDO(sha256,hashType,platformID);
			if (dataObject.isEmpty()) {
				Row row = new Row("ACPFileHashDetails");
				row.set("FILE_NAME", fileName);
				row.set("SHA256_HASH", sha256);
				row.set("HASH_TYPE", hashType);
				row.set("PLATFORM_ID", platformID);
				row.set("FILE_VERSION", fileVersion);
				row.set("PRODUCT_VERSION", productVersion);
				dataObject.addRow(row);
			} 
			else
			{
				// Existing row: hash, type and platform formed the match, so they stay as they
				// are. FILE_NAME, FILE_VERSION and PRODUCT_VERSION are overwritten, even with
				// nulls.
				Row row = dataObject.getFirstRow("ACPFileHashDetails");
				row.set("FILE_NAME", fileName);
				row.set("FILE_VERSION", fileVersion);
				row.set("PRODUCT_VERSION", productVersion);
				dataObject.updateRow(row);
			}	
			// One update call saves either the added row or the changed row, and the data object
			// it returns is where the key is read from.
			dataObject = SyMUtil.getPersistence().update(dataObject);
			fileHashId = (Long) dataObject.getRow("ACPFileHashDetails").get("FILE_HASH_ID");
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, sourceClass +
					":"+sourceMethod+":: Exception while adding file hash details to the FileHash repository. FileName:"
					+fileName+"sha256:" + sha256, ex);
		}			
		return fileHashId;
	}
	
	/**
	 * A null from getProductDetailsDO, which comes from an invalid productName, is handled the
	 * same way as no match.
	 */
	public Long getProductIDFromRepo(String productName, String bundleID, Integer platformID) {
		String sourceMethod = "getProductIDFromRepo";
		Long productID = -1L;
		try {
			DataObject dataObject = getProductDetailsDO(productName,bundleID,platformID);
			if(dataObject !=null && !dataObject.isEmpty()){
				productID = (Long) dataObject.getRow("ACPProductDetails").get(
						"PRODUCT_ID");
			}
		} catch (Exception ex) {
			appCtrlLogger
			.log(Level.SEVERE,
					sourceClass
							+ ":"
							+ sourceMethod
							+ ":: Product Details check in the master repo for the productName: "
							+ productName + " failed due to exception:: ", ex);
		}
		return productID;
	}

	/**
	 * Unlike getVendorRepoDO, this returns null rather than an empty data object when
	 * SyMUtil.isStringValid rejects productName. Callers therefore need the null checks seen in
	 * getProductIDFromRepo and addOrUpdateProductDetailsRepo. A match needs the name, platform and
	 * bundle ID together.
	 */
	public DataObject getProductDetailsDO(String productName, String bundleID, Integer platformID)
	throws Exception {
		String sourceMethod ="getProductDetailsDO";
		DataObject dataObject = null;
		if (SyMUtil.isStringValid(productName)) {
			Criteria prodCrit = new Criteria(Column.getColumn(
					"ACPProductDetails", "PRODUCT_NAME"), productName,
					QueryConstants.EQUAL);
			prodCrit = prodCrit.and(new Criteria(Column.getColumn(
					"ACPProductDetails", "PLATFORM_ID"), platformID,
					QueryConstants.EQUAL));
			prodCrit = prodCrit.and(new Criteria(Column.getColumn(
					"ACPProductDetails", "BUNDLE_ID"), bundleID,
					QueryConstants.EQUAL));
			dataObject = DataAccess.get("ACPProductDetails", prodCrit);
		}
		return dataObject;
	}

	/**
	 * Find-or-insert for a product with a given name, bundle and platform, returning PRODUCT_ID or
	 * -1L on failure. An existing product is returned unchanged.
	 */
	public Long addOrUpdateProductDetailsRepo(String productName, String bundleID, Integer platformID){
		String sourceMethod = "addOrUpdateProductDetailsRepo";
		Long productID= -1L;
		try {
			DataObject dataObject = getProductDetailsDO(productName, bundleID, platformID);
			if(dataObject == null || dataObject.isEmpty())
			{
				// A fresh WritableDataObject is built because the lookup may have returned null.
				// It is saved with persistence update, and the generated PRODUCT_ID is read from
				// the result.
				dataObject = new WritableDataObject();
				Row row = new Row("ACPProductDetails");
				row.set("PRODUCT_NAME", productName);
				row.set("PLATFORM_ID", platformID);
				row.set("BUNDLE_ID", bundleID);
				dataObject.addRow(row);
				dataObject = SyMUtil.getPersistence().update(dataObject);
			}
			productID = (Long) dataObject.getRow("ACPProductDetails").get(
					"PRODUCT_ID");
		} catch (Exception ex) {
			appCtrlLogger
					.log(Level.SEVERE,
							sourceClass
									+ ":"
									+ sourceMethod
									+ "::Exception while adding product details to the productdetails repository. Details: "
									+ productName, ex);
		}
		
		return productID;
	}

	/**
	 * The only term in the CertificateRepo lookup is SERIAL_NUMBER.
	 */
	public DataObject getCertificateDO(Long customerId, String serialNumber) throws Exception {
		DataObject dataObject = null;
		Criteria criteria = new Criteria(Column.getColumn("CertificateRepo", "SERIAL_NUMBER"), serialNumber, QueryConstants.EQUAL);
		dataObject = DataAccess.get("CertificateRepo", criteria);
		return dataObject;
	}

	/**
	 * Declared to throw Exception, but exceptions from the lookup are caught and logged here, and
	 * -1L stays as the result.
	 */
	public Long getCertificateID(Long customerID, String serialNumber) throws Exception {
		String sourceMethod = "getCertificateID";
		Long certificateID = -1L;
		try {
			DataObject dataObject = getCertificateDO(customerID, serialNumber);
			if (!dataObject.isEmpty()) {
				certificateID = (Long) dataObject.getRow("CertificateRepo").get(
						"CERTIFICATE_ID");
			}
		} catch (Exception ex) {
			appCtrlLogger
			.log(Level.SEVERE,
					sourceClass
					+ ":"
					+ sourceMethod
					+ "::Certificate check in the certificate for the serialNumber: "
					+ serialNumber + "failed due to exception:: ", ex);
		}
		return certificateID;
	}

	/**
	 * Builds an unsaved CustomRules row from a JSON description of an executable. Each field is
	 * read only when its key is present and is stored as null otherwise, except IS_VERIFIED, which
	 * defaults to 0. Values are cast directly, so a key holding a non-String value, or an
	 * isVerified that is not an Integer, throws ClassCastException to the caller.
	 */
	private Row formCustomRuleRowFromJSON(JSONObject executableObj) throws Exception{
		
			String serialNumber = null, issuerCommonName = null, subjectCommonName = null,
					counterSerialNumber = null,
					counterIssuerName = null,
					counterSubjectName = null,
					productName = null, 
					minProductVersion = null, maxProductVersion = null, 
					minFileVersion = null, maxFileVersion = null, fileOwner = null, sha256Hash = null,
					fileName = null, fileDescription = null, vendorName = null;
			Integer isVerified = 0;
			String companyName = null;
			Row row = new Row("CustomRules");
			
			// Certificate details, with the counter signature when present
			if ( executableObj.has("serialNumber")) {
			// Once serialNumber is present, issuerCommonName and subjectCommonName must be present
			// as well, because JSONObject.get throws JSONException for a missing key.
			serialNumber = (String) executableObj.get("serialNumber");
			issuerCommonName = (String) executableObj.get("issuerCommonName");
			subjectCommonName = (String) executableObj.get("subjectCommonName");
			// The counter-signature fields are read only inside the certificate branch, so a
			// counterSerialNumber without serialNumber is ignored. When it is read,
			// counterIssuerCommonName and counterSubjectName are required too.
			if ( executableObj.has("counterSerialNumber")) {
				counterSerialNumber = (String) executableObj.get("counterSerialNumber");
				counterIssuerName = (String) executableObj.get("counterIssuerCommonName");
				counterSubjectName = (String) executableObj.get("counterSubjectName");
			}
			} 

			// A productName requires productMinVersion and productMaxVersion, for the same reason:
			// get throws when either key is missing.
			if ( executableObj.has("productName")) {
			productName = (String) executableObj.get("productName");
			minProductVersion = (String) executableObj.get("productMinVersion");
			maxProductVersion =(String) executableObj.get("productMaxVersion");
			}

			if (executableObj.has("fileOwner")) {
				fileOwner = (String) executableObj.get("fileOwner");
			}
			if (executableObj.has("fileName")) {
				fileName = (String) executableObj.get("fileName");
			} 

			if (executableObj.has("sha256Hash")) {
				sha256Hash = (String) executableObj.get("sha256Hash");
			} 

			if(executableObj.has("vendorName")) {
				vendorName =(String) executableObj.get("vendorName");
				// isVerified is read only together with vendorName. Without vendorName the default
				// 0 stays.
				if(executableObj.has("isVerified")) {
					isVerified =(Integer) executableObj.get("isVerified");
				}
			}
			
			if ( executableObj.has("fileMinVersion")) {
				minFileVersion = (String) executableObj.get("fileMinVersion");
			}
			if ( executableObj.has("fileMaxVersion")) {
				maxFileVersion = (String) executableObj.get("fileMaxVersion");
			}
			if ( executableObj.has("description")) {
				fileDescription = (String) executableObj.get("description");
			}
			if ( executableObj.has("fileOwner")) {
				fileOwner = (String) executableObj.get("fileOwner");
			}
			
			if ( executableObj.has("companyName")) {
				companyName = (String) executableObj.get("companyName");
			}
			// Every column is set, with null for each missing key, so the row describes every
			// field whether or not the JSON had it.
			row.set("COUNTER_SERIAL_NUMBER", counterSerialNumber);
			row.set("COUNTER_ISSUER_COMMON_NAME", counterIssuerName);
			row.set("COUNTER_SUBJECT_COMMON_NAME", counterSubjectName);
			row.set("SERIAL_NUMBER", serialNumber);
			row.set("ISSUER_COMMON_NAME", issuerCommonName);
			row.set("SUBJECT_COMMON_NAME", subjectCommonName);
			row.set("IS_VERIFIED", isVerified);
			
			row.set("VENDOR_NAME", vendorName);
			row.set("SHA256_HASH", sha256Hash);
			row.set("FILE_NAME", fileName);
			row.set("FILE_DESCRIPTION", fileDescription);
			row.set("FILE_OWNER", fileOwner);
	         row.set("MIN_FILE_VERSION", minFileVersion);
	         row.set("MAX_FILE_VERSION", maxFileVersion);
			row.set("MIN_PRODUCT_VERSION", minProductVersion);
			row.set("MAX_PRODUCT_VERSION", maxProductVersion);
			row.set("COMPANY_NAME", companyName);
		  return row;
	}

     /**
      * Builds a map from APP_RULE_TYPE to its localized name. The criteria pass the array 1, 2, 3,
      * 4, 5, 9 for the type column, and each stored APP_RULE_TYPE_NAME_I18N key is resolved
      * through I18N.getMsg. The result is a HashMap, so the order of the types is not defined.
      * getAllRulesForAppGroup takes its list of rule types from this map. On failure the entries
      * gathered so far are returned.
      */
     public Map getAppRuleTypeNames() {
         String sourceMethod = "getAppRuleTypeName";
         String appRuleTypeName = "";
         Map ruleTypes = new HashMap();
         Integer appRuleTypeID = -1;
         try {
             DataObject dataObject = getAppRuleTypeListDO(new Criteria(Column.getColumn("ApplicationRuleTypes", "APP_RULE_TYPE"), new int[] { 1, 2, 3, 4, 5, 9 }, 8));
             if (!dataObject.isEmpty()) {
                 Iterator iterator = dataObject.getRows("ApplicationRuleTypes");
                 while (iterator.hasNext()) {
                     Row row = (Row) iterator.next();
                     // The column holds a message key, not display text; the next line turns it
                     // into the localized name.
                     appRuleTypeName = (String) row.get("APP_RULE_TYPE_NAME_I18N");
                     appRuleTypeName = I18N.getMsg(appRuleTypeName, new Object[0]);
                     appRuleTypeID = (Integer) row.get("APP_RULE_TYPE");
                     ruleTypes.put(appRuleTypeID, appRuleTypeName);
                 }
             }
         } catch (Exception ex) {
             appCtrlLogger.log(Level.SEVERE,sourceClass + ":" + sourceMethod + ":: Exception while fetching the app rule type name from the app rule type ID: "+appRuleTypeID, ex);
         }
         return ruleTypes;
     }
     
     /**
      * Maps platform 1 and platform 2 to localized names through I18N keys. Any other value leaves
      * the empty string. A null platformType throws NullPointerException when the switch unboxes
      * it; the catch logs it and the empty string is returned.
      */
     public String getPlatformName(Integer platformType) {
         String sourceMethod = "getPlatformName";
         String groupTypeName = "";
         try {
             switch (platformType) {
                 case 1:
                     groupTypeName = I18N.getMsg("dc.common.windows", new Object[0]);
                     break;
                 case 2:
                     groupTypeName = I18N.getMsg("dc.common.mac", new Object[0]);
                     break;
             }
         } catch (Exception ex) {
             appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ":: Exception while fetching the policy name from the Platform ID:" + platformType, ex);
         }
         return groupTypeName;
     }
   
     /**
      * Group types 2 and 4 share one message key, and so do 3 and 5. Unknown types give the empty
      * string, and a null ID is caught the same way as in getPlatformName.
      */
     public String getAppGroupTypeName(Integer groupTypeID) {
         String sourceMethod = "getAppGroupTypeName";
         String groupTypeName = "";
         try {
             switch (groupTypeID) {
                 case 0:
                     groupTypeName = I18N.getMsg("smp.appctrl.appgroup.whitelist", new Object[0]);
                     break;
                 case 1:
                     groupTypeName = I18N.getMsg("smp.appctrl.appgroup.blacklist", new Object[0]);
                     break;
                 case 2:
                 case 4:
                     groupTypeName = I18N.getMsg("smp.appctrl.appgroup.priv_specific_app", new Object[0]);
                     break;
                 case 3:
                 case 5:
                     groupTypeName = I18N.getMsg("smp.appctrl.appgroup.privilege_all_whitelist", new Object[0]);
                     break;
                 case 6:
                     groupTypeName = I18N.getMsg("smp.appctrl.appgroup.child_process", new Object[0]);
                     break;
             }
         } catch (Exception ex) {
             appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ":: Exception while fetching the app group type name from the app group type ID:" + groupTypeID, ex);
         }
         return groupTypeName;
     }
        
     /**
      * Single-type form of getAppRuleTypeNames: looks up the row for appRuleTypeID and localizes
      * the name of the first match. No match, or a failure, gives the empty string.
      */
     public String getAppRuleTypeName(Integer appRuleTypeID) {
         String sourceMethod = "getAppRuleTypeName";
         String appRuleTypeName = "";
         try {
             Criteria criteria = new Criteria(Column.getColumn("ApplicationRuleTypes", "APP_RULE_TYPE"), appRuleTypeID, QueryConstants.EQUAL);
             DataObject dataObject = getAppRuleTypeListDO(criteria);
             if (!dataObject.isEmpty()) {
                 Row row = dataObject.getFirstRow("ApplicationRuleTypes");
                 appRuleTypeName = (String) row.get("APP_RULE_TYPE_NAME_I18N");
                 appRuleTypeName = I18N.getMsg(appRuleTypeName, new Object[0]);
             }
         } catch (Exception ex) {
        	 AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, " {0} :: {1} :: Exception while fetching the app rule type name from the app rule type ID: {2}", 
        			 new Object[] {sourceClass, sourceMethod, appRuleTypeID}, ex);
         }
         return appRuleTypeName;
     }
     
     // fetches the rule data in the rule type wise
     public List getAllRulesForAppGroup(Long appGroupID, Long customerID) throws SQLException {
         List<AppRuleBean> applicationRules = new ArrayList<>();
         // Each rule type returned by getAppRuleTypeNames gets its own paged query. The results
         // are joined in the map's iteration order, so the order of the rule types in the list is
         // not fixed.
         Map<Integer, String> appRuleTypes = getAppRuleTypeNames();
         for(Map.Entry<Integer, String> rule: appRuleTypes.entrySet()) {
             List<AppRuleBean> ruleArray = getIndividualRuleTypeData(customerID, appGroupID, rule.getKey(), appRuleTypes.get(rule.getKey()));
             if(ruleArray.size()>0) {
                 // Logged at SEVERE although it only reports a count, so the line appears wherever
                 // severe logging is enabled.
                 appCtrlLogger.log(Level.SEVERE,rule.getValue()+" size: "+ruleArray.size());
                 applicationRules.addAll(ruleArray);
             }
         }
         return applicationRules;
     }


	/**
	 * Reads every rule of one type in one application group of one customer. getRuleQuery supplies
	 * the joins for the type, and AppGroupService.processRuleDetailsObjFromDO turns each result
	 * row into a JSON detail string. One connection serves all pages and is closed in finally. A
	 * failure part-way is logged, and the beans collected so far are returned. Each bean gets the
	 * passed appRuleTypeName as its name.
	 */
	public List getIndividualRuleTypeData(Long customerID, Long appgroupID, Integer appRuleType, String appRuleTypeName)
			throws SQLException {
		List<AppRuleBean> applicationRules = new ArrayList<>();
		DataSet dataSet = null;
		Connection connection = null;

		try {
			connection = RelationalAPI.getInstance().getConnection();
			// Pages hold 1000 rows; after each page start moves forward by that size.
			int start = 0, offset = 1000;
			SelectQuery selectQuery = getRuleQuery(appRuleType);
			// Both the group ID and the group's customer must match, so a group ID that belongs to
			// another customer returns no rules.
			Criteria criteria = new Criteria(
					Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"),
					appgroupID, 0);
			criteria = criteria.and(new Criteria(
					Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"),
					customerID, 0));
			selectQuery.setCriteria(criteria);
			int count;
			// Rules are read page by page until a page comes back short
			do {
				// Example: the first pass asks for up to 1000 rows from start 0. If exactly 1000
				// come back, the loop runs again from start 1000. A page of 999 rows, or of 0,
				// ends it. A total that is an exact multiple of 1000 costs one more query, which
				// comes back empty.
				selectQuery.setRange(new Range(start, offset));
				// The previous page's DataSet is closed before the next query runs, so only one is
				// open at a time on the shared connection.
				if (dataSet != null) {
					dataSet.close();
				}
				dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				count = 0;
				while (dataSet.next()) {
					AppRuleBean appRuleBean = new AppRuleBean();
					Long appRuleID = dataSet.getLong("APP_RULE_ID");
					// The rule type is passed along so processRuleDetailsObjFromDO can read the
					// repository columns that getRuleQuery added for this type from the current
					// row.
					JSONObject ruleObject = AppGroupService.getInstance().processRuleDetailsObjFromDO(appRuleID,
							appRuleType, dataSet);
					appRuleBean.setAppRuleID(appRuleID);
					appRuleBean.setAppRuleName(appRuleTypeName);
					appRuleBean.setAppRuleType(appRuleType);
					appRuleBean.setRuleDetails(ruleObject.toString());

					applicationRules.add(appRuleBean);
					count++;
				}
				start += offset;
			} while (count == offset);
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, "Exception occurred while fetching rule data for individual rule types: ",
					ex);
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
			if (connection != null) {
				connection.close();
			}
		}

		return applicationRules;
	}

	/**
	 * Builds the select query for one rule type. Every type starts from MasterApplicationRules
	 * joined to its group link and to the group details, and selects APP_RULE_ID and
	 * APPLICABLE_FEATURES. A switch then adds the joins and columns of the type's repository
	 * table. Types other than 1, 2, 3, 4, 5 and 9 get only the shared part. The caller sets the
	 * criteria and the range.
	 */
	public SelectQuery getRuleQuery(Integer appRuleType) {
		SelectQuery selectQuery;
		selectQuery = new SelectQueryImpl(Table.getTable("MasterApplicationRules"));
		selectQuery.addJoin(new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel",
				new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" },
				2));
		selectQuery
				.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails",
						new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" },
						2));
		selectQuery.addSelectColumn(
				Column.getColumn("MasterApplicationRules", "APP_RULE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("MasterApplicationRules",
				"APPLICABLE_FEATURES"));
		// A fixed sort on APP_RULE_ID keeps page boundaries stable across the ranged queries in
		// getIndividualRuleTypeData.
		selectQuery.addSortColumn(new SortColumn(
				Column.getColumn("MasterApplicationRules", "APP_RULE_ID"), true));
		switch (appRuleType) {
		// Vendor rules: the link goes to ACPVendorRules and then to the vendor repository, adding
		// the vendor columns and the rule's VERIFICATION_STATUS.
		case 1:
			selectQuery
					.addJoin(new Join("ACPApplicationGroupToRulesRel", "ACPVendorRules",
							new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" },
							2));
			selectQuery.addJoin(new Join("ACPVendorRules", "ACPVendorDetails",
					new String[] { "VENDOR_ID" }, new String[] { "VENDOR_ID" },
					2));

			selectQuery.addSelectColumns(getRepoSelectColumnList("ACPVendorDetails"));
			selectQuery.addSelectColumn(Column.getColumn("ACPVendorRules",
					"VERIFICATION_STATUS"));
			break;
		// Product rules reach both the product and its vendor through ACPProductVendorRel, so
		// PRODUCT_VENDOR_ID is selected with the product and vendor columns.
		case 2:
			selectQuery
					.addJoin(new Join("ACPApplicationGroupToRulesRel",
							"ACPProductRules", new String[] { "APP_RULE_ID" },
							new String[] { "APP_RULE_ID" }, 2));
			selectQuery.addJoin(new Join("ACPProductRules",
					"ACPProductVendorRel",
					new String[] { "PRODUCT_VENDOR_ID" },
					new String[] { "PRODUCT_VENDOR_ID" }, 2));
			selectQuery
					.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails",
							new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" },
							2));
			selectQuery
					.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails",
							new String[] { "VENDOR_ID" }, new String[] { "VENDOR_ID" },
							2));

			selectQuery.addSelectColumns(getRepoSelectColumnList("ACPProductDetails"));
			selectQuery.addSelectColumns(getRepoSelectColumnList("ACPVendorDetails"));
			selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel",
					"PRODUCT_VENDOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ACPProductRules",
					"VERIFICATION_STATUS"));
			break;
		// Executable rules go from the rule list to the executable-product-vendor link, and from
		// there to the executable details and, through ACPProductVendorRel, to the vendor.
		// EXE_PRODUCT_VENDOR_ID identifies the rule's target.
		case 3:
			selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel",
					"ACPExecutableRuleList", new String[] { "APP_RULE_ID" },
					new String[] { "APP_RULE_ID" }, 2));
			selectQuery.addJoin(new Join("ACPExecutableRuleList",
					"ACPExeProductVendorRel",
					new String[] { "EXE_PRODUCT_VENDOR_ID" },
					new String[] { "EXE_PRODUCT_VENDOR_ID" }, 2));
			selectQuery.addJoin(new Join("ACPExeProductVendorRel",
					"ACPExecutableDetails",
					new String[] { "EXECUTABLE_ID" },
					new String[] { "EXECUTABLE_ID" }, 2));
			selectQuery.addJoin(new Join("ACPExeProductVendorRel",
					"ACPProductVendorRel",
					new String[] { "PRODUCT_VENDOR_ID" },
					new String[] { "PRODUCT_VENDOR_ID" }, 2));
			selectQuery.addJoin(new Join("ACPProductVendorRel",
					"ACPVendorDetails",
					new String[] { "VENDOR_ID" },
					new String[] { "VENDOR_ID" }, 2));

			selectQuery.addSelectColumns(getRepoSelectColumnList("ACPExecutableDetails"));
			selectQuery.addSelectColumns(getRepoSelectColumnList("ACPVendorDetails"));
			selectQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel",
					"EXE_PRODUCT_VENDOR_ID"));
			break;
		// Hash rules also join ACPHashExeProductVendorRel through an explicit column-equality
		// criteria. This join is needed because the ACPFileHashDetails column list from
		// getRepoSelectColumnList includes IS_VERIFIED from that table.
		case 4:
			selectQuery
					.addJoin(new Join("ACPApplicationGroupToRulesRel",
							"ACPFileHashRules",
							new String[] { "APP_RULE_ID" },
							new String[] { "APP_RULE_ID" }, 2));
			selectQuery.addJoin(new Join("ACPFileHashRules",
					"ACPFileHashDetails",
					new String[] { "FILE_HASH_ID" },
					new String[] { "FILE_HASH_ID" }, 2));
			Criteria hashJoinCriteria = new Criteria(
					Column.getColumn("ACPHashExeProductVendorRel",
							"FILE_HASH_ID"),
					Column.getColumn("ACPFileHashDetails",
							"FILE_HASH_ID"),
					0);
			selectQuery.addJoin(new Join("ACPFileHashDetails",
					"ACPHashExeProductVendorRel",
					hashJoinCriteria, 2));
			selectQuery.addSelectColumns(getRepoSelectColumnList("ACPFileHashDetails"));
			// Grouping by the selected columns keeps one row per rule when a hash has several links.
			selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
			break;
		// Folder rules have no repository table; the path is stored on ApprovedFolderRules itself.
		case 5:
			selectQuery.addJoin(
					new Join("ACPApplicationGroupToRulesRel", "ApprovedFolderRules",
							new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" },
							2));
			selectQuery.addSelectColumn(Column.getColumn("ApprovedFolderRules",
					"FOLDER_PATH"));
			break;
		// Store app rules reach the store app repository through StoreAppRuleList.
		case 9:
			selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel",
					"StoreAppRuleList", new String[] { "APP_RULE_ID" },
					new String[] { "APP_RULE_ID" }, 2));

			selectQuery.addJoin(new Join("StoreAppRuleList",
					"StoreAppRepo", new String[] { "STOREAPP_ID" },
					new String[] { "STOREAPP_ID" }, 2));
			selectQuery.addSelectColumns(getRepoSelectColumnList("StoreAppRepo"));
			break;
		}
		return selectQuery;
	}

	/**
	 * Lists a customer's application groups, with the creator's USER_ID and FIRST_NAME, sorted by
	 * GROUP_NAME. The GROUP_TYPE criteria takes the list 0 and 1. Without customGroupID only
	 * groups with GROUP_CATEGORY 0 are returned. With one, the groups linked to that custom
	 * group's policy are returned instead, whatever their category. Exceptions are logged and
	 * rethrown.
	 */
	public DataObject getAllAppGroups(Long customerID, Long customGroupID) throws DataAccessException {
		final String sourceMethod = "getAllAppGroups";
		DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
		appCtrlLogger.log(Level.FINEST, sourceClass + ":" + sourceMethod + "::Going to fetch All App group details ");

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
			selectQuery.addJoin(new Join("ApplicationGroupDetails", "AaaUser",
					new String[] { "CREATED_BY" }, new String[] { "USER_ID" }, 2));
			Criteria criteria = new Criteria(
					Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"),
					customerID, 0);
			List groupTypeList = new ArrayList();
			groupTypeList.add(Integer.valueOf(0));
			groupTypeList.add(Integer.valueOf(1));
			criteria = criteria.and(new Criteria(
					Column.getColumn("ApplicationGroupDetails",
							"GROUP_TYPE"),
					groupTypeList.toArray(), 8));
			SortColumn sortColumn = new SortColumn(Column.getColumn("ApplicationGroupDetails",
					"GROUP_NAME"), true);

			if (customGroupID != null) {
				// Only the first policy ID that SMPPolicyDataProvider returns for the custom group
				// is used. An empty result makes get(0) throw IndexOutOfBoundsException, which is
				// logged and rethrown.
				Long policyID = (Long) SMPPolicyDataProvider.getInstance()
						.getPolicyIDAssociatedToGroup(customGroupID, "AppGroup").get(0);

				Join policyGroupJoin = new Join("ApplicationGroupDetails",
						"ApplicationPolicyToGroupRel",
						new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" },
						2);
				selectQuery.addJoin(policyGroupJoin);
				criteria = criteria.and(new Criteria(
						Column.getColumn("ApplicationPolicyToGroupRel", "APP_POLICY_ID"),
						policyID, 0));
			} else {
				criteria = criteria.and(new Criteria(
						Column.getColumn("ApplicationGroupDetails",
								"GROUP_CATEGORY"),
						Integer.valueOf(0), 0));
			}

			selectQuery.addSortColumn(sortColumn);
			selectQuery.setCriteria(criteria);
			// '*' selects every ApplicationGroupDetails column; from AaaUser only the two creator
			// columns are added.
			selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "*"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			dataObject = SyMUtil.getPersistence().get(selectQuery);

		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE,
					sourceClass + ":" + sourceMethod + ":: Exception while fetching the app group details ", ex);
			throw ex;
		}
		return dataObject;
	}

	/**
	 * Fetches one group row by ID, limited to the customer, so a group ID that belongs to another
	 * customer gives an empty result. addOrUpdateAppGroupDetails uses it to load the row it edits.
	 * Exceptions are logged and rethrown.
	 */
	public DataObject getAppGroupDetails(Long customerID, Long appGroupID) throws Exception {
		final String sourceMethod = "getAppGroupDetails";
		DataObject dataObject = null;
		appCtrlLogger.log(Level.FINEST,
				sourceClass + ":" + sourceMethod + "::Going to fetch the app group details from the DB for the appGroupID:"
						+ appGroupID);

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
			Criteria criteria = new Criteria(
					Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"),
					appGroupID, 0);
			criteria = criteria.and(new Criteria(
					Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"),
					customerID, 0));
			SortColumn sortColumn = new SortColumn(Column.getColumn("ApplicationGroupDetails",
					"GROUP_NAME"), true);
			selectQuery.addSortColumn(sortColumn);

			selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "*"));
			selectQuery.setCriteria(criteria);
			dataObject = DataAccess.get(selectQuery);

		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE,
					sourceClass + ":" + sourceMethod
							+ ":: Exception while fetching the app group details from the DB for the appGroupID:"
							+ appGroupID,
					ex);
			throw ex;
		}
		return dataObject;
	}

	/**
	 * Returns the group rows for a list of IDs within one customer, together with their
	 * ApplicationPolicyToGroupRel rows, sorted by APP_GROUP_ID. deleteAppGroupDetails uses it to
	 * learn which of the requested IDs belong to the customer before it clears their rules.
	 * Exceptions are logged and rethrown.
	 */
	public DataObject getAppGroupPolicyDetails(List<Long> appGroupIDs, Long customerID) throws Exception {
		final String sourceMethod = "getAppGroupDetails";
		DataObject dataObject = null;
		appCtrlLogger.log(Level.FINEST,
				sourceClass + ":" + sourceMethod + "::Going to fetch the app group details from the DB for the appGroupID:"
						+ appGroupIDs);

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
			selectQuery.addJoin(
					new Join("ApplicationGroupDetails",
							"ApplicationPolicyToGroupRel",
							new String[]{"APP_GROUP_ID"},
							new String[]{"APP_GROUP_ID"},
							1));
			Criteria criteria = new Criteria(
					Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"),
					appGroupIDs.toArray(), 8);
			criteria = criteria.and(new Criteria(
					Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"),
					customerID, 0));
			SortColumn sortColumn = new SortColumn(Column.getColumn("ApplicationGroupDetails",
					"APP_GROUP_ID"), true);

			selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "*"));
			// Selecting all columns of the link table returns the policy links in the same data
			// object, where callers can read them next to the group rows.
			selectQuery.addSelectColumn(Column.getColumn("ApplicationPolicyToGroupRel", "*"));
			selectQuery.addSortColumn(sortColumn);
			selectQuery.setCriteria(criteria);
			dataObject = DataAccess.get(selectQuery);

		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE,
					sourceClass + ":" + sourceMethod
							+ ":: Exception while fetching the app group details from the DB for the appGroupID:"
							+ appGroupIDs,
					ex);
			throw ex;
		}
		return dataObject;
	}

	/**
	 * Sets LAST_UPDATED_TIME and LAST_MODIFIED_BY on one group with a direct UpdateQuery, without
	 * loading the row. Failures are only logged, so callers cannot tell whether the values were
	 * written.
	 */
	public void updateAppGroupMeta(Long appGroupID, Long modifiedTime, Long modifiedBy) {
		final String sourceMethod = "updateAppGroupMeta";
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("ApplicationGroupDetails");
			updateQuery.setCriteria(new Criteria(
					Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"),
					appGroupID, 0));
			updateQuery.setUpdateColumn("LAST_UPDATED_TIME", modifiedTime);
			updateQuery.setUpdateColumn("LAST_MODIFIED_BY", modifiedBy);
			SyMUtil.getPersistence().update(updateQuery);
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, sourceMethod + ": Exception occurred while updating Appgroup time");
		}
	}

	/**
	 * Returns string properties of the first group that matches the customer and the optional
	 * filters, or null. A null or -1 customerID only logs. At least one usable narrowing filter is
	 * required; otherwise no query runs and null is returned instead of an arbitrary group of the
	 * customer. Values are converted with toString. DESCRIPTION falls back to an empty string, but
	 * a null in any other column makes toString throw, and the catch then returns null.
	 */
	public Properties getAppGroupProps(Long customerID, Long appGroupID, List appGroupTypeList,
			Integer appGroupCategory) {
		final String sourceMethod = "getAppGroupProps";
		Properties appGroupProps = null;
		if (customerID != null && customerID != -1) {
			try {
				Criteria criteria = new Criteria(
						Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"),
						customerID, 0);
				Criteria appGroupIDCrit = null, appGroupTypeCrit = null, appGroupCatCrit = null;

				// A null or -1 appGroupID simply leaves the ID filter out.
				if (appGroupID != null && appGroupID != -1) {
					appGroupIDCrit = new Criteria(
							Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"),
							appGroupID, 0);
				}

				// The type filter applies only when every listed type is in
				// AppCtrlConstants.APPGROUP_TYPES. One unknown type drops the whole filter rather
				// than narrowing it.
				if (isValidAppGroupType(appGroupTypeList)) {
					appGroupTypeCrit = new Criteria(Column.getColumn("ApplicationGroupDetails",
							"GROUP_TYPE"), appGroupTypeList.toArray(),
							8);
				}

				// A category outside AppCtrlConstants.APPGROUP_CATEGORIES is ignored in the same
				// way.
				if (appGroupCategory != null
						&& Arrays.asList(AppCtrlConstants.APPGROUP_CATEGORIES).contains(appGroupCategory)) {
					appGroupCatCrit = new Criteria(Column.getColumn("ApplicationGroupDetails",
							"GROUP_CATEGORY"), appGroupCategory, 0);
				}

				// Each filter that was built is and-ed onto the customer term; filters that were
				// skipped leave the criteria as it was.
				if (appGroupIDCrit != null || appGroupTypeCrit != null || appGroupCatCrit != null) {
					criteria = (appGroupIDCrit != null) ? criteria.and(appGroupIDCrit) : criteria;
					criteria = (appGroupTypeCrit != null) ? criteria.and(appGroupTypeCrit) : criteria;
					criteria = (appGroupCatCrit != null) ? criteria.and(appGroupCatCrit) : criteria;

					DataObject dataObject = DataAccess.get("ApplicationGroupDetails", criteria);

					if (!dataObject.isEmpty()) {
						appGroupProps = new Properties();

						Row row = dataObject.getFirstRow("ApplicationGroupDetails");

						appGroupProps.put("APP_GROUP_ID", row.get("APP_GROUP_ID").toString());
						appGroupProps.put("DESCRIPTION", row.get("DESCRIPTION") != null ? row.get("DESCRIPTION").toString() : "");
						appGroupProps.put("GROUP_NAME", row.get("GROUP_NAME").toString());
						appGroupProps.put("GROUP_TYPE",
								row.get("GROUP_TYPE").toString());
						appGroupProps.put("PLATFORM_ID", row.get("PLATFORM_ID").toString());
						appGroupProps.put("GROUP_CATEGORY",
								row.get("GROUP_CATEGORY").toString());
						appGroupProps.put("MANUAL_ELEVATION",
								row.get("MANUAL_ELEVATION").toString());
						appGroupProps.put("CREATED_BY", row.get("CREATED_BY").toString());
						appGroupProps.put("CREATED_TIME",
								row.get("CREATED_TIME").toString());
						appGroupProps.put("LAST_MODIFIED_BY",
								row.get("LAST_MODIFIED_BY").toString());
						appGroupProps.put("LAST_UPDATED_TIME",
								row.get("LAST_UPDATED_TIME").toString());
					}
				}
			} catch (Exception ex) {
				// Reset so that a failure part-way through filling the properties never returns a
				// partly filled object.
				appGroupProps = null;
				AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE,
						"{0}:{1}::Exception occurred while getting appgroup Properties",
						new Object[] { sourceClass, sourceMethod }, ex);
			}
		} else {
			appCtrlLogger.log(Level.SEVERE, "{0}:{1}::Invalid Customer ID",
					new Object[] { sourceClass, sourceMethod });
		}

		return appGroupProps;
	}

	/**
	 * True only for a non-null, non-empty list in which every element is found in
	 * AppCtrlConstants.APPGROUP_TYPES. The check uses equals, so an element of another boxed type
	 * does not match.
	 */
	private boolean isValidAppGroupType(List appGroupTypeList) {
		if (appGroupTypeList != null && !appGroupTypeList.isEmpty()) {
			List validAppGroupTypes = Arrays.asList(AppCtrlConstants.APPGROUP_TYPES);
			for (Object appGroupType : appGroupTypeList) {
				if (!validAppGroupTypes.contains(appGroupType)) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Update Application group details in DB
	 *
	 * @param customerID
	 * @param userID
	 * @param groupID
	 * @param groupName
	 * @param appGroupCategory
	 * @param groupType
	 * @param platformID
	 * @param description
	 * @param isElevationEnabled
	 * @return groupID
	 * @throws Exception
	 */
	public Long addOrUpdateAppGroupDetails(Long customerID, Long userID, Long groupID, String groupName,
										   Integer appGroupCategory, Integer groupType, Integer platformID,
										   String description, Boolean isElevationEnabled) throws Exception {
		// A null or -1 groupID creates a new group whose created and modified times are the same
		// instant. Any other ID edits that customer's existing row. The saved row's APP_GROUP_ID
		// is returned, and errors are logged with the group details and rethrown.
		String sourceMethod = "addOrUpdateAppGroupDetails";
		appCtrlLogger.logp(Level.FINEST, sourceClass, sourceMethod,
				"::Going to update the app group details in the DB. Details: {0} , {1} , {2} , {3} , {4}",
				new Object[] { groupID, groupName, appGroupCategory, groupType, description });
		try {
			long currentTime = System.currentTimeMillis();
			DataObject dataObject = null;
			if (groupID == null || groupID == -1) {
				dataObject = SyMUtil.getPersistence().constructDataObject();
				Row row = new Row("ApplicationGroupDetails");
				row.set("CUSTOMER_ID", customerID);
				row.set("GROUP_NAME", groupName);
				row.set("GROUP_TYPE", groupType);
				row.set("PLATFORM_ID", platformID);
				row.set("GROUP_CATEGORY", appGroupCategory);
				row.set("MANUAL_ELEVATION", isElevationEnabled);
				row.set("DESCRIPTION", description);
				row.set("CREATED_TIME", currentTime);
				row.set("LAST_UPDATED_TIME", currentTime);
				row.set("LAST_MODIFIED_BY", userID);
				row.set("CREATED_BY", userID);
				dataObject.addRow(row);
			} else {
				// The edit loads the row limited to customerID. If no row is found, no field is
				// changed.
				dataObject = getAppGroupDetails(customerID, groupID);
				if (dataObject != null && !dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow("ApplicationGroupDetails");
					// A name that SyMUtil.isStringValid rejects is skipped, so a partial edit
					// keeps the current name.
					if (SyMUtil.isStringValid(groupName)) {
						row.set("GROUP_NAME", groupName);
					}
					// A description that contains the text "null" anywhere is not written, so a
					// stringified null does not overwrite the stored text. An empty description is
					// written.
					if (description != null && !description.contains("null")) {
						row.set("DESCRIPTION", description);
					}
					// groupType changes only to a value listed in
					// AppCtrlConstants.PRIVILEGE_TYPES. Other values, null or -1 leave the stored
					// type alone.
					if (groupType != null && groupType != -1) {
						if (Arrays.asList(AppCtrlConstants.PRIVILEGE_TYPES).contains(groupType)) {
							row.set("GROUP_TYPE", groupType);
						}
					}
					// MANUAL_ELEVATION is always overwritten, so passing null stores null.
					row.set("MANUAL_ELEVATION", isElevationEnabled);
					row.set("LAST_UPDATED_TIME", currentTime);
					row.set("LAST_MODIFIED_BY", userID);
					dataObject.updateRow(row);
				}
			}
			// One update call inserts the new row or saves the edited one, and the data object it
			// returns holds the generated APP_GROUP_ID for a new group.
			dataObject = SyMUtil.getPersistence().update(dataObject);
			groupID = (Long) dataObject.getRow("ApplicationGroupDetails").get("APP_GROUP_ID");
			return groupID;
		} catch (final Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE,
					" {0} :: {1} :: Exception while add/update appgroups. Details: {2} , {3} , {4} , {5} , {6} ",
					new Object[] { sourceClass, sourceMethod, groupID, groupName, appGroupCategory, groupType,
							description },
					ex);
			throw ex;
		}
	}



	/**
	 * Get App Rule Counts
	 *
	 * @param appGroupId
	 * @return Map with Count of Rules
	 * @throws SQLException
	 */
	public static HashMap<String, Long> getAppRulesCount(Long appGroupId) throws SQLException {
		// Runs one grouped count over rule links and fills the map from a RelationalAPI DataSet.
		// The data set and connection are closed in finally.
		String sourceMethod = "getAppRulesCount";
		HashMap<String, Long> appRuleCountMap = new HashMap<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("MasterApplicationRules"));
		Criteria criteria = null;

		// With a null or -1 ID no criteria is set, and the counts cover rules of all groups.
		if (appGroupId != null && appGroupId != -1) {
			criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL);
		}
		Join join = new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel", new String[]{ "APP_RULE_ID" },new String[]{ "APP_RULE_ID" }, Join.INNER_JOIN);
		query.addJoin(join);
		query.addSelectColumn(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"));
		// Grouping by APP_RULE_TYPE with a count of the group-link column gives one row per rule
		// type. Example: a group with 3 vendor rules and 2 hash rules gives the entries "1"→3 and
		// "4"→2, keyed by the type's string form.
		query.addGroupByColumn(Column.getColumn("MasterApplicationRules", "APP_RULE_TYPE"));
		Column column = Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID").count();
		column.setColumnAlias("COUNT");
		query.addSelectColumn(column);
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		DataSet dataSet = null;
		Connection conn = null;
		try {
			conn = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, conn);
			if (dataSet != null) {
				while (dataSet.next()) {

					// Both values are converted through toString rather than cast, so the method
					// does not depend on which numeric types the driver returns.
					appRuleCountMap.put(dataSet.getValue("APP_RULE_TYPE").toString(),
							Long.parseLong(dataSet.getValue("COUNT").toString()));
				}
			}
		} catch (Exception e) {
			// Failures are logged, and the counts read so far are returned rather than an
			// exception.
			appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::App Group summary Graph : Get rule count", e);
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return appRuleCountMap;
	}


	/**
	 * Queues AppCtrlOnDemandTask on appCtrlPool through the scheduler API's
	 * executeAsynchronousWithDelay. The task properties carry the resource, customer, policy,
	 * status, applied time and remarks, and taskName appears in both maps. Properties is a
	 * Hashtable, so a null status, appliedTime or remarks makes put throw NullPointerException
	 * before anything is scheduled.
	 */
	public void invokeResourcePolicyUpdate(AppCtrlPolicyBean policyBean, Long customerID , Integer status , Long appliedTime , String remarks) throws Exception {
		HashMap taskInfoMap = new HashMap();
		taskInfoMap.put("taskName", "ResourcePolicyUpdate");
		taskInfoMap.put("schedulerTime", System.currentTimeMillis());
		taskInfoMap.put("poolName", "appCtrlPool");
		Properties taskProps = new Properties();
		taskProps.put("resourceID",policyBean.getResourceID());
		taskProps.put("customerID", customerID);
		taskProps.put("policyID" , policyBean.getPolicyID());
		taskProps.put("status" , status);
		taskProps.put("appliedTime" , appliedTime);
		taskProps.put("remarks" , remarks);
		taskProps.put("taskName", "ResourcePolicyUpdate");

		ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay(AppCtrlOnDemandTask.class.getCanonicalName(), taskInfoMap, taskProps);
	}

	/**
	 * Schedules AppCtrlMasterRepoUpdator to run asynchronously on appCtrlPool with the customer
	 * and the caller's currentTime, and returns without waiting. As above, null values cannot be
	 * stored in the Properties.
	 */
	public void invokeMasterAppUpdateAsync(Long customerID, Long currentTime) {
		HashMap taskInfoMap = new HashMap();
		taskInfoMap.put("taskName", "AppMasterRepoUpdator");
		taskInfoMap.put("schedulerTime", System.currentTimeMillis());
		taskInfoMap.put("poolName", "appCtrlPool");
		Properties taskProp = new Properties();
		taskProp.put("customerID",customerID);
		taskProp.put("currentTime",currentTime);
		ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(AppCtrlMasterRepoUpdator.class.getCanonicalName(), taskInfoMap, taskProp);
	}

	/**
	 * Runs AppCtrlAgentDataUtil.populateScanData on the calling thread and logs any failure
	 * instead of passing it on.
	 */
	public void updateMasterAppData(JSONArray resToRunArr, Long resourceID, Long customerID, Integer platformType) {
		try {
			AppCtrlAgentDataUtil.populateScanData(resToRunArr, resourceID, customerID, platformType);
		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, "Exception occurred: ", e);
		}
	}

	/**
	 * Turns the listing filters in filterProps into one Criteria for
	 * getRepositoryDetailsForRuleCreation, or null when none apply. ruleDependencyTables supplies
	 * repoTableName, joinColumnName, ruleTableName and repoMappingTableName. Besides returning
	 * criteria, it may add a left join to the query for the isAssociated filter, so it must be
	 * called on the final query object.
	 */
	private Criteria getFilterCriteriaForRules(Properties filterProps, SelectQuery query , Hashtable ruleDependencyTables , Integer platformType) throws Exception {

		Criteria filterCriteria = null;
		// Read from AppCtrlParamUtil's cache for the platform on every call; only the executable
		// branch below uses it.
		HashMap unknownAppIDs = AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(platformType);
		String repoTableName = (String) ruleDependencyTables.get("repoTableName");
		String joinColumn = (String)ruleDependencyTables.get("joinColumnName");
		// isVerified applies only to the four repository tables named here. Its Boolean is turned
		// into 0 or 1 and compared with ACPHashExeProductVendorRel.IS_VERIFIED.
		if(filterProps.containsKey("isVerified") && (repoTableName.equals("ACPVendorDetails") || repoTableName.equals("ACPProductDetails") || repoTableName.equals("ACPFileHashDetails") || repoTableName.equals("ACPExecutableDetails"))) {
			Boolean isVerifiedBool=  (Boolean)filterProps.get("isVerified");
			Integer isVerified = isVerifiedBool ==false? 0 : 1;
			filterCriteria =  new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, QueryConstants.EQUAL);
		}
		// Only the presence of isElevated is checked; its value is not read. It limits rows to
		// IS_ELEVATED equal to AppCtrlConstants.SELF_ELEVATED, except for store app listings,
		// whose query does not include ACPHashExeProductVendorRel.
		if (filterProps.containsKey("isElevated") && !repoTableName.equalsIgnoreCase("StoreAppRepo")) {
			Criteria privCriteria = new Criteria(new Column("ACPHashExeProductVendorRel", "IS_ELEVATED"), AppCtrlConstants.SELF_ELEVATED, QueryConstants.EQUAL);
			filterCriteria = (filterCriteria == null) ? privCriteria : filterCriteria.and(privCriteria);
		}
		// exeWithoutProd counts as false when it is absent.
		Boolean isExeWithoutProduct = (Boolean)filterProps.getOrDefault("exeWithoutProd", Boolean.FALSE);
		// Executable listings always get a term here. With exeWithoutProd, rows are limited to the
		// platform's unknown product-vendor link. Otherwise rows on the platform's unknown vendor
		// are excluded, and on platform 1 the rows must also have IS_VERIFIED equal to
		// VERIFIED_PRODUCTS.
		if(repoTableName.equals("ACPExecutableDetails")){
			Criteria exeCriteria = null;
			if(isExeWithoutProduct){
				Long unknownPVRel = 0L;
				// The constant array is indexed by platformType to get the cache key. A key
				// missing from the cache makes toString throw.
				unknownPVRel = Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_VENDOR_ID[platformType]).toString());
				exeCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"),  unknownPVRel, QueryConstants.EQUAL);
			}
			else{
				Long unknownVendorID = 0L;
				unknownVendorID = Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformType]).toString());
				exeCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownVendorID, QueryConstants.NOT_EQUAL);
				if(platformType==1){
					exeCriteria =  exeCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"),AppCtrlConstants.VERIFIED_PRODUCTS,QueryConstants.EQUAL));
				}
			}
			filterCriteria = (filterCriteria == null) ? exeCriteria : filterCriteria.and(exeCriteria);
		}
		// isAssociated chooses between repository rows that a policy-linked group already has a
		// rule for and rows that no such group has, using the derived table from
		// getAssociatedRuleTable.
		if (filterProps.containsKey("isAssociated")) {
			Boolean isAssociated = (Boolean) filterProps.get("isAssociated");
			String ruleTableName = (String) ruleDependencyTables.get("ruleTableName");
			// getRepositoryDetailsForRuleCreation puts RESOURCE_ID into filterProps when a custom
			// group applies. Without it, -1 is passed and getAssociatedRuleTable covers all
			// policies.
			Long customGroupId = filterProps.containsKey("RESOURCE_ID") ? (Long) filterProps.get("RESOURCE_ID") : -1;

			DerivedTable associatedApps = getAssociatedRuleTable(customGroupId, ruleTableName,repoTableName,joinColumn);
			// Associated rows have a matching join column in the derived table; unassociated ones have null
			Criteria associatedCriteria = new Criteria(Column.getColumn(associatedApps.getTableAlias(), joinColumn), null, isAssociated == false ? 0 : 1);
			// The join is left so that repository rows without any association stay in the result
			// with null in the derived column. It attaches to the repoMappingTableName table on
			// joinColumn.
			query.addJoin(new Join(Table.getTable((String)ruleDependencyTables.get("repoMappingTableName")), associatedApps, new String[]{joinColumn}, new String[]{joinColumn}, Join.LEFT_JOIN));

			filterCriteria = (filterCriteria != null) ? filterCriteria.and(associatedCriteria) : associatedCriteria;
		}
		return filterCriteria;
	}

	/**
	 * Builds the derived table "associatedApps" of distinct joinColumn values from ruleTableName,
	 * for rules reachable from a policy through its application groups of GROUP_TYPE 0 or 1. With
	 * a positive customGroupId, the base query is SMPPolicyDataProvider's policy-to-custom-group
	 * association query, filtered on FilterToCustomGroupRel.GROUP_RESOURCE_ID. Otherwise it starts
	 * from Policy alone and covers every policy.
	 */
	private DerivedTable getAssociatedRuleTable(Long customGroupId, String ruleTableName, String repoTableName, String joinColumn) {
		String sourceMethod = "getAssociatedRuleIds";
		Criteria criteria = null;
		SelectQuery associatedPolicySQ = new SelectQueryImpl(Table.getTable("Policy"));
		if (customGroupId != null && customGroupId > 0) {
			associatedPolicySQ = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
			criteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL);
		}
		associatedPolicySQ.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
		associatedPolicySQ.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
		associatedPolicySQ.addJoin(new Join("ApplicationGroupDetails", "ACPApplicationGroupToRulesRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
		associatedPolicySQ.addJoin(new Join("ACPApplicationGroupToRulesRel", ruleTableName, new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, Join.INNER_JOIN));
		// The column is aliased to its own name, so the outer query can refer to it as
		// associatedApps plus joinColumn.
		associatedPolicySQ.addSelectColumn(new Column(ruleTableName, joinColumn, joinColumn));
		Criteria appGroupCriteria =  new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"),
				new Integer[]{Integer.valueOf(0), Integer.valueOf(1)},QueryConstants.IN);
		criteria = (criteria == null) ? appGroupCriteria : criteria.and(appGroupCriteria);

		associatedPolicySQ.setCriteria(criteria);
		// Grouping by the one selected column removes duplicate values, so the left join in
		// getFilterCriteriaForRules cannot multiply repository rows.
		associatedPolicySQ.setGroupByClause(new GroupByClause(associatedPolicySQ.getSelectColumns()));
		return new DerivedTable("associatedApps", associatedPolicySQ);
	}

	/**
	 * Default ascending sort for each rule-type listing. Type 5 and unknown types get none. Type 2
	 * sorts by vendor name and then IS_VERIFIED, and type 9 by publisher and then display name.
	 * The arrow switch has no fall-through.
	 */
	public List<SortColumn> getSortColumnList(Integer appRuleTypeID) {
		List<SortColumn> sortColumns = new ArrayList<>();

		switch (appRuleTypeID) {
			case 1 -> sortColumns.add(new SortColumn("ACPVendorDetails", "VENDOR_NAME", true));
			case 2 -> {
				sortColumns.add(new SortColumn("ACPVendorDetails", "VENDOR_NAME", true));
				sortColumns.add(new SortColumn("ACPHashExeProductVendorRel", "IS_VERIFIED", true));
			}
			case 4 -> sortColumns.add(new SortColumn("ACPFileHashDetails", "FILE_NAME", true));
			case 9 -> {
				sortColumns.add(new SortColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME", true));
				sortColumns.add(new SortColumn("StoreAppRepo", "DISPLAY_NAME", true));
			}
			case 3 -> sortColumns.add(new SortColumn("ACPVendorDetails", "VENDOR_NAME", true));
			default -> {
			}
		}

		return sortColumns;
	}

    /**
     * Builds, without running it, the paged query that lists repository entries from which rules
     * can be created: vendors, products, executables, hashes or store apps. The base is
     * ACPHashExeProductVendorRel, optionally joined to the entries seen on a selected custom
     * group's members, then extended per rule type. getFilterCriteriaForRules supplies filters,
     * getSortColumnList the sort, and addSearchCriteriaForAppRuleRepo the text search. filterProps
     * must hold platformID and is changed. On failure the error is logged, and the query built so
     * far, possibly null, is returned.
     */
    public SelectQuery getRepositoryDetailsForRuleCreation(Long customerID, Integer appRuleTypeID, Long customGroupID, Integer cgCategory, String searchStr, Integer startIndex, Integer limit, Properties filterProps) {
        String sourceMethod = "getRepositoryDetailsForRuleCreation";
        boolean isAllMgComputer = false;
        boolean isDynamicCG = false;
        SelectQuery selectQuery = null;
        Integer platformType = (Integer) filterProps.get("platformID");
        // This lookup runs before the try block, so an exception from it reaches the caller
        // instead of being logged.
        HashMap unknownAppIDs = AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(platformType);
        try {
            // cgCategory 10 sets isAllMgComputer and 2 sets isDynamicCG; any other value leaves
            // both false.
            if (cgCategory != null) {
                if (cgCategory.intValue() == 10) {
                    isAllMgComputer = true;
                } else if (cgCategory.intValue() == 2) {
                    isDynamicCG = true;
                }
            }
            Hashtable ruleDependencyTables = AppCtrlRulesHandler.getInstance().getAppRulesDependencyTables(appRuleTypeID);
            Criteria criteria = null;
            Criteria cgCriteria = null;
            // A group counts as selected only when it is not the ID returned by
            // CustomGroupingHandler.getAllManagedGroupResourceId and cgCategory is positive. A
            // non-null customGroupID with a null cgCategory makes intValue throw
            // NullPointerException, which the catch logs.
            Boolean isCgSelected = customGroupID != null && !customGroupID.equals(CustomGroupingHandler.getAllManagedGroupResourceId(customerID, 1)) && cgCategory.intValue() > 0;

            selectQuery = new SelectQueryImpl(Table.getTable("ACPHashExeProductVendorRel"));
            // Store app listings (type 9) build their own group restriction further down, so this
            // subquery join is only for the other types.
            if (isCgSelected && !appRuleTypeID.equals(9)) {
                SelectQuery innerQuery = null;
                // Dynamic groups reuse SMPResourceUtil's member query. Static groups build member,
                // managed computer, security resource and executable list joins, filtered on the
                // group and on MANAGED_STATUS 61.
                if (isDynamicCG) {
                    innerQuery = SMPResourceUtil.getInstance().getDynamicCGQuery(customGroupID, null, customerID);
                    innerQuery.addJoin(new Join("SecurityManagedResource", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                } else if (!isAllMgComputer) {
                    innerQuery = new SelectQueryImpl(new Table("CustomGroupMemberRel"));
                    innerQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    innerQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    innerQuery.addJoin(new Join("SecurityManagedResource", "ACPResourceExecutableList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    Criteria joinCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, 0);
                    joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
                    innerQuery.setCriteria(joinCriteria);
                }

                // The subquery gives distinct HASH_EXE_PROD_VENDOR_ID values under the alias
                // hashExeProductVendorId, grouped so that each entry appears once however many
                // members report it. The outer join on that alias keeps only entries seen in the
                // group.
                Column hashExeProductVendorIdColumn = new Column("ACPResourceExecutableList", "HASH_EXE_PROD_VENDOR_ID", "hashExeProductVendorId");
                List groupByList = new ArrayList();
                groupByList.add(hashExeProductVendorIdColumn);

                innerQuery.addSelectColumn(hashExeProductVendorIdColumn);
                GroupByClause groupByClause = new GroupByClause(groupByList);
                innerQuery.setGroupByClause(groupByClause);

                DerivedTable subTable = new DerivedTable("SubQuery", innerQuery);
                selectQuery.addJoin(new Join(Table.getTable("ACPHashExeProductVendorRel"), subTable, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"hashExeProductVendorId"}, 2));

                // Modify the filter criteria when rules based on custom groups are considered
                filterProps.put("RESOURCE_ID", customGroupID);
            }
            // Vendor listing: entries are followed to their product-vendor link and then the
            // vendor. The vendor join carries a term on the platform's unknown-vendor ID from the
            // cache and requires the vendor's PLATFORM_ID. TEAM_ID is selected only for platform
            // 2.
            if (appRuleTypeID.equals(Integer.valueOf(1))) {
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                Criteria vendorJoinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), Column.getColumn("ACPVendorDetails", "VENDOR_ID"), 0).and(
                        new Criteria(
                                Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Long.valueOf(Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformType.intValue()]).toString())), 1));
                vendorJoinCriteria = vendorJoinCriteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"), platformType, 0));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", vendorJoinCriteria, 2));

                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                if (platformType.intValue() == 2) {
                    selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
                }
                selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));
            } else if (appRuleTypeID.equals(Integer.valueOf(2))) {
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                Criteria prodJoinCriteria = new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), Column.getColumn("ACPProductDetails", "PRODUCT_ID"), 0).and(
                        new Criteria(
                                Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Long.valueOf(Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformType.intValue()]).toString())), 1));
                prodJoinCriteria = prodJoinCriteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PLATFORM_ID"), platformType, 0));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", prodJoinCriteria, 2));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                if (platformType.intValue() == 2) {
                    selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "BUNDLE_ID"));
                }
                selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));
            } else if (appRuleTypeID.equals(Integer.valueOf(3))) {
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
                Criteria exeJoinCriteria = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), 0).and(
                        new Criteria(
                                Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), Long.valueOf(Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_EXECUTABLE_ID[platformType.intValue()]).toString())), 1));
                exeJoinCriteria = exeJoinCriteria.and(new Criteria(Column.getColumn("ACPExecutableDetails", "PLATFORM_ID"), platformType, 0));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", exeJoinCriteria, 2));
                selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
                selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
                selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "FILE_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
                if (platformType.intValue() == 2) {
                    selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "BUNDLE_ID"));
                }
                selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
                selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));
            } else if (appRuleTypeID.equals(Integer.valueOf(4))) {
                Criteria hashJoinCriteria = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), 0).and(
                        new Criteria(
                                Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), Long.valueOf(Long.parseLong(unknownAppIDs.get(AppCtrlConstants.UNKNOWN_FILE_HASH_ID[platformType.intValue()]).toString())), 1));
                hashJoinCriteria = hashJoinCriteria.and(new Criteria(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"), platformType, 0));
                selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", hashJoinCriteria, 2));
                selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "FILE_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
                selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "HASH_TYPE"));
                selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "PLATFORM_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
            } else if (platformType.intValue() == 1 && appRuleTypeID.equals(Integer.valueOf(9))) {
                selectQuery = new SelectQueryImpl(Table.getTable("StoreAppRepo"));
                if (isCgSelected) {
                    // A dynamic group replaces the query again with SMPResourceUtil's member query
                    // joined to the resource store app list. A static group joins store app,
                    // resource list, managed computer and group membership, and cgCriteria limits
                    // the rows to the group.
                    if (isDynamicCG) {
                        selectQuery = SMPResourceUtil.getInstance().getDynamicCGQuery(customGroupID, null, customerID);
                        selectQuery.addJoin(new Join("SecurityManagedResource", "ResourceStoreAppList", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                        filterProps.put("RESOURCE_ID", customGroupID);
                        selectQuery.addJoin(new Join("ResourceStoreAppList", "StoreAppRepo", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, 2));
                    } else if (!isAllMgComputer) {
                        selectQuery.addJoin(new Join("StoreAppRepo", "ResourceStoreAppList", new String[]{"STOREAPP_ID"}, new String[]{"STOREAPP_ID"}, 2));
                        selectQuery.addJoin(new Join("ResourceStoreAppList", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                        selectQuery.addJoin(new Join("ResourceStoreAppList", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, 2));
                        cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, 0);
                        filterProps.put("RESOURCE_ID", customGroupID);
                    }
                }
                selectQuery.addSelectColumns(getRepoSelectColumnList("StoreAppRepo"));
            }

            // Called after every join has been added, so the left join for isAssociated lands on
            // the final query.
            Criteria filterCriteria = getFilterCriteriaForRules(filterProps, selectQuery, ruleDependencyTables, platformType);

            selectQuery.addSortColumns(getSortColumnList(appRuleTypeID));
            // Both paging values are needed, and limit is capped at 5000. Example: a request for
            // 8000 rows from index 100 becomes Range(100, 5000).
            if (startIndex != null && limit != null) {
                limit = Integer.valueOf(Math.min(limit.intValue(), 5000));
                selectQuery.setRange(new Range(startIndex, limit));
            }

            if (cgCriteria != null) {
                criteria = criteria != null ? criteria.and(cgCriteria) : cgCriteria;
            }
            if (filterCriteria != null) {
                criteria = criteria != null ? criteria.and(filterCriteria) : filterCriteria;

            }

            if (criteria != null) {
                // Criteria already on the query, such as those from the dynamic group query, are
                // kept and and-ed with the new ones rather than replaced.
                criteria = selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(criteria) : criteria;
                selectQuery.setCriteria(criteria);
            }
            // Grouping by every selected column collapses the duplicates that the hash-level joins
            // produce, so each repository entry appears once.
            selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));

            // Search runs last, so its criteria and extra sort columns sit on top of everything
            // else.
            if (SyMUtil.isStringValid(searchStr)) {
                selectQuery = addSearchCriteriaForAppRuleRepo(selectQuery, searchStr, ruleDependencyTables, platformType);
            }

        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE,
                    "{0}:{1}::Exception while getting the repository details for application rule creation", new Object[]{sourceClass, sourceMethod}, ex);
        }
        return selectQuery;
    }

    /**
     * Adds a free-text search over the table and column pairs listed under searchOptions in the
     * dependency table. It builds one criteria per column, joins them with or, and and-s the
     * result with the query's existing criteria. Each searched column is also added as an
     * ascending sort column after the sorts already present. Without searchOptions, or when no
     * column qualifies, the query comes back unchanged.
     */
    public SelectQuery addSearchCriteriaForAppRuleRepo(SelectQuery query, String searchStr, Hashtable dependencyTables, Integer platformType) {
        if (dependencyTables.containsKey("searchOptions")) {
            Criteria criteria = query.getCriteria();
            Criteria finalSearchCrit = null;
            MultivaluedMap<String, String> searchOptions = (MultivaluedMap) dependencyTables.get("searchOptions");
            for (Map.Entry<String, List<String>> entry : searchOptions.entrySet()) {
                String searchTableName = entry.getKey();
                List<String> searchColumnNames = entry.getValue();
                for (String searchColumnName : searchColumnNames) {
                    // These two columns are selected only for platform 2 in
                    // getRepositoryDetailsForRuleCreation, so they are left out of the search on
                    // platform 1.
                    if (platformType.intValue() == 1 && (searchColumnName.equals("TEAM_ID") || searchColumnName.equals("BUNDLE_ID"))) {
                        continue;
                    }
                    if (SyMUtil.isStringValid(searchStr) && searchTableName != null && searchColumnName != null && searchTableName != null && searchColumnName != null) {
                        Criteria searchCrit = new Criteria(Column.getColumn(searchTableName, searchColumnName), searchStr, 12, Boolean.valueOf(false));
                        if (finalSearchCrit != null) {
                            finalSearchCrit = finalSearchCrit.or(searchCrit);
                        } else {
                            finalSearchCrit = searchCrit;
                        }
                        query.addSortColumn(new SortColumn(searchTableName, searchColumnName, true));
                    }
                }
            }
            if (finalSearchCrit != null) {
                if (criteria != null) {
                    criteria = criteria.and(finalSearchCrit);
                } else {
                    criteria = finalSearchCrit;
                }
                query.setCriteria(criteria);
            }
        }
        return query;
    }

    /**
     * Deletes the MasterApplicationRules rows linked to any of the given groups through
     * ACPApplicationGroupToRulesRel. There is no customer term here; deleteAppGroupDetails passes
     * only IDs it has already limited to the customer. Failures are logged and not passed on.
     */
    public void clearExistingRulesForGroupID(List<Long> groupIDs) {
        String sourceMethod = "clearExistingRulesForGroupID";
        try {
            DeleteQuery query = new DeleteQueryImpl("MasterApplicationRules");
            query.addJoin(new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), groupIDs.toArray(), 8);
            query.setCriteria(criteria);
            DataAccess.delete(query);
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE,
                    "{0} :: {1} ::Exception while trying to remove the existing rule mapping to the groupIDs:: {2} ", new Object[]{sourceClass, sourceMethod, groupIDs}, ex);
        }
    }

    /**
     * Deletes groups of one customer together with their rules, and returns true when at least one
     * group row was removed. Any exception, including one from the lookup that decides which rules
     * to clear, leaves the result at 0 and returns false, even if rules were already cleared.
     */
    public boolean deleteAppGroupDetails(List<Long> groupIDs, Long customerId) {
        String sourceMethod = "deleteAppGroupDetails";
        int result = 0;

        try {
            // Rules for the groups are cleared before the group rows are deleted. Only groups that
            // belong to this customer have their rules cleared.
            List<Long> customerGroupIDs = new ArrayList<>();
            Iterator<Row> groupRows = getAppGroupPolicyDetails(groupIDs, customerId).getRows("ApplicationGroupDetails");
            while (groupRows.hasNext()) {
                customerGroupIDs.add(groupRows.next().getLong("APP_GROUP_ID"));
            }
            if (!customerGroupIDs.isEmpty()) {
                clearExistingRulesForGroupID(customerGroupIDs);
            }
            DeleteQuery query = new DeleteQueryImpl("ApplicationGroupDetails");
            // The group delete is limited to the customer again, so IDs of other customers' groups
            // are left untouched.
            Criteria criteria = new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), groupIDs.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerId, 0));
            query.setCriteria(criteria);
            // The persistence delete returns the number of rows removed; any positive count is
            // reported as success.
            result = SyMUtil.getPersistence().delete(query);
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while trying to remove the appGroup::" + groupIDs.toArray(), ex);
        }
        return result > 0;
    }

    /**
     * Single-type form of getDefaultAppGroupIDs. The list it returns is never null, because
     * getDefaultAppGroupIDs catches its own exceptions and always returns its list.
     */
    public List<Long> getDefaultAppGroupID(Long resourceId, Integer appGroupType, List platformType) {
        List<Long> appGroupIDs = null;
        String sourceMethod = "getDefaultAppGroupID";
        try {
            List groupType = new ArrayList<>();
            groupType.add(appGroupType);
            appGroupIDs = getDefaultAppGroupIDs(resourceId, groupType, platformType);
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ":: Exception while fetching default app group id for the resourceID::" + resourceId, ex);
        }
        return appGroupIDs;
    }

    /**
     * Lists, in ascending order, the IDs of groups registered as defaults for the resource in
     * DefaultAppGroupToResourceRel, filtered by the given group types and platforms. Failures are
     * logged and return the IDs gathered so far.
     */
    public List<Long> getDefaultAppGroupIDs(Long resourceId, List appGroupType, List platformType) {
        List appGroupIDs = new ArrayList();
        String sourceMethod = "getDefaultAppGroupIDs";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));

            query.addJoin(new Join("ApplicationGroupDetails", "DefaultAppGroupToResourceRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));

            query.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"));
            query.addSortColumn(new SortColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), true));

            Criteria criteria = new Criteria(Column.getColumn("DefaultAppGroupToResourceRel", "RESOURCE_ID"), resourceId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_TYPE"), appGroupType.toArray(), 8));
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), platformType.toArray(), 8));
            query.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows("ApplicationGroupDetails");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long appGroupID = (Long) row.get("APP_GROUP_ID");
                appGroupIDs.add(appGroupID);
            }
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception while fetching default app group ids for the customGroupID ::{2}", new Object[]{sourceClass, sourceMethod, resourceId}, ex);
        }
        return appGroupIDs;
    }

    /**
     * Builds the default group name from type, platform and resource. Example: resourceID 42, type
     * 1 and platform 2 give "Default_Blocklist_Mac_CG_42"; type 0 on platform 1 gives
     * "Default_Allowlist_CG_42". Every type other than 1 is named Allowlist, and every platform
     * other than 1 gets "Mac_".
     */
    public String getDefaultGroupName(Long resourceID, Integer appGroupType, Integer platformId) throws Exception {
        String appGroupName = "Default_";
        String sourceMethod = "getDefaultGroupName";
        String platformName = platformId.intValue() == 1 ? "" : "Mac_";


        if (appGroupType.equals(1)) {
            appGroupName = appGroupName + "Blocklist_" + platformName;
        } else {
            appGroupName = appGroupName + "Allowlist_" + platformName;
        }

        appGroupName = appGroupName + "CG_" + resourceID;

        return appGroupName;
    }

    /**
     * Returns the same localized description for every resource and type; neither argument is part
     * of the text.
     */
    public String getDefaultGroupDescription(Long resourceID, Integer appGroupType) throws Exception {
        String appGroupDescription = "";
        String sourceMethod = "getDefaultGroupDescription";

        appGroupDescription = I18N.getMsg("smp.appctrl.defaultappgroup.cg_description", new Object[0]);

        return appGroupDescription;
    }

    /**
     * Records a group as a default of a resource by adding a DefaultAppGroupToResourceRel row, and
     * returns the APP_GROUP_ID read back from the saved row, which is the ID passed in. Data
     * access exceptions reach the caller.
     */
    public Long addDefaultGroupToResourceDB(Long appGroupId, Long resourceId) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row row = new Row("DefaultAppGroupToResourceRel");
        row.set("APP_GROUP_ID", appGroupId);
        row.set("RESOURCE_ID", resourceId);
        dataObject.addRow(row);
        dataObject = SyMUtil.getPersistence().update(dataObject);
        appGroupId = (Long) dataObject.getRow("DefaultAppGroupToResourceRel").get("APP_GROUP_ID");
        return appGroupId;
    }

    /**
     * Deletes executable details whose hash-level links are old and that have no rule in
     * ACPExecutableRuleList. Age is computed in SQL as (now − LAST_UPDATED_TIME) / 86,400,000 ms.
     * Example: a link updated 200 days ago gives 17,280,000,000 / 86,400,000 = 200, which is
     * compared with 180. Failures are logged at INFO.
     */
    public void cleanUpExecutableDetails() {
        String sourceMethod = "cleanUpExecutableDetails";
        try {
            Integer days = 180;
            Long currentTime = System.currentTimeMillis();
            // The l suffix on 24 makes the product a long: 1000 × 60 × 60 × 24 = 86,400,000 ms in
            // one day.
            Long oneDayPeriod = 1000 * 60 * 60 * 24l;
            Column lhs = Column.createOperation(Operation.operationType.SUBTRACT, currentTime, Column.getColumn("ACPHashExeProductVendorRel", "LAST_UPDATED_TIME"));
            // Both computed columns get an explicit type before they are used in the criteria:
            // first the difference, then the day count.
            lhs.setType(-5);
            Column daysCol = Column.createOperation(Operation.operationType.DIVIDE, lhs, oneDayPeriod);
            daysCol.setType(4);
            Criteria timeCriteria = new Criteria(daysCol, days, 4);

            DeleteQuery deleteQuery = new DeleteQueryImpl("ACPExecutableDetails");

            deleteQuery.addJoin(new Join("ACPExecutableDetails", "ACPExeProductVendorRel", new String[]{"EXECUTABLE_ID"}, new String[]{"EXECUTABLE_ID"}, 2));
            deleteQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
            // The rule list is joined with join type 1, unlike the other two joins, and its
            // APP_RULE_ID is tested against null. Together these make deletion depend on whether
            // an executable has a rule row.
            deleteQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableRuleList",new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 1 ));

            Criteria appRuleIdCriteria = timeCriteria.and(new Criteria(Column.getColumn("ACPExecutableRuleList","APP_RULE_ID"),null,0));

            deleteQuery.setCriteria(appRuleIdCriteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "cleaning up executable details completed successfully");
        } catch (Exception e) {
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Exception in cleaning up executable details ", e);
        }

    }

    /**
     * Same age rule as cleanUpExecutableDetails, applied to file hashes: the age comes from the
     * hash-level link's LAST_UPDATED_TIME and is compared with 180 days. ACPFileHashRules is
     * joined with join type 1, and its APP_RULE_ID is tested against null so that hashes used by
     * rules are told apart.
     */
    public void cleanUpFileHashDetails() {
        String sourceMethod = "cleanUpFileHashDetails";
        try {
            Integer days = 180;
            Long currentTime = System.currentTimeMillis();
            Long oneDayPeriod = 1000 * 60 * 60 * 24l;
            Column lhs = Column.createOperation(Operation.operationType.SUBTRACT, currentTime, Column.getColumn("ACPHashExeProductVendorRel", "LAST_UPDATED_TIME"));
            lhs.setType(-5);
            Column daysCol = Column.createOperation(Operation.operationType.DIVIDE, lhs, oneDayPeriod);
            daysCol.setType(4);
            Criteria timeCriteria = new Criteria(daysCol, days, 4);

            DeleteQuery deleteQuery = new DeleteQueryImpl("ACPFileHashDetails");

            deleteQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 2));
            deleteQuery.addJoin(new Join("ACPFileHashDetails", "ACPFileHashRules",new String[]{"FILE_HASH_ID"}, new String[]{"FILE_HASH_ID"}, 1 ));


            Criteria appRuleIdCriteria = timeCriteria.and(new Criteria(Column.getColumn("ACPFileHashRules","APP_RULE_ID"),null,0));

            deleteQuery.setCriteria(appRuleIdCriteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "cleaning up file hash details completed successfully");
        } catch (Exception e) {
            appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Exception in cleaning up file hash details ", e);
        }
    }

    /**
     * Creates the daily EventFeedCleanupTask schedule that runs AppCtrlEventFeedCleaner, only
     * once. If a schedule with that name already exists the method returns at once, so later calls
     * never change it. That check runs outside the try, so its exceptions reach the caller. The
     * first run is today's date at the current time of day, formatted as MM/dd/yyyy and HH:mm:ss
     * in the server's default time zone.
     */
    public void addOrUpdateEventReportCleanupScheduler() {
        String sourceMethod = "addOrUpdateEventReportCleanupScheduler";
        if(ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("EventFeedCleanupTask"))
        {
            return;
        }
        try {
            HashMap scheduleProps = new HashMap();
            Date date = new Date();
            String format = "MM/dd/yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            String currentDate = sdf.format(date);
            String format1 = "HH:mm:ss";
            SimpleDateFormat sdf1 = new SimpleDateFormat(format1);
            String currentTime = sdf1.format(System.currentTimeMillis());

            // The schedule applies to two server types: Probe and Standalone.
            List<String> applicableServerTypes = new ArrayList();
            applicableServerTypes.add("Probe");
            applicableServerTypes.add("Standalone");

            //Create New Task
            scheduleProps.put("workEngineId", "EventFeedCleanupTask");
            scheduleProps.put("operationType", String.valueOf(10001));
            scheduleProps.put("workflowName", "EventFeedCleanupTask");
            scheduleProps.put("schedulerName", "EventFeedCleanupTask");
            scheduleProps.put("taskName", "EventFeedCleanupTask");
            scheduleProps.put("userID", ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
            scheduleProps.put("className", AppCtrlEventFeedCleaner.class.getName());
            // Missed runs are skipped rather than run late.
            scheduleProps.put("skip_missed_schedule", true);
            scheduleProps.put("schType", "Daily");
            scheduleProps.put("time", currentTime);
            scheduleProps.put("date", currentDate);
            scheduleProps.put("dailyIntervalType", "everyDay");
            scheduleProps.put("applicableServerTypes", applicableServerTypes);
            ApiFactoryProvider.getSchedulerAPI().createScheduler(scheduleProps);
            // The state is set after creation, so whether the ApplicationControl add-on applies
            // decides if the new schedule starts enabled or disabled.
            Boolean isAddOnApplicable = SecurityAddOnFlags.getInstance().isAddonApplicable("ApplicationControl");
            Boolean state = (isAddOnApplicable) ? SchedulerConstants.ENABLE : SchedulerConstants.DISABLE;
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, "EventFeedCleanupTask");
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "::Exception while creating scheduler for appctrl event report", ex);
        }
    }

    /**
     * Counts custom groups per ApplicationPolicyDetails.FLEXIBILITY value. It walks custom group,
     * filter, collection, config data, policy and application policy details. The count is not
     * distinct, so a group that reaches policies through several paths is counted once per path.
     * Errors are logged as warnings and the map filled so far is returned.
     */
    public HashMap<Integer, Integer> getAssociatedCustomGroupSummary() throws Exception {
        String sourceMethod = "getCustomGroupSummary";
        DataSet ds = null;
        Connection conn = null;
        RelationalAPI relapi = RelationalAPI.getInstance();
        HashMap<Integer, Integer> cgSummary = new HashMap<>();
        try {
            SelectQuery cgSelectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));

            cgSelectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            cgSelectQuery.addJoin(new Join("CustomGroup", "FilterToCustomGroupRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
            cgSelectQuery.addJoin(new Join("FilterToCustomGroupRel", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            cgSelectQuery.addJoin(new Join("Filter", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            cgSelectQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            cgSelectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            cgSelectQuery.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            cgSelectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));

            Column flexCol = Column.getColumn("ApplicationPolicyDetails", "FLEXIBILITY");

            cgSelectQuery.addSelectColumn(flexCol);
            cgSelectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID").count());
            List grpByList = new ArrayList();
            grpByList.add(flexCol);
            GroupByClause grpBY = new GroupByClause(grpByList);
            cgSelectQuery.setGroupByClause(grpBY);

            conn = relapi.getConnection();
            ds = relapi.executeQuery(cgSelectQuery, conn);
            while (ds.next()) {
                // Values are read by position: 1 is FLEXIBILITY and 2 is the count, in the order
                // the two select columns were added.
                Integer flexibility = (Integer) ds.getValue(1);
                Integer cnt = (Integer) ds.getValue(2);
                cgSummary.put(flexibility, cnt);
            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.WARNING, "Exception while getting custom group flexibility summary", ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                appCtrlLogger.log(Level.WARNING, "Exception while closing dataset & Connection", ex);
            }
        }
        return cgSummary;
    }

    /**
     * Builds, without running it, a query of managed computers and the application policies that
     * reach them. It follows custom group, filter, collection, config data, policy, resource
     * policy and managed computer, and joins Configuration so callers can filter on CONFIG_NAME.
     * Application group details join on a term that their PLATFORM_ID equals the computer's
     * OS_PLATFORM, so only groups for the computer's platform count. The MANAGED_STATUS 61
     * criteria set here is replaced by callers that call setCriteria, as getUnmonitoredAssets
     * does.
     */
    public SelectQuery getAppCtrlPolicyManagedSystemsSQ() {
        SelectQuery cgSelectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));

        cgSelectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        cgSelectQuery.addJoin(new Join("CustomGroup", "FilterToCustomGroupRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
        cgSelectQuery.addJoin(new Join("FilterToCustomGroupRel", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        cgSelectQuery.addJoin(new Join("Filter", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        cgSelectQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        cgSelectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));

        cgSelectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ConfigData", "Configuration", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 2));

        cgSelectQuery.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("Policy", "ApplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ResourcePolicy", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ResourcePolicy", "Computer",
                                       new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Criteria appGrpJoinCrit = (new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"),Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), 0)).and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Column.getColumn("ApplicationGroupDetails", "PLATFORM_ID"), 0));

        cgSelectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
        cgSelectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", appGrpJoinCrit, 2));

        Criteria subCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
        cgSelectQuery.setCriteria(subCrit);
        cgSelectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        cgSelectQuery.addSelectColumn(Column.getColumn("ApplicationPolicyDetails", "APP_POLICY_ID"));
        return cgSelectQuery;
    }

    /**
     * Criteria matching platform 1, or platform 2 with a known OS version whose major number is above 11.
     * @return
     */
    public Criteria getMacOsVersionCriteria(){
        Column resourceTableColumn = null;
        resourceTableColumn = Column.getColumn("Computer","OS_VERSION");
        Column resourceTableColumn1 = null;
        // Worked example for OS_VERSION "12.6": CHARINDEX finds "." at position 3; minus 1 gives
        // length 2; SUBSTRING from position 1 for 2 characters gives "12"; the cast gives 12,
        // which the last term compares with 11.
        Column resourceTableColumn2 = Column.createFunction("CHARINDEX",new Object[]{".",resourceTableColumn});
        resourceTableColumn2.setType(4);
        resourceTableColumn1 = Column.createFunction("SUBTRACT",new Object[]{resourceTableColumn2,1});
        resourceTableColumn1.setType(4);
        // major version: the part of OS_VERSION before the first dot, cast to int
        resourceTableColumn = Column.createFunction("SUBSTRING",new Object[]{resourceTableColumn,1,resourceTableColumn1});
        resourceTableColumn.setType(4);
        resourceTableColumn = Column.createFunction("CAST_AS_INT",new Object[]{resourceTableColumn});
        resourceTableColumn.setType(4);
        // Platform 1 rows pass on the first term without any version check. The "--" term on
        // OS_VERSION sits with the platform 2 terms, so platform 2 rows whose version is the "--"
        // placeholder are handled by it as well as by the parsed major number.
        Criteria versionCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(1), 0).or(
                                    new Criteria(Column.getColumn("Computer", "OS_VERSION"), "--", 1).
                                    and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(2), 0).
                                    and(new Criteria(resourceTableColumn, Integer.valueOf(11), 4))));
        return versionCriteria;
    }

    /**
     * Counts managed computers of supported platforms that no APP_CONTROL policy reaches, limited
     * to what techID may see. It reuses the policy-managed systems query as cgDerivedTable, joins
     * it to ManagedComputer with join type 1, and tests the derived RESOURCE_ID against null. The
     * macOS version criteria, RBCA scoping and the security-managed computer filter are applied
     * before the query runs. custID is not part of the query.
     */
    public Integer getUnmonitoredAssets(Long custID, Long techID) {
        String sourceMethod = "getUnmonitoredAssets";
        Integer count = 0;
        try{
            SelectQuery cgSelectQuery = getAppCtrlPolicyManagedSystemsSQ();
            if(cgSelectQuery != null){
                Criteria configCriteria = new Criteria(Column.getColumn("Configuration", "CONFIG_NAME"), "APP_CONTROL", 0);
                // setCriteria replaces the MANAGED_STATUS criteria that
                // getAppCtrlPolicyManagedSystemsSQ set with a filter on CONFIG_NAME "APP_CONTROL".
                cgSelectQuery.setCriteria(configCriteria);

                DerivedTable cgDerivedTable = new DerivedTable("cgDerivedTable",cgSelectQuery);

                // Managed computers that are not in the policy-managed systems query
                SelectQuery mainQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                mainQuery.addJoin(new Join("ManagedComputer", "Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
                mainQuery.addJoin(new Join("Resource", "SecurityManagedResource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
                mainQuery.addJoin(new Join("ManagedComputer", "Computer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
                mainQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
                Join derivedJoin = new Join(Table.getTable("ManagedComputer"),cgDerivedTable, new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, 1);
                mainQuery.addJoin(derivedJoin);
                Criteria criteria = new Criteria(new Column("cgDerivedTable","RESOURCE_ID"),null, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), Integer.valueOf(61), 0));
                criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS, 8));
                criteria = criteria.and(AppCtrlDBUtil.getInstance().getMacOsVersionCriteria());

                mainQuery.setCriteria(criteria);
                // Both providers return the query to use, so each result is assigned back to
                // mainQuery.
                mainQuery=RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(mainQuery,techID);
                mainQuery=SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(mainQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);

                DataObject dataObject = SyMUtil.getPersistence().get(mainQuery);
                if (!dataObject.isEmpty()) {
                    Iterator itr = dataObject.getRows("ManagedComputer");
                    // Every matching row is loaded and counted in memory with
                    // DBUtil.getIteratorSize; an empty result leaves count at 0.
                    count = DBUtil.getIteratorSize(itr);
                }
            }
        }catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass+":"+sourceMethod+" Exception while fetching the unique executables in the network",ex);
        }
        return count;
    }

    /**
     * Shorthand for all product types, sorted by name and with no row limit.
     */
    public Set<AppProductBean> getProductRepoData(Long loginID) throws Exception {
        /*
            Constructs product repo table query to fetch all supported products
         */
        return getProductRepoData(loginID, AppCtrlConstants.ALL_PRODUCTS, Boolean.FALSE);
    }

    /**
     * Lists products visible to loginID, starting from AppCtrlWebClientUtil's resource-to-product
     * query. Rows whose product name is "unknown-acp" are left out, and IS_VERIFIED is limited to
     * 1 for VERIFIED_PRODUCTS or to 0 for UNVERIFIED_PRODUCTS. Rows are grouped by product, vendor
     * and verification and carry a distinct count of resources. The beans are collected in a
     * HashSet, whose iteration order does not follow the SQL sort.
     */
    public Set<AppProductBean> getProductRepoData(Long loginID, Integer productType, Boolean topUsedProds) throws Exception {
        /*
            Constructs product repo table query to fetch all supported products
         */
        String sourceMethod = "getProductRepoData";
        SelectQuery query = AppCtrlWebClientUtil.getInstance().getResToProductQuery(loginID);

        Set<AppProductBean> productBeanSet = new HashSet<>();
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;

        try {
            Criteria criteria = new Criteria(new Column("ACPProductDetails", "PRODUCT_NAME"),
                    "unknown-acp", 1);
            Criteria vendorCrit = null;
            if (productType.equals(AppCtrlConstants.VERIFIED_PRODUCTS)) {
                vendorCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"),
                        Integer.valueOf(1), 0);
            } else if (productType.equals(AppCtrlConstants.UNVERIFIED_PRODUCTS)) {
                vendorCrit = new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"),
                        Integer.valueOf(0), 0);
            }
            if(vendorCrit != null){
                criteria = criteria.and(vendorCrit);
            }
            // The base query must already have criteria, because the new terms are and-ed onto
            // query.getCriteria().
            query.setCriteria(query.getCriteria().and(criteria));

            query.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
            query.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
            query.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
            query.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
            // The group-by list is taken before the count column is added, so the count is
            // aggregated and not grouped on.
            GroupByClause groupByClause = new GroupByClause(query.getSelectColumns());
            query.setGroupByClause(groupByClause);
            Column resCountCol = Column.getColumn("ACPResourceExecutableList", "RESOURCE_ID").distinct().count();
            resCountCol.setColumnAlias("RESOURCE_COUNT");
            query.addSelectColumn(resCountCol);
            if (topUsedProds) {
                // A descending sort on resource count with Range(0, 5) gives the five products
                // installed on the most resources.
                query.addSortColumn(new SortColumn(resCountCol, false));
                query.setRange(new Range(0, 5));
            }else{
                query.addSortColumn(new SortColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), true));
            }
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                AppProductBean productBean = new AppProductBean();
                productBean.setProductDetailsID((Long) dataSet.getValue("PRODUCT_ID"));
                productBean.setProductName((String) dataSet.getValue("PRODUCT_NAME"));
                productBean.setVendorName((String) dataSet.getValue("VENDOR_NAME"));
                productBean.setIsVerified((Integer) dataSet.getValue("IS_VERIFIED"));
                productBean.setResourceCount((Integer) dataSet.getValue("RESOURCE_COUNT"));
                productBeanSet.add(productBean);
            }
        }catch(Exception e){
            appCtrlLogger.log(Level.SEVERE, sourceClass+":"+sourceMethod+": Exception while fetching Product DO : ", e);
            // On failure the partial set is returned, and the finally block still closes the data
            // set and connection.
            return productBeanSet;
        }finally{
            safelyClosingConnection(dataSet, connection, sourceMethod);

        }
        return productBeanSet;
    }

    /**
     * Method to save provided repo ID to repo to rules table
     * @param customerId
     * @param userId
     * @param repoType
     * @param repoId
     * @throws Exception
     */
    public void saveRepoIdToCustomRule(Long customerId, Long userId, Integer repoType, Long repoId) throws Exception {
        // Repo IDs that are not positive, including the -1L that the failed lookups above return,
        // are skipped without a message. A null repoId throws NullPointerException on unboxing.
        if (repoId > 0L) {
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row row = new Row("RepoToCustomRulesRel");
            row.set("REPO_ID", repoId);
            row.set("REPO_TYPE", repoType);
            row.set("CUSTOMER_ID", customerId);
            row.set("CREATED_BY", userId);
            row.set("CREATED_ON", System.currentTimeMillis());
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
        }
    }

    /**
     * Extends a query rooted at ApplicationGroupDetails with its rules and rule types, and lets
     * AppCtrlRulesHandler add the joins for each type. It then selects all columns of the three
     * core tables plus the columns the handler appends to the same list. The query passed in is
     * changed in place.
     */
    public void addApplicationGroupSQ(SelectQuery applicationGroupQuery) {
        applicationGroupQuery.addJoin(new Join("ApplicationGroupDetails", "ACPApplicationGroupToRulesRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
        applicationGroupQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "MasterApplicationRules", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
        applicationGroupQuery.addJoin(new Join("MasterApplicationRules", "ApplicationRuleTypes", new String[]{"APP_RULE_TYPE"}, new String[]{"APP_RULE_TYPE"}, 2));
        AppCtrlRulesHandler.getInstance().addRulesForQuery(applicationGroupQuery);
        List<Column> columns = new ArrayList<>();
        columns.add(new Column("ApplicationGroupDetails", "*"));
        columns.add(new Column("ApplicationRuleTypes", "*"));
        columns.add(new Column("MasterApplicationRules", "*"));
        AppCtrlRulesHandler.getInstance().addRulesSelectedColumns(columns);
        applicationGroupQuery.addSelectColumns(columns);
    }

    /**
     * Closes the data set before its connection. Both closes share one try, so an error closing
     * the data set is logged and the connection close is skipped.
     */
    public void safelyClosingConnection(DataSet dataSet, Connection connection, String sourceMethod) {
        try{
            if(dataSet != null){
                dataSet.close();
            }
            if(connection != null){
                connection.close();
            }
        }catch(Exception e){
            appCtrlLogger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+" Issue while closing connection", e);
        }
    }

    /**
     * Returns the size of the set that getProductRepoData builds for all product types, or 0 when
     * it is empty.
     */
    public Integer getProductCount(Long loginID) throws Exception {
        Integer uniqueProducts = 0;
        Set<AppProductBean> products = getProductRepoData(loginID);
        if(!products.isEmpty()){
            uniqueProducts = products.size();
        }
        return uniqueProducts;
    }

    /**
     * Deletes the group only when it has no rule links, and returns true only if that delete
     * removed the row. A group with rules gives false and nothing changes. A failed emptiness
     * check counts as empty, so the delete is attempted.
     */
    public Boolean deleteEmptyDefaultAppGroup(Long appGroupID, Long customerID) {
        Boolean isDeleteAppGroup = AppCtrlDBUtil.getInstance().isAppGroupEmpty(appGroupID);
        if(isDeleteAppGroup){
            isDeleteAppGroup = deleteAppGroupDetails(Arrays.asList(appGroupID), customerID);
        }
        return isDeleteAppGroup;
    }

    /**
     * Any row in ACPApplicationGroupToRulesRel for the group means the group is not empty. A
     * DataAccessException leaves the starting value true, so a lookup failure reports the group as
     * empty.
     */
    private boolean isAppGroupEmpty(Long appGroupID) {
        String sourceMethod = "isAppGroupEmpty";
        Boolean isEmpty = true;
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ACPApplicationGroupToRulesRel"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupID, 0));
        selectQuery.addSelectColumn(Column.getColumn("ACPApplicationGroupToRulesRel", "*"));
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && dataObject.size("ACPApplicationGroupToRulesRel") > 0) {
                isEmpty = false;
            }
        } catch (DataAccessException e) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + " Issue while getting appgroup details", e);
        }
        return isEmpty;
    }

    /**
     * Adds rules to a group from post beans. Values the group already has are skipped, writes go
     * in batches, and the result describes the rows actually written. For each bean the input is
     * split into lists keyed by an array type. Each list is cut down by
     * getAppGroupDeployedRuleData, and every remaining value becomes one rule. The input lists are
     * changed in place. Exceptions are logged and rethrown, and batches already added by
     * DataAccess.add are not undone here.
     */
    public List<AppRuleBean> addAppGroupRules(Long customerID, Long appGroupID, List<AppRulePostBean> appRuleBeans) throws Exception {
        String sourceMethod = "addGroupRules";
        List<AppRuleBean> appRuleBeanList = new ArrayList<>();
        DataObject dataObject = null;
        try {
            // customerID and appGroupID are unboxed for the comparison, so null values throw
            // NullPointerException, which is logged and rethrown.
            if (customerID != -1 && appGroupID != -1 && appRuleBeans.size() > 0) {
                DataObject resultDataObject = SyMUtil.getPersistence().constructDataObject();
                appCtrlLogger.log(Level.SEVERE, "Appgroup rules creation started");

                Integer ruleType;
                // rows are written in batches of this size
                int count = 0, offset = 2500;
                for(AppRulePostBean ruleBean : appRuleBeans){
                    // The rule type is parsed from its string form, whatever object the bean
                    // holds.
                    ruleType = Integer.parseInt(ruleBean.getAppRuleType().toString());
                    HashMap<Integer,List> appRuleDataMap = new HashMap<>();
                    switch (ruleType) {
                        // Folder rules: plain paths go under array type 3 and
                        // child-elevation-restricted paths under 6. The deployed-data lookup gets
                        // a null status because folder rules carry none.
                        case 5:
                            List appRepoData = ruleBean.getFolderPaths();
                            // removeAll changes the bean's own list, and a null list from the bean
                            // throws here.
                            appRepoData.removeAll(getAppGroupDeployedRuleData( appGroupID,  ruleType,  appRepoData, null));
                            if(!appRepoData.isEmpty()){
                                appRuleDataMap.put(3,appRepoData);
                            }
                            List childElevationRestrictedApps = ruleBean.getChildElevationRestrictedFolderPaths();
                            childElevationRestrictedApps.removeAll(getAppGroupDeployedRuleData( appGroupID,  ruleType,  childElevationRestrictedApps, null));
                            if(!childElevationRestrictedApps.isEmpty()){
                                appRuleDataMap.put(6,childElevationRestrictedApps);
                            }
                            break;
                        // Every other rule type splits repository IDs into four lists: unverified
                        // (2), verified (1), child-restricted unverified (5) and child-restricted
                        // verified (4). Each list is checked against deployed rules stored with
                        // the matching verification status.
                        default:
                            List unVerifiedAppRepoIDs = ruleBean.getUnVerifiedAppRepoIDs();
                            unVerifiedAppRepoIDs.removeAll(getAppGroupDeployedRuleData( appGroupID,  ruleType,  unVerifiedAppRepoIDs, AppCtrlConstants.UNCERTIFIED_VENDOR));
                            if(!unVerifiedAppRepoIDs.isEmpty()){
                                appRuleDataMap.put(2,unVerifiedAppRepoIDs);
                            }
                            List verifiedAppRepoIDs = ruleBean.getVerifiedAppRepoIDs();
                            verifiedAppRepoIDs.removeAll(getAppGroupDeployedRuleData( appGroupID,  ruleType,  verifiedAppRepoIDs, AppCtrlConstants.CERTIFIED_VENDOR));
                            if(!verifiedAppRepoIDs.isEmpty()){
                                appRuleDataMap.put(1,verifiedAppRepoIDs);
                            }
                            List unVerifiedChildRestrictedIDs = ruleBean.getChildElevationRestrictedUnVerifiedApps();
                            unVerifiedChildRestrictedIDs.removeAll(getAppGroupDeployedRuleData( appGroupID,  ruleType,  unVerifiedChildRestrictedIDs, AppCtrlConstants.UNCERTIFIED_VENDOR));
                            if(!unVerifiedChildRestrictedIDs.isEmpty()){
                                appRuleDataMap.put(5,unVerifiedChildRestrictedIDs);
                            }
                            List verifiedChildRestrictedIDs = ruleBean.getChildElevationRestrictedVerifiedApps();
                            verifiedChildRestrictedIDs.removeAll(getAppGroupDeployedRuleData( appGroupID,  ruleType,  verifiedChildRestrictedIDs, AppCtrlConstants.CERTIFIED_VENDOR));
                            if(!verifiedChildRestrictedIDs.isEmpty()){
                                appRuleDataMap.put(4,verifiedChildRestrictedIDs);
                            }
                            break;

                    }
                    for(int appDataArrayType : appRuleDataMap.keySet()){
                        List appData = appRuleDataMap.get(appDataArrayType);
                        // The array type alone decides the stored values. Types listed in
                        // VERIFIED_APP_ARRAY_TYPES get CERTIFIED_VENDOR and the rest
                        // UNCERTIFIED_VENDOR. Types in CHILD_RESTRICTED_APP_ARRAY_TYPES get 1 in
                        // APPLICABLE_FEATURES, all others 0.
                        Integer verificationStatus = (Arrays.asList(AppCtrlConstants.VERIFIED_APP_ARRAY_TYPES).contains(appDataArrayType) ? AppCtrlConstants.CERTIFIED_VENDOR: AppCtrlConstants.UNCERTIFIED_VENDOR);
                        Integer isChildElevationRestricted = Arrays.asList(AppCtrlConstants.CHILD_RESTRICTED_APP_ARRAY_TYPES).contains(appDataArrayType) ? 1 : 0;
                        for(Object app : appData){
                            addIndividualAppGrpRules(appGroupID,app,ruleType,resultDataObject,customerID,isChildElevationRestricted,verificationStatus);
                            // Each value adds up to three rows: rule, type row and group link.
                            // Example: 6000 values in one list are saved in adds of 2500, 2500 and
                            // a final 1000.
                            if(++count >= offset){
                                dataObject = DataAccess.add(resultDataObject);
                                // constructAppRuleDetails reads the rows that add returned, which
                                // hold the generated APP_RULE_IDs.
                                constructAppRuleDetails(dataObject, appRuleBeanList);
                                resultDataObject = DataAccess.constructDataObject();
                                count = 0;
                            }
                        }
                        // Rows left over are saved after each array type, so every non-empty list
                        // ends with its own add call.
                        if(count > 0){
                            dataObject = DataAccess.add(resultDataObject);
                            constructAppRuleDetails(dataObject, appRuleBeanList);
                            resultDataObject = DataAccess.constructDataObject();
                            count = 0;
                        }
                    }

                }
                appCtrlLogger.log(Level.SEVERE, "{0} :: {1} :: Appgroup rules addition completed for AppGroupID : {2} ", new Object[]{sourceClass,sourceMethod,appGroupID});
            }
        }catch (Exception ex){
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, " {0} :: {1} :: Exception occurred while adding appGroup Rules: AppGroupID : {2} ", new Object[]{sourceClass,sourceMethod,appGroupID}, ex);
            throw  ex;
        }
        return appRuleBeanList;
    }

	/**
	 * Appends one rule to resultDataObject without saving it: a MasterApplicationRules row, a row
	 * in the type's table that refers to it, and the group link. All rows end up in the caller's
	 * data object and are saved with it. Folder rules store the path instead of an ID. Hash,
	 * folder and store app rows carry no verification status. Failures are logged, and the rows
	 * not yet appended for that value are left out.
	 */
	public void addIndividualAppGrpRules(Long appGroupID, Object ruleData, Integer ruleType, DataObject resultDataObject, Long customerID, Integer isRestrictChildProcess, Integer verifiedStatus) {
		String sourceMethod = "addIndividualAppGrpRules";
		try {
			Row masterRules = new Row("MasterApplicationRules");
			masterRules.set("CUSTOMER_ID", customerID);
			masterRules.set("APP_RULE_TYPE", ruleType);
			masterRules.set("APPLICABLE_FEATURES", isRestrictChildProcess);
			resultDataObject.addRow(masterRules);
			// APP_RULE_ID is read from the unsaved master row, so the dependent rows can refer to
			// it before the database assigns the key.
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
			// The group link is added only when a rule ID was read and is not -1L.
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
	 * Turns saved rule rows into AppRuleBeans. For each MasterApplicationRules row it finds the
	 * type row with the same APP_RULE_ID in the same data object, and writes that row's reference,
	 * VERIFICATION_STATUS where the type has one, and appRuleID as JSON. Unknown types get only
	 * appRuleID. The list passed in is appended to and also returned. Unlike
	 * getIndividualRuleTypeData, no rule name is set.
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
                switch (appRuleType) {
                    case 1: {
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
	 * Returns which of the given repository values the group already has rules for. It selects the
	 * type's joinColumnName from the rule table for this group's links, limited to the values in
	 * appRules. A null or -1 group, or a null or empty list, returns an empty list without a
	 * query. Query errors are logged and give an empty or partial list. addAppGroupRules removes
	 * only the returned values that are equal to its own objects.
	 */
	public List getAppGroupDeployedRuleData(Long appGroupID, Integer appRuleType, List appRules, Integer verificationStatus) {
        String sourceMethod = "getAppGroupDeployedRuleData";
        List deployedRules = new ArrayList();
        // verificationStatus is dropped unless the rule type is in
        // VERIFICATION_STATUS_APPLICABLE_RULE_TYPES. When kept, it limits the match to rules
        // stored with that status, so a verified and an unverified rule for the same ID count as
        // different.
        if (!Arrays.asList(AppCtrlConstants.VERIFICATION_STATUS_APPLICABLE_RULE_TYPES).contains(appRuleType)) {
            verificationStatus = null;
        }
        if (appGroupID == null || appGroupID == -1 || appRules == null || appRules.isEmpty()) {
            return deployedRules;
        }
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;
        Connection connection = null;
        // The dependency tables give the rule table and the column that holds the repository
        // reference for this type.
        Hashtable ruleDependencyTables = AppCtrlRulesHandler.getInstance().getAppRulesDependencyTables(appRuleType);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPApplicationGroupToRulesRel"));
        Join appJoin = new Join("ACPApplicationGroupToRulesRel", (String) ruleDependencyTables.get("ruleTableName"), new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, Join.INNER_JOIN);
        selectQuery.addJoin(appJoin);
        
        Criteria criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupID, QueryConstants.EQUAL);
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
	 * Checks by group ID only, with no customer term. Lookup failures are logged and reported as
	 * not existing.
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
	
	/**
	 * Deletes the listed rules of one group of one customer. Invalid IDs or an empty list throw
	 * before anything is deleted. The batch loop uses up appRulesIDs, so the caller's list is
	 * empty afterwards. Failures during deletion are only logged.
	 */
	public void deleteAppRules(Long customerID, Long appGroupID, List<Long> appRulesIDs) throws Exception {
        String sourceMethod = "deleteAppRules";
        if (customerID == -1 || appGroupID == -1 || appRulesIDs.size() <= 0) {
            throw new Exception(" AppCtrlDBUtil :: deleteAppRules :: Data Provided to delete application rules in a app group is not valid.");
        }
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("MasterApplicationRules");
            Join ruleTableJoin = new Join("MasterApplicationRules", "ACPApplicationGroupToRulesRel", new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" }, Join.INNER_JOIN);
            deleteQuery.addJoin(ruleTableJoin);
            Join appGroupJoin = new Join("ACPApplicationGroupToRulesRel", "ApplicationGroupDetails", new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" }, Join.INNER_JOIN);
            deleteQuery.addJoin(appGroupJoin);
            Criteria criteria = new Criteria(Column.getColumn("ACPApplicationGroupToRulesRel", "APP_GROUP_ID"), appGroupID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            int start = 0;
            int end = 0;
            int offset = 1000;
            // Delete in batches of at most 'offset' rule IDs
            while (!appRulesIDs.isEmpty()) {
                // start stays 0 and each pass removes the processed values from the front of the
                // list. Example: 2500 IDs are deleted in passes of 1000, 1000 and 500.
                end = Math.min(offset, appRulesIDs.size());
                List<Long> subList = appRulesIDs.subList(start, end);
                Criteria ruleCritera = new Criteria(Column.getColumn("MasterApplicationRules", "APP_RULE_ID"), subList.toArray(), QueryConstants.IN);
                // The fixed group and customer terms are and-ed with each batch's ID list, so
                // every delete stays inside this group of this customer.
                deleteQuery.setCriteria(criteria.and(ruleCritera));
                DataAccess.delete(deleteQuery);
                appRulesIDs.removeAll(subList);
            }
            appCtrlLogger.log(Level.INFO, "{0} :: {1} :: Successfully deleted Removed App Rules : AppGroupID:{2} ", new Object[] { sourceClass, sourceMethod, appGroupID });
        } catch (Exception ex) {
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception Occurred while deleting removed App Rules : AppGroupID: {2} ", new Object[] { sourceClass, sourceMethod, appGroupID }, ex);
        }
    }
	
	/**
	 * Fixed select columns for each repository table, used by getRuleQuery and the store app
	 * listing. A null or unknown name gives an empty list. The ACPFileHashDetails list includes
	 * ACPHashExeProductVendorRel.IS_VERIFIED, so any query using it must join that table.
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

	/**
	 * Lists as JSON the hash-level entries behind one repository item. ruleID is a vendor ID for
	 * type 1, a product-vendor link ID for type 2, an executable-product-vendor link ID for type 3
	 * and a file hash ID for type 4. Other types or null arguments give an empty array. Each type
	 * starts from its own table and reaches vendor, product, executable and hash through the same
	 * link tables. Rows are paged, grouped to remove duplicates and sorted by vendor name.
	 */
	public JSONArray getAppRepoDetailsNew(Long customerID, Integer appRuleTypeID,
			Long ruleID, Long customGroupID, Integer cgCategory,
			Integer start, Integer limit, Integer isVerified) {
		String sourceMethod = "getAppRepoDetailsNew";
		SelectQuery selectQuery = null;
		DataSet ds = null;
		JSONArray repoDetailsArray = new JSONArray();
		boolean isAllMgComputer = false;
		boolean isDynamicCG = false;
		try {
			if (appRuleTypeID != null && ruleID != null
					&& (Arrays.asList(new Integer[] {1, 2, 3, 4})).contains(appRuleTypeID)) {
				/**
				 * Common join
				 */
				Criteria hashExeProdVenJoinCrit = new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), Column.getColumn("ACPHashExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), 0);
				if (isVerified != null) { /* condition to check whether to filter out any vendors based on their status (certified or uncertified) */
					if (isVerified.equals(AppCtrlConstants.CERTIFIED_VENDOR)) {
						hashExeProdVenJoinCrit = hashExeProdVenJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, 0));
					} else {
						hashExeProdVenJoinCrit = hashExeProdVenJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.UNCERTIFIED_VENDOR, 0));
					}
				}
				/**
				 * The base table and its joins depend on the app rule type (vendor, product, executable, hash).
				 */
				switch (appRuleTypeID) {
					// ruleID sits in the first join's term, so the whole listing is limited to
					// that one vendor, product link, executable link or hash.
					case 1: 
						Criteria joinCriteria = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), 0);
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), ruleID, 0));
						selectQuery = new SelectQueryImpl(Table.getTable("ACPVendorDetails"));
						selectQuery.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel", joinCriteria, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[] {"PRODUCT_VENDOR_ID"}, new String[] {"PRODUCT_VENDOR_ID"}, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[] {"EXECUTABLE_ID"}, new String[] {"EXECUTABLE_ID"}, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVenJoinCrit, 2));
						selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[] {"FILE_HASH_ID"}, new String[] {"FILE_HASH_ID"}, 2));
						break;
					case 2:
						joinCriteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), 0);
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), ruleID, 0));
						selectQuery = new SelectQueryImpl(Table.getTable("ACPProductDetails"));
						selectQuery.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", joinCriteria, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] {"VENDOR_ID"}, new String[] {"VENDOR_ID"}, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[] {"PRODUCT_VENDOR_ID"}, new String[] {"PRODUCT_VENDOR_ID"}, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[] {"EXECUTABLE_ID"}, new String[] {"EXECUTABLE_ID"}, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVenJoinCrit, 2));
						selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[] {"FILE_HASH_ID"}, new String[] {"FILE_HASH_ID"}, 2));
						break;
					case 3:
						joinCriteria = new Criteria(Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"), Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), 0);
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), ruleID, 0));
						/**
						 * Without a status filter, only certified hash entries are joined for executables.
						 */
						if(isVerified==null){
							hashExeProdVenJoinCrit = hashExeProdVenJoinCrit.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), AppCtrlConstants.CERTIFIED_VENDOR, 0));
						}
						selectQuery = new SelectQueryImpl(Table.getTable("ACPExecutableDetails"));
						selectQuery.addJoin(new Join("ACPExecutableDetails", "ACPExeProductVendorRel", joinCriteria, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[] {"PRODUCT_VENDOR_ID"}, new String[] {"PRODUCT_VENDOR_ID"}, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] {"VENDOR_ID"}, new String[] {"VENDOR_ID"}, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", hashExeProdVenJoinCrit, 2));
						selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPFileHashDetails", new String[] {"FILE_HASH_ID"}, new String[] {"FILE_HASH_ID"}, 2));
						break;
					case 4:
						joinCriteria = new Criteria(Column.getColumn("ACPFileHashDetails", "FILE_HASH_ID"), Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), 0);
						joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "FILE_HASH_ID"), ruleID, 0));
						selectQuery = new SelectQueryImpl(Table.getTable("ACPFileHashDetails"));
						selectQuery.addJoin(new Join("ACPFileHashDetails", "ACPHashExeProductVendorRel", joinCriteria, 2));
						selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[] {"EXE_PRODUCT_VENDOR_ID"}, new String[] {"EXE_PRODUCT_VENDOR_ID"}, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails", new String[] {"EXECUTABLE_ID"}, new String[] {"EXECUTABLE_ID"}, 2));
						selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[] {"PRODUCT_VENDOR_ID"}, new String[] {"PRODUCT_VENDOR_ID"}, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, 2));
						selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[] {"VENDOR_ID"}, new String[] {"VENDOR_ID"}, 2));
						break;
				}
				
				// cgCategory 10 sets isAllMgComputer, which turns off the group restriction below;
				// 2 selects the dynamic-group query.
				if(cgCategory!=null){
					if(cgCategory == 10){
						isAllMgComputer = true;
					}
					else if(cgCategory == 2){
						isDynamicCG = true;
					}
				}
				
				// With a custom group, entries are limited to those reported by the group's
				// managed computers that the current login may see, through
				// ACPResourceExecutableList and a derived table of resource IDs.
				if(customGroupID!= null && !isAllMgComputer){
					Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
					SelectQuery subQuery;
					if(isDynamicCG){
						// The dynamic query's own criteria are and-ed into the new criteria,
						// because setCriteria below replaces them.
						subQuery = SMPResourceUtil.getInstance().getDynamicCGQuery(customGroupID, Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM),customerID);
						criteria = criteria.and(subQuery.getCriteria());
					}
					else{
						subQuery = new SelectQueryImpl(new Table("CustomGroupMemberRel"));
						subQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer",new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
						SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(subQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS);
						criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel",	"GROUP_RESOURCE_ID"), customGroupID, 0));						
					}
					subQuery.setCriteria(criteria);
					// The alias DerivedTable.RESOURCE_ID is the name the outer join uses on the
					// derived table.
					subQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "DerivedTable.RESOURCE_ID"));
					RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(subQuery, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
					DerivedTable subTable = new DerivedTable("DerivedTable", subQuery);
					
					selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPResourceExecutableList", new String[] { "HASH_EXE_PROD_VENDOR_ID" }, new String[] { "HASH_EXE_PROD_VENDOR_ID" }, 2));
					selectQuery.addJoin(new Join(Table.getTable("ACPResourceExecutableList"), subTable, new String[] { "RESOURCE_ID" }, new String[] { "DerivedTable.RESOURCE_ID" }, 2));
				}

				/**
				 * SelectAll Columns
				 */
				selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "TEAM_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "BUNDLE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPExecutableDetails", "FILE_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "SHA256_HASH"));
				selectQuery.addSelectColumn(Column.getColumn("ACPFileHashDetails", "HASH_TYPE"));
				selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "HASH_EXE_PROD_VENDOR_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"));
				// All Select columns added.

				start = (start != null && start != -1) ? start : 0;
				limit = (limit != null && limit != -1) ? limit : 30;
				selectQuery.setRange(new Range(start, limit));
				selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns())); // To avoid data duplication while using joins
				selectQuery.addSortColumn(new SortColumn("ACPVendorDetails", "VENDOR_NAME", true));
				Connection connection = null;
				try {
					connection = RelationalAPI.getInstance().getConnection();
					ds = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
					while (ds != null && ds.next()) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("VENDOR_NAME", transformUnknownValue(ds.getValue("VENDOR_NAME")));
						jsonObject.put("TEAM_ID", transformUnknownValue(ds.getValue("TEAM_ID")));
						jsonObject.put("PRODUCT_NAME", transformUnknownValue(ds.getValue("PRODUCT_NAME")));
						jsonObject.put("BUNDLE_ID", transformUnknownValue(ds.getValue("BUNDLE_ID")));
						jsonObject.put("FILE_NAME", transformUnknownValue(ds.getValue("FILE_NAME")));
						jsonObject.put("SHA256_HASH", transformUnknownValue(ds.getValue("SHA256_HASH")));
						// A hash stored as "unknown-acp" is shown with hash type 0; every other
						// row shows its stored type through transformUnknownValue.
						if(ds.getValue("SHA256_HASH").equals("unknown-acp")){
							jsonObject.put("HASH_TYPE", 0);
						}
						else{
							jsonObject.put("HASH_TYPE", transformUnknownValue(ds.getValue("HASH_TYPE")));
						}
						// HASH_EXE_PROD_VENDOR_ID is sent as a string.
						jsonObject.put("HASH_EXE_PROD_VENDOR_ID", ds.getValue("HASH_EXE_PROD_VENDOR_ID").toString());
						jsonObject.put("VENDOR_STATUS", transformIsVerifiedValue(ds.getValue("IS_VERIFIED")));
						// The group context is added only when both values are known, so each row
						// carries the same filter the listing was built with.
						if(customGroupID!=null && cgCategory!=null){
							jsonObject.put("customGroupID",customGroupID);
							jsonObject.put("cgCategory", cgCategory);
						}
						repoDetailsArray.put(jsonObject);
						
					}
				} catch (Exception ex) {
					appCtrlLogger.log(Level.WARNING, "Exception occured while fetching app repo details from db", ex);
				} finally {
					try {
						if (ds != null) {
							ds.close();
						}
						if (connection != null) {
							connection.close();
						}
					} catch (Exception e) {
						appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + " Issue while closing connection", e);
					}
				}
			}
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception occurred while fetching overall app repo details", new Object[] {sourceClass,sourceMethod}, ex);
		}

		return repoDetailsArray;
	}
	
	/**
	 * Shows the stored placeholder "unknown-acp" as "--" and passes any other value through. A
	 * null value throws NullPointerException, which ends the row loop in getAppRepoDetailsNew and
	 * is logged there.
	 */
	private Object transformUnknownValue(Object presentValue){
		if(presentValue.equals("unknown-acp")){
			return "--";
		}
		else{
			return presentValue;
		}
	}
	
	/**
	 * Only a value equal to CERTIFIED_VENDOR is shown as certified; every other value, including a
	 * null-free unknown status, is shown as uncertified.
	 */
	private String transformIsVerifiedValue(Object presentValue){
		if(presentValue.equals(AppCtrlConstants.CERTIFIED_VENDOR)){
			return I18N.getMsg("smp.appctrl.vendor.certified", new Object[0]);
		}
		return I18N.getMsg("smp.appctrl.vendor.uncertified", new Object[0]);
	}

	/**
	 * Gives the cleanup days for ACPEventReport, ACPExecutableDetails or ACPFileHashDetails. A
	 * stored AppCtrlParams value overrides the constant default. A null or other table name gives
	 * -1. If the lookup fails, for example because PARAM_VALUE is not a number, the default
	 * already set is returned.
	 */
	public int getAppctrlTableCleanupDays(String tableName){
		String sourceMethod = "getAppctrlTableCleanupDays";
		// -1 also means "unknown table" in the check below, so none of the defaults may be -1.
		int cleanupDays = -1;
		String cleanupParam = null;
		try{
			if(tableName != null){
				switch(tableName){
					case "ACPEventReport": cleanupDays = AppCtrlConstants.DEFAULT_EVENTLOG_DAYS; cleanupParam = "EVENT_LOG_CLEANUP_DAYS"; break;
					case "ACPExecutableDetails": cleanupDays = AppCtrlConstants.DEFAULT_EXELOG_DAYS; cleanupParam = "EXE_LOG_CLEANUP_DAYS"; break;
					case "ACPFileHashDetails": cleanupDays = AppCtrlConstants.DEFAULT_HASHLOG_DAYS; cleanupParam = "HASH_LOG_CLEANUP_DAYS"; break;
				}
				if(cleanupDays != -1 && cleanupParam != null){
					Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), cleanupParam, 0);
					DataObject dataObject = DataAccess.get("AppCtrlParams", criteria);
					if(!dataObject.isEmpty()){
						Row row = dataObject.getFirstRow("AppCtrlParams");
						// PARAM_VALUE is cast to String, so the column must hold text. Example:
						// "30" replaces the default with 30.
						cleanupDays = Integer.parseInt((String) row.get("PARAM_VALUE"));
					}
				}
			}
		}
		catch(Exception ex){
			appCtrlLogger.log(Level.SEVERE, sourceClass+":"+sourceMethod+"::Exception while getting cleanup days", ex);
		}
		return cleanupDays;
	}

	/**
	 * Get the ACP managed computer count
	 */
	public Integer getAcpManagedComputerCount(Long customerID, Long techID) {
		String sourceMethod = "getAcpManagedComputerCount";
		Integer count = 0;
		Criteria criteria = null;
		try {
			SelectQuery totalCountSq = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
			totalCountSq.addJoin(new Join("SecurityManagedResource", "ManagedComputer", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2));
			totalCountSq.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2));
			totalCountSq.addJoin(new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2));

			criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
					Integer.valueOf(61), 0);
			criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
			// Only computers whose OS_PLATFORM is in APPCTRL_SUPPORTED_PLATFORM are counted, along
			// with the managed status and customer terms.
			criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM, 8));

			// technicians without access to all computers only count the computers mapped to them
			if (!DCCoreUserHandler.isUserInRole(techID, "All_Managed_Computer")) {
				Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, 2);
				Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID,
						0);
				totalCountSq.addJoin(userMapJoin);
				criteria = criteria.and(loginCrit);
			}
			totalCountSq.setCriteria(criteria);
			// DBUtil.getRecordActualCount counts SecurityManagedResource.RESOURCE_ID over the
			// built query; a failure leaves 0.
			count = DBUtil.getRecordActualCount(totalCountSq, "SecurityManagedResource", "RESOURCE_ID");
		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
		}
		return count;

	}

	/*
	 * Increase the ACP Report usage count for the given view
	 */
	public void increaseACPReportUsageCount(String viewname) {
		try {
			if (viewname == null) {
				return;
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlParams"));
			Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), viewname,
					0);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("AppCtrlParams");
				String value = (String) row.get("PARAM_VALUE");
				Integer count = 1;
				// A value with underscores holds the count in its third part: "a_b_4" becomes 5,
				// while "a_b" has fewer than three parts and becomes 1. A plain "7" becomes 8. The
				// new count is stored as a number, so after one increment the underscore form is
				// replaced by a bare count.
				if (value.contains("_")) {
					String[] date = value.split(Pattern.quote("_"));
					if (date.length >= 3) {
						count = date.length >= 3 ? Integer.valueOf(date[2]) + 1 : 1;
					}
				} else {
					count = Integer.valueOf(value) + 1;
				}
				row.set("PARAM_VALUE", count);
				dataObject.updateRow(row);
			} else {
				Row row = new Row("AppCtrlParams");
				row.set("PARAM_NAME", viewname);
				row.set("PARAM_VALUE", 1);
				dataObject.addRow(row);
			}
			SyMUtil.getPersistenceLite().update(dataObject);
			appCtrlLogger.log(Level.SEVERE, "Successfully updated the report usage count for the view:" + viewname);
		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, "Exception occured while updating ACP Report usage: ", e);
		}
	}

	/**
	 * Adds appCount to APPLICATION_COUNT of the GreyListActionDrivenDetailRepo row for a derived
	 * group type, and creates the row when it is missing. A null type, category or count returns
	 * at once. With category 2, a null platformId throws NullPointerException before the try.
	 * Failures inside the try are logged.
	 */
	public void increaseGreyListActionDrivenRepo(Integer appGroupType, Integer groupCategory, Integer appCount, Integer platformId) {
		final String SOURCE_METHOD = "increaseGreyListActionDrivenRepo";
		if (appGroupType == null || groupCategory == null || appCount == null) {
			return;
		}

		Integer groupType;
		String groupTypeName;
		// Category 2 maps to the DEFAULT_* constants; platform 1 uses the plain ones and any other
		// platform the MAC ones. Example: category 2, type 0, platform 2 updates the
		// DEFAULT_MAC_WHITELIST_GROUP row named "DEFAULT_MAC_WHITELIST". Other categories map type
		// 0 to 0 ("WHITELIST") and any other type to 1 ("BLACKLIST").
		if (groupCategory.equals(2)) {
			if (appGroupType.equals(0)) {
				groupType = platformId.intValue() == 1 ? AppCtrlConstants.DEFAULT_WHITELIST_GROUP : AppCtrlConstants.DEFAULT_MAC_WHITELIST_GROUP;
				groupTypeName = platformId.intValue() == 1 ? "DEFAULT_WHITELIST" : "DEFAULT_MAC_WHITELIST";
			} else {
				groupType = platformId.intValue() == 1 ? AppCtrlConstants.DEFAULT_BLACKLIST_GROUP : AppCtrlConstants.DEFAULT_MAC_BLACKLIST_GROUP;
				groupTypeName = platformId.intValue() == 1 ? "DEFAULT_BLACKLIST" : "DEFAULT_MAC_BLACKLIST";
			}
		} else {
			if (appGroupType.equals(0)) {
				groupType = 0;
				groupTypeName = "WHITELIST";
			} else {
				groupType = 1;
				groupTypeName = "BLACKLIST";
			}
		}

		try {
			Criteria greyListCriteria = new Criteria(Column.getColumn("GreyListActionDrivenDetailRepo", "GROUP_TYPE"), groupType, 0);
			DataObject greyListActionDrivenDO = DataAccess.get("GreyListActionDrivenDetailRepo", greyListCriteria);
			if (greyListActionDrivenDO != null && !greyListActionDrivenDO.isEmpty()) {
				Row row = greyListActionDrivenDO.getFirstRow("GreyListActionDrivenDetailRepo");
				// APPLICATION_COUNT is read as a Long, and the Integer appCount is widened when it
				// is added.
				Long applicationCount = (Long) row.get("APPLICATION_COUNT");
				applicationCount += appCount;
				row.set("APPLICATION_COUNT", applicationCount);
				greyListActionDrivenDO.updateRow(row);
				SyMUtil.getPersistence().update(greyListActionDrivenDO);
			} else {
				Row row = new Row("GreyListActionDrivenDetailRepo");
				row.set("GROUP_TYPE", groupType);
				row.set("GROUP_TYPE_NAME", groupTypeName);
				row.set("APPLICATION_COUNT", appCount);
				greyListActionDrivenDO.addRow(row);

				SyMUtil.getPersistence().add(greyListActionDrivenDO);
			}
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE,
					new StringBuilder().append(sourceClass).append(":").append(SOURCE_METHOD).append("Exception while Increase / Initialize ")
					        .append("GreyListActionDrivenDetailRepo")
							.append(" group type of ").append(groupType).toString(),
					ex);
		}
	}

	/**
	 * Maps each requested policy ID that exists to its POLICY_TYPE as a string; IDs with no row
	 * are simply absent. Keys are rebuilt from their string form, so they are Long whatever type
	 * the column returns. Exceptions reach the caller.
	 */
	public HashMap<Long, String> getPolicyType(List<Long> policyIds)
			throws SQLException, DataAccessException {
		String sourceMethod = "getPolicyType";

		HashMap<Long, String> policyTypeMap = new HashMap<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
		selectQuery.setCriteria(new Criteria(new Column("Policy", "POLICY_ID"), policyIds.toArray(), 8));
		selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
		selectQuery.addSelectColumn(new Column("Policy", "POLICY_TYPE"));
		DataObject dataObject = DataAccess.get(selectQuery);
		if (!dataObject.isEmpty()) {
			for (Iterator itr = dataObject.getRows("Policy"); itr.hasNext();) {
				Row policyRow = (Row) itr.next();
				policyTypeMap.put(Long.valueOf(policyRow.get("POLICY_ID").toString()), policyRow.get("POLICY_TYPE").toString());
			}
		}

		return policyTypeMap;
	}

	/**
	 * Rewrites advanced rules on the bean as ordinary ones. Types 12 and 13 hold vendor IDs that
	 * getAppIDsByVendorID expands into product-vendor or executable-product-vendor IDs, and type
	 * 19 holds publisher names expanded into store app IDs. The IDs are appended to the added rule
	 * of the matching normal type, keeping the verified and unverified split. Advanced rules are
	 * removed afterwards. Nothing happens when the bean has no added rules, even if it has
	 * advanced ones.
	 */
	public void convertAdvRuleTypeToNormalRuleType(AppGroupBean appGroupBean) {
		if (null != appGroupBean.getAddedRules() && !appGroupBean.getAddedRules().isEmpty()) {
			List<AppRulePostBean> advRules = appGroupBean.getAdvRules();
			if (advRules.size() > 0) {
				for (AppRulePostBean appRulePostBean : advRules) {
					// vendor based rule types are resolved to the matching application ids
					if ((appRulePostBean.getAppRuleType().intValue() == 12) || (appRulePostBean.getAppRuleType().intValue() == 13)) {
						if ((appRulePostBean.getVerifiedAppRepoIDs() != null) && (!appRulePostBean.getVerifiedAppRepoIDs().isEmpty())) {
							List verifiedIDs = getAppIDsByVendorID(appRulePostBean.getAppRuleType(), appRulePostBean.getVerifiedAppRepoIDs(), AppCtrlConstants.CERTIFIED_VENDOR, appGroupBean.getPlatformID());

							AppRulePostBean bean = appGroupBean.getAddedPostBeanForRuleType(appGroupBean.getNormalRuleTypeForAdvRuleType(appRulePostBean.getAppRuleType()));
							bean.getVerifiedAppRepoIDs().addAll(verifiedIDs);
						}
						if ((appRulePostBean.getUnVerifiedAppRepoIDs() != null) && (!appRulePostBean.getUnVerifiedAppRepoIDs().isEmpty())) {
							List unVerifiedIDs = getAppIDsByVendorID(appRulePostBean.getAppRuleType(), appRulePostBean.getUnVerifiedAppRepoIDs(), AppCtrlConstants.UNCERTIFIED_VENDOR, appGroupBean.getPlatformID());

							AppRulePostBean bean = appGroupBean.getAddedPostBeanForRuleType(appGroupBean.getNormalRuleTypeForAdvRuleType(appRulePostBean.getAppRuleType()));
							bean.getUnVerifiedAppRepoIDs().addAll(unVerifiedIDs);
						}
					}
					// store app publisher rules are resolved to the store app ids of those publishers
					if ((appRulePostBean.getAppRuleType().intValue() == 19) && (appRulePostBean.getPublisherNames() != null) && (!appRulePostBean.getPublisherNames().isEmpty())) {
						// Publisher results carry no verification status, so they always go to the
						// unverified list.
						List unVerifiedIDs = getAppIDsByVendorID(appRulePostBean.getAppRuleType(), appRulePostBean.getPublisherNames(), null, appGroupBean.getPlatformID());

						AppRulePostBean bean = appGroupBean.getAddedPostBeanForRuleType(appGroupBean.getNormalRuleTypeForAdvRuleType(appRulePostBean.getAppRuleType()));
						bean.getUnVerifiedAppRepoIDs().addAll(unVerifiedIDs);
					}
				}
			}
			appGroupBean.removeAdvRules();
		}
	}

	/**
	 * Turns vendor IDs (types 12 and 13) or publisher names (type 19) into the IDs that normal
	 * rules use, reading pages sorted by ID. Type 12 returns PRODUCT_VENDOR_IDs and type 13
	 * EXE_PRODUCT_VENDOR_IDs that have hash-level entries with the given IS_VERIFIED. Both carry
	 * terms on the plain and MAC_ unknown IDs from the cache. Type 19 returns STOREAPP_IDs by
	 * PUBLISHER_DISPLAY_NAME. Other types, or failures, return what was collected.
	 */
	public List getAppIDsByVendorID(Integer appRuleType, List vendors, Integer isVerified, Integer platformID) {
		String sourceMethod = "getAppIDsByVendorID";
		SelectQuery query = null;
		List appIDS = new ArrayList();
		Criteria criteria = null;
		DataObject dataObject = null;
		try {
			Map unknownAppIDs = AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(platformID);
			// results are fetched in pages of offset rows
			int count = 0, start = 0, offset = 2500;

			// Example of the paging: 6000 matching IDs are read as pages of 2500, 2500 and 1000.
			// The short last page ends the loop, and an empty page leaves count at 0 and ends it
			// too.
			if (appRuleType.intValue() == 12) {
				query = new SelectQueryImpl(Table.getTable("ACPProductVendorRel"));

				query.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel", new String[] { "PRODUCT_VENDOR_ID" }, new String[] { "PRODUCT_VENDOR_ID" }, 2));

				query.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[] { "EXE_PRODUCT_VENDOR_ID" }, new String[] { "EXE_PRODUCT_VENDOR_ID" }, 2));

				criteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendors.toArray(), 8);
				criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownAppIDs.get("VENDOR_ID"), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownAppIDs.get("MAC_VENDOR_ID"), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), unknownAppIDs.get("PRODUCT_ID"), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), unknownAppIDs.get("MAC_PRODUCT_ID"), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, 0));

				query.setCriteria(criteria);

				query.addSelectColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));
				// Grouping by the only selected column makes each PRODUCT_VENDOR_ID appear once
				// despite the hash-level join, so each page size counts distinct IDs.
				query.setGroupByClause(new GroupByClause(query.getSelectColumns()));
				query.addSortColumn(new SortColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), true));

				do {
					count = 0;
					query.setRange(new Range(start, offset));
					dataObject = DataAccess.get(query);

					if ((dataObject != null) && (!dataObject.isEmpty())) {
						count = dataObject.size("ACPProductVendorRel");
						for (Iterator iterator = dataObject.getRows("ACPProductVendorRel"); iterator.hasNext(); ) {
						
							Row row = (Row) iterator.next();
							appIDS.add(row.get("PRODUCT_VENDOR_ID"));
						}

						start += offset;
					}
				} while (count == offset);

			} else if (appRuleType.intValue() == 13) {
				query = new SelectQueryImpl(Table.getTable("ACPExeProductVendorRel"));

				query.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[] { "PRODUCT_VENDOR_ID" }, new String[] { "PRODUCT_VENDOR_ID" }, 2));

				query.addJoin(new Join("ACPExeProductVendorRel", "ACPHashExeProductVendorRel", new String[] { "EXE_PRODUCT_VENDOR_ID" }, new String[] { "EXE_PRODUCT_VENDOR_ID" }, 2));

				criteria = new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendors.toArray(), 8);
				criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownAppIDs.get("VENDOR_ID"), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), unknownAppIDs.get("EXECUTABLE_ID"), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), unknownAppIDs.get("MAC_VENDOR_ID"), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"), unknownAppIDs.get("MAC_EXECUTABLE_ID"), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED"), isVerified, 0));

				query.setCriteria(criteria);

				query.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"));
				// Grouping here does the same for EXE_PRODUCT_VENDOR_ID, which the hash-level join
				// would otherwise repeat.
				query.setGroupByClause(new GroupByClause(query.getSelectColumns()));
				query.addSortColumn(new SortColumn(Column.getColumn("ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID"), true));

				do {
					count = 0;
					query.setRange(new Range(start, offset));
					dataObject = DataAccess.get(query);

					if ((dataObject != null) && (!dataObject.isEmpty())) {
						count = dataObject.size("ACPExeProductVendorRel");
						for (Iterator iterator = dataObject.getRows("ACPExeProductVendorRel"); iterator.hasNext(); ) {
						
							Row row = (Row) iterator.next();
							appIDS.add(row.get("EXE_PRODUCT_VENDOR_ID"));
						}

						start += offset;
					}
				} while (count == offset);

			} else if (appRuleType.intValue() == 19) {
				// The store app query has no joins, so it needs no grouping to keep IDs distinct.
				query = new SelectQueryImpl(Table.getTable("StoreAppRepo"));

				criteria = new Criteria(Column.getColumn("StoreAppRepo", "PUBLISHER_DISPLAY_NAME"), vendors.toArray(), 8);

				query.setCriteria(criteria);

				query.addSelectColumn(Column.getColumn("StoreAppRepo", "STOREAPP_ID"));
				query.addSortColumn(new SortColumn(Column.getColumn("StoreAppRepo", "STOREAPP_ID"), true));
				do {
					count = 0;
					query.setRange(new Range(start, offset));
					dataObject = DataAccess.get(query);
					if ((dataObject != null) && (!dataObject.isEmpty())) {
						count = dataObject.size("StoreAppRepo");
						for (Iterator iterator = dataObject.getRows("StoreAppRepo"); iterator.hasNext(); ) {
						
							Row row = (Row) iterator.next();
							appIDS.add(row.get("STOREAPP_ID"));
						}
						start += offset;
					}
				} while (count == offset);
			}
			appCtrlLogger.log(Level.INFO, "{0} :: {1} ::Successfully fetched the appIds for vendor ids", new Object[] { sourceClass, sourceMethod });
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} :: {1} :: Exception occurred while getting app ids by vendor ids", new Object[] { sourceClass, sourceMethod }, ex);
		}

		return appIDS;
	}

	/**
	 * Deletes ACPChildProcessApplications rows by age alone, with no join or rule check: (now −
	 * LAST_UPDATED_TIME) / 86,400,000 ms as a whole day count, compared with 90. Example: a row
	 * last updated 91 days ago gives 91. Failures are logged at INFO.
	 */
	public void cleanUpChildProcessApplications() {
		String sourceMethod = "cleanUpChildProcessApplications";
		try {
			Integer numberOfDays = 90;
			Long currentTime = System.currentTimeMillis();
			// 24 × 60 × 60 × 1000 = 86,400,000 ms; the l suffix on the last factor makes the
			// result a long.
			Long oneDayPeriod = 24*60*60*1000l;

			// age of each row in days: (now - LAST_UPDATED_TIME) / one day
			Column lhs = Column.createOperation(Operation.operationType.SUBTRACT, currentTime, Column.getColumn("ACPChildProcessApplications", "LAST_UPDATED_TIME"));

			lhs.setType(-5);
			Column daysCol = Column.createOperation(Operation.operationType.DIVIDE, lhs, oneDayPeriod);
			daysCol.setType(4);
			Criteria criteria = new Criteria(daysCol, numberOfDays, 4);

			DeleteQuery deleteQuery = new DeleteQueryImpl("ACPChildProcessApplications");
			deleteQuery.setCriteria(criteria);

			DataAccess.delete(deleteQuery);

			appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Cleaning up child process data completed successfully");
		} catch (Exception e) {
			appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Exception Occurred while cleaning up child process data", e);
		}
	}
}
