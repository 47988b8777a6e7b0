/*
 * Wires a Redis-backed cache into Spring Boot when CacheTemplate is on the classpath. A JedisPool
 * from the context feeds a JedisTemplate, which feeds a CacheTemplate, which backs a CacheManager;
 * each bean receives the previous one as a parameter, so Spring builds them in that order. An
 * admin servlet is registered alongside them.
 */
package com.smart.cache.autoload.config;

import com.smart.cache.CacheTemplate;
import com.smart.cache.spring.CacheManager;
import com.smart.jedis.JedisTemplate;
import com.smart.servlet.CacheAdminServlet;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import redis.clients.jedis.JedisPool;

@Configuration
@ConditionalOnClass(CacheTemplate.class)
public class SmartCacheConfiguration {

    @Bean(name = "smart-cache-jedis-template")
    @ConditionalOnMissingBean(JedisTemplate.class)
    public JedisTemplate jedisTemplate(JedisPool jedisPool) {
        return new JedisTemplate(jedisPool);
    }

    @Bean(name = "smart-cache-template")
    @ConditionalOnMissingBean(CacheTemplate.class)
    public CacheTemplate cacheTemplate(JedisTemplate jedisTemplate) {
        CacheTemplate tpl = new CacheTemplate();
        tpl.setJedisTemplate(jedisTemplate);
        return tpl;
    }

    @Bean(name = "smart-spring-cache-manager")
    @ConditionalOnMissingBean(CacheManager.class)
    public CacheManager springCacheManager(CacheTemplate cacheTemplate) {
        return new CacheManager(cacheTemplate);
    }

    @Bean
    public ServletRegistrationBean<CacheAdminServlet> cacheAdminServletBean() {
        ServletRegistrationBean<CacheAdminServlet> registrationBean = new ServletRegistrationBean<>();
        registrationBean.setServlet(new CacheAdminServlet());
        // Routes every path under /smartcache/ to the admin servlet. This bean has no condition,
        // so it is registered whenever this configuration is active.
        registrationBean.addUrlMappings("/smartcache/*");
        return registrationBean;
    }
}
