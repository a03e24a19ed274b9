/*
 * Records and queries Application Control events reported by agents in the ACPEventReport table.
 * The entry point is populateEventData. It calls populateRepoData, which resolves each event's
 * executable details to a resource-executable map ID, and then fetchExistEventReportData, which
 * loads rows already stored for those IDs. Its loop then inserts new rows or refreshes stale ones,
 * and a single persistence update writes the result. cleanUpEventReportData deletes rows older
 * than a configured number of days. Two further methods build derived tables that count
 * blacklist-blocked applications per system and per product for reports.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppCtrlAgentDataBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCtrlEventReportUtil {

	private static final Logger LOGGER = Logger.getLogger(AppCtrlEventReportUtil.class.getName());
	private static String sourceClass = AppCtrlDBUtil.class.getName();
	/**
	 * Created eagerly when the class loads; the class holds no per-call state.
	 */
	private static final AppCtrlEventReportUtil INSTANCE = new AppCtrlEventReportUtil();

	public static AppCtrlEventReportUtil getInstance() {
		return INSTANCE;
	}

	private AppCtrlEventReportUtil(){
	}
	
	/**
	 * 
	 * This method is used to re-populate the data with repo id to support the data format in the ACPEventReport DB table.
	 * 
	 * @param appCtrlEventReport
	 * @return JSONArray
	 * @throws Exception
	 */
	private JSONArray populateRepoData(JSONArray appCtrlEventReport, Long resourceID, Long customerID, Integer platformType) throws Exception
	{
		JSONArray resultJSONArr = new JSONArray();
		// An empty input skips all work and returns an empty array.
		if (appCtrlEventReport.length() > 0) {
			// The first pass gathers only the ED executable details, so the agent-data helper can
			// resolve repository IDs for the whole batch in one call.
			for(int i =0;i< appCtrlEventReport.length();i++)
			{
				JSONObject eventObj = appCtrlEventReport.getJSONObject(i);
				resultJSONArr.put(eventObj.getJSONObject("ED"));
			}
			
			AppCtrlAgentDataBean dataBean = AppCtrlAgentDataUtil.populateScanData(resultJSONArr, resourceID, customerID, platformType);
			// The result array is rebuilt for output. Only events with a resolved map ID are kept,
			// with ED replaced by REMI and the platform type added as PT.
			resultJSONArr = new JSONArray();
			for (int index = 0; index < appCtrlEventReport.length(); index++) {
				JSONObject eventObj = appCtrlEventReport.getJSONObject(index);
				JSONObject exeObject = eventObj.getJSONObject("ED");
				
				// All seven ED keys must be present. org.json getString throws when a key is
				// missing, and that aborts the whole batch.
				String fileName = exeObject.getString("FN");
				String vendorName = exeObject.getString("VN");
				String teamId = exeObject.getString("TI");
				String productName = exeObject.getString("PN");
				String bundleId = exeObject.getString("BI");
				String sha256 = exeObject.getString("SH");
				String companyName = exeObject.getString("CN");
				
				// The IDs are chained. File name and company give the executable, the hash gives
				// the file hash, product and bundle give the product, and vendor and team give the
				// vendor. These combine into the product-vendor, executable-product-vendor and
				// hash-level relation IDs, and finally into this resource's map ID.
				long executableID = dataBean.fetchExeID(fileName, companyName);
				long fileHashID = dataBean.fetchFileHashID(sha256);
				long productID = dataBean.fetchProductID(productName, bundleId);
				long vendorID = dataBean.fetchVendorID(vendorName, teamId);
				long prodVendorId = dataBean.getProdVendorMapId(vendorID, productID);
				long exeProdVendorId = dataBean.getExeProdVendorMapId(prodVendorId, executableID);
				long hashExeProdVendorId = dataBean.getHashExeRelId(exeProdVendorId, fileHashID);
				Long resExeMapId = dataBean.getResExeMapId(hashExeProdVendorId, resourceID);
				// Events that resolve to no map ID are left out without any log entry.
				if(resExeMapId != null) {
					eventObj.remove("ED");
					eventObj.put("REMI" , resExeMapId);
					eventObj.put("PT", platformType);
					resultJSONArr.put(eventObj);
				}
			}
		} 
		return resultJSONArr;
	}
	
	/**
	 * Fetch the existing event records based on the resource executable map ids
	 *
	 * @param eventReportArr updated JSONArray
	 * @return DataObject
	 */
	private static DataObject fetchExistEventReportData(JSONArray eventReportArr)
	{
		try {
			// All stored rows whose map ID appears in the batch are loaded in one IN query, so
			// later matching runs against the in-memory DataObject instead of the database. Any
			// failure returns null, and the caller replaces it with an empty object.
			List<Long> resourceExeMapIds = new ArrayList<>();
			for (int index = 0; index < eventReportArr.length(); index++) {
				JSONObject eventObj = eventReportArr.getJSONObject(index);
				resourceExeMapIds.add(eventObj.getLong("REMI"));
			}
			
			Criteria criteria = new Criteria(new Column("ACPEventReport", "RESOURCE_EXE_MAP_ID"), resourceExeMapIds.toArray(), QueryConstants.IN);

			return DataAccess.get("ACPEventReport", criteria);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching prepopulated data for app event reports", e);
		}
		return null;
	}
	
	/**
	 * Method to populate the agent data JSON to ACPEvent Report DB Table
	 * 
	 * Example for Scan Data JSON:
	 * [
	 *		{
	 *		  "ET": 1615285379151,
	 *		  "ARI": 300213,
	 *		  "ETI": 1,
	 *		  "ED": {
	 *				 "VN": "VendorName",
	 *				 "FN": "FileName",
	 *				 "SH": "ed4e8657501d0ee19bd8b188afc7e18d1eacc6b0ff7c833e1bf24a4 330094fc793",
	 *				 "CN": "CompanyName",
	 *				 "PN": "ProductName",
	 *				 "TI": "UPF6239",
	 *				 "BI": "com.app.productName",
	 *				}
	 *	  }
	 *]
	 * @param eventJSON
	 * @param resourceId
	 * @param customerId
	 * @param platformType
	 */
	public void populateEventData(JSONArray eventJSON, Long resourceId, Long customerId, Integer platformType) {
		String sourceMethod = "populateEventData";
		LOGGER.log(Level.INFO, (sourceClass + ":" + sourceMethod + ":: AppCtrlEventReport table update started for resource id : " + resourceId));
		try {
			JSONArray eventDataArr = populateRepoData(eventJSON, resourceId, customerId, platformType);
			DataObject existEventDO = fetchExistEventReportData(eventDataArr);
			// A null result means the fetch failed. An empty object makes every event count as
			// new.
			if (existEventDO == null) {
				existEventDO = new WritableDataObject();
			}
			Long currentTime = System.currentTimeMillis();
			// Cutoff for refreshing: stored rows whose time is at or before 30 days before now
			// take the new event time.
			long eventDataDaysLimit = AppCtrlCommonUtil.getCurrentTimeMillisBeforeNDays(30,currentTime);
			for (int ind = 0; ind < eventDataArr.length(); ind++)
			{
				JSONObject eventObj = eventDataArr.getJSONObject(ind);
				// -1 marks an event without a rule ID. Such events match stored rows by map ID and
				// event type only, and new rows store -1 as APP_RULE_ID.
				long appRuleID = eventObj.optLong("ARI", -1);
				long resourceExeMapId = eventObj.getLong("REMI");
				// A missing ETI becomes 0, because optLong without a default returns 0.
				Long eventTypeID = eventObj.optLong("ETI");
				// A missing event time falls back to the time this batch is processed.
				Long eventTime = eventObj.optLong("ET", currentTime);
				// PT was added by populateRepoData, so this read succeeds for every event.
				Integer platformId = eventObj.getInt("PT");
				
				Criteria criteria = new Criteria(new Column("ACPEventReport", "RESOURCE_EXE_MAP_ID"), resourceExeMapId, QueryConstants.EQUAL);

				if(appRuleID != -1) {
					criteria = criteria.and(new Criteria(new Column("ACPEventReport", "APP_RULE_ID"), appRuleID, QueryConstants.EQUAL));
				}
				
				criteria = criteria.and(new Criteria(new Column("ACPEventReport", "EVENT_TYPE_ID"), eventTypeID, QueryConstants.EQUAL));
				
				// The match runs against rows loaded earlier or added earlier in this loop. A
				// repeated event in the same batch therefore finds its existing row instead of
				// adding a second one.
				Row eventRow = existEventDO.getRow("ACPEventReport", criteria);
				if (eventRow == null) {
					eventRow = new Row("ACPEventReport");
					eventRow.set("RESOURCE_EXE_MAP_ID", resourceExeMapId);
					eventRow.set("APP_RULE_ID", appRuleID);
					eventRow.set("EVENT_TYPE_ID", eventTypeID);
					eventRow.set("EVENT_TIME", eventTime);
					eventRow.set("PLATFORM_ID", platformId);
					existEventDO.addRow(eventRow);
				}
				else if(eventRow.getLong("EVENT_TIME") <= eventDataDaysLimit){
					eventRow.set("EVENT_TIME", eventTime);
					existEventDO.updateRow(eventRow);
				}
			}
			// All inserts and updates are written in one persistence call, and nothing is written
			// when the object is empty.
			if (!existEventDO.isEmpty()) {
				SyMUtil.getPersistence().update(existEventDO);
			}
			LOGGER.log(Level.INFO, "Successfully completed processing the event data from the machine of resource id : {0}", resourceId);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,
					sourceClass + ":" + sourceMethod + 
					"::Agent Event Data Population: Unable to update ACPEVENTREPORT Table for resource id :" +
							resourceId + ":: ",
					ex);
		}
	}
	
	public void cleanUpEventReportData() {
		String sourceMethod = "cleanUpEventReportData";
		try {
			Integer numberOfDays = AppCtrlDBUtil.getInstance().getAppctrlTableCleanupDays("ACPEventReport");
			// A configured value of -1 turns cleanup off.
			if(numberOfDays.intValue() != -1) {
				Long currentTime = System.currentTimeMillis();
				Long oneDayPeriod = (long) 24 * 60 * 60 * 1000;
				
				// These steps build an SQL expression for the whole days since EVENT_TIME, (now -
				// EVENT_TIME) / 86400000, and compare it with the configured day count. For
				// example, an event from exactly 45 days ago gives 45.
				Column lhs = Column.createOperation(Operation.operationType.SUBTRACT, currentTime,
						Column.getColumn("ACPEventReport", "EVENT_TIME"));
				lhs.setType(-5);
				Column daysCol = Column.createOperation(Operation.operationType.DIVIDE, lhs, oneDayPeriod);
				daysCol.setType(4);
				Criteria criteria = new Criteria(daysCol, numberOfDays, 4);
	
				DeleteQuery deleteQuery = new DeleteQueryImpl("ACPEventReport");
				deleteQuery.setCriteria(criteria);
				SyMUtil.getPersistence().delete(deleteQuery);	
			}
			// This success message is also logged when cleanup is turned off.
			LOGGER.logp(Level.INFO, sourceClass, sourceMethod,
					" Cleaning up Old Appctrl event report data completed successfully");
		} catch (Exception ex) {
			LOGGER.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception while deleting old appctrl event report data",
					ex);
		}
	}
	
	/**
	 * Derived Table to get the BlackListApplication Count of Blocked Apps per system
	 * @return Derived Table
	 */
	public DerivedTable getDerivedBlackListCountBySystems(){
		// Each event is joined through the resource-executable and hash and executable relation
		// tables to its product-vendor pair. Only blacklist-blocked events are kept, and grouping
		// by resource gives one row per RESOURCE_ID with a COUNT column. Outer queries refer to it
		// as BlackListCountBySystem.
		SelectQuery query = new SelectQueryImpl(new Table("ACPEventReport"));
		
		query.addJoin(new Join("ACPEventReport", "ACPResourceExecutableList", new String[]{"RESOURCE_EXE_MAP_ID"}, 
			new String[]{"RESOURCE_EXE_MAP_ID"},Join.INNER_JOIN));
		
		query.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"},
			new String[]{"HASH_EXE_PROD_VENDOR_ID"},Join.INNER_JOIN));
		
		query.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"},
			new String[]{"EXE_PRODUCT_VENDOR_ID"},Join.INNER_JOIN));
		
		query.addJoin(new Join("ACPExeProductVendorRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"},
			new String[]{"PRODUCT_VENDOR_ID"},Join.INNER_JOIN));
		
		List<Column> grpByList = new ArrayList<>();
		Column resourceIDCol=new Column("ACPResourceExecutableList", "RESOURCE_ID");
		grpByList.add(resourceIDCol);
		GroupByClause grpBY = new GroupByClause(grpByList);
		query.setGroupByClause(grpBY);
		// Counting distinct pairs means repeated block events for the same product-vendor on one
		// system count once. For example, three events for one pair and one for another give COUNT
		// 2.
		Column countColumn = new Column("ACPProductVendorRel","PRODUCT_VENDOR_ID").distinct().count();
		countColumn.setColumnAlias("COUNT");
		query.addSelectColumn(resourceIDCol);
		query.addSelectColumn(countColumn);	
		
		Criteria criteria = new Criteria(Column.getColumn("ACPEventReport", "EVENT_TYPE_ID"),AppCtrlConstants.APPLICATION_BLACKLIST_BLOCKED,QueryConstants.EQUAL);
		query.setCriteria(criteria);
		DerivedTable deviceDerivedTable = new DerivedTable("BlackListCountBySystem",query);
		return deviceDerivedTable;
		
	}
	
	/**
	 * Derived Table to get the BlackListApplication Count of Blocked Apps per Products
	 * @return Derived Table
	 */
	public DerivedTable getDerivedBlackListCountByProducts(Long loginID,  Integer platformType){
		
		// The blacklist event-type filter sits in the inner join condition instead of WHERE. It
		// filters rows the same way.
		Criteria eventTypeJoinCriteria = new Criteria(Column.getColumn("ACPEventReport","RESOURCE_EXE_MAP_ID"), 
				Column.getColumn("ACPResourceExecutableList","RESOURCE_EXE_MAP_ID"),QueryConstants.EQUAL);
		
		eventTypeJoinCriteria = eventTypeJoinCriteria.and(new Criteria(Column.getColumn("ACPEventReport","EVENT_TYPE_ID"), 
				AppCtrlConstants.APPLICATION_BLACKLIST_BLOCKED,QueryConstants.EQUAL));
		
		// Only computers whose MANAGED_STATUS equals 61 are joined, so events from other computers
		// drop out.
		Criteria managedStatusJoinCriteria = new Criteria(Column.getColumn("ACPResourceExecutableList","RESOURCE_ID"), 
				Column.getColumn("ManagedComputer","RESOURCE_ID"),QueryConstants.EQUAL);
		
		managedStatusJoinCriteria = managedStatusJoinCriteria.and(new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), 
				Integer.valueOf(61),QueryConstants.EQUAL));
		
		SelectQuery query = new SelectQueryImpl(new Table("ACPEventReport"));
		query.addJoin(new Join("ACPEventReport", "ACPResourceExecutableList", eventTypeJoinCriteria, Join.INNER_JOIN));
		query.addJoin(new Join("ACPResourceExecutableList", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"},
																						new String[]{"HASH_EXE_PROD_VENDOR_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"},
																						new String[]{"EXE_PRODUCT_VENDOR_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("ACPResourceExecutableList", "ManagedComputer", managedStatusJoinCriteria, Join.INNER_JOIN));
		
		query.addSelectColumn(Column.getColumn("ACPExeProductVendorRel", "PRODUCT_VENDOR_ID"));
		query.addSelectColumn(Column.getColumn("ACPHashExeProductVendorRel", "IS_VERIFIED","IS_VERIFIED"));
		// The group-by list is taken from the two columns selected so far, before the count is
		// added. This gives one row per product-vendor and verification flag.
		query.setGroupByClause(new GroupByClause(query.getSelectColumns()));
		
		// COUNT is the number of distinct managed computers where that product was blocked.
		Column countColumn = Column.getColumn("ManagedComputer","RESOURCE_ID").distinct().count();
		countColumn.setColumnAlias("COUNT");		
		query.addSelectColumn(countColumn);	
		// The role-based provider returns an adjusted query for this login, and that query
		// replaces the original before platform filtering.
		query = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(query, loginID);

		
		Integer[] appctrlSupportedPlatforms;
		// -1 means every supported platform. Any other value restricts the query to that single
		// platform.
		if(platformType == -1) {
			appctrlSupportedPlatforms = AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS;	
		}
		else {
			appctrlSupportedPlatforms = new Integer[] { platformType };
		}
		query = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(query, appctrlSupportedPlatforms);
		DerivedTable derivedTable = new DerivedTable("BlackListCountByProduct", query);
		return derivedTable;
	}
}
