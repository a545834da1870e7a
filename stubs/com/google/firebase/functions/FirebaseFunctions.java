// Stand-in for com.google.firebase.functions.FirebaseFunctions (firebase-functions is not served here and needs
// Google's servers): callables are served by the app's backend stand-in, at <url_base>/functions/<name>, where
// url_base is the app's string resource of that name (with https:// in front when it has no scheme).
package com.google.firebase.functions;

import android.content.Context;

import com.google.firebase.FirebaseApp;

public class FirebaseFunctions {
    private static FirebaseFunctions instance;

    private final String baseUrl;

    private FirebaseFunctions(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            int id = context.getResources().getIdentifier("url_base", "string", context.getPackageName());
            if (id == 0) throw new IllegalStateException("string resource url_base is missing");
            String base = context.getString(id).replaceAll("/+$", "");
            instance = new FirebaseFunctions(base.contains("://") ? base : "https://" + base);
        }
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(baseUrl + "/functions/" + name);
    }
}
