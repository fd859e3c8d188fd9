/*
 * Drives the per-item dictionary API under /api/dict-items/{code} through MockMvc. It covers the
 * life of an item (create, switch, update, filtered list, delete, batch delete) and how each
 * dictionary code normalises or refuses a value. It also checks that scan dictionaries and unknown
 * codes are turned away. The two helpers build the list and create requests that the tests repeat.
 */
package com.solrerio.dict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.support.ApiTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DictItemTest extends ApiTestSupport {

    /**
     * Both filters are sent as strings, with enabled as "0" or "1", and only the rows array of the
     * returned page is kept.
     */
    private JsonNode rows(String code, String keyword, String enabled) throws Exception {
        return ok(get("/api/dict-items/{code}", code).param("keyword", keyword).param("enabled", enabled)).path("rows");
    }

    /**
     * Posts a create whose body holds nothing but value, passes the expected HTTP status to call,
     * and returns the error message text.
     */
    private String refused(String code, Object value, int status) throws Exception {
        return call(postJson("/api/dict-items/{code}", Map.of("value", value), code), status).path("message").asText();
    }

    @Test
    void itemsAreListedCreatedUpdatedSwitchedAndDeleted() throws Exception {
        String path = unique("adm");
        JsonNode created = ok(postJson("/api/dict-items/admin_path", Map.of("value", " " + path + " ", "ruleText", "r")));
        long id = created.path("id").asLong();
        assertEquals("/" + path, created.path("value").asText());
        assertEquals(1, created.path("enabled").asInt());

        ok(postJson("/api/dict-items/admin_path/{id}/enabled", Map.of("enabled", 0), id));
        // The update body leaves out enabled, yet the result stays 0, so an update keeps the
        // switch state; a blank ruleText comes back as JSON null.
        JsonNode updated = ok(putJson("/api/dict-items/admin_path/{id}", Map.of("value", "/" + path + "/x", "ruleText", "  "), id));
        assertEquals(0, updated.path("enabled").asInt());
        assertTrue(updated.path("ruleText").isNull());
        assertEquals(id, rows("admin_path", path + "/x", "0").path(0).path("id").asLong());

        ok(delete("/api/dict-items/admin_path/{id}", id));
        assertEquals(0, rows("admin_path", path, "0").size());

        long other = ok(postJson("/api/dict-items/sensitive_path", Map.of("value", path, "enabled", 0))).path("id").asLong();
        assertEquals(1, ok(postJson("/api/dict-items/sensitive_path/batch-delete", Map.of("ids", List.of(other, id)))).asInt());
        assertEquals("item not found", call(putJson("/api/dict-items/admin_path/{id}", Map.of("value", "/a"), id), 404).path("message").asText());
    }

    @Test
    void portSpecsAreCheckedThenStoredCommaSeparated() throws Exception {
        // Semicolons, runs of spaces and commas all become single commas, and the reversed range
        // 62010-62005 is kept as written.
        JsonNode created = ok(postJson("/api/dict-items/high_risk_ports", Map.of("value", " 62001;62002  62003,62010-62005 ", "enabled", 0)));
        assertEquals("62001,62002,62003,62010-62005", created.path("value").asText());
        ok(delete("/api/dict-items/high_risk_ports/{id}", created.path("id").asLong()));

        assertEquals("端口格式不合法", refused("high_risk_ports", "22,ssh", 400));
        assertEquals("端口不合法", refused("high_risk_ports", "0,70000", 400));
        // 33 repetitions of "1," make a 66-character expression, which is refused for its length.
        assertEquals("端口表达式过长", refused("high_risk_ports", "1,".repeat(33), 400));
        assertEquals("value 不能为空", refused("high_risk_ports", " ", 400));
    }

    @Test
    void cdnFingerprintsAreLowerCasedWithoutOuterDots() throws Exception {
        String host = unique("cdn") + ".example.net";
        // Dots at both ends are stripped and the host is lower-cased, so the stored value equals
        // the original unique host.
        JsonNode created = ok(postJson("/api/dict-items/cdn_fingerprint", Map.of("value", "." + host.toUpperCase() + ".", "enabled", 0)));
        long id = created.path("id").asLong();
        assertEquals(host, created.path("value").asText());
        assertEquals(id, rows("cdn_fingerprint", host, "0").path(0).path("id").asLong());
        ok(delete("/api/dict-items/cdn_fingerprint/{id}", id));

        // An underscore in a label and a lone dot are both refused with the same message.
        assertEquals("指纹格式不合法", refused("cdn_fingerprint", "cdn_bad.example.net", 400));
        assertEquals("指纹格式不合法", refused("cdn_fingerprint", ".", 400));
    }

    @Test
    void scanDictionariesAreRefusedAndUnknownCodesAreNotFound() throws Exception {
        // subdomain and common_ports are edited whole through /api/dicts, so both listing and
        // creating items under them get 400.
        for (String code : List.of("subdomain", "common_ports")) {
            JsonNode body = call(get("/api/dict-items/{code}", code), 400);
            assertEquals("扫描字典请使用批量编辑", body.path("message").asText());
            assertEquals("扫描字典请使用批量编辑", refused(code, "www", 400));
        }
        assertEquals("字典不存在", refused("nope", "x", 404));
        // An unknown code is refused on create with 404, but a batch delete under it with an empty
        // id list still succeeds and returns 0.
        assertEquals(0, ok(postJson("/api/dict-items/nope/batch-delete", Map.of("ids", List.of()))).asInt());
    }
}
