/*
 * Read-only GET endpoint under /openapi/assets that passes eight optional query filters unchanged
 * to AssetService.listOpenAssets and wraps the resulting list in ApiResponse.ok. Filters left out
 * of the request arrive as null, and how they narrow the result is decided by the service.
 */
package com.solrerio.openapi.api;

import com.solrerio.asset.entity.Asset;
import com.solrerio.asset.service.AssetService;
import com.solrerio.common.api.ApiResponse;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/openapi/assets")
public class OpenAssetController {
  private final AssetService assetService;

  public OpenAssetController(AssetService assetService) {
    this.assetService = assetService;
  }

  @GetMapping
  public ApiResponse<List<Asset>> list(@RequestParam(required = false) String status,
                                       @RequestParam(required = false) String assetType,
                                       @RequestParam(required = false) String importance,
                                       @RequestParam(required = false) String owner,
                                       @RequestParam(required = false) String department,
                                       @RequestParam(required = false) String assetCode,
                                       @RequestParam(required = false) String assetName,
                                       @RequestParam(required = false) String assetAddress) {
    // The arguments must keep this order to match the listOpenAssets parameter list.
    return ApiResponse.ok(assetService.listOpenAssets(status, assetType, importance, owner,
        department, assetCode, assetName, assetAddress));
  }
}
