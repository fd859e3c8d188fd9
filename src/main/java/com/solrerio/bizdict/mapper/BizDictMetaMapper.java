/*
 * MyBatis-Plus mapper giving the standard CRUD calls for dictionary metadata rows.
 */
package com.solrerio.bizdict.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.bizdict.entity.BizDictMeta;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BizDictMetaMapper extends BaseMapper<BizDictMeta> {
}
