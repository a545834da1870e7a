// Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database is not served here and needs
// Google's servers). The app only uses it to make keys (DatabaseReference.push().getKey()); nothing is stored.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
