/*
 * Tests the scan configuration upsert and its audit log. `upsert` posts a key, value and enabled
 * flag, and any of them may be null. `logs` reads each SCAN_CONFIG_UPSERT log's before and after
 * JSON for one key, in order. Each test deletes its config row at the end.
 */
package com.solrerio.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.support.ApiTestSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScanConfigTest extends ApiTestSupport {

    private JsonNode upsert(String key, String value, Integer enabled) throws Exception {
        // A `HashMap` is used because `Map.of` refuses null values, and the tests have to send a
        // null value or enabled flag.
        Map<String, Object> body = new HashMap<>();
        body.put("key", key);
        body.put("value", value);
        body.put("enabled", enabled);
        return ok(postJson("/api/scan/config", body));
    }

    private List<Map<String, Object>> logs(String key) {
        // These log rows store the config key in the `asset_code` column.
        return jdbc.queryForList("SELECT before_json, after_json FROM ops_asset_log WHERE action = 'SCAN_CONFIG_UPSERT' AND asset_code = ? ORDER BY id", key);
    }

    @Test
    void configIsListedAndUpsertedByKey() throws Exception {
        String key = unique("scan.limit.");
        assertEquals(0, upsert(key, "10", 0).path("enabled").asInt());
        // Leaving enabled null keeps the stored 0 and still replaces the value with "20".
        JsonNode again = upsert(key, "20", null);
        assertEquals("20", again.path("configValue").asText());
        assertEquals(0, again.path("enabled").asInt());

        JsonNode row = null;
        for (JsonNode cfg : ok(get("/api/scan/config"))) {
            if (key.equals(cfg.path("configKey").asText())) row = cfg;
        }
        assertEquals("20", row.path("configValue").asText());
        // The second log entry's after JSON holds the new value.
        assertTrue(logs(key).get(1).get("after_json").toString().contains("\"20\""));
        // A body with no key is refused with 400.
        assertEquals("BAD_REQUEST", call(postJson("/api/scan/config", Map.of("value", "1")), 400).path("code").asText());
        jdbc.update("DELETE FROM scan_config WHERE config_key = ?", key);
    }

    @Test
    void secretLikeKeysAreMaskedInTheLogButNotInTheAnswer() throws Exception {
        // The key ends in `.accessKey`, a name the log treats as secret.
        String key = unique("crt.") + ".accessKey";
        String secret = unique("s3cr3t");
        // The answer returns the value in plain form, while the log entries below show only "***".
        assertEquals(secret, upsert(key, secret, null).path("configValue").asText());
        upsert(key, null, null);

        List<Map<String, Object>> logs = logs(key);
        assertTrue(logs.get(0).get("after_json").toString().contains("\"configValue\":\"***\""));
        assertTrue(logs.get(1).get("before_json").toString().contains("\"configValue\":\"***\""));
        // The second upsert sends a null value: its before JSON is masked and its after JSON
        // records null.
        assertTrue(logs.get(1).get("after_json").toString().contains("\"configValue\":null"));
        // The secret appears in neither log entry.
        assertFalse(logs.toString().contains(secret));
        jdbc.update("DELETE FROM scan_config WHERE config_key = ?", key);
    }
}
