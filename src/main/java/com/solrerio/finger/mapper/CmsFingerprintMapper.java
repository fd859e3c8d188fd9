/*
 * Gives MyBatis-Plus CRUD and paging queries over CmsFingerprint rows through BaseMapper, with no
 * custom SQL.
 */
package com.solrerio.finger.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.solrerio.finger.entity.CmsFingerprint;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CmsFingerprintMapper extends BaseMapper<CmsFingerprint> {
}
