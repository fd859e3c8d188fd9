/*
 * Maps one row of the asset table for MyBatis-Plus and is also the carrier the asset controllers
 * fill from request records. No field overrides the update strategy, so under the default an
 * update by id writes only non-null fields; a mostly-null Asset therefore acts as a partial update
 * when passed to one.
 */
package com.solrerio.asset.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table asset. The database fills in the auto-increment id on insert.
 */
@TableName("asset")
public class Asset {

  @TableId(type = IdType.AUTO)
  private Long id;

  /**
   * The string key used in /api/assets/{assetCode} paths; the numeric id never appears in them.
   */
  private String assetCode;

  private String assetName;

  /**
   * The setter accepts any string; AssetConstants.requireAssetType checks it against ASSET_TYPES.
   */
  private String assetType;

  /**
   * Required non-blank on create, but the claim request has no address field, so a claimed asset's
   * address is set outside the controller.
   */
  private String assetAddress;

  /**
   * Likewise checked by AssetConstants.requireImportance against IMPORTANCES.
   */
  private String importance;

  /**
   * Free text here; AssetConstants declares no set for status.
   */
  private String assetStatus;

  private String owner;

  private String department;

  private String techStack;

  private String assetDesc;

  private String geoLocation;

  /**
   * Neither timestamp is copied from any request record; the controllers leave both null on the
   * Asset they build.
   */
  private LocalDateTime createdAt;

  private LocalDateTime updatedAt;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getAssetCode() {
    return assetCode;
  }

  public void setAssetCode(String assetCode) {
    this.assetCode = assetCode;
  }

  public String getAssetName() {
    return assetName;
  }

  public void setAssetName(String assetName) {
    this.assetName = assetName;
  }

  public String getAssetType() {
    return assetType;
  }

  public void setAssetType(String assetType) {
    this.assetType = assetType;
  }

  public String getAssetAddress() {
    return assetAddress;
  }

  public void setAssetAddress(String assetAddress) {
    this.assetAddress = assetAddress;
  }

  public String getImportance() {
    return importance;
  }

  public void setImportance(String importance) {
    this.importance = importance;
  }

  public String getAssetStatus() {
    return assetStatus;
  }

  public void setAssetStatus(String assetStatus) {
    this.assetStatus = assetStatus;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getDepartment() {
    return department;
  }

  public void setDepartment(String department) {
    this.department = department;
  }

  public String getTechStack() {
    return techStack;
  }

  public void setTechStack(String techStack) {
    this.techStack = techStack;
  }

  public String getAssetDesc() {
    return assetDesc;
  }

  public void setAssetDesc(String assetDesc) {
    this.assetDesc = assetDesc;
  }

  public String getGeoLocation() {
    return geoLocation;
  }

  public void setGeoLocation(String geoLocation) {
    this.geoLocation = geoLocation;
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
