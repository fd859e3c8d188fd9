/*
 * Serves the risk REST endpoints under /api/risks and delegates every operation to RiskService,
 * wrapping each result in ApiResponse. The list endpoint clamps paging input before querying. The
 * status change takes its operator from the authenticated principal's name, not from the request
 * body. Single and batch deletes both go through the service, which also removes each risk's log
 * rows.
 */
package com.solrerio.risk.api;

import com.solrerio.common.api.ApiResponse;
import com.solrerio.common.api.PageResult;
import com.solrerio.risk.entity.RiskItem;
import com.solrerio.risk.service.RiskService;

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

@RestController
@RequestMapping("/api/risks")
public class RiskController {
	private final RiskService riskService;

	public RiskController(RiskService riskService) {
		this.riskService = riskService;
	}

	/**
	 * All four query parameters are optional; page and size are normalized here, and blank status
	 * or keyword values are ignored by the service.
	 */
	@GetMapping
	public ApiResponse<PageResult<RiskItem>> list(@RequestParam(required = false) Long page,
												  @RequestParam(required = false) Long size,
												  @RequestParam(required = false) String status,
												  @RequestParam(required = false) String keyword) {
		long safePage = normalizePage(page);
		long safeSize = normalizeSize(size);
		return ApiResponse.ok(riskService.page(status, keyword, safePage, safeSize));
	}

	@GetMapping("/{riskCode}")
	public ApiResponse<RiskItem> get(@PathVariable String riskCode) {
		return ApiResponse.ok(riskService.getByRiskCode(riskCode));
	}

	public record ChangeStatusRequest(@NotBlank(message = "目标状态不能为空") String toStatus, String remark) {}

	@PostMapping("/{riskCode}/status")
	public ApiResponse<RiskItem> changeStatus(@PathVariable String riskCode,
										  @Valid @RequestBody ChangeStatusRequest request,
										  Authentication authentication) {
		// The operator recorded in the status log is authentication.getName(), so a client cannot
		// choose the name written to the log.
		return ApiResponse.ok(riskService.changeStatus(
				riskCode,
				request.toStatus(),
				authentication.getName(),
				request.remark()
		));
	}

	/**
	 * A code with no matching risk ends without error in the service, so this still answers ok.
	 */
	@DeleteMapping("/{riskCode}")
	public ApiResponse<Void> delete(@PathVariable String riskCode) {
		riskService.deleteByRiskCode(riskCode);
		return ApiResponse.ok(null);
	}

	public record BatchDeleteRequest(List<String> riskCodes) {}

	/**
	 * A missing body becomes an empty list and yields 0; otherwise the count is the number of
	 * non-blank codes processed, including codes that matched no row.
	 */
	@PostMapping("/batch-delete")
	public ApiResponse<Integer> deleteBatch(@RequestBody BatchDeleteRequest request) {
		int deleted = riskService.deleteByRiskCodes(request == null ? List.of() : request.riskCodes());
		return ApiResponse.ok(deleted);
	}

	/**
	 * Maps null or any value below 1 to the first page, e.g. 0 -> 1 and 3 -> 3.
	 */
	private static long normalizePage(Long page) {
		if (page == null || page < 1) {
			return 1;
		}
		return page;
	}

	/**
	 * Null or values below 1 fall back to 20 rows, and larger requests are capped at 200, e.g. 500
	 * -> 200 and 50 -> 50.
	 */
	private static long normalizeSize(Long size) {
		if (size == null || size < 1) {
			return 20;
		}
		return Math.min(size, 200);
	}
}
