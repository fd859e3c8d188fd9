/*
 * Matches a page's headers, title, body and favicon hash against enabled fingerprint rules, and
 * returns the first rule that hits along with a text of what hit. Rules are loaded from enabled
 * rows in ascending id order, with their JSON columns parsed into trimmed lists. They are cached
 * in volatile fields for up to ten minutes, and invalidateCache forces a reload on the next match.
 * A rule hits when any one of its keywords or hashes hits, so when several rules fit, the lowest
 * id wins.
 */
package com.solrerio.finger.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.solrerio.finger.entity.CmsFingerprint;
import com.solrerio.finger.mapper.CmsFingerprintMapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class CmsFingerprintService {
    private static final Duration CACHE_TTL = Duration.ofMinutes(10);
    private static final TypeReference<List<String>> STR_LIST = new TypeReference<>() {};

    private final CmsFingerprintMapper fingerprintMapper;
    private final ObjectMapper objectMapper;

    /**
     * EPOCH marks "not loaded", which makes the age check in rules() fail at once.
     */
    private volatile Instant lastLoadedAt = Instant.EPOCH;
    private volatile List<Rule> cachedRules = List.of();

    public CmsFingerprintService(CmsFingerprintMapper fingerprintMapper, ObjectMapper objectMapper) {
        this.fingerprintMapper = fingerprintMapper;
        this.objectMapper = objectMapper;
    }

    /**
     * Null inputs become empty strings, so they simply match nothing. Returns null when no rule
     * hits or no rules are loaded.
     */
    public MatchResult match(Map<String, String> headers, String title, String body, String faviconHash) {
        List<Rule> rules = rules();
        String headerText = normalizeHeaders(headers);
        String titleText = safe(title);
        String bodyText = safe(body);
        String faviconText = safe(faviconHash);
        // The list is in ascending id order and the loop returns on the first hit, so a lower-id
        // rule shadows later ones.
        for (Rule rule : rules) {
            // Cached rules are shared between threads: the lock keeps lastEvidence that of this call.
            synchronized (rule) {
                if (rule.matches(headerText, titleText, bodyText, faviconText)) {
                    // lastEvidence is read inside the same lock, before another call on this rule
                    // can reset it.
                    return new MatchResult(rule.cmsName(), rule.lastEvidence());
                }
            }
        }
        return null;
    }

    /**
     * Clearing the list alone would already force a reload, because rules() never reuses an empty
     * list. Resetting the time keeps the two fields consistent.
     */
    public void invalidateCache() {
        cachedRules = List.of();
        lastLoadedAt = Instant.EPOCH;
    }

    private List<Rule> rules() {
        Instant now = Instant.now();
        // The cache is reused only if it is younger than ten minutes and non-empty. A load that is
        // 9m59s old is reused; at exactly 10m, compareTo returns 0 and a reload happens. When no
        // rows are enabled, the empty result is never reused, so every match queries the table.
        if (Duration.between(lastLoadedAt, now).compareTo(CACHE_TTL) < 0 && !cachedRules.isEmpty()) {
            return cachedRules;
        }
        List<CmsFingerprint> list = fingerprintMapper.selectList(new LambdaQueryWrapper<CmsFingerprint>()
                .eq(CmsFingerprint::getEnabled, 1)
                .orderByAsc(CmsFingerprint::getId));
        List<Rule> rules = new ArrayList<>();
        for (CmsFingerprint fp : list) {
            rules.add(parseRule(fp));
        }
        cachedRules = rules;
        lastLoadedAt = now;
        return rules;
    }

    /**
     * Favicon hashes go into a Set for exact lookup; Set.copyOf collapses duplicates into one
     * entry.
     */
    private Rule parseRule(CmsFingerprint fp) {
        return new Rule(
                safe(fp.getCmsName()),
                parseList(fp.getKeywordHeader()),
                parseList(fp.getKeywordTitle()),
                parseList(fp.getKeywordBody()),
                Set.copyOf(parseList(fp.getFaviconHash()))
        );
    }

    /**
     * Turns a JSON array of strings into trimmed, non-empty entries. For example, [" WordPress ",
     * "", null] gives ["WordPress"]. Null or blank text, or JSON that is not a string array, gives
     * an empty list, so that part of the rule matches nothing.
     */
    private List<String> parseList(String json) {
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            List<String> list = objectMapper.readValue(json, STR_LIST);
            List<String> out = new ArrayList<>();
            for (String s : list) {
                if (s == null) {
                    continue;
                }
                String v = s.trim();
                if (!v.isEmpty()) {
                    out.add(v);
                }
            }
            return out;
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Renders each header as a "name: value" line. This lets a keyword match a name, a value, or
     * text spanning both, such as "server: nginx". A null value renders as the text "null".
     */
    private static String normalizeHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        return sb.toString();
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    public record MatchResult(String cmsName, String evidence) {}

    /**
     * Holds one row's parsed keywords. lastEvidence is mutable state written by each matches call,
     * which is why match locks on the rule.
     */
    private static final class Rule {
        private final String cmsName;
        private final List<String> header;
        private final List<String> title;
        private final List<String> body;
        private final Set<String> faviconHash;

        private String lastEvidence = "";

        private Rule(String cmsName, List<String> header, List<String> title, List<String> body, Set<String> faviconHash) {
            this.cmsName = cmsName;
            this.header = header;
            this.title = title;
            this.body = body;
            this.faviconHash = faviconHash;
        }

        /**
         * Header, title and body keywords are case-insensitive substring tests; Locale.ROOT keeps
         * case mapping independent of the server locale. Favicon hashes are exact, case-sensitive
         * comparisons after trimming the input. Every keyword is checked, so the evidence lists
         * all hits, not only the first.
         */
        boolean matches(String headersText, String titleText, String bodyText, String faviconHashValue) {
            // Cleared first so that a miss never leaves behind evidence from an earlier call.
            lastEvidence = "";
            String headerLower = headersText.toLowerCase(Locale.ROOT);
            String titleLower = titleText.toLowerCase(Locale.ROOT);
            String bodyLower = bodyText.toLowerCase(Locale.ROOT);

            List<String> evidences = new ArrayList<>();

            for (String kw : header) {
                if (kw.isBlank()) continue;
                if (headerLower.contains(kw.toLowerCase(Locale.ROOT))) {
                    evidences.add("header 命中：" + kw);
                }
            }
            for (String kw : title) {
                if (kw.isBlank()) continue;
                if (titleLower.contains(kw.toLowerCase(Locale.ROOT))) {
                    evidences.add("title 命中：" + kw);
                }
            }
            for (String kw : body) {
                if (kw.isBlank()) continue;
                if (bodyLower.contains(kw.toLowerCase(Locale.ROOT))) {
                    evidences.add("body 命中：" + kw);
                }
            }
            if (!faviconHash.isEmpty()) {
                // For example, stored hashes {"123"} and an input of " 123 " hit, but "1234" does
                // not.
                if (faviconHashValue != null && !faviconHashValue.isBlank() && faviconHash.contains(faviconHashValue.trim())) {
                    evidences.add("faviconhash 命中：" + faviconHashValue.trim());
                }
            }

            if (evidences.isEmpty()) {
                return false;
            }
            // For example, a title hit on "admin" and a body hit on "wp-content" give two entries
            // joined by "；".
            lastEvidence = String.join("；", evidences);
            return true;
        }

        String cmsName() {
            return cmsName;
        }

        String lastEvidence() {
            return lastEvidence;
        }
    }
}
