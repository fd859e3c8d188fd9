/*
 * REST endpoints for creating, editing, testing and deleting alarm channel configurations. Request
 * records come in and are normalized: text is trimmed, blank values become null, and the
 * subscribed type list is stored as a JSON string. Entities then go through AlarmConfigMapper, and
 * each change is recorded through OpsLogService with the actor "system". Every response goes
 * through toView, which turns the JSON column back into a list and replaces the DingTalk secret
 * with a flag showing whether one is set.
 */
package com.solrerio.alarm.api;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.solrerio.alarm.entity.AlarmConfig;
import com.solrerio.alarm.mapper.AlarmConfigMapper;
import com.solrerio.alarm.service.AlarmService;
import com.solrerio.common.api.ApiResponse;
import com.solrerio.log.service.OpsLogService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/system/alarm")
public class AlarmConfigController {
    private final AlarmConfigMapper alarmConfigMapper;
    private final AlarmService alarmService;
    private final ObjectMapper objectMapper;
    private final OpsLogService opsLogService;

    public AlarmConfigController(AlarmConfigMapper alarmConfigMapper, AlarmService alarmService, ObjectMapper objectMapper, OpsLogService opsLogService) {
        this.alarmConfigMapper = alarmConfigMapper;
        this.alarmService = alarmService;
        this.objectMapper = objectMapper;
        this.opsLogService = opsLogService;
    }

    /**
     * Outward shape of a config: dingtalkSecretSet only tells whether a non-blank secret is
     * stored, so the secret value never leaves through this record.
     */
    public record AlarmConfigView(
            Long id,
            String name,
            String channelType,
            Integer enabled,
            String dingtalkWebhook,
            boolean dingtalkSecretSet,
            List<String> subscribedAlarmTypes,
            Integer mergeWindowMinutes,
            LocalDateTime updatedAt
    ) {
    }

    @GetMapping("/configs")
    public ApiResponse<List<AlarmConfigView>> listConfigs() {
        // Newest first by updatedAt, and at most 200 rows, using a raw LIMIT clause appended to
        // the SQL.
        var rows = alarmConfigMapper.selectList(new LambdaQueryWrapper<AlarmConfig>()
                .orderByDesc(AlarmConfig::getUpdatedAt)
                .last("LIMIT 200"));
        List<AlarmConfigView> views = new ArrayList<>(rows.size());
        for (AlarmConfig cfg : rows) {
            views.add(toView(cfg));
        }
        return ApiResponse.ok(views);
    }

    public record CreateRequest(
            @NotBlank(message = "name 不能为空") String name,
            @NotBlank(message = "channelType 不能为空") String channelType,
            @NotNull(message = "enabled 不能为空") Integer enabled,
            String dingtalkWebhook,
            String dingtalkSecret,
            @NotNull(message = "subscribedAlarmTypes 不能为空") List<String> subscribedAlarmTypes,
            Integer mergeWindowMinutes
    ) {
    }

    @PostMapping("/configs")
    public ApiResponse<AlarmConfigView> create(@Valid @RequestBody CreateRequest request) {
        // name and channelType are non-blank because of @NotBlank, so trim() here cannot hit null.
        // A null mergeWindowMinutes defaults to 60.
        LocalDateTime now = LocalDateTime.now();
        AlarmConfig cfg = new AlarmConfig();
        cfg.setName(request.name.trim());
        cfg.setChannelType(request.channelType.trim());
        cfg.setEnabled(request.enabled);
        cfg.setDingtalkWebhook(normalizeBlankToNull(request.dingtalkWebhook));
        cfg.setDingtalkSecret(normalizeSecretOrNull(request.dingtalkSecret));
        cfg.setSubscribedAlarmTypes(serializeSubscribedTypes(request.subscribedAlarmTypes));
        cfg.setMergeWindowMinutes(request.mergeWindowMinutes == null ? 60 : request.mergeWindowMinutes);
        cfg.setUpdatedAt(now);
        alarmConfigMapper.insert(cfg);
        // The id is read after insert, so it relies on the mapper filling in the generated key.
        // The log has no "before" state because the row is new.
        opsLogService.logSuccess("ALARM_CONFIG_CREATE", String.valueOf(cfg.getId()), cfg.getName(), null, toView(cfg), null, "system");
        return ApiResponse.ok(toView(cfg));
    }

    /**
     * Every field is optional: null leaves the stored value unchanged, so a partial body such as
     * {"enabled":0} changes only that one field.
     */
    public record UpdateRequest(
            String name,
            Integer enabled,
            String dingtalkWebhook,
            String dingtalkSecret,
            List<String> subscribedAlarmTypes,
            Integer mergeWindowMinutes
    ) {
    }

    @PostMapping("/configs/{id}")
    public ApiResponse<AlarmConfigView> update(@PathVariable("id") Long id, @RequestBody UpdateRequest request) {
        AlarmConfig cfg = alarmConfigMapper.selectById(id);
        if (cfg == null) {
            return ApiResponse.fail("NOT_FOUND", "告警配置不存在");
        }

        // Snapshot taken before any setter runs, so the log can record old and new states side by
        // side.
        AlarmConfigView before = toView(cfg);

        if (request.name != null) {
            String name = request.name.trim();
            // A name that is blank after trimming is rejected before anything is saved. Name is
            // checked first, so no other field has been changed yet.
            if (name.isEmpty()) return ApiResponse.fail("INVALID", "name 不能为空");
            cfg.setName(name);
        }
        if (request.enabled != null) {
            cfg.setEnabled(request.enabled);
        }
        if (request.dingtalkWebhook != null) {
            // Sending a blank string clears the webhook to null, while leaving the field out
            // (null) keeps it.
            cfg.setDingtalkWebhook(normalizeBlankToNull(request.dingtalkWebhook));
        }
        if (request.dingtalkSecret != null) {
            // 空字符串表示清空
            cfg.setDingtalkSecret(normalizeSecretOrNull(request.dingtalkSecret));
        }
        if (request.subscribedAlarmTypes != null) {
            cfg.setSubscribedAlarmTypes(serializeSubscribedTypes(request.subscribedAlarmTypes));
        }
        if (request.mergeWindowMinutes != null) {
            cfg.setMergeWindowMinutes(request.mergeWindowMinutes);
        }

        // updatedAt is refreshed on every call, even when the body changes nothing, which moves
        // the row up in listConfigs.
        cfg.setUpdatedAt(LocalDateTime.now());
        alarmConfigMapper.updateById(cfg);
        opsLogService.logSuccess("ALARM_CONFIG_UPDATE", String.valueOf(cfg.getId()), cfg.getName(), before, toView(cfg), null, "system");
        return ApiResponse.ok(toView(cfg));
    }

    public record TestRequest(String content) {
    }

    @PostMapping("/configs/{id}/test")
    public ApiResponse<Boolean> test(@PathVariable("id") Long id, @RequestBody(required = false) TestRequest request) {
        // The body is optional, and a missing body or missing content is passed on as null
        // content.
        boolean ok = alarmService.sendTest(id, request == null ? null : request.content);
        // The call is always logged through logSuccess, and the send outcome goes only into the
        // result field as "OK" or "FAILED".
        opsLogService.logSuccess("ALARM_CONFIG_TEST", String.valueOf(id), null, null, null, ok ? "OK" : "FAILED", "system");
        return ok ? ApiResponse.ok(true) : ApiResponse.fail("FAILED", "发送失败：请检查 webhook/密钥/订阅 配置是否正确");
    }

    @DeleteMapping("/configs/{id}")
    public ApiResponse<Void> delete(@PathVariable("id") Long id) {
        // A null id does nothing. The row is read before the delete so its name can be logged. An
        // unknown id is still answered with ok, but no log entry is written.
        if (id != null) {
            AlarmConfig cfg = alarmConfigMapper.selectById(id);
            alarmConfigMapper.deleteById(id);
            if (cfg != null) {
                opsLogService.logSuccess("ALARM_CONFIG_DELETE", String.valueOf(cfg.getId()), cfg.getName(), toView(cfg), null, null, "system");
            }
        }
        return ApiResponse.ok(null);
    }

    public record BatchDeleteRequest(List<Long> ids) {
    }

    @PostMapping("/configs/batch-delete")
    public ApiResponse<Integer> deleteBatch(@RequestBody BatchDeleteRequest request) {
        // A missing or empty id list returns 0 without touching the database. Otherwise the
        // returned count can be lower than ids.size() when some ids no longer exist.
        if (request == null || request.ids == null || request.ids.isEmpty()) return ApiResponse.ok(0);
        int deleted = alarmConfigMapper.deleteBatchIds(request.ids);
        opsLogService.logSuccess("ALARM_CONFIG_BATCH_DELETE", null, null, null, null, request.ids, "system");
        return ApiResponse.ok(deleted);
    }

    private AlarmConfigView toView(AlarmConfig cfg) {
        if (cfg == null) return null;
        // A blank stored secret counts as not set, the same as null.
        boolean secretSet = cfg.getDingtalkSecret() != null && !cfg.getDingtalkSecret().isBlank();
        return new AlarmConfigView(
                cfg.getId(),
                cfg.getName(),
                cfg.getChannelType(),
                cfg.getEnabled(),
                cfg.getDingtalkWebhook(),
                secretSet,
                deserializeSubscribedTypes(cfg.getSubscribedAlarmTypes()),
                cfg.getMergeWindowMinutes(),
                cfg.getUpdatedAt()
        );
    }

    /**
     * Trims each entry and drops null and blank ones, so [" A ", null, ""] is stored as ["A"]. A
     * null list becomes "[]", and so does any serialization error.
     */
    private String serializeSubscribedTypes(List<String> types) {
        try {
            List<String> normalized = new ArrayList<>();
            if (types != null) {
                for (String t : types) {
                    if (t == null) continue;
                    String trimmed = t.trim();
                    if (!trimmed.isEmpty()) normalized.add(trimmed);
                }
            }
            return objectMapper.writeValueAsString(normalized);
        } catch (Exception ignored) {
            return "[]";
        }
    }

    private List<String> deserializeSubscribedTypes(String json) {
        // A null or blank column, or JSON that cannot be parsed, shows the three default types. A
        // stored "[]" gives an empty list instead, and the JSON literal null also gives an empty
        // list.
        if (json == null || json.isBlank()) return List.of("CLAIM_PENDING", "RISK_UNHANDLED", "ASSET_REVIVE");
        try {
            List<String> types = objectMapper.readValue(json, new TypeReference<>() {});
            return types == null ? List.of() : types;
        } catch (Exception ignored) {
            return List.of("CLAIM_PENDING", "RISK_UNHANDLED", "ASSET_REVIVE");
        }
    }

    /**
     * Used for the webhook: a value that is only whitespace becomes null, so it cannot be stored
     * as an empty string.
     */
    private String normalizeBlankToNull(String s) {
        if (s == null) return null;
        String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Same trimming rule as normalizeBlankToNull. A blank secret becomes null, which toView then
     * reports as not set.
     */
    private String normalizeSecretOrNull(String dingtalkSecret) {
        if (dingtalkSecret == null) return null;
        String trimmed = dingtalkSecret.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
