/*
 * Tests the whole-dictionary API under /api/dicts: listing codes, saving multi-line content to
 * scan dictionaries, reading it back as lines, and switching a dictionary off and on. The lines
 * helper turns the JSON array from /lines into a list of strings, so each test can compare plain
 * lists.
 */
package com.solrerio.dict;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.support.ApiTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DictTest extends ApiTestSupport {

    private List<String> lines(String code) throws Exception {
        return objectMapper.convertValue(ok(get("/api/dicts/{code}/lines", code)), List.class);
    }

    @Test
    void listShowsEveryScanDictionary() throws Exception {
        assertThat(ok(get("/api/dicts")).findValuesAsText("dictCode")).contains(
                "admin_path", "sensitive_path", "high_risk_ports", "cdn_fingerprint", "subdomain", "common_ports");
    }

    @Test
    void savedContentReadsBackAsItsLines() throws Exception {
        // The blank line between api and mail is dropped from the lines, while the common_ports
        // lines are returned as written, with no splitting at commas or ranges.
        ok(postJson("/api/dicts/subdomain/content", Map.of("content", "www\napi\n\nmail")));
        assertEquals(List.of("www", "api", "mail"), lines("subdomain"));
        ok(postJson("/api/dicts/common_ports/content", Map.of("content", "22,80\n8080-8090")));
        assertEquals(List.of("22,80", "8080-8090"), lines("common_ports"));
    }

    @Test
    void cdnFingerprintItemShowsInTheScanLines() throws Exception {
        String value = unique("cdn") + ".example.net";
        // An item created through the per-item API appears in the same /lines view that scan
        // dictionaries use.
        ok(postJson("/api/dict-items/cdn_fingerprint", Map.of("value", value)));
        assertThat(lines("cdn_fingerprint")).contains(value);
    }

    @Test
    void disablingEmptiesTheLinesAndEnablingBringsThemBack() throws Exception {
        String line = unique("sub");
        ok(postJson("/api/dicts/subdomain/content", Map.of("content", line)));
        // The finally block switches subdomain back on even if an assertion fails, so other tests
        // that read it are not left with an empty list.
        try {
            assertEquals(0, ok(postJson("/api/dicts/subdomain/enabled", Map.of("enabled", 0))).path("enabled").asInt());
            assertEquals(List.of(), lines("subdomain"));
        } finally {
            ok(postJson("/api/dicts/subdomain/enabled", Map.of("enabled", 1)));
        }
        // Disabling only hides the lines, because the content saved before it is returned
        // unchanged after re-enabling.
        assertEquals(List.of(line), lines("subdomain"));
    }

    @Test
    void unknownCodesItemDictionariesAndMissingContentAreRefused() throws Exception {
        assertEquals("NOT_FOUND", call(get("/api/dicts/nope/lines"), 404).path("code").asText());
        call(postJson("/api/dicts/nope/enabled", Map.of("enabled", 1)), 404);
        call(postJson("/api/dicts/nope/content", Map.of("content", "x")), 404);
        // cdn_fingerprint is edited item by item, so saving whole content to it gets 400; a body
        // without a content key also gets 400.
        JsonNode body = call(postJson("/api/dicts/cdn_fingerprint/content", Map.of("content", "x")), 400);
        assertEquals("该字典请逐条编辑", body.path("message").asText());
        call(postJson("/api/dicts/subdomain/content", Map.of()), 400);
    }
}
