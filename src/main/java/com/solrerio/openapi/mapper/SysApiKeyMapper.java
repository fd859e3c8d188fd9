/*
 * MyBatis-Plus mapper supplying the BaseMapper CRUD calls on SysApiKey that ApiKeyAdminController
 * uses.
 */
package com.solrerio.openapi.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.openapi.entity.SysApiKey;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysApiKeyMapper extends BaseMapper<SysApiKey> {
}
