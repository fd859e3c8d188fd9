package com.solrerio.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Makes SolrerioProperties an injectable bean bound from the solrerio.* keys.
 */
@Configuration
@EnableConfigurationProperties(SolrerioProperties.class)
public class PropertiesConfig {
}
