/*
 * Collects unclaimed claim-pool rows, unhandled risks and pending revive events and posts them as
 * DingTalk text messages to every enabled alarm config. Each attempt is recorded in the alarm log
 * table. sendPendingAlarms loads the three backlogs once and filters them per config by channel,
 * webhook, subscription and merge-window age. The three immediate entry points take
 * caller-supplied items and skip the age check. The log also drives deduplication: an item is
 * skipped when a successful row already exists for the same config, alarm type and content key.
 * Each batch becomes one message listing at most 20 items, optionally signed through the webhook
 * URL.
 */
package com.solrerio.alarm.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.solrerio.alarm.entity.AlarmConfig;
import com.solrerio.alarm.entity.AlarmLog;
import com.solrerio.alarm.mapper.AlarmConfigMapper;
import com.solrerio.alarm.mapper.AlarmLogMapper;
import com.solrerio.asset.entity.AssetClaimPool;
import com.solrerio.asset.entity.AssetReviveEvent;
import com.solrerio.asset.mapper.AssetClaimPoolMapper;
import com.solrerio.asset.mapper.AssetReviveEventMapper;
import com.solrerio.common.code.CodeGenerator;
import com.solrerio.common.util.UserAgentUtil;
import com.solrerio.common.web.RequestContextUtil;
import com.solrerio.config.SolrerioProperties;
import com.solrerio.risk.entity.RiskItem;
import com.solrerio.risk.mapper.RiskItemMapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

// 报警服务：统一扫描待办并发送钉钉
@Service
public class AlarmService {
  /**
   * A config is handled only when its channelType equals this ignoring case; a null channel type
   * is compared as an empty string and skipped.
   */
  private static final String CHANNEL_DINGTALK = "DINGTALK";

  /**
   * The alarm type values are written to the log's alarmType and matched exactly, case included,
   * against a config's subscription entries.
   */
  private static final String TYPE_CLAIM_PENDING = "CLAIM_PENDING";
  private static final String TYPE_RISK_UNHANDLED = "RISK_UNHANDLED";
  private static final String TYPE_ASSET_REVIVE = "ASSET_REVIVE";
  /**
   * Used when a config has no subscription JSON or it cannot be parsed, so such configs receive
   * all three types.
   */
  private static final List<String> DEFAULT_SUBSCRIBED_TYPES =
      List.of(TYPE_CLAIM_PENDING, TYPE_RISK_UNHANDLED, TYPE_ASSET_REVIVE);

  private final AlarmConfigMapper alarmConfigMapper;
  private final AlarmLogMapper alarmLogMapper;
  private final AssetClaimPoolMapper claimPoolMapper;
  private final AssetReviveEventMapper reviveEventMapper;
  private final RiskItemMapper riskItemMapper;
  /**
   * Supplies the application-wide webhook and secret used when a config leaves its own blank.
   */
  private final SolrerioProperties properties;
  private final ObjectMapper objectMapper;
  private final CodeGenerator codeGenerator;

  /**
   * Outcome of one HTTP post; a whole batch shares it, so every log row of that batch records the
   * same success, timing and response.
   */
  private record PostResult(
      boolean ok,
      Integer costMs,
      String responseText,
      String errorCode,
      String errorMessage,
      String detailJson) {}

  /**
   * One client serves all posts: 3 seconds to connect, while each request also gets a 6-second
   * overall timeout in postDingtalkText.
   */
  private final HttpClient httpClient =
      HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

  public AlarmService(
      AlarmConfigMapper alarmConfigMapper,
      AlarmLogMapper alarmLogMapper,
      AssetClaimPoolMapper claimPoolMapper,
      AssetReviveEventMapper reviveEventMapper,
      RiskItemMapper riskItemMapper,
      SolrerioProperties properties,
      ObjectMapper objectMapper,
      CodeGenerator codeGenerator) {
    this.alarmConfigMapper = alarmConfigMapper;
    this.alarmLogMapper = alarmLogMapper;
    this.claimPoolMapper = claimPoolMapper;
    this.reviveEventMapper = reviveEventMapper;
    this.riskItemMapper = riskItemMapper;
    this.properties = properties;
    this.objectMapper = objectMapper;
    this.codeGenerator = codeGenerator;
  }

  // 扫描所有待办并发送报警
  public int sendPendingAlarms() {
    // Returns 0 without querying any backlog when no config is enabled.
    List<AlarmConfig> enabledConfigs = loadEnabledConfigs();
    if (enabledConfigs.isEmpty()) {
      return 0;
    }

    // The three backlogs are read once, oldest first, and shared by every config; the per-type
    // send methods filter them per config.
    List<AssetClaimPool> pendingClaims =
        claimPoolMapper.selectList(
            new LambdaQueryWrapper<AssetClaimPool>()
                .eq(AssetClaimPool::getClaimed, 0)
                .orderByAsc(AssetClaimPool::getCreatedAt));
    List<RiskItem> pendingRisks =
        riskItemMapper.selectList(
            new LambdaQueryWrapper<RiskItem>()
                .eq(RiskItem::getStatus, "UNHANDLED")
                .orderByAsc(RiskItem::getDetectedAt));
    List<AssetReviveEvent> pendingRevives =
        reviveEventMapper.selectList(
            new LambdaQueryWrapper<AssetReviveEvent>()
                .eq(AssetReviveEvent::getStatus, "PENDING")
                .orderByAsc(AssetReviveEvent::getDetectedAt));

    // Counts successful messages, not items: each subscribed type adds at most 1 per config, so
    // two configs subscribed to all three types can yield at most 6.
    int sent = 0;
    for (AlarmConfig cfg : enabledConfigs) {
      if (!CHANNEL_DINGTALK.equalsIgnoreCase(Objects.toString(cfg.getChannelType(), ""))) {
        continue;
      }
      String webhook = pickWebhook(cfg);
      if (webhook == null || webhook.isBlank()) {
        continue;
      }
      String secret = pickSecret(cfg);

      Set<String> subscribed = parseSubscribedTypes(cfg);
      // A null merge window means 60 minutes, and Math.max raises zero or negative values to 1.
      // With 30 minutes at 10:00, the threshold is 09:30: items dated 09:30 or earlier, or
      // undated, are eligible, later ones wait.
      int windowMinutes =
          cfg.getMergeWindowMinutes() == null ? 60 : cfg.getMergeWindowMinutes();
      LocalDateTime threshold = LocalDateTime.now().minusMinutes(Math.max(1, windowMinutes));

      if (subscribed.contains(TYPE_CLAIM_PENDING)) {
        sent += sendClaimAlarms(cfg, webhook, secret, pendingClaims, threshold);
      }
      if (subscribed.contains(TYPE_RISK_UNHANDLED)) {
        sent += sendRiskAlarms(cfg, webhook, secret, pendingRisks, threshold);
      }
      if (subscribed.contains(TYPE_ASSET_REVIVE)) {
        sent += sendReviveAlarms(cfg, webhook, secret, pendingRevives, threshold);
      }
    }
    return sent;
  }

  // 发现即报：待认领资产（按认领码去重，且需已订阅）
  public boolean sendClaimImmediate(List<AssetClaimPool> newlyInserted) {
    // Null or empty input returns false before any config is loaded.
    if (newlyInserted == null || newlyInserted.isEmpty()) {
      return false;
    }
    List<AlarmConfig> enabledConfigs = loadEnabledConfigs();
    if (enabledConfigs.isEmpty()) {
      return false;
    }
    // True once any config's post succeeds; a failure for another config does not reset it.
    boolean anyOk = false;
    for (AlarmConfig cfg : enabledConfigs) {
      if (!CHANNEL_DINGTALK.equalsIgnoreCase(Objects.toString(cfg.getChannelType(), ""))) {
        continue;
      }
      // Unlike the scan path, the subscription is checked before the webhook, so unsubscribed
      // configs never need one.
      Set<String> subscribed = parseSubscribedTypes(cfg);
      if (!subscribed.contains(TYPE_CLAIM_PENDING)) {
        continue;
      }
      String webhook = pickWebhook(cfg);
      if (webhook == null || webhook.isBlank()) {
        continue;
      }
      String secret = pickSecret(cfg);
      List<AssetClaimPool> toAlert = new ArrayList<>();
      // No age threshold applies here: every item with a claim code that has no successful log for
      // this config is sent now.
      for (AssetClaimPool p : newlyInserted) {
        if (p == null || p.getClaimCode() == null) {
          continue;
        }
        // Same "claimCode=" key as sendClaimAlarms, so an item alerted here is not sent again by
        // the scan, and the reverse.
        if (alreadyAlerted(cfg.getId(), TYPE_CLAIM_PENDING, "claimCode=" + p.getClaimCode())) {
          continue;
        }
        toAlert.add(p);
      }
      if (toAlert.isEmpty()) {
        continue;
      }
      String message = buildClaimMessage(toAlert);
      PostResult result = postDingtalkText(webhook, secret, message);
      boolean ok = result.ok();
      anyOk = anyOk || ok;
      // Each item gets its own log row with the shared result; a failed post writes success 0,
      // which alreadyAlerted ignores, so the item is retried later.
      for (AssetClaimPool p : toAlert) {
        writeAlarmLog(cfg.getId(), TYPE_CLAIM_PENDING, "claimCode=" + p.getClaimCode(), result);
      }
    }
    return anyOk;
  }

  // 发现即报：风险（按风险码+发现时间去重，且需已订阅）
  public boolean sendRiskImmediateList(List<RiskItem> risks) {
    if (risks == null || risks.isEmpty()) {
      return false;
    }
    List<AlarmConfig> enabledConfigs = loadEnabledConfigs();
    if (enabledConfigs.isEmpty()) {
      return false;
    }
    boolean anyOk = false;
    for (AlarmConfig cfg : enabledConfigs) {
      if (!CHANNEL_DINGTALK.equalsIgnoreCase(Objects.toString(cfg.getChannelType(), ""))) {
        continue;
      }
      Set<String> subscribed = parseSubscribedTypes(cfg);
      if (!subscribed.contains(TYPE_RISK_UNHANDLED)) {
        continue;
      }
      String webhook = pickWebhook(cfg);
      if (webhook == null || webhook.isBlank()) {
        continue;
      }
      String secret = pickSecret(cfg);
      List<RiskItem> toAlert = new ArrayList<>();
      for (RiskItem r : risks) {
        if (r == null || r.getRiskCode() == null) {
          continue;
        }
        // This key includes the detection time, so the same risk code detected again counts as a
        // new alert. The scan path uses a key of riskCode only, so a log row from one path does
        // not count as a prior alert for the other.
        String contentKey = riskAlertKey(r);
        if (alreadyAlerted(cfg.getId(), TYPE_RISK_UNHANDLED, contentKey)) {
          continue;
        }
        toAlert.add(r);
      }
      if (toAlert.isEmpty()) {
        continue;
      }
      String message = buildRiskListMessage(toAlert);
      PostResult result = postDingtalkText(webhook, secret, message);
      boolean ok = result.ok();
      anyOk = anyOk || ok;
      for (RiskItem r : toAlert) {
        writeAlarmLog(cfg.getId(), TYPE_RISK_UNHANDLED, riskAlertKey(r), result);
      }
    }
    return anyOk;
  }

  // 发现即报：复活事件（按复活码去重，且需已订阅）
  public boolean sendReviveImmediate(List<AssetReviveEvent> events) {
    if (events == null || events.isEmpty()) {
      return false;
    }
    List<AlarmConfig> enabledConfigs = loadEnabledConfigs();
    if (enabledConfigs.isEmpty()) {
      return false;
    }
    boolean anyOk = false;
    for (AlarmConfig cfg : enabledConfigs) {
      if (!CHANNEL_DINGTALK.equalsIgnoreCase(Objects.toString(cfg.getChannelType(), ""))) {
        continue;
      }
      Set<String> subscribed = parseSubscribedTypes(cfg);
      if (!subscribed.contains(TYPE_ASSET_REVIVE)) {
        continue;
      }
      String webhook = pickWebhook(cfg);
      if (webhook == null || webhook.isBlank()) {
        continue;
      }
      String secret = pickSecret(cfg);
      List<AssetReviveEvent> toAlert = new ArrayList<>();
      for (AssetReviveEvent e : events) {
        if (e == null || e.getReviveCode() == null) {
          continue;
        }
        // Same "reviveCode=" key as sendReviveAlarms, so the two paths share deduplication.
        if (alreadyAlerted(cfg.getId(), TYPE_ASSET_REVIVE, "reviveCode=" + e.getReviveCode())) {
          continue;
        }
        toAlert.add(e);
      }
      if (toAlert.isEmpty()) {
        continue;
      }
      String message = buildReviveMessage(toAlert);
      PostResult result = postDingtalkText(webhook, secret, message);
      boolean ok = result.ok();
      anyOk = anyOk || ok;
      for (AssetReviveEvent e : toAlert) {
        writeAlarmLog(cfg.getId(), TYPE_ASSET_REVIVE, "reviveCode=" + e.getReviveCode(), result);
      }
    }
    return anyOk;
  }

  // 测试发送（单配置）
  public boolean sendTest(Long configId, String content) {
    // Returns false without posting for a null id, an unknown config, a non-DingTalk channel or a
    // blank webhook.
    if (configId == null) {
      return false;
    }
    AlarmConfig cfg = alarmConfigMapper.selectById(configId);
    if (cfg == null) {
      return false;
    }
    if (!CHANNEL_DINGTALK.equalsIgnoreCase(Objects.toString(cfg.getChannelType(), ""))) {
      return false;
    }
    String webhook = pickWebhook(cfg);
    if (webhook == null || webhook.isBlank()) {
      return false;
    }

    Set<String> subscribed = parseSubscribedTypes(cfg);
    // Requires a claim or risk subscription. A config subscribed only to ASSET_REVIVE gets false
    // with no post and no log, while one with no subscription JSON passes through the defaults.
    if (!subscribed.contains(TYPE_CLAIM_PENDING) && !subscribed.contains(TYPE_RISK_UNHANDLED)) {
      return false;
    }

    String secret = pickSecret(cfg);

    // Null or blank content is replaced by a fixed test text.
    String safeContent = content == null || content.isBlank() ? "SolreRio 测试通知" : content;

    PostResult result = postDingtalkText(webhook, secret, safeContent);
    // Logged under type "TEST" with content "test", which no alreadyAlerted query for a real type
    // ever matches.
    writeAlarmLog(cfg.getId(), "TEST", "test", result);
    return result.ok();
  }

  /**
   * Sends at most one message per call and returns 1 only when that post succeeded; it returns 0
   * when nothing qualifies or the post failed.
   */
  private int sendClaimAlarms(
      AlarmConfig cfg, String webhook, String secret, List<AssetClaimPool> pending, LocalDateTime threshold) {
    // 未认领且超过阈值，按认领码幂等去重后发送
    List<AssetClaimPool> toAlert = new ArrayList<>();
    for (AssetClaimPool p : pending) {
      if (p == null || p.getClaimCode() == null) {
        continue;
      }
      // Rows with a null createdAt pass the age check and are sent; rows newer than the threshold
      // wait for a later scan.
      if (p.getCreatedAt() != null && p.getCreatedAt().isAfter(threshold)) {
        continue;
      }
      if (alreadyAlerted(cfg.getId(), TYPE_CLAIM_PENDING, "claimCode=" + p.getClaimCode())) {
        continue;
      }
      toAlert.add(p);
    }
    if (toAlert.isEmpty()) {
      return 0;
    }
    String message = buildClaimMessage(toAlert);
    PostResult result = postDingtalkText(webhook, secret, message);
    boolean ok = result.ok();
    for (AssetClaimPool p : toAlert) {
      writeAlarmLog(cfg.getId(), TYPE_CLAIM_PENDING, "claimCode=" + p.getClaimCode(), result);
    }
    return ok ? 1 : 0;
  }

  /**
   * Same flow as sendClaimAlarms over unhandled risks, using detectedAt for age.
   */
  private int sendRiskAlarms(AlarmConfig cfg, String webhook, String secret, List<RiskItem> pending, LocalDateTime threshold) {
    // 未处理风险且超过阈值，按风险码幂等去重后发送
    List<RiskItem> toAlert = new ArrayList<>();
    for (RiskItem r : pending) {
      if (r == null || r.getRiskCode() == null) {
        continue;
      }
      if (r.getDetectedAt() != null && r.getDetectedAt().isAfter(threshold)) {
        continue;
      }
      // This path keys risks by code alone, so once one succeeds, that code is never re-alerted
      // here, even after a new detection time.
      if (alreadyAlerted(cfg.getId(), TYPE_RISK_UNHANDLED, "riskCode=" + r.getRiskCode())) {
        continue;
      }
      toAlert.add(r);
    }
    if (toAlert.isEmpty()) {
      return 0;
    }
    String message = buildRiskListMessage(toAlert);
    PostResult result = postDingtalkText(webhook, secret, message);
    boolean ok = result.ok();
    for (RiskItem r : toAlert) {
      writeAlarmLog(cfg.getId(), TYPE_RISK_UNHANDLED, "riskCode=" + r.getRiskCode(), result);
    }
    return ok ? 1 : 0;
  }

  /**
   * Same flow as sendClaimAlarms over pending revive events, using detectedAt for age.
   */
  private int sendReviveAlarms(AlarmConfig cfg, String webhook, String secret, List<AssetReviveEvent> pending, LocalDateTime threshold) {
    List<AssetReviveEvent> toAlert = new ArrayList<>();
    for (AssetReviveEvent e : pending) {
      if (e == null || e.getReviveCode() == null) {
        continue;
      }
      if (e.getDetectedAt() != null && e.getDetectedAt().isAfter(threshold)) {
        continue;
      }
      if (alreadyAlerted(cfg.getId(), TYPE_ASSET_REVIVE, "reviveCode=" + e.getReviveCode())) {
        continue;
      }
      toAlert.add(e);
    }
    if (toAlert.isEmpty()) {
      return 0;
    }
    String message = buildReviveMessage(toAlert);
    PostResult result = postDingtalkText(webhook, secret, message);
    boolean ok = result.ok();
    for (AssetReviveEvent e : toAlert) {
      writeAlarmLog(cfg.getId(), TYPE_ASSET_REVIVE, "reviveCode=" + e.getReviveCode(), result);
    }
    return ok ? 1 : 0;
  }

  private boolean alreadyAlerted(Long configId, String type, String content) {
    // 用日志判断是否已发送过，保证同一内容只发送一次
    AlarmLog log =
        alarmLogMapper.selectOne(
            new LambdaQueryWrapper<AlarmLog>()
                .eq(AlarmLog::getConfigId, configId)
                .eq(AlarmLog::getAlarmType, type)
                .eq(AlarmLog::getContent, content)
                .eq(AlarmLog::getSuccess, 1));
    // Only successful rows count, so a failed send leaves the item eligible on the next call.
    return log != null;
  }

  private void writeAlarmLog(Long configId, String type, String content, PostResult result) {
    // 发送日志独立表落库
    AlarmLog log = new AlarmLog();
    log.setLogCode(codeGenerator.generate("LOG"));
    log.setConfigId(configId);
    log.setAlarmType(type);
    log.setContent(content);
    String requestMethod = RequestContextUtil.requestMethod();
    log.setRequestMethod(requestMethod == null || requestMethod.isBlank() ? "JOB" : requestMethod);
    String requestPath = RequestContextUtil.requestPath();
    log.setRequestPath(requestPath == null || requestPath.isBlank() ? "job://alarm" : requestPath);
    log.setCostMs(result == null ? null : result.costMs());
    log.setSentAt(LocalDateTime.now());
    log.setSuccess(result != null && result.ok() ? 1 : 0);
    log.setErrorCode(result == null ? null : result.errorCode());
    log.setErrorMessage(result == null ? null : result.errorMessage());
    log.setDetailJson(result == null ? null : result.detailJson());
    String resp = result == null ? null : result.responseText();
    // A blank response is stored as "OK" or "FAILED" according to the send outcome.
    log.setResponseText(resp == null || resp.isBlank() ? (result != null && result.ok() ? "OK" : "FAILED") : resp);
    alarmLogMapper.insert(log);
  }

  private PostResult postDingtalkText(String webhook, String secret, String content) {
    // 钉钉加签发送（Webhook + Secret）
    long startNs = System.nanoTime();
    Integer httpStatus = null;
    String responseBody = null;
    try {
      String finalWebhook = buildDingtalkWebhookWithSignature(webhook, secret);
      // Builds {"msgtype":"text","text":{"content":...}}; building it through ObjectNode escapes
      // quotes and newlines in the content.
      String body =
          objectMapper
              .createObjectNode()
              .put("msgtype", "text")
              .set("text", objectMapper.createObjectNode().put("content", content))
              .toString();
      HttpRequest request =
          HttpRequest.newBuilder()
              .uri(URI.create(finalWebhook))
              .timeout(Duration.ofSeconds(6))
              .header("Content-Type", "application/json")
              .header("User-Agent", UserAgentUtil.randomUa())
              .POST(HttpRequest.BodyPublishers.ofString(body))
              .build();
      HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
      httpStatus = response.statusCode();
      responseBody = response.body();
      // A non-2xx status fails at once, and its body is not parsed.
      boolean ok = httpStatus >= 200 && httpStatus < 300;
      Integer errCode = null;
      // A 2xx body is parsed for errcode: a missing errcode reads as 0 and succeeds, while a
      // nonzero one fails. For example, status 200 with errcode 310000 gives ok false and
      // ALARM_SEND_FAILED. A body that is not JSON is treated as success.
      if (ok && responseBody != null && !responseBody.isBlank()) {
        try {
          JsonNode json = objectMapper.readTree(responseBody);
          errCode = json.path("errcode").asInt(0);
          ok = errCode == 0;
        } catch (Exception ignored) {
          ok = true;
        }
      }
      String errorCode = ok ? null : "ALARM_SEND_FAILED";
      String errorMessage = ok ? null : ("HTTP状态码=" + httpStatus);
      // Failure text gets the status plus the body, whitespace-collapsed and cut to 240
      // characters.
      if (!ok && responseBody != null && !responseBody.isBlank()) {
        errorMessage = safeMessage("HTTP状态码=" + httpStatus + "，响应=" + responseBody);
      }
      String detailJson = buildAlarmDetailJson(httpStatus, errCode, responseBody);
      return new PostResult(ok, costMs(startNs), responseBody, errorCode, errorMessage, detailJson);
    } catch (Exception e) {
      String detailJson = buildAlarmDetailJson(httpStatus, null, responseBody);
      return new PostResult(false, costMs(startNs), responseBody, "INTERNAL_ERROR", safeMessage(e), detailJson);
    }
  }

  /**
   * Converts elapsed nanoseconds to whole milliseconds, rounding down, and clamps the result at
   * zero.
   */
  private Integer costMs(long startNs) {
    long ns = System.nanoTime() - startNs;
    return (int) Math.max(0L, ns / 1_000_000L);
  }

  private String safeMessage(Throwable e) {
    return safeMessage(e == null ? null : e.getMessage());
  }

  /**
   * Collapses every whitespace run to one space, then trims and cuts to 240 characters; for
   * example "a\n\n  b " becomes "a b".
   */
  private String safeMessage(String msg) {
    if (msg == null) {
      return null;
    }
    msg = msg.replaceAll("\\s+", " ").trim();
    if (msg.length() > 240) {
      return msg.substring(0, 240);
    }
    return msg;
  }

  /**
   * Only non-null fields are written, so a failure before any response yields "{}"; errCode
   * appears only when a 2xx body was parsed.
   */
  private String buildAlarmDetailJson(Integer httpStatus, Integer errCode, String responseBody) {
    try {
      ObjectNode node = objectMapper.createObjectNode();
      if (httpStatus != null) {
        node.put("httpStatus", httpStatus);
      }
      if (errCode != null) {
        node.put("errCode", errCode);
      }
      if (responseBody != null && !responseBody.isBlank()) {
        node.put("responseBody", responseBody);
      }
      return node.toString();
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * A blank webhook or secret is returned unsigned, and so is the webhook if signing throws.
   */
  private String buildDingtalkWebhookWithSignature(String webhook, String secret) {
    if (webhook == null || webhook.isBlank()) {
      return webhook;
    }
    if (secret == null || secret.isBlank()) {
      return webhook;
    }
    try {
      // The string to sign is the current epoch milliseconds, a newline and the secret. It is
      // HMAC-SHA256 keyed by the secret, then Base64 and URL-encoded, so each call produces a
      // fresh signature.
      long timestamp = System.currentTimeMillis();
      String stringToSign = timestamp + "\n" + secret;
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] signData = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
      String sign =
          URLEncoder.encode(Base64.getEncoder().encodeToString(signData), StandardCharsets.UTF_8);
      // A webhook that already has a query string gets "&timestamp=...&sign=..." appended;
      // otherwise the parameters start with "?".
      String delimiter = webhook.contains("?") ? "&" : "?";
      return webhook + delimiter + "timestamp=" + timestamp + "&sign=" + sign;
    } catch (Exception ignored) {
      return webhook;
    }
  }

  /**
   * Queried anew on every call, so config edits take effect on the next send with no caching.
   */
  private List<AlarmConfig> loadEnabledConfigs() {
    return alarmConfigMapper.selectList(
        new LambdaQueryWrapper<AlarmConfig>().eq(AlarmConfig::getEnabled, 1));
  }

  /**
   * The config's own webhook wins unless null or blank, else the application property; if both are
   * blank, callers skip the config.
   */
  private String pickWebhook(AlarmConfig cfg) {
    if (cfg.getDingtalkWebhook() != null && !cfg.getDingtalkWebhook().isBlank()) {
      return cfg.getDingtalkWebhook();
    }
    return properties.getAlarm().getDingtalkWebhook();
  }

  /**
   * Same precedence as pickWebhook; a blank result just means an unsigned webhook.
   */
  private String pickSecret(AlarmConfig cfg) {
    if (cfg.getDingtalkSecret() != null && !cfg.getDingtalkSecret().isBlank()) {
      return cfg.getDingtalkSecret();
    }
    return properties.getAlarm().getDingtalkSecret();
  }

  /**
   * Yields "riskCode=<code>;detectedAt=<LocalDateTime.toString()>", with an empty time part when
   * detectedAt is null.
   */
  private String riskAlertKey(RiskItem risk) {
    if (risk == null) {
      return "riskCode=";
    }
    String code = Objects.toString(risk.getRiskCode(), "");
    String detectedAt = risk.getDetectedAt() == null ? "" : risk.getDetectedAt().toString();
    return "riskCode=" + code + ";detectedAt=" + detectedAt;
  }

  /**
   * Expects a JSON array of strings. Null, blank or unparseable input falls back to all three
   * types, but a valid "[]" yields an empty set that subscribes to nothing. Entries are trimmed,
   * nulls and blanks dropped, duplicates merged; for example ["  CLAIM_PENDING ", null, ""] gives
   * {CLAIM_PENDING}.
   */
  private Set<String> parseSubscribedTypes(AlarmConfig cfg) {
    String json = cfg.getSubscribedAlarmTypes();
    if (json == null || json.isBlank()) {
      return new TreeSet<>(DEFAULT_SUBSCRIBED_TYPES);
    }
    try {
      List<String> types = objectMapper.readValue(json, new TypeReference<List<String>>() {});
      Set<String> set = new TreeSet<>();
      if (types != null) {
        for (String t : types) {
          if (t == null) {
            continue;
          }
          String trimmed = t.trim();
          if (!trimmed.isEmpty()) {
            set.add(trimmed);
          }
        }
      }
      return set;
    } catch (Exception ignored) {
      return new TreeSet<>(DEFAULT_SUBSCRIBED_TYPES);
    }
  }

  /**
   * The header counts every item, but only the first 20 are listed; 25 items give header 25, 20
   * lines and a trailer.
   */
  private String buildClaimMessage(List<AssetClaimPool> toAlert) {
    int limit = Math.min(20, toAlert.size());
    StringBuilder content = new StringBuilder();
    content.append("【SolreRio】新增待认领资产：").append(toAlert.size()).append(" 条\n");
    for (int i = 0; i < limit; i++) {
      AssetClaimPool p = toAlert.get(i);
      content
          .append("- ")
          .append(Objects.toString(p.getDiscoveredType(), ""))
          .append(" ")
          .append(Objects.toString(p.getDiscoveredAddress(), ""))
          .append(" (")
          .append(p.getClaimCode())
          .append(")\n");
    }
    if (toAlert.size() > limit) {
      content.append("... 仅展示前 ").append(limit).append(" 条\n");
    }
    return content.toString();
  }

  /**
   * Lists each event as name, code in parentheses, address and revive code in brackets, with the
   * same 20-line cap as claims.
   */
  private String buildReviveMessage(List<AssetReviveEvent> toAlert) {
    int limit = Math.min(20, toAlert.size());
    StringBuilder content = new StringBuilder();
    content.append("【SolreRio】停用资产疑似复活：").append(toAlert.size()).append(" 条\n");
    for (int i = 0; i < limit; i++) {
      AssetReviveEvent e = toAlert.get(i);
      content
          .append("- ")
          .append(Objects.toString(e.getAssetName(), ""))
          .append(" (")
          .append(Objects.toString(e.getAssetCode(), ""))
          .append(") ")
          .append(Objects.toString(e.getDiscoveredAddress(), ""))
          .append(" [")
          .append(Objects.toString(e.getReviveCode(), ""))
          .append("]\n");
    }
    if (toAlert.size() > limit) {
      content.append("... 仅展示前 ").append(limit).append(" 条\n");
    }
    return content.toString();
  }

  /**
   * Same 20-item cap, but each risk may add several detail lines, so the message length is not
   * bounded by the cap.
   */
  private String buildRiskListMessage(List<RiskItem> toAlert) {
    int limit = Math.min(20, toAlert.size());
    StringBuilder content = new StringBuilder();
    content.append("【SolreRio】发现待处理风险：").append(toAlert.size()).append(" 条\n");
    for (int i = 0; i < limit; i++) {
      RiskItem r = toAlert.get(i);
      content
          .append("- ")
          .append(Objects.toString(r.getTitle(), ""))
          .append("  (")
          .append(r.getRiskCode())
          .append(")\n");
      String detail = r.getDetail();
      if (detail == null || detail.isBlank()) {
        continue;
      }
      // Details are split on the full-width semicolon, each part trimmed and indented on its own
      // line; trailing empty parts are dropped by split, while inner ones leave blank indented
      // lines.
      if (detail.contains("；")) {
        String[] parts = detail.split("；");
        for (int j = 0; j < parts.length; j++) {
          String line = parts[j].trim();
          content.append("  ").append(line).append("\n");
        }
      } else {
        content.append("  ").append(detail).append("\n");
      }
    }
    if (toAlert.size() > limit) {
      content.append("... 仅展示前 ").append(limit).append(" 条\n");
    }
    return content.toString();
  }
}
