/*
 * Serves the scan run history over REST as a filtered, paged listing plus single and batch
 * deletion of TaskRunHistory rows. Every query and delete adds a SCAN task-type condition, so
 * history rows of other task types in the same table are never listed or removed. Paging input is
 * clamped by the two normalizers before it reaches the mapper.
 */
package com.solrerio.scan.api;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.solrerio.common.api.ApiResponse;
import com.solrerio.common.api.PageResult;
import com.solrerio.task.entity.TaskRunHistory;
import com.solrerio.task.mapper.TaskRunHistoryMapper;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/scan")
public class ScanHistoryController {
  private final TaskRunHistoryMapper historyMapper;

  public ScanHistoryController(TaskRunHistoryMapper historyMapper) {
    this.historyMapper = historyMapper;
  }

  public record TaskRunHistoryView(
      String eventCode,
      String taskCode,
      String taskType,
      String status,
      LocalDateTime startedAt,
      LocalDateTime finishedAt,
      String summary,
      String detailJson
  ) {}

  /**
   * Parameters bind by name from the query string and may be absent. Task code is a substring
   * match after trimming and status is an exact match after trimming. Blank values add no
   * condition, and rows with the newest start time come first.
   */
  @GetMapping("/history")
  public ApiResponse<PageResult<TaskRunHistoryView>> list(String taskCode, String status, Long page, Long size) {
    LambdaQueryWrapper<TaskRunHistory> qw = new LambdaQueryWrapper<TaskRunHistory>()
        .eq(TaskRunHistory::getTaskType, "SCAN");
    if (taskCode != null && !taskCode.isBlank()) {
      qw.like(TaskRunHistory::getTaskCode, taskCode.trim());
    }
    if (status != null && !status.isBlank()) {
      qw.eq(TaskRunHistory::getStatus, status.trim());
    }
    qw.orderByDesc(TaskRunHistory::getStartedAt);
    long safePage = normalizePage(page);
    long safeSize = normalizeSize(size);
    Page<TaskRunHistory> res = historyMapper.selectPage(Page.of(safePage, safeSize), qw);
    List<TaskRunHistoryView> views = res.getRecords().stream()
        .map(h -> new TaskRunHistoryView(
            h.getEventCode(),
            h.getTaskCode(),
            h.getTaskType(),
            h.getStatus(),
            h.getStartedAt(),
            h.getFinishedAt(),
            h.getSummary(),
            h.getDetailJson()
        ))
        .toList();
    return ApiResponse.ok(new PageResult<>(res.getCurrent(), res.getSize(), res.getTotal(), views));
  }

  public record BatchDeleteRequest(List<String> eventCodes) {}

  @DeleteMapping("/history/{eventCode}")
  public ApiResponse<Void> delete(@PathVariable String eventCode) {
    // A blank code issues no delete. The response is ok either way, including when no row matched.
    if (eventCode != null && !eventCode.isBlank()) {
      historyMapper.delete(new LambdaQueryWrapper<TaskRunHistory>()
          .eq(TaskRunHistory::getEventCode, eventCode)
          .eq(TaskRunHistory::getTaskType, "SCAN"));
    }
    return ApiResponse.ok(null);
  }

  @PostMapping("/history/batch-delete")
  public ApiResponse<Integer> deleteBatch(@RequestBody BatchDeleteRequest request) {
    // An absent body, a missing list or an empty list returns 0 without running a delete.
    if (request == null || request.eventCodes == null || request.eventCodes.isEmpty()) {
      return ApiResponse.ok(0);
    }
    // The count is what the mapper reports as deleted. Codes that match nothing, or that belong to
    // rows of other task types, do not add to it.
    int deleted = historyMapper.delete(new LambdaQueryWrapper<TaskRunHistory>()
        .in(TaskRunHistory::getEventCode, request.eventCodes)
        .eq(TaskRunHistory::getTaskType, "SCAN"));
    return ApiResponse.ok(deleted);
  }

  /**
   * A missing or non-positive page becomes 1 (for example, -3 gives 1), and there is no upper
   * bound.
   */
  private static long normalizePage(Long page) {
    if (page == null || page < 1) return 1L;
    return page;
  }

  /**
   * A missing or non-positive size falls back to 20 and larger sizes are capped: 0 gives 20, 50
   * stays 50, and 500 gives 200.
   */
  private static long normalizeSize(Long size) {
    if (size == null || size < 1) return 20L;
    return Math.min(size, 200L);
  }
}
