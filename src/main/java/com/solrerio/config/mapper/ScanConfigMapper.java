/*
 * MyBatis-Plus mapper giving generic CRUD on ScanConfig rows, with no custom queries.
 */
package com.solrerio.config.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.config.entity.ScanConfig;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ScanConfigMapper extends BaseMapper<ScanConfig> {}
