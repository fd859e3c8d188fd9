/*
 * Keeps risk items and their status-log rows, identifying a detected risk by asset code, risk type
 * and title together. Two detection paths create or refresh items: upsertDetected sends an alarm
 * for new items after commit, while detectFromAssess writes log rows and returns flags so its
 * caller decides on alerting. changeStatus moves an item between the three allowed statuses and
 * logs each real change. Deletes remove log rows before the item. Every method that writes an item
 * also clears the dashboard caches.
 */
package com.solrerio.risk.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.solrerio.alarm.service.AlarmService;
import com.solrerio.common.api.PageResult;
import com.solrerio.common.cache.CacheEvictService;
import com.solrerio.common.code.CodeGenerator;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.solrerio.risk.entity.RiskItem;
import com.solrerio.risk.entity.RiskLog;
import com.solrerio.risk.mapper.RiskItemMapper;
import com.solrerio.risk.mapper.RiskLogMapper;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class RiskService {
	/**
	 * changeStatus accepts only these exact, case-sensitive values, while normalizeStatus maps
	 * anything outside the set to UNHANDLED.
	 */
	private static final Set<String> STATUSES = Set.of("UNHANDLED", "IGNORED", "RESOLVED");

	private final RiskItemMapper riskItemMapper;
	private final RiskLogMapper riskLogMapper;
	private final CodeGenerator codeGenerator;
	private final AlarmService alarmService;
	private final CacheEvictService cacheEvictService;

	public RiskService(RiskItemMapper riskItemMapper,
					   RiskLogMapper riskLogMapper,
					   CodeGenerator codeGenerator,
					   AlarmService alarmService,
					   CacheEvictService cacheEvictService) {
		this.riskItemMapper = riskItemMapper;
		this.riskLogMapper = riskLogMapper;
		this.codeGenerator = codeGenerator;
		this.alarmService = alarmService;
		this.cacheEvictService = cacheEvictService;
	}

	/**
	 * Unpaged variant: a blank status means no filter, and the most recently updated items come
	 * first.
	 */
	public List<RiskItem> list(String status) {
		LambdaQueryWrapper<RiskItem> qw = new LambdaQueryWrapper<>();
		if (status != null && !status.isBlank()) {
			qw.eq(RiskItem::getStatus, status);
		}
		qw.orderByDesc(RiskItem::getUpdatedAt);
		return riskItemMapper.selectList(qw);
	}

	public PageResult<RiskItem> page(String status, String keyword, long page, long size) {
		LambdaQueryWrapper<RiskItem> qw = new LambdaQueryWrapper<>();
		if (status != null && !status.isBlank()) {
			qw.eq(RiskItem::getStatus, status);
		}
		// The trimmed keyword is matched as a substring of title or asset code inside and(), so
		// the OR stays grouped, e.g. status IGNORED with " db " gives status = IGNORED AND (title
		// LIKE %db% OR asset_code LIKE %db%).
		if (keyword != null && !keyword.isBlank()) {
			String kw = keyword.trim();
			qw.and(q -> q.like(RiskItem::getTitle, kw).or().like(RiskItem::getAssetCode, kw));
		}
		qw.orderByDesc(RiskItem::getUpdatedAt);
		Page<RiskItem> res = riskItemMapper.selectPage(new Page<>(page, size), qw);
		return new PageResult<>(res.getCurrent(), res.getSize(), res.getTotal(), res.getRecords());
	}

	public RiskItem getByRiskCode(String riskCode) {
		RiskItem risk = riskItemMapper.selectOne(new LambdaQueryWrapper<RiskItem>().eq(RiskItem::getRiskCode, riskCode));
		if (risk == null) {
			// A missing code raises NOT_FOUND, so callers such as changeStatus never receive null.
			throw new BizException(ErrorCode.NOT_FOUND, "风险不存在");
		}
		return risk;
	}

	/**
	 * A new item starts UNHANDLED with all three timestamps equal, and its alarm is queued for
	 * after commit. An existing item that is not RESOLVED gets new detail and detection time. A
	 * RESOLVED item is returned unchanged, with no write and no cache clear.
	 */
	@Transactional
	public RiskItem upsertDetected(String assetBizId, String riskType, String title, String detail) {
		RiskItem existing = riskItemMapper.selectOne(new LambdaQueryWrapper<RiskItem>()
				.eq(RiskItem::getAssetCode, assetBizId)
				.eq(RiskItem::getRiskType, riskType)
				.eq(RiskItem::getTitle, title));
		LocalDateTime now = LocalDateTime.now();
		if (existing == null) {
			RiskItem risk = new RiskItem();
			risk.setRiskCode(codeGenerator.generate("RISK"));
			risk.setAssetCode(assetBizId);
			risk.setRiskType(riskType);
			risk.setTitle(title);
			risk.setDetail(detail);
			risk.setStatus("UNHANDLED");
			risk.setFirstDetectedAt(now);
			risk.setDetectedAt(now);
			risk.setUpdatedAt(now);
			riskItemMapper.insert(risk);
			cacheEvictService.clearDashboardCaches();
			triggerImmediateAlarmAfterCommit(risk);
			return risk;
		}

		if (!"RESOLVED".equals(existing.getStatus())) {
			existing.setDetail(detail);
			existing.setDetectedAt(now);
			// detectedAt was just set to now, so a backfilled firstDetectedAt also equals now.
			if (existing.getFirstDetectedAt() == null) {
				existing.setFirstDetectedAt(existing.getDetectedAt());
			}
			existing.setUpdatedAt(now);
			riskItemMapper.updateById(existing);
			cacheEvictService.clearDashboardCaches();
		}
		return existing;
	}

	/**
	 * alert is true only for a first detection or a RESOLVED risk that reappears; created is true
	 * only for the first detection.
	 */
	public record DetectResult(RiskItem risk, boolean alert, boolean created) {}

	/**
	 * Uses the same identity triple as upsertDetected but also stores request and response data
	 * and writes a log row as "system". It sends no alarm itself; the caller reads the alert flag
	 * instead.
	 */
	@Transactional
	public DetectResult detectFromAssess(String assetBizId,
										 String riskType,
										 String title,
										 String detail,
										 String requestData,
										 String responseData) {
		RiskItem existing = riskItemMapper.selectOne(new LambdaQueryWrapper<RiskItem>()
				.eq(RiskItem::getAssetCode, assetBizId)
				.eq(RiskItem::getRiskType, riskType)
				.eq(RiskItem::getTitle, title));
		LocalDateTime now = LocalDateTime.now();
		if (existing == null) {
			RiskItem risk = new RiskItem();
			risk.setRiskCode(codeGenerator.generate("RISK"));
			risk.setAssetCode(assetBizId);
			risk.setRiskType(riskType);
			risk.setTitle(title);
			risk.setDetail(detail);
			risk.setRequestData(requestData);
			risk.setResponseData(responseData);
			risk.setStatus("UNHANDLED");
			risk.setFirstDetectedAt(now);
			risk.setDetectedAt(now);
			risk.setUpdatedAt(now);
			riskItemMapper.insert(risk);
			cacheEvictService.clearDashboardCaches();
			writeLog(risk.getRiskCode(), "UNHANDLED", "UNHANDLED", "system", "首次发现");
			return new DetectResult(risk, true, true);
		}

		// Normalizing lets a stored value such as " resolved " match RESOLVED; an unknown or null
		// status is handled as a repeat UNHANDLED detection.
		String status = normalizeStatus(existing.getStatus());
		// The backfill happens before branching; the IGNORED branch returns without an update, so
		// there the value is set only on the returned object.
		if (existing.getFirstDetectedAt() == null) {
			existing.setFirstDetectedAt(existing.getDetectedAt() == null ? now : existing.getDetectedAt());
		}
		// An ignored risk is left untouched in the database, with no log row, no cache clear and
		// no alert.
		if ("IGNORED".equals(status)) {
			return new DetectResult(existing, false, false);
		}
		// A resolved risk is reopened as UNHANDLED with fresh data and a RESOLVED -> UNHANDLED log
		// row, and it is reported as an alert.
		if ("RESOLVED".equals(status)) {
			existing.setStatus("UNHANDLED");
			existing.setDetail(detail);
			existing.setRequestData(requestData);
			existing.setResponseData(responseData);
			existing.setDetectedAt(now);
			existing.setUpdatedAt(now);
			riskItemMapper.updateById(existing);
			cacheEvictService.clearDashboardCaches();
			writeLog(existing.getRiskCode(), "RESOLVED", "UNHANDLED", "system", "风险复活");
			return new DetectResult(existing, true, false);
		}

		// Repeat detection refreshes the data and logs UNHANDLED -> UNHANDLED, but raises no
		// alert.
		existing.setDetail(detail);
		existing.setRequestData(requestData);
		existing.setResponseData(responseData);
		existing.setDetectedAt(now);
		existing.setUpdatedAt(now);
		riskItemMapper.updateById(existing);
		cacheEvictService.clearDashboardCaches();
		writeLog(existing.getRiskCode(), "UNHANDLED", "UNHANDLED", "system", "重复发现");
		return new DetectResult(existing, false, false);
	}

	@Transactional
	public RiskItem changeStatus(String riskCode, String toStatus, String operator, String remark) {
		// The lookup runs first, so an unknown code gives NOT_FOUND even when toStatus is also
		// invalid.
		RiskItem risk = getByRiskCode(riskCode);
		if (toStatus == null || !STATUSES.contains(toStatus)) {
			throw new BizException(ErrorCode.BAD_REQUEST, "目标状态不合法");
		}
		String from = risk.getStatus();
		// Setting the current status again writes nothing and adds no log row.
		if (toStatus.equals(from)) {
			return risk;
		}
		risk.setStatus(toStatus);
		risk.setUpdatedAt(LocalDateTime.now());
		riskItemMapper.updateById(risk);
		cacheEvictService.clearDashboardCaches();

		RiskLog log = new RiskLog();
		log.setRiskCode(risk.getRiskCode());
		log.setFromStatus(from);
		log.setToStatus(toStatus);
		log.setOperator(operator);
		log.setRemark(remark);
		log.setCreatedAt(LocalDateTime.now());
		riskLogMapper.insert(log);
		return risk;
	}

	@Transactional
	public void deleteByRiskCode(String riskCode) {
		// A blank code is rejected, but a code with no matching row returns quietly; LIMIT 1 keeps
		// selectOne to one row.
		if (riskCode == null || riskCode.isBlank()) {
			throw new BizException(ErrorCode.BAD_REQUEST, "风险编码不能为空");
		}
		RiskItem risk = riskItemMapper.selectOne(new LambdaQueryWrapper<RiskItem>()
				.eq(RiskItem::getRiskCode, riskCode)
				.last("LIMIT 1"));
		if (risk == null) {
			return;
		}
		// Log rows are removed before the item in the same transaction, so a failure rolls both
		// back together.
		riskLogMapper.delete(new LambdaQueryWrapper<RiskLog>()
				.eq(RiskLog::getRiskCode, riskCode));
		riskItemMapper.deleteById(risk.getId());
		cacheEvictService.clearDashboardCaches();
	}

	@Transactional
	public int deleteByRiskCodes(List<String> riskCodes) {
		if (riskCodes == null || riskCodes.isEmpty()) {
			return 0;
		}
		int count = 0;
		// Null and blank codes are skipped, and every other code counts even if no row matched,
		// e.g. ["A", "", null, "B"] returns 2. All deletes share this transaction, so an exception
		// on one code undoes the earlier ones.
		for (String code : riskCodes) {
			if (code == null || code.isBlank()) {
				continue;
			}
			deleteByRiskCode(code);
			count++;
		}
		return count;
	}

	// Inside a transaction the alarm is deferred until commit; otherwise it is sent right away.
	private void triggerImmediateAlarmAfterCommit(RiskItem risk) {
		// Spring calls afterCommit only after a successful commit, so a rolled-back insert sends
		// no alarm; the alarm receives a one-element list holding the captured item.
		if (TransactionSynchronizationManager.isActualTransactionActive()) {
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
				@Override
				public void afterCommit() {
					alarmService.sendRiskImmediateList(List.of(risk));
				}
			});
			return;
		}
		alarmService.sendRiskImmediateList(List.of(risk));
	}

	/**
	 * createdAt takes its own now() call, separate from the timestamps set on the item.
	 */
	private void writeLog(String riskCode, String fromStatus, String toStatus, String operator, String remark) {
		RiskLog log = new RiskLog();
		log.setRiskCode(riskCode);
		log.setFromStatus(fromStatus);
		log.setToStatus(toStatus);
		log.setOperator(operator);
		log.setRemark(remark);
		log.setCreatedAt(LocalDateTime.now());
		riskLogMapper.insert(log);
	}

	/**
	 * Matching ignores case and surrounding spaces, e.g. " Resolved " -> RESOLVED, while null or a
	 * value such as CLOSED -> UNHANDLED.
	 */
	private String normalizeStatus(String status) {
		if (status == null) {
			return "UNHANDLED";
		}
		String s = status.trim().toUpperCase();
		if (!STATUSES.contains(s)) {
			return "UNHANDLED";
		}
		return s;
	}
}
