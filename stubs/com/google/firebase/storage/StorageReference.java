// Stand-in for com.google.firebase.storage.StorageReference (firebase-storage is not served here): a path of the
// FirebaseStorage stand-in's store; uploads are posted to the backend stand-in, and the download URL is the https
// URL it serves the object's bytes at. One thread runs the calls in order, so a URL asked after an upload finds it.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StorageReference {
    private static final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "storage-standin");
        t.setDaemon(true);
        return t;
    });

    private final String root;
    private final String path;

    StorageReference(String root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
        return new StorageReference(root, path.isEmpty() ? child : path + "/" + child);
    }

    private String url() {
        return root + "/" + Uri.encode(path, "/");
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(Tasks.call(executor, () -> {
            HttpURLConnection c = (HttpURLConnection) new URL(url()).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
            if (c.getResponseCode() != 200) throw new IOException("Upload to /" + path + " answered HTTP " + c.getResponseCode());
            return new UploadTask.TaskSnapshot();
        }));
    }

    public Task<Uri> getDownloadUrl() {
        return Tasks.call(executor, () -> {
            HttpURLConnection c = (HttpURLConnection) new URL(url()).openConnection();
            if (c.getResponseCode() != 200) throw new IOException("Object does not exist at location /" + path);
            return Uri.parse(url());
        });
    }
}
