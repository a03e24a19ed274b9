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
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.model.AppRuleBean;
import com.me.smp.applicationcontrol.api.v1.service.AppGroupService;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class AppCtrlDBUtil {
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlDBUtil.class.getName();

	/**
	 * Reads every rule of one type linked to an app group, scoped to the customer, and wraps each
	 * row's details as JSON in an AppRuleBean. The connection is opened here and closed in the
	 * finally block.
	 */
	public List getIndividualRuleTypeData(Long customerID, Long appgroupID, Integer appRuleType, String appRuleTypeName)
			throws SQLException {
		List<AppRuleBean> applicationRules = new ArrayList<>();
		DataSet dataSet = null;
		Connection connection = null;

		try {
			connection = RelationalAPI.getInstance().getConnection();
			int start = 0, offset = 1000;
			SelectQuery selectQuery = getRuleQuery(appRuleType);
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
				selectQuery.setRange(new Range(start, offset));
				dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				// The count is reset for every page, since the loop condition looks only at the
				// rows of the latest page.
				count = 0;
				while (dataSet.next()) {
					AppRuleBean appRuleBean = new AppRuleBean();
					Long appRuleID = dataSet.getLong("APP_RULE_ID");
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
	 * Builds the rule query for one rule type. The caller sets criteria and range on it, and
	 * appRuleType must not be null because the switch unboxes it.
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
		// Ordering by APP_RULE_ID keeps the row order the same across the ranged queries, so
		// consecutive pages neither skip nor repeat rules.
		selectQuery.addSortColumn(new SortColumn(
				Column.getColumn("MasterApplicationRules", "APP_RULE_ID"), true));
		// Only rule types 1 to 5 and 9 add type-specific joins. Any other type gets just the base
		// rule ID and APPLICABLE_FEATURES columns.
		switch (appRuleType) {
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
			// This join is built from a column-to-column criteria instead of name arrays, and none
			// of the ACPHashExeProductVendorRel columns are selected, so it only limits which hash
			// rows come back.
			selectQuery.addJoin(new Join("ACPFileHashDetails",
					"ACPHashExeProductVendorRel",
					hashJoinCriteria, 2));
			selectQuery.addSelectColumns(getRepoSelectColumnList("ACPFileHashDetails"));
			break;
		case 5:
			selectQuery.addJoin(
					new Join("ACPApplicationGroupToRulesRel", "ApprovedFolderRules",
							new String[] { "APP_RULE_ID" }, new String[] { "APP_RULE_ID" },
							2));
			selectQuery.addSelectColumn(Column.getColumn("ApprovedFolderRules",
					"FOLDER_PATH"));
			break;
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
	 * Lists the customer's app groups sorted by name, together with the creator's user ID and
	 * first name. Exceptions are logged and rethrown.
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
			// Only group types 0 and 1 are listed. Groups of other types never appear in this
			// result.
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
				// Only the first policy ID linked to the custom group is used. An empty result
				// makes get(0) throw, and that is logged and rethrown below.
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

	public DataObject getAppGroupDetails(Long customerID, Long appGroupID) throws Exception {
		final String sourceMethod = "getAppGroupDetails";
		DataObject dataObject = null;
		appCtrlLogger.log(Level.FINEST,
				sourceClass + ":" + sourceMethod + "::Going to fetch the app group details from the DB for the appGroupID:"
						+ appGroupID);

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
			// The customer ID is matched as well as the group ID, so a group ID that belongs to
			// another customer returns an empty DataObject.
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
	 * Fetches the given groups with their policy links, sorted by group ID. A null list throws,
	 * and the exception is logged and rethrown.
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
	 * Updates the group by ID alone, with no customer check. Failures are logged without the
	 * exception and are not passed to the caller.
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
	 * Returns null when the customer ID is null or -1, when no filter besides the customer
	 * applies, when nothing matches, or on an exception. A -1 group ID counts as unset.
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

				if (appGroupID != null && appGroupID != -1) {
					appGroupIDCrit = new Criteria(
							Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"),
							appGroupID, 0);
				}

				// A type list holding even one unknown type drops the type filter entirely and
				// does not reject the request.
				if (isValidAppGroupType(appGroupTypeList)) {
					appGroupTypeCrit = new Criteria(Column.getColumn("ApplicationGroupDetails",
							"GROUP_TYPE"), appGroupTypeList.toArray(),
							8);
				}

				// A category that is not in APPGROUP_CATEGORIES is ignored rather than rejected.
				if (appGroupCategory != null
						&& Arrays.asList(AppCtrlConstants.APPGROUP_CATEGORIES).contains(appGroupCategory)) {
					appGroupCatCrit = new Criteria(Column.getColumn("ApplicationGroupDetails",
							"GROUP_CATEGORY"), appGroupCategory, 0);
				}

				// A query filtered by customer only is never run, so a lookup with no usable
				// filter cannot return some arbitrary group of the customer.
				if (appGroupIDCrit != null || appGroupTypeCrit != null || appGroupCatCrit != null) {
					criteria = (appGroupIDCrit != null) ? criteria.and(appGroupIDCrit) : criteria;
					criteria = (appGroupTypeCrit != null) ? criteria.and(appGroupTypeCrit) : criteria;
					criteria = (appGroupCatCrit != null) ? criteria.and(appGroupCatCrit) : criteria;

					DataObject dataObject = DataAccess.get("ApplicationGroupDetails", criteria);

					if (!dataObject.isEmpty()) {
						appGroupProps = new Properties();

						// If several groups match, only the first row is used.
						Row row = dataObject.getFirstRow("ApplicationGroupDetails");

						appGroupProps.put("APP_GROUP_ID", row.get("APP_GROUP_ID").toString());
						appGroupProps.put("DESCRIPTION", row.get("DESCRIPTION").toString());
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
	 * Returns false for a null or empty list, or if any element is not in APPGROUP_TYPES. Matching
	 * uses equals, so the elements must be the same boxed type as the constants.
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
}
