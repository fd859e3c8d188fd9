/*
 * Returns one of five fixed browser User-Agent strings, chosen uniformly at random on each call.
 */
package com.solrerio.common.util;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 常见浏览器 User-Agent，外发请求随机取一个
 */
public final class UserAgentUtil {
    /**
     * List.of makes the list immutable, so the size read in randomUa never changes.
     */
    private static final List<String> USER_AGENTS = List.of(
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.4 Safari/605.1.15",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:125.0) Gecko/20100101 Firefox/125.0",
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/123.0.0.0 Safari/537.36",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36 Edg/124.0.0.0"
    );

    private UserAgentUtil() {}

    public static String randomUa() {
        // nextInt(5) yields 0 to 4, always a valid index. ThreadLocalRandom gives each thread its
        // own generator, so concurrent callers share no random state.
        return USER_AGENTS.get(ThreadLocalRandom.current().nextInt(USER_AGENTS.size()));
    }
}
