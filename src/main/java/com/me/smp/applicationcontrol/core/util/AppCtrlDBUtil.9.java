package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRulePostBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class AppCtrlDBUtil {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

	private static String sourceClass = AppCtrlDBUtil.class.getName();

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
				// A value containing underscores is split on "_", and its third field is read as
				// the count. The count written back is always a plain number, so such a value is
				// replaced by a bare count on its first increment. For example, "7" becomes 8.
				if (value.contains("_")) {
					String[] date = value.split(Pattern.quote("_"));
					if (date.length >= 2) {
						count = date.length >= 2 ? Integer.valueOf(date[2]) + 1 : 1;
					}
				} else {
					count = Integer.valueOf(value) + 1;
				}
				row.set("PARAM_VALUE", count);
				dataObject.updateRow(row);
			} else {
				// The first use of a view stores a count of 1.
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
	 * The call is a no-op when any of the first three arguments is null. When groupCategory is 2,
	 * platformId 1 selects the non-Mac default group and any other value selects the Mac one.
	 * Outside category 2, appGroupType 0 maps to group type 0, and every other value maps to 1.
	 */
	public void increaseGreyListActionDrivenRepo(Integer appGroupType, Integer groupCategory, Integer appCount, Integer platformId) {
		final String SOURCE_METHOD = "increaseGreyListActionDrivenRepo";
		if (appGroupType == null || groupCategory == null || appCount == null) {
			return;
		}

		Integer groupType;
		String groupTypeName;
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
			// One row is kept per GROUP_TYPE. An existing row has appCount added to its
			// APPLICATION_COUNT, and otherwise a new row starts at appCount.
			DataObject greyListActionDrivenDO = DataAccess.get("GreyListActionDrivenDetailRepo", greyListCriteria);
			if (greyListActionDrivenDO != null && !greyListActionDrivenDO.isEmpty()) {
				Row row = greyListActionDrivenDO.getFirstRow("GreyListActionDrivenDetailRepo");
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
	 * Unlike the other lookups here, failures propagate to the caller. Ids with no Policy row are
	 * absent from the map, and POLICY_TYPE is returned as its string form.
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
	 * Nothing is converted, and advanced rules are kept, when the added rules are null or empty.
	 * Otherwise the advanced rules are removed after conversion, even when there were none to
	 * convert.
	 */
	public void convertAdvRuleTypeToNormalRuleType(AppGroupBean appGroupBean) {
		if (null != appGroupBean.getAddedRules() && !appGroupBean.getAddedRules().isEmpty()) {
			List<AppRulePostBean> advRules = appGroupBean.getAdvRules();
			if (advRules.size() > 0) {
				for (AppRulePostBean appRulePostBean : advRules) {
					// vendor based rule types are resolved to the matching application ids
					if ((appRulePostBean.getAppRuleType().intValue() == 12) || (appRulePostBean.getAppRuleType().intValue() == 13)) {
						if ((appRulePostBean.getVerifiedAppRepoIDs() != null) && (!appRulePostBean.getVerifiedAppRepoIDs().isEmpty())) {
							// Certified and uncertified vendor lists are resolved separately, each
							// with its own verification flag. The ids are then appended, without
							// de-duplication, to the added bean of the mapped normal rule type.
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
						// Publisher names go in as the vendor list. For type 19 no verification
						// flag is used, and the ids always go to the unverified list.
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
	 * Rule type 12 yields PRODUCT_VENDOR_ID values, 13 yields EXE_PRODUCT_VENDOR_ID values, and 19
	 * yields STOREAPP_ID values matched by publisher display name. Any other rule type returns an
	 * empty list. Exceptions are logged and swallowed, so the ids gathered before a failure are
	 * still returned.
	 */
	public List getAppIDsByVendorID(Integer appRuleType, List vendors, Integer isVerified, Integer platformID) {
		String sourceMethod = "getAppIDsByVendorID";
		SelectQuery query = null;
		List appIDS = new ArrayList();
		Criteria criteria = null;
		DataObject dataObject = null;
		try {
			// The cached unknown-app ids are read once and reused for every page query below.
			Map unknownAppIDs = AppCtrlParamUtil.getInstance().getUnknownAppIDsFromCache(platformID);
			// results are fetched in pages of offset rows
			int count = 0, start = 0, offset = 2500;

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
				// Grouping on the single selected id returns each PRODUCT_VENDOR_ID once, even
				// when the joins to the executable and hash tables match many rows for it.
				query.setGroupByClause(new GroupByClause(query.getSelectColumns()));
				// The sort keeps page boundaries stable between queries, so that rows are neither
				// skipped nor repeated across ranges.
				query.addSortColumn(new SortColumn(Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), true));

				// Pages of 2500 rows are fetched until one comes back short. Count is reset before
				// each query, so a null or empty result also ends the loop. If the total is an
				// exact multiple of 2500, one extra query returns nothing and stops it.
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

						// Start only advances after a non-empty page, and that is also the only
						// case in which the loop can repeat.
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
				// Same grouping as for rule type 12, so each EXE_PRODUCT_VENDOR_ID appears once
				// despite the hash join.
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
	 * Deletes ACPChildProcessApplications rows compared against a 90-day age. A failure is logged
	 * at INFO and otherwise ignored.
	 */
	public void cleanUpChildProcessApplications() {
		String sourceMethod = "cleanUpChildProcessApplications";
		try {
			Integer numberOfDays = 90;
			// A single time snapshot is used for every row the delete evaluates.
			Long currentTime = System.currentTimeMillis();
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
