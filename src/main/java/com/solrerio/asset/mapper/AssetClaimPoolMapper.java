/*
 * MyBatis-Plus mapper that gives inherited CRUD and wrapper queries for AssetClaimPool rows and
 * declares nothing of its own.
 */
package com.solrerio.asset.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.asset.entity.AssetClaimPool;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AssetClaimPoolMapper extends BaseMapper<AssetClaimPool> {
}
