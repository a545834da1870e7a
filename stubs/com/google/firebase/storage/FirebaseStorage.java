// Stand-in for com.google.firebase.storage.FirebaseStorage (firebase-storage is not served here and needs Google's
// servers): objects are kept by the app's backend stand-in, at <url_base>/storage/<path>, where url_base is the
// app's string resource of that name (with https:// in front when it has no scheme).
package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.FirebaseApp;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final String root;

    private FirebaseStorage(String root) {
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            int id = context.getResources().getIdentifier("url_base", "string", context.getPackageName());
            if (id == 0) throw new IllegalStateException("string resource url_base is missing");
            String base = context.getString(id).replaceAll("/+$", "");
            instance = new FirebaseStorage((base.contains("://") ? base : "https://" + base) + "/storage");
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }
}
