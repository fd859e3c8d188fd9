/*
 * Serves /api/asset-revives, paging revive events, fetching one by code and letting a user
 * restore, ignore or delete one through AssetReviveService. Restore and ignore take an optional
 * body, and noteOf turns its absence into a null note. The service receives that note with the
 * operator name from RequestParams. Paging values are clamped the same way as in the other asset
 * controllers.
 */
package com.solrerio.asset.api;

import static com.solrerio.asset.api.RequestParams.normalizePage;
import static com.solrerio.asset.api.RequestParams.normalizeSize;
import static com.solrerio.asset.api.RequestParams.operatorName;

import com.solrerio.asset.entity.AssetReviveEvent;
import com.solrerio.asset.service.AssetReviveService;
import com.solrerio.common.api.ApiResponse;
import com.solrerio.common.api.PageResult;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Revive events: a disabled asset seen again by a scan, restored to 可用 or ignored once.
 */
@RestController
@RequestMapping("/api/asset-revives")
public class AssetReviveController {
  private final AssetReviveService reviveService;

  public AssetReviveController(AssetReviveService reviveService) {
    this.reviveService = reviveService;
  }

  /**
   * status and keyword filters are null when omitted; page and size follow RequestParams' defaults
   * of 1 and 20, with size capped at 200.
   */
  @GetMapping
  public ApiResponse<PageResult<AssetReviveEvent>> list(@RequestParam(required = false) Long page,
                                                        @RequestParam(required = false) Long size,
                                                        @RequestParam(required = false) String status,
                                                        @RequestParam(required = false) String keyword) {
    return ApiResponse.ok(reviveService.page(status, keyword, normalizePage(page), normalizeSize(size)));
  }

  @GetMapping("/{reviveCode}")
  public ApiResponse<AssetReviveEvent> get(@PathVariable String reviveCode) {
    return ApiResponse.ok(reviveService.getByCode(reviveCode));
  }

  public record HandleRequest(String note) {}

  /**
   * required = false lets clients POST with no body; request is then null, which noteOf handles.
   */
  @PostMapping("/{reviveCode}/restore")
  public ApiResponse<AssetReviveEvent> restore(@PathVariable String reviveCode,
                                               @RequestBody(required = false) HandleRequest request,
                                               Authentication authentication) {
    return ApiResponse.ok(reviveService.restore(reviveCode, operatorName(authentication), noteOf(request)));
  }

  /**
   * Same body handling as restore; only the service method differs.
   */
  @PostMapping("/{reviveCode}/ignore")
  public ApiResponse<AssetReviveEvent> ignore(@PathVariable String reviveCode,
                                              @RequestBody(required = false) HandleRequest request,
                                              Authentication authentication) {
    return ApiResponse.ok(reviveService.ignore(reviveCode, operatorName(authentication), noteOf(request)));
  }

  /**
   * No Authentication is taken, so the service gets no operator name for deletion.
   */
  @DeleteMapping("/{reviveCode}")
  public ApiResponse<Void> delete(@PathVariable String reviveCode) {
    reviveService.deleteByCode(reviveCode);
    return ApiResponse.ok(null);
  }

  /**
   * Returns null both for a missing body and for a body without note, so the service cannot tell
   * them apart.
   */
  private static String noteOf(HandleRequest request) {
    return request == null ? null : request.note();
  }
}
