package com.fenrevo.fenrevo.workers

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.receivers.RoutineAlarmReceiver
import com.fenrevo.fenrevo.services.RoutineService
import kotlinx.serialization.json.Json

/**
 * Enqueued (expedited) by RoutineAlarmReceiver for types 3 and 5 when remote config `use_worker`
 * is on: the same itinerary search as RoutineService. Inputs: "type", "alarm_type" and
 * "itineraries" (the JSON of RoutineAlarmReceiver.itinerariesToJson).
 */
class RoutineWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val json = Json(builderAction = RoutineAlarmReceiver.JsonSettingsLambda)
        val itineraries = ArrayList(
            json.decodeFromString<List<ItinerarySteps>>(inputData.getString("itineraries") ?: "[]")
        )
        Tasks.await(
            RoutineService.searchItineraries(
                applicationContext, itineraries, inputData.getInt("type", 3), inputData.getInt("alarm_type", -1)
            )
        )
        return Result.success()
    }

    /** Expedited work runs as a foreground service before Android 12 and needs its notification. */
    override fun getForegroundInfo(): ForegroundInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                RoutineService.SEARCH_NOTIFICATION_ID, RoutineService.searchingNotification(applicationContext),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(RoutineService.SEARCH_NOTIFICATION_ID, RoutineService.searchingNotification(applicationContext))
        }
}
