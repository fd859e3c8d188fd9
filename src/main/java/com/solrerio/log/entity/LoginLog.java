/*
 * Maps one login_log row for MyBatis-Plus. The fields bind by name to columns and carry no
 * update-strategy annotations, so under the MyBatis-Plus default a null field is left out of an
 * update by id. Besides the generated id it holds username, ip and userAgent, the request method
 * and path, costMs, a success flag, an error code and message, and createdAt.
 */
package com.solrerio.log.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table login_log. The database fills in the auto-increment id on insert.
 */
@TableName("login_log")
public class LoginLog {

  /**
   * Null before insert; IdType.AUTO makes MyBatis-Plus read the database-generated key back into
   * it afterwards.
   */
  @TableId(type = IdType.AUTO)
  private Long id;

  private String logCode;

  private String username;

  private String ip;

  private String userAgent;

  private String requestMethod;

  private String requestPath;

  /**
   * An Integer, so it may be null and cannot hold a value above Integer.MAX_VALUE.
   */
  private Integer costMs;

  /**
   * Held as an Integer rather than a boolean, so the flag is written as a number and may also be
   * null.
   */
  private Integer success;

  private String errorCode;

  private String errorMessage;

  private LocalDateTime createdAt;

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

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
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

  public LocalDateTime getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(LocalDateTime createdAt) {
    this.createdAt = createdAt;
  }
}
