/*
 * Exposes a risk's status-log rows, newest first, and deletes log rows singly or in a batch by
 * primary key, going straight to RiskLogMapper without the service layer.
 */
package com.solrerio.risk.api;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.solrerio.common.api.ApiResponse;
import com.solrerio.risk.entity.RiskLog;
import com.solrerio.risk.mapper.RiskLogMapper;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/risks")
public class RiskLogController {
	private final RiskLogMapper riskLogMapper;

	public RiskLogController(RiskLogMapper riskLogMapper) {
		this.riskLogMapper = riskLogMapper;
	}

	@GetMapping("/{riskCode}/logs")
	public ApiResponse<List<RiskLog>> logs(@PathVariable String riskCode) {
		// Returns only logs whose risk code matches, newest first; "LIMIT 200" is appended as raw
		// SQL, so at most 200 rows come back.
		return ApiResponse.ok(riskLogMapper.selectList(
				new LambdaQueryWrapper<RiskLog>()
						.eq(RiskLog::getRiskCode, riskCode)
						.orderByDesc(RiskLog::getCreatedAt)
						.last("LIMIT 200")));
	}

	@DeleteMapping("/logs/{id}")
	public ApiResponse<Void> delete(@PathVariable Long id) {
		// Deleting an id that matches no row does nothing and still answers ok.
		if (id != null) {
			riskLogMapper.deleteById(id);
		}
		return ApiResponse.ok(null);
	}

	public record BatchDeleteRequest(List<Long> ids) {}

	@PostMapping("/logs/batch-delete")
	public ApiResponse<Integer> batchDelete(@RequestBody BatchDeleteRequest request) {
		// A null body, null list or empty list returns 0 without touching the database.
		if (request == null || request.ids() == null || request.ids().isEmpty()) {
			return ApiResponse.ok(0);
		}
		// The returned count is the number of rows the mapper reports as deleted, so ids that
		// match no row are not counted.
		int deleted = riskLogMapper.deleteBatchIds(request.ids());
		return ApiResponse.ok(deleted);
	}

}
