/*
 * Covers the asset and claim-pool APIs, and also calls `AssetService` directly where a request
 * could not reach a failing path. `create` adds assets through the API, `claimRow` seeds an
 * unclaimed pool row through JDBC, and `logs` counts `ops_asset_log` rows by code and action. The
 * tests check geolocation, the audit log for both successful and failed writes, paging totals,
 * input validation, and that a claim can be used only once. The last test checks that even six
 * claims of one code running at the same time make only one asset.
 */
package com.solrerio.asset;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.asset.entity.Asset;
import com.solrerio.asset.service.AssetService;
import com.solrerio.support.ApiTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AssetTest extends ApiTestSupport {

    @Autowired
    AssetService assetService;

    /**
     * The address is fixed, so the geolocation lookup always has the same input. The asset fields
     * in the answer sit under "data".
     */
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
        // The asset's geolocation must start with the expected region prefix, and its log must
        // hold exactly one CREATE entry.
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
        // Only the name and the importance are sent, and the query on the next line checks that
        // both columns changed.
        ok(putJson("/api/assets/{c}", Map.of("assetName", "renamed", "importance", "核心"), a));
        assertEquals(Map.of("asset_name", "renamed", "importance", "核心"),
                jdbc.queryForMap("SELECT asset_name, importance FROM asset WHERE asset_code = ?", a));
        assertEquals(1, logs(a, "UPDATE"));
        ok(delete("/api/assets/{c}", a));
        // A batch delete answers the number of rows it removed, here 2, for b and c.
        assertEquals(2, ok(postJson("/api/assets/batch-delete", Map.of("assetCodes", List.of(b, c)))).asInt());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM asset WHERE asset_code IN (?, ?, ?)", Integer.class, a, b, c));
        // Each removed asset gets its own DELETE log, whether it went through the single delete or
        // the batch delete: 1 + 1 + 1 = 3.
        assertEquals(3, logs(a, "DELETE") + logs(b, "DELETE") + logs(c, "DELETE"));
    }

    @Test
    void pagingAnswersTheRealTotal() throws Exception {
        String name = unique("page-");
        // All three rows share one unique name, so the keyword matches exactly these three.
        for (int i = 0; i < 3; i++) {
            jdbc.update("INSERT INTO asset (asset_code, asset_name, asset_type) VALUES (?, ?, 'IP')", unique("A-"), name);
        }
        // Pages count from 1: with size 2, page 2 holds only the third row. That gives total 3 and
        // one row; a page count starting at 0 would return no rows.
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
        // A code that does not exist answers 404 for both a read and an update.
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
        // The pool row is marked claimed = 1, drops out of the claim list (total 0), and a second
        // claim of it answers 409 with CONFLICT.
        assertEquals(1, jdbc.queryForObject("SELECT claimed FROM asset_claim_pool WHERE claim_code = ?", Integer.class, claim));
        assertEquals(0, ok(get("/api/asset-claims").param("keyword", address)).path("total").asLong());
        assertEquals("CONFLICT", call(postJson("/api/asset-claims/{c}/claim", as, claim), 409).path("code").asText());
    }

    @Test
    void claimsAreDeletedOneOrMany() throws Exception {
        String a = claimRow(unique("a.example/")), b = claimRow(unique("b.example/")), c = claimRow(unique("c.example/"));
        ok(delete("/api/asset-claims/{c}", a));
        // A batch delete of claims also answers the number of rows it removed.
        assertEquals(2, ok(postJson("/api/asset-claims/batch-delete", Map.of("claimCodes", List.of(b, c)))).asInt());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM asset_claim_pool WHERE claim_code IN (?, ?, ?)", Integer.class, a, b, c));
    }

    /**
     * Builds an asset to pass straight to the service. The owner is a parameter so that a test can
     * supply a value too long to store.
     */
    private static Asset asset(String name, String owner) {
        Asset asset = new Asset();
        asset.setAssetName(name);
        asset.setAssetType("IP");
        asset.setAssetAddress("1.2.3.4");
        asset.setImportance("一般");
        asset.setAssetStatus("可用");
        asset.setOwner(owner);
        return asset;
    }

    @Test
    void failedCreateUpdateAndClaimKeepTheirFailureLog() throws Exception {
        // A 200-character owner makes each write below throw, while the tests expect its failure
        // log to remain.
        String tooLongOwner = "o".repeat(200);
        String name = unique("fail-");
        // The create throws and no asset row is left, yet exactly one CREATE log with success 0 is
        // kept.
        assertThrows(RuntimeException.class, () -> assetService.createManual(asset(name, tooLongOwner), "t"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM asset WHERE asset_name = ?", Integer.class, name));
        assertEquals(List.of(Map.of("action", "CREATE", "success", 0)),
                jdbc.queryForList("SELECT action, success FROM ops_asset_log WHERE asset_name = ?", name));

        String code = create(unique("a-"), "IP").path("assetCode").asText();
        // The update sends no name, only the owner that is too long. It throws and leaves one
        // failed UPDATE log for the existing code.
        assertThrows(RuntimeException.class, () -> assetService.updateByAssetCode(code, asset(null, tooLongOwner), "t"));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM ops_asset_log WHERE asset_code = ? AND action = 'UPDATE' AND success = 0",
                Integer.class, code));

        String claim = claimRow("http://114.114.114.114/" + unique(""));
        String claimedName = unique("claimed-");
        // The failed claim leaves the pool row unclaimed (0) and leaves one failed CLAIM log under
        // the intended name.
        assertThrows(RuntimeException.class, () -> assetService.claim(claim, asset(claimedName, tooLongOwner), "t"));
        assertEquals(0, jdbc.queryForObject("SELECT claimed FROM asset_claim_pool WHERE claim_code = ?", Integer.class, claim));
        assertEquals(List.of(Map.of("action", "CLAIM", "success", 0)),
                jdbc.queryForList("SELECT action, success FROM ops_asset_log WHERE asset_name = ?", claimedName));
    }

    @Test
    void concurrentClaimsOfOneCodeMakeOneAsset() throws Exception {
        String claim = claimRow("http://114.114.114.114/" + unique(""));
        String name = unique("race-");
        // The latch holds all six tasks until every one has been submitted, so the claims overlap
        // instead of running one after another.
        CountDownLatch start = new CountDownLatch(1);
        List<Callable<Object>> claims = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            claims.add(() -> {
                start.await();
                try {
                    return assetService.claim(claim, asset(name, null), "race");
                } catch (RuntimeException e) {
                    return e;
                }
            });
        }
        ExecutorService pool = Executors.newFixedThreadPool(6);
        List<Future<Object>> futures = claims.stream().map(pool::submit).toList();
        start.countDown();
        for (Future<Object> future : futures) {
            future.get();
        }
        pool.shutdown();
        // However many claims lost, exactly one asset bears the name.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM asset WHERE asset_name = ?", Integer.class, name));
    }
}
