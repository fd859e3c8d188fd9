/*
 * Builds dashboard counts with MyBatis-Plus count and list queries and caches each result in Redis
 * for 60 seconds as JSON. overview and geo both check the cache first through readCache, query on
 * a miss, then store through writeCache; Redis or JSON failures on either side fall back to the
 * database query and never reach the caller. geo loads every asset's code and location, and in
 * risk mode resolves each unhandled risk to its asset's location in memory before grouping by
 * province.
 */
package com.solrerio.screen.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrerio.asset.entity.Asset;
import com.solrerio.asset.entity.AssetClaimPool;
import com.solrerio.asset.entity.AssetReviveEvent;
import com.solrerio.asset.mapper.AssetClaimPoolMapper;
import com.solrerio.asset.mapper.AssetMapper;
import com.solrerio.asset.mapper.AssetReviveEventMapper;
import com.solrerio.asset.service.AssetReviveService;
import com.solrerio.common.cache.CacheEvictService;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.solrerio.qqwry.GeoLocationFormatter;
import com.solrerio.risk.entity.RiskItem;
import com.solrerio.risk.mapper.RiskItemMapper;

import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Counts for the dashboard screen, cached in Redis as JSON under CacheEvictService's SCREEN_*
 * keys; the writes that change these counts clear those keys.
 */
@Service
public class ScreenDashboardService {
  /**
   * Applied to every cache write, so a cached value expires within 60 seconds even if no eviction
   * runs.
   */
  private static final Duration CACHE_TTL = Duration.ofSeconds(60);

  private final AssetMapper assetMapper;
  private final AssetClaimPoolMapper claimPoolMapper;
  private final AssetReviveEventMapper reviveEventMapper;
  private final RiskItemMapper riskItemMapper;
  private final StringRedisTemplate redisTemplate;
  private final ObjectMapper objectMapper;

  public ScreenDashboardService(AssetMapper assetMapper,
                                AssetClaimPoolMapper claimPoolMapper,
                                AssetReviveEventMapper reviveEventMapper,
                                RiskItemMapper riskItemMapper,
                                StringRedisTemplate redisTemplate,
                                ObjectMapper objectMapper) {
    this.assetMapper = assetMapper;
    this.claimPoolMapper = claimPoolMapper;
    this.reviveEventMapper = reviveEventMapper;
    this.riskItemMapper = riskItemMapper;
    this.redisTemplate = redisTemplate;
    this.objectMapper = objectMapper;
  }

  public record Overview(long assetTotal, long claimPending, long riskUnhandled, long revivePending) {}

  public record GeoItem(String name, long value) {}

  public record GeoResponse(String mode, List<GeoItem> items) {}

  public Overview overview() {
    Overview cached = readCache(CacheEvictService.SCREEN_OVERVIEW_KEY, Overview.class);
    if (cached != null) {
      return cached;
    }
    // Four separate count queries, so the numbers can come from slightly different moments; the
    // null wrapper counts every asset.
    Overview overview = new Overview(
        assetMapper.selectCount(null),
        claimPoolMapper.selectCount(new LambdaQueryWrapper<AssetClaimPool>().eq(AssetClaimPool::getClaimed, 0)),
        riskItemMapper.selectCount(new LambdaQueryWrapper<RiskItem>().eq(RiskItem::getStatus, "UNHANDLED")),
        reviveEventMapper.selectCount(new LambdaQueryWrapper<AssetReviveEvent>()
            .eq(AssetReviveEvent::getStatus, AssetReviveService.STATUS_PENDING))
    );
    writeCache(CacheEvictService.SCREEN_OVERVIEW_KEY, overview);
    return overview;
  }

  /**
   * mode "asset" counts assets by province; mode "risk" counts unhandled risks by the province of
   * their asset, a risk whose asset is gone counting as "未知". Items are ordered by count,
   * largest first.
   */
  public GeoResponse geo(String mode) {
    // mode is matched exactly and case-sensitively; null or Asset is rejected before the cache is
    // read.
    String key;
    if ("asset".equals(mode)) {
      key = CacheEvictService.SCREEN_GEO_ASSET_KEY;
    } else if ("risk".equals(mode)) {
      key = CacheEvictService.SCREEN_GEO_RISK_KEY;
    } else {
      throw new BizException(ErrorCode.BAD_REQUEST, "mode 仅支持 asset 或 risk");
    }
    GeoResponse cached = readCache(key, GeoResponse.class);
    if (cached != null) {
      return cached;
    }
    // Only code and location are selected, but every asset row is loaded in both modes.
    List<Asset> assets = assetMapper.selectList(new LambdaQueryWrapper<Asset>()
        .select(Asset::getAssetCode, Asset::getGeoLocation));
    List<String> locations;
    if ("asset".equals(mode)) {
      locations = assets.stream().map(Asset::getGeoLocation).toList();
    } else {
      // If two assets share a code, the later one's location wins.
      Map<String, String> geoByAssetCode = new HashMap<>();
      for (Asset asset : assets) {
        geoByAssetCode.put(asset.getAssetCode(), asset.getGeoLocation());
      }
      locations = riskItemMapper.selectList(new LambdaQueryWrapper<RiskItem>()
              .select(RiskItem::getId, RiskItem::getAssetCode)
              .eq(RiskItem::getStatus, "UNHANDLED"))
          .stream()
          .map(r -> geoByAssetCode.get(r.getAssetCode()))
          .toList();
    }
    // groupingBy rejects null keys, so extractProvince must return a non-null name for every
    // input, including the null locations of risks without an asset and of assets without a
    // location.
    Map<String, Long> counts = locations.stream()
        .collect(Collectors.groupingBy(GeoLocationFormatter::extractProvince, Collectors.counting()));
    // Largest count first, ties by name: counts B=5, A=2, C=2 come out as B, A, C.
    List<GeoItem> items = counts.entrySet().stream()
        .map(e -> new GeoItem(e.getKey(), e.getValue()))
        .sorted(Comparator.comparingLong(GeoItem::value).reversed().thenComparing(GeoItem::name))
        .toList();
    GeoResponse response = new GeoResponse(mode, items);
    writeCache(key, response);
    return response;
  }

  /**
   * A missing or blank value, a Redis error or JSON that does not bind to type all return null, so
   * the caller recomputes from the database instead of failing.
   */
  private <T> T readCache(String key, Class<T> type) {
    try {
      String cached = redisTemplate.opsForValue().get(key);
      if (cached == null || cached.isBlank()) {
        return null;
      }
      return objectMapper.readValue(cached, type);
    } catch (Exception ignored) {
      return null;
    }
  }

  private void writeCache(String key, Object value) {
    // Errors are swallowed, so caching never fails a call.
    try {
      // The value is stored with CACHE_TTL in the same set call, so no key is left without an
      // expiry.
      redisTemplate.opsForValue().set(key, objectMapper.writeValueAsString(value), CACHE_TTL);
    } catch (Exception ignored) {
    }
  }
}
