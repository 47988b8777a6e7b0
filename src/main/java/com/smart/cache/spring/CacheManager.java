/*
 * Hands out one Cache per name, all sharing one CacheTemplate, each created on its first request.
 */
package com.smart.cache.spring;

import com.smart.cache.CacheTemplate;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager implements org.springframework.cache.CacheManager {
    private final Map<String, Cache> caches = new ConcurrentHashMap<>();

    private final CacheTemplate cacheTemplate;

    public CacheManager(CacheTemplate cacheTemplate) {
        this.cacheTemplate = cacheTemplate;
    }

    @Override
    public Cache getCache(String name) {
        return caches.computeIfAbsent(name, n -> new Cache(n, cacheTemplate));
    }

    @Override
    public Collection<String> getCacheNames() {
        // Lists only names requested through this manager, not every hash in Redis; the returned
        // set is a live view.
        return caches.keySet();
    }
}
