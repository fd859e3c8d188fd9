/*
 * Switches one dictionary on or off. DictService.requireMeta finds the meta and gives NOT_FOUND
 * for an unknown code; then the flag and audit fields are set, and updateById writes them.
 */
package com.solrerio.dict.service;

import com.solrerio.dict.entity.DictMeta;
import com.solrerio.dict.mapper.DictMetaMapper;

import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

@Service
public class DictMetaAdminService {
  private final DictMetaMapper dictMetaMapper;
  private final DictService dictService;

  public DictMetaAdminService(DictMetaMapper dictMetaMapper, DictService dictService) {
    this.dictMetaMapper = dictMetaMapper;
    this.dictService = dictService;
  }

  public DictMeta setEnabled(String code, Integer enabled, String operator) {
    DictMeta meta = dictService.requireMeta(code);
    meta.setEnabled(enabled);
    meta.setUpdatedBy(operator);
    meta.setUpdatedAt(LocalDateTime.now());
    // A null enabled is skipped by updateById, so only the audit fields change, while the returned
    // meta shows null.
    dictMetaMapper.updateById(meta);
    return meta;
  }
}
