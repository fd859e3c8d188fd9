/*
 * Turns multi-line text into a JSON object holding one array element per line, through the
 * supplied ObjectMapper.
 */
package com.solrerio.scan;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * 扫描执行详情（多行文本）转为执行历史的 detailJson：{"lines":["第一行", "", ...]}，空行也保留
 */
public final class ScanHistoryDetailJsonConverter {
    private ScanHistoryDetailJsonConverter() {}

    public static String toDetailJson(ObjectMapper objectMapper, String detail) {
        if (detail == null) {
            return null;
        }
        ObjectNode root = objectMapper.createObjectNode();
        ArrayNode lines = root.putArray("lines");
        // String.lines splits on \n, \r and \r\n and adds no element after a final terminator:
        // "a\n\nb\n" gives ["a","","b"] and "" gives an empty array.
        detail.lines().forEach(lines::add);
        try {
            return objectMapper.writeValueAsString(root);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("扫描详情转 JSON 失败", e);
        }
    }
}
