/*
 * Schedules one-shot reminders keyed by an integer type and, when each fires, posts a notification
 * whose text is the entry of a string array at that type. setAlarm and onReceive share the type
 * through the intent extra, and it also serves as the request code of both PendingIntents and as
 * the offset of the notification id.
 */
package com.fenrevo.fenrevo.receivers

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.fenrevo.fenrevo.R
import util.Utils

/**
 * The map screen's reminder notifications, by type: 0 app review, 1 welcome, 2 NPS survey,
 * 3 data collection notice, 4 after the account refresh, 5 incentive. [setAlarm] schedules one a
 * day ahead and records it; when it fires, the notification opens the map screen (the review asks
 * for feedback, the NPS one for the survey).
 */
class AlarmManagerBroadcastReceiver : BroadcastReceiver() {

    fun setAlarm(context: Context, type: Int) {
        val intent = Intent(context, AlarmManagerBroadcastReceiver::class.java).putExtra("type", type)
        // The type as request code gives each type its own PendingIntent, so scheduling the same
        // type again replaces its pending alarm rather than adding a second one.
        val pending = PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC does not wake the device, so the reminder can arrive later than 24 hours, once the
        // device is awake again.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, pending)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        when (type) {
            0 -> prefs.edit().putBoolean("app_review_notification_alarm_set", true).apply()
            5 -> prefs.edit().putBoolean("incentive_notification_alarm_set", true).apply()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra gives -1, which the range check below rejects.
        val type = intent.getIntExtra("type", -1)
        val texts = context.resources.getStringArray(R.array.alarm_notification_texts)
        // Types outside the text array post nothing, e.g. 6 when the array holds six entries.
        if (type !in texts.indices) return
        val open = Intent().setClassName(context, "com.fenrevo.fenrevo.activities.MapsActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        when (type) {
            0 -> open.putExtra("feedback", true)
            2 -> open.putExtra("nps_request", true)
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = context.getString(R.string.app_name)
        Utils.createNotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT, true, false, context, manager, null)
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(texts[type])
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, type, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        // Offsetting by type keeps one notification per type, e.g. type 2 uses 7102, so a repeat
        // replaces only its own type.
        manager.notify(ALARM_NOTIFICATION_ID + type, notification)
        if (type == 1) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("welcome_notification_shown_at", System.currentTimeMillis()).apply()
        }
    }

    private companion object {
        const val ALARM_NOTIFICATION_ID = 7100
    }
}
