/*
 * MyBatis-Plus mapper giving generic CRUD on DictAdminPath rows, with no custom queries.
 */
package com.solrerio.dict.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.dict.entity.DictAdminPath;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DictAdminPathMapper extends BaseMapper<DictAdminPath> {}
