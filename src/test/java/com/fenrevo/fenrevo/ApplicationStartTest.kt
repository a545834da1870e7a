package com.fenrevo.fenrevo

import org.robolectric.RuntimeEnvironment
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.FirebaseApp
import androidx.work.WorkManager
import com.fenrevo.fenrevo.services.FcmMessagingService
import com.fenrevo.fenrevo.services.PushNotificationService
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manifest's Application starts: static accessors answer and the libraries it starts are up. */
@RunWith(RobolectricTestRunner::class)
class ApplicationStartTest {
    @Test
    fun applicationStartsItsLibraries() {
        val app = RuntimeEnvironment.getApplication() as UalabeeApplication
        assertSame(app, UalabeeApplication.getInstance())
        assertSame(app, UalabeeApplication.getAppContext())
        assertTrue(Fresco.hasBeenInitialized())
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        // the Firebase services the screens reach at start resolve through the manifest's registrars
        assertNotNull(FirebaseRemoteConfig.getInstance())
        assertNotNull(FirebaseCrashlytics.getInstance())
        assertNotNull(FirebaseAnalytics.getInstance(app))
        // WorkManager starts through the manifest's start-up provider (routine recovery work is enqueued on it)
        assertNotNull(WorkManager.getInstance(app))
        // FCM messages go to the app's notification handler
        assertTrue(FcmMessagingService.listener is PushNotificationService)
    }
}
