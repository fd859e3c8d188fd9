/*
 * Serves paged, filtered reads of three log tables (login, asset operation, alarm) and lets
 * callers delete a whole table or one entry by its log code. Each read endpoint clamps the paging
 * values, optionally adds an exact log-code match and a keyword search over several text columns,
 * sorts newest first and wraps the mapper's page in a PageResult. The delete endpoints pick the
 * table by a case-insensitive type segment in the path, and an unrecognised type touches nothing.
 */
package com.solrerio.log.api;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.solrerio.alarm.entity.AlarmLog;
import com.solrerio.alarm.mapper.AlarmLogMapper;
import com.solrerio.asset.entity.OpsAssetLog;
import com.solrerio.asset.mapper.OpsAssetLogMapper;
import com.solrerio.common.api.ApiResponse;
import com.solrerio.common.api.PageResult;
import com.solrerio.log.entity.LoginLog;
import com.solrerio.log.mapper.LoginLogMapper;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/logs")
public class LogController {
  /**
   * One mapper per log table; the type path segment of the delete endpoints chooses which one is
   * used.
   */
  private final LoginLogMapper loginLogMapper;
  private final OpsAssetLogMapper opsAssetLogMapper;
  private final AlarmLogMapper alarmLogMapper;

  public LogController(LoginLogMapper loginLogMapper, OpsAssetLogMapper opsAssetLogMapper, AlarmLogMapper alarmLogMapper) {
    this.loginLogMapper = loginLogMapper;
    this.opsAssetLogMapper = opsAssetLogMapper;
    this.alarmLogMapper = alarmLogMapper;
  }

  @GetMapping("/login")
  public ApiResponse<PageResult<LoginLog>> loginLogs(Long page, Long size, String logCode, String keyword) {
    // Paging values come from optional request parameters and are replaced before the Page is
    // built, so page=0 and size=500 become page 1 with 200 rows.
    long safePage = normalizePage(page);
    long safeSize = normalizeSize(size);
    LambdaQueryWrapper<LoginLog> qw = new LambdaQueryWrapper<>();
    // A blank logCode adds no filter; otherwise the trimmed value must match exactly.
    if (logCode != null && !logCode.isBlank()) {
      qw.eq(LoginLog::getLogCode, logCode.trim());
    }
    if (keyword != null && !keyword.isBlank()) {
      String kw = keyword.trim();
      // The OR terms sit inside and(...) so they are bracketed together: with logCode X and
      // keyword k the condition is log_code = X AND (username LIKE %k% OR ip LIKE %k% OR
      // request_path LIKE %k%), so the keyword cannot widen the log-code filter.
      qw.and(q -> q.like(LoginLog::getUsername, kw)
          .or()
          .like(LoginLog::getIp, kw)
          .or()
          .like(LoginLog::getRequestPath, kw));
    }
    // The page, size and total in the response come from the mapper's Page, not straight from the
    // request.
    Page<LoginLog> res = loginLogMapper.selectPage(new Page<>(safePage, safeSize), qw.orderByDesc(LoginLog::getCreatedAt));
    return ApiResponse.ok(new PageResult<>(res.getCurrent(), res.getSize(), res.getTotal(), res.getRecords()));
  }

  @GetMapping("/asset")
  public ApiResponse<PageResult<OpsAssetLog>> assetLogs(Long page, Long size, String logCode, String keyword) {
    long safePage = normalizePage(page);
    long safeSize = normalizeSize(size);
    LambdaQueryWrapper<OpsAssetLog> qw = new LambdaQueryWrapper<>();
    if (logCode != null && !logCode.isBlank()) {
      qw.eq(OpsAssetLog::getLogCode, logCode.trim());
    }
    if (keyword != null && !keyword.isBlank()) {
      String kw = keyword.trim();
      // Same bracketed OR as the login search, over asset code, asset name, action, operator and
      // request path.
      qw.and(q -> q.like(OpsAssetLog::getAssetCode, kw)
          .or()
          .like(OpsAssetLog::getAssetName, kw)
          .or()
          .like(OpsAssetLog::getAction, kw)
          .or()
          .like(OpsAssetLog::getOperator, kw)
          .or()
          .like(OpsAssetLog::getRequestPath, kw));
    }
    Page<OpsAssetLog> res = opsAssetLogMapper.selectPage(new Page<>(safePage, safeSize), qw.orderByDesc(OpsAssetLog::getCreatedAt));
    return ApiResponse.ok(new PageResult<>(res.getCurrent(), res.getSize(), res.getTotal(), res.getRecords()));
  }

  @GetMapping("/alarm")
  public ApiResponse<PageResult<AlarmLog>> alarmLogs(Long page, Long size, String logCode, String keyword) {
    long safePage = normalizePage(page);
    long safeSize = normalizeSize(size);
    LambdaQueryWrapper<AlarmLog> qw = new LambdaQueryWrapper<>();
    if (logCode != null && !logCode.isBlank()) {
      qw.eq(AlarmLog::getLogCode, logCode.trim());
    }
    if (keyword != null && !keyword.isBlank()) {
      String kw = keyword.trim();
      qw.and(q -> q.like(AlarmLog::getAlarmType, kw)
          .or()
          .like(AlarmLog::getContent, kw)
          .or()
          .like(AlarmLog::getRequestPath, kw)
          .or()
          .like(AlarmLog::getResponseText, kw));
    }
    // Alarm entries sort by their sent time, not a creation time.
    Page<AlarmLog> res = alarmLogMapper.selectPage(new Page<>(safePage, safeSize), qw.orderByDesc(AlarmLog::getSentAt));
    return ApiResponse.ok(new PageResult<>(res.getCurrent(), res.getSize(), res.getTotal(), res.getRecords()));
  }

  @DeleteMapping("/{type}")
  public ApiResponse<Void> clear(@PathVariable String type) {
    if ("login".equalsIgnoreCase(type)) {
      // The wrapper has no conditions, so every row of the table matches and the table is emptied.
      loginLogMapper.delete(new LambdaQueryWrapper<>());
      return ApiResponse.ok(null);
    }
    if ("asset".equalsIgnoreCase(type)) {
      opsAssetLogMapper.delete(new LambdaQueryWrapper<>());
      return ApiResponse.ok(null);
    }
    if ("alarm".equalsIgnoreCase(type)) {
      alarmLogMapper.delete(new LambdaQueryWrapper<>());
      return ApiResponse.ok(null);
    }
    // Any other type deletes nothing and still answers ok.
    return ApiResponse.ok(null);
  }

  @DeleteMapping("/{type}/{logCode}")
  public ApiResponse<Void> deleteOne(@PathVariable String type, @PathVariable String logCode) {
    // A blank code returns before any delete, so no conditionless delete can run here.
    if (logCode == null || logCode.isBlank()) {
      return ApiResponse.ok(null);
    }
    if ("login".equalsIgnoreCase(type)) {
      // The code is matched as given, without the trimming the list filter applies.
      loginLogMapper.delete(new LambdaQueryWrapper<LoginLog>().eq(LoginLog::getLogCode, logCode));
      return ApiResponse.ok(null);
    }
    if ("asset".equalsIgnoreCase(type)) {
      opsAssetLogMapper.delete(new LambdaQueryWrapper<OpsAssetLog>().eq(OpsAssetLog::getLogCode, logCode));
      return ApiResponse.ok(null);
    }
    if ("alarm".equalsIgnoreCase(type)) {
      alarmLogMapper.delete(new LambdaQueryWrapper<AlarmLog>().eq(AlarmLog::getLogCode, logCode));
      return ApiResponse.ok(null);
    }
    return ApiResponse.ok(null);
  }

  /**
   * Null, zero or negative falls back to page 1; larger values pass unchanged.
   */
  private static long normalizePage(Long page) {
    if (page == null || page < 1) return 1;
    return page;
  }

  /**
   * Null or below 1 gives 20; anything above 200 is capped, so 350 becomes 200.
   */
  private static long normalizeSize(Long size) {
    if (size == null || size < 1) return 20;
    return Math.min(size, 200);
  }
}
