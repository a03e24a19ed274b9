package com.me.smp.applicationcontrol.core.util;

/**
 * The application rule types (ApplicationRuleTypes.APP_RULE_TYPE) with the tables behind them.
 * Each rule type has its own rule table keyed by APP_RULE_ID. The repo table holds the
 * application's display column (repoColumn). When repoAvail is true, the rule table points at the
 * repository through ruleColumn, which is joined to the repo mapping table; otherwise the rule
 * table holds the repo column itself.
 */
public enum Rules {

	VENDOR(1, "ACPVendorRules", "ACPVendorDetails", "VENDOR_NAME", "ACPVendorDetails", "VENDOR_ID", true),
	PRODUCT(2, "ACPProductRules", "ACPProductDetails", "PRODUCT_NAME", "ACPProductVendorRel", "PRODUCT_VENDOR_ID", true),
	EXECUTABLE(3, "ACPExecutableRuleList", "ACPExecutableDetails", "FILE_NAME", "ACPExeProductVendorRel", "EXE_PRODUCT_VENDOR_ID", true),
	FILE_HASH(4, "ACPFileHashRules", "ACPFileHashDetails", "SHA256_HASH", "ACPFileHashDetails", "FILE_HASH_ID", true),
	FOLDER_PATH(5, "ApprovedFolderRules", "ApprovedFolderRules", "FOLDER_PATH", null, null, false),
	STORE_APP(9, "StoreAppRuleList", "StoreAppRepo", "DISPLAY_NAME", "StoreAppRepo", "STOREAPP_ID", true);

	private final Integer ruleType;
	private final String ruleTable;
	private final String repoTable;
	private final String repoColumn;
	private final String repoMappingTable;
	private final String ruleColumn;
	private final Boolean repoAvail;

	Rules(Integer ruleType, String ruleTable, String repoTable, String repoColumn, String repoMappingTable, String ruleColumn, Boolean repoAvail) {
		this.ruleType = ruleType;
		this.ruleTable = ruleTable;
		this.repoTable = repoTable;
		this.repoColumn = repoColumn;
		this.repoMappingTable = repoMappingTable;
		this.ruleColumn = ruleColumn;
		this.repoAvail = repoAvail;
	}

	public Integer getRuleType() {
		return ruleType;
	}

	public String getRuleTable() {
		return ruleTable;
	}

	public String getRepoTable() {
		return repoTable;
	}

	public String getRepoColumn() {
		return repoColumn;
	}

	public String getRepoMappingTable() {
		return repoMappingTable;
	}

	public String getRuleColumn() {
		return ruleColumn;
	}

	public Boolean getRepoAvail() {
		return repoAvail;
	}

	/**
	 * The rule type whose repo table has this name, or null when none has. ACPFileHashDetails and
	 * the other repo tables each belong to one rule type only.
	 */
	public static Rules getRulesByRepoTable(String repoTable) {
		for (Rules rule : values()) {
			if (rule.getRepoTable().equals(repoTable)) {
				return rule;
			}
		}
		return null;
	}

	/**
	 * The rule type with this number, or null when none has.
	 */
	public static Rules getRulesByType(Integer ruleType) {
		for (Rules rule : values()) {
			if (rule.getRuleType().equals(ruleType)) {
				return rule;
			}
		}
		return null;
	}
}
