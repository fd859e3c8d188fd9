/*
 * Exercises the asset-revive endpoints against rows seeded straight into the database.
 * `pendingEvent` inserts an asset with one fixed status and a PENDING event that points at it. The
 * tests then drive the API and read the asset's status back through `assetStatus`. The first test
 * shows that a restore changes the asset and resolves the event for good. The second shows that an
 * ignored event leaves the asset as it was and can then be deleted.
 */
package com.solrerio.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.support.ApiTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

class AssetReviveTest extends ApiTestSupport {

    /**
     * JUnit builds a new instance for each test method by default, so each test seeds and checks
     * its own asset code.
     */
    private final String asset = unique("A-");

    private String pendingEvent() {
        jdbc.update("INSERT INTO asset (asset_code, asset_name, asset_type, asset_status) VALUES (?, 'old', 'IP', '停用')", asset);
        String code = unique("REV-");
        // The event is stored as PENDING because the list query in the first test filters on that
        // status.
        jdbc.update("INSERT INTO asset_revive_event (revive_code, asset_code, discovered_address, status, detected_at) "
                + "VALUES (?, ?, 'old.example', 'PENDING', NOW())", code, asset);
        return code;
    }

    private String assetStatus() {
        return jdbc.queryForObject("SELECT asset_status FROM asset WHERE asset_code = ?", String.class, asset);
    }

    @Test
    void pendingEventRestoresItsAssetOnce() throws Exception {
        String code = pendingEvent();
        JsonNode page = ok(get("/api/asset-revives").param("status", "PENDING").param("keyword", asset));
        assertEquals(code, page.path("rows").path(0).path("reviveCode").asText());
        JsonNode evt = ok(postJson("/api/asset-revives/{c}/restore", Map.of("note", " back "), code));
        assertEquals("RESTORED", evt.path("status").asText());
        assertEquals("back", evt.path("note").asText());
        assertEquals("可用", assetStatus());
        jdbc.update("UPDATE asset SET asset_status = '停用' WHERE asset_code = ?", asset);
        ok(postJson("/api/asset-revives/{c}/ignore", Map.of("note", "again"), code));
        evt = ok(get("/api/asset-revives/{c}", code));
        assertEquals("RESTORED", evt.path("status").asText());
        assertEquals("back", evt.path("note").asText());
        assertEquals("停用", assetStatus());
    }

    @Test
    void ignoredEventLeavesTheAssetAndCanBeDeleted() throws Exception {
        String code = pendingEvent();
        assertEquals("IGNORED", ok(postJson("/api/asset-revives/{c}/ignore", Map.of("note", "no"), code)).path("status").asText());
        ok(postJson("/api/asset-revives/{c}/restore", Map.of(), code));
        assertEquals("停用", assetStatus());
        ok(delete("/api/asset-revives/{c}", code));
        // Once the event is deleted, reading it answers 404 with the code NOT_FOUND.
        assertEquals("NOT_FOUND", call(get("/api/asset-revives/{c}", code), 404).path("code").asText());
    }
}
