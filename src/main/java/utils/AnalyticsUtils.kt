package utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.util.AppUtils
import app.util.AppUtils2
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/** Analytics and remote-config helpers of the routines screens. */
object AnalyticsUtils {
    @JvmStatic
    fun logEvent(context: Context?, name: String, params: Bundle?) = AppUtils2.logEvent(context, name, params)

    /** Fetches the remote config values and makes them current. */
    @JvmStatic
    fun fetchRemoteConfig() {
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    @JvmStatic
    fun trackIntent(activity: Activity, intent: Intent?) = AppUtils.handleResumeIntent(activity, intent)
}
