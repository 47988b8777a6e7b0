/*
 * Adapts the autoload-cache ICacheManager contract to a CacheTemplate that stores entries as
 * name/field pairs. Each of setCache, get and delete first validates the key, then picks the
 * field: the key's hfield when present, otherwise the shared default field "_". Writes take their
 * expiry either from the wrapper or from a configured hash expiry. Deletes also accept wildcard
 * names and then reset the autoload handler's last load time. Errors from the template are logged
 * and swallowed, so callers see a silent no-op or a null result.
 */
package com.smart.cache.autoload;

import com.jarvis.cache.CacheHandler;
import com.jarvis.cache.ICacheManager;
import com.jarvis.cache.exception.CacheCenterConnectionException;
import com.jarvis.cache.to.CacheKeyTO;
import com.jarvis.cache.to.CacheWrapper;
import com.smart.cache.CacheTemplate;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public class SmartCacheManager implements ICacheManager {
    private static final Logger log= LoggerFactory.getLogger(SmartCacheManager.class);

    /**
     * Field used when a key has no hfield, so every plain key is kept as one entry under this
     * fixed field of its name.
     */
    private String defaultField ="_";

    /**
     * Expiry for writes that carry an hfield; -1 means the wrapper's own expiry is used instead.
     */
    private int hashExpire = -1;

    @Autowired
    private CacheTemplate cacheTemplate;

    /**
     * Injected as a lazy proxy, so the handler is only resolved when delete first calls it.
     */
    @Autowired
    @Lazy
    private CacheHandler cacheHandler;

    /**
     * 写缓存
     *
     * @param cacheKeyTO
     *            缓存对象
     * @param result
     *            缓存数据
     * @param method 应用到的方法 mayNull
     * @param args 参数列表 mayNull
     * @throws CacheCenterConnectionException
     *             操作异常
     */
    public void setCache(CacheKeyTO cacheKeyTO, CacheWrapper<Object> result,
            Method method, Object[] args) throws CacheCenterConnectionException {
        if (!validateCacheKey(cacheKeyTO))
        {
            log.warn("cache key is null, set failed");
            return;
        }
        String cacheKey = cacheKeyTO.getCacheKey();
        try
        {
            String hfield = cacheKeyTO.getHfield();
            if (StringUtils.isBlank(hfield))
            {
                // A positive expiry is passed through; zero or negative selects the template's set
                // without an expiry argument.
                int expire = result.getExpire();
                if (expire > 0) {
                    cacheTemplate.set(cacheKey,defaultField,result,expire);
                }else {
                    cacheTemplate.set(cacheKey,defaultField,result);
                }
            } else
            {
                log.debug("set key:" + cacheKey + ",hfield:"+hfield);

                int hExpire;
                // Example: with hashExpire -1 and a wrapper expiry of 300, hExpire is 300; with
                // hashExpire 0, hExpire is 0 and the no-expiry set below is called.
                if(hashExpire <0) {
                    hExpire =  result.getExpire();
                } else {
                    hExpire = hashExpire;
                }

                if (hExpire > 0) {
                    cacheTemplate.set(cacheKey,hfield,result,hExpire);
                }else {
                    cacheTemplate.set(cacheKey,hfield,result);
                }
            }
        } catch (Exception ex)
        {
            // Errors are logged, not rethrown, so a failed write looks like success to the caller.
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * 取缓存
     *
     * @param cacheKeyTO
     * @param method 应用到的方法 mayNull
     * @param args 参数列表 mayNull
     * @return 缓存对象
     * @throws CacheCenterConnectionException
     *             操作异常
     */
    @SuppressWarnings("unchecked")
    public CacheWrapper<Object> get(CacheKeyTO cacheKeyTO, Method method, Object[] args) throws
            CacheCenterConnectionException
    {
        if (!validateCacheKey(cacheKeyTO))
        {
            log.warn("cache key is null, get failed");
            return null;
        }
        String cacheKey = cacheKeyTO.getCacheKey();
        CacheWrapper<Object> res = null;
        try
        {
            String hfield = cacheKeyTO.getHfield();
            if (StringUtils.isBlank(hfield))
            {
                // The unchecked cast means a stored value that is not a CacheWrapper throws
                // ClassCastException here, which is caught below and leaves res null.
                res = (CacheWrapper<Object>) cacheTemplate.get(cacheKey,defaultField);
            } else
            {
                res = (CacheWrapper<Object>) cacheTemplate.get(cacheKey,hfield);
            }
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
        // A null result covers a miss, an invalid key and a caught error alike.
        return res;
    }

    /**
     *
     * @param cacheKeyTO
     * @throws CacheCenterConnectionException
     *             操作异常
     */
    public void delete(CacheKeyTO cacheKeyTO) throws CacheCenterConnectionException
    {
        if (!validateCacheKey(cacheKeyTO))
        {
            log.warn("cache key is null, delete failed");
            return;
        }
        String cacheKey = cacheKeyTO.getCacheKey();
        try
        {
            String hfield = cacheKeyTO.getHfield();
            if (StringUtils.isBlank(hfield))
            {
                if("*".equals(cacheKey)) {
                    // 删除全部缓存或删除缓存的某一部分
                    log.debug("delete all caches, key={}", cacheKey);
                    cacheTemplate.cls();
                }else{
                    // Each "*" becomes ".*", and find() matches anywhere in a name, so "user*"
                    // also removes a name such as "olduser1".
                    if (cacheKey.contains("*")) {
                        Pattern p=Pattern.compile(cacheKey.replaceAll("\\*", ".*"));
                        for (String name:cacheTemplate.names()) {
                            if (p.matcher(name).find()) {
                                log.debug("remove key:" + name);
                                cacheTemplate.rem(name);
                            }
                        }
                    }else {
                        log.debug("remove all caches for name={}", cacheKey);
                        cacheTemplate.rem(cacheKey);
                    }
                }
            } else
            {
                log.debug("delete key:" + cacheKey + ",hfield:"+hfield);
                cacheTemplate.del(cacheKey,hfield);
            }
            // Runs after whichever delete branch ran; an exception thrown above skips it.
            cacheHandler.getAutoLoadHandler().resetAutoLoadLastLoadTime(cacheKeyTO);
        } catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
    }

    public int getHashExpire()
    {
        return hashExpire;
    }

    public void setHashExpire(int hashExpire)
    {
        // Negative values are ignored, so once the field is zero or more, this setter cannot bring
        // it back to -1.
        if(hashExpire < 0) {
            return;
        }
        this.hashExpire = hashExpire;
    }

    /**
     * Checks only getKey() for blankness, while the callers go on to use getCacheKey() and
     * getHfield().
     */
    private boolean validateCacheKey(CacheKeyTO cacheKeyTO)
    {
        if(null == cacheTemplate || null == cacheKeyTO) {
            return false;
        }
        return StringUtils.isNotBlank(cacheKeyTO.getKey());
    }
}
