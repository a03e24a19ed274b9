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
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.RequestComputerBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.applicationcontrol.core.service.application.AppCtrlApplicationFactory;
import com.me.smp.applicationcontrol.core.service.application.AppCtrlAppsInterface;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Requests for blocked applications sent by agents. Each request is one AppCtrlResourceRequest
 * row (computer, customer, request type, reason, time) with one mapping row naming the requested
 * application: ACPReqExeRel (HASH_EXE_PROD_VENDOR_ID, request mapping type 10) for executables or
 * ACPReqStoreAppMapping (STOREAPP_ID, request mapping type 9) for store apps. Deleting a request
 * row removes its mapping row with it.
 */
public class AppCtrlReqDBUtil {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlReqDBUtil.class.getName();

	private AppCtrlReqDBUtil() {
	}

	private static class SingletonClass {
		private static final AppCtrlReqDBUtil INSTANCE = new AppCtrlReqDBUtil();
	}

	public static AppCtrlReqDBUtil getInstance() {
		return SingletonClass.INSTANCE;
	}

	/**
	 * Stores one request item of an agent post. The item holds STOREAPP_ID for a store app and
	 * HASH_EXE_PROD_VENDOR_ID otherwise, with RTY (request type, 0 when absent), RR (reason) and
	 * RTI (request time, now when absent). Errors reach the caller.
	 */
	public void persistRequestData(Long customerID, JSONObject appJson, Long resourceID) throws Exception {
		String sourceMethod = "persistRequestData";
		DataObject requestDO = SyMUtil.getPersistence().constructDataObject();
		Row requestRow = new Row("AppCtrlResourceRequest");
		requestRow.set("RESOURCE_ID", resourceID);
		requestRow.set("CUSTOMER_ID", customerID);
		requestRow.set("REQUEST_TYPE", appJson.optInt("RTY", 0));
		requestRow.set("REQUEST_REASON", appJson.optString("RR", ""));
		requestRow.set("REQUESTED_TIME", appJson.optLong("RTI", System.currentTimeMillis()));
		requestDO.addRow(requestRow);

		// The mapping row takes the request ID placeholder, which the add replaces with the
		// generated key.
		Row mappingRow = null;
		if (appJson.has("STOREAPP_ID")) {
			mappingRow = new Row("ACPReqStoreAppMapping");
			mappingRow.set("STOREAPP_ID", appJson.getLong("STOREAPP_ID"));
		} else {
			mappingRow = new Row("ACPReqExeRel");
			mappingRow.set("HASH_EXE_PROD_VENDOR_ID", appJson.getLong("HASH_EXE_PROD_VENDOR_ID"));
		}
		mappingRow.set("REQUEST_ID", requestRow.get("REQUEST_ID"));
		requestDO.addRow(mappingRow);
		SyMUtil.getPersistence().add(requestDO);
		appCtrlLogger.log(Level.INFO, "{0}:{1}::Request stored for resource {2}", new Object[]{sourceClass, sourceMethod, resourceID});
	}

	/**
	 * A request is valid when it names a known application and the computer has no request for
	 * that application stored yet. requestMappingType 9 means appID is a STOREAPP_ID, any other
	 * value (10) a HASH_EXE_PROD_VENDOR_ID. A lookup failure is logged and answers false.
	 */
	public boolean validateAppRequest(int requestMappingType, Long appID, Long resourceID) {
		String sourceMethod = "validateAppRequest";
		if (appID == null || appID == -1L || resourceID == null) {
			return false;
		}
		String mappingTable = (requestMappingType == 9) ? "ACPReqStoreAppMapping" : "ACPReqExeRel";
		String appColumn = (requestMappingType == 9) ? "STOREAPP_ID" : "HASH_EXE_PROD_VENDOR_ID";
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
			selectQuery.addJoin(new Join("AppCtrlResourceRequest", mappingTable, new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("AppCtrlResourceRequest", "RESOURCE_ID"), resourceID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(mappingTable, appColumn), appID, 0));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("AppCtrlResourceRequest", "REQUEST_ID"));
			DataObject requestDO = SyMUtil.getPersistence().get(selectQuery);
			return requestDO == null || requestDO.isEmpty();
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while validating the request of app {2} from resource {3}", new Object[]{sourceClass, sourceMethod, appID, resourceID}, ex);
		}
		return false;
	}

	/**
	 * The managed computers that requested the application, with the time and reason of their
	 * latest request, newest first. A custom group other than the all-managed group keeps only
	 * computers whose AppGroup policy is deployed to that group. Any error is logged and the
	 * computers read so far are returned.
	 */
	public List<RequestComputerBean> getRequestedComputerList(Integer appRuleType, Long appID, Long customerID, Long customGroupID, Integer requestType, Integer isVerified) {
		String sourceMethod = "getRequestedComputerList";
		List<RequestComputerBean> computerList = new ArrayList<>();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			AppCtrlAppsInterface appsInterface = (appRuleType != null) ? AppCtrlApplicationFactory.getObjByRuleType(appRuleType) : null;
			if (appsInterface == null || appID == null) {
				appCtrlLogger.log(Level.INFO, "{0}:{1}::No requests for rule type {2} and app {3}", new Object[]{sourceClass, sourceMethod, appRuleType, appID});
				return computerList;
			}
			SelectQuery selectQuery = appsInterface.getReqAppsQueryForCG(appRuleType, appID, customGroupID, customerID, requestType, isVerified);
			selectQuery.addJoin(new Join("AppCtrlResourceRequest", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			selectQuery.addJoin(new Join("AppCtrlResourceRequest", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
			criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "REQUEST_TYPE"), requestType, 0));
			Long allManagedCG = CustomGroupingHandler.getAllManagedGroupResourceId(customerID, 1);
			if (customGroupID != null && !customGroupID.equals(allManagedCG)) {
				criteria = criteria.and(addCustomGroupJoins(selectQuery, customGroupID));
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
			selectQuery.addSelectColumn(Column.getColumn("AppCtrlResourceRequest", "REQUESTED_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("AppCtrlResourceRequest", "REQUEST_REASON"));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("AppCtrlResourceRequest", "REQUESTED_TIME"), false));

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			// The policy joins can repeat a computer, so each one is taken once, with its newest
			// request.
			Set<Long> addedResources = new HashSet<>();
			while (dataSet.next()) {
				Long resourceID = Long.valueOf(dataSet.getValue("RESOURCE_ID").toString());
				if (!addedResources.add(resourceID)) {
					continue;
				}
				RequestComputerBean computerBean = new RequestComputerBean();
				computerBean.setComputerID(resourceID);
				computerBean.setComputerName(String.valueOf(dataSet.getValue("NAME")));
				Object friendlyName = dataSet.getValue("FRIENDLY_NAME");
				computerBean.setFriendlyComputerName(friendlyName != null ? friendlyName.toString() : null);
				Object platform = dataSet.getValue("OS_PLATFORM");
				if (platform != null) {
					computerBean.setPlatformID(Integer.parseInt(platform.toString()));
				}
				computerBean.setRequestedTime(Long.valueOf(dataSet.getValue("REQUESTED_TIME").toString()));
				Object reason = dataSet.getValue("REQUEST_REASON");
				computerBean.setRequestReason(reason != null ? reason.toString() : "");
				computerList.add(computerBean);
			}
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while getting the requested computers of app {2}", new Object[]{sourceClass, sourceMethod, appID}, ex);
		} finally {
			AppCtrlDBUtil.getInstance().safelyClosingConnection(dataSet, connection, sourceMethod);
		}
		return computerList;
	}

	/**
	 * The custom groups, visible to the login, whose AppGroup policy covers a managed computer
	 * with a stored request. Any error is logged and the groups read so far are returned.
	 */
	public List<Long> getCGWithRequestApplications(Long customerID, Long loginID) {
		String sourceMethod = "getCGWithRequestApplications";
		List<Long> customGroupIDs = new ArrayList<>();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
			selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			Criteria criteria = addCustomGroupJoins(selectQuery, null);
			criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
			criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlResourceRequest", "CUSTOMER_ID"), customerID, 0));
			selectQuery.setCriteria(criteria);
			List<Column> groupByList = new ArrayList<>();
			groupByList.add(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
			selectQuery.setGroupByClause(new GroupByClause(groupByList));
			selectQuery.addSelectColumns(groupByList);
			selectQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(selectQuery, loginID);
			selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				Long customGroupID = Long.valueOf(dataSet.getValue("GROUP_RESOURCE_ID").toString());
				if (!customGroupIDs.contains(customGroupID)) {
					customGroupIDs.add(customGroupID);
				}
			}
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while getting the custom groups with requested apps", new Object[]{sourceClass, sourceMethod}, ex);
		} finally {
			AppCtrlDBUtil.getInstance().safelyClosingConnection(dataSet, connection, sourceMethod);
		}
		return customGroupIDs;
	}

	/**
	 * The REQUEST_IDs of requests answered by the policy: the computer is associated with the
	 * policy, and an app group of the policy holds a rule of this type covering the requested
	 * application. Rule types 2, 3 and 4 match the requested executable, 9 the requested store app.
	 */
	public DerivedTable getDerivedTableForReqDeletion(Long policyID, Integer ruleType) {
		Rules rule = Rules.getRulesByType(ruleType);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
		// The table holding the rule column of this type
		String appTable = null;
		if (ruleType.intValue() == 9) {
			selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqStoreAppMapping", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
			appTable = "ACPReqStoreAppMapping";
		} else {
			selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ACPReqExeRel", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
			selectQuery.addJoin(new Join("ACPReqExeRel", "ACPHashExeProductVendorRel", new String[]{"HASH_EXE_PROD_VENDOR_ID"}, new String[]{"HASH_EXE_PROD_VENDOR_ID"}, 2));
			appTable = "ACPHashExeProductVendorRel";
			if (ruleType.intValue() == 2) {
				selectQuery.addJoin(new Join("ACPHashExeProductVendorRel", "ACPExeProductVendorRel", new String[]{"EXE_PRODUCT_VENDOR_ID"}, new String[]{"EXE_PRODUCT_VENDOR_ID"}, 2));
				appTable = "ACPExeProductVendorRel";
			}
		}
		selectQuery.addJoin(new Join(appTable, rule.getRuleTable(), new String[]{rule.getRuleColumn()}, new String[]{rule.getRuleColumn()}, 2));
		selectQuery.addJoin(new Join(rule.getRuleTable(), "ACPApplicationGroupToRulesRel", new String[]{"APP_RULE_ID"}, new String[]{"APP_RULE_ID"}, 2));
		selectQuery.addJoin(new Join("ACPApplicationGroupToRulesRel", "ApplicationPolicyToGroupRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
		selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		Criteria criteria = new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_POLICY_ID"), policyID, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyID, 0));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("AppCtrlResourceRequest", "REQUEST_ID"));
		return new DerivedTable("ReqDeletionTable", selectQuery);
	}

	/**
	 * Deletes every request of these computers, for example when they stop being managed. Errors
	 * are logged, not thrown.
	 */
	public void deleteRequestedAppsForResource(List<Long> resourceIDs) {
		String sourceMethod = "deleteRequestedAppsForResource";
		if (resourceIDs == null || resourceIDs.isEmpty()) {
			return;
		}
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl("AppCtrlResourceRequest");
			deleteQuery.setCriteria(new Criteria(Column.getColumn("AppCtrlResourceRequest", "RESOURCE_ID"), resourceIDs.toArray(), 8));
			SyMUtil.getPersistence().delete(deleteQuery);
			appCtrlLogger.log(Level.INFO, "{0}:{1}::Requests deleted for resources {2}", new Object[]{sourceClass, sourceMethod, resourceIDs});
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while deleting the requests of resources {2}", new Object[]{sourceClass, sourceMethod, resourceIDs}, ex);
		}
	}

	/**
	 * Deletes the requests of computers reached through the AppGroup policies deployed to the
	 * custom group, leaving out the policies in policyIDsToExclude. Errors are logged, not thrown.
	 */
	public void deleteRequestedAppsAssociatedToCustomGroup(Long customGroupID, List<Long> policyIDsToExclude) {
		String sourceMethod = "deleteRequestedAppsAssociatedToCustomGroup";
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppCtrlResourceRequest"));
			Criteria criteria = addCustomGroupJoins(selectQuery, customGroupID);
			if (policyIDsToExclude != null && !policyIDsToExclude.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyIDsToExclude.toArray(), 9));
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("AppCtrlResourceRequest", "REQUEST_ID"));
			DerivedTable derivedTable = new DerivedTable("CGRequestTable", selectQuery);
			DeleteQuery deleteQuery = new DeleteQueryImpl("AppCtrlResourceRequest");
			deleteQuery.addJoin(new Join(Table.getTable("AppCtrlResourceRequest"), derivedTable, new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
			SyMUtil.getPersistence().delete(deleteQuery);
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while deleting the requests of custom group {2}", new Object[]{sourceClass, sourceMethod, customGroupID}, ex);
		}
	}

	/**
	 * Called after computers left a custom group and lost its policy. Computers still under
	 * another AppGroup policy keep their requests; the requests of the others are deleted. Errors
	 * are logged, not thrown.
	 */
	public void deleteRemovedResourcesRequestsWhenCGModified(List<Long> removedResources) {
		String sourceMethod = "deleteRemovedResourcesRequestsWhenCGModified";
		if (removedResources == null || removedResources.isEmpty()) {
			return;
		}
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourcePolicy"));
			selectQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), removedResources.toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", 0));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "POLICY_ID"));
			DataObject resourcePolicyDO = SyMUtil.getPersistence().get(selectQuery);
			List<Long> resourcesWithoutPolicy = new ArrayList<>(removedResources);
			if (resourcePolicyDO != null && !resourcePolicyDO.isEmpty()) {
				Iterator rowIterator = resourcePolicyDO.getRows("ResourcePolicy");
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					resourcesWithoutPolicy.remove(Long.valueOf(row.get("RESOURCE_ID").toString()));
				}
			}
			deleteRequestedAppsForResource(resourcesWithoutPolicy);
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while deleting the requests of removed resources {2}", new Object[]{sourceClass, sourceMethod, removedResources}, ex);
		}
	}

	/**
	 * Joins the request's computer through its AppGroup policy, configuration data, collection and
	 * filter to FilterToCustomGroupRel, and returns the AppGroup criteria, narrowed to the custom
	 * group when one is given.
	 */
	private Criteria addCustomGroupJoins(SelectQuery selectQuery, Long customGroupID) {
		selectQuery.addJoin(new Join("AppCtrlResourceRequest", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		selectQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
		selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
		selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
		selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
		selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
		Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "AppGroup", 0);
		if (customGroupID != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupID, 0));
		}
		return criteria;
	}
}
