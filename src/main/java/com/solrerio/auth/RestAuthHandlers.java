/*
 * Serves as both the authentication entry point and the access-denied handler, so one bean answers
 * both refusals. Each callback passes a fixed status, ErrorCode and message to write, which
 * serializes an ApiResponse.fail body with the injected ObjectMapper. These refusals therefore
 * share the controllers' JSON shape and field naming.
 */
package com.solrerio.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrerio.common.api.ApiResponse;
import com.solrerio.common.error.ErrorCode;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.stereotype.Component;

/**
 * Answers security refusals with the same ApiResponse JSON as the controllers: 401 when the
 * request carries no valid credentials, 403 when it is authenticated but not allowed.
 */
@Component
public class RestAuthHandlers implements AuthenticationEntryPoint, AccessDeniedHandler {

    private final ObjectMapper objectMapper;

    public RestAuthHandlers(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * The exception is never read, so a missing token, an unknown token and a wrong Basic password
     * all get the same body, with code "UNAUTHORIZED" taken from ErrorCode.name().
     */
    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException)
            throws IOException {
        write(response, HttpServletResponse.SC_UNAUTHORIZED, ErrorCode.UNAUTHORIZED, "未登录或登录已过期");
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException)
            throws IOException {
        write(response, HttpServletResponse.SC_FORBIDDEN, ErrorCode.FORBIDDEN, "无权访问");
    }

    private void write(HttpServletResponse response, int status, ErrorCode code, String message) throws IOException {
        response.setStatus(status);
        // Encoding and content type are set before getWriter because the writer's charset is fixed
        // when it is obtained; set later, the non-ASCII message would be written in the
        // container's default charset.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write(objectMapper.writeValueAsString(ApiResponse.fail(code.name(), message)));
    }
}
