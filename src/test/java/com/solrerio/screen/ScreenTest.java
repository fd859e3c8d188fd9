package com.solrerio.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.common.cache.CacheEvictService;
import com.solrerio.support.ApiTestSupport;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

class ScreenTest extends ApiTestSupport {

    @Autowired
    private StringRedisTemplate redis;

    @Autowired
    private CacheEvictService cacheEvictService;

    private String screenToken() throws Exception {
        cacheEvictService.clearDashboardCaches();
        return ok(get("/api/screen/token")).path("token").asText();
    }

    private JsonNode screen(String path, String token, int status) throws Exception {
        return send(get("/api/screen/" + path).param("token", token), status);
    }

    private long overviewAssets(String token) throws Exception {
        return screen("overview", token, 200).path("data").path("assetTotal").asLong();
    }

    private long geoCount(String token, String mode, String name) throws Exception {
        for (JsonNode item : screen("geo?mode=" + mode, token, 200).path("data").path("items")) {
            if (item.path("name").asText().equals(name)) {
                return item.path("value").asLong();
            }
        }
        return 0;
    }

    private String createAsset(String geoLocation) throws Exception {
        Map<String, String> body = new HashMap<>(Map.of("assetName", unique("screen-"), "assetType", "IP",
                "assetAddress", "http://1.2.3.4", "importance", "重要", "assetStatus", "可用"));
        body.put("geoLocation", geoLocation);
        return ok(postJson("/api/assets", body)).path("assetCode").asText();
    }

    @Test
    void issuedTokenVerifiesAndAMadeUpOneDoesNot() throws Exception {
        assertTrue(screen("token/verify", screenToken(), 200).path("data").path("valid").asBoolean());
        assertFalse(screen("token/verify", "madeup", 200).path("data").path("valid").asBoolean(true));
        send(get("/api/screen/token"), 401);
    }

    @Test
    void overviewIsCachedUntilAnAssetWriteClearsIt() throws Exception {
        String token = screenToken();
        long before = overviewAssets(token);
        String raw = unique("A-");
        jdbc.update("INSERT INTO asset (asset_code, asset_name) VALUES (?, 'screen-raw')", raw);
        assertEquals(before, overviewAssets(token));
        String code = createAsset(null);
        assertEquals(before + 2, overviewAssets(token));
        jdbc.update("DELETE FROM asset WHERE asset_code = ?", raw);
        ok(delete("/api/assets/{code}", code));
        assertEquals(before, overviewAssets(token));
        assertEquals("访问令牌无效", screen("overview", "madeup", 403).path("message").asText());
    }

    @Test
    void geoCountsAssetsAndUnhandledRisksByTheirAssetsProvince() throws Exception {
        String token = screenToken();
        long assets = geoCount(token, "asset", "青海");
        long risks = geoCount(token, "risk", "青海");
        long unknownRisks = geoCount(token, "risk", "未知");
        String code = createAsset("CN/青海/西宁");
        jdbc.update("INSERT INTO risk_item (risk_code, asset_code, status) VALUES (?, ?, 'UNHANDLED')", unique("R-"), code);
        assertEquals(assets + 1, geoCount(token, "asset", "青海"));
        assertEquals(risks + 1, geoCount(token, "risk", "青海"));
        ok(delete("/api/assets/{code}", code));
        assertEquals(risks, geoCount(token, "risk", "青海"));
        assertEquals(unknownRisks + 1, geoCount(token, "risk", "未知"));
        assertEquals("mode 仅支持 asset 或 risk", screen("geo?mode=city", token, 400).path("message").asText());
        assertEquals("访问令牌无效", screen("geo", "madeup", 403).path("message").asText());
    }

    @Test
    void eachCheckRenewsTheScreenTokensLifetime() throws Exception {
        String token = screenToken();
        redis.expire("screen:token:" + token, Duration.ofSeconds(5));
        overviewAssets(token);
        assertTrue(redis.getExpire("screen:token:" + token) > 5);
    }
}
