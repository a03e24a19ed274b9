// Stand-in for the host: the server's API objects and the module implementations registered with it, written from the module's calls.
package com.me.dc.server.factory;

import com.me.dc.server.factory.smp.AppCtrlAPIFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DCApiFactoryProvider {

    private static final DCSchedulerAPI SCHEDULER_API = new DCSchedulerAPI();
    private static final DCCacheAccessAPI CACHE_ACCESS_API = new DCCacheAccessAPI();
    private static final DCReportAPI REPORT_API = new DCReportAPI();
    private static final Map<String, ConfigAPIFactory> CONFIG_APIS = new ConcurrentHashMap<>();
    private static volatile AppCtrlAPIFactory appCtrlAPI;

    public static DCSchedulerAPI getSchedulerAPI() {
        return SCHEDULER_API;
    }

    public static DCCacheAccessAPI getCacheAccessAPI() {
        return CACHE_ACCESS_API;
    }

    public static DCReportAPI getReportAPI() {
        return REPORT_API;
    }

    /** Registers the handler of one configuration name (Configuration.CONFIG_NAME, e.g. APP_CONTROL). */
    public static void registerConfigAPI(String configName, ConfigAPIFactory configAPI) {
        CONFIG_APIS.put(configName, configAPI);
    }

    /** The handler registered for the configuration name; null when none is. */
    public static ConfigAPIFactory getConfigAPI(String configName) {
        return configName == null ? null : CONFIG_APIS.get(configName);
    }

    public static void registerAppCtrlAPI(AppCtrlAPIFactory api) {
        appCtrlAPI = api;
    }

    /** The registered application-control implementation; null before the host registers it. */
    public static AppCtrlAPIFactory getAppCtrlAPI() {
        return appCtrlAPI;
    }
}
