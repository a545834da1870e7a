package com.fenrevo.fenrevo

import org.robolectric.RuntimeEnvironment
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.FirebaseApp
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
    }
}
