/*
 * Configures stateless, token-based HTTP security: a bearer-token filter runs before the
 * username-password filter, one handler object answers both unauthenticated and forbidden
 * requests, and a fixed list of paths is open while all others need authentication. The open list
 * also includes the API documentation paths when knife4j.enable is true.
 */
package com.solrerio.config;

import com.solrerio.auth.BearerTokenAuthFilter;
import com.solrerio.auth.RestAuthHandlers;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@Configuration
public class SecurityConfig {

    /**
     * Defaults to false when the property is absent, keeping documentation paths behind
     * authentication.
     */
    @Value("${knife4j.enable:false}")
    private boolean knife4jEnabled;

    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt hashes carry their own salt and cost, so stored hashes verify without extra
        // settings.
        return new BCryptPasswordEncoder();
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, BearerTokenAuthFilter filter, RestAuthHandlers restAuthHandlers) throws Exception {
        // No session is created or read, so each request must authenticate on its own; the
        // permitAll rules must precede anyRequest, which Spring requires to be the last matcher.
        return http
            .csrf(csrf -> csrf.disable())
            .sessionManagement(sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .exceptionHandling(eh -> eh
                .authenticationEntryPoint(restAuthHandlers)
                .accessDeniedHandler(restAuthHandlers)
            )
            .authorizeHttpRequests(auth -> auth
                .requestMatchers(publicMatchers()).permitAll()
                .anyRequest().authenticated()
            )
            .addFilterBefore(filter, UsernamePasswordAuthenticationFilter.class)
            .httpBasic(Customizer.withDefaults())
            .build();
    }

    private String[] publicMatchers() {
        // /openapi/** 不走 Token 认证，由 ApiKeyAuthInterceptor 校验
        if (knife4jEnabled) {
            return new String[]{
                "/api/auth/login",
                "/api/screen/token/verify",
                "/api/screen/overview",
                "/api/screen/geo",
                "/v3/api-docs/**",
                "/swagger-ui/**",
                "/doc.html",
                "/webjars/**",
                "/openapi/**"
            };
        }
        // Same list minus the documentation paths.
        return new String[]{
            "/api/auth/login",
            "/api/screen/token/verify",
            "/api/screen/overview",
            "/api/screen/geo",
            "/openapi/**"
        };
    }
}
