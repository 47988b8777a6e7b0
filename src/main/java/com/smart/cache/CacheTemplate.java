/*
 * Stores Java-serialized values in Redis, one hash per cache name under the key "smartcache:" plus
 * the name, with cache keys as the hash fields. Every operation borrows a connection through the
 * JedisTemplate given to setJedisTemplate, so that setter must run before any other call. Values
 * are written and read as byte arrays, while deletes and listings use the String forms of the
 * Redis commands.
 */
package com.smart.cache;

import com.smart.jedis.JedisTemplate;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.SerializationUtils;

/**
 * A cache of names, each one Redis hash whose fields are its keys.
 */
public class CacheTemplate {
    private static final String PREFIX = "smartcache:";

    private JedisTemplate jedisTemplate;

    public void setJedisTemplate(JedisTemplate jedisTemplate) {
        this.jedisTemplate = jedisTemplate;
    }

    public void set(String name, String key, Object value) {
        set(name, key, value, 0);
    }

    public void set(String name, String key, Object value, int expire) {
        byte[] hash = bytes(PREFIX + name);
        jedisTemplate.execute(jedis -> {
            jedis.hset(hash, bytes(key), SerializationUtils.serialize(value));
            // A positive expire sets a TTL in seconds on the whole hash rather than on the one
            // field, so it restarts the countdown for every key of that name; 0 or less leaves any
            // existing TTL as it was.
            return expire > 0 ? jedis.expire(hash, expire) : null;
        });
    }

    public Object get(String name, String key) {
        // A missing field gives null bytes, which deserialize to null, so a miss and a stored null
        // look alike here.
        return SerializationUtils.deserialize(jedisTemplate.execute(jedis -> jedis.hget(bytes(PREFIX + name), bytes(key))));
    }

    public void del(String name, String key) {
        jedisTemplate.execute(jedis -> jedis.hdel(PREFIX + name, key));
    }

    public void rem(String name) {
        jedisTemplate.execute(jedis -> jedis.del(PREFIX + name));
    }

    public void cls() {
        jedisTemplate.execute(jedis -> {
            Set<String> hashes = jedis.keys(PREFIX + "*");
            // Redis DEL needs at least one key, so an empty match skips the call.
            return hashes.isEmpty() ? null : jedis.del(hashes.toArray(new String[0]));
        });
    }

    public Set<String> names() {
        // Strips the prefix, so "smartcache:t:a" is returned as "t:a".
        return jedisTemplate.execute(jedis -> jedis.keys(PREFIX + "*")).stream()
                .map(hash -> hash.substring(PREFIX.length())).collect(Collectors.toSet());
    }

    public Set<String> keys(String name) {
        return jedisTemplate.execute(jedis -> jedis.hkeys(PREFIX + name));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
