/*
 * MyBatis-Plus mapper that gives generic CRUD over task run history rows through BaseMapper.
 */
package com.solrerio.task.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.task.entity.TaskRunHistory;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TaskRunHistoryMapper extends BaseMapper<TaskRunHistory> {
}
