package com.solrerio.support;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The whole application against the real MariaDB and Redis (database and Redis index from the
 * surefire settings in pom.xml), driven through MockMvc as a signed-in admin.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ApiTestSupport {

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    protected JdbcTemplate jdbc;

    private static String adminToken;

    private static final List<Process> standIns = new ArrayList<>();

    /**
     * Starts a stand-in from stubs/ (java stubs/...java args), answers the address its first line
     * prints and drains the rest of its output. It is stopped after the test class.
     */
    protected static String startStandIn(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        cmd.addAll(List.of(args));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        standIns.add(process);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        Thread drain = new Thread(() -> out.lines().count());
        drain.setDaemon(true);
        drain.start();
        return line.replaceAll(".*(http://\\S+).*", "$1");
    }

    @AfterAll
    static void stopStandIns() {
        standIns.forEach(Process::destroy);
        standIns.clear();
    }

    /** A short value no other test uses, for codes, names and addresses. */
    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    protected String adminToken() throws Exception {
        if (adminToken == null) {
            adminToken = login("admin", "admin123", 200).path("data").path("token").asText();
        }
        return adminToken;
    }

    protected JsonNode login(String username, String password, int status) throws Exception {
        return send(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content(objectMapper.writeValueAsString(java.util.Map.of("username", username, "password", password))), status);
    }

    /** Performs the request as it is (no credentials added) and checks the HTTP status. */
    protected JsonNode send(MockHttpServletRequestBuilder request, int status) throws Exception {
        MvcResult result = mvc.perform(request).andReturn();
        String body = result.getResponse().getContentAsString(StandardCharsets.UTF_8);
        Assertions.assertEquals(status, result.getResponse().getStatus(), body);
        return body.isEmpty() ? objectMapper.nullNode() : objectMapper.readTree(body);
    }

    /** Performs the request as the admin and checks the HTTP status. */
    protected JsonNode call(MockHttpServletRequestBuilder request, int status) throws Exception {
        return send(request.header(HttpHeaders.AUTHORIZATION, "Bearer " + adminToken()), status);
    }

    /** A successful call: HTTP 200 and success true; answers the data node. */
    protected JsonNode ok(MockHttpServletRequestBuilder request) throws Exception {
        JsonNode body = call(request, 200);
        Assertions.assertTrue(body.path("success").asBoolean(), body.toString());
        return body.path("data");
    }

    protected MockHttpServletRequestBuilder postJson(String url, Object body, Object... vars) throws Exception {
        return post(url, vars).contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
    }

    protected MockHttpServletRequestBuilder putJson(String url, Object body, Object... vars) throws Exception {
        return put(url, vars).contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
    }
}
