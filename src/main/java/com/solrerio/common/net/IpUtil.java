package com.solrerio.common.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IpUtil {
    private static final String OCTET = "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    // The look-arounds keep "1.2.3.256" or "11.2.3.4" from yielding a shorter address inside them.
    private static final Pattern IPV4 = Pattern.compile("(?<!\\d)" + OCTET + "(?:\\." + OCTET + "){3}(?!\\d)");

    private IpUtil() {}

    /**
     * The first IPv4 inside an address, e.g. "1.2.3.4" from "http://1.2.3.4:8080/login"; null when there is none.
     */
    public static String extractIpv4(String address) {
        if (address == null) return null;
        Matcher m = IPV4.matcher(address);
        return m.find() ? m.group() : null;
    }
}
