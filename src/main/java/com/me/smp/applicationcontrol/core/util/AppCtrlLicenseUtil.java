package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The module's licence check. The module counts as enabled only when the host's licence covers
 * the ApplicationControl add-on and the add-on is switched on; the licence is asked first, and
 * without it nothing else is read. The module's roles (the ones its REST controllers require) are
 * mapped to the admin user only for an enabled module.
 */
public class AppCtrlLicenseUtil {

	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = AppCtrlLicenseUtil.class.getName();

	private static final String ADDON_NAME = "ApplicationControl";
	private static final String ADMIN_USER = "admin";
	private static final List<String> APPCTRL_ROLES = Arrays.asList("AppCtrl_Admin", "AppCtrl_Write", "AppCtrl_Read");

	private AppCtrlLicenseUtil() {
	}

	private static class SingletonClass {
		private static final AppCtrlLicenseUtil INSTANCE = new AppCtrlLicenseUtil();
	}

	public static AppCtrlLicenseUtil getInstance() {
		return SingletonClass.INSTANCE;
	}

	private boolean isAppCtrlLicensed() {
		return SecurityAddOnFlags.getInstance().isAddonLicensed(ADDON_NAME);
	}

	/**
	 * True only when the add-on is licensed and enabled.
	 */
	public Boolean isAppCtrlModuleEnabled() {
		return isAppCtrlLicensed() && CustomerInfoUtil.isACPAddonEnabled();
	}

	/**
	 * Writes APPCTRL_STATUS of every customer's CustomerInfo row: 1 when the add-on is licensed and
	 * enabled for that customer (customer parameter ACP_ADDON_ENABLED), 0 when the licence is
	 * missing or expired or the add-on is off. Failures are logged, not thrown.
	 */
	public void setAppCtrlStatusInCustomerInfo() {
		String sourceMethod = "setAppCtrlStatusInCustomerInfo";
		try {
			Long[] customerIDs = CustomerInfoUtil.getInstance().getCustomers();
			if (customerIDs == null || customerIDs.length == 0) {
				return;
			}
			boolean isLicensed = isAppCtrlLicensed();
			DataObject customerDO = SyMUtil.getPersistence().get("CustomerInfo", new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerIDs, 8));
			Iterator customerRows = customerDO.getRows("CustomerInfo");
			while (customerRows.hasNext()) {
				Row customerRow = (Row) customerRows.next();
				Long customerID = Long.valueOf(customerRow.get("CUSTOMER_ID").toString());
				int status = 0;
				if (isLicensed && Boolean.parseBoolean(CustomerParamsHandler.getInstance().getParameterValue("ACP_ADDON_ENABLED", customerID))) {
					status = 1;
				}
				customerRow.set("APPCTRL_STATUS", status);
				customerDO.updateRow(customerRow);
				appCtrlLogger.log(Level.INFO, "{0}:{1}::Application control status for customer {2}: {3}", new Object[]{sourceClass, sourceMethod, customerID, status});
			}
			SyMUtil.getPersistence().update(customerDO);
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while updating the application control status in customer info", new Object[]{sourceClass, sourceMethod}, ex);
		}
	}

	/**
	 * Records the agent settings mode the host asks for (AppCtrl parameter AgentSettingsMode). An
	 * unlicensed or disabled module refuses it.
	 */
	public void modifyAgentSettings(String mode) {
		String sourceMethod = "modifyAgentSettings";
		if (!isAppCtrlModuleEnabled()) {
			appCtrlLogger.log(Level.WARNING, "{0}:{1}::Application control is not licensed or not enabled; agent settings mode {2} refused", new Object[]{sourceClass, sourceMethod, mode});
			return;
		}
		AppCtrlParamUtil.updateAppCtrlParameter("AgentSettingsMode", mode);
		appCtrlLogger.log(Level.INFO, "{0}:{1}::Agent settings mode set to {2}", new Object[]{sourceClass, sourceMethod, mode});
	}

	/**
	 * Gives the admin user's account each module role it lacks, adding a role row the first time
	 * a role name is used. Only an enabled module maps its roles. Failures are logged, not thrown.
	 */
	public void mapAppCtrlRolesToAdmin() {
		String sourceMethod = "mapAppCtrlRolesToAdmin";
		if (!isAppCtrlModuleEnabled()) {
			appCtrlLogger.log(Level.WARNING, "{0}:{1}::Application control is not licensed or not enabled; roles not mapped", new Object[]{sourceClass, sourceMethod});
			return;
		}
		try {
			Long accountID = getAdminAccountID();
			if (accountID == null) {
				appCtrlLogger.log(Level.WARNING, "{0}:{1}::No account for the admin user", new Object[]{sourceClass, sourceMethod});
				return;
			}
			DataObject roleDO = SyMUtil.getPersistence().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), APPCTRL_ROLES.toArray(), 8));
			DataObject authorizedRoleDO = SyMUtil.getPersistence().get("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, 0));
			DataObject addDO = SyMUtil.getPersistence().constructDataObject();
			for (String roleName : APPCTRL_ROLES) {
				Row roleRow = roleDO.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 0));
				if (roleRow == null) {
					roleRow = new Row("AaaRole");
					roleRow.set("NAME", roleName);
					addDO.addRow(roleRow);
				} else if (authorizedRoleDO.getRow("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleRow.get("ROLE_ID"), 0)) != null) {
					continue;
				}
				Row authorizedRoleRow = new Row("AaaAuthorizedRole");
				authorizedRoleRow.set("ACCOUNT_ID", accountID);
				authorizedRoleRow.set("ROLE_ID", roleRow.get("ROLE_ID"));
				addDO.addRow(authorizedRoleRow);
			}
			if (!addDO.isEmpty()) {
				SyMUtil.getPersistence().add(addDO);
			}
			appCtrlLogger.log(Level.INFO, "{0}:{1}::Application control roles mapped to the admin user", new Object[]{sourceClass, sourceMethod});
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while mapping application control roles to admin", new Object[]{sourceClass, sourceMethod}, ex);
		}
	}

	/**
	 * Takes the module roles away from the admin user's account. Failures are logged, not thrown.
	 */
	public void removeAppCtrlRolesFromAdmin() {
		String sourceMethod = "removeAppCtrlRolesFromAdmin";
		try {
			Long accountID = getAdminAccountID();
			if (accountID == null) {
				return;
			}
			DataObject roleDO = SyMUtil.getPersistence().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), APPCTRL_ROLES.toArray(), 8));
			List<Object> roleIDs = new ArrayList<>();
			Iterator roleRows = roleDO.getRows("AaaRole");
			while (roleRows.hasNext()) {
				roleIDs.add(((Row) roleRows.next()).get("ROLE_ID"));
			}
			if (roleIDs.isEmpty()) {
				return;
			}
			DeleteQuery deleteQuery = new DeleteQueryImpl("AaaAuthorizedRole");
			Criteria criteria = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleIDs.toArray(), 8));
			deleteQuery.setCriteria(criteria);
			SyMUtil.getPersistence().delete(deleteQuery);
			appCtrlLogger.log(Level.INFO, "{0}:{1}::Application control roles removed from the admin user", new Object[]{sourceClass, sourceMethod});
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while removing application control roles from admin", new Object[]{sourceClass, sourceMethod}, ex);
		}
	}

	/**
	 * The role names the module's REST controllers require.
	 */
	public List<String> getAppCtrlRoles() {
		return new ArrayList<>(APPCTRL_ROLES);
	}

	/**
	 * The AaaAccount of the admin user's login, or null when there is none.
	 */
	private Long getAdminAccountID() throws Exception {
		Long adminUserID = DMUserHandler.getUserID(ADMIN_USER);
		if (adminUserID == null) {
			return null;
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
		selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
		selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), adminUserID, 0));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
		DataObject accountDO = SyMUtil.getPersistence().get(selectQuery);
		if (accountDO == null || accountDO.isEmpty()) {
			return null;
		}
		Object accountID = accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
		return accountID != null ? Long.valueOf(accountID.toString()) : null;
	}
}
