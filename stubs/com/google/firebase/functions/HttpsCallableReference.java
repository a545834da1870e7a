// Stand-in for com.google.firebase.functions.HttpsCallableReference (firebase-functions is not served here): a
// call posts {"data": ...} as JSON, with the signed-in user's ID token as Bearer, and answers with the "result" of
// the JSON reply, as Firebase's callable protocol does.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class HttpsCallableReference {
    private static final Executor executor = Executors.newCachedThreadPool();

    private final String url;

    HttpsCallableReference(String url) {
        this.url = url;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.call(executor, () -> {
            JsonObject body = new JsonObject();
            body.add("data", new Gson().toJsonTree(data));
            // No timeout is set here, whereas Firebase callables time out after seventy seconds by
            // default.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                c.setRequestProperty("Authorization", "Bearer " + Tasks.await(user.getIdToken(false)).getToken());
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String reply = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Failures come back as IOException carrying the status and body, whereas Firebase
            // fails the task with FirebaseFunctionsException and its error code.
            if (code != 200) throw new IOException("Callable " + url + " answered HTTP " + code + ": " + reply);
            JsonElement result = JsonParser.parseString(reply).getAsJsonObject().get("result");
            return new HttpsCallableResult(result == null || result.isJsonNull() ? null : new Gson().fromJson(result, Object.class));
        });
    }
}
