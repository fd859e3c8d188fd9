/*
 * Expands a free-text port list into a caller's set of integers by splitting on separators and
 * expanding ranges; tokens that fail to parse or fall outside 1–65535 are dropped silently, and
 * the set removes duplicates.
 */
package com.solrerio.common.util;

import java.util.Set;

/**
 * 解析端口规格：
 * - 逗号、分号、空白分隔
 * - 支持区间 "8080-8085"
 */
public final class PortSpecUtil {
    private PortSpecUtil() {}

    public static void addPorts(Set<Integer> out, String raw) {
        if (out == null || raw == null) return;
        String s = raw.trim();
        // A line starting with # is treated as a comment and adds nothing.
        if (s.isEmpty() || s.startsWith("#")) return;
        for (String token : s.split("[,;\\s]+")) {
            if (token == null) continue;
            String t = token.trim();
            if (t.isEmpty()) continue;
            addToken(out, t);
        }
    }

    private static void addToken(Set<Integer> out, String token) {
        int dash = token.indexOf('-');
        // The dash must sit strictly inside the token, so "-5" and "80-" fall through to
        // single-port parsing and are rejected; "8085-8080" is swapped and adds 8080 to 8085.
        if (dash > 0 && dash < token.length() - 1) {
            String a = token.substring(0, dash).trim();
            String b = token.substring(dash + 1).trim();
            Integer start = parseIntPort(a);
            Integer end = parseIntPort(b);
            if (start == null || end == null) return;
            if (start > end) {
                int tmp = start;
                start = end;
                end = tmp;
            }
            for (int p = start; p <= end; p++) {
                out.add(p);
            }
            return;
        }
        Integer p = parseIntPort(token);
        if (p != null) out.add(p);
    }

    private static Integer parseIntPort(String raw) {
        if (raw == null) return null;
        String v = raw.trim();
        if (v.isEmpty()) return null;
        try {
            int p = Integer.parseInt(v);
            // Both range ends pass through this check, so "0-100" is dropped whole rather than
            // clipped.
            if (p < 1 || p > 65535) return null;
            return p;
        } catch (Exception ignored) {
            return null;
        }
    }
}
