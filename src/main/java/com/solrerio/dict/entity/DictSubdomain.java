package com.solrerio.dict.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

/**
 * A row of table dict_subdomain. The database fills in the auto-increment id on insert.
 */
@TableName("dict_subdomain")
public class DictSubdomain {

  @TableId(type = IdType.AUTO)
  private Long id;

  private String subdomain;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getSubdomain() {
    return subdomain;
  }

  public void setSubdomain(String subdomain) {
    this.subdomain = subdomain;
  }
}
