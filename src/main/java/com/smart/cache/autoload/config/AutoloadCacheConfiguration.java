/*
 * Registers SmartCacheManager as an ICacheManager bean and orders this configuration before the
 * autoload-cache auto-configuration, so this bean is already defined when that configuration is
 * processed.
 */
package com.smart.cache.autoload.config;

import com.jarvis.cache.ICacheManager;
import com.jarvis.cache.autoconfigure.AutoloadCacheAutoConfigure;
import com.smart.cache.autoload.SmartCacheManager;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureBefore({AutoloadCacheAutoConfigure.class})
public class AutoloadCacheConfiguration {
    /**
     * Replace the ICacheManager of autoload-cache framework.
     */
    @Bean
    public ICacheManager smartCacheManager(){
        return  new SmartCacheManager();
    }
}
