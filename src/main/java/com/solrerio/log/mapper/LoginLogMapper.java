/*
 * Gives the login log entity the inherited MyBatis-Plus CRUD and paging queries.
 */
package com.solrerio.log.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.log.entity.LoginLog;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface LoginLogMapper extends BaseMapper<LoginLog> {
}
