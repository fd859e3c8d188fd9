/*
 * Manages API keys through /api/system/api-keys and then reads the audit rows that these calls
 * write to ops_asset_log, found by the key id stored as asset_code. It checks that a full key is
 * shown by the list endpoint but never written to the log, where only its masked form appears.
 */
package com.solrerio.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.support.ApiTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ApiKeyTest extends ApiTestSupport {

    private JsonNode create(Map<String, Object> body) throws Exception {
        return ok(postJson("/api/system/api-keys", body));
    }

    /**
     * For a 48-character key the mask is the first 3 characters, "****" and the last 3, giving 10
     * characters.
     */
    private static String masked(String key) {
        return key.substring(0, 3) + "****" + key.substring(key.length() - 3);
    }

    @Test
    void keysAreManagedAndOnlyTheirMaskedFormIsLogged() throws Exception {
        JsonNode key = create(Map.of("note", unique("n-"), "enabled", 1));
        long id = key.path("id").asLong();
        String raw = key.path("apiKey").asText();
        assertEquals(48, raw.length());
        // The list endpoint returns the full key, unlike the log.
        assertTrue(ok(get("/api/system/api-keys")).findValuesAsText("apiKey").contains(raw));
        assertEquals(0, ok(postJson("/api/system/api-keys/{id}/enabled", Map.of("enabled", 0), id)).path("enabled").asInt());
        String rotated = ok(post("/api/system/api-keys/{id}/rotate", id)).path("apiKey").asText();
        assertNotEquals(raw, rotated);
        ok(delete("/api/system/api-keys/{id}", id));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM sys_api_key WHERE id = ?", Integer.class, id));

        // COALESCE keeps a NULL before or after JSON from turning the whole MySQL CONCAT into
        // NULL. Ordering by id gives the create, disable, rotate and delete entries in that order,
        // which makes 4 rows.
        List<String> logged = jdbc.queryForList("SELECT CONCAT(action, ' ', COALESCE(before_json, ''), COALESCE(after_json, ''))"
                + " FROM ops_asset_log WHERE asset_code = ? ORDER BY id", String.class, String.valueOf(id));
        assertEquals(4, logged.size());
        String all = String.join("\n", logged);
        assertFalse(all.contains(raw) || all.contains(rotated), all);
        assertTrue(logged.get(0).startsWith("APIKEY_CREATE") && logged.get(0).contains(masked(raw)), all);
        // The third entry, from the rotation, is checked only for the masked new key, not for its
        // action name.
        assertTrue(logged.get(1).startsWith("APIKEY_DISABLE") && logged.get(2).contains(masked(rotated)), all);
        assertTrue(logged.get(3).startsWith("APIKEY_DELETE"), all);

        // Two real keys plus -1, which matches no row, so the batch delete returns 2; an empty
        // list returns 0.
        List<Long> ids = List.of(create(Map.of()).path("id").asLong(), create(Map.of()).path("id").asLong(), -1L);
        assertEquals(0, ok(postJson("/api/system/api-keys/batch-delete", Map.of("ids", List.of()))).asInt());
        assertEquals(2, ok(postJson("/api/system/api-keys/batch-delete", Map.of("ids", ids))).asInt());
    }
}
