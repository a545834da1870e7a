// Stand-in for com.google.firebase.firestore.FieldValue (firebase-firestore is not served here): a sentinel the
// local store replaces at write time (serverTimestamp becomes the time of the write, increment adds to the kept number).
package com.google.firebase.firestore;

public abstract class FieldValue {
    FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return new ServerTimestamp();
    }

    public static FieldValue increment(long l) {
        return new Increment(l);
    }

    static final class ServerTimestamp extends FieldValue {
    }

    static final class Increment extends FieldValue {
        final long by;

        Increment(long by) {
            this.by = by;
        }
    }
}
