/*
 * MyBatis-Plus mapper for AssetReviveEvent rows; AssetReviveService does every lookup, insert,
 * update and delete through it.
 */
package com.solrerio.asset.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.asset.entity.AssetReviveEvent;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AssetReviveEventMapper extends BaseMapper<AssetReviveEvent> {
}
