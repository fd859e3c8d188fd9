/*
 * Maps one row of alarm_log for MyBatis-Plus, read and written through AlarmLogMapper's inherited
 * CRUD. It only carries data: each field has a plain getter and setter and none sets an update
 * strategy, so under the default an update by id skips fields left null.
 */
package com.solrerio.alarm.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table alarm_log. The database fills in the auto-increment id on insert.
 */
@TableName("alarm_log")
public class AlarmLog {

  @TableId(type = IdType.AUTO)
  private Long id;

  private String logCode;

  /**
   * A Long like AlarmConfig's id; the class itself declares no join or constraint on it.
   */
  private Long configId;

  private String alarmType;

  private String content;

  private String requestMethod;

  private String requestPath;

  /**
   * Boxed Integer, so an absent cost stays null instead of defaulting to 0.
   */
  private Integer costMs;

  private LocalDateTime sentAt;

  /**
   * An Integer flag rather than a boolean; which values mean success is decided by the code that
   * writes the log.
   */
  private Integer success;

  /**
   * errorCode and errorMessage are independent strings; nothing here requires them to be set
   * together or only on failure.
   */
  private String errorCode;

  private String errorMessage;

  /**
   * detailJson and responseText are stored as plain text; nothing in this class parses or
   * validates them.
   */
  private String detailJson;

  private String responseText;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getLogCode() {
    return logCode;
  }

  public void setLogCode(String logCode) {
    this.logCode = logCode;
  }

  public Long getConfigId() {
    return configId;
  }

  public void setConfigId(Long configId) {
    this.configId = configId;
  }

  public String getAlarmType() {
    return alarmType;
  }

  public void setAlarmType(String alarmType) {
    this.alarmType = alarmType;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getRequestMethod() {
    return requestMethod;
  }

  public void setRequestMethod(String requestMethod) {
    this.requestMethod = requestMethod;
  }

  public String getRequestPath() {
    return requestPath;
  }

  public void setRequestPath(String requestPath) {
    this.requestPath = requestPath;
  }

  public Integer getCostMs() {
    return costMs;
  }

  public void setCostMs(Integer costMs) {
    this.costMs = costMs;
  }

  public LocalDateTime getSentAt() {
    return sentAt;
  }

  public void setSentAt(LocalDateTime sentAt) {
    this.sentAt = sentAt;
  }

  public Integer getSuccess() {
    return success;
  }

  public void setSuccess(Integer success) {
    this.success = success;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getDetailJson() {
    return detailJson;
  }

  public void setDetailJson(String detailJson) {
    this.detailJson = detailJson;
  }

  public String getResponseText() {
    return responseText;
  }

  public void setResponseText(String responseText) {
    this.responseText = responseText;
  }
}
