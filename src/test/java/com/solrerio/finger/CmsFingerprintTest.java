/*
 * Exercises CMS fingerprint rules both through /api/fingerprints and by calling
 * CmsFingerprintService.match on the same Spring context. Rules are created over REST with keyword
 * lists sent as JSON arrays, then matched directly, so each test shows that writes, switches and
 * deletes take effect in match without any reload. A final test runs match from two threads at
 * once to check that evidence from concurrent calls is kept apart.
 */
package com.solrerio.finger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.finger.service.CmsFingerprintService;
import com.solrerio.support.ApiTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CmsFingerprintTest extends ApiTestSupport {

    @Autowired
    CmsFingerprintService service;

    private long create(Map<String, Object> body) throws Exception {
        return ok(postJson("/api/fingerprints", body)).path("id").asLong();
    }

    /**
     * Filters by the unique CMS name with enabled "0", so only this test's disabled rules come
     * back.
     */
    private JsonNode findDisabled(String name) throws Exception {
        return ok(get("/api/fingerprints").param("keyword", name).param("enabled", "0")).path("rows");
    }

    @Test
    void fingerprintsAreListedCreatedUpdatedSwitchedAndDeleted() throws Exception {
        String name = unique("cms-");
        long id = create(Map.of("cmsName", name, "keywordTitle", List.of("t"), "enabled", 0));
        assertEquals(id, findDisabled(name).path(0).path("id").asLong());

        // The update omits enabled and keywordTitle, so the rule comes back enabled again and its
        // keyword_title column becomes NULL, and keywordBody is returned as JSON text.
        JsonNode updated = ok(putJson("/api/fingerprints/{id}", Map.of("cmsName", name, "keywordBody", List.of("b")), id));
        assertEquals(1, updated.path("enabled").asInt());
        assertEquals("[\"b\"]", updated.path("keywordBody").asText());
        assertNull(jdbc.queryForObject("SELECT keyword_title FROM cms_fingerprint WHERE id = ?", String.class, id));

        ok(postJson("/api/fingerprints/{id}/enabled", Map.of("enabled", 0), id));
        assertEquals(1, findDisabled(name).size());

        ok(delete("/api/fingerprints/{id}", id));
        assertEquals(0, findDisabled(name).size());

        long other = create(Map.of("cmsName", name));
        assertEquals(1, ok(postJson("/api/fingerprints/batch-delete", Map.of("ids", List.of(other, id)))).asInt());
        assertEquals(0, ok(postJson("/api/fingerprints/batch-delete", Map.of("ids", List.of()))).asInt());
        assertEquals("NOT_FOUND", call(putJson("/api/fingerprints/{id}", Map.of("cmsName", name), id), 404).path("code").asText());
    }

    @Test
    void matchTakesTheFirstEnabledRuleCollectsEveryHitAndSeesWritesAtOnce() throws Exception {
        String a = unique("a"), b = unique("b"), fav = unique("f");
        // The body keywords include an upper-cased, padded copy of b and an empty string, and the
        // expected evidence shows the keyword trimmed but with its case kept, with the empty one
        // ignored.
        long first = create(Map.of("cmsName", a, "keywordHeader", List.of("server: " + a),
                "keywordBody", List.of(" " + b.toUpperCase() + " ", "")));
        long second = create(Map.of("cmsName", b, "keywordBody", List.of(b), "faviconHash", List.of(fav)));

        // The arguments are headers, an unused null, body and favicon hash. Both rules match here
        // and the first one created wins, with its header and body hits joined into one evidence
        // string.
        CmsFingerprintService.MatchResult hit = service.match(Map.of("Server", a), null, "x " + b + " y", null);
        assertEquals(a, hit.cmsName());
        assertEquals("header 命中：server: " + a + "；body 命中：" + b.toUpperCase(), hit.evidence());

        // Once first is disabled over REST, the same call falls through to the second rule
        // straight away.
        ok(postJson("/api/fingerprints/{id}/enabled", Map.of("enabled", 0), first));
        assertEquals(b, service.match(Map.of("Server", a), null, b, null).cmsName());
        // A padded favicon hash still matches, but the upper-cased hash does not, so hash
        // comparison is case-sensitive unlike body keywords.
        assertEquals("faviconhash 命中：" + fav, service.match(null, null, null, " " + fav + " ").evidence());
        assertNull(service.match(null, null, null, fav.toUpperCase()));

        ok(postJson("/api/fingerprints/batch-delete", Map.of("ids", List.of(first, second))));
        assertNull(service.match(null, null, b, fav));
    }

    @Test
    void concurrentMatchesOfOneRuleEachGetTheirOwnEvidence() throws Exception {
        String name = unique("c"), x = unique("x"), y = unique("y");
        long id = create(Map.of("cmsName", name, "keywordBody", List.of(x, y)));
        // Each of two threads calls match 20,000 times with a different body keyword on the same
        // rule and counts results whose evidence does not name its own keyword; the total must be
        // 0.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<Long>> wrong = new ArrayList<>();
        for (String kw : List.of(x, y)) {
            wrong.add(pool.submit(() -> IntStream.range(0, 20_000)
                    .filter(i -> !("body 命中：" + kw).equals(service.match(null, null, kw, null).evidence())).count()));
        }
        assertEquals(0L, wrong.get(0).get() + wrong.get(1).get());
        pool.shutdown();
        ok(delete("/api/fingerprints/{id}", id));
    }
}
