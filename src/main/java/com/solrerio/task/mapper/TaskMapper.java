/*
 * MyBatis-Plus mapper that gives generic CRUD over task rows through BaseMapper.
 */
package com.solrerio.task.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.task.entity.TaskEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TaskMapper extends BaseMapper<TaskEntity> {
}
