/*
 * Integer event codes for application-control actions, grouped by range. The 30000s cover policy
 * create, update and delete, and 30100 to 30103 cover deployment and scan. 30200 to 30205 cover
 * temporary access, 30206 to 30211 cover app groups and 30212 to 30213 cover request decisions. In
 * most groups an even code is a success and the next odd code its failure.
 */
package com.me.smp.applicationcontrol.core.constants;

public class ACPEventConstants {

	public static final int POLICY_CREATION_SUCCESS = 30000;
	public static final int POLICY_CREATION_FAILED = 30001;
	public static final int POLICY_UPDATION_SUCCESS = 30002;
	public static final int POLICY_UPDATION_FAILED = 30003;
	public static final int POLICY_DELETE_SUCCESS = 30004;
	public static final int POLICY_DELETE_FAILED = 30005;
	
	public static final int POLICY_DEPLOY_SUCCESS = 30100;
	public static final int POLICY_DEPLOY_FAIL = 30101;
	public static final int APPCTRL_SCAN_SUCCESS = 30102;
	public static final int APPCTRL_SCAN_FAILED = 30103;
	
	public static final int TEMPORARY_ACCESS_CREATION_SUCCESS=30200;
	public static final int TEMPORARY_ACCESS_CREATION_FAILED=30201;
	public static final int TEMPORARY_ACCESS_UPDATION_SUCCESS=30202;
	public static final int TEMPORARY_ACCESS_UPDATION_FAILED=30203;
	public static final int TEMPORARY_ACCESS_DELETE_SUCCESS=30204;
	public static final int TEMPORARY_ACCESS_DELETE_FAILED=30205;
	
	public static final int APP_GROUP_CREATION_SUCCESS=30206;
	public static final int APP_GROUP_CREATION_FAILED=30207;
	public static final int APP_GROUP_UPDATION_SUCCESS=30208;
	public static final int APP_GROUP_UPDATION_FAILED=30209;
	public static final int APP_GROUP_DELETION_SUCCESS=30210;
	public static final int APP_GROUP_DELETION_FAILED=30211;
	
	/**
	 * Both request codes are successes (declined, then accepted), so the even-success, odd-failure
	 * pattern does not hold here.
	 */
	public static final int REQUEST_APP_DECLINED_SUCCESS=30212;
	public static final int REQUEST_APP_ACCEPT_SUCCESS=30213;
}
