/*
 * Redis-backed queue and lock bookkeeping for task runs. It keeps a pending list of JSON items, a
 * failed list, per-code queued and running marker keys and per-event progress snapshots. enqueue
 * refuses a code that has either marker; poll pops an item and clears its queued marker; tryLock
 * and unlock bracket a single run. Markers carry TTLs, so a lost item or a crashed worker frees
 * its code after ten minutes or two hours.
 */
package com.solrerio.task.service;

import com.solrerio.task.entity.TaskEntity;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class TaskQueueService {

    private static final String QUEUE_KEY = "task:queue:pending";
    private static final String FAIL_QUEUE_KEY = "task:queue:failed";
    private static final String QUEUED_PREFIX = "task:queued:";
    private static final String RUNNING_PREFIX = "task:running:";
    private static final String PROGRESS_PREFIX = "task:progress:";
    /**
     * An item still in the list after ten minutes loses its marker, and enqueue then accepts the
     * same code again; the second copy is dropped later by tryLock if the first is still running.
     */
    private static final Duration QUEUED_TTL = Duration.ofMinutes(10);
    private static final Duration RUNNING_TTL = Duration.ofHours(2);
    private static final Duration PROGRESS_TTL = Duration.ofHours(12);

    private final StringRedisTemplate redisTemplate;
    private final ObjectMapper objectMapper;

    public TaskQueueService(StringRedisTemplate redisTemplate, ObjectMapper objectMapper) {
        this.redisTemplate = redisTemplate;
        this.objectMapper = objectMapper;
    }

    public boolean enqueue(TaskEntity task, String trigger, String operator) {
        return enqueue(task, trigger, operator, 0);
    }

    public boolean enqueue(TaskEntity task, String trigger, String operator, int retry) {
        if (task == null || task.getTaskCode() == null || task.getTaskCode().isBlank()) {
            return false;
        }
        String taskCode = task.getTaskCode();
        // isQueued is checked again atomically by setIfAbsent below, but isRunning only here, so a
        // lock taken between these calls still lets the item in; tryLock drops it afterwards.
        if (isRunning(taskCode) || isQueued(taskCode)) {
            return false;
        }
        // Boolean.TRUE.equals treats a null reply from setIfAbsent as not acquired.
        Boolean locked = redisTemplate.opsForValue().setIfAbsent(queuedKey(taskCode), "1", QUEUED_TTL);
        if (!Boolean.TRUE.equals(locked)) {
            return false;
        }
        TaskQueueItem item = new TaskQueueItem(taskCode, task.getTaskType(), trigger, operator, retry, LocalDateTime.now());
        String payload = toJson(item);
        // If serialization fails, the bare code is pushed; parseItem rebuilds it with retry 0 and
        // trigger "UNKNOWN".
        redisTemplate.opsForList().rightPush(QUEUE_KEY, payload == null ? taskCode : payload);
        return true;
    }

    public TaskQueueItem poll() {
        // rightPush with leftPop gives first-in, first-out order.
        String payload = redisTemplate.opsForList().leftPop(QUEUE_KEY);
        if (payload == null || payload.isBlank()) {
            return null;
        }
        TaskQueueItem item = parseItem(payload);
        if (item != null && item.taskCode != null) {
            // From here until tryLock in the run, neither marker is set, so enqueue accepts the
            // same code again in that gap.
            redisTemplate.delete(queuedKey(item.taskCode));
        }
        return item;
    }

    public boolean tryLock(String taskCode) {
        if (taskCode == null || taskCode.isBlank()) {
            return false;
        }
        // The TTL releases the lock of a worker that died without calling unlock.
        Boolean locked = redisTemplate.opsForValue().setIfAbsent(runningKey(taskCode), "1", RUNNING_TTL);
        return Boolean.TRUE.equals(locked);
    }

    public void unlock(String taskCode) {
        if (taskCode == null || taskCode.isBlank()) {
            return;
        }
        redisTemplate.delete(runningKey(taskCode));
    }

    public boolean isRunning(String taskCode) {
        if (taskCode == null || taskCode.isBlank()) {
            return false;
        }
        return Boolean.TRUE.equals(redisTemplate.hasKey(runningKey(taskCode)));
    }

    public boolean isQueued(String taskCode) {
        if (taskCode == null || taskCode.isBlank()) {
            return false;
        }
        return Boolean.TRUE.equals(redisTemplate.hasKey(queuedKey(taskCode)));
    }

    public void recordProgress(String eventCode, String taskCode, String status, String summary,
                               LocalDateTime startedAt, LocalDateTime finishedAt) {
        // With no event code, such as when the history row was never opened, nothing is written.
        if (eventCode == null || eventCode.isBlank()) {
            return;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("eventCode", eventCode);
        payload.put("taskCode", taskCode);
        payload.put("status", status);
        payload.put("summary", summary);
        payload.put("startedAt", startedAt);
        payload.put("finishedAt", finishedAt);
        try {
            // Each call overwrites the snapshot, so only the latest status per event remains for
            // twelve hours; a write failure is swallowed so progress never fails a run.
            redisTemplate.opsForValue().set(
                    PROGRESS_PREFIX + eventCode,
                    objectMapper.writeValueAsString(payload),
                    PROGRESS_TTL
            );
        } catch (Exception ignored) {
        }
    }

    public void recordFailure(TaskQueueItem item, String reason) {
        if (item == null || item.taskCode == null) {
            return;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("taskCode", item.taskCode);
        payload.put("taskType", item.taskType);
        payload.put("trigger", item.trigger);
        payload.put("operator", item.operator);
        payload.put("retry", item.retry);
        payload.put("reason", reason);
        payload.put("failedAt", LocalDateTime.now());
        String body = toJson(payload);
        // retry here is the count of the run that failed, e.g. 2 for the last allowed attempt.
        redisTemplate.opsForList().rightPush(FAIL_QUEUE_KEY, body == null ? item.taskCode : body);
    }

    private String queuedKey(String taskCode) {
        return QUEUED_PREFIX + taskCode;
    }

    private String runningKey(String taskCode) {
        return RUNNING_PREFIX + taskCode;
    }

    /**
     * Picked at compile time for item arguments; it behaves the same as the Object overload.
     */
    private String toJson(TaskQueueItem item) {
        try {
            return objectMapper.writeValueAsString(item);
        } catch (Exception ignored) {
            return null;
        }
    }

    private String toJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A bare code is not valid JSON, so readValue throws and the fallback rebuilds the item; any
     * other unreadable payload is also taken whole as a task code.
     */
    private TaskQueueItem parseItem(String payload) {
        try {
            return objectMapper.readValue(payload, TaskQueueItem.class);
        } catch (Exception ignored) {
            // Payload is a bare task code when serialization failed at enqueue time
            return new TaskQueueItem(payload, null, "UNKNOWN", "system", 0, LocalDateTime.now());
        }
    }

    /**
     * retry counts earlier attempts, 0 on the first enqueue; the whole record is the JSON payload
     * of the pending list.
     */
    public record TaskQueueItem(String taskCode,
                                String taskType,
                                String trigger,
                                String operator,
                                int retry,
                                LocalDateTime enqueuedAt) {
    }
}
