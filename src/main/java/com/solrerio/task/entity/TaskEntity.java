/*
 * Maps one task row for MyBatis-Plus. ScanTaskRunner reads taskType to decide whether it handles a
 * task, taskKind to pick the scan and paramsJson as JSON parameters; the schedule and run-time
 * fields hold plain values with no logic here. nextRunAt alone carries FieldStrategy.ALWAYS, so an
 * update by id writes it even when null, while the other fields follow the configured update
 * strategy.
 */
package com.solrerio.task.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table task. The database fills in the auto-increment id on insert.
 */
@TableName("task")
public class TaskEntity {

  /**
   * Null before insert; IdType.AUTO makes MyBatis-Plus write the generated key back here.
   */
  @TableId(type = IdType.AUTO)
  private Long id;

  private String taskCode;

  /**
   * ScanTaskRunner claims a task when this equals SCAN ignoring case; the alarm test creates tasks
   * of type ALARM through the API.
   */
  private String taskType;

  /**
   * For SCAN tasks only CRT, in any case, is run; other values produce a failed result.
   */
  private String taskKind;

  private String taskName;

  private Integer enabled;

  private String scheduleFrequency;

  /**
   * A String, so a time such as 03:00, the form the alarm test sends, is stored as text without
   * parsing.
   */
  private String scheduleTime;

  /**
   * Null or blank is read as {} by ScanTaskRunner; text that is not JSON fails the run.
   */
  private String paramsJson;

  /**
   * ALWAYS: setting null and updating by id clears the stored next run time rather than keeping
   * it.
   */
  @TableField(updateStrategy = FieldStrategy.ALWAYS)
  private LocalDateTime nextRunAt;

  private LocalDateTime lastRunAt;

  private String lastStatus;

  private String lastSummary;

  private LocalDateTime createdAt;

  private LocalDateTime updatedAt;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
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

  public String getTaskKind() {
    return taskKind;
  }

  public void setTaskKind(String taskKind) {
    this.taskKind = taskKind;
  }

  public String getTaskName() {
    return taskName;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  public Integer getEnabled() {
    return enabled;
  }

  public void setEnabled(Integer enabled) {
    this.enabled = enabled;
  }

  public String getScheduleFrequency() {
    return scheduleFrequency;
  }

  public void setScheduleFrequency(String scheduleFrequency) {
    this.scheduleFrequency = scheduleFrequency;
  }

  public String getScheduleTime() {
    return scheduleTime;
  }

  public void setScheduleTime(String scheduleTime) {
    this.scheduleTime = scheduleTime;
  }

  public String getParamsJson() {
    return paramsJson;
  }

  public void setParamsJson(String paramsJson) {
    this.paramsJson = paramsJson;
  }

  public LocalDateTime getNextRunAt() {
    return nextRunAt;
  }

  public void setNextRunAt(LocalDateTime nextRunAt) {
    this.nextRunAt = nextRunAt;
  }

  public LocalDateTime getLastRunAt() {
    return lastRunAt;
  }

  public void setLastRunAt(LocalDateTime lastRunAt) {
    this.lastRunAt = lastRunAt;
  }

  public String getLastStatus() {
    return lastStatus;
  }

  public void setLastStatus(String lastStatus) {
    this.lastStatus = lastStatus;
  }

  public String getLastSummary() {
    return lastSummary;
  }

  public void setLastSummary(String lastSummary) {
    this.lastSummary = lastSummary;
  }

  public LocalDateTime getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(LocalDateTime createdAt) {
    this.createdAt = createdAt;
  }

  public LocalDateTime getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(LocalDateTime updatedAt) {
    this.updatedAt = updatedAt;
  }
}
