/*
 * Collects subdomains of one input domain from the crt.sh certificate search and feeds the live
 * ones into the discovery pools. run checks the input and repeats runOnce until one attempt
 * succeeds or the attempts run out. runOnce fetches the JSON and splits each certificate's name
 * list. It then checks every distinct name through DNS, a CNAME fingerprint match and an
 * address-count rule, and pools the name and, unless it is marked as CDN, its IPv4 addresses. One
 * DiscoveryStats per attempt is shared by all discovery calls and feeds the alarms sent after the
 * loop. Per-name text blocks are joined under a key-value summary.
 */
package com.solrerio.scan;

import com.solrerio.alarm.service.AlarmService;
import com.solrerio.common.util.UserAgentUtil;
import com.solrerio.config.service.ScanConfigService;
import com.solrerio.dict.service.DictService;
import com.solrerio.qqwry.QqwryService;
import com.solrerio.task.entity.TaskEntity;
import com.solrerio.task.runner.TaskRunResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
/**
 * CrtScanRunner 子域收集服务
 * 数据来源：crt.sh HTTP API
 * 1. 解析单个域名输入（不支持批量）
 * 2. 调用 crt.sh 获取证书记录
 * 3. 解析 name_value 并过滤通配符/非域名
 * 4. DNS 校验并做 CDN 标记/去噪提示
 * 5. 普通域名 -> 域名入池 + IP 入池；CDN 命中仅域名入池
 */
public class CrtScanRunner {
    private static final Logger log = LoggerFactory.getLogger(CrtScanRunner.class);

    /**
     * Handed to the discovery service with every pool call; how it limits the detail is decided
     * there.
     */
    private static final int DETAIL_LIMIT = 50;
    /**
     * Counts retries after the first attempt, so run makes at most three attempts and waits at
     * most twice, 60 seconds in all.
     */
    private static final int MAX_RETRIES = 2;
    private static final long RETRY_DELAY_MS = 30_000;

    private final ObjectMapper objectMapper;
    private final DictService dictService;
    private final QqwryService qqwryService;
    private final AlarmService alarmService;
    private final ScanDetectService detectService;
    private final ScanDiscoveryService discoveryService;
    private final ScanConfigService scanConfigService;

    /**
     * One client is shared by all runs. Its 30-second connect timeout is separate from the
     * 30-second per-request timeout set in runOnce. Redirects are followed except from HTTPS to
     * HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(30))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    /**
     * runOnce appends "/?q=" directly, so the base must not end with a slash.
     */
    @Value("${solrerio.scan.crt-base-url:https://crt.sh}")
    private String crtBaseUrl;

    public CrtScanRunner(ObjectMapper objectMapper,
                         DictService dictService,
                         QqwryService qqwryService,
                         AlarmService alarmService,
                         ScanDetectService detectService,
                         ScanDiscoveryService discoveryService,
                         ScanConfigService scanConfigService) {
        this.objectMapper = objectMapper;
        this.dictService = dictService;
        this.qqwryService = qqwryService;
        this.alarmService = alarmService;
        this.detectService = detectService;
        this.discoveryService = discoveryService;
        this.scanConfigService = scanConfigService;
    }

    /** 入口：解析单个域名，不支持批量 */
    public TaskRunResult run(TaskEntity task, JsonNode params) {
        // A missing domain and a JSON-null domain both give null here and fail at once; input
        // errors are never retried.
        String domain = text(params, "domain", null);
        if (domain == null || domain.isBlank()) {
            return TaskRunResult.failed("CRT 扫描失败", buildFailureDetail("查询参数：域名：空", "失败原因：CRT 扫描需要 domain"));
        }
        domain = domain.trim();
        if (domain.contains("\n") || domain.contains("\r")) {
            return TaskRunResult.failed("CRT 扫描失败", buildFailureDetail("查询参数：域名：批量", "失败原因：CRT 不支持批量域名输入"));
        }
        if (!ScanDetectService.isDomain(domain)) {
            return TaskRunResult.failed("CRT 扫描失败", buildFailureDetail("查询参数：域名：" + domain, "失败原因：仅支持域名输入"));
        }

        // CRT 扫描失败自动重试（延迟 30 秒，最多重试 2 次）
        TaskRunResult last = null;
        // A success on any attempt returns at once. A failure sleeps only if another attempt
        // remains, so the last failure returns without waiting.
        for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
            last = runOnce(task, domain);
            // Only a status equal to SUCCESS, in any letter case, stops the loop. HTTP errors,
            // error pages and exceptions all lead to another attempt.
            if (last != null && last.status() != null && "SUCCESS".equalsIgnoreCase(last.status())) {
                return last;
            }
            if (attempt < MAX_RETRIES) {
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return last == null
            ? TaskRunResult.failed("CRT 扫描失败", buildFailureDetail("查询参数：域名：" + domain, "失败原因：unknown"))
            : last;
    }

    /**
     * Counters, stats and the dedupe set are rebuilt on every call, so a retry starts a fresh
     * pass. Nothing here undoes pool calls made before a failure.
     */
    private TaskRunResult runOnce(TaskEntity task, String domain) {
        String url = crtBaseUrl + "/?q=" + URLEncoder.encode(domain, StandardCharsets.UTF_8) + "&output=json";
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .GET()
                .header("User-Agent", UserAgentUtil.randomUa())
                .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                // 记录 HTTP 错误
                log.error("CRT.sh HTTP 错误: status={}, url={}", response.statusCode(), url);
                return TaskRunResult.failed("CRT 扫描失败", buildFailureDetail("查询参数：域名：" + domain, "失败原因：HTTP " + response.statusCode()));
            }
            
            String body = response.body();
            // 检查是否返回了HTML错误页面
            if (body.contains("<HTML>") || body.contains("<html>") || body.contains("Unsupported use of")) {
                log.error("CRT.sh 返回错误页面: {}", body.substring(0, Math.min(200, body.length())));
                return TaskRunResult.failed("CRT 扫描失败", buildFailureDetail("查询参数：域名：" + domain, "失败原因：服务端返回错误页面"));
            }
            
            JsonNode arr = objectMapper.readTree(body);
            // Loaded once per pass and reused for every name.
            List<String> cdnFingerprints = dictService.loadLines("cdn_fingerprint");

            int found = 0;
            int resolved = 0;
            int insertedDomain = 0;
            int insertedIp = 0;
            int cdnHit = 0;
            int suspectCdn = 0;
            int suspectLb = 0;

            // The threshold is clamped to 2..100. With the default 5, a name with 5 or more
            // addresses is a suspected CDN, 2 to 4 a suspected load balancer, and 1 neither. A
            // configured 1 becomes 2, so a single address never counts as a CDN.
            int ipThreshold = readEnabledInt("cdn_suspect_ip_threshold", 5);
            if (ipThreshold < 2) {
                ipThreshold = 2;
            }
            if (ipThreshold > 100) {
                ipThreshold = 100;
            }

            ScanDiscoveryService.DiscoveryStats stats = new ScanDiscoveryService.DiscoveryStats();
            Set<String> seenDomains = new LinkedHashSet<>();
            StringBuilder detail = new StringBuilder();

            // A top-level value that is not an array, or an empty array, still ends in a success
            // with every count at zero.
            if (arr != null && arr.isArray()) {
                for (JsonNode row : arr) {
                    String nameValue = text(row, "name_value", "");
                    if (nameValue.isBlank()) {
                        continue;
                    }
                    // Names in one certificate are separated by newlines; trim removes the
                    // carriage return that a CRLF leaves behind.
                    for (String line : nameValue.split("\\n")) {
                        String d = line.trim().toLowerCase();
                        if (d.startsWith("*.") || d.isBlank()) {
                            continue;
                        }
                        if (!ScanDetectService.isDomain(d)) {
                            continue;
                        }
                        if (!seenDomains.add(d)) {
                            continue;
                        }
                        found++;

                        // A name that fails this check counts as found but not as resolved, and it
                        // writes no detail.
                        if (!detectService.dnsResolve(d)) {
                            continue;
                        }
                        resolved++;

                        // 先解析 CNAME 判断是否 CDN
                        CdnCheck cdn = detectCdn(d, cdnFingerprints);
                        // The CNAME query has already run even if this list is empty. Such a name
                        // counts as resolved but is dropped without a block.
                        List<String> ips = detectService.resolveIps(d);
                        if (ips.isEmpty()) {
                            continue;
                        }

                        StringBuilder block = new StringBuilder();
                        block.append(d).append(" -> ").append(String.join(",", ips)).append("\n");

                        if (cdn.hit) {
                            cdnHit++;
                            block.append("CDN 命中：").append(d);
                            if (cdn.suffix != null) {
                                block.append(" (").append(cdn.suffix).append(")");
                            }
                            block.append("\n");
                        }
                        // A fingerprint hit overrides the count rule: both suspect flags stay
                        // false for it, whatever its address count.
                        boolean skipIp = cdn.hit;
                        int ipCount = ips.size();
                        boolean suspectCdnByCount = !skipIp && ipCount >= ipThreshold;
                        boolean suspectLbByCount = !skipIp && ipCount > 1 && ipCount < ipThreshold;
                        // A suspected CDN is only reported. Neither its name nor its addresses are
                        // pooled.
                        if (suspectCdnByCount) {
                            suspectCdn++;
                            block.append("疑似 CDN：").append(d)
                                .append(" (IP 数=").append(ipCount)
                                .append("，阈值=").append(ipThreshold)
                                .append(")\n");
                            detail.append(block).append("\n");
                            continue;
                        }
                        // A suspected load balancer is only labelled; its name and addresses are
                        // still pooled below.
                        if (suspectLbByCount) {
                            suspectLb++;
                            block.append("疑似负载均衡：").append(d)
                                .append(" (IP 数=").append(ipCount)
                                .append(")\n");
                        }

                        // 域名入池
                        String domainGeo = "未知";
                        String refIp = null;
                        // The first IPv4 address in the resolver's order is the reference address
                        // and the location source. If there are only IPv6 addresses, refIp stays
                        // null and the location keeps its default text.
                        for (String ip : ips) {
                            if (ScanDetectService.isIPv4(ip)) {
                                domainGeo = qqwryService.lookup(ip);
                                refIp = ip;
                                break;
                            }
                        }
                        // When the detect service returns no web address, the bare host is pooled.
                        // The title is looked up for whichever value is pooled.
                        String discoveredDomain = detectService.resolveWebAddressForHost(d);
                        if (discoveredDomain == null) {
                            discoveredDomain = d;
                        }
                        String discoveredTitle = detectService.resolvePageTitle(discoveredDomain);
                        ScanDiscoveryService.DiscoveryOutcome outcome = discoveryService.handleDiscoveryWithDetail(
                            stats,
                            task.getTaskCode(),
                            "CRT",
                            "CRT",
                            discoveredDomain,
                            discoveredTitle,
                            refIp,
                            domainGeo,
                            "域名入池：" + discoveredDomain,
                            DETAIL_LIMIT,
                            block);
                        // Only an INSERTED outcome counts here; any other outcome is tallied, if
                        // at all, inside stats.
                        if (outcome == ScanDiscoveryService.DiscoveryOutcome.INSERTED) {
                            insertedDomain++;
                        }

                        // CDN 命中仅入域名池，不入 IP 池
                        if (skipIp) {
                            if (block.length() > 0) {
                                detail.append(block).append("\n");
                            }
                            continue;
                        }

                        // Every IPv4 address is pooled with its own location lookup, not just the
                        // reference address. IPv6 addresses are skipped, and the description names
                        // the certificate name rather than the pooled web address.
                        for (String ip : ips) {
                            if (!ScanDetectService.isIPv4(ip)) {
                                continue;
                            }
                            ScanDiscoveryService.DiscoveryOutcome ipOutcome = discoveryService.handleDiscoveryWithDetail(
                                stats,
                                task.getTaskCode(),
                                "CRT",
                                "CRT",
                                ip,
                                null,
                                ip,
                                qqwryService.lookup(ip),
                                "IP 入池：" + ip + " (来自 " + d + ")",
                                DETAIL_LIMIT,
                                block);
                            if (ipOutcome == ScanDiscoveryService.DiscoveryOutcome.INSERTED) {
                                insertedIp++;
                            }
                        }

                        if (block.length() > 0) {
                            detail.append(block).append("\n");
                        }
                    }
                }
            }

            // Alarms go out once per pass, after all names, and only for lists that are not empty.
            // An exception earlier in the pass means none are sent.
            if (!stats.insertedClaims.isEmpty()) {
                alarmService.sendClaimImmediate(stats.insertedClaims);
            }
            if (!stats.reviveEvents.isEmpty()) {
                alarmService.sendReviveImmediate(stats.reviveEvents);
            }

            StringBuilder meta = new StringBuilder();
            ScanSummaryFormatter.appendKvLine(meta, "查询参数", "域名", domain);
            ScanSummaryFormatter.appendKvLine(meta, "去噪信息", "CDN命中", cdnHit, "疑似CDN", suspectCdn, "疑似负载均衡", suspectLb);
            ScanSummaryFormatter.appendKvLine(
                meta,
                "入池信息",
                "发现域名", found,
                "存活域名", resolved,
                "已有跳过", discoveryService.skippedTotal(stats),
                "新增入池",
                String.format("%d（域名：%d IP：%d）", stats.inserted, insertedDomain, insertedIp));

            // The plain message is used only when both suspect counts are zero. Fingerprint hits
            // never change it.
            String summary = (suspectCdn <= 0 && suspectLb <= 0)
                ? "CRT 扫描完成"
                : String.format("CRT 扫描完成（疑似 CDN %d，疑似负载均衡 %d）", suspectCdn, suspectLb);

            // Per-name blocks follow the summary after a blank line, and only if at least one
            // block was written.
            return TaskRunResult.success(summary, meta + (detail.isEmpty() ? "" : "\n\n" + detail));
        } catch (Exception e) {
            // Any exception, parse errors included, becomes a failed result that run retries. A
            // null message shows as "null". An interrupt keeps its flag, so run stops retrying.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return TaskRunResult.failed("CRT 扫描失败", buildFailureDetail("查询参数：域名：" + domain, "失败原因：" + e.getMessage()));
        }
    }

        /** CDN 命中检测结果 */
        private record CdnCheck(boolean hit, String cname, String suffix) {}

        /** 判定域名是否命中 CDN 指纹（基于 CNAME） */
        private CdnCheck detectCdn(String fqdn, List<String> cdnFingerprints) {
        // With no fingerprints loaded, no CNAME query is made and nothing is marked as CDN.
        if (cdnFingerprints == null || cdnFingerprints.isEmpty()) {
            return new CdnCheck(false, null, null);
        }
        // A failed or empty CNAME lookup counts as no hit, so DNS errors never mark a name as CDN.
        String cname = lookupCname(fqdn);
        if (cname == null || cname.isBlank()) {
            return new CdnCheck(false, null, null);
        }
        String lower = cname.toLowerCase();
        // Strips the root dot, so "x.cdn.example.net." becomes "x.cdn.example.net" and matches the
        // fingerprint "example.net". Fingerprints are not lowercased, and the first match in list
        // order wins.
        if (lower.endsWith(".")) {
            lower = lower.substring(0, lower.length() - 1);
        }
        for (String suffix : cdnFingerprints) {
            if (lower.endsWith(suffix)) {
                return new CdnCheck(true, cname, suffix);
            }
        }
        return new CdnCheck(false, cname, null);
        }

        /** DNS CNAME 查询（JNDI） */
        private String lookupCname(String fqdn) {
        // Each call builds its own JNDI DNS context, asks only for the CNAME record and closes the
        // context in finally. Any naming error or missing record yields null, and only the
        // attribute's first value is used.
        DirContext ctx = null;
        try {
            Hashtable<String, String> env = new Hashtable<>();
            env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
            ctx = new InitialDirContext(env);
            Attributes attrs = ctx.getAttributes(fqdn, new String[]{"CNAME"});
            if (attrs == null) {
                return null;
            }
            Attribute attr = attrs.get("CNAME");
            if (attr == null) {
                return null;
            }
            Object v = attr.get();
            if (v == null) {
                return null;
            }
            return String.valueOf(v).trim();
        } catch (Exception ignored) {
            return null;
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (Exception ignored) {
                }
            }
        }
        }

        /** 读取启用配置（Integer） */
        private int readEnabledInt(String key, int defaultValue) {
        try {
            // A blank value, a config-service exception or a parse failure such as "abc" or "5.5"
            // gives defaultValue. Negative numbers pass through to the caller's clamp.
            String v = scanConfigService.requireEnabledValue(key);
            if (v == null || v.isBlank()) {
                return defaultValue;
            }
            return Integer.parseInt(v.trim());
        } catch (Exception ignored) {
            return defaultValue;
        }
        }

    private String buildFailureDetail(String query, String reason) {
        return query + "\n" + reason;
    }

    private static String text(JsonNode node, String field, String defaultValue) {
        // A missing field and an explicit JSON null both give defaultValue; numbers come back as
        // their text.
        JsonNode v = node.get(field);
        if (v == null || v.isNull()) {
            return defaultValue;
        }
        return v.asText(defaultValue);
    }
}
