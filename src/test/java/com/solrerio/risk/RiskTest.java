/*
 * Covers risk items through /api/risks and through RiskService directly. The helpers insert
 * risk_item rows over JDBC, read one column or expression back, and list a risk's risk_log remarks
 * in id order; the tests use these to check listing, status moves, deletes and log deletes. They
 * also check how upsertDetected and detectFromAssess treat repeated sightings of the same asset
 * and risk type across its statuses.
 */
package com.solrerio.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.risk.entity.RiskItem;
import com.solrerio.risk.service.RiskService;
import com.solrerio.risk.service.RiskService.DetectResult;
import com.solrerio.support.ApiTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class RiskTest extends ApiTestSupport {

    @Autowired
    RiskService riskService;

    /**
     * The title is also used as asset_code, and each call gets a fresh risk code.
     */
    private String risk(String title, String status) {
        String code = unique("R-");
        jdbc.update("INSERT INTO risk_item (risk_code, asset_code, title, status) VALUES (?, ?, ?, ?)", code, title, title, status);
        return code;
    }

    /**
     * column is pasted into the SQL text, so callers can pass an expression such as CONCAT(status,
     * ' ', detail).
     */
    private String column(String column, String code) {
        return jdbc.queryForObject("SELECT " + column + " FROM risk_item WHERE risk_code = ?", String.class, code);
    }

    private List<String> remarks(String code) {
        return jdbc.queryForList("SELECT remark FROM risk_log WHERE risk_code = ? ORDER BY id", String.class, code);
    }

    @Test
    void risksAreListedReadMovedAndDeleted() throws Exception {
        String title = unique("t-");
        String code = risk(title, "UNHANDLED");
        String ignored = risk(title, "IGNORED");
        // Both rows share the title, so the status filter alone picks out the IGNORED one.
        JsonNode page = ok(get("/api/risks").param("keyword", title).param("status", "IGNORED"));
        assertEquals(1, page.path("total").asLong());
        assertEquals(ignored, page.path("rows").get(0).path("riskCode").asText());
        assertEquals(title, ok(get("/api/risks/{c}", code)).path("title").asText());

        // The log entry must record the old and new status, the operator "admin" and the remark.
        ok(postJson("/api/risks/{c}/status", Map.of("toStatus", "RESOLVED", "remark", "fixed"), code));
        JsonNode log = ok(get("/api/risks/{c}/logs", code)).get(0);
        assertEquals("UNHANDLED>RESOLVED admin fixed", log.path("fromStatus").asText() + ">"
                + log.path("toStatus").asText() + " " + log.path("operator").asText() + " " + log.path("remark").asText());

        ok(delete("/api/risks/{c}", code));
        assertEquals("NOT_FOUND", call(get("/api/risks/{c}", code), 404).path("code").asText());
        // Deleting a risk also leaves no risk_log rows for its code.
        assertEquals(List.of(), remarks(code));
        assertEquals(2, ok(postJson("/api/risks/batch-delete", Map.of("riskCodes", List.of(ignored, " ", unique("R-"))))).asInt());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM risk_item WHERE risk_code = ?", Integer.class, ignored));
    }

    @Test
    void riskLogsAreDeletedOneOrManyAtATime() throws Exception {
        String code = risk(unique("t-"), "UNHANDLED");
        for (int i = 0; i < 3; i++) {
            jdbc.update("INSERT INTO risk_log (risk_code, remark) VALUES (?, ?)", code, "r" + i);
        }
        // Ids are read in insertion order, so ids.get(0) is the log with remark "r0".
        List<Long> ids = jdbc.queryForList("SELECT id FROM risk_log WHERE risk_code = ? ORDER BY id", Long.class, code);
        ok(delete("/api/risks/logs/{id}", ids.get(0)));
        assertEquals(List.of("r1", "r2"), remarks(code));
        // A body with no ids returns 0; the full list then returns 2 because the first id is
        // already gone.
        assertEquals(0, ok(postJson("/api/risks/logs/batch-delete", Map.of())).asInt());
        assertEquals(2, ok(postJson("/api/risks/logs/batch-delete", Map.of("ids", ids))).asInt());
        assertEquals(0, ok(get("/api/risks/{c}/logs", code)).size());
    }

    @Test
    void changeStatusChecksTheCodeThenTheStatusAndLogsOnlyRealChanges() throws Exception {
        String code = risk(unique("t-"), "UNHANDLED");
        // An unknown code with an invalid status gets 404, so the code is checked before the
        // status; lower-case "resolved" is then refused with 400.
        call(postJson("/api/risks/{c}/status", Map.of("toStatus", "BAD"), unique("R-")), 404);
        JsonNode bad = call(postJson("/api/risks/{c}/status", Map.of("toStatus", "resolved"), code), 400);
        assertEquals("目标状态不合法", bad.path("message").asText());
        // Moving to the current status returns the item and writes no log entry.
        assertEquals("UNHANDLED", ok(postJson("/api/risks/{c}/status", Map.of("toStatus", "UNHANDLED"), code)).path("status").asText());
        assertEquals(List.of(), remarks(code));
    }

    @Test
    void upsertDetectedCreatesOnceRefreshesRepeatsAndLeavesResolvedAlone() {
        String asset = unique("A-");
        // The first call creates an UNHANDLED risk; repeating it for the same asset and type
        // returns the same code and replaces the detail.
        RiskItem first = riskService.upsertDetected(asset, "WEAK", "t", "d1");
        String code = first.getRiskCode();
        assertEquals("UNHANDLED", column("status", code));
        assertEquals(code, riskService.upsertDetected(asset, "WEAK", "t", "d2").getRiskCode());
        assertEquals("d2", column("detail", code));

        // An IGNORED risk keeps its status but still takes the new detail, d3.
        jdbc.update("UPDATE risk_item SET status = 'IGNORED' WHERE risk_code = ?", code);
        riskService.upsertDetected(asset, "WEAK", "t", "d3");
        assertEquals("IGNORED d3", column("CONCAT(status, ' ', detail)", code));

        // A RESOLVED risk is left alone: the detail stays d3. None of these upserts writes a
        // risk_log row.
        jdbc.update("UPDATE risk_item SET status = 'RESOLVED' WHERE risk_code = ?", code);
        riskService.upsertDetected(asset, "WEAK", "t", "d4");
        assertEquals("RESOLVED d3", column("CONCAT(status, ' ', detail)", code));
        assertEquals(List.of(), remarks(code));
    }

    @Test
    void detectFromAssessAlertsOnFirstAndReopenedSightingsOnly() {
        String asset = unique("A-");
        // The first sighting both creates the risk and raises an alert, while the repeat does
        // neither and returns the same risk.
        DetectResult first = riskService.detectFromAssess(asset, "WEAK", "t", "d1", "req", "resp");
        assertTrue(first.alert() && first.created());
        String code = first.risk().getRiskCode();
        DetectResult repeat = riskService.detectFromAssess(asset, "WEAK", "t", "d2", "req", "resp");
        assertFalse(repeat.alert() || repeat.created());
        assertEquals(code, repeat.risk().getRiskCode());

        // The status is stored padded and in lower case, and is still treated as resolved: the
        // next sighting reopens it as UNHANDLED with detail d3 and raises an alert without
        // creating a new risk.
        jdbc.update("UPDATE risk_item SET status = ' resolved ' WHERE risk_code = ?", code);
        DetectResult reopened = riskService.detectFromAssess(asset, "WEAK", "t", "d3", "req", "resp");
        assertTrue(reopened.alert() && !reopened.created());
        assertEquals("UNHANDLED d3", column("CONCAT(status, ' ', detail)", code));

        // Unlike upsertDetected, an IGNORED risk gets no alert here and keeps detail d3.
        jdbc.update("UPDATE risk_item SET status = 'IGNORED' WHERE risk_code = ?", code);
        assertFalse(riskService.detectFromAssess(asset, "WEAK", "t", "d4", "req", "resp").alert());
        assertEquals("IGNORED d3", column("CONCAT(status, ' ', detail)", code));
        // There is one remark each for the first, repeated and reopened sightings, and none for
        // the ignored one.
        assertEquals(List.of("首次发现", "重复发现", "风险复活"), remarks(code));
    }
}
