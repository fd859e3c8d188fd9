/*
 * Tests sign-in and credentials through the API. `newUser` inserts a user with an encoded password
 * and an enabled flag, and `token` logs in and reads the token. `bearer` and `basic` then send
 * that token, or a name and password, to protected routes. The tests cover the login log,
 * validation messages, changing a password, refusing missing or unknown credentials, disabled
 * accounts, and which username a token carries.
 */
package com.solrerio.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.support.ApiTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class AuthTest extends ApiTestSupport {

    @Autowired
    private PasswordEncoder passwordEncoder;

    private String newUser(String password, int enabled) {
        String name = unique("u");
        // The password is stored through the application's own `PasswordEncoder`, so login checks
        // it the same way as any other stored hash.
        jdbc.update("INSERT INTO sys_user (username, password_hash, enabled) VALUES (?, ?, ?)",
                name, passwordEncoder.encode(password), enabled);
        return name;
    }

    private String token(String username, String password) throws Exception {
        return login(username, password, 200).path("data").path("token").asText();
    }

    private MockHttpServletRequestBuilder bearer(MockHttpServletRequestBuilder request, String token) {
        return request.header(HttpHeaders.AUTHORIZATION, "Bearer " + token);
    }

    private MockHttpServletRequestBuilder basic(String username, String password) {
        return get("/api/auth/me").with(SecurityMockMvcRequestPostProcessors.httpBasic(username, password));
    }

    @Test
    void loginAnswersATokenAndLogsEveryAttempt() throws Exception {
        String name = newUser("secret1", 1);
        String token = token(name, "secret1");
        assertEquals(name, send(bearer(get("/api/auth/me"), token), 200).path("data").path("username").asText());
        assertEquals("用户名或密码错误", login(name, "wrong", 401).path("message").asText());
        // Ordering by id lists the attempts in the order they were made: the successful login (1),
        // then the wrong password (0).
        assertEquals(List.of(1, 0), jdbc.queryForList(
                "SELECT success FROM login_log WHERE username = ? ORDER BY id", Integer.class, name));
    }

    @Test
    void loginRejectsABlankUsername() throws Exception {
        assertEquals("用户名不能为空", login(" ", "admin123", 400).path("message").asText());
    }

    @Test
    void meAnswersTheBasicUserAndRefusesNoCredentialsWithJson() throws Exception {
        assertEquals("admin", send(basic("admin", "admin123"), 200).path("data").path("username").asText());
        assertEquals("UNAUTHORIZED", send(get("/api/auth/me"), 401).path("code").asText());
    }

    @Test
    void changedPasswordReplacesTheOldOne() throws Exception {
        String name = newUser("oldpass", 1);
        send(bearer(postJson("/api/auth/change-password", Map.of("oldPassword", "oldpass", "newPassword", "newpass")),
                token(name, "oldpass")), 200);
        // After the change the old password is refused with 401. `token` on the next line asks for
        // 200, so it proves the new password works.
        login(name, "oldpass", 401);
        token(name, "newpass");
    }

    @Test
    void changePasswordChecksTheOldPasswordBeforeTheNewLength() throws Exception {
        String token = token(newUser("oldpass", 1), "oldpass");
        // Both inputs are bad here, and the error names the old password, which shows that check
        // runs first.
        JsonNode wrongOld = send(bearer(postJson("/api/auth/change-password",
                Map.of("oldPassword", "nope", "newPassword", "x")), token), 400);
        assertEquals("旧密码错误", wrongOld.path("message").asText());
        // With the right old password, a five-character new password is refused on length.
        JsonNode tooShort = send(bearer(postJson("/api/auth/change-password",
                Map.of("oldPassword", "oldpass", "newPassword", "12345")), token), 400);
        assertEquals("新密码长度至少 6 位", tooShort.path("message").asText());
    }

    @Test
    void nonPublicRoutesRefuseMissingOrUnknownCredentials() throws Exception {
        send(get("/api/assets"), 401);
        send(bearer(get("/api/assets"), "madeup"), 401);
        // A POST with no credentials and no body is refused with 401, before any body validation.
        send(post("/api/auth/change-password"), 401);
        send(basic("admin", "wrong"), 401);
        // The screen token route is open without credentials: even a made-up token gets 200.
        send(get("/api/screen/token/verify").param("token", "madeup"), 200);
    }

    @Test
    void onlyEnabledAccountsSignInByLoginOrBasic() throws Exception {
        String disabled = newUser("secret1", 0);
        // A disabled account gets the same message as a wrong password, and Basic auth refuses it
        // too.
        assertEquals("用户名或密码错误", login(disabled, "secret1", 401).path("message").asText());
        send(basic(disabled, "secret1"), 401);
        // An unknown user gets that same message as well.
        assertEquals("用户名或密码错误", login(unique("nobody"), "secret1", 401).path("message").asText());
    }

    @Test
    void tokenCarriesTheStoredUsernameNotTheTypedOne() throws Exception {
        String name = newUser("secret1", 1);
        // A login with the name in upper case succeeds, yet `/me` answers the name as it is
        // stored.
        String token = token(name.toUpperCase(), "secret1");
        assertEquals(name, send(bearer(get("/api/auth/me"), token), 200).path("data").path("username").asText());
    }
}
