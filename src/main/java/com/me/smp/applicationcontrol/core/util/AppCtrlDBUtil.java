package com.me.smp.applicationcontrol.core.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Singleton of lookup and insert helpers for the application control tables. The ID getters return
 * -1L when nothing matches or the lookup fails, and they log exceptions instead of rethrowing
 * them.
 */
public class AppCtrlDBUtil {
    private static AppCtrlDBUtil appCtrlDBUtil;
	private static Logger queryLogger = Logger.getLogger("QueryLogger");
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlDBUtil.class.getName();

	private AppCtrlDBUtil() {
		
	}

	/**
	 * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialisation
	 * runs that construction exactly once, even under concurrent callers.
	 */
	private static class SingletonClass {
		private static final AppCtrlDBUtil INSTANCE = new AppCtrlDBUtil();
	}

	public static AppCtrlDBUtil getInstance() {
		return SingletonClass.INSTANCE;
	}
	public DataObject getAppRuleTypeListDO(Criteria criteria) throws Exception {
		return DataAccess.get("ApplicationRuleTypes", criteria);
	}

	/**
	 * An invalid vendorName returns an empty DataObject rather than null, so callers can call
	 * isEmpty without a null check. Otherwise a row must match name, platform and team together.
	 */
	public DataObject getVendorRepoDO(String vendorName, String teamID,
			Integer platformID) throws Exception {
		DataObject dataObject = SyMUtil.getPersistence()
				.constructDataObject();
		if (SyMUtil.isStringValid(vendorName)) {
			Criteria criteria = new Criteria(Column.getColumn(
					"ACPVendorDetails", "VENDOR_NAME"), vendorName,
					QueryConstants.EQUAL, Boolean.TRUE);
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
	 * Returns -1L for an invalid name, no match or a failed query. With several matches, the ID
	 * comes from whichever row getRow returns.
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
	 * An existing vendor row is returned as it is. Only a missing one is inserted, and its
	 * VENDOR_ID is read from the object that add returns. An invalid vendorName also yields an
	 * empty object, so it takes the insert path.
	 */
	public Long addOrUpdateVendorRepo(String vendorName, String teamID, Integer platformID) {
		String sourceMethod = "addOrUpdateVendorRepo";
		Long vendorID = -1L;
		try {
			DataObject dataObject = getVendorRepoDO(vendorName, teamID,
					platformID);
			if (dataObject.isEmpty()) {
				Row row = new Row("ACPVendorDetails");
				row.set("VENDOR_NAME", vendorName);
				row.set("PLATFORM_ID", platformID);
				row.set("TEAM_ID", teamID);
				dataObject.addRow(row);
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
	 * Matches hash, type and platform together. The value is always compared against SHA256_HASH,
	 * and HASH_TYPE tells the kinds apart.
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
	 * A null sha256 returns -1L before any query. On a match, only name and versions are
	 * overwritten; hash, type and platform stay as the lookup key.
	 */
	public Long addOrUpdateFileHashRepo(String fileName,String sha256,String fileVersion,String productVersion,
			Integer hashType,Integer platformID) {	
		Long fileHashId = -1L;	
		String sourceMethod = "addOrUpdateFileHashRepo";
		try {
			DataObject dataObject = SyMUtil.getPersistence().constructDataObject();	
			Long osSeconds = System.currentTimeMillis();
			if(sha256 == null) {
				return fileHashId;
			}
			// Replaces the empty object built above, so the row below is added to or updated in
			// the fetched object.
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
				Row row = dataObject.getFirstRow("ACPFileHashDetails");
				row.set("FILE_NAME", fileName);
				row.set("FILE_VERSION", fileVersion);
				row.set("PRODUCT_VERSION", productVersion);
				dataObject.updateRow(row);
			}	
			// One update call persists either the added row or the modified one.
			dataObject = SyMUtil.getPersistence().update(dataObject);
			fileHashId = (Long) dataObject.getRow("ACPFileHashDetails").get("FILE_HASH_ID");
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, sourceClass +
					":"+sourceMethod+":: Exception while adding file hash details to the FileHash repository. FileName:"
					+fileName+"sha256:" + sha256, ex);
		}			
		return fileHashId;
	}
	
	public Long getProductIDFromRepo(String productName, String bundleID, Integer platformID) {
		String sourceMethod = "getProductIDFromRepo";
		Long productID = -1L;
		try {
			DataObject dataObject = getProductDetailsDO(productName,bundleID,platformID);
			// The null check is needed because getProductDetailsDO returns null, not an empty
			// object, for an invalid productName.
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
	 * Returns null when productName is not valid. Otherwise a row must match name, platform and
	 * bundle ID.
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

	public Long addOrUpdateProductDetailsRepo(String productName, String bundleID, Integer platformID){
		String sourceMethod = "addOrUpdateProductDetailsRepo";
		Long productID= -1L;
		try {
			DataObject dataObject = getProductDetailsDO(productName, bundleID, platformID);
			// A fresh WritableDataObject is used because the fetched object may be null. An
			// invalid productName therefore also inserts a row.
			if(dataObject == null || dataObject.isEmpty())
			{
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
	 * Rows are selected by serial number alone.
	 */
	public DataObject getCertificateDO(Long customerId, String serialNumber) throws Exception {
		DataObject dataObject = null;
		Criteria criteria = new Criteria(Column.getColumn("CertificateRepo", "SERIAL_NUMBER"), serialNumber, QueryConstants.EQUAL);
		dataObject = DataAccess.get("CertificateRepo", criteria);
		return dataObject;
	}

	/**
	 * Returns -1L when no certificate has the serial number or the lookup fails. Failures are
	 * logged here rather than reaching the caller.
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
	 * Builds an unsaved CustomRules row. A key missing from the JSON leaves its column null. Each
	 * cast throws ClassCastException if the JSON value has another type.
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
			serialNumber = (String) executableObj.get("serialNumber");
			issuerCommonName = (String) executableObj.get("issuerCommonName");
			subjectCommonName = (String) executableObj.get("subjectCommonName");
			// The counter signature is read only inside the certificate block. A
			// counterSerialNumber without a serialNumber is ignored.
			if ( executableObj.has("counterSerialNumber")) {
				counterSerialNumber = (String) executableObj.get("counterSerialNumber");
				counterIssuerName = (String) executableObj.get("counterIssuerCommonName");
				counterSubjectName = (String) executableObj.get("counterSubjectName");
			}
			} 

			// JSONObject.get throws when a key is absent, so productName requires both
			// productMinVersion and productMaxVersion.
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
				// IS_VERIFIED stays 0 unless both vendorName and isVerified are present.
				// isVerified must be an Integer in the JSON.
				if(executableObj.has("isVerified")) {
					isVerified =(Integer) executableObj.get("isVerified");
				}
			}
			
			if ( executableObj.has("fileMinVersion")) {
				minFileVersion = (String) executableObj.get("fileVersion");
			}
			if ( executableObj.has("fileMaxVersion")) {
				maxFileVersion = (String) executableObj.get("fileVersion");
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
      * Maps rule type ID to its localised name. An empty table gives an empty map, and an
      * exception part way returns the entries gathered so far.
      */
     public Map getAppRuleTypeNames() {
         String sourceMethod = "getAppRuleTypeName";
         String appRuleTypeName = "";
         Map ruleTypes = new HashMap();
         Integer appRuleTypeID = -1;
         try {
             // Restricts the lookup to the listed rule type IDs, so getAllRulesForAppGroup only
             // visits these types.
             DataObject dataObject = getAppRuleTypeListDO(new Criteria(Column.getColumn("ApplicationRuleTypes", "APP_RULE_TYPE"), new int[] { 1, 2, 3, 4, 5, 9 }, 8));
             if (!dataObject.isEmpty()) {
                 Iterator iterator = dataObject.getRows("ApplicationRuleTypes");
                 while (iterator.hasNext()) {
                     Row row = (Row) iterator.next();
                     appRuleTypeName = (String) row.get("APP_RULE_TYPE_NAME_I18N");
                     // The column holds a message key, not display text. It is resolved to the
                     // current locale here.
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
     
     public String getPlatformName(Integer platformType) {
         String sourceMethod = "getPlatformName";
         String groupTypeName = "";
         try {
             // Switching on the Integer unboxes it, so a null platformType throws
             // NullPointerException, which the catch logs. Null and any value other than 1 or 2
             // give "".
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
   
     public String getAppGroupTypeName(Integer groupTypeID) {
         String sourceMethod = "getAppGroupTypeName";
         String groupTypeName = "";
         try {
             // IDs 2 and 4 share one label, as do 3 and 5. Null or unlisted IDs give "".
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
        
     public String getAppRuleTypeName(Integer appRuleTypeID) {
         String sourceMethod = "getAppRuleTypeName";
         String appRuleTypeName = "";
         try {
             Criteria criteria = new Criteria(Column.getColumn("ApplicationRuleTypes", "APP_RULE_TYPE"), appRuleTypeID, QueryConstants.EQUAL);
             DataObject dataObject = getAppRuleTypeListDO(criteria);
             // Returns "" when the type ID has no row, and resolves the stored message key
             // otherwise.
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
         Map<Integer, String> appRuleTypes = getAppRuleTypeNames();
         for(Map.Entry<Integer, String> rule: appRuleTypes.entrySet()) {
             // appRuleTypes.get(rule.getKey()) is the same value as rule.getValue(). Result order
             // follows HashMap iteration, not rule type ID order.
             List<AppRuleBean> ruleArray = getIndividualRuleTypeData(customerID, appGroupID, rule.getKey(), appRuleTypes.get(rule.getKey()));
             if(ruleArray.size()>0) {
                 appCtrlLogger.log(Level.SEVERE,rule.getValue()+" size: "+ruleArray.size());
                 applicationRules.addAll(ruleArray);
             }
         }
         return applicationRules;
     }

}
