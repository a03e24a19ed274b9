-- Stand-in for the host: the host's configuration types that the module deploys through.
MERGE INTO Configuration (CONFIG_ID, CONFIG_NAME) KEY (CONFIG_ID) VALUES (2000, 'APP_CONTROL'), (2001, 'APP_CONTROL_DISCOVERY_REMEDIATION');
