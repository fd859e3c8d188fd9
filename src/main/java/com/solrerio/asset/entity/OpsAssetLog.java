/*
 * Maps one row of ops_asset_log for MyBatis-Plus: an entry about one operation on an asset. It
 * holds the action, HTTP method and path, cost, outcome, error details, before and after
 * snapshots, and operator. AssetController's logs endpoint returns lists of these for an asset
 * code, capped at 200 by RequestParams.
 */
package com.solrerio.asset.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table ops_asset_log. The database fills in the auto-increment id on insert.
 */
@TableName("ops_asset_log")
public class OpsAssetLog {

  @TableId(type = IdType.AUTO)
  private Long id;

  private String logCode;

  /**
   * Holds the asset's code as a plain string; no annotation joins it to the asset table.
   */
  private String assetCode;

  /**
   * A copy of the asset's name stored in the entry itself.
   */
  private String assetName;

  private String action;

  private String requestMethod;

  private String requestPath;

  private Integer costMs;

  /**
   * An Integer flag like AlarmLog.success; nothing here fixes its values.
   */
  private Integer success;

  private String errorCode;

  private String errorMessage;

  private String detailJson;

  /**
   * beforeJson and afterJson are plain strings; nothing in this class parses them or requires
   * either to be set.
   */
  private String beforeJson;

  private String afterJson;

  /**
   * AssetController's writes pass the operator from RequestParams.operatorName, which is the login
   * name or system without an Authentication.
   */
  private String operator;

  /**
   * The only timestamp; unlike Asset there is no updatedAt, and no update strategy is overridden.
   */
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

  public String getAssetCode() {
    return assetCode;
  }

  public void setAssetCode(String assetCode) {
    this.assetCode = assetCode;
  }

  public String getAssetName() {
    return assetName;
  }

  public void setAssetName(String assetName) {
    this.assetName = assetName;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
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

  public String getDetailJson() {
    return detailJson;
  }

  public void setDetailJson(String detailJson) {
    this.detailJson = detailJson;
  }

  public String getBeforeJson() {
    return beforeJson;
  }

  public void setBeforeJson(String beforeJson) {
    this.beforeJson = beforeJson;
  }

  public String getAfterJson() {
    return afterJson;
  }

  public void setAfterJson(String afterJson) {
    this.afterJson = afterJson;
  }

  public String getOperator() {
    return operator;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }

  public LocalDateTime getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(LocalDateTime createdAt) {
    this.createdAt = createdAt;
  }
}
