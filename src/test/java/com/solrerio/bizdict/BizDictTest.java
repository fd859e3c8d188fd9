/*
 * Tests the business-dictionary API and its Redis cache. `dict` creates a dictionary with an
 * enabled flag, `item` adds an item with a sort order, and `names` collects the itemName values
 * from a list route. The first test walks a dictionary and its items through create, list, edit
 * and delete. The second shows that the enabled-items list is cached until an API write evicts it.
 */
package com.solrerio.bizdict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrerio.support.ApiTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

class BizDictTest extends ApiTestSupport {

    @Autowired
    StringRedisTemplate redis;

    private String dict(int enabled) throws Exception {
        String code = unique("d");
        ok(postJson("/api/system/biz-dicts", Map.of("dictCode", code, "dictName", "n", "enabled", enabled)));
        return code;
    }

    private void item(String code, String itemCode, int enabled, int sortOrder) throws Exception {
        ok(postJson("/api/system/biz-dicts/{c}/items/create",
                Map.of("itemCode", itemCode, "itemName", itemCode, "enabled", enabled, "sortOrder", sortOrder), code));
    }

    private List<String> names(String url, String code) throws Exception {
        return ok(get(url, code)).findValuesAsText("itemName");
    }

    @Test
    void dictionariesAndItemsAreCreatedListedEditedAndDeleted() throws Exception {
        String code = dict(1);
        assertTrue(ok(get("/api/system/biz-dicts")).findValuesAsText("dictCode").contains(code));
        call(postJson("/api/system/biz-dicts", Map.of("dictCode", code, "dictName", "n")), 409);
        // The items are added as b (sort 2), a (sort 1) and off (disabled, sort 0). The enabled
        // list gives [a, b] in sort order, and the full list puts off first: [off, a, b].
        item(code, "b", 1, 2);
        item(code, "a", 1, 1);
        item(code, "off", 0, 0);
        call(postJson("/api/system/biz-dicts/{c}/items/create", Map.of("itemCode", "a", "itemName", "a"), code), 409);
        assertEquals(List.of("a", "b"), names("/api/system/biz-dicts/{c}/items", code));
        assertEquals(List.of("off", "a", "b"), names("/api/system/biz-dicts/{c}/items-all", code));

        // Posting to `/items` without `/create` edits the existing item: it renames off to "on"
        // and enables it.
        ok(postJson("/api/system/biz-dicts/{c}/items", Map.of("itemCode", "off", "itemName", "on", "enabled", 1), code));
        ok(delete("/api/system/biz-dicts/{c}/items/{i}", code, "b"));
        // With b deleted, the edited item comes first, since its sort order of 0 is the lowest.
        assertEquals(List.of("on", "a"), names("/api/system/biz-dicts/{c}/items", code));

        ok(delete("/api/system/biz-dicts/{c}", code));
        call(get("/api/system/biz-dicts/{c}/items", code), 404);
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM biz_dict_item WHERE dict_code = ?", Integer.class, code));
    }

    @Test
    void itemListsAreCachedUntilAWriteAndADisabledDictionaryListsNone() throws Exception {
        String code = dict(1);
        item(code, "a", 1, 0);
        String key = "bizdict:items:enabled:" + code;
        assertEquals(List.of("a"), names("/api/system/biz-dicts/{c}/items", code));
        // The first read fills both the per-dictionary key and the shared meta key.
        assertTrue(redis.hasKey(key) && redis.hasKey("bizdict:meta:all"));
        // The direct JDBC change goes around the cache, so the next read still answers the cached
        // "a".
        jdbc.update("UPDATE biz_dict_item SET item_name = 'stale' WHERE dict_code = ?", code);
        assertEquals(List.of("a"), names("/api/system/biz-dicts/{c}/items", code));

        // A write through the API evicts the key, and the next read shows the database value,
        // "stale", followed by b.
        item(code, "b", 1, 1);
        assertFalse(redis.hasKey(key));
        assertEquals(List.of("stale", "b"), names("/api/system/biz-dicts/{c}/items", code));

        String off = dict(0);
        item(off, "a", 1, 0);
        // For a disabled dictionary the enabled route lists no items, while `items-all` still
        // lists its item.
        assertEquals(List.of(), names("/api/system/biz-dicts/{c}/items", off));
        assertEquals(List.of("a"), names("/api/system/biz-dicts/{c}/items-all", off));
    }
}
