/*
 * MyBatis-Plus mapper that exposes inherited CRUD and wrapper-based queries over Asset records.
 */
package com.solrerio.asset.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.asset.entity.Asset;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AssetMapper extends BaseMapper<Asset> {
}
