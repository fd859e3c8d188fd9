/*
 * Boots its own Spring context with knife4j enabled and calls the API docs with no credentials.
 * The OpenAPI JSON must list the `/api/assets` path, and the `/doc.html` page must answer 200.
 */
package com.solrerio.config;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.web.servlet.MockMvc;

/**
 * A context of its own, closed after the class so that its task consumer leaves the shared queue alone.
 */
@SpringBootTest(properties = "knife4j.enable=true")
@AutoConfigureMockMvc
@DirtiesContext
class ApiDocsTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void documentationIsPublicWhenEnabled() throws Exception {
        // No credentials are attached, so status 200 on both routes shows they are public while
        // the property is on.
        mvc.perform(get("/v3/api-docs")).andExpect(status().isOk()).andExpect(jsonPath("$.paths['/api/assets']").exists());
        mvc.perform(get("/doc.html")).andExpect(status().isOk());
    }
}
