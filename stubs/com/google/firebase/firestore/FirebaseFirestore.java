// Stand-in for Cloud Firestore's entry point: collections are read from a local JSON file (see Query).
package com.google.firebase.firestore;

public final class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        // Settings change nothing here: there is no cache and no server.
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }
}
