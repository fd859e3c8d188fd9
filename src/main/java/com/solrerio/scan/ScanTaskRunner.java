/*
 * Runs SCAN tasks: a CRT task's paramsJson is parsed into a JsonNode and handed to CrtScanRunner,
 * while any other kind, or text that is not JSON, becomes a failed TaskRunResult without calling
 * it.
 */
package com.solrerio.scan;

import com.solrerio.task.entity.TaskEntity;
import com.solrerio.task.runner.TaskRunResult;
import com.solrerio.task.runner.TaskRunner;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.stereotype.Component;

/**
 * SCAN 任务执行器：按 taskKind 分发，目前只有 CRT
 */
@Component
public class ScanTaskRunner implements TaskRunner {
    private final CrtScanRunner crtScanRunner;
    private final ObjectMapper objectMapper;

    public ScanTaskRunner(CrtScanRunner crtScanRunner, ObjectMapper objectMapper) {
        this.crtScanRunner = crtScanRunner;
        this.objectMapper = objectMapper;
    }

    @Override
    public boolean supports(String taskType) {
        // Case-insensitive, so scan and SCAN both match; null returns false.
        return "SCAN".equalsIgnoreCase(taskType);
    }

    @Override
    public TaskRunResult run(TaskEntity task) {
        // A null taskKind also fails here, and the message then ends in null.
        if (!"CRT".equalsIgnoreCase(task.getTaskKind())) {
            return TaskRunResult.failed("扫描失败", "不支持的扫描类型：" + task.getTaskKind());
        }
        // 参数为空时按 {} 处理，由 CrtScanRunner 报出缺少 domain
        String paramsJson = task.getParamsJson();
        JsonNode params;
        try {
            params = objectMapper.readTree(paramsJson == null || paramsJson.isBlank() ? "{}" : paramsJson);
        } catch (JsonProcessingException e) {
            // The raw paramsJson is echoed into the failure text, so the result shows what could
            // not be parsed.
            return TaskRunResult.failed("CRT 扫描失败", "查询参数：" + paramsJson + "\n失败原因：参数不是合法 JSON");
        }
        return crtScanRunner.run(task, params);
    }
}
