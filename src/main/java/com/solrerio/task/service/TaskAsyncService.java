/*
 * Runs one dequeued task and records everything about it. It looks up the task, takes the per-code
 * running lock, opens a history row and progress snapshot, and runs the dispatcher on a separate
 * pool with a two-hour limit. It then records the outcome in history, progress, the task row and
 * the ops log. Last it releases the lock and, for a retryable failure, enqueues the task again
 * with a higher retry count. All coordination with other runs goes through the Redis keys kept by
 * TaskQueueService.
 */
package com.solrerio.task.service;

import com.solrerio.common.error.BizException;
import com.solrerio.log.service.OpsLogService;
import com.solrerio.task.entity.TaskEntity;
import com.solrerio.task.entity.TaskRunHistory;
import com.solrerio.task.runner.TaskRunResult;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class TaskAsyncService {

    /**
     * Compared against item.retry, which starts at 0, so a failing non-SCAN task runs at retry 0,
     * 1 and 2, three attempts in all; at retry 2 the check 2 < 2 fails and the item goes to the
     * failure list.
     */
    private static final int MAX_RETRY = 2;

    private final TaskService taskService;
    private final TaskDispatcher dispatcher;
    private final TaskQueueService taskQueueService;
    private final OpsLogService opsLogService;
    /**
     * 7200 seconds is two hours, the same as the TTL of the running key taken before the run.
     */
    private static final long EXEC_TIMEOUT_SECONDS = 7200L;
    private final ExecutorService dispatchPool = Executors.newFixedThreadPool(4);

    public TaskAsyncService(TaskService taskService,
                            TaskDispatcher dispatcher,
                            TaskQueueService taskQueueService,
                            OpsLogService opsLogService) {
        this.taskService = taskService;
        this.dispatcher = dispatcher;
        this.taskQueueService = taskQueueService;
        this.opsLogService = opsLogService;
    }

    /**
     * Runs on the "taskExecutor" thread, so the consumer's call returns at once; a null item, an
     * unknown code or a lock held by another run drops the item with no failure record and no
     * retry.
     */
    @Async("taskExecutor")
    public void execute(TaskQueueService.TaskQueueItem item) {
        if (item == null || item.taskCode() == null) {
            return;
        }
        String taskCode = item.taskCode();
        TaskEntity task = taskService.findByCode(taskCode);
        if (task == null) {
            return;
        }
        // poll has already cleared the queued marker, so a dropped item leaves no trace in Redis.
        if (!taskQueueService.tryLock(taskCode)) {
            return;
        }

        LocalDateTime startedAt = LocalDateTime.now();
        TaskRunHistory history = null;
        TaskRunResult result;
        Future<TaskRunResult> future = null;
        try {
            // Inside the try so a failure here becomes a FAILED result; history then stays null,
            // and every later recordProgress call gets a null eventCode and writes nothing.
            history = taskService.startHistory(task, startedAt);
            taskQueueService.recordProgress(history.getEventCode(), taskCode, "RUNNING", "任务执行中", startedAt, null);
            // cancel(true) only interrupts the runner thread; a runner that ignores interrupts
            // keeps running after the timeout result is recorded.
            future = dispatchPool.submit(() -> dispatcher.dispatch(task));
            result = future.get(EXEC_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (BizException ex) {
            result = TaskRunResult.failed("任务执行失败", ex.getMessage());
        } catch (TimeoutException ex) {
            if (future != null) {
                future.cancel(true);
            }
            result = TaskRunResult.failed("任务执行超时", "超过最大执行时间");
        } catch (Exception ex) {
            // What the runner threw reaches here wrapped in an ExecutionException; its own message is kept.
            Throwable cause = ex instanceof ExecutionException && ex.getCause() != null ? ex.getCause() : ex;
            result = TaskRunResult.failed("任务执行失败", cause.getMessage());
        }

        // SCAN tasks are never retried, whatever their retry count.
        boolean isScan = "SCAN".equalsIgnoreCase(task.getTaskType());
        boolean shouldRetry = !isScan
                && "FAILED".equals(result.status())
                && item.retry() < MAX_RETRY;
        // A failure that is not retried, the last allowed attempt or any SCAN failure, lands in the
        // failure list.
        if ("FAILED".equals(result.status()) && !shouldRetry) {
            taskQueueService.recordProgress(history == null ? null : history.getEventCode(),
                    taskCode, "FAILED", "任务失败且已达最大重试次数", startedAt, LocalDateTime.now());
            taskQueueService.recordFailure(item, result.summary());
        }

        LocalDateTime finishedAt = LocalDateTime.now();
        try {
            if (history != null) {
                taskService.finishHistory(history.getId(), result.status(), result.summary(), result.detail(), finishedAt);
                taskQueueService.recordProgress(history.getEventCode(), taskCode, result.status(), result.summary(), startedAt, finishedAt);
            }
            // Runs even when history is null, so the task row reflects a run whose history could
            // not be opened.
            taskService.updateAfterRun(task.getTaskCode(), startedAt, result.status(), result.summary());
            opsLogService.logSuccess("TASK_RUN_ASYNC", task.getTaskCode(), task.getTaskName(), null, null,
                    Map.of("status", result.status(), "summary", result.summary(), "trigger", item.trigger()),
                    item.operator() == null ? "system" : item.operator());
        } finally {
            // Unlocking must come before the retry enqueue. Enqueue refuses codes that still hold
            // the running key. Both happen even when the bookkeeping above throws.
            taskQueueService.unlock(taskCode);
            if (shouldRetry) {
                taskQueueService.enqueue(task, "RETRY", item.operator(), item.retry() + 1);
            }
        }
    }
}
