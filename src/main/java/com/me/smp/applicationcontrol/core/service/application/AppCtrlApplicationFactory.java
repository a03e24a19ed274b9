/*
 * Creates the application-control handlers: each getter returns a new executable or store-app
 * implementation and also stores it in a static field, overwriting the previous one.
 * getAllImplementation returns one of each, and getObjByRuleType picks one by rule type.
 */
package com.me.smp.applicationcontrol.core.service.application;

import java.util.ArrayList;
import java.util.List;

public final class AppCtrlApplicationFactory {
	private static AppCtrlAppsInterface appCtrlAppsInterface=null;
	
	public static AppCtrlAppsInterface getExecutableAppObj() {
		AppCtrlAppsInterface appObj = new ExecutableApplication();
		appCtrlAppsInterface = appObj;
		return appObj;
	}
	
	public static AppCtrlAppsInterface getStoreAppObj() {
		AppCtrlAppsInterface appObj = new StoreAppApplication();
		appCtrlAppsInterface = appObj;
		return appObj;
	}
	
	public static List<AppCtrlAppsInterface> getAllImplementation() {
		List<AppCtrlAppsInterface> AppCtrlAppsList = new ArrayList<>();
		AppCtrlAppsList.add(getExecutableAppObj());
		AppCtrlAppsList.add(getStoreAppObj());
		return AppCtrlAppsList;
	}
	
	public static AppCtrlAppsInterface getObjByRuleType(Integer appRuleType) {
		// Rule types 2, 3 and 4 get the executable handler and 9 the store-app handler. Any other
		// value returns null, and a null argument throws NullPointerException when it is unboxed.
		if (appRuleType.intValue() == 2 || appRuleType.intValue() == 4 || appRuleType.intValue() == 3) {
			return getExecutableAppObj();
		}
		else if (appRuleType.intValue() == 9) {
			return getStoreAppObj();
		}
		return null;
	}

}
