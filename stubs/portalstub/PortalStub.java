/*
 * Stand-in for the school portal server, used for local runs and tests in place of the real
 * portal (and of the upgrade server's version check). It listens on 127.0.0.1, answers the JSON
 * calls of /api/parent3.php/<Method> (and any other <script>.php/<method> under /api/) with the
 * portal's reply envelope, and keeps all state in memory (PortalState), loaded from a plain data
 * file such as stubs/portalstub/portal-data.json. A path under /api/ that is no JSON call (such as
 * the GET of a timetable image) goes to the raw routes like any other path.
 */
package portalstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Core of the stand-in: the HTTP server, the routing table, the session cookie and the reply
 * envelope. Handlers are registered by area classes through HandlerTable.
 */
public class PortalStub {

    /** Route key prefix of the portal's main API: "parent3.php/Login" and so on. */
    public static final String PARENT3 = "parent3.php/";
    /** Name of the session cookie set on login. */
    public static final String SESSION_COOKIE = "PHPSESSID";

    /**
     * A JSON call. It returns the reply's data (a JSONObject, a JSONArray, or null for none) or
     * throws PortalError for an error reply.
     */
    public interface Handler {
        Object handle(Call call) throws PortalError;
    }

    /** A call answered outside the envelope (e.g. the upgrade check or a file download). */
    public interface RawHandler {
        RawReply handle(Call call) throws IOException;
    }

    /** A raw HTTP reply. */
    public static class RawReply {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new HashMap<>();

        public RawReply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static RawReply json(Object value) {
            return new RawReply(200, "application/json; charset=utf-8",
                    JSON.toJSONString(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static class Route {
        final boolean needsSession;
        final Handler handler;

        Route(boolean needsSession, Handler handler) {
            this.needsSession = needsSession;
            this.handler = handler;
        }
    }

    private static class RawRoute {
        final String pathSuffix;
        final RawHandler handler;

        RawRoute(String pathSuffix, RawHandler handler) {
            this.pathSuffix = pathSuffix;
            this.handler = handler;
        }
    }

    private final PortalState state;
    private final Map<String, Route> routes = new HashMap<>();
    private final List<RawRoute> rawRoutes = new ArrayList<>();
    private HttpServer server;

    public PortalStub(PortalState state) {
        this.state = state;
        HandlerTable.registerAll(this);
    }

    public PortalStub(String dataFile) throws IOException {
        this(PortalState.load(dataFile));
    }

    /**
     * Registers a JSON call under its key, the path after "/api/" (for example
     * PARENT3 + "Login"). A call with needsSession answers error 13 without a valid session.
     */
    public void register(String key, boolean needsSession, Handler handler) {
        routes.put(key, new Route(needsSession, handler));
    }

    /** Registers a call answered outside the envelope, matched on the end of the path. */
    public void registerRaw(String pathSuffix, RawHandler handler) {
        rawRoutes.add(new RawRoute(pathSuffix, handler));
    }

    /** Starts listening on 127.0.0.1; port 0 takes any free port. Returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            RequestBody request = RequestBody.parse(exchange.getRequestHeaders().getFirst("Content-Type"),
                    body, exchange.getRequestURI().getRawQuery());

            int api = path.lastIndexOf("/api/");
            if (api >= 0 && routes.containsKey(path.substring(api + 5))) {
                servePortal(exchange, path.substring(0, api), path.substring(api + 5), request);
                return;
            }
            for (RawRoute route : rawRoutes) {
                if (path.endsWith(route.pathSuffix)) {
                    RawReply reply;
                    synchronized (state) {
                        Call call = new Call(state, exchange, path.substring(0, path.length() - route.pathSuffix.length()),
                                request, new JSONObject(), sessionToken(exchange));
                        reply = route.handler.handle(call);
                    }
                    send(exchange, reply);
                    return;
                }
            }
            send(exchange, new RawReply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, new RawReply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
        } finally {
            exchange.close();
        }
    }

    private void servePortal(HttpExchange exchange, String prefix, String key, RequestBody request) throws IOException {
        Route route = routes.get(key);
        if (route == null) {
            send(exchange, new RawReply(404, "text/plain", ("no such method: " + key).getBytes(StandardCharsets.UTF_8)));
            return;
        }
        JSONObject reply = new JSONObject(true);
        String newSession = null;
        boolean endSession = false;
        synchronized (state) {
            try {
                JSONObject data = request.jsonData();
                Call call = new Call(state, exchange, prefix, request, data, sessionToken(exchange));
                if (route.needsSession && call.sessionUser() == null) {
                    throw new PortalError(13, "Permission denied: not logged in");
                }
                Object result = route.handler.handle(call);
                reply.put("success", true);
                if (result != null) {
                    reply.put("data", result);
                }
                newSession = call.newSessionToken;
                endSession = call.sessionEnded;
            } catch (PortalError e) {
                reply.put("success", false);
                JSONObject error = new JSONObject(true);
                error.put("code", e.code);
                error.put("reason", e.reason);
                reply.put("error", error);
                if (e.transactionData != null) {
                    reply.put("transaction_data", e.transactionData);
                }
            }
        }
        RawReply raw = RawReply.json(reply);
        if (newSession != null) {
            raw.headers.put("Set-Cookie", SESSION_COOKIE + "=" + newSession + "; Path=/");
        } else if (endSession) {
            raw.headers.put("Set-Cookie", SESSION_COOKIE + "=deleted; Path=/; Max-Age=0");
        }
        send(exchange, raw);
    }

    private static String sessionToken(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return null;
        }
        String token = null;
        for (String header : cookies) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).trim().equals(SESSION_COOKIE)) {
                    token = pair.substring(eq + 1).trim();
                }
            }
        }
        return token;
    }

    private static void send(HttpExchange exchange, RawReply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Arguments: port (0 = any free one) and the data file. Prints the port it listens on. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String dataFile = args.length > 1 ? args[1] : "stubs/portalstub/portal-data.json";
        PortalStub stub = new PortalStub(dataFile);
        int bound = stub.start(port);
        System.out.println("PortalStub listening on 127.0.0.1:" + bound);
    }
}
