package com.solrerio.config;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers every mapper interface in any package named mapper under com.solrerio.
 */
@Configuration
@MapperScan("com.solrerio.**.mapper")
public class MybatisPlusConfig {
}
