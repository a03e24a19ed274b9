/*
 * Holds the server-side logic for temporary-access policies in application control. It builds
 * database queries with the persistence query API to check which computers the logged-in
 * technician may target, list managed computers, and create, update, read, count and change the
 * status of temporary-access policies. A policy is stored as one Policy row plus linked
 * TemporaryAccess, PolicyToCustomerRel, ApplicationAccessDetails, TempAccessStatus,
 * TempAccessToResource and TempAccessToUser rows. The read methods turn these rows into beans or
 * JSON, and the small update methods change single columns keyed by POLICY_ID. The class has no
 * instance state, so the static methods and the singleton's methods can be called in any order.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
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
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.security.CryptoAPI;
import com.me.smp.applicationcontrol.api.v1.model.ComputerNameBean;
import com.me.smp.applicationcontrol.api.v1.model.ComputerNameListBean;
import com.me.smp.applicationcontrol.api.v1.model.TemporaryAccessBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless helper reached either through getInstance or through its static access checks; every
 * method reads or writes the database through the shared persistence layer.
 */
public class AppCtrlTemporaryAccessUtil {

	/**
	 * Shared by all methods; most failures are logged here and swallowed instead of being passed
	 * on, so callers often see an empty or default result rather than an exception.
	 */
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	/**
	 * Passed with each method name to SyMLogger so that log entries show where they came from.
	 */
	private static String sourceClass = AppCtrlTemporaryAccessUtil.class.getName();

	/**
	 * Private so that the only instance is the one built by SingletonClass.
	 */
	private AppCtrlTemporaryAccessUtil() {

	}

	/**
	 * Holder idiom: INSTANCE is created when getInstance first touches this nested class, and the
	 * JVM's class initialisation makes that creation happen once even under concurrent calls.
	 */
	private static class SingletonClass {
		private static final AppCtrlTemporaryAccessUtil INSTANCE = new AppCtrlTemporaryAccessUtil();
	}

	public static AppCtrlTemporaryAccessUtil getInstance() {
		return SingletonClass.INSTANCE;
	}

	/**
	 * Collects the RESOURCE_ID of every TempAccessToResource row in the given policy DataObject
	 * and runs the technician check on them. It returns normally when the DataObject is empty or
	 * yields no ids, and throws DCAPIException when isComputerAccessibleByLoginId rejects the
	 * list.
	 */
	public static void isComputerAccessibleByTempPolicyDO(DataObject tempPolicyDO) throws DCAPIException {
		final String sourceMethod = "isComputerAccessibleByTempPolicyDO";
		if(!tempPolicyDO.isEmpty()) {
			List computers = new ArrayList<>();;
			Iterator iter;
			// A failure while reading rows, such as a null RESOURCE_ID, is only logged; the ids
			// gathered up to that point are still checked.
			try {
				iter = tempPolicyDO.getRows("TempAccessToResource");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
						computers.add(Long.parseLong(row.get("RESOURCE_ID").toString()));
				}
			} catch (Exception e) {
				SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, "Exception : ", e);
			}

			// Skipping an empty list avoids a check that would pass anyway, because the batch loop
			// runs zero times for an empty list.
			if(!computers.isEmpty()) {
				isComputerAccessibleByLoginId(computers);
			}
		}
	}

	/**
	 * Returns normally when access is allowed and throws DCAPIException with UNAUTHORIZED
	 * otherwise. No check is made when there is no login id or it is not positive, or when the
	 * user has the All_Managed_Computer role. Otherwise each batch of ids is counted against the
	 * technician's UserResourceMapping rows, and the counts must match.
	 */
	public static void isComputerAccessibleByLoginId(List<Long> computerIds) throws DCAPIException {
		final String sourceMethod = "isComputerAccessibleByLoginId";
		// Keeps the id list in each criterion at no more than 1000 values. With 2500 ids the loop
		// checks [0,1000), [1000,2000) and [2000,2500).
		int batchSize = 1000;
		try {
			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			if (loginId != null && loginId > 0) {
				boolean isAdmin = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
				if (!isAdmin) {
					// every requested computer must be mapped to the technician, checked batch by batch
					for (int idxStart = 0, idxEnd = 0; idxStart < computerIds.size(); idxStart = idxEnd) {
						SelectQuery selectQuery = null;
						// idxEnd moves ahead by batchSize but is capped at the list size, so the
						// last batch can be short and the loop ends when idxStart reaches the
						// size.
						idxEnd = Math.min(idxEnd + batchSize, computerIds.size());
						// The HashSet removes duplicate ids, so a batch holding the same id twice
						// compares against one distinct id rather than two.
						Set computers = new HashSet<>(computerIds.subList(idxStart, idxEnd));
						Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
						selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
						selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"},
								new String[]{"RESOURCE_ID"}, 2));
						selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"},
								new String[]{"RESOURCE_ID"}, 2));
						selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"},
								new String[]{"RESOURCE_ID"}, 2));
						selectQuery.addJoin(
								new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"},
										new String[]{"RESOURCE_ID"}, 2));
						// These are the same managed-status, customer and platform filters that
						// getManagedComputers uses, plus the technician's login id and this
						// batch's ids, so only computers the technician could pick are counted.
						Criteria crit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
								61, 0);
						crit = crit.and(
								new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0,
										false));
						crit = crit.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),
								AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM, 8, false));
						crit = crit.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId,
								0));
						crit = crit.and(new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), computers.toArray(),
								8));
						selectQuery.setCriteria(crit);
						selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID").count());
						// Counts the rows that pass the criteria; a result smaller or larger than
						// the batch's distinct id count means at least one id is outside what the
						// technician is allowed to see.
						int resourceCount = DBUtil.getRecordCount(selectQuery);
						if (resourceCount != computers.size()) {
							throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
									"dc.rest.authentication.unauthorized", new String[]{});
						}
					}
				}
			}
		} catch (Exception e) {
			SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, "Exception : ", e);
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
					"dc.rest.authentication.unauthorized", new String[]{});
		}

	}

	/**
	 * Returns a page of managed computers for a customer, optionally filtered by name, with id,
	 * name, friendly name and platform. On any exception the bean is returned without a computer
	 * list. A technician without the All_Managed_Computer role sees only computers mapped to their
	 * login id.
	 */
	public ComputerNameListBean getManagedComputers(String computerStr, Long customerID, String startIndex, String limit) {
		final String sourceMethod = "getManagedComputers";
		ComputerNameListBean computerNameListBean = new ComputerNameListBean();
		List<ComputerNameBean> resourceList = new ArrayList<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
			selectQuery.addJoin(
					new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			selectQuery.addJoin(
					new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2));
            Criteria crit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
            crit = crit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0, false));
            crit = crit.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM, 8, false));
			// The name filter is added only for a non-blank computerStr; null or whitespace lists
			// every computer that matches the other filters.
			if(computerStr != null && !computerStr.trim().equalsIgnoreCase("")){
				crit = crit.and(new Criteria(new Column("Resource", "NAME"), computerStr, 12,false));
			}
			selectQuery.setCriteria(crit);
			selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "NAME"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "RES_ID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME"));
            // The aliases RES_ID and Computer.RESOURCE_ID give each table's RESOURCE_ID its own
            // name, and the row lookups further down use these aliases to find the matching
            // ManagedComputer and Computer rows.
            selectQuery.addSelectColumn(new Column("Computer", "RESOURCE_ID", "Computer.RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Computer", "OS_PLATFORM"));
            // Grouping by every selected column turns duplicate joined rows into one row per
            // computer.
            selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
            selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
            // The page holds 5 rows by default. The caller's range replaces it only when both
            // values are present and limit is above 5: limit "3" keeps rows 0 to 5, while
            // startIndex "40" with limit "20" gives Range(40, 20). A non-numeric value throws
            // NumberFormatException, which the catch block logs.
            selectQuery.setRange(new Range(0, 5));
            if (startIndex != null && limit != null && Integer.parseInt(limit) > 5) {
                selectQuery.setRange(new Range(Integer.parseInt(startIndex), Integer.parseInt(limit)));
            }
			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			if (loginId != null && loginId > 0) {
				boolean isAdmin = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
				if (!isAdmin) {
					// The UserResourceMapping join and login criterion are added after the base
					// criteria have been set, so they are ANDed onto the customer, status,
					// platform and name filters rather than replacing them.
					selectQuery.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"},
							new String[]{"RESOURCE_ID"}, 2));
					Criteria cgCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId,
							0);
					if (cgCriteria != null) {
						Criteria baseCriteria = selectQuery.getCriteria();
						if (baseCriteria != null) {
							baseCriteria = baseCriteria.and(cgCriteria);
						} else {
							baseCriteria = cgCriteria;
						}
						selectQuery.setCriteria(baseCriteria);
					}
				}
			}
			DataObject resourceDO = SyMUtil.getPersistence().get(selectQuery);
			// When nothing matches, setComputers is never called and the bean's computer list is
			// left at its default.
			if(!resourceDO.isEmpty()){
				boolean hasComputerTable = resourceDO.containsTable("Computer");
				Iterator i = resourceDO.getRows("Resource");
				while (i.hasNext()) {
					ComputerNameBean computerNameBean = new ComputerNameBean();
					Row r = (Row) i.next();
					// Finds the ManagedComputer row for this Resource through the RES_ID alias. A
					// null FRIENDLY_NAME makes toString throw, and the catch block then returns
					// the bean without any computers.
					Row managedRow = resourceDO.getRow("ManagedComputer", new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID", "RES_ID"), r.get("RESOURCE_ID"), 0));
					computerNameBean.setComputerID(Long.parseLong(r.get("RESOURCE_ID").toString()));
					computerNameBean.setComputerName(r.get("NAME").toString());
					computerNameBean.setFriendlyComputerName(managedRow.get("FRIENDLY_NAME").toString());
					// Platform is filled only when the result contains Computer rows; otherwise
					// platformID keeps the bean's default.
					if(hasComputerTable) {
						Row computerRow = resourceDO.getRow("Computer", new Criteria(Column.getColumn("Computer", "RESOURCE_ID", "Computer.RESOURCE_ID"), computerNameBean.getComputerID(), 0));
						computerNameBean.setPlatformID(Integer.parseInt(computerRow.get("OS_PLATFORM").toString()));
					}
					resourceList.add(computerNameBean);
				}
				computerNameListBean.setComputers(resourceList);
			}
		} catch (Exception e) {
			SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, "Exception : ", e);
		}
		return computerNameListBean;
	}


	/**
	 * Delegates to addUpdateTemporaryAccessPolicy and passes on the same exception after logging
	 * it as a warning.
	 */
	public Long addOrUpdateTemporaryAccess(Properties temporaryAccessWrapperBean, Boolean isModify, Long customerID) throws Exception{
		final String sourceMethod = "addOrUpdateTemporaryAccess";
		try {
			Long policyId = addUpdateTemporaryAccessPolicy(temporaryAccessWrapperBean, isModify, customerID);
			return policyId;
		} catch (Exception e){
			SyMLogger.warning(appCtrlLogger, sourceClass, sourceMethod, "Exception : ",e);
			throw e;
		}
	}

	/**
	 * Creates a temporary-access policy or, when isModify is true, rewrites an existing one, using
	 * values from the property bag, and returns its POLICY_ID. For a modify whose policyID matches
	 * nothing it returns 0. Only DataAccessException is caught and logged; other exceptions, such
	 * as a missing durationType being unboxed, leave the method unchanged.
	 */
	public Long addUpdateTemporaryAccessPolicy(Properties temporaryAccessBeanProperties, Boolean isModify, Long customerID) throws DataAccessException {
		final String sourceMethod = "addUpdateTemporaryAccessPolicy";
		Long policyID = 0L;
		try {
			DataObject policyDO = SyMUtil.getPersistence().constructDataObject();
			// One timestamp is used for the expiry base, CREATED_TIME and MODIFIED_TIME, so all of
			// them agree.
			long currentTime = Long.valueOf(System.currentTimeMillis());
			String  baseTable = "Policy";
			Long policyExpiryTime = 0L;
			int  tempAccessType = (Integer)temporaryAccessBeanProperties.get("durationType");
			if(policyExpiryTime == 0){
				// Duration type 1 expires a fixed number of minutes from now: durationMinutes 30
				// gives 30*60*1000 = 1,800,000 ms added to currentTime. Type 2 uses durationTo
				// directly as the expiry, and any other type leaves the expiry at 0.
				if(tempAccessType == 1) {
					Long duration = (Long)temporaryAccessBeanProperties.get("durationMinutes");;
					duration = duration * 60 * 1000;
					policyExpiryTime = currentTime + duration;
				} else if(tempAccessType == 2){
					policyExpiryTime = (Long)temporaryAccessBeanProperties.get("durationTo");
				}
			}
			// The modify path loads the policy together with all linked rows through inner joins
			// keyed by POLICY_ID and TEMPORARY_ACCESS_ID. It edits those rows in place and saves
			// them with one update call.
			if (isModify) {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTable));
				selectQuery.addJoin(new Join(baseTable, "TemporaryAccess", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
				selectQuery.addJoin(new Join("TemporaryAccess", "TempAccessStatus", new String[] { "TEMPORARY_ACCESS_ID" }, new String[] { "TEMPORARY_ACCESS_ID" }, 2));
				selectQuery.addJoin(new Join("TemporaryAccess", "TempAccessToResource", new String[] { "TEMPORARY_ACCESS_ID" }, new String[] { "TEMPORARY_ACCESS_ID" }, 2));
				selectQuery.addJoin(new Join("TemporaryAccess", "TempAccessToUser", new String[] { "TEMPORARY_ACCESS_ID" }, new String[] { "TEMPORARY_ACCESS_ID" }, 2));
				selectQuery.addJoin(new Join(baseTable, "ApplicationAccessDetails", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
				selectQuery.addSelectColumn(new Column(null, "*"));
				Criteria criteria = new Criteria(new Column(baseTable, "POLICY_ID"), temporaryAccessBeanProperties.get("policyID"), 0);
				selectQuery.setCriteria(criteria);
				DataObject policyDBDO = SyMUtil.getPersistence().get(selectQuery);
				// An unknown policyID, or a policy that lacks one of the joined rows, returns 0
				// without writing anything.
				if (policyDBDO == null || policyDBDO.isEmpty()) {
					return policyID;
				}
				Row policyRow = policyDBDO.getRow(baseTable);
				Row temporaryAccessPolicyRow = policyDBDO.getRow("TemporaryAccess");
				// STATUS goes back to 3, the value updateTAStatus writes for the in-progress code,
				// so a modified policy is treated as not yet applied.
				policyRow.set("STATUS",  3);
				policyRow.set("POLICY_NAME",  temporaryAccessBeanProperties.get("policyName"));
				policyRow.set("DESCRIPTION",  temporaryAccessBeanProperties.get("description"));
				policyRow.set("POLICY_TYPE",  temporaryAccessBeanProperties.get("policyType"));
				policyRow.set("PLATFORM_ID",  temporaryAccessBeanProperties.get("platformID"));
				policyRow.set("MODIFIED_BY",  temporaryAccessBeanProperties.get("modifiedUserID"));
				policyRow.set("MODIFIED_TIME",  currentTime);
				policyDBDO.updateRow(policyRow);

				temporaryAccessPolicyRow.set("DURATION_TYPE", temporaryAccessBeanProperties.get("durationType"));
				// Missing window bounds or minutes are stored as 0 rather than null;
				// convertTemporaryAccessDOToJson later reads these columns as Long.
				temporaryAccessPolicyRow.set("DURATION_FROM", ((temporaryAccessBeanProperties.get("durationFrom")) == null) ? 0L : temporaryAccessBeanProperties.get("durationFrom"));
				temporaryAccessPolicyRow.set("DURATION_TO",((temporaryAccessBeanProperties.get("durationTo")) == null) ? 0L : temporaryAccessBeanProperties.get("durationTo"));
				temporaryAccessPolicyRow.set("DURATION", (temporaryAccessBeanProperties.get("durationMinutes") == null) ? 0L : temporaryAccessBeanProperties.get("durationMinutes"));
				temporaryAccessPolicyRow.set("EXPIRY_TIME",  policyExpiryTime);
				// Clearing GENERATED_CODE means any code made for the earlier settings no longer
				// stays on the policy; updateTAGeneratedCode stores a new one.
				temporaryAccessPolicyRow.set("GENERATED_CODE",  "");
				temporaryAccessPolicyRow.set("TA_TYPE",  temporaryAccessBeanProperties.get("tempAccessType"));
				policyDBDO.updateRow(temporaryAccessPolicyRow);

				Row taAllowAppRow = policyDBDO.getRow("ApplicationAccessDetails");
				taAllowAppRow.set("POLICY_ID",  policyRow.get("POLICY_ID"));
				// Each flag is stored as 0 when absent or Boolean false, and as 1 for any other
				// value; getTemporaryAccessDetails turns a non-zero value back into true.
				taAllowAppRow.set("IS_ALLOW_ALL_APPS", temporaryAccessBeanProperties.get("isAllowAllApps") == null || temporaryAccessBeanProperties.get("isAllowAllApps").equals(false) ? 0L : 1L);
				taAllowAppRow.set("IS_SELF_ELEVATION", temporaryAccessBeanProperties.get("isSelfElevation") == null || temporaryAccessBeanProperties.get("isSelfElevation").equals(false) ? 0L : 1L);
				taAllowAppRow.set("IS_ALLOW_BLOCKLIST", temporaryAccessBeanProperties.get("isAllowBlocklist") == null || temporaryAccessBeanProperties.get("isAllowBlocklist").equals(false) ? 0L : 1L);
				policyDBDO.updateRow(taAllowAppRow);

				Row taPolicyStatusRow = policyDBDO.getRow("TempAccessStatus");
				// The agent deployment status goes back to "Yet To Deploy" because the edited
				// policy still has to be sent to the agent.
				taPolicyStatusRow.set("IS_AGENT_DEPLOYED_ACCESS",  "Yet To Deploy");
				policyDBDO.updateRow(taPolicyStatusRow);

				Row taPolicyResourceRow = policyDBDO.getRow("TempAccessToResource");
				taPolicyResourceRow.set("TEMPORARY_ACCESS_ID", temporaryAccessPolicyRow.get("TEMPORARY_ACCESS_ID"));
				taPolicyResourceRow.set("RESOURCE_ID", temporaryAccessBeanProperties.get("computerID"));
				policyDBDO.updateRow(taPolicyResourceRow);

				Row taPolicyUserRow = policyDBDO.getRow("TempAccessToUser");
				taPolicyResourceRow.set("TEMPORARY_ACCESS_ID", temporaryAccessPolicyRow.get("TEMPORARY_ACCESS_ID"));
				taPolicyUserRow.set("USER_RESOURCE_ID",  temporaryAccessBeanProperties.get("userID"));
				policyDBDO.updateRow(taPolicyUserRow);

				// The policy id is read from the DataObject returned by the update call. It is
				// kept in the return value below because the ternary chooses the existing policyID
				// when isModify is true.
				policyDBDO = SyMUtil.getPersistence().update(policyDBDO);
				policyID = (Long) policyDBDO.getFirstRow(baseTable).get("POLICY_ID");

			} else {
				// The create path builds each row in policyDO and copies POLICY_ID and
				// TEMPORARY_ACCESS_ID from the Policy and TemporaryAccess rows into the linked
				// rows, so that one add call stores them all together.
				Row policyRow = new Row(baseTable);
				policyRow.set("POLICY_NAME", temporaryAccessBeanProperties.get("policyName"));
				policyRow.set("DESCRIPTION", temporaryAccessBeanProperties.get("description"));
				policyRow.set("POLICY_TYPE", temporaryAccessBeanProperties.get("policyType"));
				policyRow.set("PLATFORM_ID", temporaryAccessBeanProperties.get("platformID"));
				policyRow.set("CREATED_TIME", currentTime);
				policyRow.set("MODIFIED_TIME",  currentTime);
				policyRow.set("MODIFIED_BY", temporaryAccessBeanProperties.get("modifiedUserID"));
				policyRow.set("CREATED_BY",  temporaryAccessBeanProperties.get("createdUserID"));
				policyRow.set("STATUS", 3);
				policyDO.addRow(policyRow);

				Row policyToCustomerRow = new Row("PolicyToCustomerRel");
				// PolicyToCustomerRel ties the policy to customerID; getTemporaryAccess,
				// getTAPolicyResourceDO and getExpiringJitPolicyCount all filter on it, so without
				// this row the policy does not show up in those queries.
				policyToCustomerRow.set("POLICY_ID",  policyRow.get("POLICY_ID"));
				policyToCustomerRow.set("CUSTOMER_ID", customerID);
				policyDO.addRow(policyToCustomerRow);

				Row temporaryAccessPolicyRow = new Row("TemporaryAccess");
				temporaryAccessPolicyRow.set("POLICY_ID",  policyRow.get("POLICY_ID"));
				temporaryAccessPolicyRow.set("DURATION_TYPE", temporaryAccessBeanProperties.get("durationType"));
				temporaryAccessPolicyRow.set("DURATION_FROM", (temporaryAccessBeanProperties.get("durationFrom") == null) ? 0L : temporaryAccessBeanProperties.get("durationFrom"));
				temporaryAccessPolicyRow.set("DURATION_TO",  (temporaryAccessBeanProperties.get("durationTo") == null) ? 0L : temporaryAccessBeanProperties.get("durationTo"));
				// A new policy starts with ALLOWED_DEVICES 0, an empty GENERATED_CODE, and a
				// TempAccessStatus of "Yet To Deploy" with an empty remark and APPLIED_TIME 0.
				temporaryAccessPolicyRow.set("ALLOWED_DEVICES", 0L);
				temporaryAccessPolicyRow.set("EXPIRY_TIME", policyExpiryTime);
				temporaryAccessPolicyRow.set("DURATION", (temporaryAccessBeanProperties.get("durationMinutes") == null) ? 0L : temporaryAccessBeanProperties.get("durationMinutes"));
				temporaryAccessPolicyRow.set("GENERATED_CODE",  "");
				temporaryAccessPolicyRow.set("TA_TYPE",  temporaryAccessBeanProperties.get("tempAccessType"));
				policyDO.addRow(temporaryAccessPolicyRow);

				Row taAllowAppRow = new Row("ApplicationAccessDetails");
				taAllowAppRow.set("POLICY_ID",  policyRow.get("POLICY_ID"));
				taAllowAppRow.set("IS_ALLOW_ALL_APPS",  temporaryAccessBeanProperties.get("isAllowAllApps") == null || temporaryAccessBeanProperties.get("isAllowAllApps").equals(false) ? 0L : 1L);
				taAllowAppRow.set("IS_SELF_ELEVATION",  temporaryAccessBeanProperties.get("isSelfElevation") == null || temporaryAccessBeanProperties.get("isSelfElevation").equals(false) ? 0L : 1L);
				taAllowAppRow.set("IS_ALLOW_BLOCKLIST", temporaryAccessBeanProperties.get("isAllowBlocklist") == null || temporaryAccessBeanProperties.get("isAllowBlocklist").equals(false) ? 0L : 1L);
				policyDO.addRow(taAllowAppRow);

				Row taPolicyStatusRow = new Row("TempAccessStatus");
				taPolicyStatusRow.set("TEMPORARY_ACCESS_ID",  temporaryAccessPolicyRow.get("TEMPORARY_ACCESS_ID"));
				taPolicyStatusRow.set("IS_AGENT_DEPLOYED_ACCESS", "Yet To Deploy");
				taPolicyStatusRow.set("REMARKS",  "");
				taPolicyStatusRow.set("APPLIED_TIME",  0);
				policyDO.addRow(taPolicyStatusRow);

				Row taPolicyResourceRow = new Row("TempAccessToResource");
				taPolicyResourceRow.set("TEMPORARY_ACCESS_ID",temporaryAccessPolicyRow.get("TEMPORARY_ACCESS_ID"));
				taPolicyResourceRow.set("RESOURCE_ID",  temporaryAccessBeanProperties.get("computerID"));
				policyDO.addRow(taPolicyResourceRow);

				Row taPolicyUserRow = new Row("TempAccessToUser");
				taPolicyUserRow.set("USER_RESOURCE_ID",temporaryAccessBeanProperties.get("userID"));
				taPolicyUserRow.set("TEMPORARY_ACCESS_ID",  temporaryAccessPolicyRow.get("TEMPORARY_ACCESS_ID"));
				policyDO.addRow(taPolicyUserRow);
			}
			policyDO = SyMUtil.getPersistence().add(policyDO);
			// For a create, the id is read from the Policy row of the DataObject returned by add,
			// which is where the stored key can be found.
			policyID = isModify ? policyID : (Long) policyDO.getRow(baseTable).get("POLICY_ID");
			return policyID;
		}
		catch (DataAccessException e) {
			SyMLogger.warning(appCtrlLogger, sourceClass, sourceMethod, "Exception : ", e);
			throw e;
		}
	}

	/**
	 * Returns true when the policy has no TemporaryAccess row in policyDO, has STATUS 7 (written
	 * by updateTAStatus for the failed code), or has passed its end time. Returns false while the
	 * access is still running, for any other duration type, and when an exception is logged.
	 */
	public Boolean isTempAccessPolicyDeletable(DataObject policyDO, Long policyID) throws DataAccessException {
		final String sourceMethod = "isTempAccessPolicyDeletable";
		Long currentTime = SyMUtil.getCurrentTimeInMillis();
        try {
        	Criteria criteria = new Criteria(new Column("TemporaryAccess", "POLICY_ID"), policyID, 0);
        	Row temporaryAccessRow = policyDO.getRow("TemporaryAccess", criteria);
        	if(temporaryAccessRow == null) {
        		return true;
        	}
        	// DURATION_TYPE and STATUS are parsed from their string form, so the method works
        	// whether the column comes back as Integer or Long. A null value throws, which ends in
        	// false.
        	int policyType = Integer.parseInt(temporaryAccessRow.get("DURATION_TYPE").toString());
        	int status = Integer.parseInt(policyDO.getRow("Policy", criteria).get("STATUS").toString());
        	if(status == 7) {
        		return true;
			}
        	// A fixed-duration policy ends DURATION minutes after MODIFIED_TIME: MODIFIED_TIME
        	// 1,000,000 ms with DURATION 10 gives an end of 1,600,000 ms, and the policy can be
        	// deleted from 1,600,001 ms on.
        	if(policyType == 1){
				Row policyRow = policyDO.getRow("Policy", criteria);
				Long duration = (Long) temporaryAccessRow.get("DURATION") * 60 * 1000;
				Long modifiedTime = (Long) policyRow.get("MODIFIED_TIME");
				Long endTime = modifiedTime + duration;
				if(currentTime > endTime) {
					return true;
				}
			}
        	// A window policy ends at DURATION_TO, which compares directly with the current time
        	// in milliseconds.
        	if(policyType == 2) {
        		Long endTime = (Long) temporaryAccessRow.get("DURATION_TO");
        		if(currentTime > endTime){
        			return true;
				}
			}
        } catch (Exception e) {
            appCtrlLogger.log(Level.INFO, "Exception on method " + sourceMethod, e);
        }
		return false;
	}

	/**
	 * Loads, for the given policy ids and customer, the TempAccessToResource rows and the timing
	 * and status columns of policies whose TA_TYPE is 2. On a DataAccessException from the query
	 * it returns the empty DataObject built first; it returns null only when building that
	 * DataObject fails too.
	 */
	public DataObject getTAPolicyResourceDO(List<Long> policyId, Long customerId) {
		final String sourceMethod = "getTAPolicyResourceDO";
		DataObject dataObject = null;
		try{
			dataObject = SyMUtil.getPersistence().constructDataObject();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
			selectQuery.addJoin(
					new Join("Policy", "PolicyToCustomerRel", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
			selectQuery.addJoin(
					new Join("Policy", "TemporaryAccess", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
			selectQuery.addJoin(
					new Join("TemporaryAccess", "TempAccessToResource", new String[] { "TEMPORARY_ACCESS_ID" }, new String[] { "TEMPORARY_ACCESS_ID" }, 2));
			selectQuery.addJoin(
					new Join("TemporaryAccess", "TempAccessStatus", new String[] { "TEMPORARY_ACCESS_ID" }, new String[] { "TEMPORARY_ACCESS_ID" }, 2));
			Criteria criteria = new Criteria(Column.getColumn("TemporaryAccess", "TA_TYPE"), 2, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyId.toArray(), 8));
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, 0));
			selectQuery.setCriteria(criteria);

			// Only the columns that timing and status checks need are selected, together with the
			// key columns that link the rows, and not the full rows of each table.
			selectQuery.addSelectColumn(Column.getColumn("TempAccessToResource", "*"));
			selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "TEMPORARY_ACCESS_ID"));
			selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "DURATION_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "DURATION_FROM"));
			selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "DURATION_TO"));
			selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "DURATION"));
			selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "POLICY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("TempAccessStatus", "TEMPORARY_ACCESS_ID"));
			selectQuery.addSelectColumn(Column.getColumn("TempAccessStatus", "APPLIED_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("Policy", "STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Policy", "MODIFIED_TIME"));

			dataObject = SyMUtil.getPersistence().get(selectQuery);

		}catch (DataAccessException ex) {
			SyMLogger.error(appCtrlLogger, sourceClass, sourceMethod, "Unable to  check No Agent TA Request:", ex);

		}
		return dataObject;
	}


	/**
	 * Returns every column of the policy and all its linked tables for one policy id, limited to
	 * policy type ACPTemporaryAccess and the given customer. The inner joins mean a policy missing
	 * any linked row comes back empty. Query errors are passed on to the caller.
	 */
	public DataObject getTemporaryAccess(Long policyID, Long customerID) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
		selectQuery.addJoin(
				new Join("Policy", "PolicyToCustomerRel", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
		selectQuery.addJoin(
				new Join("Policy", "TemporaryAccess", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
		selectQuery.addJoin(
				new Join("TemporaryAccess", "TempAccessToResource", new String[] { "TEMPORARY_ACCESS_ID" }, new String[] { "TEMPORARY_ACCESS_ID" }, 2));
		selectQuery.addJoin(
				new Join("TemporaryAccess", "TempAccessToUser", new String[] { "TEMPORARY_ACCESS_ID" }, new String[] { "TEMPORARY_ACCESS_ID" }, 2));
		selectQuery.addJoin(
				new Join("TemporaryAccess", "TempAccessStatus", new String[] { "TEMPORARY_ACCESS_ID" }, new String[] { "TEMPORARY_ACCESS_ID" }, 2));
		selectQuery.addJoin(
				new Join("Policy", "ApplicationAccessDetails", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
		Criteria criteria = new Criteria(new Column("Policy", "POLICY_ID"), policyID, 0);
		criteria = criteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), "ACPTemporaryAccess", 0));
		criteria = criteria.and(new Criteria(new Column("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(new Column("Policy", "*"));
		selectQuery.addSelectColumn(new Column("TemporaryAccess", "*"));
		selectQuery.addSelectColumn(new Column("TempAccessToResource", "*"));
		selectQuery.addSelectColumn(new Column("TempAccessToUser", "*"));
		selectQuery.addSelectColumn(new Column("TempAccessStatus", "*"));
		selectQuery.addSelectColumn(new Column("ApplicationAccessDetails", "*"));
		DataObject temporaryAccessDO = SyMUtil.getPersistence().get(selectQuery);
		return temporaryAccessDO;
	}

	/**
	 * Writes the code into GENERATED_CODE of every TemporaryAccess row with this POLICY_ID;
	 * failures are passed on unchanged.
	 */
	public void updateTAGeneratedCode(String code, Long policyID) throws DataAccessException {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("TemporaryAccess");
			updateQuery.setCriteria(new Criteria(new Column("TemporaryAccess", "POLICY_ID"), policyID, 0));
			updateQuery.setUpdateColumn("GENERATED_CODE", code);
			SyMUtil.getPersistence().update(updateQuery);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Encrypts through the platform CryptoAPI. encryptJsonData and decryptJsonData pass the same
	 * second argument, 8, and must keep passing the same value for one to reverse the other.
	 */
	public String encryptJsonData(String plainString) {
		appCtrlLogger.log(Level.INFO,"encryptJsonData method invoked");
		CryptoAPI cryptoAPI = (CryptoAPI) ApiFactoryProvider.getCryptoAPI();
		return cryptoAPI.encrypt(plainString, 8);
	}

	public String decryptJsonData(String encryptString) {
		appCtrlLogger.log(Level.INFO,"decryptJsonData method invoked");
		CryptoAPI cryptoAPI = (CryptoAPI) ApiFactoryProvider.getCryptoAPI();
		return cryptoAPI.decrypt(encryptString, 8);
	}

	/**
	 * Turns the first row of each table in a getTemporaryAccess result into a JSON string, with
	 * times in seconds. An empty DataObject gives "{}". A table missing from a non-empty
	 * DataObject, or a null time column, makes the method throw.
	 */
	public String convertTemporaryAccessDOToJson(DataObject temporaryAccessDO) throws JSONException,
			DataAccessException, SyMException {
		appCtrlLogger.log(Level.INFO,"convertTemporaryAccessDOToJson method invoked");
		JSONObject jsonObject = new JSONObject();
		boolean isRevoked = false;
		if (!temporaryAccessDO.isEmpty()) {
			Row policyRow = temporaryAccessDO.getFirstRow("Policy");
			jsonObject.put("policy_id",  policyRow.get("POLICY_ID"));
			jsonObject.put("policy_name",  policyRow.get("POLICY_NAME"));
			// Created and modified times are stored in milliseconds and divided by 1000 into whole
			// seconds, with integer division dropping any remainder.
			jsonObject.put("created_time",  ((Long)policyRow.get("CREATED_TIME"))/1000);
			jsonObject.put("modified_time", ((Long)policyRow.get("MODIFIED_TIME"))/1000);

			policyRow = temporaryAccessDO.getFirstRow("TemporaryAccess");
			jsonObject.put("ta_id",  policyRow.get("TEMPORARY_ACCESS_ID"));
			jsonObject.put("duration_type",  policyRow.get("DURATION_TYPE"));
			// values above 1000 are millisecond timestamps and are sent in seconds
			if(((Long) policyRow.get("DURATION_FROM") > 1000)) {
				jsonObject.put("duration_from", ((Long) policyRow.get("DURATION_FROM")) / 1000);
			} else {
				jsonObject.put("duration_from", policyRow.get("DURATION_FROM"));
			}
			if(((Long) policyRow.get("DURATION_TO") > 1000)) {
				jsonObject.put("duration_to", ((Long) policyRow.get("DURATION_TO")) / 1000);
			} else {
				jsonObject.put("duration_to", policyRow.get("DURATION_TO"));
			}
			if(((Long) policyRow.get("EXPIRY_TIME") > 1000)) {
				jsonObject.put("expiry_time", ((Long) policyRow.get("EXPIRY_TIME")) / 1000);
			}else{
				jsonObject.put("expiry_time", policyRow.get("EXPIRY_TIME"));
			}
			jsonObject.put("duration_time",  policyRow.get("DURATION"));

			policyRow = temporaryAccessDO.getFirstRow("ApplicationAccessDetails");
			jsonObject.put("allow_all_applications",  policyRow.get("IS_ALLOW_ALL_APPS"));
			jsonObject.put("allow_blacklist",  policyRow.get("IS_ALLOW_BLOCKLIST"));
			jsonObject.put("allow_self_elevation",  policyRow.get("IS_SELF_ELEVATION"));

			policyRow = temporaryAccessDO.getFirstRow("TempAccessToResource");
			jsonObject.put("resource_id",  policyRow.get("RESOURCE_ID"));

			policyRow = temporaryAccessDO.getFirstRow("TempAccessToUser");
			// The user is sent by resource name rather than id, looked up through
			// ResourceDataProvider.
			jsonObject.put("user", ResourceDataProvider.getResourceName((Long) policyRow.get("USER_RESOURCE_ID")));
		}

		return jsonObject.toString();
	}

	/**
	 * Records an agent result for a policy: the TempAccessStatus row gets the localised text of
	 * code, and the Policy STATUS follows the code. The in-progress code sets 3, succeeded sets 6
	 * and failed sets 7. Failures are passed on.
	 */
	public void updateTAStatus(String code, Long policyID) throws Exception {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("TempAccessStatus");
			updateQuery.addJoin(new Join("TempAccessStatus", "TemporaryAccess", new String[]{"TEMPORARY_ACCESS_ID"},
					new String[]{"TEMPORARY_ACCESS_ID"}, 2));
			updateQuery.setCriteria(new Criteria(Column.getColumn("TemporaryAccess", "POLICY_ID"), policyID, 0));
			// IS_AGENT_DEPLOYED_ACCESS holds the translated message of code, not the key itself.
			// getTemporaryAccessDetails passes this stored text to I18N again after removing the
			// i18n markers.
			updateQuery.setUpdateColumn("IS_AGENT_DEPLOYED_ACCESS", I18N.getMsg(code));
			// APPLIED_TIME is set only on success, so it keeps its earlier value, 0 for a new
			// policy, on every other code.
			if (code.equalsIgnoreCase("dc.db.config.status.succeeded")) {
				updateQuery.setUpdateColumn("APPLIED_TIME", System.currentTimeMillis());
			}
			SyMUtil.getPersistence().update(updateQuery);
			updateQuery = new UpdateQueryImpl("Policy");
			updateQuery.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyID, 0));
			// Any code other than the three listed sets no Policy column in this second update.
			if (code.equalsIgnoreCase("dc.db.config.status.in_progress")) {
				updateQuery.setUpdateColumn("STATUS", 3);
			} else if (code.equalsIgnoreCase("dc.db.config.status.succeeded")) {
				updateQuery.setUpdateColumn("STATUS", 6);
			} else if (code.equalsIgnoreCase("dc.db.config.status.failed")) {
				updateQuery.setUpdateColumn("STATUS", 7);
			}
			SyMUtil.getPersistence().update(updateQuery);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Sets TA_TYPE for the policy's TemporaryAccess row; getTAPolicyResourceDO selects only rows
	 * whose TA_TYPE is 2.
	 */
	public void updateTADeployType(int code, Long policyID) throws DataAccessException {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("TemporaryAccess");
			updateQuery.setCriteria(new Criteria(new Column("TemporaryAccess", "POLICY_ID"), policyID, 0));
			updateQuery.setUpdateColumn("TA_TYPE", code);
			SyMUtil.getPersistence().update(updateQuery);
		} catch (Exception ex) {
			throw ex;
		}
	}


	/**
	 * Maps 2 to the window label and 1 to the fixed label, and every other value to "--". A null
	 * typeID throws NullPointerException when unboxed for the comparison.
	 */
	public String getTADurationType(Integer typeID){
		appCtrlLogger.log(Level.INFO,"getTADurationType method invoked");
		String type = "--";
		if( typeID == 2 ){
			appCtrlLogger.log(Level.FINEST,"TA window type");
			type = I18N.getMsg("acp.temporaryaccess.duration.type.window");
		}
		else if( typeID == 1 ){
			appCtrlLogger.log(Level.FINEST,"TA fixed type");
			type = I18N.getMsg("acp.temporaryaccess.duration.type.fixed");
		}
		return type;
	}

	/**
	 * Builds a TemporaryAccessBean from getTemporaryAccess for one policy and customer. It returns
	 * null when nothing matches or when any step throws, because the exception is only logged. The
	 * access code is always left null.
	 */
	public TemporaryAccessBean getTemporaryAccessDetails(Long policyID, Long customerID) {
		final String sourceMethod = "getTemporaryAccessDetails";
		TemporaryAccessBean temporaryAccessBean = null;
		try {
			DataObject dataObject = getTemporaryAccess(policyID, customerID);
			if (!dataObject.isEmpty()) {
				temporaryAccessBean = new TemporaryAccessBean();
				Row row = dataObject.getFirstRow("Policy");
				temporaryAccessBean.setPolicyID((Long) row.get("POLICY_ID"));
				temporaryAccessBean.setPolicyName(row.get("POLICY_NAME").toString());
				temporaryAccessBean.setDescription((String) row.get("DESCRIPTION"));
				temporaryAccessBean.setActionType((Integer) row.get("STATUS"));
				temporaryAccessBean.setCreatedTime((Long) row.get("CREATED_TIME"));
				temporaryAccessBean.setModifiedTime((Long) row.get("MODIFIED_TIME"));
				temporaryAccessBean.setCreatedUserID((Long) row.get("CREATED_BY"));
				temporaryAccessBean.setModifiedUserID((Long) row.get("MODIFIED_BY"));
				temporaryAccessBean.setCreatedUser(SMPPolicyDataProvider.getInstance()
						.getAppUserName((Long) row.get("CREATED_BY")));
				temporaryAccessBean.setModifiedUser(SMPPolicyDataProvider.getInstance()
						.getAppUserName((Long) row.get("MODIFIED_BY")));
				temporaryAccessBean.setPolicyType(row.get("POLICY_TYPE").toString());
				temporaryAccessBean.setPlatformID((Integer) row.get("PLATFORM_ID"));

				row = dataObject.getFirstRow("TemporaryAccess");
				temporaryAccessBean.setTempAccessID((Long) row.get("TEMPORARY_ACCESS_ID"));
				temporaryAccessBean.setAccessCode(null);
				temporaryAccessBean.setDurationType((Integer) row.get("DURATION_TYPE"));
				// Only the fields that match the duration type are filled: minutes for type 1, and
				// the from and to bounds for type 2. The others keep the bean's defaults.
				if ((Integer) row.get("DURATION_TYPE") == 1) {
					temporaryAccessBean.setDurationMinutes((Long) row.get("DURATION"));
				}
				if ((Integer) row.get("DURATION_TYPE") == 2) {
					temporaryAccessBean.setDurationFrom((Long) row.get("DURATION_FROM"));
					temporaryAccessBean.setDurationTo((Long) row.get("DURATION_TO"));
				}

				temporaryAccessBean.setExpiryTime((Long) row.get("EXPIRY_TIME"));
				temporaryAccessBean.setTempAccessType((Integer) row.get("TA_TYPE"));

				row = dataObject.getFirstRow("ApplicationAccessDetails");
				temporaryAccessBean.setIsSelfElevation(row.get("IS_SELF_ELEVATION") != null && (Long) row.get("IS_SELF_ELEVATION") != 0);
				temporaryAccessBean.setIsAllowAllApps(row.get("IS_ALLOW_ALL_APPS") != null && (Long) row.get("IS_ALLOW_ALL_APPS") != 0);
				temporaryAccessBean.setIsAllowBlocklist(row.get("IS_ALLOW_BLOCKLIST") != null && (Long) row.get("IS_ALLOW_BLOCKLIST") != 0);

				row = dataObject.getFirstRow("TempAccessStatus");
				// Stored status and remark texts may be wrapped in [i18n] and [/i18n] markers.
				// These are removed before the key is localised. A null status shows the
				// yet-to-deploy message and a null remark shows "--".
				temporaryAccessBean.setAgentStatus((row.get("IS_AGENT_DEPLOYED_ACCESS") == null) ? I18N.getMsg("smp.status.ytdeploy") : I18N.getMsg(row.get("IS_AGENT_DEPLOYED_ACCESS").toString().replace("[/i18n]", "").replace("[i18n]", "")));
				temporaryAccessBean.setAgentRemark((row.get("REMARKS") != null) ? I18N.getMsg(row.get("REMARKS").toString().replace("[/i18n]", "").replace("[i18n]", "")) : "--");
				temporaryAccessBean.setAgentAppliedTime((Long) row.get("APPLIED_TIME"));

				row = dataObject.getFirstRow("TempAccessToResource");
				temporaryAccessBean.setComputerID((Long) row.get("RESOURCE_ID"));
				// The computer name is read from Resource.NAME through getGroupName, and the
				// friendly name from ManagedComputer through getResourceFriendlyName, so each
				// costs one more query.
				temporaryAccessBean.setComputerName(getInstance().getGroupName((Long) row.get("RESOURCE_ID")));
				temporaryAccessBean.setFriendlyComputerName(getResourceFriendlyName((Long) row.get("RESOURCE_ID")));

				row = dataObject.getFirstRow("TempAccessToUser");
				temporaryAccessBean.setUserID((Long) row.get("USER_RESOURCE_ID"));
				// USER_RESOURCE_ID 2 is shown as "All Users" without a lookup; any other id is
				// named from its Resource row, or null when there is none.
				temporaryAccessBean.setUserName((Long) row.get("USER_RESOURCE_ID") == 2 ? "All Users" : getGroupName((Long) row.get("USER_RESOURCE_ID")));
			}
		} catch (Exception e){
			SyMLogger.warning(appCtrlLogger, sourceClass, sourceMethod, "Exception : ",e);
		}
		return temporaryAccessBean;
	}


	/**
	 * Returns the FRIENDLY_NAME of the ManagedComputer row for the id, or "" when there is no row
	 * or the lookup fails.
	 */
	public String getResourceFriendlyName(Long resourceId){
		String friendlyName = "" ;
		try {
			DataObject resourceDo = SyMUtil.getPersistence().get("ManagedComputer", new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), resourceId, 0));
			if (resourceDo != null && !resourceDo.isEmpty()) {
				friendlyName = (String) resourceDo.getFirstRow("ManagedComputer").get("FRIENDLY_NAME");
			}
		} catch (Exception e){
			appCtrlLogger.log(Level.SEVERE,"Exception While retrieving Friendly Name");
		}
		return friendlyName;
	}
	/**
	 * Returns Resource.NAME for the given id, or null when there is no row or the lookup fails.
	 */
	public String getGroupName(Long groupID){
		final String sourceMethod = "getGroupName";
		String groupName = null;
		try {
			DataObject groupDo = SyMUtil.getPersistence().get("Resource", new Criteria(new Column("Resource", "RESOURCE_ID"), groupID, 0));
			if (groupDo != null && !groupDo.isEmpty()) {
				groupName = (String) groupDo.getFirstRow("Resource").get("NAME");
			}
		} catch (Exception e){
			SyMLogger.error(appCtrlLogger,sourceClass, sourceMethod, "Exception : ",e);
		}
		return groupName;
	}

	/**
	 * Counts temporary-access policies for one customer whose STATUS is 6, written by
	 * updateTAStatus for the succeeded code, and whose EXPIRY_TIME falls within today in the
	 * server's time zone. The count is further limited by the technician's computer groups and by
	 * supported security-managed computers. Returns 0 on any exception.
	 */
	public Integer getExpiringJitPolicyCount(Long custID, Long techID) {
		Integer count = 0;
		try {
			LocalDate localDate = LocalDate.now();
			// LocalTime.MAX is 23:59:59.999999999; toEpochMilli cuts off the sub-millisecond part,
			// so endOfDay is the day's last millisecond, and startOfDay is midnight of the same
			// date.
			LocalDateTime endTime = LocalTime.MAX.atDate(localDate);
			ZonedDateTime zdt = endTime.atZone(ZoneId.systemDefault());
			Long endOfDay = zdt.toInstant().toEpochMilli();
			LocalDateTime startTime = LocalTime.MIN.atDate(localDate);
			ZonedDateTime zdt1 = startTime.atZone(ZoneId.systemDefault());
			Long startOfDay = zdt1.toInstant().toEpochMilli();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
			selectQuery.addJoin(new Join("Policy", "TemporaryAccess", new String[]{"POLICY_ID"},
					new String[]{"POLICY_ID"}, 2));
			selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"},
					new String[]{"POLICY_ID"}, 2));
			selectQuery.addJoin(new Join("TemporaryAccess", "TempAccessToResource",
					new String[]{"TEMPORARY_ACCESS_ID"}, new String[]{"TEMPORARY_ACCESS_ID"}, 2));
			selectQuery.addJoin(new Join("TempAccessToResource", "ManagedComputer",
					new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "TEMPORARY_ACCESS_ID").count());
			Criteria policyCrit = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "ACPTemporaryAccess", 0)
					.and((new Criteria(Column.getColumn("Policy", "STATUS"), 6, 0)));
			Criteria custCrit = new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), custID, 0);
			Criteria timeCrit = new Criteria(Column.getColumn("TemporaryAccess", "EXPIRY_TIME"), startOfDay,5)
									.and(new Criteria(Column.getColumn("TemporaryAccess", "EXPIRY_TIME"), endOfDay, 7));
			// The base criteria are set before the two providers rewrite the query, and each
			// provider's returned query replaces selectQuery, so the count runs on the rewritten
			// query.
			Criteria criteria = policyCrit.and(custCrit).and(timeCrit);
			selectQuery.setCriteria(criteria);
			selectQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(selectQuery, techID);
			selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery,
					AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
			count = DBUtil.getRecordCount(selectQuery);
		}catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE,"Exception occurred while fetching ExpiringJitPolicyCount.");
		}
		return count;
	}

	/**
	 * Returns the RESOURCE_ID from the first TempAccessToResource row linked to the policy, or -1
	 * when the query fails or finds no row.
	 */
	public Long getTAPolicyResource(Long policyID){
		Long resourceID = -1L;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TemporaryAccess"));
			selectQuery.addJoin(new Join("TemporaryAccess", "TempAccessToResource",
					new String[]{"TEMPORARY_ACCESS_ID"}, new String[]{"TEMPORARY_ACCESS_ID"}, 2));
			selectQuery.setCriteria(new Criteria(Column.getColumn("TemporaryAccess", "POLICY_ID"), policyID, 0));
			selectQuery.addSelectColumn(Column.getColumn("TemporaryAccess", "TEMPORARY_ACCESS_ID"));
			selectQuery.addSelectColumn(Column.getColumn("TempAccessToResource", "TA_RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("TempAccessToResource", "RESOURCE_ID"));

			// Reads through DataAccess directly instead of SyMUtil.getPersistence(), which every
			// other query here uses.
			DataObject dataObject = DataAccess.get(selectQuery);
			// With no matching row this lookup or the get on its result throws, and the catch
			// block leaves resourceID at -1.
			Row resRow = dataObject.getFirstRow("TempAccessToResource");
			resourceID = (Long) resRow.get("RESOURCE_ID");
		}catch (Exception ex){
			appCtrlLogger.log(Level.SEVERE,"Exception occurred while getting resource associated to TA policy: ",ex);
		}

		return resourceID;
	}
}
