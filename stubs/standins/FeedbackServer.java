// Stand-in for the feedback server: accepts POST /customer/addFeedback on the loopback address and keeps what it got.
package standins;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedbackServer extends LocalServer {

    private static final String PATH = "/customer/addFeedback";

    private final List<JsonObject> received = new CopyOnWriteArrayList<>();

    public FeedbackServer() {
        super("feedback-server");
    }

    /** The accepted feedback bodies, oldest first (a live, read-only, thread-safe view). */
    public List<JsonObject> received() {
        return Collections.unmodifiableList(received);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        try {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                answer(exchange, 404, error("not found"));
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                answer(exchange, 405, error("method not allowed"));
            } else {
                accept(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void accept(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(body);
        } catch (JsonParseException e) {
            parsed = null;
        }
        if (parsed == null || !parsed.isJsonObject()) {
            answer(exchange, 400, error("body is not a JSON object"));
            return;
        }
        JsonObject feedback = parsed.getAsJsonObject();
        for (String field : new String[] {"email", "description"}) {
            if (!hasText(feedback, field)) {
                answer(exchange, 400, error(field + " is required"));
                return;
            }
        }
        int count;
        synchronized (received) {
            received.add(feedback);
            count = received.size();
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", count);
        answer(exchange, 201, reply);
    }

    private static boolean hasText(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && value.isJsonPrimitive() && !value.getAsString().trim().isEmpty();
    }

    private static JsonObject error(String message) {
        JsonObject object = new JsonObject();
        object.addProperty("error", message);
        return object;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
