/*
 * Serves /api/assets: filtered paging, lookup by asset code, the per-asset log list, manual
 * creation, partial update, and single or batch deletion, each delegated to AssetService and
 * wrapped in ApiResponse.ok. Paging values are clamped by RequestParams, and every write passes
 * the operator name from the Authentication, or system without one. Writes build a fresh Asset
 * from a request record instead of binding the entity, so the body can set only the fields those
 * records list; id, asset code and timestamps never come from it.
 */
package com.solrerio.asset.api;

import static com.solrerio.asset.api.RequestParams.normalizePage;
import static com.solrerio.asset.api.RequestParams.normalizeSize;
import static com.solrerio.asset.api.RequestParams.operatorName;

import com.solrerio.asset.entity.Asset;
import com.solrerio.asset.entity.OpsAssetLog;
import com.solrerio.asset.service.AssetService;
import com.solrerio.common.api.ApiResponse;
import com.solrerio.common.api.PageResult;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Asset type, importance and status are checked in AssetService.
 */
@RestController
@RequestMapping("/api/assets")
public class AssetController {
  private final AssetService assetService;

  public AssetController(AssetService assetService) {
    this.assetService = assetService;
  }

  /**
   * Page below 1 or missing becomes 1, size defaults to 20 and is capped at 200; assetType,
   * importance and keyword are passed as given, null when absent.
   */
  @GetMapping
  public ApiResponse<PageResult<Asset>> list(@RequestParam(required = false) Long page,
                                             @RequestParam(required = false) Long size,
                                             @RequestParam(required = false) String assetType,
                                             @RequestParam(required = false) String importance,
                                             @RequestParam(required = false) String keyword) {
    return ApiResponse.ok(assetService.pageAssets(assetType, importance, keyword, normalizePage(page), normalizeSize(size)));
  }

  @GetMapping("/{assetCode}")
  public ApiResponse<Asset> get(@PathVariable String assetCode) {
    return ApiResponse.ok(assetService.getByAssetCode(assetCode));
  }

  /**
   * Only a size is read, clamped the same way, e.g. size=0 gives 20 and size=1000 gives 200; there
   * is no page, so the service receives just that limit.
   */
  @GetMapping("/{assetCode}/logs")
  public ApiResponse<List<OpsAssetLog>> logs(@PathVariable String assetCode, @RequestParam(required = false) Long size) {
    return ApiResponse.ok(assetService.listAssetLogs(assetCode, normalizeSize(size)));
  }

  public record CreateRequest(
      @NotBlank(message = "资产名称不能为空") String assetName,
      String assetType,
      @NotBlank(message = "资产地址不能为空") String assetAddress,
      String importance,
      String assetStatus,
      String owner,
      String department,
      String techStack,
      String assetDesc,
      String geoLocation
  ) {}

  @PostMapping
  public ApiResponse<Asset> create(@Valid @RequestBody CreateRequest request, Authentication authentication) {
    // The Asset is built without id or asset code, so the response shows whatever createManual
    // returns for them.
    Asset asset = new Asset();
    asset.setAssetName(request.assetName());
    asset.setAssetType(request.assetType());
    asset.setAssetAddress(request.assetAddress());
    asset.setImportance(request.importance());
    asset.setAssetStatus(request.assetStatus());
    asset.setOwner(request.owner());
    asset.setDepartment(request.department());
    asset.setTechStack(request.techStack());
    asset.setAssetDesc(request.assetDesc());
    asset.setGeoLocation(request.geoLocation());
    return ApiResponse.ok(assetService.createManual(asset, operatorName(authentication)));
  }

  /**
   * A null field leaves the stored value as it is.
   */
  public record UpdateRequest(
      String assetName,
      String assetType,
      String assetAddress,
      String importance,
      String assetStatus,
      String owner,
      String department,
      String techStack,
      String assetDesc,
      String geoLocation
  ) {}

  @PutMapping("/{assetCode}")
  public ApiResponse<Asset> update(@PathVariable String assetCode, @RequestBody UpdateRequest request,
                                   Authentication authentication) {
    // Every field is copied, nulls included; which asset is changed comes only from the path code.
    Asset patch = new Asset();
    patch.setAssetName(request.assetName());
    patch.setAssetType(request.assetType());
    patch.setAssetAddress(request.assetAddress());
    patch.setImportance(request.importance());
    patch.setAssetStatus(request.assetStatus());
    patch.setOwner(request.owner());
    patch.setDepartment(request.department());
    patch.setTechStack(request.techStack());
    patch.setAssetDesc(request.assetDesc());
    patch.setGeoLocation(request.geoLocation());
    return ApiResponse.ok(assetService.updateByAssetCode(assetCode, patch, operatorName(authentication)));
  }

  /**
   * The operator name goes with the delete, unlike claim deletion.
   */
  @DeleteMapping("/{assetCode}")
  public ApiResponse<Void> delete(@PathVariable String assetCode, Authentication authentication) {
    assetService.deleteByAssetCode(assetCode, operatorName(authentication));
    return ApiResponse.ok(null);
  }

  public record BatchDeleteRequest(List<String> assetCodes) {}

  /**
   * A body without assetCodes passes null to the service; the Integer it returns is sent back
   * unchanged.
   */
  @PostMapping("/batch-delete")
  public ApiResponse<Integer> deleteBatch(@RequestBody BatchDeleteRequest request, Authentication authentication) {
    return ApiResponse.ok(assetService.deleteByAssetCodes(request.assetCodes(), operatorName(authentication)));
  }
}
