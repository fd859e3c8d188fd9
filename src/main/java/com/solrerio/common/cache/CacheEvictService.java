/*
 * Deletes fixed Redis string keys that hold workbench overview, screen overview and screen geo
 * data, so callers can drop one group or all of them.
 */
package com.solrerio.common.cache;

import java.util.List;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class CacheEvictService {

    public static final String WORKBENCH_OVERVIEW_KEY = "workbench:overview";
    public static final String SCREEN_OVERVIEW_KEY = "screen:overview";
    public static final String SCREEN_GEO_ASSET_KEY = "screen:geo:asset";
    public static final String SCREEN_GEO_RISK_KEY = "screen:geo:risk";

    private final StringRedisTemplate redisTemplate;

    public CacheEvictService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public void clearWorkbenchOverview() {
        redisTemplate.delete(WORKBENCH_OVERVIEW_KEY);
    }

    public void clearScreenOverview() {
        redisTemplate.delete(SCREEN_OVERVIEW_KEY);
    }

    public void clearScreenGeo() {
        // Both geo keys go in one multi-key delete; Redis ignores keys that are not present, so
        // repeated calls do no harm.
        redisTemplate.delete(List.of(SCREEN_GEO_ASSET_KEY, SCREEN_GEO_RISK_KEY));
    }

    public void clearDashboardCaches() {
        // Removes the same four keys as the three narrower methods together, in one call.
        redisTemplate.delete(List.of(WORKBENCH_OVERVIEW_KEY, SCREEN_OVERVIEW_KEY, SCREEN_GEO_ASSET_KEY, SCREEN_GEO_RISK_KEY));
    }
}
