/*
 * Checks that /openapi/assets answers only when the X-API-Key header names an enabled sys_api_key
 * row, with the asset and one enabled and one disabled key inserted directly over JDBC.
 */
package com.solrerio.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.support.ApiTestSupport;

import org.junit.jupiter.api.Test;

class OpenAssetTest extends ApiTestSupport {

    @Test
    void assetsAreListedOnlyWithAnEnabledKey() throws Exception {
        String name = unique("open-"), key = unique("key-"), off = unique("off-");
        jdbc.update("INSERT INTO asset (asset_code, asset_name, asset_type) VALUES (?, ?, 'IP')", unique("A-"), name);
        jdbc.update("INSERT INTO sys_api_key (api_key, enabled) VALUES (?, 1), (?, 0)", key, off);
        // send is used instead of ok, and the rows are read from its data field; the unique
        // assetName filter leaves exactly one row.
        JsonNode rows = send(get("/openapi/assets").param("assetName", name).header("X-API-Key", key), 200).path("data");
        assertEquals(name, rows.path(0).path("assetName").asText());
        assertEquals(1, rows.size());
        // Without the header the response is 401 with code UNAUTHORIZED, and the disabled key is
        // also refused with 401.
        assertEquals("UNAUTHORIZED", send(get("/openapi/assets"), 401).path("code").asText());
        send(get("/openapi/assets").header("X-API-Key", off), 401);
    }
}
