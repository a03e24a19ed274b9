// Stand-in for the host: the server cache of active add-ons, written from the module's calls.
package com.me.dc.server.addons.utils;

import com.me.dc.server.factory.DCApiFactoryProvider;

import java.util.HashMap;

/**
 * The cache "ADDONS_PARAMS" (type 2) maps each add-on whose post handling switched it on to the
 * time it was cached.
 */
public class AddOnsCacheUtil {

    private static final String ADDONS_CACHE = "ADDONS_PARAMS";
    private static final int CACHE_TYPE = 2;

    public static synchronized void addOrUpdateAddOnsParamsCache(String addonName) {
        HashMap<String, Long> addons = cachedAddons();
        addons.put(addonName, System.currentTimeMillis());
        DCApiFactoryProvider.getCacheAccessAPI().putCache(ADDONS_CACHE, addons, CACHE_TYPE);
    }

    public static synchronized void removeAddOnInCache(String addonName) {
        HashMap<String, Long> addons = cachedAddons();
        addons.remove(addonName);
        DCApiFactoryProvider.getCacheAccessAPI().putCache(ADDONS_CACHE, addons, CACHE_TYPE);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Long> cachedAddons() {
        Object cached = DCApiFactoryProvider.getCacheAccessAPI().getCache(ADDONS_CACHE, CACHE_TYPE);
        return cached == null ? new HashMap<>() : new HashMap<>((HashMap<String, Long>) cached);
    }
}
