/*
 * Manages task rows and their run history through MyBatis-Plus mappers, and delegates schedule
 * rules to TaskScheduleCalculator. create and update normalize the frequency and time, then store
 * a freshly computed nextRunAt. listDue selects enabled tasks whose nextRunAt has passed.
 * updateAfterRun records a run result and moves nextRunAt forward, so a task stays due until it is
 * called. startHistory opens a RUNNING history row that finishHistory later completes by id. Every
 * write to task rows clears the dashboard caches.
 */
package com.solrerio.task.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.solrerio.common.cache.CacheEvictService;
import com.solrerio.common.code.CodeGenerator;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.solrerio.scan.ScanHistoryDetailJsonConverter;
import com.solrerio.task.entity.TaskEntity;
import com.solrerio.task.entity.TaskRunHistory;
import com.solrerio.task.mapper.TaskMapper;
import com.solrerio.task.mapper.TaskRunHistoryMapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskService {

  private final ObjectMapper objectMapper;

  private final TaskMapper taskMapper;
  private final TaskRunHistoryMapper historyMapper;
  private final TaskScheduleCalculator scheduleCalculator;
  private final CodeGenerator codeGenerator;
  private final CacheEvictService cacheEvictService;

  public TaskService(ObjectMapper objectMapper,
      TaskMapper taskMapper,
                     TaskRunHistoryMapper historyMapper,
                     TaskScheduleCalculator scheduleCalculator,
                     CodeGenerator codeGenerator,
                     CacheEvictService cacheEvictService) {
    this.objectMapper = objectMapper;
    this.taskMapper = taskMapper;
    this.historyMapper = historyMapper;
    this.scheduleCalculator = scheduleCalculator;
    this.codeGenerator = codeGenerator;
    this.cacheEvictService = cacheEvictService;
  }

  /**
   * A null or blank filter adds no condition, so calling with both blank lists every task, most
   * recently updated first.
   */
  public List<TaskEntity> listTasks(String taskType, String taskKind) {
    LambdaQueryWrapper<TaskEntity> qw = new LambdaQueryWrapper<>();
    if (taskType != null && !taskType.isBlank()) qw.eq(TaskEntity::getTaskType, taskType);
    if (taskKind != null && !taskKind.isBlank()) qw.eq(TaskEntity::getTaskKind, taskKind);
    qw.orderByDesc(TaskEntity::getUpdatedAt);
    return taskMapper.selectList(qw);
  }

  public List<TaskRunHistory> listHistory(String taskCode) {
    return historyMapper.selectList(new LambdaQueryWrapper<TaskRunHistory>()
        .eq(TaskRunHistory::getTaskCode, taskCode)
        .orderByDesc(TaskRunHistory::getStartedAt));
  }

  /**
   * A blank code returns null without querying.
   */
  public TaskEntity findByCode(String taskCode) {
    if (taskCode == null || taskCode.isBlank()) return null;
    return taskMapper.selectOne(new LambdaQueryWrapper<TaskEntity>().eq(TaskEntity::getTaskCode, taskCode));
  }

  /**
   * Required fields are checked before normalization, so a missing frequency or time fails with
   * its own message. enabled defaults to 1, and the same now stamps createdAt, updatedAt and the
   * nextRunAt base.
   */
  @Transactional
  public TaskEntity create(TaskEntity request) {
    TaskEntity task = new TaskEntity();
    task.setTaskCode(codeGenerator.generate("TASK"));
    task.setTaskType(required(request.getTaskType(), "任务类型不能为空"));
    task.setTaskKind(request.getTaskKind());
    task.setTaskName(required(request.getTaskName(), "任务名称不能为空"));
    task.setEnabled(request.getEnabled() == null ? 1 : request.getEnabled());
    task.setScheduleFrequency(required(request.getScheduleFrequency(), "执行频率不能为空"));
    task.setScheduleTime(required(request.getScheduleTime(), "执行时间不能为空"));
    task.setParamsJson(request.getParamsJson());
    TaskScheduleCalculator.NormalizedSchedule normalized =
        scheduleCalculator.normalizeForStore(task.getScheduleFrequency(), task.getScheduleTime());
    task.setScheduleFrequency(normalized.frequency());
    task.setScheduleTime(normalized.scheduleTime());
    LocalDateTime now = LocalDateTime.now();
    task.setCreatedAt(now);
    task.setUpdatedAt(now);
    // Computed even when the task is created disabled.
    task.setNextRunAt(scheduleCalculator.nextRunAt(task.getScheduleFrequency(), task.getScheduleTime(), now));
    taskMapper.insert(task);
    cacheEvictService.clearDashboardCaches();
    return task;
  }

  @Transactional
  public TaskEntity update(String taskCode, TaskEntity patch) {
    TaskEntity existing = taskMapper.selectOne(new LambdaQueryWrapper<TaskEntity>().eq(TaskEntity::getTaskCode, taskCode));
    if (existing == null) throw new BizException(ErrorCode.NOT_FOUND, "任务不存在");
    if (patch.getTaskName() != null) existing.setTaskName(patch.getTaskName());
    if (patch.getEnabled() != null) existing.setEnabled(patch.getEnabled());
    if (patch.getScheduleFrequency() != null) existing.setScheduleFrequency(patch.getScheduleFrequency());
    if (patch.getScheduleTime() != null) existing.setScheduleTime(patch.getScheduleTime());
    if (patch.getParamsJson() != null) existing.setParamsJson(patch.getParamsJson());
    if (patch.getTaskKind() != null) existing.setTaskKind(patch.getTaskKind());
    LocalDateTime now = LocalDateTime.now();
    existing.setUpdatedAt(now);
    TaskScheduleCalculator.NormalizedSchedule normalized =
        scheduleCalculator.normalizeForStore(existing.getScheduleFrequency(), existing.getScheduleTime());
    existing.setScheduleFrequency(normalized.frequency());
    existing.setScheduleTime(normalized.scheduleTime());
    existing.setNextRunAt(scheduleCalculator.nextRunAt(existing.getScheduleFrequency(), existing.getScheduleTime(), now));
    taskMapper.updateById(existing);
    cacheEvictService.clearDashboardCaches();
    return existing;
  }

  @Transactional
  public void deleteByTaskCode(String taskCode) {
    if (taskCode == null || taskCode.isBlank()) {
      throw new BizException(ErrorCode.BAD_REQUEST, "任务编码不能为空");
    }
    TaskEntity existing =
        taskMapper.selectOne(new LambdaQueryWrapper<TaskEntity>()
            .eq(TaskEntity::getTaskCode, taskCode)
            .last("LIMIT 1"));
    if (existing == null) {
      return;
    }

    // Remove the task's run history before the task itself.
    historyMapper.delete(new LambdaQueryWrapper<TaskRunHistory>()
        .eq(TaskRunHistory::getTaskCode, existing.getTaskCode()));

    taskMapper.deleteById(existing.getId());
    cacheEvictService.clearDashboardCaches();
  }

  @Transactional
  public int deleteByTaskCodes(List<String> taskCodes) {
    if (taskCodes == null || taskCodes.isEmpty()) {
      return 0;
    }

    int count = 0;
    for (String code : taskCodes) {
      if (code == null || code.isBlank()) {
        continue;
      }
      deleteByTaskCode(code);
      count++;
    }
    return count;
  }

  @Transactional
  public void updateAfterRun(String taskCode, LocalDateTime lastRunAt, String status, String summary) {
    TaskEntity existing = taskMapper.selectOne(new LambdaQueryWrapper<TaskEntity>().eq(TaskEntity::getTaskCode, taskCode));
    if (existing == null) return;
    existing.setLastRunAt(lastRunAt);
    existing.setLastStatus(status);
    existing.setLastSummary(summary);
    existing.setUpdatedAt(LocalDateTime.now());
    if (existing.getEnabled() != null && existing.getEnabled() == 1) {
      // A ONCE task that did not succeed gets a new slot from once(). That is today's time if
      // still ahead, otherwise one minute from now, so a failed 09:00 run finishing at 10:00 is
      // due again at 10:01.
      if ("ONCE".equalsIgnoreCase(existing.getScheduleFrequency())
          && "SUCCESS".equalsIgnoreCase(status)) {
        // One-time task: disable after first success.
        existing.setEnabled(0);
        existing.setNextRunAt(null);
      } else {
        existing.setNextRunAt(scheduleCalculator.nextRunAt(existing.getScheduleFrequency(), existing.getScheduleTime(), LocalDateTime.now()));
      }
    } else {
      // A null nextRunAt keeps disabled tasks out of listDue, which requires a non-null value.
      existing.setNextRunAt(null);
    }
    taskMapper.updateById(existing);
    cacheEvictService.clearDashboardCaches();
  }

  /**
   * Returns the oldest overdue task first.
   */
  public List<TaskEntity> listDue(LocalDateTime now) {
    return taskMapper.selectList(new LambdaQueryWrapper<TaskEntity>()
        .eq(TaskEntity::getEnabled, 1)
        .isNotNull(TaskEntity::getNextRunAt)
        .le(TaskEntity::getNextRunAt, now)
        .orderByAsc(TaskEntity::getNextRunAt));
  }

  @Transactional
  public TaskRunHistory startHistory(TaskEntity task, LocalDateTime startedAt) {
    TaskRunHistory h = new TaskRunHistory();
    h.setEventCode(codeGenerator.generate("EVENT"));
    h.setTaskCode(task.getTaskCode());
    h.setTaskType(task.getTaskType());
    h.setStatus("RUNNING");
    h.setStartedAt(startedAt);
    historyMapper.insert(h);
    return h;
  }

  /**
   * An unknown history id is ignored. Only SCAN history has its detail JSON passed through
   * ScanHistoryDetailJsonConverter; other types store detailJson exactly as given.
   */
  @Transactional
  public void finishHistory(Long historyId, String status, String summary, String detailJson, LocalDateTime finishedAt) {
    TaskRunHistory h = historyMapper.selectById(historyId);
    if (h == null) return;
    h.setStatus(status);
    h.setSummary(summary);
    String stored = detailJson;
    if ("SCAN".equalsIgnoreCase(h.getTaskType())) {
      stored = ScanHistoryDetailJsonConverter.toDetailJson(objectMapper, detailJson);
    }
    h.setDetailJson(stored);
    h.setFinishedAt(finishedAt);
    historyMapper.updateById(h);
  }

  /**
   * Returns the original string, untrimmed; only null or whitespace-only values are rejected.
   */
  private static String required(String s, String message) {
    if (s == null || s.isBlank()) throw new BizException(ErrorCode.BAD_REQUEST, message);
    return s;
  }
}
