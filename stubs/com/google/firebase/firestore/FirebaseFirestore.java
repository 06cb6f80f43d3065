// Stand-in for Cloud Firestore: the Firestore server can't be reached here. One in-memory store
// per process holds collections -> documents -> field maps; every call completes at once.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Document path ("collection/id") -> the document's fields. */
    private final Map<String, Map<String, Object>> documents = new HashMap<>();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** Test hook: empties the store. */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.documents.clear();
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> doc = documents.get(path);
        return doc == null ? null : copyMap(doc);
    }

    synchronized void write(String path, Map<String, Object> data) {
        documents.put(path, copyMap(data));
    }

    /** Applies dotted-path field updates; answers false when the document doesn't exist. */
    synchronized boolean updateFields(String path, Map<String, Object> fields) {
        Map<String, Object> doc = documents.get(path);
        if (doc == null) return false;
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String[] parts = e.getKey().split("\\.");
            Map<String, Object> node = doc;
            for (int i = 0; i < parts.length - 1; i++) {
                Object child = node.get(parts[i]);
                if (!(child instanceof Map)) {
                    child = new HashMap<String, Object>();
                    node.put(parts[i], child);
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> next = (Map<String, Object>) child;
                node = next;
            }
            Object value = e.getValue(), old = node.get(parts[parts.length - 1]);
            // The game's own writes are ints, so an incremented count stays one.
            if (value instanceof FieldValue)
                value = (int) ((old instanceof Number ? ((Number) old).longValue() : 0) + ((FieldValue) value).increment);
            node.put(parts[parts.length - 1], copyValue(value));
        }
        return true;
    }

    static Map<String, Object> copyMap(Map<?, ?> map) {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) copy.put(String.valueOf(e.getKey()), copyValue(e.getValue()));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Map) return copyMap((Map<?, ?>) value);
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object o : (List<?>) value) copy.add(copyValue(o));
            return copy;
        }
        return value;
    }
}
