/*
 * Runs CRT scan tasks end to end against two local HTTP servers: one serves certificate data from
 * a text file and the other records robot messages sent to its webhook. Before each test the
 * scanner bean's crtBaseUrl is pointed at the certificate server by reflection, and it is put back
 * afterwards. Tasks are created and started through /api/tasks and polled until their newest run
 * leaves RUNNING. The results are then checked in the claim pool, the revive events, the scan
 * history, the Redis failed queue and the recorded messages.
 */
package com.solrerio.scan;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.support.ApiTestSupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.util.ReflectionTestUtils;

class CrtScanTest extends ApiTestSupport {

    /**
     * Both URLs are set once in startStandIns and shared by every test in the class.
     */
    private static String stubUrl;
    private static String dingtalkUrl;

    @BeforeAll
    static void startStandIns() throws Exception {
        stubUrl = startStandIn("stubs/crtsh/CrtShStub.java", "0", "stubs/crtsh/certs.txt");
        // "/robot/send" is cut off so the tests can build both the webhook URL and the /messages
        // URL from the same base.
        dingtalkUrl = startStandIn("stubs/dingtalk/DingTalkStub.java", "0").replace("/robot/send", "");
    }

    @Autowired
    private CrtScanRunner crtScanRunner;

    @Autowired
    private StringRedisTemplate redis;

    @Value("${solrerio.scan.crt-base-url}")
    private String configuredUrl;

    // Set on the shared context's bean, not by a second context: every context's TaskQueueConsumer polls the same Redis queue.
    @BeforeEach
    void pointAtStub() {
        ReflectionTestUtils.setField(crtScanRunner, "crtBaseUrl", stubUrl);
    }

    @AfterEach
    void restoreUrl() {
        // Restores the configured URL so that later tests using the shared context do not keep
        // calling the local server.
        ReflectionTestUtils.setField(crtScanRunner, "crtBaseUrl", configuredUrl);
    }

    @Test
    void crtScanPoolsFoundNamesAndRevivesADisabledAsset() throws Exception {
        // Cleaning up first stops rows left by an earlier run from spoiling the exact-set checks
        // below.
        cleanUp();
        String assetCode = unique("A-");
        jdbc.update("INSERT INTO asset (asset_code, asset_name, asset_address, asset_status) VALUES (?, 'old', '127.0.10.3', '停用')", assetCode);
        String token = unique("crt-");
        // The unique token in the webhook's access_token lets this config's messages be told
        // apart, and it subscribes to both CLAIM_PENDING and ASSET_REVIVE.
        jdbc.update("INSERT INTO alarm_config (name, channel_type, enabled, dingtalk_webhook, subscribed_alarm_types) VALUES (?, 'DINGTALK', 1, ?, ?)",
                token, dingtalkUrl + "/robot/send?access_token=" + token, "[\"CLAIM_PENDING\",\"ASSET_REVIVE\"]");

        String code = createTask("CRT", "{\"domain\":\"example.test\"}");
        JsonNode run = runAndWait(code);
        assertThat(run.path("status").asText()).isEqualTo("SUCCESS");
        // The summary expects 0 suspected CDN hosts and 1 suspected load balancer.
        assertThat(run.path("summary").asText()).isEqualTo("CRT 扫描完成（疑似 CDN 0，疑似负载均衡 1）");

        JsonNode rows = ok(get("/api/scan/history").param("taskCode", code)).path("rows");
        assertThat(rows).hasSize(1);
        JsonNode lines = objectMapper.readTree(rows.get(0).path("detailJson").asText()).path("lines");
        assertThat(lines.toString()).contains("域名入池：www.example.test", "疑似负载均衡：lb.example.test");

        assertThat(jdbc.queryForList("SELECT discovered_address FROM asset_claim_pool WHERE source_task_code = ?", String.class, code))
                .containsExactlyInAnyOrder("example.test", "www.example.test", "api.example.test", "legacy.example.test",
                        "lb.example.test", "127.0.10.1", "127.0.10.2", "127.0.10.4", "127.0.10.5");
        assertThat(jdbc.queryForList("SELECT asset_code, status FROM asset_revive_event WHERE source_task_code = ?", code))
                .containsExactly(Map.of("asset_code", assetCode, "status", "PENDING"));

        // The config is switched off so later runs do not post to it; the recorded messages must
        // give 9 new pending assets and 1 revived asset, naming a host and the asset code.
        jdbc.update("UPDATE alarm_config SET enabled = 0 WHERE name = ?", token);
        String sent = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(dingtalkUrl + "/messages")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertThat(sent).contains("新增待认领资产：9 条", "www.example.test", "停用资产疑似复活：1 条", assetCode);
        cleanUp();
    }

    @Test
    void scanRunsWithoutADomainOrWithAnotherKindFailAtOnce() throws Exception {
        // With null params the run fails, its task code appears in the Redis list
        // task:queue:failed, and the detail says a domain is required.
        String noDomainCode = createTask("CRT", null);
        JsonNode noDomain = runAndWait(noDomainCode);
        assertThat(noDomain.path("status").asText()).isEqualTo("FAILED");
        assertThat(redis.opsForList().range("task:queue:failed", 0, -1)).anyMatch(failure -> failure.contains(noDomainCode));
        assertThat(noDomain.path("summary").asText()).isEqualTo("CRT 扫描失败");
        assertThat(noDomain.path("detailJson").asText()).contains("CRT 扫描需要 domain");

        // A FOFA task fails even with a domain, with the more general failure summary.
        JsonNode otherKind = runAndWait(createTask("FOFA", "{\"domain\":\"example.test\"}"));
        assertThat(otherKind.path("status").asText()).isEqualTo("FAILED");
        assertThat(otherKind.path("summary").asText()).isEqualTo("扫描失败");
    }

    @Test
    void scanHistoryDeletesRemoveScanRowsOnly() throws Exception {
        String task = unique("T-");
        String scan1 = unique("E-"), scan2 = unique("E-"), alarm = unique("E-");
        // Two SCAN rows and one ALARM row share one task code, and the history list counts only
        // the 2 SCAN rows.
        for (String[] row : new String[][] {{scan1, "SCAN"}, {scan2, "SCAN"}, {alarm, "ALARM"}}) {
            jdbc.update("INSERT INTO task_run_history (event_code, task_code, task_type, status, started_at) VALUES (?, ?, ?, 'SUCCESS', NOW())",
                    row[0], task, row[1]);
        }
        assertThat(ok(get("/api/scan/history").param("taskCode", task)).path("total").asLong()).isEqualTo(2);

        ok(delete("/api/scan/history/{code}", scan1));
        // Deleting the ALARM event through the scan history succeeds but leaves it in place, and
        // the batch delete of scan2 plus alarm removes only scan2, returning 1.
        ok(delete("/api/scan/history/{code}", alarm));
        assertThat(ok(postJson("/api/scan/history/batch-delete", Map.of("eventCodes", List.of(scan2, alarm)))).asInt()).isEqualTo(1);
        assertThat(jdbc.queryForList("SELECT event_code FROM task_run_history WHERE task_code = ?", String.class, task))
                .containsExactly(alarm);
    }

    private String createTask(String kind, String params) throws Exception {
        // The body is copied into a HashMap because Map.of rejects null values and params may be
        // null.
        Map<String, Object> body = new java.util.HashMap<>(Map.of("taskType", "SCAN", "taskKind", kind, "taskName", unique("scan-"),
                "enabled", 0, "scheduleFrequency", "DAILY", "scheduleTime", "03:00"));
        body.put("paramsJson", params);
        return ok(postJson("/api/tasks", body)).path("taskCode").asText();
    }

    /**
     * Polls up to 150 times at 200 ms, about 30 s, and returns the newest history entry, at index
     * 0, once its status is no longer RUNNING.
     */
    private JsonNode runAndWait(String code) throws Exception {
        ok(post("/api/tasks/{code}/run", code));
        for (int i = 0; i < 150; i++) {
            JsonNode history = ok(get("/api/tasks/{code}/history", code));
            if (history.size() > 0 && !"RUNNING".equals(history.get(0).path("status").asText())) {
                return history.get(0);
            }
            Thread.sleep(200);
        }
        throw new AssertionError("run of " + code + " did not finish in 30 s");
    }

    private void cleanUp() {
        // Removes only rows whose addresses match the patterns this class uses, and the seeded
        // asset.
        jdbc.update("DELETE FROM asset_claim_pool WHERE discovered_address LIKE '%example.test' OR discovered_address LIKE '127.0.10.%'");
        jdbc.update("DELETE FROM asset_revive_event WHERE discovered_address LIKE '127.0.10.%'");
        jdbc.update("DELETE FROM asset WHERE asset_address = '127.0.10.3'");
    }
}
