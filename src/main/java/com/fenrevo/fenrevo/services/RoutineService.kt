/*
 * Runs a routine's departure search inside a foreground service and turns the matches into the
 * routine notification. onStartCommand goes foreground with a searching notification, hands the
 * intent's itineraries to searchItineraries, and stops once the returned task completes.
 * searchItineraries plans one trip between the saved endpoints, pairs each itinerary with a
 * planned result on the same route and shape, and passes the title, departure lines and results
 * intent to RoutineAlarmReceiver. The companion functions need only a Context, so they run without
 * a service instance.
 */
package com.fenrevo.fenrevo.services

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.SearchPreviewActivity
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.receivers.NotificationDismissReceiver
import com.fenrevo.fenrevo.receivers.RoutineAlarmReceiver
import com.fenrevo.fenrevo.tasks.TripPlanner
import app.util.AppUtils
import app.util.AppUtils2
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Started by RoutineAlarmReceiver (type 3 or 5, when remote config `use_worker` is off): searches
 * the routine's itineraries ("itineraries", "alarm_type" 0 = departure, else return) for their
 * next departures and shows them in the routine notification, in the foreground while it runs.
 */
class RoutineService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Goes foreground before any work, as a service started in the foreground must do
        // promptly.
        ServiceCompat.startForeground(
            this, SEARCH_NOTIFICATION_ID, searchingNotification(this),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        )
        val itineraries = intent?.getParcelableArrayListExtra<ItinerarySteps>("itineraries") ?: ArrayList()
        // With no intent, type falls back to 3 and alarmType to -1, which is not 0 and so counts
        // as a return alarm.
        searchItineraries(
            this, itineraries, intent?.getIntExtra("type", 3) ?: 3, intent?.getIntExtra("alarm_type", -1) ?: -1
        ).addOnCompleteListener {
            // Runs on success and on failure alike, so a failed search still removes the searching
            // notification.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            // stopSelf with this startId stops only if no later start came in; a second alarm
            // during the search keeps the service alive for its own run.
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    companion object {
        /** The routine notification itself is 1004 (RoutineAlarmReceiver.showRoutineNotification). */
        const val SEARCH_NOTIFICATION_ID = 1003

        /** The quiet notification shown while the search runs in the foreground (service or expedited work). */
        fun searchingNotification(context: Context): Notification {
            val channelId = context.getString(R.string.fenrevo_routines_notification_channel_id)
            NotificationManagerCompat.from(context).createNotificationChannel(
                NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName(context.getString(R.string.fenrevo_routines_notification_channel_name))
                    .setDescription(context.getString(R.string.fenrevo_routines_notification_channel_description))
                    .build()
            )
            return NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_icon)
                .setContentTitle(context.getString(R.string.routine_searching_departures))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build()
        }

        /**
         * Plans the routine's trip from now (from the start of the first itinerary's result to its
         * end) and keeps, per itinerary, the first result that rides its route and shape. The
         * found results replace the itineraries' results and are shown as the next departures
         * (type 3: the suggestion to start trip mode; otherwise the arrival time notice). The task
         * gives whether a notification was shown.
         */
        fun searchItineraries(context: Context, itineraries: ArrayList<ItinerarySteps>, type: Int, alarmType: Int): Task<Boolean> {
            val config = AppUtils.loadSavedCityConfig(context)
            // The first itinerary whose result has legs gives the endpoints; itineraries without
            // one are still matched below.
            val planned = itineraries.firstOrNull { it.result?.legs?.isNotEmpty() == true }?.result
            // Without a saved city config or such an itinerary no search runs and the task is
            // already false.
            if (config == null || planned == null) return Tasks.forResult(false)

            val transportTypes = ArrayList<TransportType>()
            config.transportTypes.forEach { if (!it.thirdPartySearch) transportTypes.add(it) }
            // The origin is the first leg's start and the destination the last leg's end, so
            // walking legs at either end are included.
            val from = planned.legs.first().from
            val to = planned.legs.last().to

            return TripPlanner.searchRoutes(
                context, 1000, LatLng(from.lat, from.lon), LatLng(to.lat, to.lon), transportTypes, true, 0, "-1f",
                config.cityId, -1f, null, null, System.currentTimeMillis(), false,
                SearchPreviewActivity.OpenFromType.ACTIVITY_BUTTON.toString()
            ).continueWith { task ->
                val results: ArrayList<CommonResult> = task.result?.getParcelableArrayList("from_to_routes") ?: ArrayList()
                val found = ArrayList<ItinerarySteps>()
                for (itinerary in itineraries) {
                    // A result matches when its first non-walking leg has the itinerary's routeId
                    // and shapeId, so walk-only results never match. E.g. results [walk only, bus
                    // on route R shape S] and an itinerary on R/S pick the second; an itinerary
                    // with no match is skipped.
                    val result = results.firstOrNull { result ->
                        result.legs.firstOrNull { it.mode != "WALK" }
                            ?.let { it.routeId == itinerary.routeId && it.shapeId == itinerary.shapeId } == true
                    } ?: continue
                    result.secondaryLegs = AppUtils2.getSecondaryLegs(result)
                    // This changes the caller's itinerary objects, and two itineraries on the same
                    // route and shape get the same result object.
                    itinerary.result = result
                    found.add(itinerary)
                }
                if (found.isEmpty()) return@continueWith false

                val firstResult = found[0].result
                val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                // One line per found itinerary, in list order; the !! and first cannot fail here
                // because each found result was chosen for having a non-walking leg.
                val departures = found.joinToString("\n") { itinerary ->
                    val leg = itinerary.result!!.legs.first { it.mode != "WALK" }
                    // The route label falls back to routeName and then an empty string; the time
                    // is the leg's start in 24-hour HH:mm.
                    context.getString(
                        R.string.routine_next_departure, leg.route ?: leg.routeName ?: "", timeFormat.format(Date(leg.startTime))
                    )
                }
                // The destination in the title comes from the planned last leg, else the user's
                // routine at index 0 for a departure alarm or 1 otherwise, else a generic word;
                // type == 3 is passed as the flag for the trip-mode suggestion.
                RoutineAlarmReceiver.showRoutineNotification(
                    context,
                    context.getString(
                        if (alarmType == 0) R.string.routine_departure_notification_title else R.string.routine_return_notification_title,
                        to.name?.takeIf { it.isNotBlank() }
                            ?: UalabeeUser.getInstance().routines.getOrNull(if (alarmType == 0) 0 else 1)?.toName?.takeIf { it.isNotBlank() }
                            ?: context.getString(R.string.destination)
                    ),
                    departures,
                    type == 3,
                    RoutineAlarmReceiver.buildResultIntent(found, config, context, firstResult, alarmType),
                    Intent(context, NotificationDismissReceiver::class.java),
                    firstResult,
                    config
                )
                true
            }
        }
    }
}
