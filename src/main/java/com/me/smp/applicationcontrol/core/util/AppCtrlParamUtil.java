/*
 * Stores name/value parameters in the AppCtrlParams table behind one shared cached map, and finds
 * or creates placeholder "unknown-acp" vendor, product, executable, relation and file-hash rows.
 * Parameter reads try the cache first, fall back to the database and write the result back.
 * Updates write the database and then the cache; deletes clear the cache and then the database.
 * The unknown-entry IDs are found by a joined query, split by platform, and copied as strings into
 * the same cache, which getUnknownAppIDsFromCache reads. That query finds nothing until
 * addUnknownEntryInTables has inserted the rows. The class also keeps a per-user promo flag in
 * UserParams and schedules a delayed tracking task.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.task.AppCtrlMeTrackTask;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mixes static helpers for the parameter cache and table with instance methods for the
 * unknown-entry IDs and user flags; the instance methods are reached through getInstance.
 */
public class AppCtrlParamUtil {

	/**
	 * Shared logger, looked up by name, used by every method that logs in this class.
	 */
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlParamUtil.class.getName();
	
	/**
	 * Name of the cache entry that holds the whole parameter map. Every cache method here reads
	 * this map, changes one key and writes the whole map back under this name.
	 */
	private static final String APPCTRL_PARAMS_CACHE = "APPCTRL_PARAMS_CACHE";
	
	/**
	 * Private so that the only instance is the one built by the holder class below.
	 */
	private AppCtrlParamUtil() 
	{}

	
	// Initialisation of class object will happen when class is loaded
    private static class SingletonClass {
        /**
         * The JVM builds INSTANCE when SingletonClass is first initialised, which happens on the
         * first getInstance call, and class initialisation is thread-safe.
         */
        private static final AppCtrlParamUtil INSTANCE = new AppCtrlParamUtil();
    }

    public static AppCtrlParamUtil getInstance() {
        return SingletonClass.INSTANCE;
    }

	/**
	 * Returns a parameter value, cache first. A null or blank cached value (for example "  ")
	 * counts as a miss and triggers a database read. The database result is written back even when
	 * it is null, and a null value is a miss again, so a key absent from the table reaches the
	 * database on every call.
	 */
	public static String getAppCtrlParameter(String paramKey) {
		
		HashMap<String, String> systemParamsHash = getAppCtrlParametersFromCache();

		String paramValue = systemParamsHash.get(paramKey);

		// trim() makes whitespace-only values count as missing, just like null.
		if (paramValue == null || paramValue.trim().length() <= 0) {
			paramValue = getAppCtrlParameterFromDB(paramKey);
			// HashMap allows null values, so a failed or empty database lookup is cached as null.
			systemParamsHash.put(paramKey, paramValue);
			updateAppCtrlParamsCache(systemParamsHash);
		}
		
		return paramValue;
	}

	/**
	 * Returns the map stored under APPCTRL_PARAMS_CACHE, or a new empty map when nothing is
	 * cached. Callers that change the map store it again through updateAppCtrlParamsCache.
	 */
	public static HashMap<String, String> getAppCtrlParametersFromCache() {

		HashMap<String, String> systemParamsHash = new HashMap<>();
		final Object cacheObject = DCApiFactoryProvider.getCacheAccessAPI()
				.getCache(APPCTRL_PARAMS_CACHE, 2);

		if (cacheObject != null) {
			// The cast is unchecked; in this class only HashMap<String, String> values are put
			// under this cache name.
			systemParamsHash = (HashMap) cacheObject;
		}

		return systemParamsHash;
	}

	/**
	 * Reads one PARAM_VALUE by exact PARAM_NAME. It returns null both when no row matches and when
	 * the read throws (the exception is logged), so callers cannot tell a missing parameter from a
	 * failed read.
	 */
	public static String getAppCtrlParameterFromDB(String paramKey) {
		String sourceMethod = "getAppCtrlParameterFromDB";

		try {
			Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), paramKey, 0,false);
			DataObject systemParamsDO = DataAccess.get("AppCtrlParams", criteria);
			// getRow gives the first matching row, or null when the DataObject has none.
			Row systemParamRow = systemParamsDO.getRow("AppCtrlParams");

			if (systemParamRow == null) {
				return null;
			}

			String paramValue = (String) systemParamRow.get("PARAM_VALUE");

			return paramValue;
		} catch (Exception ex) {
			// Trace exception
			SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, "Caught exception while retrieving SyM Parameter:" + paramKey + " from DB.", ex);
			return null;
		}
	}
	
	/**
	 * Inserts or updates a parameter. It reads the matching row, adds a new row or changes the
	 * existing one, persists the whole DataObject, and only then updates the cache. Any exception
	 * is logged and swallowed, so callers get no failure signal.
	 */
	public static void updateAppCtrlParameter(String paramName, String paramValue) {
		
		String sourceMethod = "updateAppCtrlParameter";
		
		try {
			Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), paramName, 0,false);
			DataObject systemParamsDO = DataAccess.get("AppCtrlParams", criteria);
			Row systemParamRow = systemParamsDO.getRow("AppCtrlParams");
			
			if (systemParamRow == null) {
				systemParamRow = new Row("AppCtrlParams");
				systemParamRow.set("PARAM_NAME", paramName);
				systemParamRow.set("PARAM_VALUE", paramValue);
				systemParamsDO.addRow(systemParamRow);
				
				SyMLogger.debug(appCtrlLogger, sourceClass, sourceMethod,
						"Parameter added in DB:- param name: " + paramName + "  param value: " + paramValue);
			} else {
				systemParamRow.set("PARAM_VALUE", paramValue);
				systemParamsDO.updateRow(systemParamRow);
				
				SyMLogger.debug(appCtrlLogger, sourceClass, sourceMethod,
						"Parameter updated in DB:- param name: " + paramName + "  param value: " + paramValue);
			}
			// Persisting before touching the cache means a value that fails to save never reaches
			// the cache, because the exception skips the next line.
			SyMUtil.getPersistence().update(systemParamsDO);

			// Keeps the cache in step with the table; if this is skipped, getAppCtrlParameter
			// keeps returning the old cached value until the cache entry is replaced.
			addOrUpdateAppCtrlParamsCache(paramName, paramValue);
		} catch (Exception ex) {
			// Trace exception
			SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod,
					"Caught exception while updating Parameter:" + paramName + " in DB.", ex);
		}
	}

	
	/**
	 * Removes the key from the cache first, then deletes the row. If the database delete fails,
	 * the cache already lacks the key, so the next getAppCtrlParameter call reloads the surviving
	 * database value into the cache.
	 */
	public static void deleteAppCtrlParameter(String paramKey) {
		try {

			deleteAppCtrlParamFromCache(paramKey);

			Criteria criteria = new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), paramKey, 0,false);
			SyMUtil.getPersistence().delete(criteria);

		} catch (Exception ex) {
			appCtrlLogger.log(Level.WARNING,
					"Caught exception while deleting AppCtrl Parameter:" + paramKey + " from DB.", ex);
		}
	}
	
	/**
	 * Read-modify-write of the whole cached map for one key. If anything throws, the key is
	 * removed and the map is written back, so the cache does not keep a possibly stale value for
	 * it.
	 */
	private static void addOrUpdateAppCtrlParamsCache(String paramKey, String paramValue) {
		HashMap<String, String> appCtrlParamHash = new HashMap<>();

		try {
			// Get app control params from the cache
			final Object cacheObject = DCApiFactoryProvider.getCacheAccessAPI()
					.getCache(APPCTRL_PARAMS_CACHE, 2);

			if (cacheObject != null) {
				appCtrlParamHash = (HashMap) cacheObject;
			}

			appCtrlParamHash.put(paramKey, paramValue);
			updateAppCtrlParamsCache(appCtrlParamHash);
		} catch (Exception ex) {
			// The fallback map may be the new empty one if the read itself failed; writing it back
			// then replaces the cache entry with a map that lacks this key.
			appCtrlParamHash.remove(paramKey);
			updateAppCtrlParamsCache(appCtrlParamHash);
		}
	}
	
	/**
	 * Same read-modify-write as above without its own catch, so cache errors reach the catch in
	 * deleteAppCtrlParameter and stop the database delete from running.
	 */
	private static void deleteAppCtrlParamFromCache(String paramKey) {
		HashMap<String, String> AppCtrlParamHash = new HashMap<>();

		// Get app control params from the cache
		final Object cacheObject = DCApiFactoryProvider.getCacheAccessAPI()
				.getCache(APPCTRL_PARAMS_CACHE, 2);

		if (cacheObject != null) {
			AppCtrlParamHash = (HashMap) cacheObject;
		}
		
		AppCtrlParamHash.remove(paramKey);
		updateAppCtrlParamsCache(AppCtrlParamHash);

	}

	/**
	 * Replaces the whole cache entry; every add, update and delete path in this class ends here.
	 */
	private static void updateAppCtrlParamsCache(HashMap<String, String> appCtrlParamHash)
	{
		DCApiFactoryProvider.getCacheAccessAPI().putCache(APPCTRL_PARAMS_CACHE, appCtrlParamHash, 2);
	}
	
	 /**
	  * Schedules a single asynchronous run of AppCtrlMeTrackTask in the appCtrlPool, passing the
	  * view name to the task through the Properties.
	  */
	 public static void invokeACPReportUsageUpdation(String viewName) {
		 
			HashMap taskInfoMap = new HashMap();
			taskInfoMap.put("taskName", "AppCtrlMeTrackTask");		
			// Run time is now plus 1 * 60 * 1000 = 60000 ms, about one minute after the call.
			taskInfoMap.put("schedulerTime", System.currentTimeMillis() + 1 * 60 * 1000L);
			taskInfoMap.put("poolName", "appCtrlPool");
			
			Properties taskProp = new Properties();
			taskProp.put("taskName", "AppCtrlMeTrackTask");
			taskProp.put("ViewName", viewName);
	
			ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay(AppCtrlMeTrackTask.class.getCanonicalName(),
					taskInfoMap, taskProp);	
		}
	 
	/**
	 * Finds the IDs of the "unknown-acp" entries without regard to platform. The query joins
	 * vendor to the product-vendor relation and product, then the relation to the exe relation and
	 * executable, and each join also requires the name "unknown-acp". With the range of one row
	 * and the ascending sort on VENDOR_ID, at most the row with the smallest vendor ID is read. On
	 * any exception the map holds whatever was gathered before it.
	 */
	public HashMap getUnknownAppIDs() 
	{
		HashMap appIDs = new HashMap();
		Connection connection = null;
		DataSet dataSet = null;
		
		// acpVendor table
		Criteria unknownVendorCrit = new Criteria(Column.getColumn("ACPVendorDetails",
				"VENDOR_ID"), Column
						.getColumn("ACPProductVendorRel", "VENDOR_ID"),
				0);

		// Each join condition pairs the key equality with the name filter, so only placeholder
		// rows take part in the join.
		unknownVendorCrit = unknownVendorCrit.and(new Criteria(Column
				.getColumn("ACPVendorDetails", "VENDOR_NAME"),
				"unknown-acp", 0));

		// acpProd table
		Criteria unknownProductCrit = new Criteria(Column.getColumn("ACPProductDetails",
				"PRODUCT_ID"), Column
						.getColumn("ACPProductVendorRel", "PRODUCT_ID"),
				0);

		unknownProductCrit = unknownProductCrit.and(new Criteria(Column
				.getColumn("ACPProductDetails", "PRODUCT_NAME"),
				"unknown-acp", 0));

		// acpExe table
		Criteria unknownExeCrit = new Criteria(Column.getColumn("ACPExecutableDetails",
				"EXECUTABLE_ID"), Column
						.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),
				0);

		unknownExeCrit = unknownExeCrit.and(new Criteria(Column
				.getColumn("ACPExecutableDetails", "FILE_NAME"), "unknown-acp", 0));

		// Gets Vendor ID, Product ID , Exe ID, Relation IDs, Mapping ID
		SelectQuery selectQuery = new SelectQueryImpl(
				Table.getTable("ACPVendorDetails"));

		selectQuery.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel",
				unknownVendorCrit, 2));

		selectQuery
				.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails",
						unknownProductCrit, 2));

		// The two relation tables are linked by their PRODUCT_VENDOR_ID columns alone, with no
		// name filter, because the relation rows carry no names.
		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel",
				new String[] { "PRODUCT_VENDOR_ID" },
				new String[] { "PRODUCT_VENDOR_ID" }, 2));

		selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails",
				unknownExeCrit, 2));

		selectQuery.setCriteria(
				new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"),
						"unknown-acp", 0));

		// Starts at index 0 and takes one row; together with the sort below this selects a single
		// placeholder chain.
		selectQuery.setRange(new Range(0,
				1));

		selectQuery.addSelectColumn(
				Column.getColumn("ACPVendorDetails", "VENDOR_ID"));

		selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));

		selectQuery.addSelectColumn(
				Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"));

		selectQuery.addSelectColumn(
				Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));

		selectQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel",
				"EXE_PRODUCT_VENDOR_ID"));

		// getting the first row
		selectQuery.addSortColumn(
				new SortColumn(
						Column.getColumn("ACPVendorDetails", "VENDOR_ID"), true));

		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery,
					connection);

			// The range above allows at most one row; if more came back, each later row would
			// overwrite the same five keys.
			while (dataSet.next()) {
				appIDs.put("VENDOR_ID",
						(Long) dataSet.getValue("VENDOR_ID"));
				appIDs.put("PRODUCT_ID",
						(Long) dataSet.getValue("PRODUCT_ID"));
				appIDs.put("PRODUCT_VENDOR_ID",
						(Long) dataSet.getValue("PRODUCT_VENDOR_ID"));
				appIDs.put("EXECUTABLE_ID", (Long) dataSet
						.getValue("EXECUTABLE_ID"));
				appIDs.put("EXE_PRODUCT_VENDOR_ID",
						(Long) dataSet.getValue("EXE_PRODUCT_VENDOR_ID"));
			}
			
			// The file-hash placeholder is looked up on its own, outside the join, and has no
			// platform filter, so FILE_HASH_ID comes from the first row returned, whatever its
			// platform.
			Criteria criteria = new Criteria(Column.getColumn("ACPFileHashDetails",
					"FILE_NAME"), "unknown-acp", 0);
			
			DataObject dataObject = DataAccess.get("ACPFileHashDetails", criteria);
			Row hashRow = null;
			
			if (dataObject != null && !dataObject.isEmpty())
			{
				hashRow = dataObject.getFirstRow("ACPFileHashDetails");
				appIDs.put("FILE_HASH_ID", hashRow.get("FILE_HASH_ID"));
			}
			
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, "Exception occurred while getting Unknown application ids: ", ex);
		} finally {
			// The data set is closed before its connection, inside a separate try, so a close
			// failure is logged without hiding the result.
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
				appCtrlLogger.log(Level.SEVERE, "Exception occurred while closing connection: ", ex);
			}
		}
		return appIDs;
	}
	
	/**
	 * Platform-aware form of the lookup. A real platform ID adds PLATFORM_ID filters to the three
	 * join conditions and limits the result to one row. Null or -1 leaves both out, so every
	 * platform's placeholder row is read: rows with PLATFORM_ID 2 fill the MAC_ keys, and any
	 * other value, including null, fills the plain keys.
	 */
	public HashMap getUnknownAppIDs(Integer platformID) 
	{
		HashMap appIDs = new HashMap();
		Connection connection = null;
		DataSet dataSet = null;
		
		// acpVendor table
		Criteria unknownVendorCrit = new Criteria(Column.getColumn("ACPVendorDetails",
				"VENDOR_ID"), Column
						.getColumn("ACPProductVendorRel", "VENDOR_ID"),
				0);

		unknownVendorCrit = unknownVendorCrit.and(new Criteria(Column
				.getColumn("ACPVendorDetails", "VENDOR_NAME"),
				"unknown-acp", 0));

		// acpProd table
		Criteria unknownProductCrit = new Criteria(Column.getColumn("ACPProductDetails",
				"PRODUCT_ID"), Column
						.getColumn("ACPProductVendorRel", "PRODUCT_ID"),
				0);

		unknownProductCrit = unknownProductCrit.and(new Criteria(Column
				.getColumn("ACPProductDetails", "PRODUCT_NAME"),
				"unknown-acp", 0));

		// acpExe table
		Criteria unknownExeCrit = new Criteria(Column.getColumn("ACPExecutableDetails",
				"EXECUTABLE_ID"), Column
						.getColumn("ACPExeProductVendorRel", "EXECUTABLE_ID"),
				0);

		unknownExeCrit = unknownExeCrit.and(new Criteria(Column
				.getColumn("ACPExecutableDetails", "FILE_NAME"), "unknown-acp", 0));

		// Gets Vendor ID, Product ID , Exe ID, Relation IDs, Mapping ID
		SelectQuery selectQuery = new SelectQueryImpl(
				Table.getTable("ACPVendorDetails"));
		
		// -1 is handled the same as null, meaning all platforms.
		if(platformID!=null && platformID != -1){
			
			unknownVendorCrit = unknownVendorCrit.and(new Criteria(Column
					.getColumn("ACPVendorDetails", "PLATFORM_ID"), platformID, 0));

			unknownProductCrit = unknownProductCrit.and(new Criteria(Column
					.getColumn("ACPProductDetails", "PLATFORM_ID"), platformID, 0));

			unknownExeCrit = unknownExeCrit.and(new Criteria(Column
					.getColumn("ACPExecutableDetails", "PLATFORM_ID"), platformID, 0));
			
			selectQuery.setCriteria(new Criteria(Column.getColumn("ACPVendorDetails", "PLATFORM_ID"), platformID, 0));
			selectQuery.setRange(new Range(0, 1));
		}

		selectQuery.addJoin(new Join("ACPVendorDetails", "ACPProductVendorRel",
				unknownVendorCrit, 2));

		selectQuery
				.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails",
						unknownProductCrit, 2));

		selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPExeProductVendorRel",
				new String[] { "PRODUCT_VENDOR_ID" },
				new String[] { "PRODUCT_VENDOR_ID" }, 2));

		selectQuery.addJoin(new Join("ACPExeProductVendorRel", "ACPExecutableDetails",
				unknownExeCrit, 2));

		selectQuery.setCriteria(
				new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"),
						"unknown-acp", 0));

		selectQuery.addSelectColumn(
				Column.getColumn("ACPVendorDetails", "VENDOR_ID"));
		
		selectQuery.addSelectColumn(
				Column.getColumn("ACPVendorDetails", "PLATFORM_ID"));

		selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));

		selectQuery.addSelectColumn(
				Column.getColumn("ACPExecutableDetails", "EXECUTABLE_ID"));

		selectQuery.addSelectColumn(
				Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"));

		selectQuery.addSelectColumn(Column.getColumn("ACPExeProductVendorRel",
				"EXE_PRODUCT_VENDOR_ID"));

		// getting the first row
		selectQuery.addSortColumn(
				new SortColumn(
						Column.getColumn("ACPVendorDetails", "VENDOR_ID"), true));

		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery,
					connection);

			while (dataSet.next()) {
				// PLATFORM_ID is also selected so that each row can be sent to the plain or the
				// MAC_ key set.
				Integer platformType = (Integer) dataSet.getValue("PLATFORM_ID");
				if(platformType!=null && platformType == 2){
					appIDs.put("MAC_VENDOR_ID",
							(Long) dataSet.getValue("VENDOR_ID"));
					appIDs.put("MAC_PRODUCT_ID",
							(Long) dataSet.getValue("PRODUCT_ID"));
					appIDs.put("MAC_PRODUCT_VENDOR_ID",
							(Long) dataSet.getValue("PRODUCT_VENDOR_ID"));
					appIDs.put("MAC_EXECUTABLE_ID", (Long) dataSet
							.getValue("EXECUTABLE_ID"));
					appIDs.put("MAC_EXE_PRODUCT_VENDOR_ID",
							(Long) dataSet.getValue("EXE_PRODUCT_VENDOR_ID"));
					
				}else{
					appIDs.put("VENDOR_ID",
							(Long) dataSet.getValue("VENDOR_ID"));
					appIDs.put("PRODUCT_ID",
							(Long) dataSet.getValue("PRODUCT_ID"));
					appIDs.put("PRODUCT_VENDOR_ID",
							(Long) dataSet.getValue("PRODUCT_VENDOR_ID"));
					appIDs.put("EXECUTABLE_ID", (Long) dataSet
							.getValue("EXECUTABLE_ID"));
					appIDs.put("EXE_PRODUCT_VENDOR_ID",
							(Long) dataSet.getValue("EXE_PRODUCT_VENDOR_ID"));
				}
			}
			
			// Example: with platformID 2 the hash lookup matches FILE_NAME "unknown-acp" and
			// PLATFORM_ID 2; with null it matches every platform's hash placeholder.
			Criteria criteria = new Criteria(Column.getColumn("ACPFileHashDetails",
					"FILE_NAME"), "unknown-acp", 0);
			
			if(platformID!=null && platformID != -1){
				criteria = criteria.and(new Criteria(Column.getColumn("ACPFileHashDetails",
						"PLATFORM_ID"), platformID, 0));
			}
			
			DataObject dataObject = DataAccess.get("ACPFileHashDetails", criteria);
			
			if (dataObject != null && !dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows("ACPFileHashDetails");
			    while (iterator.hasNext()) 
			    {
			    	Row hashRow = (Row) iterator.next();
			    	// The split here differs from the loop above: only PLATFORM_ID 1 goes to
			    	// FILE_HASH_ID, and every other value goes to MAC_FILE_HASH_ID. A null
			    	// PLATFORM_ID fails on unboxing, and the catch below logs it.
			    	if (((int) hashRow.get("PLATFORM_ID")) == 1) {
						appIDs.put("FILE_HASH_ID", (Long) hashRow.get("FILE_HASH_ID"));
			    	}
			    	else {
			    		appIDs.put("MAC_FILE_HASH_ID", (Long) hashRow.get("FILE_HASH_ID"));
	
			    	}
				}
			}
			
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, "Exception occurred while getting Unknown application ids: ", ex);
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
				appCtrlLogger.log(Level.SEVERE, "Exception occurred while closing connection: ", ex);
			}
		}
		return appIDs;
	}
	
	/**
	 * Loads the IDs for all platforms (null means no platform filter) and writes each one into the
	 * parameter cache as a string, so later cache reads return Strings where the database path
	 * returns Longs.
	 */
	public void addUnknownAppDataToCache() {
		
		HashMap appIDs = this.getUnknownAppIDs(null);
		
		for (Object key : appIDs.keySet()) {
			addOrUpdateAppCtrlParamsCache(key.toString(), appIDs.get(key).toString());
		}
	}
	
	/**
	 * Returns one platform's unknown-entry IDs, using cache keys taken from the AppCtrlConstants
	 * arrays indexed by platform ID. Null or -1 first collects platform 1 through a recursive call
	 * and then continues as platform 2, merging both into one map. If any of the six keys for the
	 * platform is missing from the cache, the IDs are read from the database and the cache is
	 * refilled for all platforms.
	 */
	public HashMap getUnknownAppIDsFromCache(Integer platformID)
	{
		HashMap cacheData = this.getAppCtrlParametersFromCache();
		HashMap unKnownAppIDs = new HashMap();
		
		if(platformID==null || platformID == -1){
			// Example: a call with null runs the platform-1 lookup into unKnownAppIDs, then sets
			// platformID to 2, so the checks below add platform 2's keys to that same map.
			unKnownAppIDs = this.getUnknownAppIDsFromCache(1);
			platformID = 2;
		}
		
		// A single missing key sends the whole platform to the database; a partial cache hit is
		// never returned.
		if (!cacheData.containsKey(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformID])  || 
				!cacheData.containsKey(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformID])  ||
				!cacheData.containsKey(AppCtrlConstants.UNKNOWN_PRODUCT_VENDOR_ID[platformID])  ||
				!cacheData.containsKey(AppCtrlConstants.UNKNOWN_EXECUTABLE_ID[platformID])  ||
				!cacheData.containsKey(AppCtrlConstants.UNKNOWN_EXE_PRODUCT_VENDOR_ID[platformID])  ||
				!cacheData.containsKey(AppCtrlConstants.UNKNOWN_FILE_HASH_ID[platformID]) ) {
			// putAll keeps any platform-1 entries already collected. Refilling the cache through
			// addUnknownAppDataToCache lets the next call take the cache branch once all six keys
			// are present.
			unKnownAppIDs.putAll(this.getUnknownAppIDs(platformID));
			addUnknownAppDataToCache();
		}

		else  {
			// Cached values are the strings written by addUnknownAppDataToCache, so callers may
			// get String or Long values depending on which branch ran.
			unKnownAppIDs.put(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformID], cacheData.get(AppCtrlConstants.UNKNOWN_VENDOR_ID[platformID]));
			unKnownAppIDs.put(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformID],cacheData.get(AppCtrlConstants.UNKNOWN_PRODUCT_ID[platformID]));
			unKnownAppIDs.put(AppCtrlConstants.UNKNOWN_PRODUCT_VENDOR_ID[platformID],cacheData.get(AppCtrlConstants.UNKNOWN_PRODUCT_VENDOR_ID[platformID]));
			unKnownAppIDs.put(AppCtrlConstants.UNKNOWN_EXECUTABLE_ID[platformID],cacheData.get(AppCtrlConstants.UNKNOWN_EXECUTABLE_ID[platformID]));
			unKnownAppIDs.put(AppCtrlConstants.UNKNOWN_EXE_PRODUCT_VENDOR_ID[platformID],cacheData.get(AppCtrlConstants.UNKNOWN_EXE_PRODUCT_VENDOR_ID[platformID]));
			unKnownAppIDs.put(AppCtrlConstants.UNKNOWN_FILE_HASH_ID[platformID],cacheData.get(AppCtrlConstants.UNKNOWN_FILE_HASH_ID[platformID]));
		}
		return unKnownAppIDs;
	}
	
	/**
	 * Plain-key form of the cache lookup. On any missing key it uses the platform-independent
	 * query, but it refills the cache through addUnknownAppDataToCache, which runs the
	 * all-platform query.
	 */
	public HashMap getUnknownAppIDsFromCache() {
		HashMap cacheData = this.getAppCtrlParametersFromCache();
		HashMap unKnownAppIDs = new HashMap();
		
		if (!cacheData.containsKey("VENDOR_ID")  || 
				!cacheData.containsKey("PRODUCT_ID")  ||
				!cacheData.containsKey("PRODUCT_VENDOR_ID")  ||
				!cacheData.containsKey("EXECUTABLE_ID")  ||
				!cacheData.containsKey("EXE_PRODUCT_VENDOR_ID")  ||
				!cacheData.containsKey("FILE_HASH_ID") ) {
			// The map returned on this path holds Long values and only the keys the query found.
			unKnownAppIDs = this.getUnknownAppIDs();
			addUnknownAppDataToCache();
		}

		else  {
			unKnownAppIDs.put("VENDOR_ID",cacheData.get("VENDOR_ID"));
			unKnownAppIDs.put("PRODUCT_ID",cacheData.get("PRODUCT_ID"));
			unKnownAppIDs.put("PRODUCT_VENDOR_ID",cacheData.get("PRODUCT_VENDOR_ID"));
			unKnownAppIDs.put("EXECUTABLE_ID",cacheData.get("EXECUTABLE_ID"));
			unKnownAppIDs.put("EXE_PRODUCT_VENDOR_ID",cacheData.get("EXE_PRODUCT_VENDOR_ID"));
			unKnownAppIDs.put("FILE_HASH_ID",cacheData.get("FILE_HASH_ID"));
		}
		return unKnownAppIDs;
	}
	
	/**
	 * Inserts the placeholder vendor, product, executable, file-hash and relation rows once per
	 * platform group. Two flag parameters, read straight from the database and not from the cache,
	 * show whether each group already exists. Both groups go into one DataObject, which a single
	 * DataAccess.add writes.
	 */
	public void addUnknownEntryInTables() 
	{
		try 
		{
			// The flags are read with getAppCtrlParameterFromDB, and any non-null value, including
			// one returned from a different row value, counts as already populated.
			String isUnknownPopulated = getAppCtrlParameterFromDB(AppCtrlConstants.IS_UNKNOWN_POPULATED);
			String isUnknownMacPopulated = getAppCtrlParameterFromDB(AppCtrlConstants.IS_UNKNOWN_MAC_POPULATED);
			DataObject dataObject = DataAccess.constructDataObject();
			if (isUnknownPopulated == null) 
			{
				// This group sets no PLATFORM_ID, so those columns take whatever the table gives
				// by default.
				Row vendorRow = new Row("ACPVendorDetails");
				vendorRow.set("VENDOR_NAME", "unknown-acp");
				dataObject.addRow(vendorRow);
	
				Row prodRow = new Row("ACPProductDetails");
				prodRow.set("PRODUCT_NAME", "unknown-acp");
				dataObject.addRow(prodRow);
				
				Row exeRow = new Row("ACPExecutableDetails");
				exeRow.set("FILE_NAME", "unknown-acp");
				exeRow.set("COMPANY_NAME", "unknown-acp");
				dataObject.addRow(exeRow);
				
				Row hashRow = new Row("ACPFileHashDetails");
				hashRow.set("FILE_NAME", "unknown-acp");
				hashRow.set("SHA256_HASH", "unknown-acp");
				dataObject.addRow(hashRow);
				
				// The relation rows take their foreign keys from the ID columns of the rows built
				// just above, before anything is written.
				Row prodVenRow = new Row("ACPProductVendorRel");
				prodVenRow.set("VENDOR_ID",vendorRow.get("VENDOR_ID"));
				prodVenRow.set("PRODUCT_ID",prodRow.get("PRODUCT_ID"));
				dataObject.addRow(prodVenRow);
				
				Row exeProdVenRow = new Row("ACPExeProductVendorRel");
				exeProdVenRow.set("PRODUCT_VENDOR_ID",prodVenRow.get("PRODUCT_VENDOR_ID"));
				exeProdVenRow.set("EXECUTABLE_ID",exeRow.get("EXECUTABLE_ID"));
				dataObject.addRow(exeProdVenRow);
				
				Row appCtrlParamRow = new Row("AppCtrlParams");
				appCtrlParamRow.set("PARAM_NAME",AppCtrlConstants.IS_UNKNOWN_POPULATED);
				// The flag row is added in the same call as the entries it marks, so the flag is
				// written only when that add succeeds.
				appCtrlParamRow.set("PARAM_VALUE",1);
				dataObject.addRow(appCtrlParamRow);
			}

			if (isUnknownMacPopulated == null) 
			{
				// Same chain as above, but every row carries PLATFORM_ID 2, which
				// getUnknownAppIDs(Integer) maps to the MAC_ keys.
				Row vendorRow = new Row("ACPVendorDetails");
				vendorRow.set("VENDOR_NAME", "unknown-acp");
				vendorRow.set("PLATFORM_ID",2);
				dataObject.addRow(vendorRow);
	
				Row prodRow = new Row("ACPProductDetails");
				prodRow.set("PRODUCT_NAME", "unknown-acp");
				prodRow.set("PLATFORM_ID",2);
				dataObject.addRow(prodRow);
				
				Row exeRow = new Row("ACPExecutableDetails");
				exeRow.set("FILE_NAME", "unknown-acp");
				exeRow.set("COMPANY_NAME", "unknown-acp");
				exeRow.set("PLATFORM_ID",2);
				dataObject.addRow(exeRow);
				
				Row hashRow = new Row("ACPFileHashDetails");
				hashRow.set("FILE_NAME", "unknown-acp");
				hashRow.set("SHA256_HASH", "unknown-acp");
				hashRow.set("PLATFORM_ID",2);
				dataObject.addRow(hashRow);
				
				Row prodVenRow = new Row("ACPProductVendorRel");
				prodVenRow.set("VENDOR_ID",vendorRow.get("VENDOR_ID"));
				prodVenRow.set("PRODUCT_ID",prodRow.get("PRODUCT_ID"));
				dataObject.addRow(prodVenRow);
				
				Row exeProdVenRow = new Row("ACPExeProductVendorRel");
				exeProdVenRow.set("PRODUCT_VENDOR_ID",prodVenRow.get("PRODUCT_VENDOR_ID"));
				exeProdVenRow.set("EXECUTABLE_ID",exeRow.get("EXECUTABLE_ID"));
				dataObject.addRow(exeProdVenRow);
				
				Row appCtrlParamRow = new Row("AppCtrlParams");
				appCtrlParamRow.set("PARAM_NAME",AppCtrlConstants.IS_UNKNOWN_MAC_POPULATED);
				appCtrlParamRow.set("PARAM_VALUE",1);
				dataObject.addRow(appCtrlParamRow);
			}
			// Also runs when both flags were already set, in which case the DataObject holds no
			// rows.
			DataAccess.add(dataObject);
		} 
		catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE, "Exception occurred while adding unknown entry in repo",ex);
		}
	}
	
	  /**
	   * Reads the per-user ACP_MAC_PROMO flag, using a template row as the lookup key. It returns
	   * true when no row exists or the read fails. A stored value is parsed with
	   * Boolean.parseBoolean, so anything other than "true" (in any letter case) gives false.
	   */
	  public boolean getMacPromoStatus(Long userID){
	    	String sourceMethod = "getMacPromoStatus";
	    	boolean status = true;
	    	try{
	    		Row userParamsRow = new Row("UserParams");
				userParamsRow.set("USER_ACCOUNT_ID", userID);
				userParamsRow.set("PARAM_NAME", "ACP_MAC_PROMO");
				// The template row sets only USER_ACCOUNT_ID and PARAM_NAME, so the lookup matches
				// on those two columns.
				DataObject dataObj = SyMUtil.getPersistence().get("UserParams", userParamsRow);
				if(dataObj.size("UserParams")>0){
					// toString() on a null PARAM_VALUE throws, which the catch turns into the
					// default true.
					status =Boolean.parseBoolean(dataObj.getRow("UserParams", userParamsRow).get("PARAM_VALUE").toString());
	    		 }
	    	}
	    	catch(Exception ex){
	    	    appCtrlLogger.log(Level.WARNING, sourceMethod + "Exception while checking whether to display tour for user id" + userID, ex);
	    	}
			return status;
	    }
	
	  
		
	/**
	 * Inserts or updates the user's ACP_MAC_PROMO flag. It returns currentStatus when the write
	 * succeeds and false when it fails, so a false result does not by itself show whether the
	 * write succeeded.
	 */
	public boolean addOrUpdateMacPromoStatus(Long userID, boolean currentStatus){
	    	String sourceMethod = "addOrUpdateMacPromoStatus";
	    	boolean value = false;
	    	try{
	    		Row userParamsRow = new Row("UserParams");
				userParamsRow.set("USER_ACCOUNT_ID", userID);
				userParamsRow.set("PARAM_NAME", "ACP_MAC_PROMO");
				DataObject dataObj = SyMUtil.getPersistence().get("UserParams", userParamsRow);
	    		if(dataObj.size("UserParams")>0){
	    			userParamsRow.set("PARAM_VALUE", currentStatus);
	    			// Updating with the template row, which now carries the new PARAM_VALUE,
	    			// changes the stored row that matched the lookup.
	    			dataObj.updateRow(userParamsRow);
	    		}
	    		else{
	    			userParamsRow.set("PARAM_VALUE", currentStatus);
	    			dataObj.addRow(userParamsRow);
	    		}
	    		// Persists through com.adventnet.sym.server.util.SyMUtil, a different class from
	    		// the imported SyMUtil used for the read above.
	    		com.adventnet.sym.server.util.SyMUtil.getPersistence().update(dataObj);
	      value = currentStatus;
	    }
		catch(Exception ex){
			appCtrlLogger.log(Level.WARNING, sourceMethod + "Exception while checking whether to display tour for user id" + userID, ex);
		}
	    	return value;
	    }
	
	
}
