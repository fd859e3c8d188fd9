/*
 * STAND-IN, NOT THE REAL SERVICE. stubs/crtsh/CrtShStub.java
 *
 * A local stand-in for crt.sh's JSON certificate search, written from what this project's
 * CrtScanRunner sends and reads (GET <base>/?q=<domain>&output=json, then name_value of each
 * row). It answers from a small certificate data file, only listens on 127.0.0.1 and never
 * calls out.
 *
 * Run (JDK 17, nothing to install):
 *   java stubs/crtsh/CrtShStub.java <port> <data-file>
 * Port 0 picks a free port; the actual address is printed on the first line of stdout:
 *   crt.sh stand-in listening on http://127.0.0.1:<port>
 *
 * Data file (UTF-8, one certificate per line, '#' comments and blank lines ignored):
 *   id|issuer_name|common_name|not_before|not_after|names
 * names is a space-separated list of the certificate's names (SANs); in the answer they become
 * name_value, joined by "\n" as crt.sh does. A malformed line stops the stand-in at start-up.
 *
 * Routes:
 *   GET /?q=<domain>&output=json
 *     200, application/json: an array of the matching certificates, in file order, `[]` when none:
 *       [{"id":1,"issuer_name":"...","common_name":"...","name_value":"a.x.test\nb.x.test",
 *         "not_before":"...","not_after":"..."}]
 *     A certificate matches when its common name or one of its names, ignoring case, equals q or
 *     ends with "." + q. A q starting with "%." (crt.sh's wildcard form) matches only names that
 *     end with the rest of q, dot included.
 *   q missing or blank, or output other than json: 400 with a plain-text reason.
 *   Any other path: 404; a method other than GET: 405.
 * Each answered search is printed to stdout ("SEARCH q=... -> n rows").
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CrtShStub {

  record Cert(long id, String issuerName, String commonName, String notBefore, String notAfter, List<String> names) {}

  private static List<Cert> certs;

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: java CrtShStub.java <port> <data-file>");
      System.exit(2);
    }
    int port = Integer.parseInt(args[0]);
    certs = load(Path.of(args[1]));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", CrtShStub::handle);
    server.start();
    System.out.println("crt.sh stand-in listening on http://127.0.0.1:" + server.getAddress().getPort()
        + " (" + certs.size() + " certificates from " + args[1] + ")");
    System.out.flush();
  }

  static List<Cert> load(Path file) throws IOException {
    List<Cert> out = new ArrayList<>();
    List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i).trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      String[] f = line.split("\\|", -1);
      if (f.length != 6 || f[5].isBlank()) {
        throw new IllegalArgumentException(file + " line " + (i + 1) + ": expected 6 fields id|issuer_name|common_name|not_before|not_after|names");
      }
      long id;
      try {
        id = Long.parseLong(f[0].trim());
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(file + " line " + (i + 1) + ": id is not a number: " + f[0]);
      }
      out.add(new Cert(id, f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim(), List.of(f[5].trim().split("\\s+"))));
    }
    return out;
  }

  static void handle(HttpExchange ex) throws IOException {
    try {
      if (!"/".equals(ex.getRequestURI().getPath())) {
        send(ex, 404, "text/plain", "not found\n");
        return;
      }
      if (!"GET".equals(ex.getRequestMethod())) {
        send(ex, 405, "text/plain", "method not allowed\n");
        return;
      }
      Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
      String q = query.getOrDefault("q", "").trim();
      if (q.isEmpty()) {
        send(ex, 400, "text/plain", "q is required\n");
        return;
      }
      if (!"json".equals(query.get("output"))) {
        send(ex, 400, "text/plain", "this stand-in only answers output=json\n");
        return;
      }
      StringBuilder json = new StringBuilder("[");
      int count = 0;
      for (Cert c : certs) {
        if (!matches(c, q)) {
          continue;
        }
        if (count++ > 0) {
          json.append(',');
        }
        json.append("{\"id\":").append(c.id())
            .append(",\"issuer_name\":").append(quote(c.issuerName()))
            .append(",\"common_name\":").append(quote(c.commonName()))
            .append(",\"name_value\":").append(quote(String.join("\n", c.names())))
            .append(",\"not_before\":").append(quote(c.notBefore()))
            .append(",\"not_after\":").append(quote(c.notAfter()))
            .append('}');
      }
      json.append(']');
      System.out.println("SEARCH q=" + q + " -> " + count + " rows");
      send(ex, 200, "application/json", json.toString());
    } finally {
      ex.close();
    }
  }

  static boolean matches(Cert c, String q) {
    String query = q.toLowerCase(Locale.ROOT);
    List<String> all = new ArrayList<>(c.names());
    all.add(c.commonName());
    for (String raw : all) {
      String name = raw.toLowerCase(Locale.ROOT);
      if (query.startsWith("%.")) {
        if (name.endsWith(query.substring(1))) {
          return true;
        }
      } else if (name.equals(query) || name.endsWith("." + query)) {
        return true;
      }
    }
    return false;
  }

  static Map<String, String> parseQuery(String raw) {
    Map<String, String> out = new HashMap<>();
    if (raw == null || raw.isEmpty()) {
      return out;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return out;
  }

  /** JSON string literal: quotes, backslashes and control characters escaped. */
  static String quote(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '"' -> b.append("\\\"");
        case '\\' -> b.append("\\\\");
        case '\n' -> b.append("\\n");
        case '\r' -> b.append("\\r");
        case '\t' -> b.append("\\t");
        default -> {
          if (ch < 0x20) {
            b.append(String.format("\\u%04x", (int) ch));
          } else {
            b.append(ch);
          }
        }
      }
    }
    return b.append('"').toString();
  }

  static void send(HttpExchange ex, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
