/*
 * Issues and checks opaque dashboard tokens stored in Redis under a fixed key prefix, each
 * expiring after the configured TTL in seconds. A token carries no payload, so the existence of
 * its key is the whole check.
 */
package com.solrerio.screen;

import com.solrerio.config.SolrerioProperties;

import java.time.Duration;
import java.util.UUID;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class ScreenTokenService {
  private static final String PREFIX = "screen:token:";

  private final StringRedisTemplate redisTemplate;
  private final SolrerioProperties properties;

  public ScreenTokenService(StringRedisTemplate redisTemplate, SolrerioProperties properties) {
    this.redisTemplate = redisTemplate;
    this.properties = properties;
  }

  public String issue() {
    // A random UUID with its dashes removed, giving 32 hex characters.
    String token = UUID.randomUUID().toString().replace("-", "");
    redisTemplate.opsForValue().set(
        PREFIX + token,
        "1",
        Duration.ofSeconds(properties.getAuth().getDashboardTokenTtlSeconds())
    );
    return token;
  }

  public boolean verify(String token) {
    if (token == null || token.isBlank()) return false;
    return redisTemplate.hasKey(PREFIX + token);
  }

  public boolean verifyAndRefresh(String token) {
    if (!verify(token)) return false;
    // Sliding expiry: each successful check resets the key to the full TTL, so a token in regular
    // use keeps living.
    redisTemplate.expire(PREFIX + token, Duration.ofSeconds(properties.getAuth().getDashboardTokenTtlSeconds()));
    return true;
  }
}
