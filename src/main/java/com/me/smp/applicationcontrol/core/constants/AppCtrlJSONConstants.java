package com.me.smp.applicationcontrol.core.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppCtrlJSONConstants {

	/**
	 * Key of each advanced app group type in the acpGlobalSettingsData JSON, by GROUP_TYPE. It
	 * holds an entry for every type in AppCtrlConstants.ADVANCE_APPGROUP.
	 */
	public static final Map<Integer, String> GLOBAL_SETTINGS_KEY;

	static {
		Map<Integer, String> keys = new HashMap<>();
		keys.put(6, "childProcessAppGroup");
		GLOBAL_SETTINGS_KEY = Collections.unmodifiableMap(keys);
	}
}
