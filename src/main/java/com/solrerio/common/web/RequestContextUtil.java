/*
 * Reads method, path, User-Agent and client IP from the servlet request bound to the current
 * thread; every accessor goes through request(). Client IP checks proxy headers in turn before the
 * socket address, treating blank or unknown values as missing.
 */
package com.solrerio.common.web;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 从 {@link RequestContextHolder} 读取当前请求上下文（无请求时返回 null）。
 */
public final class RequestContextUtil {

    private RequestContextUtil() {}

    public static String requestMethod() {
        HttpServletRequest req = request();
        return req == null ? null : req.getMethod();
    }

    public static String requestPath() {
        HttpServletRequest req = request();
        return req == null ? null : req.getRequestURI();
    }

    /**
     * User-Agent；若无请求上下文或未设置则为 null。
     */
    public static String userAgent() {
        HttpServletRequest req = request();
        return req == null ? null : req.getHeader("User-Agent");
    }

    /**
     * 解析客户端 IP：优先 {@code X-Real-IP}、其次 {@code X-Forwarded-For} 首段，否则 {@link HttpServletRequest#getRemoteAddr()}。
     * 无请求上下文时返回 null。
     */
    public static String clientIp() {
        HttpServletRequest req = request();
        if (req == null) {
            return null;
        }
        String realIp = headerValue(req, "X-Real-IP");
        if (realIp != null) {
            return realIp;
        }
        String xff = headerValue(req, "X-Forwarded-For");
        if (xff != null) {
            int idx = xff.indexOf(',');
            // Only the first comma-separated entry is kept and trimmed: "a, b, c" yields "a".
            return (idx >= 0 ? xff.substring(0, idx) : xff).trim();
        }
        return req.getRemoteAddr();
    }

    /**
     * Returns null for a missing header, an all-whitespace value, or the literal unknown in any
     * letter case, so callers fall through to the next source.
     */
    private static String headerValue(HttpServletRequest req, String name) {
        String value = req.getHeader(name);
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (v.isEmpty()) {
            return null;
        }
        if ("unknown".equalsIgnoreCase(v)) {
            return null;
        }
        return v;
    }

    private static HttpServletRequest request() {
        // The pattern match is false both when no context is bound and when the attributes are not
        // servlet-based, so either case returns null.
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attrs) {
            return attrs.getRequest();
        }
        return null;
    }
}
