/*
 * Serves dashboard data to callers who hold a screen token rather than a login. Each endpoint
 * checks the token first and only then delegates to ScreenDashboardService. Because the check goes
 * through verifyAndRefresh, every data request also extends the token's lifetime.
 */
package com.solrerio.screen.api;

import com.solrerio.common.api.ApiResponse;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.solrerio.screen.ScreenTokenService;
import com.solrerio.screen.service.ScreenDashboardService;

import jakarta.validation.constraints.NotBlank;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/screen")
public class ScreenDashboardController {
  private final ScreenTokenService tokenService;
  private final ScreenDashboardService dashboardService;

  public ScreenDashboardController(ScreenTokenService tokenService, ScreenDashboardService dashboardService) {
    this.tokenService = tokenService;
    this.dashboardService = dashboardService;
  }

  @GetMapping("/overview")
  public ApiResponse<ScreenDashboardService.Overview> overview(@RequestParam @NotBlank String token) {
    ensureTokenValid(token);
    return ApiResponse.ok(dashboardService.overview());
  }

  /**
   * The mode defaults to asset when omitted and is passed on unchanged, so the dashboard service
   * decides what each value means.
   */
  @GetMapping("/geo")
  public ApiResponse<ScreenDashboardService.GeoResponse> geo(
      @RequestParam @NotBlank String token,
      @RequestParam(defaultValue = "asset") String mode
  ) {
    ensureTokenValid(token);
    return ApiResponse.ok(dashboardService.geo(mode));
  }

  /**
   * An unknown or expired token stops the request with a FORBIDDEN business error before any
   * dashboard data is read.
   */
  private void ensureTokenValid(String token) {
    if (!tokenService.verifyAndRefresh(token)) {
      throw new BizException(ErrorCode.FORBIDDEN, "访问令牌无效");
    }
  }
}
