/*
 * Builds business codes by joining a caller prefix, today's date in the system default zone and
 * four random characters, drawn from one shared SecureRandom.
 */
package com.solrerio.common.code;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.springframework.stereotype.Component;

/**
 * 业务码生成：PREFIX-yyyyMMdd-XXXX（4 位数字或大写字母）
 */
@Component
public class CodeGenerator {

    private static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE;
    /**
     * 36 symbols over 4 positions give 36^4 = 1,679,616 possible suffixes for a given prefix and
     * date.
     */
    private static final char[] SUFFIX_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private final SecureRandom secureRandom = new SecureRandom();

    public String generate(String prefix) {
        String date = LocalDate.now().format(DATE);
        String suffix = randomSuffix();
        // A null prefix is concatenated as the text null.
        return prefix + "-" + date + "-" + suffix;
    }

    private String randomSuffix() {
        final int length = 4;
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(SUFFIX_CHARS[secureRandom.nextInt(SUFFIX_CHARS.length)]);
        }
        return sb.toString();
    }
}
