/*
 * Turns on scheduled and asynchronous method execution and makes the Boot-provided task executor
 * reachable under the name taskExecutor.
 */
package com.solrerio.config;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
@EnableAsync
public class SchedulingConfig {

    /**
     * Boot 3.5 names its executor only applicationTaskExecutor; @Async("taskExecutor") needs the old name.
     */
    @Bean
    public static BeanFactoryPostProcessor taskExecutorAlias() {
        // Declared static so Spring can run this post-processor before the configuration class
        // itself is instantiated.
        return beanFactory -> beanFactory.registerAlias("applicationTaskExecutor", "taskExecutor");
    }
}
