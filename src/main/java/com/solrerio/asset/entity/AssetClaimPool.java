/*
 * Maps one row of asset_claim_pool for MyBatis-Plus: an address found by a scan, held so it can be
 * claimed into an asset. AssetClaimController reaches these rows through AssetService, paging them
 * with a discoveredType filter and addressing them by claimCode in its claim and delete paths.
 */
package com.solrerio.asset.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * A row of table asset_claim_pool. The database fills in the auto-increment id on insert.
 */
@TableName("asset_claim_pool")
public class AssetClaimPool {

  @TableId(type = IdType.AUTO)
  private Long id;

  /**
   * The key in /api/asset-claims/{claimCode} paths; the numeric id is never exposed there.
   */
  private String claimCode;

  /**
   * The list endpoint forwards a discoveredType filter of the same name; no set of allowed values
   * is declared for it, unlike Asset.assetType.
   */
  private String discoveredType;

  private String discoveredAddress;

  private String discoveredTitle;

  /**
   * Stored apart from discoveredAddress; nothing here requires the two to match.
   */
  private String discoveredIp;

  private String sourceTaskCode;

  private String geoLocation;

  /**
   * An Integer flag, not a boolean, so it can also be null; claimedAt beside it is a separate
   * column with no rule tying the two.
   */
  private Integer claimed;

  private LocalDateTime claimedAt;

  private LocalDateTime createdAt;

  private LocalDateTime updatedAt;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getClaimCode() {
    return claimCode;
  }

  public void setClaimCode(String claimCode) {
    this.claimCode = claimCode;
  }

  public String getDiscoveredType() {
    return discoveredType;
  }

  public void setDiscoveredType(String discoveredType) {
    this.discoveredType = discoveredType;
  }

  public String getDiscoveredAddress() {
    return discoveredAddress;
  }

  public void setDiscoveredAddress(String discoveredAddress) {
    this.discoveredAddress = discoveredAddress;
  }

  public String getDiscoveredTitle() {
    return discoveredTitle;
  }

  public void setDiscoveredTitle(String discoveredTitle) {
    this.discoveredTitle = discoveredTitle;
  }

  public String getDiscoveredIp() {
    return discoveredIp;
  }

  public void setDiscoveredIp(String discoveredIp) {
    this.discoveredIp = discoveredIp;
  }

  public String getSourceTaskCode() {
    return sourceTaskCode;
  }

  public void setSourceTaskCode(String sourceTaskCode) {
    this.sourceTaskCode = sourceTaskCode;
  }

  public String getGeoLocation() {
    return geoLocation;
  }

  public void setGeoLocation(String geoLocation) {
    this.geoLocation = geoLocation;
  }

  public Integer getClaimed() {
    return claimed;
  }

  public void setClaimed(Integer claimed) {
    this.claimed = claimed;
  }

  public LocalDateTime getClaimedAt() {
    return claimedAt;
  }

  public void setClaimedAt(LocalDateTime claimedAt) {
    this.claimedAt = claimedAt;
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
