/*
 * Maps one risk_log row for MyBatis-Plus: a generated id, a riskCode string, a fromStatus and
 * toStatus pair, an operator, a remark and createdAt. Nothing in this class links riskCode to a
 * risk_item row or checks that the two statuses differ. Without update-strategy annotations, the
 * MyBatis-Plus default skips null fields on an update by id.
 */
package com.solrerio.risk.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table risk_log. The database fills in the auto-increment id on insert.
 */
@TableName("risk_log")
public class RiskLog {

  @TableId(type = IdType.AUTO)
  private Long id;

  private String riskCode;

  /**
   * Both statuses are free Strings, so a value such as UNHANDLED is stored exactly as given.
   */
  private String fromStatus;

  private String toStatus;

  private String operator;

  private String remark;

  private LocalDateTime createdAt;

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

  public String getFromStatus() {
    return fromStatus;
  }

  public void setFromStatus(String fromStatus) {
    this.fromStatus = fromStatus;
  }

  public String getToStatus() {
    return toStatus;
  }

  public void setToStatus(String toStatus) {
    this.toStatus = toStatus;
  }

  public String getOperator() {
    return operator;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }

  public String getRemark() {
    return remark;
  }

  public void setRemark(String remark) {
    this.remark = remark;
  }

  public LocalDateTime getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(LocalDateTime createdAt) {
    this.createdAt = createdAt;
  }
}
