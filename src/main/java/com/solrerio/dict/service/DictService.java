/*
 * Serves the six scan dictionaries by code. Each call first finds the dict_meta row through
 * requireMeta, then switches on the code to the mapper for the matching table. loadLines turns
 * rows into plain strings, and saveContent rewrites a whole dictionary from text and stamps the
 * meta with the operator and time. DictMetaAdminService also uses requireMeta, so both apply the
 * same NOT_FOUND rule to codes without a meta row.
 */
package com.solrerio.dict.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.solrerio.dict.entity.DictAdminPath;
import com.solrerio.dict.entity.DictCdnFingerprint;
import com.solrerio.dict.entity.DictCommonPort;
import com.solrerio.dict.entity.DictHighRiskPort;
import com.solrerio.dict.entity.DictMeta;
import com.solrerio.dict.entity.DictSensitivePath;
import com.solrerio.dict.entity.DictSubdomain;
import com.solrerio.dict.mapper.DictAdminPathMapper;
import com.solrerio.dict.mapper.DictCdnFingerprintMapper;
import com.solrerio.dict.mapper.DictCommonPortMapper;
import com.solrerio.dict.mapper.DictHighRiskPortMapper;
import com.solrerio.dict.mapper.DictMetaMapper;
import com.solrerio.dict.mapper.DictSensitivePathMapper;
import com.solrerio.dict.mapper.DictSubdomainMapper;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the scan dictionaries as plain lines and saves the two batch-edited ones (subdomain,
 * common_ports). The other four are edited item by item through DictItemController.
 */
@Service
public class DictService {
  private final DictMetaMapper dictMetaMapper;
  private final DictAdminPathMapper dictAdminPathMapper;
  private final DictSensitivePathMapper dictSensitivePathMapper;
  private final DictHighRiskPortMapper dictHighRiskPortMapper;
  private final DictCdnFingerprintMapper dictCdnFingerprintMapper;
  private final DictSubdomainMapper dictSubdomainMapper;
  private final DictCommonPortMapper dictCommonPortMapper;

  public DictService(
      DictMetaMapper dictMetaMapper,
      DictAdminPathMapper dictAdminPathMapper,
      DictSensitivePathMapper dictSensitivePathMapper,
      DictHighRiskPortMapper dictHighRiskPortMapper,
      DictCdnFingerprintMapper dictCdnFingerprintMapper,
      DictSubdomainMapper dictSubdomainMapper,
      DictCommonPortMapper dictCommonPortMapper
  ) {
    this.dictMetaMapper = dictMetaMapper;
    this.dictAdminPathMapper = dictAdminPathMapper;
    this.dictSensitivePathMapper = dictSensitivePathMapper;
    this.dictHighRiskPortMapper = dictHighRiskPortMapper;
    this.dictCdnFingerprintMapper = dictCdnFingerprintMapper;
    this.dictSubdomainMapper = dictSubdomainMapper;
    this.dictCommonPortMapper = dictCommonPortMapper;
  }

  /**
   * Every meta row, enabled or not, sorted by code.
   */
  public List<DictMeta> listMetas() {
    return dictMetaMapper.selectList(new LambdaQueryWrapper<DictMeta>().orderByAsc(DictMeta::getDictCode));
  }

  /**
   * The enabled lines of one dictionary in insertion order; none while its meta is disabled.
   */
  public List<String> loadLines(String code) {
    // Runs before the switch, so a code with no meta row fails here as NOT_FOUND even if it names
    // a known table.
    DictMeta meta = requireMeta(code);
    // The null check must come first: comparing a null Integer with 1 would unbox it and throw
    // NullPointerException.
    if (meta.getEnabled() == null || meta.getEnabled() != 1) {
      return List.of();
    }
    return switch (code) {
      // Each row is filtered on its own enabled = 1; ascending auto-increment id makes the result
      // follow insertion order.
      case "admin_path" -> dictAdminPathMapper.selectList(new LambdaQueryWrapper<DictAdminPath>()
              .eq(DictAdminPath::getEnabled, 1).orderByAsc(DictAdminPath::getId))
          .stream().map(DictAdminPath::getPathValue).toList();
      case "sensitive_path" -> dictSensitivePathMapper.selectList(new LambdaQueryWrapper<DictSensitivePath>()
              .eq(DictSensitivePath::getEnabled, 1).orderByAsc(DictSensitivePath::getId))
          .stream().map(DictSensitivePath::getPathValue).toList();
      case "high_risk_ports" -> dictHighRiskPortMapper.selectList(new LambdaQueryWrapper<DictHighRiskPort>()
              .eq(DictHighRiskPort::getEnabled, 1).orderByAsc(DictHighRiskPort::getId))
          .stream().map(DictHighRiskPort::getPortSpec).toList();
      case "cdn_fingerprint" -> dictCdnFingerprintMapper.selectList(new LambdaQueryWrapper<DictCdnFingerprint>()
              .eq(DictCdnFingerprint::getEnabled, 1).orderByAsc(DictCdnFingerprint::getId))
          .stream().map(DictCdnFingerprint::getFingerprintValue).toList();
      // These two queries apply no enabled filter, so every stored row is returned while the meta
      // is enabled.
      case "subdomain" -> dictSubdomainMapper.selectList(new LambdaQueryWrapper<DictSubdomain>()
              .orderByAsc(DictSubdomain::getId))
          .stream().map(DictSubdomain::getSubdomain).toList();
      case "common_ports" -> dictCommonPortMapper.selectList(new LambdaQueryWrapper<DictCommonPort>()
              .orderByAsc(DictCommonPort::getId))
          .stream().map(DictCommonPort::getPortSpec).toList();
      // Reached when dict_meta holds a code that none of the six cases matches.
      default -> throw new BizException(ErrorCode.NOT_FOUND, "字典不存在");
    };
  }

  /**
   * Replaces all rows of subdomain or common_ports with the trimmed non-blank lines of content.
   */
  @Transactional
  public DictMeta saveContent(String code, String content, String operator) {
    DictMeta meta = requireMeta(code);
    // Repeated lines are stored once.
    List<String> lines = content == null
        ? List.of()
        : content.lines().map(String::trim).filter(s -> !s.isEmpty()).distinct().toList();
    // Example: content " a \n\n b\r\na" gives ["a", "b"]. lines() splits on \n, \r and \r\n, trim
    // strips the spaces, the blank line is dropped, and distinct removes the second "a" while
    // keeping first occurrences in order. A null content gives an empty list, so saving it empties
    // the dictionary.
    switch (code) {
      case "subdomain" -> {
        // A wrapper with no conditions deletes every row. Under @Transactional, an unchecked
        // exception from a later insert rolls this delete back.
        dictSubdomainMapper.delete(new LambdaQueryWrapper<>());
        // One insert per line in list order, so the new ids ascend in the order loadLines later
        // returns.
        for (String line : lines) {
          DictSubdomain row = new DictSubdomain();
          row.setSubdomain(line);
          dictSubdomainMapper.insert(row);
        }
      }
      case "common_ports" -> {
        dictCommonPortMapper.delete(new LambdaQueryWrapper<>());
        for (String line : lines) {
          DictCommonPort row = new DictCommonPort();
          row.setPortSpec(line);
          dictCommonPortMapper.insert(row);
        }
      }
      // These codes are refused before anything is deleted, with BAD_REQUEST rather than
      // NOT_FOUND.
      case "admin_path", "sensitive_path", "high_risk_ports", "cdn_fingerprint" ->
          throw new BizException(ErrorCode.BAD_REQUEST, "该字典请逐条编辑");
      default -> throw new BizException(ErrorCode.NOT_FOUND, "字典不存在");
    }
    // Reached only after a successful rewrite. The meta is stamped even when lines is empty, and
    // updateById leaves enabled as it was.
    meta.setUpdatedBy(operator);
    meta.setUpdatedAt(LocalDateTime.now());
    dictMetaMapper.updateById(meta);
    return meta;
  }

  /**
   * The meta of one dictionary; an unknown code is NOT_FOUND.
   */
  DictMeta requireMeta(String code) {
    // LIMIT 1 keeps selectOne from failing when several meta rows share a code; the row returned
    // is whichever the database yields first.
    DictMeta meta = dictMetaMapper.selectOne(new LambdaQueryWrapper<DictMeta>()
        .eq(DictMeta::getDictCode, code)
        .last("LIMIT 1"));
    if (meta == null) {
      throw new BizException(ErrorCode.NOT_FOUND, "字典不存在");
    }
    return meta;
  }
}
