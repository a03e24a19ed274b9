/*
 * Integer codes for listener events on app groups and policies (120 to 125), computers, domains
 * and custom groups (1 to 3). Every value in the class is distinct.
 */
package com.me.smp.applicationcontrol.core.constants;

public class ACPListenerConstants {

	public static final int APP_GROUP_CREATED = 120;
	public static final int APP_GROUP_MODIFIED = 121;
	public static final int APP_GROUP_DELETED = 122;

	public static final int POLICY_CREATED = 123;
	public static final int POLICY_MODIFIED = 124;
	public static final int POLICY_DELETED = 125;

	public static final int COMPUTERS_ADDED = 100;
	public static final int COMPUTERS_DELETED = 101;
	public static final int COMPUTERS_AGENT_STATUS_CHANGED = 104;
	public static final int FIRST_COMPUTER_ADDED = 105;
	public static final int ALL_COMPUTERS_DELETED = 106;
	public static final int COMPUTER_DUPLICATED = 108;
	public static final int COMPUTET_AGENT_MOVED = 109;
	public static final int COMPUTER_MANAGED = 110;
	public static final int COMPUTER_NOT_MANAGED = 111;
	public static final int COMPUTER_RENAMED = 113;

	/**
	 * Domain codes share the 100 to 115 range with the computer codes above, so a new code in that
	 * range must be checked against both groups.
	 */
	public static final int DOMAINS_ADDED = 102;
	public static final int DOMAINS_DELETED = 103;
	public static final int DOMAINS_UPDATED = 107;
	public static final int DOMAINS_MANAGED = 112;
	public static final int DOMAINS_NOT_MANAGED = 115;

	public static final int CUSTOM_GROUP_ADDED = 1;
	public static final int CUSTOM_GROUP_MODIFIED = 2;
	public static final int CUSTOM_GROUP_DELETED = 3;

}
