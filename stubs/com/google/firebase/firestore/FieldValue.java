// Stand-in for Cloud Firestore's field transforms (see FirebaseFirestore for the in-memory store):
// only the numeric increment that the game sends.
package com.google.firebase.firestore;

public class FieldValue {

    final long increment;

    private FieldValue(long increment) {
        this.increment = increment;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }
}
