/*
 * Guards requests by the X-API-Key header: the request goes on only if the header is non-blank and
 * equals a stored key whose enabled flag is 1. Otherwise a BizException with UNAUTHORIZED is
 * thrown rather than returning false.
 */
package com.solrerio.openapi;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.solrerio.openapi.entity.SysApiKey;
import com.solrerio.openapi.mapper.SysApiKeyMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class ApiKeyAuthInterceptor implements HandlerInterceptor {
  private final SysApiKeyMapper apiKeyMapper;

  public ApiKeyAuthInterceptor(SysApiKeyMapper apiKeyMapper) {
    this.apiKeyMapper = apiKeyMapper;
  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
    String apiKey = request.getHeader("X-API-Key");
    if (apiKey == null || apiKey.isBlank()) {
      throw new BizException(ErrorCode.UNAUTHORIZED, "缺少 API Key");
    }
    // The key must match exactly, and a disabled key is rejected the same way as an unknown one.
    SysApiKey key = apiKeyMapper.selectOne(new LambdaQueryWrapper<SysApiKey>()
        .eq(SysApiKey::getApiKey, apiKey)
        .eq(SysApiKey::getEnabled, 1));
    if (key == null) {
      throw new BizException(ErrorCode.UNAUTHORIZED, "API Key 无效或已停用");
    }
    // Reaching here means an enabled matching key, so the handler runs.
    return true;
  }
}
