/*
 * Maps one task_run_history row for MyBatis-Plus, recording for a taskCode and taskType a status,
 * a summary, a detailJson string and start and finish times. AlarmTest reads task run history
 * through the API, takes the entry with the largest id as the latest and waits while its status is
 * RUNNING.
 */
package com.solrerio.task.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table task_run_history. The database fills in the auto-increment id on insert.
 */
@TableName("task_run_history")
public class TaskRunHistory {

  /**
   * Null before insert; IdType.AUTO writes the generated key back after insert.
   */
  @TableId(type = IdType.AUTO)
  private Long id;

  private String eventCode;

  private String taskCode;

  private String taskType;

  private String status;

  private String summary;

  /**
   * A String with no JSON check here; ScanHistoryDetailJsonConverter builds text of the form
   * {"lines":[...]} and returns null for a null detail.
   */
  private String detailJson;

  private LocalDateTime startedAt;

  private LocalDateTime finishedAt;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getEventCode() {
    return eventCode;
  }

  public void setEventCode(String eventCode) {
    this.eventCode = eventCode;
  }

  public String getTaskCode() {
    return taskCode;
  }

  public void setTaskCode(String taskCode) {
    this.taskCode = taskCode;
  }

  public String getTaskType() {
    return taskType;
  }

  public void setTaskType(String taskType) {
    this.taskType = taskType;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public String getDetailJson() {
    return detailJson;
  }

  public void setDetailJson(String detailJson) {
    this.detailJson = detailJson;
  }

  public LocalDateTime getStartedAt() {
    return startedAt;
  }

  public void setStartedAt(LocalDateTime startedAt) {
    this.startedAt = startedAt;
  }

  public LocalDateTime getFinishedAt() {
    return finishedAt;
  }

  public void setFinishedAt(LocalDateTime finishedAt) {
    this.finishedAt = finishedAt;
  }
}
