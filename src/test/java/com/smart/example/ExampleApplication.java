/*
 * Spring Boot application used by the tests. It exposes REST routes for users and books whose
 * services count real loads, so a response shows whether it came from cache. Users are cached
 * through autoload-cache annotations and books through Spring's @Cacheable, each with a matching
 * evict endpoint. Redis is reached through a JedisPool built from redis.host and redis.port, which
 * default to localhost and 6379.
 */
package com.smart.example;

import com.jarvis.cache.annotation.Cache;
import com.jarvis.cache.annotation.CacheDelete;
import com.jarvis.cache.annotation.CacheDeleteKey;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

import redis.clients.jedis.JedisPool;

@SpringBootApplication
@EnableCaching
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public JedisPool jedisPool(@Value("${redis.host:localhost}") String host, @Value("${redis.port:6379}") int port) {
        return new JedisPool(host, port);
    }

    // @Cache and @Cacheable methods live in separate beans: autoload-cache skips a bean Spring's cache proxy wraps.
    @Service
    public static class UserService {
        /**
         * Increments only when the method body runs, so a repeated "user t1, load 1" means a cache
         * hit and "load 2" means a reload.
         */
        private final AtomicInteger loads = new AtomicInteger();

        /**
         * The key expression gives "user:t1" for id t1, and the entry expires after 60 seconds.
         */
        @Cache(expire = 60, key = "'user:'+#args[0]")
        public String user(String id) {
            return "user " + id + ", load " + loads.incrementAndGet();
        }

        /**
         * The body is empty; the annotation deletes the entry under the same "user:" plus id key
         * that user caches.
         */
        @CacheDelete(@CacheDeleteKey("'user:'+#args[0]"))
        public void evictUser(String id) {
        }
    }

    @Service
    public static class BookService {
        private final AtomicInteger loads = new AtomicInteger();

        /**
         * With no key given, Spring uses the single id argument as the key.
         */
        @Cacheable("books")
        public String book(String id) {
            return "book " + id + ", load " + loads.incrementAndGet();
        }

        /**
         * Evicts the entry keyed by the same id from the "books" cache.
         */
        @CacheEvict("books")
        public void evictBook(String id) {
        }
    }

    @RestController
    public static class Routes {
        /**
         * Calls go through the injected beans, so their caching proxies apply.
         */
        private final UserService users;

        private final BookService books;

        public Routes(UserService users, BookService books) {
            this.users = users;
            this.books = books;
        }

        @GetMapping("/users/{id}")
        public String user(@PathVariable String id) {
            return users.user(id);
        }

        @DeleteMapping("/users/{id}")
        public void evictUser(@PathVariable String id) {
            users.evictUser(id);
        }

        @GetMapping("/books/{id}")
        public String book(@PathVariable String id) {
            return books.book(id);
        }

        @DeleteMapping("/books/{id}")
        public void evictBook(@PathVariable String id) {
            books.evictBook(id);
        }
    }
}
