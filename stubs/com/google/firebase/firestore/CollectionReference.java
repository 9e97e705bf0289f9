// Stand-in for Cloud Firestore's CollectionReference: a query over one collection with no conditions.
package com.google.firebase.firestore;

import java.util.Collections;

public class CollectionReference extends Query {

    CollectionReference(String path) {
        super(path, Collections.emptyMap(), Collections.emptyList());
    }
}
