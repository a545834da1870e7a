/*
 * Gives the routines screens their own names for AppUtils2's event logging, app-state refresh and
 * intent handling.
 */
package utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.util.AppUtils2

/** Analytics and remote-config helpers of the routines screens. */
object AnalyticsUtils {
    @JvmStatic
    fun logEvent(context: Context?, name: String, params: Bundle?) = AppUtils2.logEvent(context, name, params)

    /**
     * Forwards to AppUtils2.refreshAppState and returns its result.
     */
    @JvmStatic
    fun fetchRemoteConfig() = AppUtils2.refreshAppState()

    @JvmStatic
    fun trackIntent(activity: Activity, intent: Intent?) = AppUtils2.handleIntent(activity, intent)
}
