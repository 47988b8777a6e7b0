/*
 * Adapts CacheTemplate to Spring's cache abstraction, with this cache's name mapped to one Redis
 * hash. Keys pass through String.valueOf, so the keys 7 and "7" hit the same entry. Because null
 * values are allowed, the base class stores null as a marker value and unwraps it on read, which
 * keeps a cached null apart from a miss.
 */
package com.smart.cache.spring;

import com.smart.cache.CacheTemplate;

import java.util.concurrent.Callable;

import org.springframework.cache.support.AbstractValueAdaptingCache;

public class Cache extends AbstractValueAdaptingCache {
    private final String name;

    private final CacheTemplate cacheTemplate;

    public Cache(String name, CacheTemplate cacheTemplate) {
        super(true);
        this.name = name;
        this.cacheTemplate = cacheTemplate;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public CacheTemplate getNativeCache() {
        return cacheTemplate;
    }

    @Override
    protected Object lookup(Object key) {
        return cacheTemplate.get(name, String.valueOf(key));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Object key, Callable<T> valueLoader) {
        // Checks and loads without a lock, so concurrent misses each run the loader and the last
        // put wins.
        ValueWrapper cached = get(key);
        if (cached != null) {
            return (T) cached.get();
        }
        T value;
        try {
            value = valueLoader.call();
        } catch (Exception ex) {
            throw new ValueRetrievalException(key, valueLoader, ex);
        }
        put(key, value);
        return value;
    }

    @Override
    public void put(Object key, Object value) {
        cacheTemplate.set(name, String.valueOf(key), toStoreValue(value));
    }

    @Override
    public void evict(Object key) {
        cacheTemplate.del(name, String.valueOf(key));
    }

    @Override
    public void clear() {
        cacheTemplate.rem(name);
    }
}
