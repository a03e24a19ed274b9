/*
 * String keys for one-line log entries, plus the module name they are logged under. Each key's
 * value is the same text as its constant name, so the name written in a log can be searched for
 * directly. Keys come in success and failure pairs for policy, temporary access and app group
 * creation, modification and deletion. Default app group movement, modification and deletion have
 * their own keys.
 */
package com.me.smp.applicationcontrol.core.constants;

public class ACPOneLineLogConstants {

	/**
	 * Module label shared by all keys in this class.
	 */
	public static final String MODULE = "ApplicationControl";
	public static final String POLICY_CREATION_SUCCESS = "POLICY_CREATION_SUCCESS";
	public static final String POLICY_CREATION_FAILED = "POLICY_CREATION_FAILED";
	/**
	 * These keys say MODIFICATION where ACPEventConstants says UPDATION, so names do not match
	 * one-to-one across the two classes.
	 */
	public static final String POLICY_MODIFICATION_SUCCESS = "POLICY_MODIFICATION_SUCCESS";
	public static final String POLICY_MODIFICATION_FAILED = "POLICY_MODIFICATION_FAILED";
	public static final String POLICY_DELETE_SUCCESS = "POLICY_DELETE_SUCCESS";
	public static final String POLICY_DELETE_FAILED = "POLICY_DELETE_FAILED";

	// TemporaryAccess
	public static final String TEMPORARY_ACCESS_CREATION_SUCCESS = "TEMPORARY_ACCESS_CREATION_SUCCESS";
	public static final String TEMPORARY_ACCESS_CREATION_FAILED = "TEMPORARY_ACCESS_CREATION_FAILED";
	public static final String TEMPORARY_ACCESS_MODIFICATION_SUCCESS = "TEMPORARY_ACCESS_MODIFICATION_SUCCESS";
	public static final String TEMPORARY_ACCESS_MODIFICATION_FAILED = "TEMPORARY_ACCESS_MODIFICATION_FAILED";
	public static final String TEMPORARY_ACCESS_DELETE_SUCCESS = "TEMPORARY_ACCESS_DELETE_SUCCESS";
	public static final String TEMPORARY_ACCESS_DELETE_FAILED = "TEMPORARY_ACCESS_DELETE_FAILED";

	public static final String APP_GROUP_CREATION_SUCCESS = "APP_GROUP_CREATION_SUCCESS";
	public static final String APP_GROUP_CREATION_FAILED = "APP_GROUP_CREATION_FAILED";
	public static final String APP_GROUP_MODIFICATION_SUCCESS = "APP_GROUP_MODIFICATION_SUCCESS";
	public static final String APP_GROUP_MODIFICATION_FAILED = "APP_GROUP_MODIFICATION_FAILED";
	public static final String APP_GROUP_DELETION_SUCCESS = "APP_GROUP_DELETION_SUCCESS";
	public static final String APP_GROUP_DELETION_FAILED = "APP_GROUP_DELETION_FAILED";

	/**
	 * Default app group keys form pairs except deletion, which has only a success key.
	 */
	public static final String DEFAULT_APP_GROUP_MOVEMENT_SUCCESS = "DEFAULT_APP_GROUP_MOVEMENT_SUCCESS";
	public static final String DEFAULT_APP_GROUP_MOVEMENT_FAILED = "DEFAULT_APP_GROUP_MOVEMENT_FAILED";
	public static final String DEFAULT_APP_GROUP_MODIFICATION_SUCCESS = "DEFAULT_APP_GROUP_MODIFICATION_SUCCESS";
	public static final String DEFAULT_APP_GROUP_MODIFICATION_FAILED = "DEFAULT_APP_GROUP_MODIFICATION_FAILED";
	public static final String DEFAULT_APP_GROUP_DELETION_SUCCESS = "DEFAULT_APP_GROUP_DELETION_SUCCESS";

}
