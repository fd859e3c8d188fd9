/*
 * Maps one risk_item row for MyBatis-Plus; fields bind to underscore column names, as the alarm
 * test shows by inserting risk_code, title and detected_at directly. The dashboard counts rows
 * whose status is UNHANDLED and, for its map, joins them in memory to assets through assetCode. No
 * field has an update-strategy annotation, so under the MyBatis-Plus default a null field is
 * skipped by an update by id.
 */
package com.solrerio.risk.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table risk_item. The database fills in the auto-increment id on insert.
 */
@TableName("risk_item")
public class RiskItem {

  @TableId(type = IdType.AUTO)
  private Long id;

  private String riskCode;

  /**
   * ScreenDashboardService.geo looks this up in a code-to-location map built from all assets; a
   * code with no matching asset gives a null location.
   */
  private String assetCode;

  private String riskType;

  private String title;

  private String detail;

  private String requestData;

  private String responseData;

  /**
   * Compared as an exact string; only the value UNHANDLED is counted by the dashboard overview and
   * by geo in risk mode.
   */
  private String status;

  private LocalDateTime firstDetectedAt;

  /**
   * The alarm test sets only this timestamp, two hours in the past, on the rows it expects the
   * alarm task to report.
   */
  private LocalDateTime detectedAt;

  private LocalDateTime updatedAt;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getRiskCode() {
    return riskCode;
  }

  public void setRiskCode(String riskCode) {
    this.riskCode = riskCode;
  }

  public String getAssetCode() {
    return assetCode;
  }

  public void setAssetCode(String assetCode) {
    this.assetCode = assetCode;
  }

  public String getRiskType() {
    return riskType;
  }

  public void setRiskType(String riskType) {
    this.riskType = riskType;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDetail() {
    return detail;
  }

  public void setDetail(String detail) {
    this.detail = detail;
  }

  public String getRequestData() {
    return requestData;
  }

  public void setRequestData(String requestData) {
    this.requestData = requestData;
  }

  public String getResponseData() {
    return responseData;
  }

  public void setResponseData(String responseData) {
    this.responseData = responseData;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public LocalDateTime getFirstDetectedAt() {
    return firstDetectedAt;
  }

  public void setFirstDetectedAt(LocalDateTime firstDetectedAt) {
    this.firstDetectedAt = firstDetectedAt;
  }

  public LocalDateTime getDetectedAt() {
    return detectedAt;
  }

  public void setDetectedAt(LocalDateTime detectedAt) {
    this.detectedAt = detectedAt;
  }

  public LocalDateTime getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(LocalDateTime updatedAt) {
    this.updatedAt = updatedAt;
  }
}
