/*
 * Serves the scan configuration API: GET lists every entry and POST creates or updates one by key
 * through ScanConfigService. Each update is written to the operations log with before and after
 * snapshots. Values of keys that look sensitive are masked in those snapshots only, while the
 * response carries the real stored entity.
 */
package com.solrerio.config.api;

import com.solrerio.common.api.ApiResponse;
import com.solrerio.config.entity.ScanConfig;
import com.solrerio.config.service.ScanConfigService;
import com.solrerio.log.service.OpsLogService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/scan/config")
public class ScanConfigController {

  private final ScanConfigService scanConfigService;
  private final OpsLogService opsLogService;

  public ScanConfigController(ScanConfigService scanConfigService, OpsLogService opsLogService) {
    this.scanConfigService = scanConfigService;
    this.opsLogService = opsLogService;
  }

  @GetMapping
  public ApiResponse<List<ScanConfig>> list() {
    return ApiResponse.ok(scanConfigService.list());
  }

  /**
   * Only key is validated; value may be null, and a null enabled keeps the current flag or
   * defaults to 1 for a new key.
   */
  public record UpsertRequest(@NotBlank(message = "key 不能为空") String key, String value, Integer enabled) {}

  @PostMapping
  public ApiResponse<ScanConfig> upsert(@Valid @RequestBody UpsertRequest request, Authentication authentication) {
    // Read before the upsert so the log records the state prior to this change; it is null when
    // the key is new.
    ScanConfig before = scanConfigService.getByKey(request.key());
    // Requests without an authentication object are attributed to "system".
    String operator = authentication == null ? "system" : authentication.getName();
    ScanConfig after = scanConfigService.upsert(request.key(), request.value(), request.enabled(), operator);
    // Masking runs on the logged snapshots only, so the returned entity is not altered.
    opsLogService.logSuccess("SCAN_CONFIG_UPSERT", request.key(), request.key(), maskConfig(before), maskConfig(after), null, operator);
    return ApiResponse.ok(after);
  }

  /**
   * 屏蔽敏感信息（secret/token/key 等）
   */
  private ScanConfig maskConfig(ScanConfig cfg) {
    // Masks by the lowercased key: "scanner.apiKey" contains "apikey" and "fofa_key" ends with
    // "key", so both are masked.
    if (cfg == null) return null;
    String key = cfg.getConfigKey();
    String val = cfg.getConfigValue();
    if (key != null) {
      String lower = key.toLowerCase();
      if (lower.contains("secret") || lower.contains("token") || lower.contains("apikey") || lower.endsWith("key")) {
        // A copy is masked so the entity itself, which the caller may also return, keeps its real
        // value.
        ScanConfig copy = new ScanConfig();
        copy.setId(cfg.getId());
        copy.setConfigKey(cfg.getConfigKey());
        // A null value stays null, so the log still shows whether a value was set.
        copy.setConfigValue(val == null ? null : "***");
        copy.setEnabled(cfg.getEnabled());
        copy.setUpdatedBy(cfg.getUpdatedBy());
        copy.setUpdatedAt(cfg.getUpdatedAt());
        return copy;
      }
    }
    return cfg;
  }
}
