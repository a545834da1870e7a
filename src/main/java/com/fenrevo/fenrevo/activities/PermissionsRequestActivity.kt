package com.fenrevo.fenrevo.activities

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import base.BaseActivity

/** Asks for the app's permissions; keeps the preference keys of what was already asked. */
class PermissionsRequestActivity : BaseActivity() {

    companion object {
        /** Set once the notification permission has been asked for. */
        const val NOTIFICATION_REQUESTED_KEY = "notification-permission-requested"
        const val PREF_KEY_NOTIFICATION_ASKED = NOTIFICATION_REQUESTED_KEY

        /** Set once the welcome screens have been seen. */
        @JvmStatic
        fun welcomeSeenKey(): String = "welcome-screens-seen"

        /** Opens the system settings of the app's notifications; the result comes back under [requestCode]. */
        @JvmStatic
        fun startSettingActivity(activity: Activity, requestCode: Int) {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
