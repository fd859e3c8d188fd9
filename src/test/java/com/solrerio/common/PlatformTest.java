/*
 * Checks request handling shared across modules: list routes report the real total beside one page
 * of rows, a bad request parameter answers JSON, and the API docs need sign-in while they are not
 * enabled.
 */
package com.solrerio.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.support.ApiTestSupport;

import org.junit.jupiter.api.Test;

class PlatformTest extends ApiTestSupport {

    @Test
    void listRoutesPageWithTheRealTotal() throws Exception {
        String title = unique("page-");
        for (int i = 0; i < 3; i++) {
            jdbc.update("INSERT INTO risk_item (risk_code, title, status) VALUES (?, ?, 'UNHANDLED')", unique("R-"), title);
        }
        // Three risks share one title, so page 1 with size 1 must answer total 3 and exactly one
        // row.
        JsonNode page = ok(get("/api/risks").param("page", "1").param("size", "1").param("keyword", title));
        assertEquals(3, page.path("total").asLong());
        assertEquals(1, page.path("rows").size());
    }

    @Test
    void aConstraintOnARequestParameterAnswers400Json() throws Exception {
        // A blank token breaks the parameter's constraint and answers 400 with the code
        // BAD_REQUEST, not a default error page.
        JsonNode body = send(get("/api/screen/overview").param("token", " "), 400);
        assertEquals("BAD_REQUEST", body.path("code").asText());
    }

    @Test
    void documentationStaysBehindSignInUnlessEnabled() throws Exception {
        // Without the knife4j property the docs answer 401 with JSON. `ApiDocsTest` turns the
        // property on and shows them open.
        JsonNode body = send(get("/v3/api-docs"), 401);
        assertEquals("UNAUTHORIZED", body.path("code").asText());
    }
}
