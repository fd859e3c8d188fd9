/*
 * Maps one cms_fingerprint row for MyBatis-Plus, which fills and reads it through the getters and
 * setters. The header, title and body keyword fields and faviconHash carry FieldStrategy.ALWAYS,
 * so an update by id writes them even when they are null and so clears the stored value. Every
 * other field follows the configured update strategy, which under the MyBatis-Plus default leaves
 * a null field out of the SET clause.
 */
package com.solrerio.finger.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table cms_fingerprint. The database fills in the auto-increment id on insert.
 */
@TableName("cms_fingerprint")
public class CmsFingerprint {

  /**
   * Stays null until insert; with IdType.AUTO the insert leaves the column out and MyBatis-Plus
   * writes the generated key back here, so callers can read it right after insert.
   */
  @TableId(type = IdType.AUTO)
  private Long id;

  private String cmsName;

  /**
   * ALWAYS: setting this to null and calling updateById sets the column to NULL instead of keeping
   * the old keyword.
   */
  @TableField(updateStrategy = FieldStrategy.ALWAYS)
  private String keywordHeader;

  @TableField(updateStrategy = FieldStrategy.ALWAYS)
  private String keywordTitle;

  @TableField(updateStrategy = FieldStrategy.ALWAYS)
  private String keywordBody;

  /**
   * Same ALWAYS rule as the keyword fields, so a null hash on update clears the stored one.
   */
  @TableField(updateStrategy = FieldStrategy.ALWAYS)
  private String faviconHash;

  private Integer enabled;

  private LocalDateTime createdAt;

  private LocalDateTime updatedAt;

  private String updatedBy;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getCmsName() {
    return cmsName;
  }

  public void setCmsName(String cmsName) {
    this.cmsName = cmsName;
  }

  public String getKeywordHeader() {
    return keywordHeader;
  }

  public void setKeywordHeader(String keywordHeader) {
    this.keywordHeader = keywordHeader;
  }

  public String getKeywordTitle() {
    return keywordTitle;
  }

  public void setKeywordTitle(String keywordTitle) {
    this.keywordTitle = keywordTitle;
  }

  public String getKeywordBody() {
    return keywordBody;
  }

  public void setKeywordBody(String keywordBody) {
    this.keywordBody = keywordBody;
  }

  public String getFaviconHash() {
    return faviconHash;
  }

  public void setFaviconHash(String faviconHash) {
    this.faviconHash = faviconHash;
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

  public String getUpdatedBy() {
    return updatedBy;
  }

  public void setUpdatedBy(String updatedBy) {
    this.updatedBy = updatedBy;
  }
}
