package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The handler of one port: endpoints keyed by exact path, or by a path prefix for paths that carry
 * a value (e.g. "/member/info/" + account). Area classes add their endpoints with on/onPrefix.
 * Endpoints run one at a time (they share State), each after the locks past their deadline end (OrderArea.expire). Every answer is HTTP 200 with a JSON object (ApiCallback only accepts 200/307), except raw
 * bytes (resource images) and unknown paths (404).
 */
public final class Router implements HttpHandler {
    public interface Endpoint {
        Object handle(Call call) throws Exception;
    }

    private static final Gson GSON = new Gson();
    private final String name;
    private final Map<String, Endpoint> exact = new LinkedHashMap<>();
    private final Map<String, Endpoint> prefixes = new LinkedHashMap<>();

    public Router(String name) {
        this.name = name;
    }

    public Router on(String path, Endpoint endpoint) {
        exact.put(path, endpoint);
        return this;
    }

    public Router onPrefix(String prefix, Endpoint endpoint) {
        prefixes.put(prefix, endpoint);
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            Endpoint endpoint = find(call.path);
            System.out.println("[" + name + "] " + call.method + " " + exchange.getRequestURI());
            if (endpoint == null) {
                send(exchange, 404, "application/json; charset=utf-8", Reply.error(10216, "no such path").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object result;
            try {
                synchronized (State.class) {
                    OrderArea.expire(State.get());
                    result = endpoint.handle(call);
                }
            } catch (Refusal refusal) {
                result = refusal.reply;
            }
            if (result instanceof byte[]) {
                send(exchange, 200, "image/png", (byte[]) result);
            } else if (result == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                String json = result instanceof JsonElement ? result.toString() : GSON.toJson(result);
                send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Endpoint find(String path) {
        Endpoint endpoint = exact.get(path);
        if (endpoint != null) {
            return endpoint;
        }
        String best = null;
        for (String prefix : prefixes.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : prefixes.get(best);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Thrown by a check that refuses the call; the Router answers with its reply. */
    public static final class Refusal extends RuntimeException {
        final JsonObject reply;

        public Refusal(int code) {
            super("errorCode " + code);
            reply = Reply.code(code);
        }
    }

    /** The envelope ApiCallback/JsonUtil read: top-level errorCode, payload beside it. */
    public static final class Reply {
        private Reply() {
        }

        public static JsonObject ok() {
            JsonObject json = new JsonObject();
            json.addProperty("errorCode", 0);
            return json;
        }

        /** A refusal with one of ErrorCodeUtil's codes; the message goes to extra.appErrorMessage. */
        public static JsonObject error(int code, String message) {
            JsonObject json = new JsonObject();
            json.addProperty("errorCode", code);
            JsonObject extra = new JsonObject();
            extra.addProperty("appErrorMessage", message);
            json.add("extra", extra);
            return json;
        }

        /** A refusal without text, for classes whose "extra" has another meaning (MemberLogin, KycInfo…). */
        public static JsonObject code(int code) {
            JsonObject json = new JsonObject();
            json.addProperty("errorCode", code);
            return json;
        }
    }
}
