/*
 * MyBatis-Plus mapper giving generic CRUD on DictCdnFingerprint rows, with no custom queries
 * added.
 */
package com.solrerio.dict.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.dict.entity.DictCdnFingerprint;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DictCdnFingerprintMapper extends BaseMapper<DictCdnFingerprint> {}
