/*
 * Exposes REST endpoints under /api/dict-items/{code} to list, create, update, toggle, delete and
 * batch-delete entries of four dictionaries, each kept in its own table and reached through its
 * own mapper. Each endpoint switches on the path code and calls a per-dictionary helper, and each
 * helper maps its entity to the shared DictItemDto, whose value is a path, port spec or
 * fingerprint depending on the table. Incoming values pass through a normalizer that trims,
 * reshapes and validates them, throwing BizException before anything is written. Every write that
 * succeeds calls logItem, and update, setEnabled and delete first take a snapshot so the log can
 * hold the state before the change. The codes subdomain and common_ports are refused with
 * BAD_REQUEST on every endpoint, and any other unknown code gets NOT_FOUND.
 */
package com.solrerio.dict.api;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.solrerio.common.api.ApiResponse;
import com.solrerio.common.api.PageResult;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.solrerio.common.util.PortSpecUtil;
import com.solrerio.dict.entity.DictAdminPath;
import com.solrerio.dict.entity.DictCdnFingerprint;
import com.solrerio.dict.entity.DictHighRiskPort;
import com.solrerio.dict.entity.DictSensitivePath;
import com.solrerio.dict.mapper.DictAdminPathMapper;
import com.solrerio.dict.mapper.DictCdnFingerprintMapper;
import com.solrerio.dict.mapper.DictHighRiskPortMapper;
import com.solrerio.dict.mapper.DictSensitivePathMapper;
import com.solrerio.log.service.OpsLogService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

@RestController
@RequestMapping("/api/dict-items")
public class DictItemController {
	/**
	 * One mapper per editable dictionary table; the code string picks which one a request touches,
	 * and no state is shared between them.
	 */
	private final DictAdminPathMapper dictAdminPathMapper;
	private final DictSensitivePathMapper dictSensitivePathMapper;
	private final DictHighRiskPortMapper dictHighRiskPortMapper;
	private final DictCdnFingerprintMapper dictCdnFingerprintMapper;
	/**
	 * Receives one success entry per completed write, carrying before and after snapshots.
	 */
	private final OpsLogService opsLogService;

	public DictItemController(
			DictAdminPathMapper dictAdminPathMapper,
			DictSensitivePathMapper dictSensitivePathMapper,
			DictHighRiskPortMapper dictHighRiskPortMapper,
			DictCdnFingerprintMapper dictCdnFingerprintMapper,
			OpsLogService opsLogService
	) {
		this.dictAdminPathMapper = dictAdminPathMapper;
		this.dictSensitivePathMapper = dictSensitivePathMapper;
		this.dictHighRiskPortMapper = dictHighRiskPortMapper;
		this.dictCdnFingerprintMapper = dictCdnFingerprintMapper;
		this.opsLogService = opsLogService;
	}

	/**
	 * Shared view of a row from any of the four tables; value is the pathValue, portSpec or
	 * fingerprintValue column, so callers see one shape whatever the code.
	 */
	public record DictItemDto(
			Long id,
			String value,
			String ruleText,
			Integer enabled,
			LocalDateTime updatedAt
	) {
	}

	@GetMapping("/{code}")
	public ApiResponse<PageResult<DictItemDto>> list(
			@PathVariable String code,
			@RequestParam(required = false) String keyword,
			@RequestParam(required = false) Integer enabled,
			@RequestParam(required = false, defaultValue = "1") Long page,
			@RequestParam(required = false, defaultValue = "20") Long size
	) {
		// Null keyword becomes empty, which the list helpers treat as no text filter; trimming
		// means a keyword of only spaces also turns the filter off.
		String kw = keyword == null ? "" : keyword.trim();
		// Page is clamped to at least 1, e.g. page=-3 becomes 1.
		long safePage = page == null ? 1 : Math.max(1, page);
		// Size is clamped to the range 1..200, e.g. size=500 gives 200 and size=0 gives 1.
		long safeSize = size == null ? 20 : Math.max(1, Math.min(size, 200));

		PageResult<DictItemDto> result;
		switch (code) {
			case "admin_path" -> result = listAdminPaths(kw, enabled, safePage, safeSize);
			case "sensitive_path" -> result = listSensitivePaths(kw, enabled, safePage, safeSize);
			case "high_risk_ports" -> result = listHighRiskPorts(kw, enabled, safePage, safeSize);
			case "cdn_fingerprint" -> result = listCdnFingerprints(kw, enabled, safePage, safeSize);
			// These two codes are kept out of per-item editing and refused with BAD_REQUEST rather
			// than NOT_FOUND.
			case "subdomain", "common_ports" -> throw new BizException(ErrorCode.BAD_REQUEST, "扫描字典请使用批量编辑");
			default -> throw new BizException(ErrorCode.NOT_FOUND, "字典不存在");
		}

		return ApiResponse.ok(result);
	}

	public record UpsertRequest(
			@NotBlank(message = "value 不能为空")
			String value,
			String ruleText,
			Integer enabled
	) {
	}

	@PostMapping("/{code}")
	public ApiResponse<DictItemDto> create(
			@PathVariable String code,
			@Valid @RequestBody UpsertRequest request,
			Authentication authentication
	) {
		// One timestamp is taken per request, so createdAt and updatedAt of a new row are equal.
		LocalDateTime now = LocalDateTime.now();
		DictItemDto saved;
		switch (code) {
			case "admin_path" -> saved = createAdminPath(request, now);
			case "sensitive_path" -> saved = createSensitivePath(request, now);
			case "high_risk_ports" -> saved = createHighRiskPort(request, now);
			case "cdn_fingerprint" -> saved = createCdnFingerprint(request, now);
			case "subdomain", "common_ports" -> throw new BizException(ErrorCode.BAD_REQUEST, "扫描字典请使用批量编辑");
			default -> throw new BizException(ErrorCode.NOT_FOUND, "字典不存在");
		}
		// Map.of rejects null values, which holds here because saved.value has already passed a
		// normalizer that never returns null or empty.
		logItem("DICT_ITEM_CREATE", code, null, saved, Map.of("dictCode", code, "value", saved.value), operatorName(authentication));
		return ApiResponse.ok(saved);
	}

	@PutMapping("/{code}/{id}")
	public ApiResponse<DictItemDto> update(
			@PathVariable String code,
			@PathVariable Long id,
			@Valid @RequestBody UpsertRequest request,
			Authentication authentication
	) {
		LocalDateTime now = LocalDateTime.now();
		// The snapshot must be read before the helper writes, or the log would show the new state
		// as the old one; it is null when the id does not exist, and the helper then throws
		// NOT_FOUND so nothing is logged.
		DictItemDto before = snapshot(code, id);
		DictItemDto saved;
		switch (code) {
			case "admin_path" -> saved = updateAdminPath(id, request, now);
			case "sensitive_path" -> saved = updateSensitivePath(id, request, now);
			case "high_risk_ports" -> saved = updateHighRiskPort(id, request, now);
			case "cdn_fingerprint" -> saved = updateCdnFingerprint(id, request, now);
			case "subdomain", "common_ports" -> throw new BizException(ErrorCode.BAD_REQUEST, "扫描字典请使用批量编辑");
			default -> throw new BizException(ErrorCode.NOT_FOUND, "字典不存在");
		}
		// The detail map records only the new value; the old one is carried by the before
		// snapshot.
		logItem("DICT_ITEM_UPDATE", code, before, saved, Map.of("dictCode", code, "value", saved.value), operatorName(authentication));
		return ApiResponse.ok(saved);
	}

	/**
	 * Only the flag is accepted; its range is not checked, so any integer is stored as given.
	 */
	public record SetEnabledRequest(
			@NotNull(message = "enabled 不能为空")
			Integer enabled
	) {
	}

	@PostMapping("/{code}/{id}/enabled")
	public ApiResponse<DictItemDto> setEnabled(
			@PathVariable String code,
			@PathVariable Long id,
			@Valid @RequestBody SetEnabledRequest request,
			Authentication authentication
	) {
		LocalDateTime now = LocalDateTime.now();
		// For an unknown code, snapshot falls to its default branch and returns null, and the
		// switch below still throws before any write.
		DictItemDto before = snapshot(code, id);
		DictItemDto saved;
		switch (code) {
			case "admin_path" -> saved = setEnabledAdminPath(id, request.enabled, now);
			case "sensitive_path" -> saved = setEnabledSensitivePath(id, request.enabled, now);
			case "high_risk_ports" -> saved = setEnabledHighRiskPort(id, request.enabled, now);
			case "cdn_fingerprint" -> saved = setEnabledCdnFingerprint(id, request.enabled, now);
			case "subdomain", "common_ports" -> throw new BizException(ErrorCode.BAD_REQUEST, "扫描字典请使用批量编辑");
			default -> throw new BizException(ErrorCode.NOT_FOUND, "字典不存在");
		}
		// request.enabled is non-null here because @NotNull is enforced through @Valid, which
		// Map.of needs.
		logItem("DICT_ITEM_SET_ENABLED", code, before, saved, Map.of("dictCode", code, "enabled", request.enabled), operatorName(authentication));
		return ApiResponse.ok(saved);
	}

	@DeleteMapping("/{code}/{id}")
	public ApiResponse<Void> delete(
			@PathVariable String code,
			@PathVariable Long id,
			Authentication authentication
	) {
		// Read before deleting, since the row is gone afterwards and the log needs its value.
		DictItemDto before = snapshot(code, id);
		switch (code) {
			case "admin_path" -> dictAdminPathMapper.deleteById(id);
			case "sensitive_path" -> dictSensitivePathMapper.deleteById(id);
			case "high_risk_ports" -> dictHighRiskPortMapper.deleteById(id);
			case "cdn_fingerprint" -> dictCdnFingerprintMapper.deleteById(id);
			case "subdomain", "common_ports" -> throw new BizException(ErrorCode.BAD_REQUEST, "扫描字典请使用批量编辑");
			default -> throw new BizException(ErrorCode.NOT_FOUND, "字典不存在");
		}
		// A missing id still reaches deleteById, but with no snapshot there is nothing to log, so
		// the request returns ok silently.
		if (before != null) {
			logItem("DICT_ITEM_DELETE", code, before, null, Map.of("dictCode", code, "value", before.value), operatorName(authentication));
		}
		return ApiResponse.ok(null);
	}

	public record BatchDeleteRequest(List<Long> ids) {
	}

	@PostMapping("/{code}/batch-delete")
	public ApiResponse<Integer> deleteBatch(
			@PathVariable String code,
			@RequestBody BatchDeleteRequest request,
			Authentication authentication
	) {
		// This return happens before the code is checked, so an empty request returns 0 even for
		// an unknown or refused code.
		if (request == null || request.ids == null || request.ids.isEmpty()) {
			return ApiResponse.ok(0);
		}
		int deleted;
		switch (code) {
			// The count is what the mapper reports as removed, so ids that do not exist do not add
			// to it.
			case "admin_path" -> deleted = dictAdminPathMapper.deleteBatchIds(request.ids);
			case "sensitive_path" -> deleted = dictSensitivePathMapper.deleteBatchIds(request.ids);
			case "high_risk_ports" -> deleted = dictHighRiskPortMapper.deleteBatchIds(request.ids);
			case "cdn_fingerprint" -> deleted = dictCdnFingerprintMapper.deleteBatchIds(request.ids);
			case "subdomain", "common_ports" -> throw new BizException(ErrorCode.BAD_REQUEST, "扫描字典请使用批量编辑");
			default -> throw new BizException(ErrorCode.NOT_FOUND, "字典不存在");
		}
		// No per-row snapshots are taken for batch deletes; the log holds only the requested ids
		// and the count.
		logItem("DICT_ITEM_BATCH_DELETE", code, null, null, Map.of("dictCode", code, "ids", request.ids, "deleted", deleted), operatorName(authentication));
		return ApiResponse.ok(deleted);
	}

	/**
	 * Copies detail into a LinkedHashMap so the entry order given by the caller is kept and a null
	 * detail still yields a map.
	 */
	private void logItem(String action, String dictCode, DictItemDto before, DictItemDto after, Map<String, Object> detail, String operator) {
		Map<String, Object> detailMap = new LinkedHashMap<>();
		if (detail != null) {
			detailMap.putAll(detail);
		}
		// The target value prefers the new state, then falls back to the old one, e.g. a delete
		// logs before.value, and null is passed only when both snapshots are null, as in batch
		// delete.
		opsLogService.logSuccess(action, dictCode, after == null ? (before == null ? null : before.value) : after.value, before, after, detailMap, operator);
	}

	private String operatorName(Authentication authentication) {
		// Requests without an Authentication are logged under the name system.
		return authentication == null ? "system" : authentication.getName();
	}

	/**
	 * Returns null for a null id, an unknown code or a row that does not exist, so callers can use
	 * null to mean nothing to record.
	 */
	private DictItemDto snapshot(String code, Long id) {
		if (id == null) {
			return null;
		}
		return switch (code) {
			case "admin_path" -> {
				DictAdminPath it = dictAdminPathMapper.selectById(id);
				yield it == null ? null : new DictItemDto(it.getId(), it.getPathValue(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
			}
			case "sensitive_path" -> {
				DictSensitivePath it = dictSensitivePathMapper.selectById(id);
				yield it == null ? null : new DictItemDto(it.getId(), it.getPathValue(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
			}
			case "high_risk_ports" -> {
				DictHighRiskPort it = dictHighRiskPortMapper.selectById(id);
				yield it == null ? null : new DictItemDto(it.getId(), it.getPortSpec(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
			}
			case "cdn_fingerprint" -> {
				DictCdnFingerprint it = dictCdnFingerprintMapper.selectById(id);
				yield it == null ? null : new DictItemDto(it.getId(), it.getFingerprintValue(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
			}
			default -> null;
		};
	}

	/**
	 * The keyword is matched against both the value and the rule text inside one nested group, so
	 * the SQL reads enabled = ? AND (value LIKE ? OR rule LIKE ?) and the OR cannot escape the
	 * enabled filter.
	 */
	private PageResult<DictItemDto> listAdminPaths(String keyword, Integer enabled, long page, long size) {
		LambdaQueryWrapper<DictAdminPath> qw = new LambdaQueryWrapper<>();
		if (enabled != null) {
			qw.eq(DictAdminPath::getEnabled, enabled);
		}
		if (!keyword.isBlank()) {
			qw.and(w -> w.like(DictAdminPath::getPathValue, keyword).or().like(DictAdminPath::getRuleText, keyword));
		}
		// Newest changes come first, because create, update and setEnabled all set updatedAt.
		qw.orderByDesc(DictAdminPath::getUpdatedAt);

		Page<DictAdminPath> p = new Page<>(page, size);
		Page<DictAdminPath> res = dictAdminPathMapper.selectPage(p, qw);
		List<DictItemDto> rows = res.getRecords().stream()
				.map(x -> new DictItemDto(x.getId(), x.getPathValue(), x.getRuleText(), x.getEnabled(), x.getUpdatedAt()))
				.toList();
		// page and size are echoed from the request, while total comes from the paged query.
		return new PageResult<>(page, size, res.getTotal(), rows);
	}

	/**
	 * Same query shape as listAdminPaths, on the sensitive path table.
	 */
	private PageResult<DictItemDto> listSensitivePaths(String keyword, Integer enabled, long page, long size) {
		LambdaQueryWrapper<DictSensitivePath> qw = new LambdaQueryWrapper<>();
		if (enabled != null) {
			qw.eq(DictSensitivePath::getEnabled, enabled);
		}
		if (!keyword.isBlank()) {
			qw.and(w -> w.like(DictSensitivePath::getPathValue, keyword).or().like(DictSensitivePath::getRuleText, keyword));
		}
		qw.orderByDesc(DictSensitivePath::getUpdatedAt);

		Page<DictSensitivePath> p = new Page<>(page, size);
		Page<DictSensitivePath> res = dictSensitivePathMapper.selectPage(p, qw);
		List<DictItemDto> rows = res.getRecords().stream()
				.map(x -> new DictItemDto(x.getId(), x.getPathValue(), x.getRuleText(), x.getEnabled(), x.getUpdatedAt()))
				.toList();
		return new PageResult<>(page, size, res.getTotal(), rows);
	}

	/**
	 * Same query shape; the keyword is matched as text against the stored spec, so searching 80
	 * also finds 8080.
	 */
	private PageResult<DictItemDto> listHighRiskPorts(String keyword, Integer enabled, long page, long size) {
		LambdaQueryWrapper<DictHighRiskPort> qw = new LambdaQueryWrapper<>();
		if (enabled != null) {
			qw.eq(DictHighRiskPort::getEnabled, enabled);
		}
		if (!keyword.isBlank()) {
			qw.and(w -> w.like(DictHighRiskPort::getPortSpec, keyword).or().like(DictHighRiskPort::getRuleText, keyword));
		}
		qw.orderByDesc(DictHighRiskPort::getUpdatedAt);

		Page<DictHighRiskPort> p = new Page<>(page, size);
		Page<DictHighRiskPort> res = dictHighRiskPortMapper.selectPage(p, qw);
		List<DictItemDto> rows = res.getRecords().stream()
				.map(x -> new DictItemDto(x.getId(), x.getPortSpec(), x.getRuleText(), x.getEnabled(), x.getUpdatedAt()))
				.toList();
		return new PageResult<>(page, size, res.getTotal(), rows);
	}

	/**
	 * Same query shape; stored fingerprints are lowercase, so an uppercase keyword may miss them
	 * depending on the database collation.
	 */
	private PageResult<DictItemDto> listCdnFingerprints(String keyword, Integer enabled, long page, long size) {
		LambdaQueryWrapper<DictCdnFingerprint> qw = new LambdaQueryWrapper<>();
		if (enabled != null) {
			qw.eq(DictCdnFingerprint::getEnabled, enabled);
		}
		if (!keyword.isBlank()) {
			qw.and(w -> w.like(DictCdnFingerprint::getFingerprintValue, keyword).or().like(DictCdnFingerprint::getRuleText, keyword));
		}
		qw.orderByDesc(DictCdnFingerprint::getUpdatedAt);

		Page<DictCdnFingerprint> p = new Page<>(page, size);
		Page<DictCdnFingerprint> res = dictCdnFingerprintMapper.selectPage(p, qw);
		List<DictItemDto> rows = res.getRecords().stream()
				.map(x -> new DictItemDto(x.getId(), x.getFingerprintValue(), x.getRuleText(), x.getEnabled(), x.getUpdatedAt()))
				.toList();
		return new PageResult<>(page, size, res.getTotal(), rows);
	}

	private DictItemDto createAdminPath(UpsertRequest request, LocalDateTime now) {
		DictAdminPath it = new DictAdminPath();
		it.setPathValue(normalizePath(request.value));
		// An omitted enabled flag creates the entry as enabled (1).
		it.setEnabled(request.enabled == null ? 1 : request.enabled);
		it.setRuleText(blankToNull(request.ruleText));
		it.setCreatedAt(now);
		it.setUpdatedAt(now);
		dictAdminPathMapper.insert(it);
		// The id is read after insert so the DTO carries whatever key the insert set on the
		// entity.
		return new DictItemDto(it.getId(), it.getPathValue(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
	}

	private DictItemDto createSensitivePath(UpsertRequest request, LocalDateTime now) {
		DictSensitivePath it = new DictSensitivePath();
		it.setPathValue(normalizePath(request.value));
		it.setEnabled(request.enabled == null ? 1 : request.enabled);
		it.setRuleText(blankToNull(request.ruleText));
		it.setCreatedAt(now);
		it.setUpdatedAt(now);
		dictSensitivePathMapper.insert(it);
		return new DictItemDto(it.getId(), it.getPathValue(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
	}

	private DictItemDto createHighRiskPort(UpsertRequest request, LocalDateTime now) {
		// Normalizing before the entity is built means a bad spec throws before anything is
		// inserted.
		String portSpec = normalizePortSpec(request.value);
		DictHighRiskPort it = new DictHighRiskPort();
		it.setPortSpec(portSpec);
		it.setEnabled(request.enabled == null ? 1 : request.enabled);
		it.setRuleText(blankToNull(request.ruleText));
		it.setCreatedAt(now);
		it.setUpdatedAt(now);
		dictHighRiskPortMapper.insert(it);
		return new DictItemDto(it.getId(), it.getPortSpec(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
	}

	private DictItemDto createCdnFingerprint(UpsertRequest request, LocalDateTime now) {
		// Normalized first, so the stored value is lowercase without a leading or trailing dot.
		String fingerprint = normalizeCdnFingerprint(request.value);
		DictCdnFingerprint it = new DictCdnFingerprint();
		it.setFingerprintValue(fingerprint);
		it.setEnabled(request.enabled == null ? 1 : request.enabled);
		it.setRuleText(blankToNull(request.ruleText));
		it.setCreatedAt(now);
		it.setUpdatedAt(now);
		dictCdnFingerprintMapper.insert(it);
		return new DictItemDto(it.getId(), it.getFingerprintValue(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
	}

	/**
	 * Update replaces the value and rule text in full but changes enabled only when it is sent;
	 * createdAt is left as loaded.
	 */
	private DictItemDto updateAdminPath(Long id, UpsertRequest request, LocalDateTime now) {
		DictAdminPath it = dictAdminPathMapper.selectById(id);
		if (it == null) {
			throw new BizException(ErrorCode.NOT_FOUND, "item not found");
		}
		it.setPathValue(normalizePath(request.value));
		if (request.enabled != null) {
			it.setEnabled(request.enabled);
		}
		it.setRuleText(blankToNull(request.ruleText));
		it.setUpdatedAt(now);
		dictAdminPathMapper.updateById(it);
		return new DictItemDto(it.getId(), it.getPathValue(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
	}

	private DictItemDto updateSensitivePath(Long id, UpsertRequest request, LocalDateTime now) {
		DictSensitivePath it = dictSensitivePathMapper.selectById(id);
		if (it == null) {
			throw new BizException(ErrorCode.NOT_FOUND, "item not found");
		}
		it.setPathValue(normalizePath(request.value));
		if (request.enabled != null) {
			it.setEnabled(request.enabled);
		}
		it.setRuleText(blankToNull(request.ruleText));
		it.setUpdatedAt(now);
		dictSensitivePathMapper.updateById(it);
		return new DictItemDto(it.getId(), it.getPathValue(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
	}

	private DictItemDto updateHighRiskPort(Long id, UpsertRequest request, LocalDateTime now) {
		DictHighRiskPort it = dictHighRiskPortMapper.selectById(id);
		if (it == null) {
			throw new BizException(ErrorCode.NOT_FOUND, "item not found");
		}
		// Format is checked only after the row is found, so a missing id reports NOT_FOUND even
		// with a malformed spec.
		String portSpec = normalizePortSpec(request.value);
		it.setPortSpec(portSpec);
		if (request.enabled != null) {
			it.setEnabled(request.enabled);
		}
		it.setRuleText(blankToNull(request.ruleText));
		it.setUpdatedAt(now);
		dictHighRiskPortMapper.updateById(it);
		return new DictItemDto(it.getId(), it.getPortSpec(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
	}

	private DictItemDto updateCdnFingerprint(Long id, UpsertRequest request, LocalDateTime now) {
		DictCdnFingerprint it = dictCdnFingerprintMapper.selectById(id);
		if (it == null) {
			throw new BizException(ErrorCode.NOT_FOUND, "item not found");
		}
		it.setFingerprintValue(normalizeCdnFingerprint(request.value));
		if (request.enabled != null) {
			it.setEnabled(request.enabled);
		}
		it.setRuleText(blankToNull(request.ruleText));
		it.setUpdatedAt(now);
		dictCdnFingerprintMapper.updateById(it);
		return new DictItemDto(it.getId(), it.getFingerprintValue(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
	}

	/**
	 * Only the flag and updatedAt change; value and rule text are written back as loaded.
	 */
	private DictItemDto setEnabledAdminPath(Long id, Integer enabled, LocalDateTime now) {
		DictAdminPath it = dictAdminPathMapper.selectById(id);
		if (it == null) {
			throw new BizException(ErrorCode.NOT_FOUND, "item not found");
		}
		it.setEnabled(enabled);
		it.setUpdatedAt(now);
		dictAdminPathMapper.updateById(it);
		return new DictItemDto(it.getId(), it.getPathValue(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
	}

	private DictItemDto setEnabledSensitivePath(Long id, Integer enabled, LocalDateTime now) {
		DictSensitivePath it = dictSensitivePathMapper.selectById(id);
		if (it == null) {
			throw new BizException(ErrorCode.NOT_FOUND, "item not found");
		}
		it.setEnabled(enabled);
		it.setUpdatedAt(now);
		dictSensitivePathMapper.updateById(it);
		return new DictItemDto(it.getId(), it.getPathValue(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
	}

	private DictItemDto setEnabledHighRiskPort(Long id, Integer enabled, LocalDateTime now) {
		DictHighRiskPort it = dictHighRiskPortMapper.selectById(id);
		if (it == null) {
			throw new BizException(ErrorCode.NOT_FOUND, "item not found");
		}
		it.setEnabled(enabled);
		it.setUpdatedAt(now);
		dictHighRiskPortMapper.updateById(it);
		return new DictItemDto(it.getId(), it.getPortSpec(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
	}

	private DictItemDto setEnabledCdnFingerprint(Long id, Integer enabled, LocalDateTime now) {
		DictCdnFingerprint it = dictCdnFingerprintMapper.selectById(id);
		if (it == null) {
			throw new BizException(ErrorCode.NOT_FOUND, "item not found");
		}
		it.setEnabled(enabled);
		it.setUpdatedAt(now);
		dictCdnFingerprintMapper.updateById(it);
		return new DictItemDto(it.getId(), it.getFingerprintValue(), it.getRuleText(), it.getEnabled(), it.getUpdatedAt());
	}

	/**
	 * Trims and maps empty to null, e.g. "  note " gives "note" and "   " gives null, so blank
	 * rule text is never stored.
	 */
	private static String blankToNull(String s) {
		if (s == null) {
			return null;
		}
		String v = s.trim();
		return v.isEmpty() ? null : v;
	}

	private static String normalizePath(String raw) {
		// The length limit is checked after the slash is added, so a 255-character input without a
		// leading slash becomes 256 and is rejected; e.g. " admin " becomes "/admin".
		String v = raw == null ? "" : raw.trim();
		if (v.isEmpty()) {
			throw new BizException(ErrorCode.BAD_REQUEST, "路径不能为空");
		}
		if (!v.startsWith("/")) {
			v = "/" + v;
		}
		if (v.length() > 255) {
			throw new BizException(ErrorCode.BAD_REQUEST, "路径过长");
		}
		return v;
	}

	private static String normalizePortSpec(String raw) {
		String v = raw == null ? "" : raw.trim();
		if (v.isEmpty()) {
			throw new BizException(ErrorCode.BAD_REQUEST, "端口不能为空");
		}
		// Length and the character whitelist (digits, comma, semicolon, whitespace, hyphen) are
		// checked before PortSpecUtil parses the text.
		if (v.length() > 64) {
			throw new BizException(ErrorCode.BAD_REQUEST, "端口表达式过长");
		}
		if (!v.matches("^[0-9,;\\s-]+$")) {
			throw new BizException(ErrorCode.BAD_REQUEST, "端口格式不合法");
		}
		// The set only collects what PortSpecUtil.addPorts accepts; an empty result means no
		// usable port was found, and the error is raised here.
		Set<Integer> tmp = new LinkedHashSet<>();
		PortSpecUtil.addPorts(tmp, v);
		if (tmp.isEmpty()) {
			throw new BizException(ErrorCode.BAD_REQUEST, "端口不合法");
		}
		// Runs of commas, semicolons and whitespace collapse to one comma while hyphens stay, e.g.
		// "80; 443  8080-8090" becomes "80,443,8080-8090".
		return v.replaceAll("[,;\\s]+", ",");
	}

	private static String normalizeCdnFingerprint(String raw) {
		// Lowercased together with the trim, so the whitelist below only needs lowercase letters.
		String v = raw == null ? "" : raw.trim().toLowerCase();
		if (v.isEmpty()) {
			throw new BizException(ErrorCode.BAD_REQUEST, "指纹不能为空");
		}
		// Only one dot is removed from each end, e.g. " .CDN.Example.NET. " becomes
		// "cdn.example.net".
		if (v.startsWith(".")) {
			v = v.substring(1);
		}
		if (v.endsWith(".")) {
			v = v.substring(0, v.length() - 1);
		}
		if (v.length() > 255) {
			throw new BizException(ErrorCode.BAD_REQUEST, "指纹过长");
		}
		// This also rejects a value emptied by stripping, e.g. "." becomes "", which passes the
		// length check but fails because the pattern needs at least one character.
		if (!v.matches("^[a-z0-9.-]+$")) {
			throw new BizException(ErrorCode.BAD_REQUEST, "指纹格式不合法");
		}
		return v;
	}
}
