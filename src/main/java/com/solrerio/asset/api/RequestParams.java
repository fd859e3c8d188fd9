package com.solrerio.asset.api;

import org.springframework.security.core.Authentication;

/**
 * The operator and paging rules the asset controllers share, the same as RiskController's.
 */
final class RequestParams {

  private RequestParams() {}

  static String operatorName(Authentication authentication) {
    return authentication == null ? "system" : authentication.getName();
  }

  static long normalizePage(Long page) {
    if (page == null || page < 1) {
      return 1;
    }
    return page;
  }

  static long normalizeSize(Long size) {
    if (size == null || size < 1) {
      return 20;
    }
    return Math.min(size, 200);
  }
}
