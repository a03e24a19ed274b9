-- The module's fixed rows: the application rule types and the policy message types.
MERGE INTO ApplicationRuleTypes (APP_RULE_TYPE, APP_RULE_TYPE_NAME, APP_RULE_TYPE_NAME_I18N) KEY (APP_RULE_TYPE) VALUES
 (1, 'Vendor', 'smp.appctrl.ruletype.vendor'),
 (2, 'Product', 'smp.appctrl.ruletype.product'),
 (3, 'Executable', 'smp.appctrl.ruletype.executable'),
 (4, 'File Hash', 'smp.appctrl.ruletype.file_hash'),
 (5, 'Folder Path', 'smp.appctrl.ruletype.folder_path'),
 (8, 'Custom Rule', 'smp.appctrl.ruletype.custom_rule'),
 (9, 'Store App', 'smp.appctrl.ruletype.store_app');
MERGE INTO AppPolicyMessageSettings (MESSAGE_ID, MESSAGE_TYPE) KEY (MESSAGE_ID) VALUES (1, 1), (2, 2);
