/*
 * MyBatis-Plus mapper giving the standard CRUD calls for dictionary item rows.
 */
package com.solrerio.bizdict.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.bizdict.entity.BizDictItem;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BizDictItemMapper extends BaseMapper<BizDictItem> {
}
