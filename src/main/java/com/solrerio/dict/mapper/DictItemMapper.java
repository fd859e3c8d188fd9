/*
 * MyBatis-Plus mapper giving generic CRUD on DictItem rows, without custom queries.
 */
package com.solrerio.dict.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.dict.entity.DictItem;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DictItemMapper extends BaseMapper<DictItem> {}
