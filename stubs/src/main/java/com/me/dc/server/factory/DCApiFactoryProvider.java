// Stand-in for the host: the server's API objects and the module implementations registered with it, written from the module's calls.
package com.me.dc.server.factory;

import com.manageengine.util.MeApplicationMetadataInterface;
import com.me.dc.server.factory.smp.AppCtrlAPIFactory;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.smp.common.service.SMPCGDeployments;
import com.me.smp.common.util.AddonSpecificQueryProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DCApiFactoryProvider {

    private static final DCCacheAccessAPI CACHE_ACCESS_API = new DCCacheAccessAPI();
    private static final DCReportAPI REPORT_API = new DCReportAPI();
    private static final Map<String, ConfigAPIFactory> CONFIG_APIS = new ConcurrentHashMap<>();
    private static volatile AppCtrlAPIFactory appCtrlAPI;
    private static final Map<String, SMPCGDeployments> CG_DEPLOYMENTS = new ConcurrentHashMap<>();
    private static final Map<String, AddonSpecificQueryProvider> ADDON_QUERY_PROVIDERS = new ConcurrentHashMap<>();
    private static final Map<String, MeApplicationMetadataInterface> APPLICATION_METADATA = new ConcurrentHashMap<>();

    public static SchedulerAPI getSchedulerAPI() {
        return SchedulerAPI.getInstance();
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

    /** What each module (by name, e.g. ApplicationControl) tells the host about its use of a custom group. */
    public static void registerCGDeployments(String moduleName, SMPCGDeployments deployments) {
        CG_DEPLOYMENTS.put(moduleName, deployments);
    }

    /** The module's custom group usage; null when the module registered none. */
    public static SMPCGDeployments getCGDeployments(String moduleName) {
        return CG_DEPLOYMENTS.get(moduleName);
    }

    /** How the host narrows its resource queries to an add-on's computers, per add-on name. */
    public static void registerAddonQueryProvider(String addonName, AddonSpecificQueryProvider provider) {
        ADDON_QUERY_PROVIDERS.put(addonName, provider);
    }

    /** The add-on's query provider; null when the add-on registered none. */
    public static AddonSpecificQueryProvider getAddonQueryProvider(String addonName) {
        return ADDON_QUERY_PROVIDERS.get(addonName);
    }

    /** A module's own entries for the host's application metadata, per module name. */
    public static void registerApplicationMetadata(String moduleName, MeApplicationMetadataInterface metadata) {
        APPLICATION_METADATA.put(moduleName, metadata);
    }

    public static Map<String, MeApplicationMetadataInterface> getApplicationMetadata() {
        return APPLICATION_METADATA;
    }
}
