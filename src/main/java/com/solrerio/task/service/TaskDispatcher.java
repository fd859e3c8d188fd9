/*
 * Routes a task to the first injected runner whose supports accepts its type, so list order
 * settles overlaps. With no matching runner it returns a FAILED result instead of throwing, which
 * TaskAsyncService then treats like any other failure.
 */
package com.solrerio.task.service;

import com.solrerio.task.entity.TaskEntity;
import com.solrerio.task.runner.TaskRunResult;
import com.solrerio.task.runner.TaskRunner;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TaskDispatcher {

    /**
     * Spring injects every TaskRunner bean here, ordered by bean ordering.
     */
    private final List<TaskRunner> runners;

    public TaskDispatcher(List<TaskRunner> runners) {
        this.runners = runners;
    }

    public TaskRunResult dispatch(TaskEntity task) {
        for (TaskRunner runner : runners) {
            if (runner.supports(task.getTaskType())) {
                return runner.run(task);
            }
        }
        return TaskRunResult.failed("无可用执行器", "taskType=" + task.getTaskType());
    }
}
