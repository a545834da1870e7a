package com.fenrevo.fenrevo;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.FirebaseApp;

/**
 * The Application class: keeps the process-wide instance for the static accessors its callers use
 * and starts the libraries the app's code relies on.
 */
public class UalabeeApplication extends Application {

    private static UalabeeApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FirebaseApp.initializeApp(this);
        Fresco.initialize(this);
    }

    public static UalabeeApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Context getAppContext() {
        return getContext();
    }
}
