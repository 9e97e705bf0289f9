// Stand-in for Cloud Firestore's Query: filters and orders documents read from a local JSON file.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The data file is named by the System property "firestore.data" and holds
 * {"collection": {"documentId": {fields...}, ...}, ...}. It is read anew by every get();
 * with the property unset or the file missing, every collection is empty.
 */
public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    private static final String DATA_PROPERTY = "firestore.data";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "firestore-standin");
        thread.setDaemon(true);
        return thread;
    });

    private final String collection;
    private final List<Filter> filters;
    private final List<Order> orders;

    Query(String collection, List<Filter> filters, List<Order> orders) {
        this.collection = collection;
        this.filters = filters;
        this.orders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Filter> more = new ArrayList<>(filters);
        more.add(new Filter(field, value));
        return new Query(collection, Collections.unmodifiableList(more), orders);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> more = new ArrayList<>(orders);
        more.add(new Order(field, direction));
        return new Query(collection, filters, Collections.unmodifiableList(more));
    }

    /** Reads and evaluates the data file on a background thread. */
    public Task<QuerySnapshot> get() {
        TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        EXECUTOR.execute(() -> {
            try {
                source.setResult(run());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private QuerySnapshot run() throws IOException {
        List<Map.Entry<String, JsonObject>> matched = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : readCollection().entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                throw new IOException("document " + collection + "/" + entry.getKey()
                        + " is not a JSON object");
            }
            JsonObject data = entry.getValue().getAsJsonObject();
            if (matches(data)) {
                matched.add(new AbstractMap.SimpleEntry<>(entry.getKey(), data));
            }
        }
        matched.sort(this::compareDocuments);
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        for (Map.Entry<String, JsonObject> entry : matched) {
            documents.add(new QueryDocumentSnapshot(entry.getKey(), entry.getValue()));
        }
        return new QuerySnapshot(documents);
    }

    private JsonObject readCollection() throws IOException {
        String path = System.getProperty(DATA_PROPERTY);
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            return new JsonObject();
        }
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        JsonElement root = JsonParser.parseString(text);
        if (!root.isJsonObject()) {
            throw new IOException(path + " does not hold a JSON object");
        }
        JsonElement documents = root.getAsJsonObject().get(collection);
        if (documents == null || documents.isJsonNull()) {
            return new JsonObject();
        }
        if (!documents.isJsonObject()) {
            throw new IOException("collection " + collection + " is not a JSON object");
        }
        return documents.getAsJsonObject();
    }

    /** True when every whereEqualTo holds and every orderBy field is present. */
    private boolean matches(JsonObject data) {
        for (Filter filter : filters) {
            if (!isEqual(data.get(filter.field), filter.value)) {
                return false;
            }
        }
        for (Order order : orders) {
            if (!data.has(order.field)) {
                return false;
            }
        }
        return true;
    }

    /** Orders by each orderBy in turn, then by document id (in the last orderBy's direction). */
    private int compareDocuments(Map.Entry<String, JsonObject> a, Map.Entry<String, JsonObject> b) {
        for (Order order : orders) {
            int c = compareValues(a.getValue().get(order.field), b.getValue().get(order.field));
            if (c != 0) {
                return order.direction == Direction.DESCENDING ? -c : c;
            }
        }
        int c = a.getKey().compareTo(b.getKey());
        boolean descending = !orders.isEmpty()
                && orders.get(orders.size() - 1).direction == Direction.DESCENDING;
        return descending ? -c : c;
    }

    private static boolean isEqual(JsonElement element, Object value) {
        if (element == null) {
            return false;
        }
        if (value == null) {
            return element.isJsonNull();
        }
        if (!element.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive p = element.getAsJsonPrimitive();
        if (value instanceof Number) {
            return p.isNumber() && compareNumbers(p.getAsNumber(), (Number) value) == 0;
        }
        if (value instanceof Boolean) {
            return p.isBoolean() && p.getAsBoolean() == (Boolean) value;
        }
        if (value instanceof String || value instanceof Character) {
            return p.isString() && p.getAsString().equals(value.toString());
        }
        return false;
    }

    /** Firestore's order of types: null, booleans, numbers, strings, then anything else. */
    private static int compareValues(JsonElement a, JsonElement b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || !a.isJsonPrimitive()) {
            return c;
        }
        JsonPrimitive pa = a.getAsJsonPrimitive();
        JsonPrimitive pb = b.getAsJsonPrimitive();
        if (pa.isBoolean()) {
            return Boolean.compare(pa.getAsBoolean(), pb.getAsBoolean());
        }
        if (pa.isNumber()) {
            return compareNumbers(pa.getAsNumber(), pb.getAsNumber());
        }
        return pa.getAsString().compareTo(pb.getAsString());
    }

    private static int rank(JsonElement e) {
        if (e.isJsonNull()) {
            return 0;
        }
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            return p.isBoolean() ? 1 : p.isNumber() ? 2 : 3;
        }
        return 4;
    }

    private static int compareNumbers(Number a, Number b) {
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return Double.compare(a.doubleValue(), b.doubleValue()); // NaN or infinity
        }
    }

    private static final class Filter {
        final String field;
        final Object value;

        Filter(String field, Object value) {
            this.field = field;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }
}
