/*
 * MyBatis-Plus mapping for scan_config rows. The class only carries values, and configValue alone
 * is treated differently on update.
 */
package com.solrerio.config.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table scan_config. The database fills in the auto-increment id on insert.
 */
@TableName("scan_config")
public class ScanConfig {

  /**
   * Null until insert; IdType.AUTO makes MyBatis-Plus read the generated key back into this field.
   */
  @TableId(type = IdType.AUTO)
  private Long id;

  private String configKey;

  /**
   * FieldStrategy.ALWAYS puts this column into every updateById, even when it is null. An update
   * built from an entity whose configValue was never set therefore clears the stored value. The
   * other fields are skipped when null.
   */
  @TableField(updateStrategy = FieldStrategy.ALWAYS)
  private String configValue;

  private Integer enabled;

  private String updatedBy;

  private LocalDateTime updatedAt;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getConfigKey() {
    return configKey;
  }

  public void setConfigKey(String configKey) {
    this.configKey = configKey;
  }

  public String getConfigValue() {
    return configValue;
  }

  public void setConfigValue(String configValue) {
    this.configValue = configValue;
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
