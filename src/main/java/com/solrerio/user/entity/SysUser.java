/*
 * Maps one sys_user row for MyBatis-Plus; SysUserMapper offers only the CRUD inherited from
 * BaseMapper for it, with no custom queries. Fields carry no update-strategy annotation, so under
 * the MyBatis-Plus default an update by id leaves null fields unchanged.
 */
package com.solrerio.user.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table sys_user. The database fills in the auto-increment id on insert.
 */
@TableName("sys_user")
public class SysUser {

  /**
   * IdType.AUTO writes the generated key back into this field after insert.
   */
  @TableId(type = IdType.AUTO)
  private Long id;

  private String username;

  /**
   * Holds whatever hash string callers set; nothing in this class computes or checks it.
   */
  private String passwordHash;

  private Integer enabled;

  private LocalDateTime createdAt;

  private LocalDateTime updatedAt;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPasswordHash() {
    return passwordHash;
  }

  public void setPasswordHash(String passwordHash) {
    this.passwordHash = passwordHash;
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
