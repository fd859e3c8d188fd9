/*
 * Tracks revive events, which pair a snapshot of an asset with a discovered address and the task
 * that produced it. recordIfAbsent creates a PENDING event unless one already exists for the same
 * asset code and address. restore sets the asset's status to "可用" through AssetService and closes
 * the event, while ignore only closes it. Both leave an already handled event unchanged.
 * Code-based lookups go through findByCode, which rejects blank codes and throws NOT_FOUND when no
 * row matches.
 */
package com.solrerio.asset.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.solrerio.asset.entity.Asset;
import com.solrerio.asset.entity.AssetReviveEvent;
import com.solrerio.asset.mapper.AssetReviveEventMapper;
import com.solrerio.common.api.PageResult;
import com.solrerio.common.code.CodeGenerator;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AssetReviveService {

    /**
     * Only PENDING events are changed by restore or ignore; the other two statuses are final.
     */
    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_RESTORED = "RESTORED";
    public static final String STATUS_IGNORED = "IGNORED";

    private final AssetReviveEventMapper reviveEventMapper;
    private final AssetService assetService;
    private final CodeGenerator codeGenerator;

    public AssetReviveService(AssetReviveEventMapper reviveEventMapper, AssetService assetService,
                              CodeGenerator codeGenerator) {
        this.reviveEventMapper = reviveEventMapper;
        this.assetService = assetService;
        this.codeGenerator = codeGenerator;
    }

    /**
     * Returns every event, newest detection first; a null or blank status applies no filter.
     */
    public List<AssetReviveEvent> list(String status) {
        LambdaQueryWrapper<AssetReviveEvent> qw = new LambdaQueryWrapper<>();
        if (status != null && !status.isBlank()) {
            qw.eq(AssetReviveEvent::getStatus, status.trim());
        }
        qw.orderByDesc(AssetReviveEvent::getDetectedAt);
        return reviveEventMapper.selectList(qw);
    }

    /**
     * The status filter is ANDed with a keyword group that does a substring match on asset code,
     * asset address or discovered address; page and size go straight into the MyBatis-Plus Page.
     */
    public PageResult<AssetReviveEvent> page(String status, String keyword, long page, long size) {
        LambdaQueryWrapper<AssetReviveEvent> qw = new LambdaQueryWrapper<>();
        if (status != null && !status.isBlank()) {
            qw.eq(AssetReviveEvent::getStatus, status.trim());
        }
        if (keyword != null && !keyword.isBlank()) {
            String kw = keyword.trim();
            // Wrapping the ORs in and(...) keeps them in parentheses, so the status condition
            // still applies to every keyword match.
            qw.and(cond -> cond.like(AssetReviveEvent::getAssetCode, kw)
                    .or().like(AssetReviveEvent::getAssetAddress, kw)
                    .or().like(AssetReviveEvent::getDiscoveredAddress, kw));
        }
        qw.orderByDesc(AssetReviveEvent::getDetectedAt);
        Page<AssetReviveEvent> res = reviveEventMapper.selectPage(new Page<>(page, size), qw);
        return new PageResult<>(res.getCurrent(), res.getSize(), res.getTotal(), res.getRecords());
    }

    /**
     * 若该 assetCode 与发现地址当前尚无 PENDING 记录，则写入一条记录；否则返回 null（不重复写库）。
     */
    public AssetReviveEvent recordIfAbsent(Asset asset, String discoveredAddress, String sourceTaskCode,
                                           String sourceScanKind) {
        // A missing asset, asset code or address returns null, the same result as a duplicate, so
        // callers cannot tell the two cases apart.
        if (asset == null || asset.getAssetCode() == null || discoveredAddress == null) {
            return null;
        }
        // Deduplication checks only PENDING rows, so once a pair is restored or ignored, a later
        // call inserts a new event.
        AssetReviveEvent existing = reviveEventMapper.selectOne(new LambdaQueryWrapper<AssetReviveEvent>()
                .eq(AssetReviveEvent::getAssetCode, asset.getAssetCode())
                .eq(AssetReviveEvent::getDiscoveredAddress, discoveredAddress)
                .eq(AssetReviveEvent::getStatus, STATUS_PENDING)
                .last("LIMIT 1"));
        if (existing != null) {
            return null;
        }
        // A single timestamp is used for the detected, created and updated fields, so all three
        // match exactly.
        LocalDateTime now = LocalDateTime.now();
        AssetReviveEvent evt = new AssetReviveEvent();
        evt.setReviveCode(codeGenerator.generate("REV"));
        evt.setAssetCode(asset.getAssetCode());
        // Copies the asset's name, address and status as they are at detection time.
        evt.setAssetName(asset.getAssetName());
        evt.setAssetAddress(asset.getAssetAddress());
        evt.setAssetStatus(asset.getAssetStatus());
        evt.setDiscoveredAddress(discoveredAddress);
        evt.setSourceTaskCode(sourceTaskCode);
        evt.setSourceScanKind(sourceScanKind);
        evt.setStatus(STATUS_PENDING);
        evt.setDetectedAt(now);
        evt.setCreatedAt(now);
        evt.setUpdatedAt(now);
        reviveEventMapper.insert(evt);
        return evt;
    }

    public AssetReviveEvent restore(String reviveCode, String operator, String note) {
        AssetReviveEvent evt = findByCode(reviveCode);
        // An event that is already handled is returned as is, and the asset is not touched.
        if (!STATUS_PENDING.equals(evt.getStatus())) {
            return evt;
        }
        Asset patch = new Asset();
        patch.setAssetStatus("可用");
        // The asset is updated before the event, so if updateByAssetCode throws, the event row is
        // not marked RESTORED.
        assetService.updateByAssetCode(evt.getAssetCode(), patch, operator);
        LocalDateTime now = LocalDateTime.now();
        evt.setStatus(STATUS_RESTORED);
        evt.setHandledAt(now);
        evt.setHandledBy(operator);
        evt.setNote(normalizeNote(note));
        evt.setUpdatedAt(now);
        reviveEventMapper.updateById(evt);
        return evt;
    }

    public AssetReviveEvent ignore(String reviveCode, String operator, String note) {
        AssetReviveEvent evt = findByCode(reviveCode);
        // Uses the same guard as restore, but only the event is closed and the asset stays as it
        // is.
        if (!STATUS_PENDING.equals(evt.getStatus())) {
            return evt;
        }
        LocalDateTime now = LocalDateTime.now();
        evt.setStatus(STATUS_IGNORED);
        evt.setHandledAt(now);
        evt.setHandledBy(operator);
        evt.setNote(normalizeNote(note));
        evt.setUpdatedAt(now);
        reviveEventMapper.updateById(evt);
        return evt;
    }

    public AssetReviveEvent getByCode(String reviveCode) {
        return findByCode(reviveCode);
    }

    /**
     * 按 reviveCode 删除复活事件。
     */
    public int deleteByCode(String reviveCode) {
        if (reviveCode == null || reviveCode.isBlank()) {
            throw new BizException(ErrorCode.BAD_REQUEST, "复活事件编码不能为空");
        }
        // Deletes whatever the status and returns the number of affected rows, which is 0 rather
        // than an exception when no code matches.
        return reviveEventMapper.delete(new LambdaQueryWrapper<AssetReviveEvent>()
                .eq(AssetReviveEvent::getReviveCode, reviveCode));
    }

    /**
     * Shared by getByCode, restore and ignore; LIMIT 1 takes the first row if a code repeats.
     */
    private AssetReviveEvent findByCode(String reviveCode) {
        if (reviveCode == null || reviveCode.isBlank()) {
            throw new BizException(ErrorCode.BAD_REQUEST, "复活事件编码不能为空");
        }
        AssetReviveEvent evt = reviveEventMapper.selectOne(new LambdaQueryWrapper<AssetReviveEvent>()
                .eq(AssetReviveEvent::getReviveCode, reviveCode)
                .last("LIMIT 1"));
        if (evt == null) {
            throw new BizException(ErrorCode.NOT_FOUND, "复活事件不存在");
        }
        return evt;
    }

    /**
     * Turns a null, empty or whitespace-only note into null, so "  ok " becomes "ok" and "   "
     * becomes null.
     */
    private String normalizeNote(String note) {
        if (note == null) {
            return null;
        }
        String trimmed = note.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
