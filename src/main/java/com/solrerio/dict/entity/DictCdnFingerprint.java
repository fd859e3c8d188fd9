/*
 * MyBatis-Plus mapping for dict_cdn_fingerprint. DictService.loadLines returns the
 * fingerprintValue of each row whose enabled is 1, ordered by id.
 */
package com.solrerio.dict.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table dict_cdn_fingerprint. The database fills in the auto-increment id on insert.
 */
@TableName("dict_cdn_fingerprint")
public class DictCdnFingerprint {

  /**
   * Filled from the database's auto-increment on insert. Its ascending order decides the order of
   * the fingerprint lines that loadLines returns.
   */
  @TableId(type = IdType.AUTO)
  private Long id;

  private String fingerprintValue;

  /**
   * ALWAYS strategy: updateById includes ruleText even when null, which lets an update erase the
   * rule. Every other null field is skipped.
   */
  @TableField(updateStrategy = FieldStrategy.ALWAYS)
  private String ruleText;

  /**
   * Compared with 1 in loadLines; a null or any other value keeps this fingerprint out of the
   * loaded lines.
   */
  private Integer enabled;

  private LocalDateTime createdAt;

  private LocalDateTime updatedAt;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getFingerprintValue() {
    return fingerprintValue;
  }

  public void setFingerprintValue(String fingerprintValue) {
    this.fingerprintValue = fingerprintValue;
  }

  public String getRuleText() {
    return ruleText;
  }

  public void setRuleText(String ruleText) {
    this.ruleText = ruleText;
  }

  public Integer getEnabled() {
    return enabled;
  }

  public void setEnabled(Integer enabled) {
    this.enabled = enabled;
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
