/*
 * MyBatis-Plus mapping for dict_meta: DictService finds the row by dictCode to decide whether a
 * dictionary loads and to record who last changed it and when.
 */
package com.solrerio.dict.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table dict_meta. The database fills in the auto-increment id on insert.
 */
@TableName("dict_meta")
public class DictMeta {

  @TableId(type = IdType.AUTO)
  private Long id;

  /**
   * requireMeta looks this up with LIMIT 1, so if several rows share a code, only one of them is
   * used.
   */
  private String dictCode;

  private String dictName;

  /**
   * DictService.loadLines returns no lines unless this is exactly 1; null counts as disabled.
   */
  private Integer enabled;

  /**
   * Set together with updatedAt by saveContent and setEnabled, then written by updateById.
   */
  private String updatedBy;

  private LocalDateTime updatedAt;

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

  public String getUpdatedBy() {
    return updatedBy;
  }

  public void setUpdatedBy(String updatedBy) {
    this.updatedBy = updatedBy;
  }

  public LocalDateTime getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(LocalDateTime updatedAt) {
    this.updatedAt = updatedAt;
  }
}
