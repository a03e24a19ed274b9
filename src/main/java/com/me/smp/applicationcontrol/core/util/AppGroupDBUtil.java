/*
 * Validates application-group request beans before they are saved, and answers database questions
 * about application groups: whether their rules fit a platform, whether a user may change them,
 * and whether policies or custom groups use them. The four validateBeanFor* methods each switch on
 * an operation type and throw a DCAPIException, carrying an HTTP status or an error code, at the
 * first check that fails. When every check passes, they rewrite the bean through setValues,
 * passing null in the positions that operation does not carry. Several validators call
 * isRuleOnPlatform, which counts matching repository rows in chunks through
 * getAppGroupDeployedRuleData, and the primary-group path also calls isAppgroupAssociatedToCG and
 * isAppGroupDeleteAllowed. The two cleanUp methods are standalone deletes that log any failure and
 * do not rethrow it, and every caller reaches the class through the lazily created instance from
 * getInstance.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.applicationcontrol.api.v1.model.AppGroupBean;
import com.me.smp.applicationcontrol.api.v1.model.AppRulePostBean;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.collections.SMPMetaDataUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Holds no instance fields; the static logger and class name are shared by every method for their
 * log calls.
 */
public class AppGroupDBUtil {

	/**
	 * Shared logger named AppCtrlLogger; every log call in this class goes through it, either
	 * directly or by passing it to AppCtrlLogUtil.
	 */
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppGroupDBUtil.class.getName();

	/**
	 * Private, so the holder class below is the only place an instance is created.
	 */
	private AppGroupDBUtil() {
	}

	/**
	 * Holder idiom: the JVM initializes this nested class, and so creates INSTANCE, on the first
	 * getInstance call, and class initialization runs once even when the first calls come
	 * concurrently.
	 */
	private static class SingletonClass {
		private static final AppGroupDBUtil INSTANCE = new AppGroupDBUtil();
	}

	public static AppGroupDBUtil getInstance() {
		return SingletonClass.INSTANCE;
	}

	/**
	 * Checks a category-2 group request for operation type 1 or 2, and any other operation type
	 * matches no case and returns with no check and the bean unchanged. Checks run in order and
	 * the first failure throws, so a type-1 request with no resource ID gets NOT_ACCEPTABLE even
	 * if its category is also wrong.
	 */
	public void validateBeanForDefaultAppGroup(AppGroupBean appGroupBean, int operationType) throws DCAPIException {

		switch (operationType) {

		case 1:

			if (appGroupBean.getResourceID() == null) {
				throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, Long.valueOf(Response.Status.NOT_ACCEPTABLE.getStatusCode()), "Invalid resource ID");
			}
			// The resource must already have at least one policy linked under the AppGroup key; an
			// empty result is FORBIDDEN, before category and type are even looked at.
			if (SMPPolicyDataProvider.getInstance().getPolicyIDAssociatedToGroup(appGroupBean.getResourceID(),
					"AppGroup").isEmpty()) {
				throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
						"You are not allowed to perform this operation");
			}
			// Category must be exactly 2 and the type one of DEFAULT_APPGROUP_TYPES; the null
			// tests come first, so intValue is never called on null.
			if (appGroupBean.getAppGroupCategory() == null || appGroupBean.getAppGroupCategory().intValue() != 2
					|| appGroupBean.getAppGroupType() == null || !Arrays.asList(AppCtrlConstants.DEFAULT_APPGROUP_TYPES).contains(appGroupBean.getAppGroupType())) {
				throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
						"You are not allowed to perform this operation");
			}
			// validateAddedRules is the bean's own test, and a false result is reported as no app
			// being selected.
			if (!appGroupBean.validateAddedRules()) {
				throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, Long.valueOf(Response.Status.NOT_ACCEPTABLE.getStatusCode()),
						"No app is selected for the Application Group");
			}

			// Every added rule type must be in DEFAULT_APPGROUP_RULE_TYPES; a single rule outside
			// that list rejects the whole request.
			for (AppRulePostBean appRulesBean : appGroupBean.getAddedRules()) {
				if (!Arrays.asList(AppCtrlConstants.DEFAULT_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType())) {
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
							"You are not allowed to perform this operation");
				}
			}
			// Passes null in every position except type, category, platform, added rules and
			// default group resource.
			appGroupBean.setValues(null, null, null, null, appGroupBean.getAppGroupType(), appGroupBean.getAppGroupCategory(), appGroupBean.getPlatformID(),
					null, null, appGroupBean.getAddedRules(), null, null, null, null, null, null, appGroupBean.getDefaultGroupResource());
			break;

		case 2:

			// The group ID must be set and not -1; the comparison with -1 unboxes the Long, which
			// is why the null test has to come first.
			if (appGroupBean.getGroupID() == null || appGroupBean.getGroupID() == -1) {
				throw new DCAPIException(Response.Status.BAD_REQUEST, Long.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "Application Group not created");
			}
			if (appGroupBean.getAppGroupCategory() == null || appGroupBean.getAppGroupCategory().intValue() != 2
					|| appGroupBean.getAppGroupType() == null || !Arrays.asList(AppCtrlConstants.DEFAULT_APPGROUP_TYPES).contains(appGroupBean.getAppGroupType())) {
				throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
						"You are not allowed to perform this operation");
			}
			// With no removed rules there is nothing to apply, so NOT_MODIFIED is thrown instead
			// of an error status; added rules play no part in type 2.
			if (!appGroupBean.validateRemovedRules()) {
				throw new DCAPIException(Response.Status.NOT_MODIFIED, Long.valueOf(Response.Status.NOT_MODIFIED.getStatusCode()), "No change in AppGroup");
			}

			for (AppRulePostBean appRulesBean : appGroupBean.getRemovedRules()) {
				if (!Arrays.asList(AppCtrlConstants.DEFAULT_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType())) {
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
							"You are not allowed to perform this operation");
				}
			}
			// Keeps the group ID and the removed rules, and passes the added rules as null.
			appGroupBean.setValues(null, appGroupBean.getGroupID(), null, null, appGroupBean.getAppGroupType(), appGroupBean.getAppGroupCategory(),
					appGroupBean.getPlatformID(), null, null, null, appGroupBean.getRemovedRules(), null, null, null, null, null,
					appGroupBean.getDefaultGroupResource());
			break;

		}

	}

	/**
	 * Loads the stored properties of the bean's group for this customer and then delegates; the
	 * lookup runs for every operation type, although the overload below never reads the result for
	 * type 1.
	 */
	public void validateBeanForPrimaryAppGroup(AppGroupBean appGroupBean, int operationType, Long customerID, AppCtrlDBUtil appCtrlDBUtil)
			throws DCAPIException {

		Properties appGroupProps = appCtrlDBUtil.getAppGroupProps(customerID, appGroupBean.getGroupID(), null, null);

		validateBeanForPrimaryAppGroup(appGroupBean, operationType, appGroupProps);
	}

	/**
	 * Validates a category-0 primary group request. Types 1 and 2 end with a setValues rewrite,
	 * type 3 adds a policy-association check and then falls through into the stored-category check
	 * of type 4, and any other type passes untouched. For types 2 to 4, the stored GROUP_TYPE and
	 * GROUP_CATEGORY in appGroupProps decide the outcome, not the values in the bean.
	 */
	public void validateBeanForPrimaryAppGroup(AppGroupBean appGroupBean, int operationType, Properties appGroupProps) throws DCAPIException {

		switch (operationType) {

		case 1:

			// The name must pass SyMUtil.isStringValid before category, type and platform are
			// checked.
			if (!SyMUtil.isStringValid(appGroupBean.getAppGroupName())) {
				throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, Long.valueOf(Response.Status.NOT_ACCEPTABLE.getStatusCode()), "Name should not be empty");
			}
			// Category 0, a type from PRIMARY_APPGROUPS and a platform from
			// APPCTRL_SUPPORTED_PLATFORMS are all required, and any one missing is FORBIDDEN.
			if (appGroupBean.getAppGroupCategory() == null || appGroupBean.getAppGroupCategory().intValue() != 0
					|| appGroupBean.getAppGroupType() == null || !Arrays.asList(AppCtrlConstants.PRIMARY_APPGROUPS).contains(appGroupBean.getAppGroupType())
					|| appGroupBean.getPlatformID() == null || !Arrays.asList(AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORMS).contains(appGroupBean.getPlatformID())) {
				throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
						"You are not allowed to perform this operation");
			}
			if (!appGroupBean.validateAddedRules()) {
				throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, Long.valueOf(Response.Status.NOT_ACCEPTABLE.getStatusCode()),
						"No app is selected for the Application Group");
			}

			// Unlike the default-group case, the description and the name are kept along with the
			// added rules.
			appGroupBean.setValues(null, null, null, null, appGroupBean.getAppGroupType(), appGroupBean.getAppGroupCategory(), appGroupBean.getPlatformID(),
					appGroupBean.getDescription(), null, appGroupBean.getAddedRules(), null, null, null, appGroupBean.getAppGroupName(), null, null, null);
			break;

		case 2:

			// Null props are reported as an invalid group ID before any stored value is read.
			if (appGroupProps == null) {
				throw new DCAPIException(Response.Status.BAD_REQUEST, Long.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "Invalid Application Group ID");
			}

			// Type and category are parsed from the string form of the stored values: a
			// non-numeric value throws NumberFormatException and a missing key makes toString
			// throw NullPointerException, and neither is caught here. The platform, by contrast,
			// comes from the bean.
			Integer appGroupType = Integer.parseInt(appGroupProps.get("GROUP_TYPE").toString());
			Integer appGroupCategory = Integer.parseInt(appGroupProps.get("GROUP_CATEGORY").toString());
			Integer platformType = appGroupBean.getPlatformID();

			if (appGroupCategory == null || appGroupCategory.intValue() != 0 || appGroupType == null
					|| !Arrays.asList(AppCtrlConstants.PRIMARY_APPGROUPS).contains(appGroupType)) {
				throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
						"You are not allowed to perform this operation");
			}
			// A resource ID switches to a narrower edit: the group must reach that custom group
			// through policies, only added rules are accepted, their types must be default-group
			// rule types, and the name and description are left out of the rewrite.
			if (appGroupBean.getResourceID() != null) {
				if (!getInstance().isAppgroupAssociatedToCG(appGroupBean.getResourceID(), appGroupBean.getGroupID())) {
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
							"You are not allowed to perform this operation");
				}
				// On this path, no added rules means no change, reported as NOT_MODIFIED.
				if (!appGroupBean.validateAddedRules()) {
					throw new DCAPIException(Response.Status.NOT_MODIFIED, Long.valueOf(Response.Status.NOT_MODIFIED.getStatusCode()), "No change in AppGroup");
				}
				for (AppRulePostBean appRulesBean : appGroupBean.getAddedRules()) {
					if (!Arrays.asList(AppCtrlConstants.DEFAULT_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType())) {
						throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
								"You are not allowed to perform this operation");
					}
				}
				appGroupBean.setValues(null, appGroupBean.getGroupID(), null, null, appGroupType, appGroupCategory, platformType, null, null,
						appGroupBean.getAddedRules(), null, null, null, null, null, null, appGroupBean.getDefaultGroupResource());
			} else {
				// Without a resource ID the request is a full edit, compared against the stored
				// name and description.
				String appGroupName = appGroupProps.get("GROUP_NAME").toString();
				String desc = appGroupProps.get("DESCRIPTION").toString();

				// NOT_MODIFIED is thrown only when nothing differs: no added rules, no removed
				// rules, the same name and the same description. A changed description alone is
				// enough to pass. The equals calls are made on the bean's values, so the bean's
				// name and description must be non-null here.
				if (!appGroupBean.validateAddedRules() && !appGroupBean.validateRemovedRules() && appGroupBean.getAppGroupName().equals(appGroupName)
						&& appGroupBean.getDescription().equals(desc)) {
					throw new DCAPIException(Response.Status.NOT_MODIFIED, Long.valueOf(Response.Status.NOT_MODIFIED.getStatusCode()), "No change in AppGroup");
				}
				appGroupBean.setValues(null, appGroupBean.getGroupID(), null, null, appGroupType, appGroupCategory, platformType,
						appGroupBean.getDescription(), null, appGroupBean.getAddedRules(), appGroupBean.getRemovedRules(), null, null,
						appGroupBean.getAppGroupName(), null, null, null);
			}
			break;
			
		// Deletion is refused while any ApplicationPolicyToGroupRel row references the group; with
		// no break, control then falls into the checks of type 4.
		case 3:
			if (!isAppGroupDeleteAllowed(appGroupBean.getGroupID())) {
				throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED, "acp.appgroup.delete.block_assoc_appgroup");
			}

		case 4:
			
			// Shared by types 3 and 4: the stored group must exist, have category 0 or 2, and have
			// a primary type. No setValues call follows, so the bean is left as it was received.
			if (appGroupProps == null) {
				throw new DCAPIException(Response.Status.BAD_REQUEST, Long.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "Invalid Application Group ID");
			}

			Integer appGroupType2 = Integer.parseInt(appGroupProps.get("GROUP_TYPE").toString());
			Integer appGroupCategory2 = Integer.parseInt(appGroupProps.get("GROUP_CATEGORY").toString());

			if (appGroupCategory2 == null || !Arrays.asList(0, 2)
					.contains(appGroupCategory2) || appGroupType2 == null || !Arrays.asList(AppCtrlConstants.PRIMARY_APPGROUPS).contains(appGroupType2)) {
				throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
						"You are not allowed to perform this operation");
			}
			break;

		}

	}

	/**
	 * Validates a privilege group request for operation types 1 and 2; other types return without
	 * checks. Type 2 reads the stored type and the manual-elevation flag from appGroupProps.
	 */
	public void validateBeanForPrivilegeAppGroup(AppGroupBean appGroupBean, int operationType, Properties appGroupProps) throws DCAPIException {

		switch (operationType) {

		case 1:

			// Category 0 and a type from PRIVILEGE_TYPES are required.
			if (appGroupBean.getAppGroupCategory() == null || appGroupBean.getAppGroupCategory().intValue() != 0
					|| appGroupBean.getAppGroupType() == null || !Arrays.asList(AppCtrlConstants.PRIVILEGE_TYPES).contains(appGroupBean.getAppGroupType())) {
				throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
						"You are not allowed to perform this operation");
			}
			// Added rules may be empty only when the type is one of the all-whitelisted types or
			// manual elevation is on; a specific-app type with no rules and manual elevation off
			// is NOT_ACCEPTABLE.
			if (!Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(appGroupBean.getAppGroupType()) && !appGroupBean.validateAddedRules()
					&& !appGroupBean.isManualElevationEnabled()) {
				throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, Long.valueOf(Response.Status.NOT_ACCEPTABLE.getStatusCode()),
						"No app is selected for the Application Group");
			}
			// Every app repo ID in the added rules must be found for the bean's platform (see
			// isRuleOnPlatform); an empty rule list passes.
			if (!isRuleOnPlatform(appGroupBean.getAddedRules(), appGroupBean.getPlatformID())) {
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Platform Type of added rules are not compatible");
			}
			for (AppRulePostBean appRulesBean : appGroupBean.getAddedRules()) {
				if (!Arrays.asList(AppCtrlConstants.PRIVILEGE_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType())) {
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
							"You are not allowed to perform this operation");
				}
				// All-whitelisted group types accept a narrower set of rules, so each rule type
				// must be in both the general privilege list and the whitelisted rule list.
				if (Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(appGroupBean.getAppGroupType())
						&& !Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType())) {
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
							"You are not allowed to perform this operation");

				}
			}

			// Keeps type, category, platform, added rules and name, and passes the description as
			// null.
			appGroupBean.setValues(null, null, null, null, appGroupBean.getAppGroupType(), appGroupBean.getAppGroupCategory(), appGroupBean.getPlatformID(),
					null, null, appGroupBean.getAddedRules(), null, null, null, appGroupBean.getAppGroupName(), null, null, null);
			break;

		case 2:

			// Category 0 and a privilege type are required, whether or not manual elevation is
			// enabled, and anything else falls through to the FORBIDDEN below.
			if ((appGroupBean.getAppGroupCategory() != null
					&& appGroupBean.getAppGroupCategory().intValue() == 0
					&& appGroupBean.getAppGroupType() != null && Arrays.asList(AppCtrlConstants.PRIVILEGE_TYPES).contains(appGroupBean.getAppGroupType()))) {

				// Precondition for type 2: appGroupProps is non-null and holds GROUP_TYPE and
				// MANUAL_ELEVATION.
				Integer oldAppGroupType = Integer.valueOf(appGroupProps.get("GROUP_TYPE").toString());
				Integer newAppGroupType = appGroupBean.getAppGroupType();
				// True when the stored flag, parsed with Boolean.parseBoolean, differs from the
				// flag in the bean.
				Boolean isManualElevationModified = Boolean.parseBoolean(appGroupProps.get("MANUAL_ELEVATION").toString()) != appGroupBean
						.isManualElevationEnabled();

				// The no-change check applies in only two situations. In the first, the requested
				// type equals the stored one by ==, manual elevation is unchanged and
				// config-specific apps are on. In the second, the group moves from an
				// all-whitelisted type to a specific-app type with config-specific apps on. With
				// the same type but a changed manual-elevation flag, the first term is false.
				Boolean isValidateAddOrRemovedRules = ((oldAppGroupType == newAppGroupType && !isManualElevationModified && appGroupBean.isConfigSpecificAppEnabled())
						|| (Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(oldAppGroupType)
								&& Arrays.asList(AppCtrlConstants.PRIVILEGE_SPECIFIC_APPGROUP_TYPES).contains(newAppGroupType) && appGroupBean.isConfigSpecificAppEnabled()));

				// Example: moving from an all-whitelisted type to a specific-app type with no
				// added and no removed rules throws NOT_MODIFIED here.
				if (isValidateAddOrRemovedRules && (!appGroupBean.validateAddedRules() && !appGroupBean.validateRemovedRules())) {
					throw new DCAPIException(Response.Status.NOT_MODIFIED, Long.valueOf(Response.Status.NOT_MODIFIED.getStatusCode()), "No change in AppGroup");
				}
				if (!isRuleOnPlatform(appGroupBean.getAddedRules(), appGroupBean.getPlatformID())) {
					throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Platform Type of added rules are not compatible");
				}
				// Added and removed rules face the same two type checks as in type 1, both
				// measured against the requested group type.
				for (AppRulePostBean appRulesBean : appGroupBean.getAddedRules()) {
					if (!Arrays.asList(AppCtrlConstants.PRIVILEGE_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType())) {
						throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
								"You are not allowed to perform this operation");
					}
					if (Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(appGroupBean.getAppGroupType())
							&& !Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType())) {
						throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
								"You are not allowed to perform this operation");

					}
				}
				for (AppRulePostBean appRulesBean : appGroupBean.getRemovedRules()) {
					if (!Arrays.asList(AppCtrlConstants.PRIVILEGE_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType())) {
						throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
								"You are not allowed to perform this operation");
					}
					if (Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES).contains(appGroupBean.getAppGroupType())
							&& !Arrays.asList(AppCtrlConstants.PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_RULE_TYPES).contains(appRulesBean.getAppRuleType())) {
						throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
								"You are not allowed to perform this operation");

					}
				}

				// Both rule lists and the name are kept; unlike type 1, the removed rules are
				// passed on.
				appGroupBean.setValues(null, null, null, null, appGroupBean.getAppGroupType(), appGroupBean.getAppGroupCategory(), appGroupBean.getPlatformID(),
						null, null, appGroupBean.getAddedRules(), appGroupBean.getRemovedRules(), null, null, appGroupBean.getAppGroupName(), null, null, null);
				break;
			}
			// Reached only when the category or type test above failed, since the passing branch
			// breaks out first.
			throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "You are not allowed to perform this operation");
		}

	}

	/**
	 * Validates group type 6 in category 0 for operation types 1 and 2, where every rule type must
	 * come from CHILD_PROCESS_APPRGOUP_RULE_TYPES; other operation types return without checks.
	 */
	public void validateBeanForChildProcessAppGroup(AppGroupBean appGroupBean, int operationType) throws DCAPIException {

		switch (operationType) {

		case 1:

			if (appGroupBean.getAppGroupCategory() == null || appGroupBean.getAppGroupCategory().intValue() != 0
					|| appGroupBean.getAppGroupType() == null || appGroupBean.getAppGroupType().intValue() != 6) {
				throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
						"You are not allowed to perform this operation");
			}
			// Type 1 needs at least one added rule.
			if (!appGroupBean.validateAddedRules()) {
				throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, Long.valueOf(Response.Status.NOT_ACCEPTABLE.getStatusCode()),
						"No app is selected for the Application Group");
			}
			if (!isRuleOnPlatform(appGroupBean.getAddedRules(), appGroupBean.getPlatformID())) {
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Platform Type of added rules are not compatible");
			}

			for (AppRulePostBean appRulesBean : appGroupBean.getAddedRules()) {
				if (!Arrays.asList(AppCtrlConstants.CHILD_PROCESS_APPRGOUP_RULE_TYPES).contains(appRulesBean.getAppRuleType())) {
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
							"You are not allowed to perform this operation");
				}
			}
			appGroupBean.setValues(null, null, null, null, appGroupBean.getAppGroupType(), appGroupBean.getAppGroupCategory(), appGroupBean.getPlatformID(),
					null, null, appGroupBean.getAddedRules(), null, null, null, appGroupBean.getAppGroupName(), null, null, null);
			break;

		case 2:

			if (appGroupBean.getAppGroupCategory() == null || appGroupBean.getAppGroupCategory().intValue() != 0
					|| appGroupBean.getAppGroupType() == null || appGroupBean.getAppGroupType().intValue() != 6) {
				throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
						"You are not allowed to perform this operation");
			}
			// Type 2 needs at least one added or removed rule, and both lists empty is
			// NOT_MODIFIED.
			if (!appGroupBean.validateAddedRules() && !appGroupBean.validateRemovedRules()) {
				throw new DCAPIException(Response.Status.NOT_MODIFIED, Long.valueOf(Response.Status.NOT_MODIFIED.getStatusCode()), "No change in AppGroup");
			}

			// Only the added rules are checked against the platform; the removed rules are only
			// type-checked below.
			if (!isRuleOnPlatform(appGroupBean.getAddedRules(), appGroupBean.getPlatformID())) {
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Platform Type of added rules are not compatible");
			}

			for (AppRulePostBean appRulesBean : appGroupBean.getAddedRules()) {
				if (!Arrays.asList(AppCtrlConstants.CHILD_PROCESS_APPRGOUP_RULE_TYPES).contains(appRulesBean.getAppRuleType())) {
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
							"You are not allowed to perform this operation");
				}
			}
			for (AppRulePostBean appRulesBean : appGroupBean.getRemovedRules()) {
				if (!Arrays.asList(AppCtrlConstants.CHILD_PROCESS_APPRGOUP_RULE_TYPES).contains(appRulesBean.getAppRuleType())) {
					throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
							"You are not allowed to perform this operation");
				}
			}
			appGroupBean.setValues(null, null, null, null, appGroupBean.getAppGroupType(), appGroupBean.getAppGroupCategory(), appGroupBean.getPlatformID(),
					null, null, appGroupBean.getAddedRules(), appGroupBean.getRemovedRules(), null, null, appGroupBean.getAppGroupName(), null, null, null);
			break;

		}

	}
	
	/**
	 * Finds category-2 groups whose joined DefaultAppGroupToResourceRel.APP_GROUP_ID is null,
	 * deletes them, and then deletes their JSON files under the current customer's paths. Any
	 * exception is logged at INFO and swallowed, so callers never see a failure.
	 */
	public void cleanUpDefaultAppGroups() {
		String sourceMethod = "cleanUpDefaultAppGroups";
		try {
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			List<Long> defaultAppGroupIds = new ArrayList<Long>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationGroupDetails"));
			// Joins the link table on APP_GROUP_ID; the criterion below keeps the rows whose link
			// column is null.
			Join defaultAppGroupJoin = new Join("ApplicationGroupDetails", "DefaultAppGroupToResourceRel", new String[] { "APP_GROUP_ID" },
					new String[] { "APP_GROUP_ID" }, 1);
			selectQuery.addJoin(defaultAppGroupJoin);

			Criteria criteria = new Criteria(Column.getColumn("DefaultAppGroupToResourceRel", "APP_GROUP_ID"), null, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "GROUP_CATEGORY"), Integer.valueOf(2), 0));
			
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"));
			
			// Only APP_GROUP_ID is selected, which is all that the delete and the file paths need.
			DataObject dataObject = DataAccess.get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ApplicationGroupDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long appGroupID = (Long) row.get("APP_GROUP_ID");
					defaultAppGroupIds.add(appGroupID);
				}
				// A single delete covers all the collected IDs, and it runs before any file is
				// removed, so if it throws, no file is touched.
				DataAccess.delete(new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), defaultAppGroupIds.toArray(), 8));

				for (Long defaultAppGroupId : defaultAppGroupIds) {
					// A file is removed only if it exists, so a group without a JSON file is
					// skipped; a failure on one file ends the loop and leaves the later files in
					// place.
					String appGroupFileName = SMPMetaDataUtil.getInstance().getJsonPathForAppGroups(customerId, defaultAppGroupId);
					if (ApiFactory.getFileAccessAPI().isFileExists(appGroupFileName)) {
						ApiFactory.getFileAccessAPI().deleteFile(appGroupFileName);
					}
				}
			}
			appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Cleaning up Undeleted DefaultAppGroups completed successfully");
		} catch (Exception e) {
			appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, "Exception Occurred while cleaning up Undeleted DefaultAppGroups", e);
		}
	}
	
	/**
	 * Deletes ElevatedApplications rows by age in whole days: the database computes (now −
	 * ELEVATED_TIME) / 86400000, and the criteria compares the result with 90. Example: a row
	 * elevated 100 days ago gives 8,640,000,000 / 86,400,000 = 100. ELEVATED_TIME has to be in the
	 * same milliseconds as currentTimeMillis for the arithmetic to hold.
	 */
	public void cleanUpElevatedAppsData(){	   
		String sourceMethod = "cleanUpElevatedAppsData";
		try {
			Integer numberOfDays = 90;
			Long currentTime = System.currentTimeMillis();
			Long oneDayPeriod = Long.valueOf(86400000);
			// currentTime is read once, so every row is measured against the same instant.
			Column lhs = Column.createOperation(Operation.operationType.SUBTRACT, currentTime, Column.getColumn("ElevatedApplications", "ELEVATED_TIME"));
			lhs.setType(-5);
			Column daysCol = Column.createOperation(Operation.operationType.DIVIDE, lhs, oneDayPeriod);
			daysCol.setType(4);
			Criteria criteria = new Criteria(daysCol, numberOfDays, 4);
			DeleteQuery deleteQuery = new DeleteQueryImpl("ElevatedApplications");
			deleteQuery.setCriteria(criteria);
			// Runs as one delete through the persistence layer; failures are logged at SEVERE and
			// not rethrown.
			SyMUtil.getPersistence().delete(deleteQuery);
			appCtrlLogger.logp(Level.INFO, sourceClass, sourceMethod, " Cleaning up Old Elevated apps report data completed successfully");
			} catch (Exception ex) {
			appCtrlLogger.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception while deleting Old Elevated apps report data",ex);
			}			
	}

	/**
	 * Returns true only if, for every rule, both the unverified and the verified app repo IDs are
	 * all counted as found for the platform. Each list is counted in chunks, the total must equal
	 * the list size, and the first mismatch returns false. An empty rule list, or rules whose ID
	 * lists are empty, return true without any query. A null or -1 platform makes every count 0,
	 * so any rule with IDs fails.
	 */
	public boolean isRuleOnPlatform(List<AppRulePostBean> appRuleBeans, Integer platformID) {

		for (AppRulePostBean ruleBean : appRuleBeans) {
			// The rule type is turned into an Integer through its string form, and it selects the
			// tables that getAppGroupDeployedRuleData queries.
			Integer ruleType = Integer.parseInt(ruleBean.getAppRuleType().toString()) ;
			int unVerifiedCount = 0;
			int verifiedCount = 0;

			List unVerifiedAppRepoIDs = ruleBean.getUnVerifiedAppRepoIDs();
			int unVerifiedSize = unVerifiedAppRepoIDs.size();

			// Query in chunks of 2000 IDs
			if (!unVerifiedAppRepoIDs.isEmpty()) {
				// Example: 4500 IDs are queried as the subLists [0,2000), [2000,4000) and
				// [4000,4500), with the last range capped at the list size; 1500 IDs give a single
				// [0,1500) chunk.
				for (int start = 0; start < unVerifiedSize; start += 2000) {
					int range = start + 2000;
					if (start + 2000 > unVerifiedSize || unVerifiedSize < 2000) {
						range = unVerifiedSize;
					}
					long count = getAppGroupDeployedRuleData(platformID, ruleType,
							unVerifiedAppRepoIDs.subList(start, range));
					unVerifiedCount = (int) (unVerifiedCount + count);
				}
				// A count short of the size rejects the rules, whether it comes from a missing ID
				// or from a logged query failure that returned 0 for a chunk.
				if (unVerifiedCount != unVerifiedSize) {
					return false;
				}
			}

			// Verified IDs are checked the same way, independently of the unverified total.
			List verifiedAppRepoIDs = ruleBean.getVerifiedAppRepoIDs();
			int verifiedSize = verifiedAppRepoIDs.size();

			if (!verifiedAppRepoIDs.isEmpty()) {
				for (int start = 0; start < verifiedSize; start += 2000) {
					int range = start + 2000;
					if (start + 2000 > verifiedSize || verifiedSize < 2000) {
						range = verifiedSize;
					}
					long count = getAppGroupDeployedRuleData(platformID, ruleType,
							verifiedAppRepoIDs.subList(start, range));
					verifiedCount = (int) (verifiedCount + count);
				}
				if (verifiedCount != verifiedSize) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Counts how many of the given app repo IDs are found for the rule type and platform, using
	 * the table and column names that AppCtrlRulesHandler returns for that rule type. Returns 0
	 * without a query for a null or -1 platform, and 0 when the count query throws, after logging
	 * the exception.
	 */
	public int getAppGroupDeployedRuleData(Integer platformID, Integer appRuleType, List appRules) {

		String sourceMethod = "getAppGroupDeployedRuleData";
		SelectQuery selectQuery;
		Criteria criteria;
		List<Hashtable<String, Object>> list = new ArrayList<>();
		Criteria crit;
		int recordCnt = 0;

		if (platformID == null || platformID == -1) {
			return recordCnt;
		}

		RelationalAPI relAPI = RelationalAPI.getInstance();
		DataSet ds = null;
		Connection connection = null;
		AppCtrlRulesHandler handler = AppCtrlRulesHandler.getInstance();
		criteria = null;
		Hashtable ruleDependencyTables = handler.getAppRulesDependencyTables(appRuleType);
		selectQuery = new SelectQueryImpl(Table.getTable((String) ruleDependencyTables.get("repoTableName")));
		// Rule type 9 gets neither the platform filter nor the join. Types 2 and 3 join the repo
		// table to the mapping table on the mapping column, and all other types filter PLATFORM_ID
		// on the repo table alone.
		if (appRuleType.intValue() != 9) {
			if (appRuleType.intValue() == 2 || appRuleType.intValue() == 3) {
				selectQuery.addJoin(new Join((String) ruleDependencyTables.get("repoTableName"),
						(String) ruleDependencyTables.get("repoMappingTableName"),
						new String[] { (String) ruleDependencyTables.get("repomappingColumnName") },
						new String[] { (String) ruleDependencyTables.get("repomappingColumnName") }, 2));
			}
			criteria = new Criteria(
					Column.getColumn((String) ruleDependencyTables.get("repoTableName"), "PLATFORM_ID"), platformID,
					0);
		}
		// The IDs are matched as an array against the mapping table's join column; the chunking in
		// isRuleOnPlatform keeps that array at 2000 entries or fewer.
		crit = new Criteria(
				Column.getColumn((String) ruleDependencyTables.get("repoMappingTableName"),
						(String) ruleDependencyTables.get("joinColumnName")),
				appRules.toArray(), 8);
		// Without a platform criterion (rule type 9) the ID criterion stands alone; otherwise the
		// two are joined with and.
		criteria = criteria == null ? crit : criteria.and(crit);
		selectQuery.setCriteria(criteria);

		try {
			// The count is taken over the mapping table's join column, and isRuleOnPlatform
			// compares that count with the chunk size.
			recordCnt = DBUtil.getRecordCount(selectQuery, (String) ruleDependencyTables.get("repoMappingTableName"),
					(String) ruleDependencyTables.get("joinColumnName"));
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE,
					"{0}:: {1} :: Exception occurred while getting rule specific Appgroup deployed data: ",
					new Object[] { sourceClass, sourceMethod },
					ex);
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e1) {
				appCtrlLogger.log(Level.WARNING,
						"class : AppGroupService , method : getAssociatedCustomGroupCountById", e1);
			}
		}

		return recordCnt;

	}

	/**
	 * True only when no ApplicationPolicyToGroupRel row references the group. A failed count is
	 * logged and gives false, so a database error blocks deletion rather than allowing it.
	 */
	public boolean isAppGroupDeleteAllowed(Long appGroupID) {
		try {
			Criteria criteria = new Criteria(
					Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), appGroupID,
					0);
			int recCount = DBUtil.getRecordCount("ApplicationPolicyToGroupRel", "POLICY_GROUP_MAP_ID", criteria);

			if (recCount == 0) {
				return true;
			}
		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, "Exception occurred while checking if an appgroup is unassociated: ", e);
		}
		return false;
	}
	
	/**
	 * Decides from the login's roles and from the group's creator and policy links whether the
	 * login may change the group. Returns true when allowed, and throws UAC_UNAUTHORIZED with a
	 * message key when the write or admin role is held but is not enough. Returns false when
	 * neither of those roles is found, when the query yields no data set, or when a non-API
	 * exception occurs.
	 */
	public boolean isAppgroupOperationsAllowed(Long appGroupID, Long userID, Long loginID) throws DCAPIException {

		Connection connection = null;
		DataSet dataSet = null;
		boolean isOperationsAllowed = false;
		String sourceMethod = "isAppgroupOperationsAllowed";
		try {
			boolean isAppctrlWriteRole = false;
			boolean isAppctrlAdminRole = false;
			boolean isAllComputerRole = false;
			int appgroupAssociatedPolicyCount = 0;
			boolean isCreatedUser = false;
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			// The login ID is fixed in the join criteria, so the rows only carry that login's
			// account and roles.
			Criteria joinCrit1 = ((new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), Column.getColumn("AaaAccount", "LOGIN_ID"), 0))
					.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, 0)));
			selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", joinCrit1, 2));
			selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 2));

			// Roles are limited in the join to the three names that the checks below read.
			Criteria joinCrit2 = ((new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), Column.getColumn("AaaRole", "ROLE_ID"), 0))
					.and(new Criteria(Column.getColumn("AaaRole", "NAME"), new String[] {"AppCtrl_Write","AppCtrl_Admin","All_Managed_Computer"},8)));
			selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", joinCrit2, 2));

			// The group is matched only where its CREATED_BY equals this login's USER_ID, and its
			// policy links are joined after it so they can be counted.
			Criteria joinCrit3 = ((new Criteria(Column.getColumn("AaaLogin", "USER_ID"), Column.getColumn("ApplicationGroupDetails", "CREATED_BY"), 0))
					.and(new Criteria(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"), appGroupID, 0)));
			selectQuery.addJoin(new Join("AaaLogin", "ApplicationGroupDetails", joinCrit3, 1));
			selectQuery.addJoin(new Join("ApplicationGroupDetails", "ApplicationPolicyToGroupRel", new String[] { "APP_GROUP_ID" },
					new String[] { "APP_GROUP_ID" }, 1));

			selectQuery.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "APP_GROUP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ApplicationGroupDetails", "CREATED_BY"));
			// Grouping by all four selected columns lets the count total the policy links for each
			// role row.
			GroupByClause groupByClause = new GroupByClause(selectQuery.getSelectColumns());
			selectQuery.setGroupByClause(groupByClause);
			Column countCol = Column.getColumn("ApplicationPolicyToGroupRel", "POLICY_GROUP_MAP_ID").count();
			countCol.setColumnAlias("AssociatedPolicyCount");
			selectQuery.addSelectColumn(countCol);

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			if (dataSet != null) {
				// Each flag can only turn on, never off, so a role or creator match on any row
				// holds for the whole result; the policy count keeps the first non-zero value it
				// sees.
				while (dataSet.next()) {
					if (!isAppctrlWriteRole) {
						isAppctrlWriteRole = dataSet.getValue("NAME") == null ? false : dataSet.getValue("NAME").equals("AppCtrl_Write");
					}
					if (!isAppctrlAdminRole) {
						isAppctrlAdminRole = dataSet.getValue("NAME") == null ? false : dataSet.getValue("NAME").equals("AppCtrl_Admin");
					}
					if (!isAllComputerRole) {
						isAllComputerRole = dataSet.getValue("NAME") == null ? false : dataSet.getValue("NAME").equals("All_Managed_Computer");
					}
					if (!isCreatedUser) {
						// CREATED_BY is parsed from its string form and compared with userID by
						// value.
						isCreatedUser = dataSet.getValue("CREATED_BY") == null ? false : Long.parseLong(dataSet.getValue("CREATED_BY").toString()) == userID;
					}
					if (appgroupAssociatedPolicyCount == 0) {
						appgroupAssociatedPolicyCount = (dataSet.getValue("AssociatedPolicyCount") != null
								&& ((Integer) dataSet.getValue("AssociatedPolicyCount")).intValue() != 0)
										? ((Integer) dataSet.getValue("AssociatedPolicyCount")).intValue() : 0;
					}

				}
				// Admin takes precedence over write: an admin who holds All_Managed_Computer or
				// created the group is allowed whatever the policy links. Write-role users have
				// the same two routes but are refused while the group has any policy link.
				if (isAppctrlAdminRole) {
					if (isAllComputerRole) {
						isOperationsAllowed = true;
					} else if (isCreatedUser) {
						isOperationsAllowed = true;
					} else {
						throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED,
								"acp.appgroup.modify.block_low_priv_access");
					}
				} else if (isAppctrlWriteRole) {
					if (isAllComputerRole) {
						if (appgroupAssociatedPolicyCount != 0) {
							throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED,
									"acp.appgroup.modify.block_assoc_appgroup_access");
						} else {
							isOperationsAllowed = true;
						}
					} else if (isCreatedUser) {
						if (appgroupAssociatedPolicyCount != 0) {
							throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED,
									"acp.appgroup.modify.block_assoc_appgroup_access");
						} else {
							isOperationsAllowed = true;
						}
					} else {
						throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED,
								"acp.appgroup.modify.block_low_priv_access");
					}
				}
			}
		} catch (DCAPIException dcex) {
			// API exceptions are rethrown unchanged, so the generic catch below only swallows
			// other failures, which leave the result false.
			throw dcex;
		} catch (Exception e) {
			appCtrlLogger.log(Level.SEVERE, "Exception occurred while checking whether appgroup operations are allowed for a particular user: ", e);
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				appCtrlLogger.log(Level.SEVERE, "Exception while closing connection", e);

			}
		}
		return isOperationsAllowed;
	}
	
	

	/**
	 * True when a policy linked to the app group reaches custom group cgID through the filter,
	 * collection and config-data tables. Errors are logged and give false, which the primary-group
	 * validator turns into FORBIDDEN.
	 */
	public boolean isAppgroupAssociatedToCG(Long cgID, Long appGroupID) {

		boolean isAssociated = false;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FilterToCustomGroupRel"));
			// cgID is applied in the first join's criteria rather than in the WHERE clause, so
			// only that custom group's filters start the chain.
			Criteria joinCrit1 = new Criteria(Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"),
					Column.getColumn("FilterToCollection", "FILTER_ID"), 0)
					.and(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgID,
							0);
			Join customGroupJoin = new Join("FilterToCustomGroupRel", "FilterToCollection", joinCrit1,
					2);

			// Query to join filter to cfg data selection
			Join filterToCfgDataJoin = new Join("FilterToCollection", "CfgDataToCollection",
					new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2);

			// Query to join cfg data selection to cfg data
			Join cfgDataSelectionToCfgDataJoin = new Join("CfgDataToCollection", "CFGDataToPolicy",
					new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2);

			// Query to join cfg data to app policy
			Join cfgDataToAppPolicyJoin = new Join("CFGDataToPolicy", "ApplicationPolicyToGroupRel",
					new String[] { "POLICY_ID" }, new String[] { "APP_POLICY_ID" }, 2);

			// Joins are added in chain order, each linking to a table already in the query.
			query.addJoin(customGroupJoin);
			query.addJoin(filterToCfgDataJoin);
			query.addJoin(cfgDataSelectionToCfgDataJoin);
			query.addJoin(cfgDataToAppPolicyJoin);

			query.setCriteria(
					new Criteria(Column.getColumn("ApplicationPolicyToGroupRel", "APP_GROUP_ID"), appGroupID,
							0));
			query.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID").count());
			// A result above zero means at least one policy path links the app group to the custom
			// group.
			int cgCount = DBUtil.getRecordCount(query);
			if (cgCount > 0) {
				isAssociated = true;
			}
		} catch (Exception ex) {
			appCtrlLogger.log(Level.SEVERE,
					"Exception occurred while checking if an appgroup is associated to a CG: ", ex);
		}
		return isAssociated;
	}
}
