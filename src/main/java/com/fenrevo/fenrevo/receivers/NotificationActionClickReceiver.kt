package com.fenrevo.fenrevo.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.util.AppUtils2

/**
 * The two actions of the routine notification (id 1004, RoutineAlarmReceiver.showRoutineNotification).
 * "Start trip" (type "routines_notif_action_click"; before Android 12 only, later the action opens the
 * screen itself) is logged with the extras it carries and opens what tapping the notification opens:
 * the found trip, which starts trip mode from there. "Not today" (no type) only closes the
 * notification. Both close it.
 */
class NotificationActionClickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val type = intent.getStringExtra("type")
        if (type == "routines_notif_action_click") {
            AppUtils2.logEvent(context, type, intent.extras)
            notificationManager.activeNotifications.firstOrNull { it.id == ROUTINE_NOTIFICATION_ID }
                ?.notification?.contentIntent?.send()
        }
        notificationManager.cancel(ROUTINE_NOTIFICATION_ID)
    }

    companion object {
        const val ROUTINE_NOTIFICATION_ID = 1004
    }
}
