/*
 * Once a second, pops up to five items from the pending queue and hands each to the asynchronous
 * execute, stopping early once the queue is empty.
 */
package com.solrerio.task.service;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TaskQueueConsumer {

    private static final int BATCH_SIZE = 5;

    private final TaskQueueService taskQueueService;
    private final TaskAsyncService taskAsyncService;

    public TaskQueueConsumer(TaskQueueService taskQueueService, TaskAsyncService taskAsyncService) {
        this.taskQueueService = taskQueueService;
        this.taskAsyncService = taskAsyncService;
    }

    @Scheduled(fixedDelay = 1000)
    public void consume() {
        // execute returns as soon as the work is handed off, so up to five runs start per second
        // no matter how long each one takes.
        for (int i = 0; i < BATCH_SIZE; i++) {
            TaskQueueService.TaskQueueItem item = taskQueueService.poll();
            if (item == null) {
                return;
            }
            taskAsyncService.execute(item);
        }
    }
}
