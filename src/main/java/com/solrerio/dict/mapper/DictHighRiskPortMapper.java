/*
 * MyBatis-Plus mapper giving generic CRUD on DictHighRiskPort rows, with no custom queries.
 */
package com.solrerio.dict.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.dict.entity.DictHighRiskPort;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DictHighRiskPortMapper extends BaseMapper<DictHighRiskPort> {}
