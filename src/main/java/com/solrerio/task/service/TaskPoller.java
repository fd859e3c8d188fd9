/*
 * Every 30 seconds, asks for the tasks due now and offers each to the Redis queue with trigger
 * SCHEDULED and operator "system". Only tasks the queue accepts get an ops log entry; the rest are
 * skipped quietly.
 */
package com.solrerio.task.service;

import com.solrerio.log.service.OpsLogService;
import com.solrerio.task.entity.TaskEntity;

import java.time.LocalDateTime;
import java.util.Map;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TaskPoller {

    private final TaskService taskService;
    private final TaskQueueService taskQueueService;
    private final OpsLogService opsLogService;

    public TaskPoller(TaskService taskService, TaskQueueService taskQueueService, OpsLogService opsLogService) {
        this.taskService = taskService;
        this.taskQueueService = taskQueueService;
        this.opsLogService = opsLogService;
    }

    /**
     * fixedDelay counts from the end of the previous pass, so a slow pass delays the next one
     * instead of overlapping it.
     */
    @Scheduled(fixedDelay = 30_000)
    public void pollAndRun() {
        LocalDateTime now = LocalDateTime.now();
        for (TaskEntity task : taskService.listDue(now)) {
            // false when the code is already running or queued, which keeps one code from being
            // queued twice; the task is offered again on the next pass while listDue still returns
            // it.
            boolean enqueued = taskQueueService.enqueue(task, "SCHEDULED", "system");
            if (!enqueued) {
                continue;
            }
            opsLogService.logSuccess("TASK_ENQUEUE_SCHEDULED", task.getTaskCode(), task.getTaskName(), null, null,
                    Map.of("trigger", "SCHEDULED"), "system");
        }
    }
}
