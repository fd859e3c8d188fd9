/*
 * Runner contract: the dispatcher asks supports with the task type, then calls run on the first
 * runner that accepts it.
 */
package com.solrerio.task.runner;

import com.solrerio.task.entity.TaskEntity;

public interface TaskRunner {
    boolean supports(String taskType);

    TaskRunResult run(TaskEntity task);
}
