package com.solrerio.user.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.user.entity.SysUser;

import org.apache.ibatis.annotations.Mapper;

/**
 * CRUD comes from BaseMapper. No custom queries are declared.
 */
@Mapper
public interface SysUserMapper extends BaseMapper<SysUser> {
}
