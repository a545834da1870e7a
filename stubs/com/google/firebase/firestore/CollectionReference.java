// Stand-in for com.google.firebase.firestore.CollectionReference (firebase-firestore is not served here): a
// collection of the in-memory store of the FirebaseFirestore stand-in.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    @NonNull
    public String getId() {
        return collectionPath.substring(collectionPath.lastIndexOf('/') + 1);
    }

    @NonNull
    public String getPath() {
        return collectionPath;
    }

    public DocumentReference document() {
        return document(FirebaseFirestore.newId());
    }

    public DocumentReference document(String documentPath) {
        return firestore.document(collectionPath + "/" + FirebaseFirestore.normalize(documentPath));
    }

    /**
     * The task here is complete on return, whereas in Firestore it completes only once the backend
     * has confirmed the write.
     */
    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        Task<Void> write = ref.set(data);
        return write.isSuccessful() ? Tasks.forResult(ref) : Tasks.forException(write.getException());
    }
}
