/*
 * Drives routine reminders from alarm broadcasts. A type 4 broadcast carries a routine's departure
 * and return itineraries, its weekday calendar and its return time, and scheduleAlarms turns these
 * into two exact alarms: a type 3 broadcast that starts the itinerary search, and a new type 4
 * broadcast that repeats the scheduling. Types 3 and 5 pass the itineraries to RoutineWorker or to
 * RoutineService, depending on the remote config flag use_worker. When the itinerary extras cannot
 * be read, enqueueRecoveryWork queues a single RecoveryRoutinesItineraries job that waits for a
 * network connection. buildResultIntent and showRoutineNotification are companion helpers: the
 * first picks the screen to open for a search result, the second posts the routine notification
 * with its tap intent, dismiss intent and two action intents.
 */
package com.fenrevo.fenrevo.receivers

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.activities.SearchResultsActivity
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.services.RoutineService
import com.fenrevo.fenrevo.tasks.configCiudadType
import com.fenrevo.fenrevo.workers.RecoveryRoutinesItineraries
import com.fenrevo.fenrevo.workers.RoutineWorker
import app.util.AppUtils
import app.util.AppUtils2
import app.routines.RoutinesSetupViewModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own: everything it needs arrives as intent extras. The scheduling and
 * notification helpers sit in the companion, so they can be called without a receiver instance.
 */
class RoutineAlarmReceiver : BroadcastReceiver() {

    /**
     * Parses each step's toString() output as a JSON object, so that output must be JSON object
     * text or JSONObject throws JSONException. The key step is then set to 0 on every element,
     * overwriting any value it had. An empty list gives "[]".
     */
    fun itinerariesToJson(itineraries: ArrayList<ItinerarySteps>): String {
        val jsonArray = JSONArray()
        // Se crea una configuración de Json cuyo resultado no se utiliza
        Json(builderAction = JsonSettingsLambda)

        for (itineraryStep in itineraries) {
            val itineraryJson = JSONObject(itineraryStep.toString())
            itineraryJson.put("step", 0)
            jsonArray.put(itineraryJson)
        }

        return jsonArray.toString()
    }

    /**
     * Settings for a kotlinx Json instance: unknown keys are skipped, and lenient parsing accepts
     * non-strict input such as unquoted strings.
     */
    object JsonSettingsLambda : (JsonBuilder) -> Unit {
        override fun invoke(json: JsonBuilder) {
            json.ignoreUnknownKeys = true
            json.isLenient = true
        }
    }


    /**
     * Dispatches on the integer extra type. A missing type reads as -1 and, like any value other
     * than 3, 4 or 5, does nothing beyond the log line.
     */
    override fun onReceive(context: Context, intent: Intent) {

        println("Ualabee routines: Nuevo intent recibido")

        val type = intent.getIntExtra("type", -1)
        when(type) {
            4 -> {
                println("Ualabee routines: Programando alarmas")
                // 1. Programar alarmas en base a los itinerarios de las rutinas

                val alarmType = intent.getIntExtra("alarm_type", -1)
                // The first attempt expects a primitive BooleanArray, and an absent extra gives
                // seven false days. If the extra is an array of another type, the cast throws
                // ClassCastException; the catch branch logs it to Crashlytics and then converts
                // the array.
                val calendarAsBooleanArray = try {
                    intent.getSerializableExtra("routine_calendar") as BooleanArray? ?: booleanArrayOf(false, false, false, false, false, false, false)
                } catch (e: Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance()
                        .log("E/${RoutineAlarmReceiver::class.java.name}" + "RoutineAlarmReceiver-Line: ${AppUtils2.getLineNumber()}")
                    FirebaseCrashlytics.getInstance().recordException(e)
                    // El calendario puede llegar como un arreglo de objetos Boolean
                    val booleanArray = intent.getSerializableExtra("routine_calendar") as Array<*>? ?: arrayOfNulls<Boolean>(7).apply {
                        fill(false)
                    }

                    // Each element is cast to Boolean and copied by index into a fresh seven-slot
                    // array, so the result always has seven entries.
                    val calendarArray = booleanArrayOf(false, false, false, false, false, false, false)
                    for (index in booleanArray.indices) {
                        calendarArray[index] = booleanArray[index] as Boolean
                    }
                    calendarArray
                }
                val returnRoutineTime = intent.getStringExtra("return_routine_time")
                val currentTimeForAlarms = System.currentTimeMillis()
                // The search alarm fires 40 minutes from now: 1000 * 60 * 40 = 2,400,000 ms, so a
                // broadcast handled at 08:00 schedules the search for 08:40. The same value goes
                // to recovery work as alarm_time_in_millis.
                val rescheduleTimeForAlarms = currentTimeForAlarms + 1000 * 60 * 40

                var departureItineraries: ArrayList<ItinerarySteps>? = null
                var returnItineraries: ArrayList<ItinerarySteps>? = null
                try {
                    departureItineraries = intent.getParcelableArrayListExtra<ItinerarySteps>("departure_itineraries")

                    returnItineraries = intent.getParcelableArrayListExtra<ItinerarySteps>("return_itineraries")

                    // Clears any queued recovery request first. enqueueRecoveryWork uses
                    // ExistingWorkPolicy.KEEP, so a leftover request under the same name would
                    // make the new one be ignored.
                    WorkManager.getInstance(context).cancelUniqueWork("recoveryRoutinesItineraries")

                    // When either list is missing, recovery work is queued, but control still
                    // falls through to scheduleAlarms. That call then skips every step that needs
                    // the missing list.
                    if (departureItineraries == null || returnItineraries == null ) {
                        FirebaseCrashlytics.getInstance()
                            .log("E/${RoutineAlarmReceiver::class.java.name}" + "UalabeeUser.onComplete:Line: ${AppUtils2.getLineNumber()}")
                        enqueueRecoveryWork(
                            alarmType = alarmType,
                            rescheduleTime = rescheduleTimeForAlarms,
                            context = context,
                            exception = NullPointerException("departureItineraries or returnItineraries is equals to null")
                        )
                    }

                } catch (e: Exception) {
                    // An exception while reading the extras returns without scheduling anything.
                    // The recovery work queued here takes the exception and records it in
                    // Crashlytics.
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().log("E/${RoutineAlarmReceiver::class.java.name}" + "UalabeeUser.onComplete:Line: ${AppUtils2.getLineNumber()}")
                    enqueueRecoveryWork(
                        alarmType = alarmType,
                        rescheduleTime = rescheduleTimeForAlarms,
                        context = context,
                        exception = e
                    )
                    return
                }

                // Reached only when reading the extras did not throw. Either list may still be
                // null here.
                scheduleAlarms(
                    context = context,
                    departureItineraries = departureItineraries,
                    returnRoutineTime = returnRoutineTime,
                    routineCalendar = calendarAsBooleanArray,
                    alarmType = alarmType,
                    returnItineraries = returnItineraries,
                    rescheduleTime = rescheduleTimeForAlarms
                )
            }
            
            3, 5 -> {

                // A missing itineraries extra becomes an empty list, so both paths below still
                // run, with no itineraries.
                var finalItineraries = intent.getParcelableArrayListExtra<ItinerarySteps>("itineraries") ?: ArrayList()

                // Called before the remote config flag is read. The flag is read twice, once for
                // the log line and once for the branch.
                AppUtils2.ensureInitialized()
                println("Ualabee routines: use_worker = ${FirebaseRemoteConfig.getInstance().getBoolean("use_worker")}")

                if (FirebaseRemoteConfig.getInstance().getBoolean("use_worker")) {
                    // Runs as expedited work when quota allows. With no quota left,
                    // RUN_AS_NON_EXPEDITED_WORK_REQUEST runs it as ordinary work instead of
                    // failing it.
                    val routineWorkerRequestBuilder = OneTimeWorkRequestBuilder<RoutineWorker>()
                    routineWorkerRequestBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)

                    // WorkManager Data holds only primitives and strings, so the itinerary list
                    // travels as the JSON text from itinerariesToJson. The service path below
                    // passes the Parcelable list directly.
                    val routineWorkerData = Data.Builder()
                        .putInt("type", type)
                        .putInt("alarm_type", intent.getIntExtra("alarm_type", -1))
                        .putString("itineraries", itinerariesToJson(finalItineraries))
                        .build()

                    val routineWorkerRequest = routineWorkerRequestBuilder
                        .setInputData(routineWorkerData)
                        .build()

                    // A plain enqueue, not unique work, so two alarms in quick succession start
                    // two independent worker runs.
                    WorkManager.getInstance(context).enqueue(routineWorkerRequest)
                } else {
                    val intentService = Intent(context, RoutineService::class.java)

                    intentService.putParcelableArrayListExtra("itineraries", finalItineraries)
                    intentService.putExtra("type", type)
                    intentService.putExtra("alarm_type", intent.getIntExtra("alarm_type", -1))

                    // From Android 8.0 the service is started with startForegroundService, which
                    // requires RoutineService to call startForeground shortly after it starts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intentService)
                    } else {
                        context.startService(intentService)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Sorts the caller's list in place by result start time. compareBy orders null before any
         * value, so items with a null result or a null start time come first. Returns the first
         * element, or null for an empty list.
         */
        fun getEarliestItinerary(itineraries: ArrayList<ItinerarySteps>): ItinerarySteps? {
            itineraries.sortWith(compareBy<ItinerarySteps> { it.result?.startTime })
            return if (itineraries.size > 0) itineraries[0] else null
        }

        /**
         * Always schedules the next itinerary search when the list for alarmType exists. It
         * schedules the self-repeating type 4 broadcast only when both the departure list and the
         * return time are present.
         */
        fun scheduleAlarms(
            context: Context,
            departureItineraries: ArrayList<ItinerarySteps>?,
            returnRoutineTime: String?,
            routineCalendar: BooleanArray,
            alarmType: Int,
            returnItineraries: ArrayList<ItinerarySteps>?,
            rescheduleTime: Long
        ) {

            val mAlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Below R only FLAG_UPDATE_CURRENT is set, so any existing matching PendingIntent
            // gets the new extras.
            val pendingItFlags = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // FLAG_IMMUTABLE is added on Android 11 and later; FLAG_UPDATE_CURRENT makes an
                // existing matching PendingIntent take the new extras.
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

            // Stays null unless both the departure list and the return time exist; in that case no
            // reschedule alarm is set.
            var nearAlarm: Calendar? = null

            // Almacenar la alarma más cercana
            var finalAlarmType = alarmType
            if (departureItineraries != null && returnRoutineTime != null) {
                // computeAlarmBundle returns the nearest upcoming alarm time under nearDate and an
                // alarm type under alarmType.
                val nearAlarmBundle =
                    RoutinesSetupViewModel.computeAlarmBundle(departureItineraries, routineCalendar, returnRoutineTime)
                nearAlarm = nearAlarmBundle.getSerializable("nearDate") as Calendar
                // The search alarm below still uses the incoming alarmType. finalAlarmType goes
                // only into the type 4 intent, so it decides which list the next cycle searches: 0
                // selects departures, any other value selects returns.
                finalAlarmType = nearAlarmBundle.getInt("alarmType")
            }

            // 1. Primero, programar la alarma de búsqueda de itinerarios
            scheduleItinerariesAlarm(
                context = context,
                departureItineraries = departureItineraries,
                returnItineraries = returnItineraries,
                alarmType = alarmType,
                rescheduleTime = rescheduleTime
            )

            // 2. Programar la próxima alarma de reprogramación
            if (returnRoutineTime != null && departureItineraries != null) {

                // Targets this receiver explicitly and sets the package, so the broadcast is
                // delivered only to this app's receiver.
                val itIntent = Intent(context, RoutineAlarmReceiver::class.java)
                itIntent.setPackage(context.packageName)
                itIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // 4 = Reprogramar las alarmas
                itIntent.putExtra("type", 4)
                itIntent.putExtra("alarm_type", finalAlarmType)
                // Passes the same lists, calendar and return time back in, so the next type 4
                // broadcast can repeat this computation without any stored state.
                itIntent.putParcelableArrayListExtra("departure_itineraries", departureItineraries)
                itIntent.putParcelableArrayListExtra("return_itineraries", returnItineraries)
                itIntent.putExtra("routine_calendar", routineCalendar)
                itIntent.putExtra("return_routine_time", returnRoutineTime)

                // Request code 0 keeps this PendingIntent apart from the search alarm, which uses
                // request code 3. PendingIntent matching ignores extras, so if both used the same
                // code, FLAG_UPDATE_CURRENT would overwrite the other alarm's extras.
                val pendingIntent =
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        itIntent,
                        pendingItFlags
                    )

                if (nearAlarm != null) {
                    println(
                        "Ualabee routines: Alarma 1 programada: ${Date(nearAlarm.timeInMillis)}"
                    )
                    // For example, a nearDate of Monday 07:30 schedules the next type 4 broadcast
                    // for then, and that broadcast works out the alarm after it.
                    AppUtils.scheduleExactAlarm(context, nearAlarm.timeInMillis, pendingIntent)
                }

            }
        }

        /**
         * Schedules one type 3 broadcast at rescheduleTime that carries the list matching
         * alarmType. When that list is null, nothing is scheduled and nothing is logged.
         */
        fun scheduleItinerariesAlarm(
            context: Context,
            departureItineraries: ArrayList<ItinerarySteps>?,
            returnItineraries: ArrayList<ItinerarySteps>?,
            alarmType: Int,
            rescheduleTime: Long
        ) {

            val pendingItFlags = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

            // Tipo de alarma 0 = ida, cualquier otro = vuelta
            val itinerariesToSearch =
                if (alarmType == 0) {
                    departureItineraries
                } else {
                    returnItineraries
                }

                if (itinerariesToSearch != null) {

                    val itIntent = Intent(context, RoutineAlarmReceiver::class.java)
                    itIntent.setPackage(context.packageName)
                    itIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    itIntent.putExtra("type", 3)
                    itIntent.putParcelableArrayListExtra("itineraries", itinerariesToSearch)
                    itIntent.putExtra("alarm_type", alarmType)

                    // Request code 3 identifies the search alarm. Every call builds an intent with
                    // the same target and request code, so FLAG_UPDATE_CURRENT reuses one
                    // PendingIntent and replaces its itineraries and alarm_type extras.
                    val pendingIntent =
                        PendingIntent.getBroadcast(
                            context,
                            3,
                            itIntent,
                            pendingItFlags
                        )
                    AppUtils.scheduleExactAlarm(
                        context,
                        rescheduleTime,
                        pendingIntent
                    )

                    val date = Date(rescheduleTime)
                    val dateTime = date.toString()
                    println("Ualabee routines: Alarma 0 programada: $dateTime")
                }

        }

        /**
         * Queues one RecoveryRoutinesItineraries job that runs only while a network connection is
         * available. A null alarmType or rescheduleTime is left out of the input data rather than
         * written, so the worker sees that key as absent.
         */
        fun enqueueRecoveryWork(
            alarmType: Int?,
            rescheduleTime: Long?,
            context: Context,
            exception: Exception?
        ) {

            // Crashlytics records the exception here, so the callers in onReceive pass it in
            // rather than recording it themselves.
            if (exception != null) {
                FirebaseCrashlytics.getInstance().recordException(exception)
            }

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val recoveryRoutinesItinerariesRequestBuilder =
                OneTimeWorkRequestBuilder<RecoveryRoutinesItineraries>()

            // Runs as expedited work when quota allows; otherwise it falls back to ordinary work
            // instead of failing.
            recoveryRoutinesItinerariesRequestBuilder.setExpedited(
                OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST
            )

            recoveryRoutinesItinerariesRequestBuilder.setConstraints(constraints)

            val workerBuilder = Data.Builder()
            if (alarmType != null) {
                workerBuilder.putInt("alarm_type", alarmType)
            }
            if (rescheduleTime != null) {
                workerBuilder.putLong("alarm_time_in_millis", rescheduleTime)
            }

            val data = workerBuilder.build()

            recoveryRoutinesItinerariesRequestBuilder.setInputData(data)

            val recoveryRoutinesItinerariesRequest = recoveryRoutinesItinerariesRequestBuilder
                .build()

            // KEEP leaves any pending or running request under this name in place and drops the
            // new one, so at most one recovery job is queued at a time.
            WorkManager.getInstance(context).
            enqueueUniqueWork(
                "recoveryRoutinesItineraries",
                ExistingWorkPolicy.KEEP,
                recoveryRoutinesItinerariesRequest
            )
        }


        /**
         * Picks the screen for a finished search. Exactly one itinerary opens the details screen;
         * any other count, zero included, opens the results list. Both intents carry the alarm
         * type, the city config when it is not null, and a flag asking the screen to start trip
         * mode.
         */
        fun buildResultIntent(
            itineraries: ArrayList<ItinerarySteps>,
            configCiudad: ConfigCiudad?,
            context: Context,
            searchResult: CommonResult?,
            alarmType: Int
        ): Intent {

            val intent: Intent

            // Si hay un solo itinerario se abrira la pantalla de detalles
            if (itineraries.size == 1) {

                intent = Intent(
                    context,
                    SearchResultDetailsActivity::class.java
                )
                if (configCiudad != null) {
                    intent.putExtra("extra-config-ciudad", configCiudad)
                }
                intent.putExtra("extra-alarm-type", alarmType)

                intent.putExtra(
                    "result-type",
                    0
                )
                // The details screen receives the searchResult parameter, not the single
                // itinerary's own result, and result-type is fixed at 0.
                intent.putExtra(
                    "extra-result",
                    searchResult as Parcelable?
                )

                // Si no, se abrirá la pantalla de lista de itinerarios
            } else {
                intent = Intent(
                    context,
                    SearchResultsActivity::class.java
                )
                if (configCiudad != null) {
                    intent.putExtra("extra-config-ciudad", configCiudad)
                }
                intent.putExtra("extra-alarm-type", alarmType)

                // Primero se convertirá la lista de itinerarios en una lista de resultados
                val searchResultsArray: ArrayList<CommonResult> =
                    ArrayList()
                // Itineraries with a null result are dropped, so the list can hold fewer results
                // than there are itineraries. For example, three itineraries with one null result
                // give two entries.
                for (itinerary in itineraries) {
                    val itineraryResult = itinerary.result
                    if (itineraryResult != null) {
                        searchResultsArray.add(itineraryResult)
                    }
                }

                intent.putParcelableArrayListExtra(
                    "search-results",
                    searchResultsArray
                )
            }
            intent.putExtra(
                "extra-start-trip-mode-from-notification-click",
                true
            )
            return intent
        }

        /**
         * Changes both caller intents in place: the cancel intent becomes the dismiss intent and
         * the launch intent becomes the tap intent. shouldShowMainGroup chooses the from tag,
         * whether the dismiss intent gets analytics extras, and the request codes that keep the
         * two variants' broadcasts apart.
         */
        fun showRoutineNotification(
            context: Context,
            summaryAlarmString: String,
            subText: String,
            shouldShowMainGroup: Boolean,
            commonLaunchTripModeIntent: Intent?,
            commonCancelTripModeIntent: Intent?,
            resultItinerary: CommonResult?,
            configCiudad: ConfigCiudad
        ) {
            val channelId = context.getString(R.string.fenrevo_routines_notification_channel_id)

            val mBuilder = NotificationCompat.Builder(context, channelId)
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Only notification channel is required on devices
            // running Android 8.0 (Oreo) and higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelName = context.getString(R.string.fenrevo_routines_notification_channel_name)
                val channelDescription = context.getString(R.string.fenrevo_routines_notification_channel_description)

                // A one-entry pattern of 0 ms, a null sound and low importance make the channel
                // quiet. Creating a channel whose id already exists does not change its
                // importance, so these settings take effect only on first creation.
                val vibrationPattern = LongArray(1)
                vibrationPattern[0] = 0
                var importance = NotificationManager.IMPORTANCE_LOW

                val channel = NotificationChannel(
                    channelId,
                    channelName,
                    importance
                )

                channel.vibrationPattern = vibrationPattern
                channel.enableVibration(true)
                channel.setShowBadge(true)
                channel.setSound(null, null)
                channel.description = channelDescription
                mNotificationManager.createNotificationChannel(channel)
            }

            mBuilder.setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(summaryAlarmString)
                    .bigText(subText))

            // Analytics extras shared by the dismiss and tap intents. lat and lng are added only
            // when the user has a location.
            val mFirebaseAnalyticsBundle = Bundle()
            mFirebaseAnalyticsBundle.putString("user_id", UalabeeUser.getInstance().getUserId())
            mFirebaseAnalyticsBundle.putString("os", "android")

            if (UalabeeUser.getInstance().getLocation() != null) {
                mFirebaseAnalyticsBundle.putDouble("lat", UalabeeUser.getInstance().getLocation().latitude)
                mFirebaseAnalyticsBundle.putDouble("lng", UalabeeUser.getInstance().getLocation().longitude)
            }
            mFirebaseAnalyticsBundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
            mFirebaseAnalyticsBundle.putString("user_gender", UalabeeUser.getInstance().getGender())

            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // The stored city config is JSON read back with Gson. When it is present, its cityId
            // goes into the analytics extras and a routine_notification_show event is logged. When
            // it is absent or empty, city_id is "-1" and no event is logged.
            val mLastCityConfig = preferences.getString("last-city-config-v1", "")
            var mConfigCiudad: ConfigCiudad
            if (mLastCityConfig != null && mLastCityConfig != "") {
                mConfigCiudad = Gson().fromJson<Any>(mLastCityConfig, configCiudadType) as ConfigCiudad

                mFirebaseAnalyticsBundle.putString("city_id", mConfigCiudad.cityId.toString())

                AppUtils2.logEvent(context, "routine_notification_show", AppUtils.buildAnalyticsBundle(mConfigCiudad))
            } else {
                mFirebaseAnalyticsBundle.putString("city_id", "-1")
            }

            val pendingItFlags = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

            // Delete Intent
            commonCancelTripModeIntent?.putExtra("type", "routines_notif_dismiss")
            // The dismiss intent copies the city config from the launch intent's
            // extra-config-ciudad; with no launch intent, this value is null.
            commonCancelTripModeIntent?.putExtra("configCiudad", commonLaunchTripModeIntent?.getParcelableExtra<ConfigCiudad>("extra-config-ciudad"))
            // Only the variant that does not show the main group gets the analytics extras on
            // dismiss; the main group variant gets only the from tag.
            if (shouldShowMainGroup) {
                commonCancelTripModeIntent?.putExtra("from", "suggest_start_trip_mode_notification")
            } else {
                commonCancelTripModeIntent?.putExtras(mFirebaseAnalyticsBundle)
                commonCancelTripModeIntent?.putExtra("from", "arrival_time_notification")
            }
            // Request codes 1 and 0 keep the two variants' delete PendingIntents separate, since
            // intents that differ only in extras would otherwise match the same PendingIntent.
            commonCancelTripModeIntent?.let {
                val deletePIntent = PendingIntent.getBroadcast(
                    context, if (shouldShowMainGroup) 1 else 0, it, pendingItFlags
                )
                mBuilder.setDeleteIntent(
                    deletePIntent
                )
            }

            // Regular Intent
            commonLaunchTripModeIntent?.putExtras(mFirebaseAnalyticsBundle)
            commonLaunchTripModeIntent?.putExtra("type", "routines_notif_click")
            // CLEAR_TOP together with SINGLE_TOP delivers the intent to an existing instance of
            // the target screen at the top of its task, instead of creating a new one.
            commonLaunchTripModeIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
            commonLaunchTripModeIntent?.putExtra("key-is-opened-from-notification-or-deeplink", true)
            commonLaunchTripModeIntent?.let {
                // The tap PendingIntent uses request code 0. On Android 12 and later, the start
                // action below asks for the same intent and code, so it gets this same
                // PendingIntent.
                mBuilder.setContentIntent(PendingIntent.getActivity(
                    context, 0, it, pendingItFlags
                ))
            }

            mBuilder.setColor(context.resources.getColor(R.color.colorPrimary))
                .setAutoCancel(true).setColorized(true)
                .setSmallIcon(R.drawable.ic_icon)
                .setSound(null)
                .setVibrate(null)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentTitle(summaryAlarmString)
                .setStyle(NotificationCompat.BigTextStyle()
                    .setBigContentTitle(summaryAlarmString)
                    .bigText(subText))
                .setContentText(subText)

            AppUtils2.ensureInitialized()

            // Used for the start action only before Android 12, or when there is no launch intent.
            // It carries the city config and the from tag but none of the analytics extras.
            val launchTripModeIntent = Intent(context, NotificationActionClickReceiver::class.java)
            launchTripModeIntent.putExtra("type", "routines_notif_action_click")

            if (commonLaunchTripModeIntent?.getParcelableExtra<ConfigCiudad>("extra-config-ciudad") != null) {
                launchTripModeIntent.putExtra("configCiudad", commonLaunchTripModeIntent.getParcelableExtra<ConfigCiudad>("extra-config-ciudad"))
            }

            if (shouldShowMainGroup) {
                launchTripModeIntent.putExtra("from", "suggest_start_trip_mode_notification")
            } else {
                launchTripModeIntent.putExtra("from", "arrival_time_notification")
            }
            launchTripModeIntent.putExtra("key-is-opened-from-notification-or-deeplink", true)

            // From Android 12 a receiver that a notification action starts may not open a screen (a
            // trampoline): there the action opens what the notification's tap opens, itself.
            val launchPIntent =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && commonLaunchTripModeIntent != null) {
                    PendingIntent.getActivity(context, 0, commonLaunchTripModeIntent, pendingItFlags)
                } else {
                    PendingIntent.getBroadcast(
                        context, if (shouldShowMainGroup) 1 else 0, launchTripModeIntent, pendingItFlags
                    )
                }

            // Target of the decline action. It carries the trip result, the configCiudad parameter
            // rather than the stored city config, and a flag that enables background tracking.
            val cancelTripModeIntent = Intent(context, NotificationActionClickReceiver::class.java)
            cancelTripModeIntent.putExtra("enable_background_tracking", true)
            cancelTripModeIntent.putExtra("common_result", resultItinerary as Parcelable?)
            cancelTripModeIntent.putExtra("config_ciudad", configCiudad)
            cancelTripModeIntent.putExtra("key-is-opened-from-notification-or-deeplink", true)

            val cancelPIntent =
                PendingIntent.getBroadcast(
                    context, pendingItFlags, cancelTripModeIntent, pendingItFlags
                )
            mBuilder.addAction(R.drawable.ic_notification_start_trip,
                context.resources.getString(R.string.notification_realtime_tracking_off_title),
                launchPIntent)

            mBuilder.addAction(R.drawable.ic_notification_reject_trip,
                context.getString(R.string.frm_search_details_decline_route), cancelPIntent)

            // With the fixed id 1004, a new routine notification replaces the one currently shown
            // instead of stacking with it.
            mNotificationManager.notify(1004, mBuilder.build())
        }
    }
}
