package com.fenrevo.fenrevo;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.platform.PlatformDecoderOptions;
import com.facebook.imagepipeline.memory.BitmapPoolType;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.fenrevo.fenrevo.services.FcmMessagingService;
import com.fenrevo.fenrevo.services.PushNotificationService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * The Application class: keeps the process-wide instance for the static accessors its callers use
 * and starts the libraries the app's code relies on.
 */
public class UalabeeApplication extends Application implements Configuration.Provider {

    private static UalabeeApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FirebaseApp.initializeApp(this);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        // images in Java-heap buffers, without Fresco's native code (which the host JVM can't load)
        ImagePipelineConfig.Builder images = ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        images.experiment().setNativeCodeDisabled(true);
        // decode into new bitmaps: the host's BitmapFactory doesn't decode into a pooled one (inBitmap); the
        // decoder keeps clear of the pool only with the dummy pool
        images.setPoolFactory(new PoolFactory(PoolConfig.newBuilder().setBitmapPoolType(BitmapPoolType.DUMMY).build()));
        images.experiment().setPlatformDecoderOptions(new PlatformDecoderOptions(true, true));
        Fresco.initialize(this, images.build());
        // FCM messages and tokens reach the app's notification handler, as Flurry's messaging forwards them
        FcmMessagingService.setListener(new PushNotificationService(this));
        // the app has started: the map runs its background functions (the riders' heartbeats around) from now on
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.last_startup), true).apply();
    }

    /** WorkManager starts on first use with this configuration (routine recovery work). */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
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
