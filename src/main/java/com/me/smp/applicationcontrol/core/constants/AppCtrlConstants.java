package com.me.smp.applicationcontrol.core.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Platform ids are 1 for Windows and 2 for Mac. App group types are 0 allowlist, 1 blocklist,
 * 2 and 4 privilege for specific apps, 3 and 5 privilege for all allowlisted apps (4 and 5 also
 * auto-elevate), and 6 child process. Rule types are 1 vendor, 2 product, 3 executable, 4 file
 * hash, 5 folder path and 9 store app; 12, 13 and 19 are the vendor or publisher forms of 2, 3
 * and 9.
 */
public class AppCtrlConstants {

	//Platforms
	public static final Integer[] APPCTRL_SUPPORTED_PLATFORMS = new Integer[]{1, 2};
	public static final Integer[] APPCTRL_SUPPORTED_PLATFORM = new Integer[]{1, 2};

	//Vendor verification, the value of IS_VERIFIED and VERIFICATION_STATUS
	public static final Integer CERTIFIED_VENDOR = 1;
	public static final Integer UNCERTIFIED_VENDOR = 0;

	//Product filters of the product repository
	public static final Integer VERIFIED_PRODUCTS = 1;
	public static final Integer UNVERIFIED_PRODUCTS = 0;
	public static final Integer ALL_PRODUCTS = -1;

	//IS_ELEVATED of ACPHashExeProductVendorRel
	public static final Integer SELF_ELEVATED = 1;

	//EVENT_TYPE_ID of ACPEventReport
	public static final Integer APPLICATION_BLACKLIST_BLOCKED = 1;
	public static final Integer APPLICATION_PRIVILEGE_ESCALATED = 2;

	/**
	 * Keys of the placeholder ("unknown-acp") repository ids in the AppCtrlParams cache, indexed
	 * by platform id: 1 the plain keys, 2 the MAC_ keys. Index 0 holds the plain key.
	 */
	public static final String[] UNKNOWN_VENDOR_ID = new String[]{"VENDOR_ID", "VENDOR_ID", "MAC_VENDOR_ID"};
	public static final String[] UNKNOWN_PRODUCT_ID = new String[]{"PRODUCT_ID", "PRODUCT_ID", "MAC_PRODUCT_ID"};
	public static final String[] UNKNOWN_PRODUCT_VENDOR_ID = new String[]{"PRODUCT_VENDOR_ID", "PRODUCT_VENDOR_ID", "MAC_PRODUCT_VENDOR_ID"};
	public static final String[] UNKNOWN_EXECUTABLE_ID = new String[]{"EXECUTABLE_ID", "EXECUTABLE_ID", "MAC_EXECUTABLE_ID"};
	public static final String[] UNKNOWN_EXE_PRODUCT_VENDOR_ID = new String[]{"EXE_PRODUCT_VENDOR_ID", "EXE_PRODUCT_VENDOR_ID", "MAC_EXE_PRODUCT_VENDOR_ID"};
	public static final String[] UNKNOWN_FILE_HASH_ID = new String[]{"FILE_HASH_ID", "FILE_HASH_ID", "MAC_FILE_HASH_ID"};

	//PARAM_NAME of the AppCtrlParams rows that mark the placeholder rows as written
	public static final String IS_UNKNOWN_POPULATED = "IS_UNKNOWN_POPULATED";
	public static final String IS_UNKNOWN_MAC_POPULATED = "IS_UNKNOWN_MAC_POPULATED";

	//App group types
	public static final Integer[] APPGROUP_TYPES = new Integer[]{0, 1, 2, 3, 4, 5, 6};
	public static final Integer[] PRIMARY_APPGROUPS = new Integer[]{0, 1};
	public static final Integer[] DEFAULT_APPGROUP_TYPES = new Integer[]{0, 1};
	public static final Integer[] PRIVILEGE_TYPES = new Integer[]{2, 3, 4, 5};
	public static final Integer[] PRIVILEGE_SPECIFIC_APPGROUP_TYPES = new Integer[]{2, 4};
	public static final Integer[] PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_TYPES = new Integer[]{3, 5};
	//Group types whose files the customer's global settings list
	public static final List<Integer> ADVANCE_APPGROUP = Collections.unmodifiableList(Arrays.asList(6));

	//App group categories: 0 primary, privilege and child process groups, 2 the default group of a custom group
	public static final Integer[] APPGROUP_CATEGORIES = new Integer[]{0, 2};

	//GROUP_TYPE of GreyListActionDrivenDetailRepo for the default groups, apart from 0 and 1
	public static final Integer DEFAULT_WHITELIST_GROUP = 2;
	public static final Integer DEFAULT_BLACKLIST_GROUP = 3;
	public static final Integer DEFAULT_MAC_WHITELIST_GROUP = 4;
	public static final Integer DEFAULT_MAC_BLACKLIST_GROUP = 5;

	//Rule types allowed per kind of app group
	public static final Integer[] DEFAULT_APPGROUP_RULE_TYPES = new Integer[]{2, 3, 4, 9};
	public static final Integer[] PRIVILEGE_APPGROUP_RULE_TYPES = new Integer[]{1, 2, 3, 4, 5, 12, 13};
	public static final Integer[] PRIVILEGE_ALL_WHITE_LISTED_APPGROUP_RULE_TYPES = new Integer[]{1, 2, 3, 4, 5};
	public static final Integer[] CHILD_PROCESS_APPRGOUP_RULE_TYPES = new Integer[]{2, 3};
	public static final Integer[] ACP_ADV_RULE_TYPES = new Integer[]{12, 13, 19};
	//Rule types handled by ExecutableApplication
	public static final Integer[] ACP_REQ_EXE_RULE_TYPES = new Integer[]{2, 3, 4};
	//Rule types whose rule table has a VERIFICATION_STATUS column
	public static final Integer[] VERIFICATION_STATUS_APPLICABLE_RULE_TYPES = new Integer[]{1, 2, 3};

	/**
	 * Array types of the posted rule data: 1 verified, 2 unverified, 3 folder paths, and 4, 5, 6
	 * the same three with child elevation restricted.
	 */
	public static final Integer[] VERIFIED_APP_ARRAY_TYPES = new Integer[]{1, 4};
	public static final Integer[] CHILD_RESTRICTED_APP_ARRAY_TYPES = new Integer[]{4, 5, 6};

	//Policy flexibility (FLEXIBILITY of ApplicationPolicyDetails)
	public static final Integer LOW_FLEXIBILITY = 1;
	public static final Integer MEDIUM_FLEXIBILITY = 2;
	public static final Integer HIGH_FLEXIBILITY = 3;

	//MESSAGE_TYPE of AppPolicyMessageSettings
	public static final int DENIED_MSG_TYPE = 1;
	public static final int APPROVE_MSG_TYPE = 2;

	//Temporary access expiry filters (tempAccessExpiryFilter)
	public static final Integer TA_ACTIVE = 1;
	public static final Integer TA_EXPIRED = 2;
	public static final Integer TA_EXPIRING_TODAY = 3;

	//App group listener operations
	public static final int APP_GROUP_ADDED = 1;
	public static final int APP_GROUP_MODIFIED = 2;
	public static final int APP_GROUP_DELETED = 3;

	//App policy listener operations
	public static final int APP_POLICY_ASSOCIATE = 1;
	public static final int APP_POLICY_MODIFY = 2;
	public static final int APP_POLICY_DEASSOCIATE = 3;

	//Add-on status
	public static final int ENABLE = 1;
	public static final int DISABLE = 0;

	//Daily schedules switched with the add-on
	public static final String[] SCHEDULE_TASKS = new String[]{"EventFeedCleanupTask"};

	//Default cleanup days, used when AppCtrlParams holds no value
	public static final int DEFAULT_EVENTLOG_DAYS = 90;
	public static final int DEFAULT_EXELOG_DAYS = 90;
	public static final int DEFAULT_HASHLOG_DAYS = 90;
}
