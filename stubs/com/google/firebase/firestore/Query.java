// Stand-in for Cloud Firestore's Query: filters and orders documents read from a local JSON file.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The data file is named by the System property "firestore.data" and holds
 * {"collection": {"documentId": {fields...}, ...}, ...}. It is read anew by every get();
 * with the property unset or the file missing, every collection is empty. Filters compare
 * strings and orders are ascending by number, as the app's queries need.
 */
public class Query {

    public enum Direction { ASCENDING }

    private static final String DATA_PROPERTY = "firestore.data";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "firestore-standin");
        thread.setDaemon(true);
        return thread;
    });

    private final String collection;
    private final Map<String, Object> filters;
    private final List<String> orders;

    Query(String collection, Map<String, Object> filters, List<String> orders) {
        this.collection = collection;
        this.filters = filters;
        this.orders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new HashMap<>(filters);
        more.put(field, value);
        return new Query(collection, more, orders);
    }

    public Query orderBy(String field, Direction direction) {
        List<String> more = new ArrayList<>(orders);
        more.add(field);
        return new Query(collection, filters, more);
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
        List<Map.Entry<String, JsonElement>> matched = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : readCollection().entrySet()) {
            if (matches(entry.getValue().getAsJsonObject())) {
                matched.add(entry);
            }
        }
        matched.sort(this::compareDocuments);
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : matched) {
            documents.add(new QueryDocumentSnapshot(entry.getKey(), entry.getValue().getAsJsonObject()));
        }
        return new QuerySnapshot(documents);
    }

    private JsonObject readCollection() throws IOException {
        String path = System.getProperty(DATA_PROPERTY);
        if (path == null || !new File(path).isFile()) {
            return new JsonObject();
        }
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        JsonObject documents = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject(collection);
        return documents == null ? new JsonObject() : documents;
    }

    /** True when every whereEqualTo holds and every orderBy field is present. */
    private boolean matches(JsonObject data) {
        for (Map.Entry<String, Object> filter : filters.entrySet()) {
            JsonElement value = data.get(filter.getKey());
            if (value == null || !value.isJsonPrimitive() || !value.getAsString().equals(filter.getValue())) {
                return false;
            }
        }
        for (String field : orders) {
            if (!data.has(field)) {
                return false;
            }
        }
        return true;
    }

    /** Orders by each orderBy in turn, then by document id. */
    private int compareDocuments(Map.Entry<String, JsonElement> a, Map.Entry<String, JsonElement> b) {
        for (String field : orders) {
            int c = Double.compare(a.getValue().getAsJsonObject().get(field).getAsDouble(),
                    b.getValue().getAsJsonObject().get(field).getAsDouble());
            if (c != 0) {
                return c;
            }
        }
        return a.getKey().compareTo(b.getKey());
    }
}
