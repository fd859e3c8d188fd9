package com.solrerio.config;

import com.github.xiaoymin.knife4j.spring.configuration.Knife4jProperties;
import com.github.xiaoymin.knife4j.spring.extension.Knife4jOpenApiCustomizer;

import io.swagger.v3.oas.models.OpenAPI;

import org.springdoc.core.properties.SpringDocConfigProperties;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "knife4j.enable", havingValue = "true")
public class Knife4jConfig {

    /**
     * knife4j 4.5.0's own customizer calls a springdoc 2.3 method that springdoc 2.8 no longer has,
     * and /v3/api-docs then fails; this one takes its place and leaves the document as springdoc builds it.
     */
    @Bean
    public Knife4jOpenApiCustomizer knife4jOpenApiCustomizer(Knife4jProperties knife4jProperties,
                                                             SpringDocConfigProperties springDocConfigProperties) {
        return new Knife4jOpenApiCustomizer(knife4jProperties, springDocConfigProperties) {
            @Override
            public void customise(OpenAPI openApi) {
            }
        };
    }
}
