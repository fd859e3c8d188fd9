/*
 * MyBatis-Plus mapper giving generic CRUD on DictSensitivePath rows, with no custom queries added.
 */
package com.solrerio.dict.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.dict.entity.DictSensitivePath;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DictSensitivePathMapper extends BaseMapper<DictSensitivePath> {}
