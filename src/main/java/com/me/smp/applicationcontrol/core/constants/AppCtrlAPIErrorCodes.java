/*
 * Boxed Long error codes for API responses: two in the 10000 range for unavailable ids, and 409
 * for custom rule data that is already present.
 */
package com.me.smp.applicationcontrol.core.constants;

public class AppCtrlAPIErrorCodes {

	public static final Long RULE_ID_NOT_AVAILABLE = 10000l;
	public static final Long GROUP_ID_NOT_AVAILABLE = 10001l;
	
	public static final Long CUSTOM_RULE_DATA_ALREADY_PRESENT = 409l;

}
