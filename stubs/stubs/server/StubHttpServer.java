// Stand-in: the shared core of the stand-in servers (help-desk portal, live chat). Not the real servers.
// A JDK HttpServer on 127.0.0.1 (free port) whose routes answer from state kept in memory; starting data
// comes from a JSON file in stubs/. Each server registers its own routes on it.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubHttpServer {
    public static final Gson GSON = new Gson();

    /** One request: method, path groups, query, headers and body. */
    public static class Request {
        public final String method;
        public final String path;
        public final List<String> groups = new ArrayList<>();
        public final Map<String, String> query = new LinkedHashMap<>();
        public final HttpExchange exchange;
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.body = body;
            parseForm(exchange.getRequestURI().getRawQuery(), query);
        }

        public String header(String name) { return exchange.getRequestHeaders().getFirst(name); }
        public String param(String name) { return query.get(name); }
        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }
        public JsonObject json() { return JsonParser.parseString(bodyText()).getAsJsonObject(); }
        /** An application/x-www-form-urlencoded body as a map. */
        public Map<String, String> form() { return parseForm(bodyText(), new LinkedHashMap<>()); }
    }

    /** An answer: status code and JSON body (null for none). */
    public static class Response {
        public final int status;
        public final Object body;
        public Response(int status, Object body) { this.status = status; this.body = body; }
    }

    public interface Handler { Response handle(Request request) throws Exception; }

    private static final class Route {
        final String method; final Pattern pattern; final Handler handler;
        Route(String method, Pattern pattern, Handler handler) { this.method = method; this.pattern = pattern; this.handler = handler; }
    }

    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;

    /** path is a regex over the whole path; its groups reach the handler as request.groups. */
    public StubHttpServer route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
        return this;
    }

    public StubHttpServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::dispatch);
        server.start();
        return this;
    }

    public void stop() { if (server != null) server.stop(0); }

    /** http://127.0.0.1:port */
    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    private void dispatch(HttpExchange exchange) throws IOException {
        Response response = new Response(404, error("not found"));
        try {
            Request request = new Request(exchange, readAll(exchange.getRequestBody()));
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(request.path);
                if (route.method.equals(request.method) && m.matches()) {
                    for (int i = 1; i <= m.groupCount(); i++) request.groups.add(m.group(i));
                    response = route.handler.handle(request);
                    break;
                }
            }
        } catch (Exception e) {
            response = new Response(500, error(String.valueOf(e)));
        }
        byte[] out = response.body == null ? new byte[0]
                : response.body instanceof byte[] ? (byte[]) response.body
                : GSON.toJson(response.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type",
                response.body instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(response.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
    }

    public static Response ok(Object body) { return new Response(200, body); }

    public static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", message);
        o.addProperty("message", message);
        return o;
    }

    /** Loads a JSON data file from stubs/ (relative to the project root). */
    public static JsonElement loadData(String fileUnderStubs) throws IOException {
        try (InputStreamReader r = new InputStreamReader(
                Files.newInputStream(Paths.get("stubs", fileUnderStubs)), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    static Map<String, String> parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return into;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return into;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        return b.toByteArray();
    }
}
