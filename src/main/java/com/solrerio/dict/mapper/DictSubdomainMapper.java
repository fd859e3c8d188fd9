/*
 * MyBatis-Plus mapper giving generic CRUD on DictSubdomain rows, with no custom queries.
 */
package com.solrerio.dict.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.dict.entity.DictSubdomain;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DictSubdomainMapper extends BaseMapper<DictSubdomain> {}
