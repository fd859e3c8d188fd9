/*
 * MyBatis-Plus mapper that gives inherited CRUD operations over OpsAssetLog entries and declares
 * no methods of its own.
 */
package com.solrerio.asset.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.asset.entity.OpsAssetLog;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OpsAssetLogMapper extends BaseMapper<OpsAssetLog> {

}
