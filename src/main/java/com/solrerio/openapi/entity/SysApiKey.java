/*
 * Maps one sys_api_key row for MyBatis-Plus: a generated id, the key string apiKey with a
 * free-text note, an Integer enabled flag and the created and updated timestamps. No field carries
 * an update-strategy annotation, so under the MyBatis-Plus default an update by id skips null
 * fields and cannot clear note by setting it to null.
 */
package com.solrerio.openapi.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table sys_api_key. The database fills in the auto-increment id on insert.
 */
@TableName("sys_api_key")
public class SysApiKey {

  @TableId(type = IdType.AUTO)
  private Long id;

  private String apiKey;

  private String note;

  private Integer enabled;

  private LocalDateTime createdAt;

  private LocalDateTime updatedAt;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getApiKey() {
    return apiKey;
  }

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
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
