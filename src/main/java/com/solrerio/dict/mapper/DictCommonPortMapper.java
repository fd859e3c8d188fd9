/*
 * MyBatis-Plus mapper giving generic CRUD on DictCommonPort rows, with no custom queries.
 */
package com.solrerio.dict.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.dict.entity.DictCommonPort;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DictCommonPortMapper extends BaseMapper<DictCommonPort> {}
