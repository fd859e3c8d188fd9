/*
 * Drives the alarm config API and the ALARM task end to end against two HTTP servers started once
 * in the @BeforeAll method, one given SECRET and one not. Configs are created with a webhook
 * pointing at one server, and each test reads back what that server received through messages,
 * filtered by an access token unique to the test, so tests sharing a server see only their own
 * messages. Rows are set up and checked directly with jdbc, and task runs are awaited by polling
 * their history.
 */
package com.solrerio.alarm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.support.ApiTestSupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AlarmTest extends ApiTestSupport {

    private static final String CONFIGS = "/api/system/alarm/configs";
    /**
     * Given to the signed server at startup and stored as dingtalkSecret on the configs pointed at
     * it, so their test sends are reported as signed.
     */
    private static final String SECRET = "SEC-stand-in";
    private static String plain;
    private static String signed;

    @BeforeAll
    static void startStandIns() throws Exception {
        // The returned URL ends in /robot/send; stripping it leaves a base for create to append
        // /robot/send?access_token= and for messages to append /messages.
        plain = startStandIn("stubs/dingtalk/DingTalkStub.java", "0").replace("/robot/send", "");
        signed = startStandIn("stubs/dingtalk/DingTalkStub.java", "0", SECRET).replace("/robot/send", "");
    }

    private List<JsonNode> messages(String base, String token) throws Exception {
        String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/messages")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        List<JsonNode> mine = new ArrayList<>();
        // Keeps only messages whose accessToken equals token; create puts that token in the
        // webhook query.
        objectMapper.readTree(body).forEach(m -> { if (m.path("accessToken").asText().equals(token)) mine.add(m); });
        return mine;
    }

    private JsonNode create(String base, String token, String secret, int enabled) throws Exception {
        // Copied into a HashMap because Map.of is immutable and dingtalkSecret is added only when
        // given; the token doubles as the config name.
        Map<String, Object> body = new HashMap<>(Map.of("name", token, "channelType", "DINGTALK", "enabled", enabled,
                "dingtalkWebhook", base + "/robot/send?access_token=" + token, "mergeWindowMinutes", 10,
                "subscribedAlarmTypes", List.of("CLAIM_PENDING", "RISK_UNHANDLED", "ASSET_REVIVE")));
        if (secret != null) {
            body.put("dingtalkSecret", secret);
        }
        return ok(postJson(CONFIGS, body));
    }

    @Test
    void configRoutesNeverShowTheSecret() throws Exception {
        String secret = unique("S-");
        JsonNode created = create(plain, unique("cfg"), secret, 0);
        long id = created.path("id").asLong();
        assertTrue(created.path("dingtalkSecretSet").asBoolean());
        JsonNode list = ok(get(CONFIGS));
        assertThat(list.findValues("id")).extracting(JsonNode::asLong).contains(id);

        String newSecret = unique("S-");
        JsonNode updated = ok(postJson(CONFIGS + "/{id}", Map.of("name", "renamed", "dingtalkSecret", newSecret), id));
        assertEquals("renamed", updated.path("name").asText());
        assertEquals(List.of("CLAIM_PENDING", "RISK_UNHANDLED", "ASSET_REVIVE"),
                objectMapper.convertValue(updated.path("subscribedAlarmTypes"), List.class));
        assertEquals(newSecret, jdbc.queryForObject("SELECT dingtalk_secret FROM alarm_config WHERE id = ?", String.class, id));
        // Every response body, joined into one string, must contain neither secret, while the
        // database holds the new one.
        assertThat(created + list.toString() + updated + ok(get(CONFIGS))).doesNotContain(secret, newSecret);

        assertFalse(ok(postJson(CONFIGS + "/{id}", Map.of("dingtalkSecret", " "), id)).path("dingtalkSecretSet").asBoolean());

        long other = create(plain, unique("cfg"), null, 0).path("id").asLong();
        ok(delete(CONFIGS + "/{id}", id));
        // id was already deleted one line above, so batch-delete of both ids reports 1, the other
        // config only.
        assertEquals(1, ok(postJson(CONFIGS + "/batch-delete", Map.of("ids", List.of(other, id)))).asInt());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM alarm_config WHERE id IN (?, ?)", Integer.class, id, other));
    }

    @Test
    void testSendDeliversTheTextSignedAndAWrongSecretFails() throws Exception {
        String token = unique("t");
        long id = create(plain, token, null, 0).path("id").asLong();
        assertTrue(ok(postJson(CONFIGS + "/{id}/test", Map.of("content", "hello " + token), id)).asBoolean());
        assertThat(messages(plain, token)).extracting(m -> m.path("content").asText()).containsExactly("hello " + token);

        String signedToken = unique("t");
        long signedId = create(signed, signedToken, SECRET, 0).path("id").asLong();
        assertTrue(ok(postJson(CONFIGS + "/{id}/test", Map.of(), signedId)).asBoolean());
        assertThat(messages(signed, signedToken)).extracting(m -> m.path("signed").asBoolean()).containsExactly(true);

        ok(postJson(CONFIGS + "/{id}", Map.of("dingtalkSecret", "wrong"), signedId));
        // With a wrong secret the call still answers HTTP 200, with code FAILED in the body.
        assertEquals("FAILED", call(postJson(CONFIGS + "/{id}/test", Map.of(), signedId), 200).path("code").asText());
        // The signed server recorded nothing new, and alarm_log holds two TEST rows for this
        // config in id order: success 1, then 0.
        assertEquals(1, messages(signed, signedToken).size());
        assertEquals(List.of(1, 0), jdbc.queryForList(
                "SELECT success FROM alarm_log WHERE config_id = ? AND alarm_type = 'TEST' ORDER BY id", Integer.class, signedId));
    }

    @Test
    void testSendFailsForAMissingConfigOrOneWithoutClaimOrRiskSubscription() throws Exception {
        // Config id -1 does not exist: the test send answers FAILED and an update answers
        // NOT_FOUND, both over HTTP 200.
        assertEquals("FAILED", call(postJson(CONFIGS + "/{id}/test", Map.of(), -1), 200).path("code").asText());
        assertEquals("NOT_FOUND", call(postJson(CONFIGS + "/{id}", Map.of("name", "x"), -1), 200).path("code").asText());
        String token = unique("t");
        long id = create(plain, token, null, 0).path("id").asLong();
        ok(postJson(CONFIGS + "/{id}", Map.of("subscribedAlarmTypes", List.of("ASSET_REVIVE")), id));
        assertEquals("FAILED", call(postJson(CONFIGS + "/{id}/test", Map.of(), id), 200).path("code").asText());
        assertTrue(messages(plain, token).isEmpty());
    }

    @Test
    void alarmTaskSendsEachTypeOnceForItemsOlderThanTheWindow() throws Exception {
        String token = unique("run");
        long id = create(plain, token, null, 1).path("id").asLong();
        // Disabling every other config leaves this one the only enabled target of the run.
        jdbc.update("UPDATE alarm_config SET enabled = 0 WHERE id <> ?", id);
        LocalDateTime old = LocalDateTime.now().minusHours(2);
        String claim = unique("C-"), fresh = unique("C-"), risk = unique("R-"), revive = unique("V-");
        jdbc.update("INSERT INTO asset_claim_pool (claim_code, discovered_address, created_at) VALUES (?, ?, ?), (?, ?, ?)",
                claim, claim + ".test", old, fresh, fresh + ".test", LocalDateTime.now());
        jdbc.update("INSERT INTO risk_item (risk_code, title, detected_at) VALUES (?, 'alarm', ?)", risk, old);
        jdbc.update("INSERT INTO asset_revive_event (revive_code, detected_at) VALUES (?, ?)", revive, old);
        String task = ok(postJson("/api/tasks", Map.of("taskType", "ALARM", "taskName", token, "enabled", 0,
                "scheduleFrequency", "DAILY", "scheduleTime", "03:00"))).path("taskCode").asText();

        // First run: three messages, and the text before the first full-width colon of each is one
        // of the three titles.
        assertEquals("已发送：3", runTask(task, 1).path("detailJson").asText());
        assertThat(messages(plain, token)).extracting(m -> m.path("content").asText().split("：")[0])
                .containsExactlyInAnyOrder("【SolreRio】新增待认领资产", "【SolreRio】发现待处理风险", "【SolreRio】停用资产疑似复活");
        List<String> logged = jdbc.queryForList("SELECT content FROM alarm_log WHERE config_id = ? AND success = 1", String.class, id);
        // AssertJ contains checks whole list elements, so alarm_log must hold rows whose content
        // is exactly claimCode=, riskCode= and reviveCode= plus each code, and none for fresh.
        assertThat(logged).contains("claimCode=" + claim, "riskCode=" + risk, "reviveCode=" + revive)
                .doesNotContain("claimCode=" + fresh);

        // A second run reports 0 sent and the server still holds three messages, so reported items
        // are not sent again.
        assertEquals("已发送：0", runTask(task, 2).path("detailJson").asText());
        assertEquals(3, messages(plain, token).size());
        jdbc.update("UPDATE alarm_config SET enabled = 0 WHERE id = ?", id);
    }

    private JsonNode runTask(String task, int runs) throws Exception {
        ok(postJson("/api/tasks/{code}/run", Map.of(), task));
        // Polls up to 300 times at 100 ms, about 30 seconds, before failing.
        for (int i = 0; i < 300; i++) {
            JsonNode history = ok(get("/api/tasks/{code}/history", task));
            JsonNode last = null;
            for (JsonNode h : history) {
                last = last == null || h.path("id").asLong() > last.path("id").asLong() ? h : last;
            }
            // The size check runs first, so last is never read while history is empty; waiting for
            // exactly runs entries keeps an older finished run from passing as the new one.
            if (history.size() == runs && !"RUNNING".equals(last.path("status").asText())) {
                assertEquals("SUCCESS", last.path("status").asText());
                return last;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + task + " did not finish");
    }
}
