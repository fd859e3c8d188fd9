/*
 * Admin REST endpoints that list, create, enable or disable, rotate and delete API key rows
 * through SysApiKeyMapper, and log each change through OpsLogService. Each write loads or builds a
 * SysApiKey, stamps updatedAt, persists it, and then logs masked copies made by maskKey. Responses
 * carry the full key text, while log entries hold only the masked form. New and rotated key values
 * both come from randomKey, which draws on one shared SecureRandom. The operator name comes from
 * Authentication and falls back to "system"; both delete endpoints always log "system".
 */
package com.solrerio.openapi.api;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.solrerio.common.api.ApiResponse;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.solrerio.log.service.OpsLogService;
import com.solrerio.openapi.entity.SysApiKey;
import com.solrerio.openapi.mapper.SysApiKeyMapper;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/system/api-keys")
public class ApiKeyAdminController {
  private final SysApiKeyMapper apiKeyMapper;
  private final SecureRandom secureRandom = new SecureRandom();
  private final OpsLogService opsLogService;

  public ApiKeyAdminController(SysApiKeyMapper apiKeyMapper, OpsLogService opsLogService) {
    this.apiKeyMapper = apiKeyMapper;
    this.opsLogService = opsLogService;
  }

  /**
   * Newest updatedAt comes first, and every write stamps that field, so recently changed keys sort
   * to the top. There is no paging.
   */
  @GetMapping
  public ApiResponse<List<SysApiKey>> list() {
    return ApiResponse.ok(apiKeyMapper.selectList(new LambdaQueryWrapper<SysApiKey>()
        .orderByDesc(SysApiKey::getUpdatedAt)));
  }

  /**
   * Both fields are optional and nothing validates them, so create stores whatever enabled value
   * is sent.
   */
  public record CreateRequest(String note, Integer enabled) {
  }

  @PostMapping
  public ApiResponse<SysApiKey> create(@RequestBody CreateRequest request, Authentication authentication) {
    SysApiKey key = new SysApiKey();
    key.setApiKey(randomKey());
    // A missing enabled flag becomes 0, so a key created without it starts out as 0.
    key.setEnabled(request.enabled == null ? 0 : request.enabled);
    key.setNote(request.note);
    LocalDateTime now = LocalDateTime.now();
    key.setCreatedAt(now);
    key.setUpdatedAt(now);
    // The log call below reads key.getId(), so it has to come after the insert.
    apiKeyMapper.insert(key);
    String operator = authentication == null ? "system" : authentication.getName();
    opsLogService.logSuccess("APIKEY_CREATE", String.valueOf(key.getId()), key.getNote(),
        null, maskKey(key), null, operator);
    return ApiResponse.ok(key);
  }

  public record EnableRequest(@NotNull(message = "enabled 不能为空") Integer enabled) {
  }

  @PostMapping("/{id}/enabled")
  public ApiResponse<SysApiKey> setEnabled(@PathVariable Long id, @Valid @RequestBody EnableRequest request,
                                           Authentication authentication) {
    SysApiKey key = apiKeyMapper.selectById(id);
    // An unknown id throws NOT_FOUND before anything is written or logged.
    if (key == null) {
      throw new BizException(ErrorCode.NOT_FOUND, "API Key 不存在");
    }
    // Any integer is stored as sent. Only 1 is logged as enable, so 0 or 2 are both logged as
    // disable.
    key.setEnabled(request.enabled());
    key.setUpdatedAt(LocalDateTime.now());
    apiKeyMapper.updateById(key);
    String operator = authentication == null ? "system" : authentication.getName();
    // 启用与禁用分别写入不同的 action
    String action = (request.enabled() != null && request.enabled() == 1) ? "APIKEY_ENABLE" : "APIKEY_DISABLE";
    opsLogService.logSuccess(action, String.valueOf(key.getId()), key.getNote(),
        null, maskKey(key), null, operator);
    return ApiResponse.ok(key);
  }

  @PostMapping("/{id}/rotate")
  public ApiResponse<SysApiKey> rotate(@PathVariable Long id, Authentication authentication) {
    SysApiKey key = apiKeyMapper.selectById(id);
    if (key == null) {
      throw new BizException(ErrorCode.NOT_FOUND, "API Key 不存在");
    }
    // The masked "before" copy must be taken before setApiKey overwrites the value. Otherwise both
    // log snapshots would show the new key.
    SysApiKey before = maskKey(key);
    key.setApiKey(randomKey());
    key.setUpdatedAt(LocalDateTime.now());
    apiKeyMapper.updateById(key);
    String operator = authentication == null ? "system" : authentication.getName();
    // 秘钥轮换：前后均打码，不泄露原文
    opsLogService.logSuccess("APIKEY_ROTATE", String.valueOf(key.getId()), key.getNote(),
        before, maskKey(key), null, operator);
    return ApiResponse.ok(key);
  }

  @DeleteMapping("/{id}")
  public ApiResponse<Void> delete(@PathVariable Long id) {
    // A null id skips all work and still returns ok.
    if (id != null) {
      // The row is read before deletion so the log can keep its note and masked key. If the id
      // matches no row, deleteById still runs, but nothing is logged.
      SysApiKey key = apiKeyMapper.selectById(id);
      apiKeyMapper.deleteById(id);
      // 删除动作：记录删除前的打码对象
      if (key != null) {
        opsLogService.logSuccess("APIKEY_DELETE", String.valueOf(key.getId()), key.getNote(),
            maskKey(key), null, null, "system");
      }
    }
    return ApiResponse.ok(null);
  }

  public record BatchDeleteRequest(List<Long> ids) {
  }

  @PostMapping("/batch-delete")
  public ApiResponse<Integer> deleteBatch(@RequestBody BatchDeleteRequest request) {
    // A null body, null ids or an empty list returns 0 without calling the mapper or the log.
    if (request == null || request.ids == null || request.ids.isEmpty()) {
      return ApiResponse.ok(0);
    }
    // The returned count covers only rows that actually existed. The log records the requested
    // ids, not which ones matched.
    int deleted = apiKeyMapper.deleteBatchIds(request.ids);
    // 仅记录主键集合
    opsLogService.logSuccess("APIKEY_BATCH_DELETE", null, null,
        null, null, request.ids, "system");
    return ApiResponse.ok(deleted);
  }

  /**
   * Building a separate object keeps the masking from changing the entity that is saved and
   * returned.
   */
  private SysApiKey maskKey(SysApiKey key) {
    if (key == null) {
      return null;
    }
    SysApiKey copy = new SysApiKey();
    copy.setId(key.getId());
    copy.setNote(key.getNote());
    copy.setEnabled(key.getEnabled());
    copy.setApiKey(maskString(key.getApiKey()));
    copy.setCreatedAt(key.getCreatedAt());
    copy.setUpdatedAt(key.getUpdatedAt());
    return copy;
  }

  private String maskString(String raw) {
    // Values of six characters or fewer are returned unmasked. Longer ones keep three characters
    // at each end, so "abcdef123456" becomes "abc****456".
    if (raw == null || raw.length() <= 6) {
      return raw;
    }
    return raw.substring(0, 3) + "****" + raw.substring(raw.length() - 3);
  }

  private String randomKey() {
    // 24 random bytes become 48 lowercase hex characters. "%02x" prints a negative byte such as -1
    // as "ff".
    byte[] buf = new byte[24];
    secureRandom.nextBytes(buf);
    StringBuilder sb = new StringBuilder(buf.length * 2);
    for (byte b : buf) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }
}
