package com.solrerio.asset;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.support.ApiTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AssetTest extends ApiTestSupport {

    private JsonNode create(String name, String type) throws Exception {
        return call(postJson("/api/assets", Map.of("assetName", name, "assetType", type,
                "assetAddress", "http://114.114.114.114", "importance", "一般", "assetStatus", "可用")), 200).path("data");
    }

    private int logs(String code, String action) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM ops_asset_log WHERE asset_code = ? AND action = ?",
                Integer.class, code, action);
    }

    private String claimRow(String address) {
        String code = unique("CLM-");
        jdbc.update("INSERT INTO asset_claim_pool (claim_code, discovered_type, discovered_address) VALUES (?, 'IP', ?)",
                code, address);
        return code;
    }

    @Test
    void createdAssetGetsItsGeoFromQqwryAndACreateLog() throws Exception {
        String code = create(unique("a-"), "IP").path("assetCode").asText();
        String geo = ok(get("/api/assets/{c}", code)).path("geoLocation").asText();
        assertThat(geo).startsWith("江苏省南京市");
        assertEquals("CREATE", ok(get("/api/assets/{c}/logs", code)).path(0).path("action").asText());
        assertEquals(1, logs(code, "CREATE"));
    }

    @Test
    void updateDeleteAndBatchDeleteChangeTheRowsAndLog() throws Exception {
        String a = create(unique("a-"), "IP").path("assetCode").asText();
        String b = create(unique("b-"), "IP").path("assetCode").asText();
        String c = create(unique("c-"), "IP").path("assetCode").asText();
        ok(putJson("/api/assets/{c}", Map.of("assetName", "renamed", "importance", "核心"), a));
        assertEquals(Map.of("asset_name", "renamed", "importance", "核心"),
                jdbc.queryForMap("SELECT asset_name, importance FROM asset WHERE asset_code = ?", a));
        assertEquals(1, logs(a, "UPDATE"));
        ok(delete("/api/assets/{c}", a));
        assertEquals(2, ok(postJson("/api/assets/batch-delete", Map.of("assetCodes", List.of(b, c)))).asInt());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM asset WHERE asset_code IN (?, ?, ?)", Integer.class, a, b, c));
        assertEquals(3, logs(a, "DELETE") + logs(b, "DELETE") + logs(c, "DELETE"));
    }

    @Test
    void pagingAnswersTheRealTotal() throws Exception {
        String name = unique("page-");
        for (int i = 0; i < 3; i++) {
            jdbc.update("INSERT INTO asset (asset_code, asset_name, asset_type) VALUES (?, ?, 'IP')", unique("A-"), name);
        }
        JsonNode page = ok(get("/api/assets").param("keyword", name).param("page", "2").param("size", "2"));
        assertEquals(3, page.path("total").asLong());
        assertEquals(1, page.path("rows").size());
    }

    @Test
    void assetRulesRefuseBadInput() throws Exception {
        String name = unique("bad-");
        JsonNode body = call(postJson("/api/assets", Map.of("assetName", name, "assetType", "主机",
                "assetAddress", "1.1.1.1", "importance", "一般", "assetStatus", "可用")), 400);
        assertEquals("资产类型不合法", body.path("message").asText());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM asset WHERE asset_name = ?", Integer.class, name));
        call(get("/api/assets/{c}", unique("none-")), 404);
        call(putJson("/api/assets/{c}", Map.of("assetName", "x"), unique("none-")), 404);
    }

    @Test
    void pendingClaimBecomesAnAssetOnce() throws Exception {
        String address = "http://114.114.114.114/" + unique("");
        String claim = claimRow(address);
        assertEquals(claim, ok(get("/api/asset-claims").param("keyword", address)).path("rows").path(0).path("claimCode").asText());
        Map<String, String> as = Map.of("assetName", unique("claimed-"), "assetType", "IP", "importance", "重要", "assetStatus", "可用");
        JsonNode asset = ok(postJson("/api/asset-claims/{c}/claim", as, claim));
        assertEquals(address, asset.path("assetAddress").asText());
        assertThat(asset.path("geoLocation").asText()).startsWith("江苏省南京市");
        assertEquals(1, jdbc.queryForObject("SELECT claimed FROM asset_claim_pool WHERE claim_code = ?", Integer.class, claim));
        assertEquals(0, ok(get("/api/asset-claims").param("keyword", address)).path("total").asLong());
        assertEquals("CONFLICT", call(postJson("/api/asset-claims/{c}/claim", as, claim), 409).path("code").asText());
    }

    @Test
    void claimsAreDeletedOneOrMany() throws Exception {
        String a = claimRow(unique("a.example/")), b = claimRow(unique("b.example/")), c = claimRow(unique("c.example/"));
        ok(delete("/api/asset-claims/{c}", a));
        assertEquals(2, ok(postJson("/api/asset-claims/batch-delete", Map.of("claimCodes", List.of(b, c)))).asInt());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM asset_claim_pool WHERE claim_code IN (?, ?, ?)", Integer.class, a, b, c));
    }
}
