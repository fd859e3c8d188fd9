/*
 * Stores scan configuration as key/value rows with an enabled flag, found by key through
 * MyBatis-Plus lambda queries. upsert inserts or updates one row and stamps operator and time.
 * requireEnabledValue is the guarded read: it hands back a value only when the key exists and its
 * flag is 1.
 */
package com.solrerio.config.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.solrerio.config.entity.ScanConfig;
import com.solrerio.config.mapper.ScanConfigMapper;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ScanConfigService {

  private final ScanConfigMapper configMapper;

  public ScanConfigService(ScanConfigMapper configMapper) {
    this.configMapper = configMapper;
  }

  public List<ScanConfig> list() {
    // Sorted by key so listings come back in a stable order.
    return configMapper.selectList(new LambdaQueryWrapper<ScanConfig>().orderByAsc(ScanConfig::getConfigKey));
  }

  public ScanConfig getByKey(String key) {
    return configMapper.selectOne(new LambdaQueryWrapper<ScanConfig>().eq(ScanConfig::getConfigKey, key));
  }

  /**
   * Lookup and write share one transaction, so the existence check and the insert or update commit
   * together.
   */
  @Transactional
  public ScanConfig upsert(String key, String value, Integer enabled, String operator) {
    ScanConfig existing = getByKey(key);
    LocalDateTime now = LocalDateTime.now();
    if (existing == null) {
      ScanConfig cfg = new ScanConfig();
      cfg.setConfigKey(key);
      cfg.setConfigValue(value);
      // New keys default to enabled (1) when no flag is given.
      cfg.setEnabled(enabled == null ? 1 : enabled);
      cfg.setUpdatedBy(operator);
      cfg.setUpdatedAt(now);
      configMapper.insert(cfg);
      return cfg;
    }

    // The value is always overwritten, even with null, while enabled changes only when supplied.
    existing.setConfigValue(value);
    if (enabled != null) existing.setEnabled(enabled);
    existing.setUpdatedBy(operator);
    existing.setUpdatedAt(now);
    configMapper.updateById(existing);
    return existing;
  }

  public String requireEnabledValue(String key) {
    ScanConfig cfg = getByKey(key);
    // Anything other than exactly 1, including a missing row or null flag, counts as disabled and
    // raises FORBIDDEN.
    if (cfg == null || cfg.getEnabled() == null || cfg.getEnabled() != 1) {
      throw new BizException(ErrorCode.FORBIDDEN, "配置未启用：" + key);
    }
    // A stored null comes back as an empty string, so callers never get null from an enabled key.
    return cfg.getConfigValue() == null ? "" : cfg.getConfigValue();
  }
}
