/*
 * Serves business dictionaries, which are metadata rows keyed by dict code plus their item rows,
 * from JSON lists cached in Redis. Each read tries readList, falls back to a MyBatis-Plus query on
 * a miss, and stores the result with writeCache for ten minutes. findMeta checks the cached
 * metadata list before querying the table. Every method that writes rows ends with clearCache for
 * the dict code. Redis errors are swallowed, so losing Redis only sends reads to the database.
 */
package com.solrerio.bizdict.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.solrerio.bizdict.entity.BizDictItem;
import com.solrerio.bizdict.entity.BizDictMeta;
import com.solrerio.bizdict.mapper.BizDictItemMapper;
import com.solrerio.bizdict.mapper.BizDictMetaMapper;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BizDictService {
    /**
     * Cached lists expire on their own after ten minutes, so a stale entry that clearCache failed
     * to remove lives at most this long.
     */
    private static final Duration CACHE_TTL = Duration.ofMinutes(10);
    private static final String KEY_META_ALL = "bizdict:meta:all";
    /**
     * Item keys append the dict code, so listItems("GENDER") reads and writes
     * "bizdict:items:enabled:GENDER".
     */
    private static final String KEY_ITEMS_ENABLED_PREFIX = "bizdict:items:enabled:";
    private static final String KEY_ITEMS_ALL_PREFIX = "bizdict:items:all:";

    private final BizDictMetaMapper metaMapper;
    private final BizDictItemMapper itemMapper;
    private final StringRedisTemplate redisTemplate;
    private final ObjectMapper objectMapper;

    public BizDictService(BizDictMetaMapper metaMapper, BizDictItemMapper itemMapper, StringRedisTemplate redisTemplate, ObjectMapper objectMapper) {
        this.metaMapper = metaMapper;
        this.itemMapper = itemMapper;
        this.redisTemplate = redisTemplate;
        this.objectMapper = objectMapper;
    }

    public List<BizDictMeta> listMetas() {
        // readList returns null only on a miss or an error, so an empty list cached as "[]" still
        // counts as a hit and skips the query.
        List<BizDictMeta> cached = readList(KEY_META_ALL, new TypeReference<>() {});
        if (cached != null) {
            return cached;
        }
        // Rows are sorted by dict code, so cached and freshly loaded lists come back in the same
        // order.
        List<BizDictMeta> metas = metaMapper.selectList(new LambdaQueryWrapper<BizDictMeta>().orderByAsc(BizDictMeta::getDictCode));
        writeCache(KEY_META_ALL, metas);
        return metas;
    }

    /**
     * Unknown or blank codes throw NOT_FOUND through findMeta. A disabled dictionary yields an
     * empty list without touching the item cache or table.
     */
    public List<BizDictItem> listItems(String dictCode) {
        BizDictMeta meta = findMeta(dictCode);
        // Only the value 1 counts as enabled, so null, 0 or any other number hides every item.
        if (meta.getEnabled() == null || meta.getEnabled() != 1) {
            return List.of();
        }
        String key = KEY_ITEMS_ENABLED_PREFIX + dictCode;
        List<BizDictItem> cached = readList(key, new TypeReference<>() {});
        if (cached != null) {
            return cached;
        }
        // Sorting by sortOrder and then id gives items with equal sortOrder a fixed order.
        List<BizDictItem> items = itemMapper.selectList(new LambdaQueryWrapper<BizDictItem>()
                .eq(BizDictItem::getDictCode, dictCode)
                .eq(BizDictItem::getEnabled, 1)
                .orderByAsc(BizDictItem::getSortOrder)
                .orderByAsc(BizDictItem::getId));
        writeCache(key, items);
        return items;
    }

    /**
     * Includes disabled items and ignores the dictionary's own enabled flag. findMeta is called
     * only so that an unknown code throws NOT_FOUND.
     */
    public List<BizDictItem> listAllItems(String dictCode) {
        findMeta(dictCode);
        String key = KEY_ITEMS_ALL_PREFIX + dictCode;
        List<BizDictItem> cached = readList(key, new TypeReference<>() {});
        if (cached != null) {
            return cached;
        }
        List<BizDictItem> items = itemMapper.selectList(new LambdaQueryWrapper<BizDictItem>()
                .eq(BizDictItem::getDictCode, dictCode)
                .orderByAsc(BizDictItem::getSortOrder)
                .orderByAsc(BizDictItem::getId));
        writeCache(key, items);
        return items;
    }

    /**
     * Reads straight from the table, with no cache and no metadata check. Returns null for blank
     * arguments or when no row matches.
     */
    public BizDictItem getItem(String dictCode, String itemCode) {
        if (dictCode == null || dictCode.isBlank() || itemCode == null || itemCode.isBlank()) {
            return null;
        }
        return itemMapper.selectOne(new LambdaQueryWrapper<BizDictItem>()
                .eq(BizDictItem::getDictCode, dictCode)
                .eq(BizDictItem::getItemCode, itemCode));
    }

    /**
     * A duplicate dict code raises CONFLICT before anything is inserted. A null enabled becomes 1.
     */
    @Transactional
    public BizDictMeta createMeta(String dictCode, String dictName, Integer enabled, String remark, String operator) {
        BizDictMeta existed = metaMapper.selectOne(new LambdaQueryWrapper<BizDictMeta>().eq(BizDictMeta::getDictCode, dictCode));
        if (existed != null) {
            throw new BizException(ErrorCode.CONFLICT, "业务字典已存在");
        }
        BizDictMeta meta = new BizDictMeta();
        meta.setDictCode(dictCode);
        meta.setDictName(dictName);
        meta.setEnabled(enabled == null ? 1 : enabled);
        meta.setRemark(remark);
        // One timestamp is used for both fields, so a new row has createdAt equal to updatedAt.
        LocalDateTime now = LocalDateTime.now();
        meta.setCreatedAt(now);
        meta.setUpdatedAt(now);
        meta.setUpdatedBy(operator);
        metaMapper.insert(meta);
        // Clears the cached metadata list so the next listMetas or findMeta sees the new
        // dictionary.
        clearCache(dictCode);
        return meta;
    }

    /**
     * A blank code returns quietly. The metadata row and all of its items are removed in one
     * transaction, then the cached lists are dropped.
     */
    @Transactional
    public void deleteMeta(String dictCode) {
        if (dictCode == null || dictCode.isBlank()) {
            return;
        }
        metaMapper.delete(new LambdaQueryWrapper<BizDictMeta>().eq(BizDictMeta::getDictCode, dictCode));
        itemMapper.delete(new LambdaQueryWrapper<BizDictItem>().eq(BizDictItem::getDictCode, dictCode));
        clearCache(dictCode);
    }

    @Transactional
    public BizDictItem createItem(String dictCode, String itemCode, String itemName, Integer enabled, Integer sortOrder, String operator) {
        // Checks the table, not the cached list, so a dictionary created moments ago is found.
        BizDictMeta meta = metaMapper.selectOne(new LambdaQueryWrapper<BizDictMeta>().eq(BizDictMeta::getDictCode, dictCode));
        if (meta == null) {
            throw new BizException(ErrorCode.NOT_FOUND, "业务字典不存在");
        }
        BizDictItem existed = itemMapper.selectOne(new LambdaQueryWrapper<BizDictItem>()
                .eq(BizDictItem::getDictCode, dictCode)
                .eq(BizDictItem::getItemCode, itemCode));
        if (existed != null) {
            throw new BizException(ErrorCode.CONFLICT, "字典项已存在");
        }
        BizDictItem item = new BizDictItem();
        item.setDictCode(dictCode);
        item.setItemCode(itemCode);
        item.setItemName(itemName);
        // Defaults for a new item: a null enabled becomes 1 and a null sortOrder becomes 0.
        item.setEnabled(enabled == null ? 1 : enabled);
        item.setSortOrder(sortOrder == null ? 0 : sortOrder);
        LocalDateTime now = LocalDateTime.now();
        item.setCreatedAt(now);
        item.setUpdatedAt(now);
        item.setUpdatedBy(operator);
        itemMapper.insert(item);
        clearCache(dictCode);
        return item;
    }

    @Transactional
    public void deleteItem(String dictCode, String itemCode) {
        if (dictCode == null || dictCode.isBlank() || itemCode == null || itemCode.isBlank()) {
            return;
        }
        itemMapper.delete(new LambdaQueryWrapper<BizDictItem>()
                .eq(BizDictItem::getDictCode, dictCode)
                .eq(BizDictItem::getItemCode, itemCode));
        clearCache(dictCode);
    }

    /**
     * Only a non-null itemName or enabled overwrites the loaded row. sortOrder is never changed
     * here. updateById writes back by the row's primary key.
     */
    public BizDictItem updateItem(String dictCode, String itemCode, String itemName, Integer enabled, String operator) {
        BizDictItem item = itemMapper.selectOne(new LambdaQueryWrapper<BizDictItem>()
                .eq(BizDictItem::getDictCode, dictCode)
                .eq(BizDictItem::getItemCode, itemCode));
        if (item == null) {
            throw new BizException(ErrorCode.NOT_FOUND, "字典项不存在");
        }
        if (itemName != null) {
            item.setItemName(itemName);
        }
        if (enabled != null) {
            item.setEnabled(enabled);
        }
        item.setUpdatedBy(operator);
        item.setUpdatedAt(LocalDateTime.now());
        itemMapper.updateById(item);
        clearCache(dictCode);
        return item;
    }

    /**
     * Scans the cached list first, so most lookups avoid a query. A row found only through the
     * fallback query is not written to the cache.
     */
    private BizDictMeta findMeta(String dictCode) {
        if (dictCode == null || dictCode.isBlank()) {
            throw new BizException(ErrorCode.NOT_FOUND, "业务字典不存在");
        }
        List<BizDictMeta> metas = listMetas();
        for (BizDictMeta meta : metas) {
            // Skips null entries that a deserialized cache list could contain.
            if (meta != null && dictCode.equals(meta.getDictCode())) {
                return meta;
            }
        }
        // Not in the (possibly stale) cached list, so ask the database directly
        BizDictMeta meta = metaMapper.selectOne(new LambdaQueryWrapper<BizDictMeta>().eq(BizDictMeta::getDictCode, dictCode));
        if (meta == null) {
            throw new BizException(ErrorCode.NOT_FOUND, "业务字典不存在");
        }
        return meta;
    }

    /**
     * Any failure, whether Redis is unreachable or the JSON is malformed, is treated as a miss:
     * null is returned and the caller queries the database.
     */
    private <T> List<T> readList(String key, TypeReference<List<T>> type) {
        try {
            String cached = redisTemplate.opsForValue().get(key);
            if (cached == null || cached.isBlank()) {
                return null;
            }
            return objectMapper.readValue(cached, type);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void writeCache(String key, Object value) {
        try {
            // A null value is stored as "[]", so the next read is a hit that returns an empty
            // list.
            String payload = objectMapper.writeValueAsString(value == null ? Collections.emptyList() : value);
            redisTemplate.opsForValue().set(key, payload, CACHE_TTL);
        } catch (Exception ignored) {
        }
    }

    /**
     * The shared metadata key is always dropped, even for a blank code. The two item keys are
     * dropped only for a real code. Errors are swallowed so that a database write that succeeded
     * does not fail because of Redis.
     */
    private void clearCache(String dictCode) {
        try {
            redisTemplate.delete(KEY_META_ALL);
            if (dictCode != null && !dictCode.isBlank()) {
                redisTemplate.delete(KEY_ITEMS_ENABLED_PREFIX + dictCode);
                redisTemplate.delete(KEY_ITEMS_ALL_PREFIX + dictCode);
            }
        } catch (Exception ignored) {
        }
    }
}
