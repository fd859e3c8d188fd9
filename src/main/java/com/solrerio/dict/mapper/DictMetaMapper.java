/*
 * MyBatis-Plus mapper giving generic CRUD on DictMeta rows, without custom queries.
 */
package com.solrerio.dict.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.dict.entity.DictMeta;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DictMetaMapper extends BaseMapper<DictMeta> {}
