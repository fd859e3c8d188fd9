/*
 * MyBatis-Plus mapping for biz_dict_meta, with field names matched to columns. The class only
 * holds values and enforces no rule, so callers fill createdAt, updatedAt and updatedBy.
 */
package com.solrerio.bizdict.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table biz_dict_meta. The database fills in the auto-increment id on insert.
 */
@TableName("biz_dict_meta")
public class BizDictMeta {

  /**
   * Stays null until insert, when MyBatis-Plus copies the database-generated key back here.
   */
  @TableId(type = IdType.AUTO)
  private Long id;

  private String dictCode;

  private String dictName;

  /**
   * Nullable wrapper: under the default strategy, updateById leaves out every null field, so an
   * entity with only some fields set updates only those columns.
   */
  private Integer enabled;

  /**
   * Setting remark to null and calling updateById keeps the stored remark, because no field in
   * this class uses an ALWAYS update strategy.
   */
  private String remark;

  private LocalDateTime createdAt;

  private LocalDateTime updatedAt;

  private String updatedBy;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getDictCode() {
    return dictCode;
  }

  public void setDictCode(String dictCode) {
    this.dictCode = dictCode;
  }

  public String getDictName() {
    return dictName;
  }

  public void setDictName(String dictName) {
    this.dictName = dictName;
  }

  public Integer getEnabled() {
    return enabled;
  }

  public void setEnabled(Integer enabled) {
    this.enabled = enabled;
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

  public LocalDateTime getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(LocalDateTime updatedAt) {
    this.updatedAt = updatedAt;
  }

  public String getUpdatedBy() {
    return updatedBy;
  }

  public void setUpdatedBy(String updatedBy) {
    this.updatedBy = updatedBy;
  }
}
