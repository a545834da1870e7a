package com.fenrevo.fenrevo.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.util.AppUtils2

/**
 * Told when the user swipes away one of the app's notifications (push, routine or trip survey):
 * logs the dismissal under the "type" the sender put, with the analytics extras it carries.
 */
class NotificationDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val type = intent.getStringExtra("type") ?: return
        AppUtils2.logEvent(context, type, intent.extras)
    }
}
