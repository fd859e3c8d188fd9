/*
 * Entity for table dict_common_port: each row has a database-generated id and one port
 * specification string.
 */
package com.solrerio.dict.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

@TableName("dict_common_port")
public class DictCommonPort {

  /**
   * Left null before insert; the database assigns it through auto-increment.
   */
  @TableId(type = IdType.AUTO)
  private Long id;

  private String portSpec;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getPortSpec() {
    return portSpec;
  }

  public void setPortSpec(String portSpec) {
    this.portSpec = portSpec;
  }
}
