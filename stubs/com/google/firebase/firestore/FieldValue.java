// Stand-in for com.google.firebase.firestore.FieldValue (firebase-firestore is not served here): a sentinel the
// local store replaces at write time (serverTimestamp becomes the time of the write).
package com.google.firebase.firestore;

public abstract class FieldValue {
    FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return new ServerTimestamp();
    }

    static final class ServerTimestamp extends FieldValue {
    }
}
