/*
 * Records asset operation log rows: each call builds one OpsAssetLog with a generated "LOG" code,
 * the action, target, success flag, error fields and JSON snapshots of the before, after and
 * detail objects, then inserts it. Request method and path come from the caller or, when null,
 * from RequestContextUtil, and the client IP and user agent from the same helper are merged into
 * the detail JSON. logSuccess and logFailure fix the success flag and always pass null method and
 * path.
 */
package com.solrerio.log.service;

import com.solrerio.asset.entity.OpsAssetLog;
import com.solrerio.asset.mapper.OpsAssetLogMapper;
import com.solrerio.common.code.CodeGenerator;
import com.solrerio.common.web.RequestContextUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class OpsLogService {
  private final OpsAssetLogMapper opsAssetLogMapper;
  private final ObjectMapper objectMapper;
  private final CodeGenerator codeGenerator;

  public OpsLogService(OpsAssetLogMapper opsAssetLogMapper, ObjectMapper objectMapper, CodeGenerator codeGenerator) {
    this.opsAssetLogMapper = opsAssetLogMapper;
    this.objectMapper = objectMapper;
    this.codeGenerator = codeGenerator;
  }

  public void logSuccess(String action, String targetCode, String targetName, Object beforeObj, Object afterObj, Object detailObj, String operator) {
    // Success is stored as 1 and failure as 0; the success path carries no error fields.
    log(action, targetCode, targetName, beforeObj, afterObj, detailObj, 1, null, null, operator, null, null);
  }

  public void logFailure(String action, String targetCode, String targetName, Object beforeObj, Object afterObj, Object detailObj, String errorCode, String errorMessage, String operator) {
    log(action, targetCode, targetName, beforeObj, afterObj, detailObj, 0, errorCode, errorMessage, operator, null, null);
  }

  public void log(String action,
                  String targetCode,
                  String targetName,
                  Object beforeObj,
                  Object afterObj,
                  Object detailObj,
                  Integer success,
                  String errorCode,
                  String errorMessage,
                  String operator,
                  String requestMethod,
                  String requestPath) {
    OpsAssetLog log = new OpsAssetLog();
    log.setLogCode(codeGenerator.generate("LOG"));
    log.setAction(action);
    log.setAssetCode(targetCode);
    log.setAssetName(targetName);
    // An explicit method or path wins; only a null one is looked up from the request context.
    log.setRequestMethod(requestMethod == null ? RequestContextUtil.requestMethod() : requestMethod);
    log.setRequestPath(requestPath == null ? RequestContextUtil.requestPath() : requestPath);
    // A null flag is recorded as success.
    log.setSuccess(success == null ? 1 : success);
    log.setErrorCode(errorCode);
    log.setErrorMessage(errorMessage);
    log.setBeforeJson(toJson(beforeObj));
    log.setAfterJson(toJson(afterObj));
    // buildDetail always returns a map, so detailJson is at least "{}" even with no detail object
    // and no request info.
    log.setDetailJson(toJson(buildDetail(detailObj)));
    log.setOperator(operator);
    log.setCreatedAt(LocalDateTime.now());
    opsAssetLogMapper.insert(log);
  }

  private Map<String, Object> buildDetail(Object detailObj) {
    Map<String, Object> detail = new LinkedHashMap<>();
    // Map entries are copied in their iteration order with keys turned into strings, and entries
    // with a null key are dropped; any other non-null object is stored under the key "detail".
    if (detailObj instanceof Map<?, ?> m) {
      for (Map.Entry<?, ?> e : m.entrySet()) {
        if (e.getKey() == null) continue;
        detail.put(String.valueOf(e.getKey()), e.getValue());
      }
    } else if (detailObj != null) {
      detail.put("detail", detailObj);
    }
    String clientIp = RequestContextUtil.clientIp();
    String ua = RequestContextUtil.userAgent();
    // Added after the caller's entries, so these overwrite caller keys named clientIp or
    // userAgent; blank values are left out.
    if (clientIp != null && !clientIp.isBlank()) detail.put("clientIp", clientIp);
    if (ua != null && !ua.isBlank()) detail.put("userAgent", ua);
    return detail;
  }

  private String toJson(Object value) {
    if (value == null) {
      return null;
    }
    // Strings are stored as given rather than serialized, so they are not wrapped in quotes.
    if (value instanceof String s) {
      return s;
    }
    try {
      return objectMapper.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      // A value Jackson cannot serialize is stored as its toString text instead of failing the
      // insert.
      return String.valueOf(value);
    }
  }
}
