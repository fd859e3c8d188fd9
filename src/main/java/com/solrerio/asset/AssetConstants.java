/*
 * Holds the fixed sets of allowed asset types and importance levels, with two checks that throw
 * BizException(BAD_REQUEST) when a value is missing or outside its set.
 */
package com.solrerio.asset;

import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;

import java.util.Set;

/**
 * Allowed asset types and importance levels.
 */
public final class AssetConstants {
  public static final Set<String> ASSET_TYPES = Set.of("域名", "IP");
  public static final Set<String> IMPORTANCES = Set.of("核心", "重要", "一般");

  private AssetConstants() {}

  /**
   * Null and blank are tested first, which also keeps contains(null) from throwing on a Set.of
   * set; other values must match a member exactly, untrimmed.
   */
  public static void requireAssetType(String assetType) {
    if (assetType == null || assetType.isBlank()) {
      throw new BizException(ErrorCode.BAD_REQUEST, "资产类型不能为空");
    }
    if (!ASSET_TYPES.contains(assetType)) {
      throw new BizException(ErrorCode.BAD_REQUEST, "资产类型不合法");
    }
  }

  public static void requireImportance(String importance) {
    if (importance == null || importance.isBlank()) {
      throw new BizException(ErrorCode.BAD_REQUEST, "重要性不能为空");
    }
    if (!IMPORTANCES.contains(importance)) {
      throw new BizException(ErrorCode.BAD_REQUEST, "重要性不合法");
    }
  }
}
