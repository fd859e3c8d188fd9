/*
 * Manages scheduled tasks over REST: paged search, create, update, single and batch delete, run
 * history and manual runs. Reads go straight to TaskMapper, while changes go through TaskService.
 * Each successful change is then recorded with OpsLogService along with the operator name and,
 * where available, before and after snapshots. Manual runs are not executed here; they are handed
 * to TaskQueueService, and the caller is told to check the run history later.
 */
package com.solrerio.task.api;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.solrerio.common.api.ApiResponse;
import com.solrerio.common.api.PageResult;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.solrerio.log.service.OpsLogService;
import com.solrerio.task.entity.TaskEntity;
import com.solrerio.task.entity.TaskRunHistory;
import com.solrerio.task.mapper.TaskMapper;
import com.solrerio.task.runner.TaskRunResult;
import com.solrerio.task.service.TaskQueueService;
import com.solrerio.task.service.TaskService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/tasks")
public class TaskController {
  private final TaskService taskService;
  private final TaskMapper taskMapper;
  private final TaskQueueService taskQueueService;
  private final OpsLogService opsLogService;

  public TaskController(
      TaskService taskService,
      TaskMapper taskMapper,
      TaskQueueService taskQueueService,
      OpsLogService opsLogService
  ) {
    this.taskService = taskService;
    this.taskMapper = taskMapper;
    this.taskQueueService = taskQueueService;
    this.opsLogService = opsLogService;
  }

  public record CreateTaskRequest(
      @NotBlank(message = "任务类型不能为空") String taskType,
      String taskKind,
      @NotBlank(message = "任务名称不能为空") String taskName,
      Integer enabled,
      @NotBlank(message = "执行频率不能为空") String scheduleFrequency,
      @NotBlank(message = "执行时间不能为空") String scheduleTime,
      String paramsJson
  ) {}

  @GetMapping
  public ApiResponse<PageResult<TaskEntity>> list(
      @RequestParam(required = false) Long page,
      @RequestParam(required = false) Long size,
      @RequestParam(required = false) String taskType,
      @RequestParam(required = false) String taskKind,
      @RequestParam(required = false) Integer enabled,
      @RequestParam(required = false) String keyword
  ) {
    // Type, kind and enabled are exact matches, and each is added only when supplied.
    LambdaQueryWrapper<TaskEntity> qw = new LambdaQueryWrapper<>();
    if (taskType != null && !taskType.isBlank()) {
      qw.eq(TaskEntity::getTaskType, taskType);
    }
    if (taskKind != null && !taskKind.isBlank()) {
      qw.eq(TaskEntity::getTaskKind, taskKind);
    }
    if (enabled != null) {
      qw.eq(TaskEntity::getEnabled, enabled);
    }
    if (keyword != null && !keyword.isBlank()) {
      String kw = keyword.trim();
      // The two keyword matches are grouped inside and(...) so the OR joins only name and code.
      // Without the grouping, a code match would bypass the other filters.
      qw.and(q -> q.like(TaskEntity::getTaskName, kw).or().like(TaskEntity::getTaskCode, kw));
    }
    qw.orderByDesc(TaskEntity::getUpdatedAt);
    long safePage = normalizePage(page);
    long safeSize = normalizeSize(size);
    Page<TaskEntity> res = taskMapper.selectPage(Page.of(safePage, safeSize), qw);
    return ApiResponse.ok(new PageResult<>(res.getCurrent(), res.getSize(), res.getTotal(), res.getRecords()));
  }

  @PostMapping
  public ApiResponse<TaskEntity> create(@Valid @RequestBody CreateTaskRequest request, Authentication authentication) {
    TaskEntity task = new TaskEntity();
    task.setTaskType(request.taskType);
    task.setTaskKind(request.taskKind);
    task.setTaskName(request.taskName);
    task.setEnabled(request.enabled);
    task.setScheduleFrequency(request.scheduleFrequency);
    task.setScheduleTime(request.scheduleTime);
    task.setParamsJson(request.paramsJson);
    // The request carries no task code, so the log reads the code and name from the entity the
    // service returns.
    TaskEntity created = taskService.create(task);
    opsLogService.logSuccess("TASK_CREATE", created.getTaskCode(), created.getTaskName(), null, created, null, operatorName(authentication));
    return ApiResponse.ok(created);
  }

  /**
   * Every field is optional. An omitted field arrives as null in the patch, and TaskService.update
   * decides how nulls are applied.
   */
  public record UpdateTaskRequest(
      String taskName,
      Integer enabled,
      String scheduleFrequency,
      String scheduleTime,
      String paramsJson,
      String taskKind
  ) {}

  @PutMapping("/{taskCode}")
  public ApiResponse<TaskEntity> update(@PathVariable String taskCode, @RequestBody UpdateTaskRequest request, Authentication authentication) {
    // Read before updating so the log can hold the prior state next to the updated one. It is null
    // when no task has this code.
    TaskEntity before = taskMapper.selectOne(new LambdaQueryWrapper<TaskEntity>().eq(TaskEntity::getTaskCode, taskCode));
    TaskEntity patch = new TaskEntity();
    patch.setTaskName(request.taskName);
    patch.setEnabled(request.enabled);
    patch.setScheduleFrequency(request.scheduleFrequency);
    patch.setScheduleTime(request.scheduleTime);
    patch.setParamsJson(request.paramsJson);
    patch.setTaskKind(request.taskKind);
    TaskEntity updated = taskService.update(taskCode, patch);
    opsLogService.logSuccess("TASK_UPDATE", updated.getTaskCode(), updated.getTaskName(), before, updated, null, operatorName(authentication));
    return ApiResponse.ok(updated);
  }

  @DeleteMapping("/{taskCode}")
  public ApiResponse<Void> delete(@PathVariable String taskCode, Authentication authentication) {
    // Captured before the delete because the row cannot be read afterwards. When no task matched,
    // nothing is logged, but the response is still ok.
    TaskEntity before = taskMapper.selectOne(new LambdaQueryWrapper<TaskEntity>().eq(TaskEntity::getTaskCode, taskCode));
    taskService.deleteByTaskCode(taskCode);
    if (before != null) {
      opsLogService.logSuccess("TASK_DELETE", before.getTaskCode(), before.getTaskName(), before, null, null, operatorName(authentication));
    }
    return ApiResponse.ok(null);
  }

  public record BatchDeleteRequest(List<String> taskCodes) {}

  @PostMapping("/batch-delete")
  public ApiResponse<Integer> deleteBatch(@RequestBody BatchDeleteRequest request, Authentication authentication) {
    // A missing body becomes an empty list of codes. The log entry is written on every call and
    // records the requested codes, not the number deleted.
    int deleted = taskService.deleteByTaskCodes(request == null ? List.of() : request.taskCodes);
    opsLogService.logSuccess("TASK_BATCH_DELETE", null, null, null, null, request == null ? List.of() : request.taskCodes, operatorName(authentication));
    return ApiResponse.ok(deleted);
  }

  @GetMapping("/{taskCode}/history")
  public ApiResponse<List<TaskRunHistory>> history(@PathVariable String taskCode) {
    return ApiResponse.ok(taskService.listHistory(taskCode));
  }

  @PostMapping("/{taskCode}/run")
  public ApiResponse<TaskRunResult> runNow(@PathVariable String taskCode, Authentication authentication) {
    TaskEntity task = taskMapper.selectOne(new LambdaQueryWrapper<TaskEntity>().eq(TaskEntity::getTaskCode, taskCode));
    if (task == null) {
      throw new BizException(ErrorCode.NOT_FOUND, "任务不存在");
    }
    // Only a task that is neither running nor queued is enqueued, with trigger MANUAL. Otherwise
    // the caller gets the already-queued message.
    if (!taskQueueService.isRunning(taskCode) && !taskQueueService.isQueued(taskCode)) {
      boolean enqueued = taskQueueService.enqueue(task, "MANUAL", operatorName(authentication));
      // If the queue refuses the task, the reply matches the already-queued case and no operation
      // log is written.
      if (!enqueued) {
        return ApiResponse.ok(TaskRunResult.success("任务已在队列中", "请稍后在执行历史查看结果"));
      }
      opsLogService.logSuccess("TASK_ENQUEUE_MANUAL", task.getTaskCode(), task.getTaskName(), null, null, Map.of("trigger", "MANUAL"), operatorName(authentication));
      return ApiResponse.ok(TaskRunResult.success("任务已加入队列", "请稍后在执行历史查看结果"));
    }
    return ApiResponse.ok(TaskRunResult.success("任务已在队列中", "请稍后在执行历史查看结果"));
  }

  /**
   * Calls without authentication are attributed to "system".
   */
  private String operatorName(Authentication authentication) {
    return authentication == null ? "system" : authentication.getName();
  }

  private static long normalizePage(Long page) {
    if (page == null || page < 1) return 1L;
    return page;
  }

  /**
   * Null or below 1 gives 20, and anything above 200 is capped, so 350 becomes 200.
   */
  private static long normalizeSize(Long size) {
    if (size == null || size < 1) return 20L;
    return Math.min(size, 200L);
  }
}
