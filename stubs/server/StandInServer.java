// Stand-in for the servers this client talks to and that cannot be had here (the account, payment, verification
// and profile servers, web pages): one plain HTTP server on 127.0.0.1. Each area's endpoints are registered by
// path; each answers from the request. The runner and the tests start it and point the app at url().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInServer {
    /** Answers one request. */
    public interface Endpoint {
        Reply answer(Request request) throws Exception;
    }

    public static final class Request {
        public final String method, path, body;
        public final byte[] bytes;
        public final Map<String, String> query, headers = new LinkedHashMap<>();

        Request(HttpExchange exchange, byte[] bytes) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }

        /** The query and, for a form body, its fields. */
        public Map<String, String> params() {
            Map<String, String> all = new LinkedHashMap<>(query);
            String type = headers.getOrDefault("content-type", "");
            if (!type.contains("json")) all.putAll(parseForm(body));
            return all;
        }
    }

    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        public Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json);
        }

        public static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html);
        }
    }

    private static StandInServer running;
    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server once, with every area's endpoints, and returns it. */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            running = new StandInServer();
            WebPages.install(running);
            AccountEndpoints.install(running);
            VoiceEndpoints.install(running);
            TwitterEndpoints.install(running);
            VerificationEndpoints.install(running);
            GuestPgsEndpoints.install(running);
            SocialEndpoints.install(running);
            SecurityEndpoints.install(running);
            PayEndpoints.install(running);
        }
        return running;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Answers every request whose path is the given one, or starts with it and a slash when it ends in "/*". */
    public synchronized void register(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    private synchronized Endpoint find(String path) {
        Endpoint exact = endpoints.get(path);
        if (exact != null) return exact;
        for (Map.Entry<String, Endpoint> e : endpoints.entrySet()) {
            String key = e.getKey();
            if (key.endsWith("/*") && path.startsWith(key.substring(0, key.length() - 1))) return e.getValue();
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Endpoint endpoint = find(exchange.getRequestURI().getPath());
            reply = endpoint == null ? new Reply(404, "text/plain", "no such endpoint")
                    : endpoint.answer(new Request(exchange, body));
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
