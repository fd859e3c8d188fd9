/*
 * Seeds rows straight into three log tables over JDBC, then checks the /api/logs/{type} list,
 * filtered by keyword and by log code, along with single-row delete and whole-table clear. TABLES
 * maps each type used in the URL to its table, and the helpers insert, count and query rows
 * through that map.
 */
package com.solrerio.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.support.ApiTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LogTest extends ApiTestSupport {

    /**
     * Index 0 is the table name, and indexes 1 and 2 are two text columns that the keyword search
     * is expected to cover.
     */
    private static final Map<String, String[]> TABLES = Map.of(
            "login", new String[] {"login_log", "username", "ip"},
            "asset", new String[] {"ops_asset_log", "operator", "request_path"},
            "alarm", new String[] {"alarm_log", "content", "response_text"});

    /**
     * Inserts a row with a fresh log_code, putting value in column t[column], and returns that
     * code so the row can be found later.
     */
    private String row(String type, int column, String value) {
        String[] t = TABLES.get(type);
        String code = unique("LOG-");
        jdbc.update("INSERT INTO " + t[0] + " (log_code, " + t[column] + ") VALUES (?, ?)", code, value);
        return code;
    }

    private long total(String type, String keyword, String logCode) throws Exception {
        JsonNode page = ok(get("/api/logs/{t}", type).param("keyword", keyword).param("logCode", logCode));
        return page.path("total").asLong();
    }

    private int count(String type, String code) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM " + TABLES.get(type)[0] + " WHERE log_code = ?", Integer.class, code);
    }

    @Test
    void eachLogListsByKeywordAndCodeAndDeletesOneRow() throws Exception {
        for (String type : TABLES.keySet()) {
            String keyword = unique("kw");
            String first = row(type, 1, "x" + keyword + "x");
            row(type, 2, keyword);
            row(type, 1, "other");
            // The padded keyword finds the row holding it inside column 1 and the row holding it
            // in column 2, but not the "other" row, for a total of 2; the padded code then narrows
            // this to 1.
            assertEquals(2, total(type, " " + keyword + " ", ""), type);
            assertEquals(1, total(type, keyword, " " + first + " "), type);

            // The type is sent upper-cased, and the delete is still expected to reach the right
            // table.
            ok(delete("/api/logs/{t}/{c}", type.toUpperCase(), first));
            assertEquals(0, count(type, first), type);
            assertEquals(1, total(type, keyword, ""), type);
        }
    }

    @Test
    void clearEmptiesOnlyTheNamedTable() throws Exception {
        String login = row("login", 1, "u");
        String asset = row("asset", 1, "u");
        String alarm = row("alarm", 1, "u");
        // Clearing an unknown type succeeds without touching any table, and LOGIN clears only
        // login_log; the product of the two counts is 1 only if both the asset and alarm rows
        // survive.
        ok(delete("/api/logs/{t}", "unknown"));
        ok(delete("/api/logs/{t}", "LOGIN"));
        assertEquals(0, count("login", login));
        assertEquals(1, count("asset", asset) * count("alarm", alarm));
        ok(delete("/api/logs/{t}", "asset"));
        ok(delete("/api/logs/{t}", "alarm"));
        assertEquals(0, count("asset", asset) + count("alarm", alarm));
    }
}
