/*
 * Appends one labeled line of key-value pairs to a shared StringBuilder.
 */
package com.solrerio.scan;

/**
 * 扫描结果摘要行：每次调用一行，形如 "入池信息：发现域名：3，存活域名：2"
 */
public final class ScanSummaryFormatter {
    private ScanSummaryFormatter() {}

    /**
     * keyValues 按 key、value 成对给出。行与行之间用换行分隔，最后一行后面不加换行。
     */
    public static void appendKvLine(StringBuilder sb, String section, Object... keyValues) {
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(section);
        // i + 1 < length drops an unpaired last key; with no pairs only the section is written.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            sb.append(i == 0 ? "：" : "，").append(keyValues[i]).append("：").append(keyValues[i + 1]);
        }
    }
}
