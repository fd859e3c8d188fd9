/*
 * Maps one alarm channel setting to a row of alarm_config for MyBatis-Plus, which
 * AlarmConfigMapper reads and writes through its inherited CRUD. The class only carries state,
 * through plain getters and setters. The two webhook fields are the only ones annotated to be
 * written on every update. So they can be cleared with null, while every other field keeps its
 * stored value when left null.
 */
package com.solrerio.alarm.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table alarm_config. The database fills in the auto-increment id on insert.
 */
@TableName("alarm_config")
public class AlarmConfig {

  @TableId(type = IdType.AUTO)
  private Long id;

  private String name;

  private String channelType;

  private Integer enabled;

  /**
   * ALWAYS puts this column into update-by-id statements even when the field is null, so an update
   * that leaves it null erases the stored webhook.
   */
  @TableField(updateStrategy = FieldStrategy.ALWAYS)
  private String dingtalkWebhook;

  /**
   * Same rule as the webhook: a null secret overwrites the stored one on update.
   */
  @TableField(updateStrategy = FieldStrategy.ALWAYS)
  private String dingtalkSecret;

  private String subscribedAlarmTypes;

  private Integer mergeWindowMinutes;

  private LocalDateTime updatedAt;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getChannelType() {
    return channelType;
  }

  public void setChannelType(String channelType) {
    this.channelType = channelType;
  }

  public Integer getEnabled() {
    return enabled;
  }

  public void setEnabled(Integer enabled) {
    this.enabled = enabled;
  }

  public String getDingtalkWebhook() {
    return dingtalkWebhook;
  }

  public void setDingtalkWebhook(String dingtalkWebhook) {
    this.dingtalkWebhook = dingtalkWebhook;
  }

  public String getDingtalkSecret() {
    return dingtalkSecret;
  }

  public void setDingtalkSecret(String dingtalkSecret) {
    this.dingtalkSecret = dingtalkSecret;
  }

  public String getSubscribedAlarmTypes() {
    return subscribedAlarmTypes;
  }

  public void setSubscribedAlarmTypes(String subscribedAlarmTypes) {
    this.subscribedAlarmTypes = subscribedAlarmTypes;
  }

  public Integer getMergeWindowMinutes() {
    return mergeWindowMinutes;
  }

  public void setMergeWindowMinutes(Integer mergeWindowMinutes) {
    this.mergeWindowMinutes = mergeWindowMinutes;
  }

  public LocalDateTime getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(LocalDateTime updatedAt) {
    this.updatedAt = updatedAt;
  }
}
