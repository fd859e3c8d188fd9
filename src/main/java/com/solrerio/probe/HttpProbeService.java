/*
 * Fetches a URL with one GET and returns the status code plus the first bytes of the body decoded
 * as text. get applies a 4096-byte cap and delegates to getPage, which sends through one
 * HttpClient shared by all calls, reads at most the cap from a streamed body and picks the charset
 * with charsetOf.
 */
package com.solrerio.probe;

import com.solrerio.common.util.UserAgentUtil;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.springframework.stereotype.Service;

/**
 * HTTP 探测：GET 一个地址，取状态码和响应体开头。
 * 任何异常（无法解析、连接失败、超时、证书错误）都返回状态码 0，不抛出。
 */
@Service
public class HttpProbeService {
    private static final int GET_MAX_BYTES = 4096;

    private final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    /** 状态码 0 表示没有任何响应，此时 bodyText 为空串 */
    public record HttpPageResult(int statusCode, String bodyText) {}

    public HttpPageResult get(String url) {
        return getPage(url, GET_MAX_BYTES);
    }

    /** 最多读取响应体的 maxBytes 字节 */
    public HttpPageResult getPage(String url, int maxBytes) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent", UserAgentUtil.randomUa())
                .GET()
                .build();
            // The body is taken as a stream so that only the first maxBytes are read; closing it
            // in try-with-resources drops the rest.
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = response.body()) {
                // readNBytes rejects a negative length, so a negative maxBytes is clamped to 0 and
                // yields an empty body with the real status code.
                byte[] bytes = in.readNBytes(Math.max(maxBytes, 0));
                // A multi-byte character cut at the byte limit decodes to the replacement
                // character U+FFFD.
                return new HttpPageResult(response.statusCode(), new String(bytes, charsetOf(response)));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the interrupted send cleared, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            return new HttpPageResult(0, "");
        } catch (Exception e) {
            return new HttpPageResult(0, "");
        }
    }

    /** 取 Content-Type 中的 charset，没有或不认识时按 UTF-8 */
    private static Charset charsetOf(HttpResponse<?> response) {
        String contentType = response.headers().firstValue("Content-Type").orElse("");
        for (String part : contentType.split(";")) {
            String p = part.trim();
            // Case-insensitive prefix test; for Content-Type text/html; Charset="GBK" the part
            // trims to Charset="GBK", the quotes are removed and GBK is used.
            if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                try {
                    return Charset.forName(p.substring(8).replace("\"", "").trim());
                } catch (Exception ignored) {
                    // The first charset parameter decides: a name Charset.forName cannot resolve
                    // falls back to UTF-8 without looking at later parts.
                    return StandardCharsets.UTF_8;
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
