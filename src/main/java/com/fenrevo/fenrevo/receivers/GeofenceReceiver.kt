package com.fenrevo.fenrevo.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.fenrevo.fenrevo.R

/**
 * TripCompanionService sends "miatobus-geofence-trigger-action" once the user comes within its
 * geofence radius of the trip's destination: tell the user, on the trip mode alert channel the
 * service created, that the destination is near.
 */
class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "miatobus-geofence-trigger-action") return
        val notification = NotificationCompat.Builder(context, context.getString(R.string.trip_mode_notif_channel_id))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.geofence_destination_near))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(GEOFENCE_NOTIFICATION_ID, notification)
    }

    companion object {
        const val GEOFENCE_NOTIFICATION_ID = 2005
    }
}
