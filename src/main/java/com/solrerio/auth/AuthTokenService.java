package com.solrerio.auth;

import com.solrerio.config.SolrerioProperties;

import java.time.Duration;
import java.util.UUID;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class AuthTokenService {
    private static final String PREFIX = "auth:token:";

    private final StringRedisTemplate redisTemplate;
    private final SolrerioProperties properties;

    public AuthTokenService(StringRedisTemplate redisTemplate, SolrerioProperties properties) {
        this.redisTemplate = redisTemplate;
        this.properties = properties;
    }

    /**
     * Issues a 32-character token (a random UUID without dashes) whose Redis key holds the
     * username and expires after the configured token TTL.
     */
    public String issueToken(String username) {
        String token = UUID.randomUUID().toString().replace("-", "");
        redisTemplate.opsForValue().set(
            PREFIX + token,
            username,
            Duration.ofSeconds(properties.getAuth().getTokenTtlSeconds())
        );
        return token;
    }

    /**
     * Returns the username the token was issued for, or null when the token is blank, unknown or
     * expired.
     */
    public String resolveUsername(String token) {
        if (token == null || token.isBlank()) return null;
        return redisTemplate.opsForValue().get(PREFIX + token);
    }
}
