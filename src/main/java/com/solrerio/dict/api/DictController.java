/*
 * Exposes dictionaries over HTTP: listing their metadata, reading one dictionary's lines, toggling
 * its enabled flag and replacing its content. Reads go straight to DictService; the two writes
 * first capture the current metadata by code, then apply the change, then write an operations log
 * entry with before and after metadata plus a small detail map. The operator is the authenticated
 * name, or "system" when there is none.
 */
package com.solrerio.dict.api;

import com.solrerio.common.api.ApiResponse;
import com.solrerio.dict.entity.DictMeta;
import com.solrerio.dict.service.DictMetaAdminService;
import com.solrerio.dict.service.DictService;
import com.solrerio.log.service.OpsLogService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/dicts")
public class DictController {

  private final DictService dictService;
  private final DictMetaAdminService dictMetaAdminService;
  private final OpsLogService opsLogService;

  public DictController(DictService dictService, DictMetaAdminService dictMetaAdminService, OpsLogService opsLogService) {
    this.dictService = dictService;
    this.dictMetaAdminService = dictMetaAdminService;
    this.opsLogService = opsLogService;
  }

  @GetMapping
  public ApiResponse<List<DictMeta>> list() {
    return ApiResponse.ok(dictService.listMetas());
  }

  @GetMapping("/{code}/lines")
  public ApiResponse<List<String>> lines(@PathVariable String code) {
    return ApiResponse.ok(dictService.loadLines(code));
  }

  /**
   * Validation keeps enabled non-null, which Map.of in the log call needs since it rejects null
   * values.
   */
  public record SetEnabledRequest(@NotNull(message = "enabled 不能为空") Integer enabled) {}

  @PostMapping("/{code}/enabled")
  public ApiResponse<DictMeta> setEnabled(@PathVariable String code, @Valid @RequestBody SetEnabledRequest request,
      Authentication authentication) {
    // Captured before the change so the log holds the old metadata; null for an unknown or blank
    // code.
    DictMeta before = findMeta(code);
    DictMeta after = dictMetaAdminService.setEnabled(code, request.enabled(), operatorName(authentication));
    // When the service returns null the log's name field is null too.
    opsLogService.logSuccess("DICT_META_SET_ENABLED", code, after == null ? null : after.getDictName(), before, after,
        Map.of("dictCode", code, "enabled", request.enabled()), operatorName(authentication));
    return ApiResponse.ok(after);
  }

  public record SaveContentRequest(@NotNull(message = "content 不能为空") String content) {}

  @PostMapping("/{code}/content")
  public ApiResponse<DictMeta> saveContent(@PathVariable String code, @Valid @RequestBody SaveContentRequest request,
      Authentication authentication) {
    DictMeta before = findMeta(code);
    // Counts lines for the log only: blank content gives 0, otherwise a split on any line break,
    // so "a\nb\r\nc" gives 3 and "a\nb\n" gives 2 because trailing empty pieces are dropped.
    int lineCount = request.content() == null || request.content().isBlank()
        ? 0
        : request.content().split("\\R").length;
    DictMeta after = dictService.saveContent(code, request.content(), operatorName(authentication));
    opsLogService.logSuccess("DICT_CONTENT_SAVE", code, after == null ? null : after.getDictName(), before, after,
        Map.of("dictCode", code, "lines", lineCount), operatorName(authentication));
    return ApiResponse.ok(after);
  }

  /**
   * Loads all metadata and scans it for the first matching code; a blank code skips the lookup.
   */
  private DictMeta findMeta(String code) {
    if (code == null || code.isBlank()) return null;
    return dictService.listMetas().stream().filter(m -> code.equals(m.getDictCode())).findFirst().orElse(null);
  }

  private String operatorName(Authentication authentication) {
    return authentication == null ? "system" : authentication.getName();
  }
}
