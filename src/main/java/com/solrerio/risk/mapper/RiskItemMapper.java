/*
 * Gives RiskService standard MyBatis-Plus CRUD and wrapper queries on RiskItem rows.
 */
package com.solrerio.risk.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.risk.entity.RiskItem;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface RiskItemMapper extends BaseMapper<RiskItem> {
}
