/*
 * Maps one row of asset_revive_event for MyBatis-Plus. Each row keeps its own copies of an asset's
 * code, name, address and status next to what a scan found, the scan's source, and the event's
 * handling state. AssetReviveController lists rows by status and keyword, fetches and deletes them
 * by reviveCode, and resolves them through restore or ignore.
 */
package com.solrerio.asset.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table asset_revive_event. The database fills in the auto-increment id on insert.
 */
@TableName("asset_revive_event")
public class AssetReviveEvent {

  @TableId(type = IdType.AUTO)
  private Long id;

  /**
   * The key in /api/asset-revives/{reviveCode} paths.
   */
  private String reviveCode;

  /**
   * Refers to Asset.assetCode by value only; no annotation joins the two tables.
   */
  private String assetCode;

  private String assetName;

  private String assetAddress;

  /**
   * The asset's own status, separate from status below, which is the event's state.
   */
  private String assetStatus;

  /**
   * Stored beside assetAddress; nothing here requires the two to match or differ.
   */
  private String discoveredAddress;

  private String sourceTaskCode;

  private String sourceScanKind;

  /**
   * The list endpoint's status parameter has the same name; no allowed values are declared in this
   * class.
   */
  private String status;

  /**
   * detectedAt is its own column, apart from createdAt; nothing here keeps them equal.
   */
  private LocalDateTime detectedAt;

  /**
   * handledAt, handledBy and note stay null until something sets them; the note passed to restore
   * or ignore is itself null when the request has no body.
   */
  private LocalDateTime handledAt;

  private String handledBy;

  private String note;

  private LocalDateTime createdAt;

  private LocalDateTime updatedAt;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getReviveCode() {
    return reviveCode;
  }

  public void setReviveCode(String reviveCode) {
    this.reviveCode = reviveCode;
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

  public String getAssetAddress() {
    return assetAddress;
  }

  public void setAssetAddress(String assetAddress) {
    this.assetAddress = assetAddress;
  }

  public String getAssetStatus() {
    return assetStatus;
  }

  public void setAssetStatus(String assetStatus) {
    this.assetStatus = assetStatus;
  }

  public String getDiscoveredAddress() {
    return discoveredAddress;
  }

  public void setDiscoveredAddress(String discoveredAddress) {
    this.discoveredAddress = discoveredAddress;
  }

  public String getSourceTaskCode() {
    return sourceTaskCode;
  }

  public void setSourceTaskCode(String sourceTaskCode) {
    this.sourceTaskCode = sourceTaskCode;
  }

  public String getSourceScanKind() {
    return sourceScanKind;
  }

  public void setSourceScanKind(String sourceScanKind) {
    this.sourceScanKind = sourceScanKind;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public LocalDateTime getDetectedAt() {
    return detectedAt;
  }

  public void setDetectedAt(LocalDateTime detectedAt) {
    this.detectedAt = detectedAt;
  }

  public LocalDateTime getHandledAt() {
    return handledAt;
  }

  public void setHandledAt(LocalDateTime handledAt) {
    this.handledAt = handledAt;
  }

  public String getHandledBy() {
    return handledBy;
  }

  public void setHandledBy(String handledBy) {
    this.handledBy = handledBy;
  }

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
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
