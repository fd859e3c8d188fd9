package com.solrerio;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts Spring Boot; component scanning covers com.solrerio and its subpackages.
 */
@SpringBootApplication
public class SolrerioApplication {
    public static void main(String[] args) {
        SpringApplication.run(SolrerioApplication.class, args);
    }
}
