/*
 * Holds public string constants and two string arrays, all static and final, and no methods, so
 * the class has no behaviour and its only effect comes from the literal values. The arrays list
 * report names: ACP_METRACK_REPORTS holds eight and ACP_METRACK_SCHEDULE_REPORTS holds six. Five
 * names appear in both arrays. The constant name and its string often differ, so search for the
 * literal when tracing a value.
 */
package com.me.smp.applicationcontrol.metracker;

/**
 * Every member is a compile-time constant or a final array reference, and the class declares no
 * constructor.
 */
public class MEAppCtrlTrackerConstant {
    public static final String CUSTOM_RULE = "CustomRule";
    public static final String RULE_DETAILS = "RuleDetails";
    public static final String APP_GROUP_COUNT = "AppGroupCount";
    public static final String BLACK_LIST_APP_GROUP = "BlackListAppGroup";
    public static final String WHITE_LIST_APP_GROUP = "WhiteListAppGroup";
    public static final String DEFAULT_WHITE_LIST_APP_GROUP = "DefaultWhiteListAppGroup";
    public static final String DEFAULT_BLACK_LIST_APP_GROUP = "DefaultBlackListAppGroup";
    public static final String CHILD_PROCESS_APP_GROUP = "ChildProcessAppGroup";
    public static final String APP_GROUP_DETAILS = "AppGroupDetails";
    /**
     * The name says policy but the stored text is "AppGroup", so code comparing against this
     * constant matches that literal.
     */
    public static final String APPCTRL_POLICY = "AppGroup";
    public static final String LOW_FLEXIBILITY = "LowFlexibility";
    public static final String MEDIUM_FLEXIBILITY = "MediumFlexibility";
    public static final String HIGH_FLEXIBILITY = "HighFlexibility";
    public static final String FLEXIBILITY = "Flexibility";
    public static final String DEPLOYMENT_SUMMARY = "DeploymentSummary";
    public static final String NW_PRODUCT_COUNT_DETAILS = "NWProductCountDetail";
    public static final String GREY_LIST_ACTION_DRIVEN = "GreyListActionDriven";
    public static final String PRIVILEGE_PRODUCT_DETAILS = "PrivilegeProductDetails";
    public static final String ELEVATED_APPLICATION_DETAILS = "ElevatedApplicationDetails";
    /**
     * The value "ACGPolicyDeploymentStatus" is an abbreviation and does not spell out the
     * constant's name.
     */
    public static final String ALL_COMPUTER_GROUP_POLICY_DEPLOYED = "ACGPolicyDeploymentStatus";
    public static final String TEMP_ACCESS_DETAILS = "TempAccessDetails";
    public static final String REMOVE_ADMIN_DETAILS = "RemoveAdminDetails";
    public static final String REPORT_USAGE_DETAILS = "ReportUsageDetails";
    public static final String SCHEDULE_REPORT_USAGE_DETAILS = "ScheduleReportUsageDetails";
    /**
     * Unlike most of its neighbours, this value is upper case with underscores, so a lookup using
     * a mixed-case spelling would not match it.
     */
    public static final String TOTAL_RESOURCE_COUNT = "TOTAL_RESOURCE_COUNT";
    /**
     * The order of these eight names is fixed by the initializer. Adding or removing a name
     * changes the array length that any loop over it sees.
     */
    public static final String[] ACP_METRACK_REPORTS = {"DiscoveredStoreApp", "ExecutableWithoutValidCertificateReport", "UnassociatedProduct", "UnassociatedExecutable", "BlockListApplications", "NetworkProductRepository", "ChildProcessRepository", "UnassociatedStoreApp"};
    /**
     * This six-name array shares five entries with ACP_METRACK_REPORTS. It adds AppCtrlScanSystems
     * and leaves out DiscoveredStoreApp, NetworkProductRepository and ChildProcessRepository, so
     * edit each list on its own.
     */
    public static final String[] ACP_METRACK_SCHEDULE_REPORTS = {"AppCtrlScanSystems", "ExecutableWithoutValidCertificateReport", "UnassociatedProduct", "UnassociatedExecutable", "UnassociatedStoreApp", "BlockListApplications"};
    public static final String REPO_COUNT = "RepoCount";

    // FOR REPORTS METRACK
    public static final String EXECUTABLE_REPO_COUNT = "ExecutableRepoCount";
    public static final String RESOURCE_EXECUTABLE_REPO_COUNT = "ResourceExecutableRepoCount";
    public static final String RESOURCE_STOREAPP_REPO_COUNT = "ResourceStoreappRepoCount";
    public static final String APPCTRL_EVENT_REPORT_REPO_COUNT = "AppCtrlEventRepoCount";
    public static final String RESOURCE_POLICY_REPO_COUNT = "ResourcePolicyRepoCount";
    public static final String ORPHAN_EXECUTABLE_COUNT = "OrphanExecutableCount";
    public static final String VENDOR_REPO_COUNT = "VendorRepoCount";
    public static final String FILEHASH_REPO_COUNT = "FileHashRepoCount";
    public static final String PRODUCT_REPO_COUNT = "ProductRepoCount";
    public static final String STOREAPP_REPO_COUNT = "StoreappRepoCount";
    public static final String POLICY_WITH_PRIVILEGE = "PolicyWithPrivCount";
    public static final String SELF_ELEVATED_COUNT = "SelfElevatedCount";
    public static final String ALL_APPS_ACCESS_COUNT = "AllAppsAccessCount";
    public static final String TA_FIXED_DURATION_POLICY_COUNT = "FixedDurationPolicyCount";
    public static final String TA_WINDOW_DURATION_POLICY_COUNT = "WindowDurationPolicyCount";
    public static final String RA_AUTOMATIC_POLICY_COUNT = "RemoveAdminAutomaticPolicyCount";
    public static final String RA_MANUAL_POLICY_COUNT = "RemoveAdminManualPolicyCount";
    /**
     * The value is shortened to "RemAdmin..." while its RA_ neighbours spell out "RemoveAdmin", so
     * the prefixes differ between related values.
     */
    public static final String RA_DEPLOYED_RESOURCE_COUNT = "RemAdminDeployedResourceCount";
    /**
     * Its value drops the RemoveAdmin prefix and reads only "ExcludedAdminCount".
     */
    public static final String RA_EXCLUDED_ADMIN_COUNT = "ExcludedAdminCount";


    public static final String SPECIFIC_PRIVILEGE_APPLICATION_COUNT = "SpecificApplicationPrivilegeCount"; // apps elevated count in specific app mode
    public static final String PRIVILEGE_EXCLUDED_APPLICATION_COUNT = "PrivilegeExcludedApplicationCount";
    public static final String ALL_COMPUTER_GROUP_SELECTED = "AllComputerGroupSelected";
    public static final String ASSOCIATED_APPGROUP_COUNT = "AssociatedAppGroupCount";
    public static final String CUSTOM_GROUP_ID = "CustomGroupID";
    public static final String GREYLIST_PRODUCT_COUNT = "GreylistProductCount";
    public static final String GREYLIST_EXE_COUNT = "GreylistExeCount";
    public static final String GREYLIST_STOREAPP_COUNT = "GreylistStoreappCount";
    public static final String GREYLIST_CLEARED_CG_COUNT = "GreylistClearedCGCount";
    public static final String GREYLIST_APPS_COUNT = "GreylistAppsCount";
    /**
     * The next three constant names begin with NON_ZERO, but their values begin with
     * "CGwithNonZero", so the word order differs from the constant names.
     */
    public static final String NON_ZERO_GREYLIST_PRODUCT_CG_COUNT = "CGwithNonZeroGreyProductCount";
    public static final String NON_ZERO_GREYLIST_EXE_CG_COUNT = "CGwithNonZeroGreyExeCount";
    public static final String NON_ZERO_GREYLIST_STOREAPP_CG_COUNT = "CGwithNonZeroGreyStoreappCount";
    public static final String VIEWNAME = "ViewName";
    public static final String APP_GROUP_TYPE = "AppGroupType";
    public static final String APP_GROUP_CATEGORY = "AppGroupCategory";
    public static final String APP_COUNT = "AppCount";
    /**
     * This value starts with a lower-case letter, unlike most others in the class.
     */
    public static final String PLATFORM_ID = "platformID";

    /**
     * This value mixes underscores with capitals, and the one below is all lower-case snake case.
     * Both break the CamelCase pattern, so keep them exactly as written.
     */
    public static final String DYNAMIC_CG_ASSOCIATED_COUNT = "dynamic_Cg_Associated_Count";
    public static final String APPS_ELEVATED_WITH_REASON = "AppsElevatedWithReason";
    public static final String INVALID_EXE_CLEANUP = "invalid_exe_cleanup";
}
