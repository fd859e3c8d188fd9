/*
 * Registers the API-key interceptor for the open API paths, which the security chain leaves open,
 * so those requests are checked by key instead of bearer token.
 */
package com.solrerio.config;

import com.solrerio.openapi.ApiKeyAuthInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    private final ApiKeyAuthInterceptor apiKeyAuthInterceptor;

    public WebMvcConfig(ApiKeyAuthInterceptor apiKeyAuthInterceptor) {
        this.apiKeyAuthInterceptor = apiKeyAuthInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The ** pattern matches any depth below /openapi/.
        registry.addInterceptor(apiKeyAuthInterceptor)
            .addPathPatterns("/openapi/**");
    }
}
