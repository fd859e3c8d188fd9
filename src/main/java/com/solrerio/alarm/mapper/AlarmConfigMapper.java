package com.solrerio.alarm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.alarm.entity.AlarmConfig;

import org.apache.ibatis.annotations.Mapper;

/**
 * CRUD comes from BaseMapper. No custom queries are declared.
 */
@Mapper
public interface AlarmConfigMapper extends BaseMapper<AlarmConfig> {
}
