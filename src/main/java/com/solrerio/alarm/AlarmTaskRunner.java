/*
 * Runs the alarm check as a task: tasks whose type is "ALARM" in any letter case go here, and each
 * run sends pending alarms through AlarmService and reports how many were sent.
 */
package com.solrerio.alarm;

import com.solrerio.alarm.service.AlarmService;
import com.solrerio.task.entity.TaskEntity;
import com.solrerio.task.runner.TaskRunResult;
import com.solrerio.task.runner.TaskRunner;

import org.springframework.stereotype.Component;

@Component
public class AlarmTaskRunner implements TaskRunner {
    private final AlarmService alarmService;

    public AlarmTaskRunner(AlarmService alarmService) {
        this.alarmService = alarmService;
    }

    @Override
    public boolean supports(String taskType) {
        return "ALARM".equalsIgnoreCase(taskType);
    }

    @Override
    public TaskRunResult run(TaskEntity task) {
        // The count from the service is put into the result text only; the run is reported as a
        // success whatever the count.
        int sent = alarmService.sendPendingAlarms();
        return TaskRunResult.success("告警检查完成", "已发送：" + sent);
    }
}
