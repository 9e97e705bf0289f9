// Stand-in for Cloud Firestore's QueryDocumentSnapshot: one document's id and JSON fields.
package com.google.firebase.firestore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class QueryDocumentSnapshot {

    private final String id;
    private final JsonObject data;

    QueryDocumentSnapshot(String id, JsonObject data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    /** Maps the document's fields onto the fields of valueType with Gson. */
    public <T> T toObject(Class<T> valueType) {
        return new Gson().fromJson(data, valueType);
    }
}
