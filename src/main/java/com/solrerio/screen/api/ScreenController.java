/*
 * Exposes the screen token endpoints. One hands out a fresh token from ScreenTokenService, and the
 * other reports whether a given token is still valid.
 */
package com.solrerio.screen.api;

import com.solrerio.common.api.ApiResponse;
import com.solrerio.screen.ScreenTokenService;

import jakarta.validation.constraints.NotBlank;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/screen")
public class ScreenController {
  private final ScreenTokenService tokenService;

  public ScreenController(ScreenTokenService tokenService) {
    this.tokenService = tokenService;
  }

  public record ScreenTokenResponse(String token) {}

  @GetMapping("/token")
  public ApiResponse<ScreenTokenResponse> issue(Authentication authentication) {
    return ApiResponse.ok(new ScreenTokenResponse(tokenService.issue()));
  }

  public record VerifyResponse(boolean valid) {}

  /**
   * An unknown or expired token yields valid=false rather than an error. A valid token also has
   * its lifetime reset to the full TTL by this check.
   */
  @GetMapping("/token/verify")
  public ApiResponse<VerifyResponse> verify(@RequestParam @NotBlank String token) {
    return ApiResponse.ok(new VerifyResponse(tokenService.verifyAndRefresh(token)));
  }
}
