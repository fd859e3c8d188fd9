package com.solrerio.dict.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.solrerio.dict.entity.DictMeta;
import com.solrerio.dict.mapper.DictMetaMapper;

import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

@Service
public class DictMetaAdminService {
  private final DictMetaMapper dictMetaMapper;

  public DictMetaAdminService(DictMetaMapper dictMetaMapper) {
    this.dictMetaMapper = dictMetaMapper;
  }

  public DictMeta setEnabled(String code, Integer enabled, String operator) {
    DictMeta meta = dictMetaMapper.selectOne(new LambdaQueryWrapper<DictMeta>()
        .eq(DictMeta::getDictCode, code)
        .last("LIMIT 1"));
    if (meta == null) {
      throw new BizException(ErrorCode.NOT_FOUND, "字典不存在");
    }
    meta.setEnabled(enabled);
    meta.setUpdatedBy(operator);
    meta.setUpdatedAt(LocalDateTime.now());
    dictMetaMapper.updateById(meta);
    return meta;
  }
}
