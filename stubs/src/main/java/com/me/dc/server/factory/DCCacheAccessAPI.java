// Stand-in for the host: the server's named in-memory caches, written from the module's calls.
package com.me.dc.server.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One map per cache type; a value is kept by reference, as the host's local cache does. */
public class DCCacheAccessAPI {

    private final Map<Integer, Map<String, Object>> caches = new ConcurrentHashMap<>();

    /** The cached value; null when nothing is cached under the name. */
    public Object getCache(String cacheName, int cacheType) {
        Map<String, Object> cache = caches.get(cacheType);
        return cache == null ? null : cache.get(cacheName);
    }

    public void putCache(String cacheName, Object value, int cacheType) {
        Map<String, Object> cache = caches.computeIfAbsent(cacheType, type -> new ConcurrentHashMap<>());
        if (value == null) {
            cache.remove(cacheName);
        } else {
            cache.put(cacheName, value);
        }
    }
}
