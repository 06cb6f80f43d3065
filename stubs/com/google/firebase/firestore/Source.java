// Stand-in for Cloud Firestore's read source: the Firestore server can't be reached here, so every
// read answers from the in-memory store.
package com.google.firebase.firestore;

public enum Source {
    SERVER
}
