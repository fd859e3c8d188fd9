/*
 * Serves /api/asset-claims: paging claim-pool entries, claiming one into an asset, and deleting
 * one or many, each by delegating to AssetService and wrapping its result in ApiResponse.ok.
 * Paging values are clamped by RequestParams before the service sees them. A claim copies the
 * validated request into a new Asset and passes it, with the caller's name, to AssetService.claim;
 * the controller holds no state besides the injected service.
 */
package com.solrerio.asset.api;

import static com.solrerio.asset.api.RequestParams.normalizePage;
import static com.solrerio.asset.api.RequestParams.normalizeSize;
import static com.solrerio.asset.api.RequestParams.operatorName;

import com.solrerio.asset.entity.Asset;
import com.solrerio.asset.entity.AssetClaimPool;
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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lists the unclaimed addresses found by scans and turns one into an asset.
 */
@RestController
@RequestMapping("/api/asset-claims")
public class AssetClaimController {
  private final AssetService assetService;

  public AssetClaimController(AssetService assetService) {
    this.assetService = assetService;
  }

  /**
   * A missing or non-positive page becomes 1; size defaults to 20 and is capped at 200, so
   * size=500 asks for 200 rows. Filters left out arrive as null.
   */
  @GetMapping
  public ApiResponse<PageResult<AssetClaimPool>> list(@RequestParam(required = false) Long page,
                                                      @RequestParam(required = false) Long size,
                                                      @RequestParam(required = false) String discoveredType,
                                                      @RequestParam(required = false) String keyword) {
    return ApiResponse.ok(assetService.pageClaims(discoveredType, keyword, normalizePage(page), normalizeSize(size)));
  }

  /**
   * The asset's address is the claimed one; geoLocation falls back to the claim's.
   */
  public record ClaimRequest(
      @NotBlank(message = "资产名称不能为空") String assetName,
      String assetType,
      String importance,
      String assetStatus,
      String owner,
      String department,
      String techStack,
      String assetDesc,
      String geoLocation
  ) {}

  @PostMapping("/{claimCode}/claim")
  public ApiResponse<Asset> claim(@PathVariable String claimCode, @Valid @RequestBody ClaimRequest request,
                                  Authentication authentication) {
    // Only caller-chosen fields are copied; id, code, address and timestamps stay null for
    // AssetService.claim to settle.
    Asset claimAs = new Asset();
    claimAs.setAssetName(request.assetName());
    claimAs.setAssetType(request.assetType());
    claimAs.setImportance(request.importance());
    claimAs.setAssetStatus(request.assetStatus());
    claimAs.setOwner(request.owner());
    claimAs.setDepartment(request.department());
    claimAs.setTechStack(request.techStack());
    claimAs.setAssetDesc(request.assetDesc());
    claimAs.setGeoLocation(request.geoLocation());
    // Without an Authentication the operator name is system.
    return ApiResponse.ok(assetService.claim(claimCode, claimAs, operatorName(authentication)));
  }

  /**
   * Unlike asset deletion, no operator name is passed here.
   */
  @DeleteMapping("/{claimCode}")
  public ApiResponse<Void> delete(@PathVariable String claimCode) {
    assetService.deleteClaimByCode(claimCode);
    return ApiResponse.ok(null);
  }

  public record BatchDeleteRequest(List<String> claimCodes) {}

  /**
   * The body must be present, but its claimCodes may be null or empty and is handed to the service
   * unchanged; the response carries the Integer the service returns.
   */
  @PostMapping("/batch-delete")
  public ApiResponse<Integer> deleteBatch(@RequestBody BatchDeleteRequest request) {
    return ApiResponse.ok(assetService.deleteClaims(request.claimCodes()));
  }
}
