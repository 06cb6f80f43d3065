// Stand-in for a Cloud Firestore document snapshot: the Firestore server can't be reached here.
// It holds a copy of the document's fields taken when get() was called.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** The document's fields (a fresh copy), or null when it doesn't exist. */
    public Map<String, Object> getData() {
        return data == null ? null : FirebaseFirestore.copyMap(data);
    }
}
