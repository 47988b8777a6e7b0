/*
 * Boots the example application on a random port against a live Redis and drives it both over HTTP
 * and through the beans directly. One test checks that autoload-cache entries land in
 * CacheTemplate hashes and that pattern deletes remove only matching names. Another checks Spring
 * caching, and the last checks TTLs and each admin servlet call.
 */
package com.smart.cache;

import com.jarvis.cache.ICacheManager;
import com.jarvis.cache.to.CacheKeyTO;
import com.jarvis.cache.to.CacheWrapper;
import com.smart.example.ExampleApplication;
import com.smart.jedis.JedisTemplate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SmartCacheTest {
    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private CacheTemplate cacheTemplate;

    @Autowired
    private ICacheManager cacheManager;

    @Autowired
    private JedisTemplate jedisTemplate;

    /**
     * Two GETs must match because the second is served from cache; after the DELETE the service's
     * load counter has moved on, so the text differs. The final DELETE leaves no entry behind.
     */
    private void loadsOnceUntilEvicted(String path) {
        String first = rest.getForObject(path, String.class);
        assertEquals(first, rest.getForObject(path, String.class));
        rest.delete(path);
        assertNotEquals(first, rest.getForObject(path, String.class));
        rest.delete(path);
    }

    @Test
    void autoloadCache() throws Exception {
        rest.getForObject("/users/t1", String.class);
        // The autoload key "user:t1" is expected to become the cache name, with "_" as the field.
        assertNotNull(cacheTemplate.get("user:t1", "_"));
        loadsOnceUntilEvicted("/users/t1");

        CacheKeyTO fieldKey = new CacheKeyTO(null, "user:t2", "f");
        cacheManager.setCache(fieldKey, new CacheWrapper<>("v", 60), null, null);
        assertEquals("v", cacheManager.get(fieldKey, null, null).getCacheObject());
        cacheTemplate.set("t:other", "k", "v");
        // Deleting the pattern "user:*" must drop the "user:t2" entry yet keep "t:other"; the
        // later "*" removes that one too.
        cacheManager.delete(new CacheKeyTO(null, "user:*", null));
        assertNull(cacheManager.get(fieldKey, null, null));
        assertTrue(cacheTemplate.names().contains("t:other"));
        cacheManager.delete(new CacheKeyTO(null, "*", null));
        assertFalse(cacheTemplate.names().contains("t:other"));
    }

    @Test
    void springCache() {
        loadsOnceUntilEvicted("/books/t7");
    }

    @Test
    void adminServletAndCacheTemplate() {
        cacheTemplate.set("t:a", "k", "v", 60);
        cacheTemplate.set("t:b", "k", "v");
        // Redis TTL reports seconds left for t:a and -1 for t:b, which has no expiry.
        assertTrue(jedisTemplate.execute(jedis -> jedis.ttl("smartcache:t:a")) > 0);
        assertEquals(-1L, (long) jedisTemplate.execute(jedis -> jedis.ttl("smartcache:t:b")));

        assertTrue(rest.getForObject("/smartcache/names", String.class).contains("t:a\n"));
        assertEquals("k\n", rest.getForObject("/smartcache/keys?name=t:a", String.class));
        assertEquals("v\n", rest.getForObject("/smartcache/get?name=t:a&key=k", String.class));
        // /keys without a name must be refused with 400.
        assertEquals(400, rest.getForEntity("/smartcache/keys", String.class).getStatusCodeValue());
        rest.postForObject("/smartcache/del?name=t:a&key=k", null, String.class);
        assertNull(cacheTemplate.get("t:a", "k"));
        cacheTemplate.set("t:a", "k", "v");
        rest.postForObject("/smartcache/rem?name=t:a", null, String.class);
        assertFalse(cacheTemplate.names().contains("t:a"));
        assertTrue(cacheTemplate.names().contains("t:b"));
        rest.postForObject("/smartcache/cls", null, String.class);
        assertFalse(cacheTemplate.names().contains("t:b"));
    }
}
