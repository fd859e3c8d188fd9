/*
 * Serves REST endpoints under /api/fingerprints to list, create, update, enable or disable, and
 * delete CMS fingerprint rows through CmsFingerprintMapper. Each write follows the same sequence:
 * persist the change, call CmsFingerprintService.invalidateCache so the matcher reloads its rules
 * on its next call, then record an ops log entry with the operator name and, where a row is known,
 * before and after snapshots. Keyword lists arrive as string lists and are stored as JSON text,
 * which the service parses back into match rules.
 */
package com.solrerio.finger.api;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.solrerio.common.api.ApiResponse;
import com.solrerio.common.api.PageResult;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.solrerio.finger.entity.CmsFingerprint;
import com.solrerio.finger.mapper.CmsFingerprintMapper;
import com.solrerio.finger.service.CmsFingerprintService;
import com.solrerio.log.service.OpsLogService;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
@RequestMapping("/api/fingerprints")
public class CmsFingerprintController {
    /**
     * Used for the page query, for single-row reads and writes, and for deletes.
     */
    private final CmsFingerprintMapper fingerprintMapper;
    /**
     * Serializes the keyword lists in toJson.
     */
    private final ObjectMapper objectMapper;
    /**
     * Written to only through invalidateCache, after each change to the table.
     */
    private final CmsFingerprintService fingerprintService;
    private final OpsLogService opsLogService;

    public CmsFingerprintController(CmsFingerprintMapper fingerprintMapper,
                                    ObjectMapper objectMapper,
                                    CmsFingerprintService fingerprintService,
                                    OpsLogService opsLogService) {
        this.fingerprintMapper = fingerprintMapper;
        this.objectMapper = objectMapper;
        this.fingerprintService = fingerprintService;
        this.opsLogService = opsLogService;
    }

    /**
     * All filters are optional, so a call with no parameters lists every row, newest id first, 20
     * per page.
     */
    @GetMapping
    public ApiResponse<PageResult<CmsFingerprint>> list(@RequestParam(required = false) String keyword,
                                                        @RequestParam(required = false) Integer enabled,
                                                        @RequestParam(required = false, defaultValue = "1") Long page,
                                                        @RequestParam(required = false, defaultValue = "20") Long size) {
        LambdaQueryWrapper<CmsFingerprint> query = new LambdaQueryWrapper<>();
        if (enabled != null) {
            // Exact match on the stored enabled value; any integer is accepted, not only 0 and 1.
            query.eq(CmsFingerprint::getEnabled, enabled);
        }
        if (keyword != null && !keyword.isBlank()) {
            String kw = keyword.trim();
            // The OR chain is wrapped in and(...) so it stays one group beside the enabled
            // condition. For example, enabled=1 with keyword "wp" means enabled = 1 AND (name LIKE
            // %wp% OR any JSON keyword column LIKE %wp% OR faviconHash LIKE %wp%), not an OR that
            // bypasses enabled.
            query.and(group -> group
                    .like(CmsFingerprint::getCmsName, kw)
                    .or().like(CmsFingerprint::getKeywordHeader, kw)
                    .or().like(CmsFingerprint::getKeywordTitle, kw)
                    .or().like(CmsFingerprint::getKeywordBody, kw)
                    .or().like(CmsFingerprint::getFaviconHash, kw));
        }
        query.orderByDesc(CmsFingerprint::getId);

        // Page is clamped to at least 1 and size to the range 1..200. For example, page=-3 gives
        // 1, size=0 gives 1, and size=500 gives 200.
        long safePage = page == null ? 1 : Math.max(1, page);
        long safeSize = size == null ? 20 : Math.max(1, Math.min(size, 200));
        Page<CmsFingerprint> pageRequest = new Page<>(safePage, safeSize);
        Page<CmsFingerprint> result = fingerprintMapper.selectPage(pageRequest, query);
        // The response echoes the clamped page and size, not the raw request values.
        return ApiResponse.ok(new PageResult<>(safePage, safeSize, result.getTotal(), result.getRecords()));
    }

    /**
     * Only presence is validated; the value is stored as given.
     */
    public record SetEnabledRequest(@NotNull(message = "enabled 不能为空") Integer enabled) {}

    @PostMapping("/{id}/enabled")
    public ApiResponse<CmsFingerprint> setEnabled(@PathVariable Long id,
                                                  @Valid @RequestBody SetEnabledRequest request,
                                                  Authentication authentication) {
        // A missing id becomes a NOT_FOUND business error before anything is changed.
        CmsFingerprint fingerprint = fingerprintMapper.selectById(id);
        if (fingerprint == null) {
            throw new BizException(ErrorCode.NOT_FOUND, "fingerprint not found");
        }
        // Taken before the setters run. snapshot copies the field values into a new map, so this
        // map keeps the old state for the log.
        Map<String, Object> before = snapshot(fingerprint);
        fingerprint.setEnabled(request.enabled());
        fingerprint.setUpdatedBy(operatorName(authentication));
        fingerprint.setUpdatedAt(java.time.LocalDateTime.now());
        fingerprintMapper.updateById(fingerprint);
        // Without this, match() could keep using the old rule set for up to the cache's ten-minute
        // lifetime.
        fingerprintService.invalidateCache();
        // Logs the before and after snapshots plus the requested enabled value as the detail map.
        opsLogService.logSuccess("CMS_FINGERPRINT_SET_ENABLED", String.valueOf(fingerprint.getId()), fingerprint.getCmsName(),
                before, snapshot(fingerprint), Map.of("enabled", request.enabled()), operatorName(authentication));
        return ApiResponse.ok(fingerprint);
    }

    /**
     * Only cmsName is required. Null lists become null columns, and a null enabled becomes 1 in
     * fill.
     */
    public record UpsertRequest(
            @NotBlank(message = "cmsName 不能为空") String cmsName,
            List<String> keywordHeader,
            List<String> keywordTitle,
            List<String> keywordBody,
            List<String> faviconHash,
            Integer enabled) {}

    @PostMapping
    public ApiResponse<CmsFingerprint> create(@Valid @RequestBody UpsertRequest request, Authentication authentication) {
        CmsFingerprint fingerprint = new CmsFingerprint();
        // fill does not touch the timestamps, so both are set here.
        fill(fingerprint, request, operatorName(authentication));
        fingerprint.setCreatedAt(java.time.LocalDateTime.now());
        fingerprint.setUpdatedAt(java.time.LocalDateTime.now());
        fingerprintMapper.insert(fingerprint);
        fingerprintService.invalidateCache();
        // The log reads the id from the entity after insert, and passes null as the before state
        // because the row did not exist.
        opsLogService.logSuccess("CMS_FINGERPRINT_CREATE", String.valueOf(fingerprint.getId()), fingerprint.getCmsName(),
                null, snapshot(fingerprint), Map.of("cmsName", fingerprint.getCmsName()), operatorName(authentication));
        return ApiResponse.ok(fingerprint);
    }

    @PutMapping("/{id}")
    public ApiResponse<CmsFingerprint> update(@PathVariable Long id, @Valid @RequestBody UpsertRequest request, Authentication authentication) {
        CmsFingerprint fingerprint = fingerprintMapper.selectById(id);
        if (fingerprint == null) {
            throw new BizException(ErrorCode.NOT_FOUND, "fingerprint not found");
        }
        Map<String, Object> before = snapshot(fingerprint);
        // Full replacement: any list left out of the request clears its column, and a missing
        // enabled resets the row to 1.
        fill(fingerprint, request, operatorName(authentication));
        fingerprint.setUpdatedAt(java.time.LocalDateTime.now());
        fingerprintMapper.updateById(fingerprint);
        fingerprintService.invalidateCache();
        opsLogService.logSuccess("CMS_FINGERPRINT_UPDATE", String.valueOf(fingerprint.getId()), fingerprint.getCmsName(),
                before, snapshot(fingerprint), Map.of("cmsName", fingerprint.getCmsName()), operatorName(authentication));
        return ApiResponse.ok(fingerprint);
    }

    @DeleteMapping("/{id}")
    public ApiResponse<Void> delete(@PathVariable Long id, Authentication authentication) {
        // The row is read before deleting so the log can carry its last state.
        CmsFingerprint fingerprint = id == null ? null : fingerprintMapper.selectById(id);
        if (id != null) {
            // A delete for an id with no row still runs and still clears the cache, but writes no
            // log entry, since there is nothing to snapshot.
            fingerprintMapper.deleteById(id);
            fingerprintService.invalidateCache();
            if (fingerprint != null) {
                opsLogService.logSuccess("CMS_FINGERPRINT_DELETE", String.valueOf(fingerprint.getId()), fingerprint.getCmsName(),
                        snapshot(fingerprint), null, Map.of("cmsName", fingerprint.getCmsName()), operatorName(authentication));
            }
        }
        return ApiResponse.ok(null);
    }

    public record BatchDeleteRequest(List<Long> ids) {}

    @PostMapping("/batch-delete")
    public ApiResponse<Integer> deleteBatch(@RequestBody BatchDeleteRequest request, Authentication authentication) {
        // A null body, null ids or an empty list returns 0 without touching the database, the
        // cache or the log.
        if (request == null || request.ids() == null || request.ids().isEmpty()) {
            return ApiResponse.ok(0);
        }
        // The count is the number of rows actually removed, which may be fewer than the ids given
        // if some do not exist.
        int deleted = fingerprintMapper.deleteBatchIds(request.ids());
        fingerprintService.invalidateCache();
        // No per-row snapshots are taken here; the log records only the requested ids and the
        // deleted count.
        opsLogService.logSuccess("CMS_FINGERPRINT_BATCH_DELETE", null, null, null, null, Map.of("ids", request.ids(), "deleted", deleted), operatorName(authentication));
        return ApiResponse.ok(deleted);
    }

    /**
     * Overwrites every editable field from the request. Create and update share it, so both store
     * lists and defaults the same way.
     */
    private void fill(CmsFingerprint fingerprint, UpsertRequest request, String operator) {
        fingerprint.setCmsName(request.cmsName());
        fingerprint.setKeywordHeader(toJson(request.keywordHeader()));
        fingerprint.setKeywordTitle(toJson(request.keywordTitle()));
        fingerprint.setKeywordBody(toJson(request.keywordBody()));
        fingerprint.setFaviconHash(toJson(request.faviconHash()));
        fingerprint.setEnabled(request.enabled() == null ? 1 : request.enabled());
        fingerprint.setUpdatedBy(operator);
    }

    /**
     * A null list stays null. If serialization throws, the result is also null, so that column is
     * cleared and no error is raised.
     */
    private String toJson(List<String> list) {
        if (list == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(list);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * LinkedHashMap keeps the keys in the order they are put. A null entity yields an empty map
     * rather than null.
     */
    private Map<String, Object> snapshot(CmsFingerprint fingerprint) {
        Map<String, Object> data = new LinkedHashMap<>();
        if (fingerprint == null) {
            return data;
        }
        data.put("id", fingerprint.getId());
        data.put("cmsName", fingerprint.getCmsName());
        data.put("keywordHeader", fingerprint.getKeywordHeader());
        data.put("keywordTitle", fingerprint.getKeywordTitle());
        data.put("keywordBody", fingerprint.getKeywordBody());
        data.put("faviconHash", fingerprint.getFaviconHash());
        data.put("enabled", fingerprint.getEnabled());
        data.put("updatedAt", fingerprint.getUpdatedAt());
        return data;
    }

    private String operatorName(Authentication authentication) {
        // Requests without an Authentication are attributed to "system".
        return authentication == null ? "system" : authentication.getName();
    }
}
