package com.solrerio.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.log.service.OpsLogService;
import com.solrerio.support.ApiTestSupport;
import com.solrerio.task.entity.TaskEntity;
import com.solrerio.task.runner.TaskRunResult;
import com.solrerio.task.runner.TaskRunner;
import com.solrerio.task.service.TaskAsyncService;
import com.solrerio.task.service.TaskDispatcher;
import com.solrerio.task.service.TaskPoller;
import com.solrerio.task.service.TaskQueueService;
import com.solrerio.task.service.TaskService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TaskTest extends ApiTestSupport {

    @Autowired
    TaskPoller poller;

    @Autowired
    TaskService taskService;

    @Autowired
    TaskQueueService queue;

    @Autowired
    OpsLogService opsLogService;

    private JsonNode create(String name, String frequency, String time) throws Exception {
        return ok(postJson("/api/tasks", Map.of("taskType", "ALARM", "taskName", name, "scheduleFrequency", frequency, "scheduleTime", time)));
    }

    private JsonNode rows(String keyword) throws Exception {
        return ok(get("/api/tasks").param("keyword", keyword).param("taskType", "ALARM")).path("rows");
    }

    @Test
    void tasksAreCreatedListedUpdatedAndDeleted() throws Exception {
        String name = unique("task-");
        JsonNode task = create(name, "weekly", "tue 03:00");
        String code = task.path("taskCode").asText();
        assertTrue(code.startsWith("TASK-"));
        assertEquals("WEEKLY_TUE", task.path("scheduleFrequency").asText());
        assertEquals(1, task.path("enabled").asInt());
        assertEquals(code, rows(name).path(0).path("taskCode").asText());

        JsonNode updated = ok(putJson("/api/tasks/{code}", Map.of("enabled", 0, "scheduleTime", "04:00"), code));
        assertEquals(0, updated.path("enabled").asInt());
        assertEquals("WEEKLY_TUE", updated.path("scheduleFrequency").asText());
        assertEquals(name, updated.path("taskName").asText());
        assertEquals(0, ok(get("/api/tasks/{code}/history", code)).size());

        ok(delete("/api/tasks/{code}", code));
        assertEquals(0, rows(name).size());

        String other = create(name, "DAILY", "03:00").path("taskCode").asText();
        assertEquals(2, ok(postJson("/api/tasks/batch-delete", Map.of("taskCodes", List.of(other, code)))).asInt());
        assertEquals(0, rows(name).size());
    }

    @Test
    void badSchedulesAndUnknownTasksAreRefused() throws Exception {
        String name = unique("task-");
        assertEquals("不支持的频率：YEARLY", call(postJson("/api/tasks",
                Map.of("taskType", "ALARM", "taskName", name, "scheduleFrequency", "yearly", "scheduleTime", "03:00")), 400).path("message").asText());
        assertEquals("任务名称不能为空", call(postJson("/api/tasks",
                Map.of("taskType", "ALARM", "scheduleFrequency", "DAILY", "scheduleTime", "03:00")), 400).path("message").asText());
        assertEquals(0, rows(name).size());

        String code = create(name, "WEEKLY", "TUE 03:00").path("taskCode").asText();
        assertEquals("时间格式错误，应为 HH:mm", call(putJson("/api/tasks/{code}", Map.of("scheduleTime", "MON 03:00"), code), 400).path("message").asText());
        assertEquals("03:00", jdbc.queryForObject("SELECT schedule_time FROM task WHERE task_code = ?", String.class, code));
        ok(delete("/api/tasks/{code}", code));

        assertEquals("任务不存在", call(putJson("/api/tasks/{code}", Map.of("taskName", "x"), code), 404).path("message").asText());
        assertEquals("任务不存在", call(postJson("/api/tasks/{code}/run", Map.of(), code), 404).path("message").asText());
    }

    @Test
    void pollerEnqueuesADueTaskWhichRunsOnceAndIsSwitchedOff() throws Exception {
        String code = create(unique("task-"), "ONCE", "23:59").path("taskCode").asText();
        jdbc.update("UPDATE task SET next_run_at = NOW() - INTERVAL 1 MINUTE WHERE task_code = ?", code);
        poller.pollAndRun();

        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM ops_asset_log WHERE action = 'TASK_ENQUEUE_SCHEDULED' AND asset_code = ?", Integer.class, code));
        String sql = "SELECT enabled, next_run_at, last_status FROM task WHERE task_code = ?";
        Map<String, Object> task = jdbc.queryForMap(sql, code);
        for (int i = 0; i < 150 && task.get("last_status") == null; i++) {
            Thread.sleep(200);
            task = jdbc.queryForMap(sql, code);
        }
        assertEquals("SUCCESS", task.get("last_status"));
        assertEquals(0, ((Number) task.get("enabled")).intValue());
        assertNull(task.get("next_run_at"));
        JsonNode history = ok(get("/api/tasks/{code}/history", code));
        assertEquals(1, history.size());
        assertEquals("SUCCESS", history.path(0).path("status").asText());
        ok(delete("/api/tasks/{code}", code));
    }

    @Test
    void aRunWhoseBookkeepingFailsStillReleasesItsLock() throws Exception {
        String code = create(unique("task-"), "DAILY", "03:00").path("taskCode").asText();
        TaskRunner nullSummary = new TaskRunner() {
            @Override
            public boolean supports(String taskType) {
                return true;
            }

            @Override
            public TaskRunResult run(TaskEntity task) {
                return TaskRunResult.success(null, null);
            }
        };
        TaskAsyncService async = new TaskAsyncService(taskService, new TaskDispatcher(List.of(nullSummary)), queue, opsLogService);
        assertThrows(NullPointerException.class, () -> async.execute(
                new TaskQueueService.TaskQueueItem(code, "ALARM", "MANUAL", "admin", 0, null)));
        assertFalse(queue.isRunning(code));
        ok(delete("/api/tasks/{code}", code));
    }
}
