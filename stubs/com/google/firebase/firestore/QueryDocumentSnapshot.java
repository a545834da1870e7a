// Stand-in for com.google.firebase.firestore.QueryDocumentSnapshot (firebase-firestore is not served here): a
// document that a query returned, so it always exists.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(DocumentSnapshot doc) {
        super(doc.firestore, doc.path, doc.data);
    }

    @NonNull
    @Override
    public Map<String, Object> getData() {
        return super.getData();
    }
}
