/*
 * Runs a step-by-step setup of two linked trips, a departure routine and a return routine, and
 * saves them. The ViewModel keeps working copies of both routines, while the companion holds
 * pending copies that step screens fill in. Pending values win when step intents are built, and
 * commitPendingRoutines copies them into the working copies just before a save. onIntent handles
 * each UI intent: it edits pending data or builds the next screen's extras, then posts
 * RoutinesUiState values. Saving goes through saveRoutinesWithChecks, which checks the battery
 * exemption, plans trips, schedules an exact alarm, stores selections and sends both routines to
 * the server.
 */
package app.routines

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.PowerManager
import android.provider.Settings
import androidx.core.os.bundleOf
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.UalabeeApplication
import com.fenrevo.fenrevo.activities.RoutinesSetupActivity.Companion.EditMode
import com.fenrevo.fenrevo.activities.RoutinesSetupActivity.Companion.SetupStep as RoutineStep
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.exceptions.BatteryOptimizationsException
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.Routine
import com.fenrevo.fenrevo.objects.RoutineCalendar
import com.fenrevo.fenrevo.objects.TripDetail
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.receivers.RoutineAlarmReceiver
import com.fenrevo.fenrevo.tasks.TripPlanner
import app.styles.ApiClient
import app.styles.BuildConfig
import app.util.AppUtils
import app.util.AppUtils2
import app.util.RealtimeRepository
import app.state.RoutinesUiState
import app.intents.RoutinesSetupIntent
import app.base.BaseViewModel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Every UI state is published through the inherited state holder with postValue, including from
 * Task listeners and coroutine blocks. Screens talk to it only through onIntent, so the order in
 * which intents arrive decides how pending and working routines evolve.
 */
class RoutinesSetupViewModel(application: Application) : BaseViewModel<RoutinesSetupIntent>(application) {

    /**
     * The application context is held instead of an activity, so preferences, resources, analytics
     * and alarm scheduling keep working after the screen that sent an intent is gone.
     */
    private val appContext = getApplication<UalabeeApplication>().applicationContext
    /**
     * Working copy of the departure routine. processPlaceIntent replaces it with a copy of the
     * user's first stored routine, and only this class can swap the object, although the save flow
     * and other callers mutate its fields in place.
     */
    var departureRoutine = Routine()
        private set
    /**
     * Working copy of the return routine, kept in step with departureRoutine. Each end of it
     * mirrors the opposite end of the departure: its start is the departure's destination and its
     * destination is the departure's start.
     */
    var returnRoutine = Routine()
        private set

    /**
     * Becomes true only at the end of processPlaceIntent. Refresh checks it, so a refresh that
     * arrives before the first load neither clears pending edits nor posts Unavailable.
     */
    private var initialized = false
    /**
     * Set when a place arrives with the entry intent and the user has no routines yet. While it is
     * true, choosing a start point in applyPlaceSelection skips the arrival step and goes straight
     * to the days-and-times picker.
     */
    private var hasPendingPlace = false

    companion object {

        /**
         * Shared by every instance because it lives in the companion. commitPendingRoutines sets
         * it when a new calendar was picked, saveRoutinesWithChecks reads it to decide whether to
         * re-plan, and it is cleared after a successful plan.
         */
        var scheduleChanged = false
        /**
         * Also companion-wide. It is set when the chosen trip options differ from the saved ones,
         * both in TripsSelected and in commitPendingRoutines, and it is passed to
         * saveRoutinesWithChecks as one of the triggers for re-planning.
         */
        var itinerariesChanged: Boolean = false

        /**
         * Collects edits from the step screens before they are committed. A latitude of 0.0, an
         * empty calendar array or an empty itinerary list each mean "not edited".
         * commitPendingRoutines and createNavigationIntent rely on these markers, and both pending
         * objects are replaced with fresh Routine() instances after a commit or reset.
         */
        var pendingDepartureRoutine = Routine()

        var pendingReturnRoutine = Routine()

        /**
         * Finds the next alarm moment over all selected weekdays and returns it under "nearDate"
         * together with "alarmType". Without an earliest itinerary, only the return time counts
         * and the type is 1. With one, each day gets an alarm an hour before that itinerary's
         * start time of day, and a day whose slot is already past may switch to that day's return
         * alarm. In both branches the earliest candidate over all days is kept.
         */
        fun computeAlarmBundle(
            itineraries: ArrayList<ItinerarySteps>,
            routineCalendar: BooleanArray,
            returnRoutineTime: String
        ): Bundle {

            // The choice of which itinerary is earliest is made by RoutineAlarmReceiver; a null
            // result sends the computation down the return-time-only branch.
            val earliestSteps = RoutineAlarmReceiver.getEarliestItinerary(itineraries)
            PreferenceManager.getDefaultSharedPreferences(UalabeeApplication.getAppContext())

            // nearDate stays null when no day in routineCalendar is true, when the time fails to
            // parse or when the itinerary has no result. In that case the bundle holds a null
            // "nearDate".
            var nearDate: Calendar? = null
            var alarmType = 0

            if (earliestSteps == null) {
                val currentDate = Date(System.currentTimeMillis())
                // The boolean at index i is the weekday that computeNextAlarm builds from
                // DAY_OF_WEEK i + 2, so index 0 maps to Calendar.MONDAY (2) and index 5 maps to
                // Calendar.SATURDAY (7).
                for ((dayIndex, dayOfWeek) in routineCalendar.withIndex()) {
                    if (dayOfWeek) {
                        println("Acme routines: returnRoutineTime $returnRoutineTime")
                        // returnRoutineTime is parsed with the shared time format, for example
                        // "17:30". A null parse result skips that day rather than failing the
                        // whole computation.
                        val minDeparture = RealtimeRepository.timeFormat().parse(returnRoutineTime)
                        if (minDeparture != null) {
                            val calendar = computeNextAlarm(minDeparture, dayIndex, currentDate)
                            // Keeps the smallest instant across days. For example, candidates next
                            // Monday 16:30 and this Wednesday 16:30 keep Wednesday if Wednesday
                            // comes first from now.
                            if (nearDate == null || nearDate.timeInMillis > calendar.timeInMillis) {
                                nearDate = calendar
                            }
                        }
                    }
                }
                alarmType = 1
            } else {
                // Without a result on the earliest itinerary, no day is examined, so nearDate
                // stays null and alarmType stays 0.
                val earlierItinerary = earliestSteps.result
                if (earlierItinerary != null) {
                    println("Acme routines: earlierItinerary ${Date(earlierItinerary.startTime)}")
                    val currentDate = Date(System.currentTimeMillis())
                    for ((dayIndex, dayOfWeek) in routineCalendar.withIndex()) {
                        if (dayOfWeek) {
                            // Subtracting 3600000 ms gives the moment one hour before the
                            // itinerary starts. Only its hour, minute and second in the default
                            // time zone are reused, so a start at 07:45 on any date yields 06:45
                            // on the weekday being built.
                            val minDeparture = Date(earlierItinerary.startTime - 3600000)
                            var calendarDay = Calendar.getInstance()
                            // Moves the calendar to the requested weekday within the current
                            // calendar week, keeping today's date context, before the time of day
                            // is applied.
                            calendarDay.set(Calendar.DAY_OF_WEEK, dayIndex + 2)
                            calendarDay.set(Calendar.HOUR_OF_DAY, minDeparture.hours)
                            calendarDay.set(Calendar.MINUTE, minDeparture.minutes)
                            calendarDay.set(Calendar.SECOND, minDeparture.seconds)
                            calendarDay.set(Calendar.MILLISECOND, 0)

                            // If this week's departure alarm for the day is already past, it moves
                            // a week ahead, and the return alarm for the same weekday is computed
                            // as well. The sooner of the two wins. For example, at Monday 10:00 a
                            // 06:45 departure alarm becomes next Monday, but an 18:00 return gives
                            // Monday 17:00 today, which replaces it and sets alarmType to 1.
                            if (currentDate.time > calendarDay.timeInMillis) {
                                calendarDay.set(Calendar.WEEK_OF_MONTH, calendarDay[Calendar.WEEK_OF_MONTH] + 1)
                                println("Acme routines: returnRoutineTime $returnRoutineTime")
                                val minDeparture = RealtimeRepository.timeFormat().parse(returnRoutineTime)
                                if (minDeparture != null) {
                                    val returnAlarm = computeNextAlarm(minDeparture, dayIndex, currentDate)
                                    if (calendarDay.timeInMillis > returnAlarm.timeInMillis) {
                                        calendarDay = returnAlarm
                                        alarmType = 1
                                    }
                                }
                            }

                            // Across all selected days the earliest candidate, departure or
                            // return, becomes nearDate.
                            if (nearDate == null || nearDate.timeInMillis > calendarDay.timeInMillis) {
                                nearDate = calendarDay
                            }
                        }
                    }
                }
            }

            // scheduleRoutineAlarms reads these two keys back: it casts "nearDate" to Calendar and
            // reads "alarmType" with a default of 0.
            return bundleOf("nearDate" to nearDate, "alarmType" to alarmType)
        }

        /**
         * This builds the alarm for weekday dayIndex (0 = Monday), one hour before
         * minDeparture. It is pushed one week ahead when that moment is already past. For example,
         * a return at 18:00 gives 17:00.
         */
        fun computeNextAlarm(
            minDeparture: Date,
            dayIndex: Int,
            currentDate: Date
        ): Calendar {
            // Only a log line. Callers pass an already parsed Date, so nothing is parsed here.
            println("Acme routines: parce successful")
            // 3600000 ms is one hour, so a departure of 18:00 yields an alarm time of 17:00.
            val alarmTime = Date(minDeparture.time - 3600000)
            val calendarDay = Calendar.getInstance()
            calendarDay.set(Calendar.DAY_OF_WEEK, dayIndex + 2)
            calendarDay.set(Calendar.HOUR_OF_DAY, alarmTime.hours)
            calendarDay.set(Calendar.MINUTE, alarmTime.minutes)
            calendarDay.set(Calendar.SECOND, alarmTime.seconds)
            calendarDay.set(Calendar.MILLISECOND, 0)
            // When the slot on that weekday of the current week has passed, WEEK_OF_MONTH is
            // increased by one, and the lenient calendar moves the date seven days ahead. For
            // example, on Tuesday 09:00 with dayIndex 0 and an alarm at 17:00, this week's Monday
            // 17:00 is past, so next Monday 17:00 is returned.
            if (currentDate.time > calendarDay.timeInMillis) {
                calendarDay.set(
                    Calendar.WEEK_OF_MONTH,
                    calendarDay[Calendar.WEEK_OF_MONTH] + 1
                )
            } else {
                calendarDay.set(Calendar.HOUR_OF_DAY, alarmTime.hours)
                calendarDay.set(Calendar.MINUTE, alarmTime.minutes)
                calendarDay.set(Calendar.SECOND, alarmTime.seconds)
            }
            return calendarDay
        }

        @JvmStatic
        fun saveRoutines(routines: ArrayList<Routine>, context: Context) {
            val departureRoutine = routines[0]
            val returnRoutine = routines[1]
            val searchResultsForRoutines = JSONObject().apply {
                put("from_name", departureRoutine.fromName)
                put("to_name", departureRoutine.toName)
                put("departure_search_results", departureRoutine.searchResultsSelected)
                put("return_search_results", returnRoutine.searchResultsSelected)
            }
            val sharedPref =
                context.getSharedPreferences(context.getString(R.string.app_prefs), Context.MODE_PRIVATE)
            sharedPref.edit().putString(
                "search-results-selected-in-routines", searchResultsForRoutines.toString()
            ).apply()
            println("Acme routines: sharedPref actualizadas")
        }

        /**
         * Blocks on a network request, so saveRoutinesWithChecks runs it on its own thread. It
         * sends a PUT of {city_id, routines: [departure, return]} and completes the task with true
         * as soon as the response carries a "result" array. Only after that does it log an
         * analytics event that carries the returned routine ids, the endpoints, the times and
         * every itinerary option.
         */
        fun saveRoutinesToServer(
            departureRoutine: Routine,
            returnRoutine: Routine,
            taskCompletionSource: TaskCompletionSource<Boolean>,
            context: Context
        ) {
            val url = "${ApiClient.baseUrl()}routines/"
            println("url = $url")
            val params = JSONObject()
            params.put("city_id", departureRoutine.cityId)
            try {
                val routines = JSONArray()
                // Each Routine's toString output must be JSON object text. The JSONObject
                // constructor throws otherwise, and the catch below turns that into a failed task.
                routines.put(JSONObject(departureRoutine.toString()))
                routines.put(JSONObject(returnRoutine.toString()))

                params.put("routines", routines)
                // With org.json, getJSONArray throws when "result" is missing, so a response
                // without it ends in the catch block as an exception rather than as a false
                // result.
                val responseObject = ApiClient.request(url, params, "PUT", BuildConfig.VERSION_CODE, null)
                val data = responseObject.getJSONArray("result")
                if (data != null) {
                    // The task is completed before the analytics work. Because trySetException
                    // ignores an already completed source, an exception thrown while the event is
                    // built is recorded in Crashlytics but leaves the caller's result at true.
                    taskCompletionSource.trySetResult(true)
                } else {
                    taskCompletionSource.trySetResult(false)
                }
                val bundle = AppUtils.buildAnalyticsBundle(CityData.instance.config)
                // Entries with arrive_by true provide the departure id; every other entry provides
                // the return id. This matches PlaceConfirmed, which marks only the departure
                // routine as arriveBy.
                for (i in 0 until data.length()) {
                    val routineObject = data.getJSONObject(i)
                    if (routineObject.has("arrive_by") && routineObject.getBoolean("arrive_by")) {
                        if (routineObject.has("routine_id"))
                            bundle.putInt("departure_routine_id", routineObject.getInt("routine_id"))
                    } else {
                        if (routineObject.has("routine_id"))
                            bundle.putInt("return_routine_id", routineObject.getInt("routine_id"))
                    }
                }
                bundle.putString("start_point_address", departureRoutine.fromAddress)
                bundle.putString("arrival_point_address", departureRoutine.toAddress)
                bundle.putString("start_point_name", departureRoutine.fromName)
                bundle.putString("arrival_point_name", departureRoutine.toName)
                bundle.putString(
                    "start_point_lat_lng",
                    "${departureRoutine.latFromPoint}, ${departureRoutine.lngFromPoint}"
                )
                bundle.putString(
                    "arrival_point_lat_lng",
                    "${departureRoutine.latToPoint}, ${departureRoutine.lngToPoint}"
                )
                bundle.putString("departure_time", departureRoutine.time)
                bundle.putString("return_time", returnRoutine.time)
                bundle.putString("days", returnRoutine.routineCalendar.toString())
                // One analytics key per itinerary option, numbered by position, such as
                // departure_itinerary_0 and departure_itinerary_1. Each key holds the JSON of
                // every step in that option.
                for ((index, routineItinerary) in departureRoutine.routineItineraries.withIndex()) {
                    val itineraryEventData = JSONArray()
                    routineItinerary.forEach {
                        itineraryEventData.put(JSONObject(it.toStringToSendEvent()))
                    }
                    bundle.putString("departure_itinerary_$index", itineraryEventData.toString())
                }
                for ((index, routineItinerary) in returnRoutine.routineItineraries.withIndex()) {
                    val itineraryEventData = JSONArray()
                    routineItinerary.forEach {
                        itineraryEventData.put(JSONObject(it.toStringToSendEvent()))
                    }
                    bundle.putString("return_itinerary_$index", itineraryEventData.toString())
                }
                // An id of 0 means the routine has not been stored on the server before, so the
                // event is routine_add. Any other id logs routine_edit.
                if (departureRoutine.id == 0)
                    AppUtils2.logEvent(context, "routine_add", bundle)
                else
                    AppUtils2.logEvent(context, "routine_edit", bundle)
            } catch (exception: Exception) {
                FirebaseCrashlytics.getInstance().recordException(exception)
                exception.printStackTrace()
                taskCompletionSource.trySetException(exception)
            }
        }

        @JvmStatic
        fun planTrips(context: Context, routines: ArrayList<Routine>, shapes: ArrayList<String>): Task<ArrayList<Routine>> {
            val departureRoutine = routines[0]
            val returnRoutine = routines[1]
            val taskCompletionSource = TaskCompletionSource<ArrayList<Routine>>()
            TripPlanner.plan(context, departureRoutine.cityId, shapes)
                .addOnCompleteListener { taskPlan ->
                    if (taskPlan.isSuccessful && taskPlan.result != null) {
                        val tripDetails = taskPlan.result as ArrayList<TripDetail>?
                        if (tripDetails != null) {
                            for (tripDetail in tripDetails) {
                                for (departureTripItinerary in departureRoutine.routineItineraries) {
                                    // singleOrNull yields null when no step, or more than one
                                    // step, in the option uses this shape, and in both cases the
                                    // option is skipped for this trip detail.
                                    val singlePlanItinerary = departureTripItinerary.singleOrNull { it.shapeId == tripDetail.shapeId }
                                    if (singlePlanItinerary != null) {
                                        val secondaryLegs = singlePlanItinerary.result?.secondaryLegs
                                        // With exactly three secondary legs, the main leg is the
                                        // only one whose mode is not WALK. For example, WALK, BUS,
                                        // WALK picks the BUS leg; two non-walk legs yield null.
                                        if (secondaryLegs?.size == 3) {
                                            val singleMainLeg =
                                                secondaryLegs.singleOrNull { it.mode != "WALK" }
                                            if (singleMainLeg != null) {
                                                tripDetail.route.transportType =
                                                    AppUtils2.getTransportationTypeById(
                                                        CityData.instance.config?.transportTypes, singleMainLeg.transportTypeId
                                                    )
                                            }
                                            // When no main leg is found, reducedRouteStops keeps
                                            // the full stop list. Otherwise the stops are reduced
                                            // against the chosen leg.
                                            tripDetail.reducedRouteStops = if (singleMainLeg == null) tripDetail.stops
                                                else SearchResultDetailsActivity.reduceRouteStops(
                                                    tripDetail.stops, singleMainLeg
                                                )
                                            singleMainLeg?.details = tripDetail
                                        } else {
                                            // Other leg counts are handled by scanning every step
                                            // in the option for a non-walk leg that carries this
                                            // exact shape id.
                                            for (planItinerary in departureTripItinerary) {
                                                val mainLeg = planItinerary.result?.secondaryLegs?.singleOrNull {
                                                        it.mode != "WALK" && it.shapeId == tripDetail.shapeId
                                                    }
                                                if (mainLeg != null) {
                                                    tripDetail.route.transportType =
                                                        AppUtils2.getTransportationTypeById(
                                                            CityData.instance.config?.transportTypes, mainLeg.transportTypeId
                                                        )
                                                }
                                                tripDetail.reducedRouteStops = if (mainLeg == null) tripDetail.stops
                                                    else SearchResultDetailsActivity.reduceRouteStops(
                                                        tripDetail.stops, mainLeg
                                                    )
                                                mainLeg?.details = tripDetail
                                            }
                                        }
                                    }
                                }
                                // Same matching for the return routine. When both routines use a
                                // shape, the same TripDetail instance ends up attached to legs in
                                // both routines.
                                for (returnTripItinerary in returnRoutine.routineItineraries) {
                                    val singlePlanItinerary = returnTripItinerary.singleOrNull { it.shapeId == tripDetail.shapeId }
                                    if (singlePlanItinerary != null) {
                                        val secondaryLegs = singlePlanItinerary.result?.secondaryLegs
                                        if (secondaryLegs?.size == 3) {
                                            val singleMainLeg =
                                                secondaryLegs.singleOrNull { it.mode != "WALK" }
                                            if (singleMainLeg != null) {
                                                tripDetail.route.transportType =
                                                    AppUtils2.getTransportationTypeById(
                                                        CityData.instance.config?.transportTypes, singleMainLeg.transportTypeId
                                                    )
                                            }
                                            tripDetail.reducedRouteStops = if (singleMainLeg == null) tripDetail.stops
                                                else SearchResultDetailsActivity.reduceRouteStops(
                                                    tripDetail.stops, singleMainLeg
                                                )
                                            singleMainLeg?.details = tripDetail
                                        } else {
                                            for (planItinerary in returnTripItinerary) {
                                                val mainLeg = planItinerary.result?.secondaryLegs?.singleOrNull {
                                                    it.mode != "WALK" && it.shapeId == tripDetail.shapeId
                                                }
                                                if (mainLeg != null) {
                                                    tripDetail.route.transportType =
                                                        AppUtils2.getTransportationTypeById(
                                                            CityData.instance.config?.transportTypes, mainLeg.transportTypeId
                                                        )
                                                }
                                                tripDetail.reducedRouteStops = if (mainLeg == null) tripDetail.stops
                                                    else SearchResultDetailsActivity.reduceRouteStops(
                                                        tripDetail.stops, mainLeg
                                                    )
                                                mainLeg?.details = tripDetail
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The task is completed inside the planning listener, with the routines
                        // after a successful plan and with an exception otherwise.
                        taskCompletionSource.trySetResult(routines)
                    } else {
                        taskCompletionSource.trySetException(taskPlan.exception ?: Exception("Trip planning failed"))
                    }
                }
            return taskCompletionSource.task
        }

        @JvmStatic
        fun scheduleRoutineAlarms(userRoutines: ArrayList<Routine>, context: Context, schedule: Boolean) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val departureRoutine = userRoutines[0]
            val returnRoutine = userRoutines[1]
            if (departureRoutine.routineCalendar.array.isNotEmpty()) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Android 12 and later require PendingIntents to state their mutability.
                // FLAG_IMMUTABLE is added from API 30 upward, and FLAG_UPDATE_CURRENT replaces the
                // extras of an existing matching PendingIntent.
                val pendingIntentMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
                // it[0] requires every itinerary option to hold at least one step; an empty option
                // throws IndexOutOfBoundsException.
                val departureItineraries = ArrayList(departureRoutine.routineItineraries.map { it[0] })
                val bundle = computeAlarmBundle(departureItineraries, departureRoutine.routineCalendar.array, returnRoutine.time)
                // Requires a non-null nearDate, which means at least one selected day and a
                // parseable return time; otherwise the cast throws.
                val nearDate = bundle.getSerializable("nearDate") as Calendar
                val alarmType = bundle.getInt("alarmType", 0)
                println("RoutinesSetupViewModel: $alarmType")
                val receiverIntent = Intent(context, RoutineAlarmReceiver::class.java).apply {
                    setPackage(context.packageName)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("type", 4)
                    putExtra("alarm_type", alarmType)
                    val returnItineraries = ArrayList(returnRoutine.routineItineraries.map { it[0] })
                    putParcelableArrayListExtra("departure_itineraries", departureItineraries)
                    putParcelableArrayListExtra("return_itineraries", returnItineraries)
                    putExtra("routine_calendar", departureRoutine.routineCalendar.array)
                    putExtra("return_routine_time", returnRoutine.time)
                }
                // Request code 0 is one of the codes cancelAlarms clears. Because PendingIntent
                // matching ignores extras, this alarm is found again there even though its intent
                // carries extras.
                val alarmIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, pendingIntentMode)
                // Cancelling first removes any alarm already set with this PendingIntent before
                // the new time is scheduled.
                alarmManager.cancel(alarmIntent)
                AppUtils.scheduleExactAlarm(
                    context, nearDate.timeInMillis, alarmIntent
                )
                println("Acme routines: Alarma 1 programada: ${Date(nearDate.timeInMillis)}")
            }
            // The routines-on flag is written whenever schedule is true, even when the calendar
            // was empty and no alarm was set.
            if (schedule) sharedPreferences.edit()
                .putBoolean(context.getString(R.string.routines_are_on_key), true).apply()
        }

        @JvmStatic
        fun cancelAlarms(context: Context, byUser: Boolean) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntentMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                0
            }
            var intent1 = Intent(context, RoutineAlarmReceiver::class.java).apply {
                setPackage(context.packageName)
            }
            var alarmIntent1 = PendingIntent.getBroadcast(context, 0, intent1, pendingIntentMode)
            alarmManager.cancel(alarmIntent1)
            var intent3 = Intent(context, RoutineAlarmReceiver::class.java).apply {
                setPackage(context.packageName)
            }
            var alarmIntent3 = PendingIntent.getBroadcast(context, 3, intent3, pendingIntentMode)
            alarmManager.cancel(alarmIntent3)
            var intent5 = Intent(context, RoutineAlarmReceiver::class.java).apply {
                setPackage(context.packageName)
            }
            var alarmIntent5 = PendingIntent.getBroadcast(context, 5, intent5, pendingIntentMode)
            alarmManager.cancel(alarmIntent5)
            if (byUser) PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.routines_are_on_key), false).apply()
            println("Acme routines: Alarma cancelada")
        }

        /**
         * Runs checks in a fixed order. Without a battery-optimization exemption, it opens the
         * system request screen and fails with BatteryOptimizationsException before anything is
         * saved. Otherwise it re-plans trips and reschedules alarms only when the routines are new
         * or changed and userIntentSaveRoutines is true. The server save always runs. The returned
         * task reflects only the server save.
         */
        fun saveRoutinesWithChecks(
            userIntentSaveRoutines: Boolean,
            departureRoutine: Routine,
            returnRoutine: Routine,
            itinerariesChanged: Boolean,
            context: Context,
            scheduleChanged: Boolean
        ): Task<Boolean> {

            val taskCompletionSource = TaskCompletionSource<Boolean>()

            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val packageName = context.packageName
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may be the application context,
            // and starting an activity from a non-activity context requires it.
            val intentBatteryOptimization = Intent().apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                intentBatteryOptimization.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intentBatteryOptimization.data = Uri.parse("package:$packageName")
                context.startActivity(intentBatteryOptimization)
                taskCompletionSource.trySetException(BatteryOptimizationsException())
                return taskCompletionSource.task
            }

            // Shape ids come from every step of both routines. A shape used in both directions
            // appears twice in the list sent to the planner.
            val shapes = arrayListOf<String>()
            for (departureRoutineItinerary in departureRoutine.routineItineraries) {
                for (itinerary in departureRoutineItinerary) {
                    if (itinerary.shapeId != null) shapes.add(itinerary.shapeId!!)
                }
            }
            for (returnRoutineItinerary in returnRoutine.routineItineraries) {
                for (itinerary in returnRoutineItinerary) {
                    if (itinerary.shapeId != null) shapes.add(itinerary.shapeId!!)
                }
            }
            var taskCompletionSourceRoutinesPlan: TaskCompletionSource<Boolean>? = null
            val userRoutines = arrayListOf(departureRoutine, returnRoutine)
            // && binds tighter than ||, so the condition reads: both ids 0, or itineraries
            // changed, or schedule changed, and in every case the user asked to save. For example,
            // stored routines with ids 12 and 13 and no changes skip planning and only update the
            // server.
            if ((departureRoutine.id == 0 && returnRoutine.id == 0 || itinerariesChanged || scheduleChanged) &&
                userIntentSaveRoutines) {
                taskCompletionSourceRoutinesPlan = TaskCompletionSource<Boolean>()
                planTrips(context, userRoutines, shapes)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // Alarms are scheduled from the planned routines. Afterwards the
                            // selections are stored and the schedule flag is cleared;
                            // itinerariesChanged is left as it was.
                            scheduleRoutineAlarms(task.result, context, true)
                            saveRoutines(userRoutines, context)
                            RoutinesSetupViewModel.scheduleChanged = false
                            taskCompletionSourceRoutinesPlan?.trySetResult(true)
                        } else {
                            taskCompletionSourceRoutinesPlan?.trySetResult(false)
                        }
                    }
            }
            val taskCompletionSourceSaveRoutines = TaskCompletionSource<Boolean>()
            // A plain thread runs saveRoutinesToServer because that function blocks on the network
            // request.
            Thread {
                saveRoutinesToServer(departureRoutine, returnRoutine, taskCompletionSourceSaveRoutines, context)
            }.start()
            // The server task is added first so that it is index 0 in the combined result. The
            // plan task, when present, is index 1, and its outcome never changes the returned
            // value.
            val tasks = arrayListOf(
                taskCompletionSourceSaveRoutines.task
            ).apply {
                if (taskCompletionSourceRoutinesPlan != null) {
                    add(taskCompletionSourceRoutinesPlan.task)
                }
            }
            // whenAllComplete succeeds once every task has finished, failed or not. The outcome is
            // therefore read from the individual server task.
            Tasks.whenAllComplete(tasks)
                .addOnCompleteListener { combinedTask ->
                    if (combinedTask.isSuccessful && combinedTask.result.isNotEmpty() &&
                        combinedTask.result[0].isSuccessful && combinedTask.result[0].result == true) {
                        taskCompletionSource.trySetResult(true)
                    } else {
                        // A failed server save passes its exception on, or false when there is
                        // none. A successful save with a false result yields false.
                        if (!combinedTask.result[0].isSuccessful) {
                            val exception = combinedTask.result[0].exception
                            if (exception != null) {
                                taskCompletionSource.trySetException(exception)
                            } else {
                                taskCompletionSource.trySetResult(false)
                            }
                        } else {
                            if (combinedTask.result[0].result == false) {
                                taskCompletionSource.trySetResult(false)
                            }
                        }
                    }
                }
            return taskCompletionSource.task
        }
    }

    /**
     * Assigned on every processPlaceIntent call, so it must not be read before the first one.
     */
    private lateinit var defaultPrefs: SharedPreferences

    /**
     * Entry point for the setup screen. It logs the onboarding event if that flag is set and then
     * clears the flag. With stored routines, it loads copies of them and, if the intent carries a
     * place, writes it into the pending routines and opens the departure trips step. Without
     * routines, a place starts the guided flow, and no place leads to a login prompt.
     */
    fun processPlaceIntent(intent: Intent?) {
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        if (defaultPrefs.getBoolean("show-routines-onboarding", false)) {
            AppUtils2.logEvent(appContext, "routine_show_onboarding", AppUtils.buildAnalyticsBundle(CityData.instance.config))
        }
        defaultPrefs.edit().putBoolean("show-routines-onboarding", false).apply()

        var currentPlace: FavPlace? = null
        if (intent != null) {
            currentPlace = intent.getParcelableExtra("extra-place")
        }

        if (UalabeeUser.getInstance().routines.isNotEmpty()) {
            // The user's list must then hold at least two routines, because index 1 is read. The
            // working copies come from copy(), not from the list entries themselves.
            departureRoutine = UalabeeUser.getInstance().routines[0].copy()
            returnRoutine = UalabeeUser.getInstance().routines[1].copy()
            // Both calendars get setArray called before their arrays are read for pickers, alarms
            // and the commit checks.
            departureRoutine.routineCalendar.setArray()
            returnRoutine.routineCalendar.setArray()
            loadFavPlaces(intent)

            if (returnRoutine.routineItineraries.isNotEmpty() && returnRoutine.routineItineraries[0].isNotEmpty()) {
                returnRoutine.routineItineraries[0][0].result
            }

            // Waits for the shared pending source. On failure it calls setResultToItineraries and
            // waits again. Idle is posted only when no place was passed, because the place branch
            // posts its own step.
            AppUtils.pendingSource.task.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    if (currentPlace == null) {
                        state.postValue(RoutinesUiState.Idle)
                    }
                } else {
                    UalabeeUser.setResultToItineraries(appContext)
                    AppUtils.pendingSource.task.addOnCompleteListener {
                        if (currentPlace == null) {
                            state.postValue(RoutinesUiState.Idle)
                        }
                    }
                }
            }

            if (currentPlace != null) {
                // A true "extra-place-type" makes the place the starting point: it becomes the
                // departure's start and the return's destination. False makes it the departure's
                // destination and the return's start.
                val isDeparturePlaceSelected = intent?.getBooleanExtra("extra-place-type", false) ?: false
                if (isDeparturePlaceSelected) {
                    pendingDepartureRoutine.fromAddress = currentPlace.address
                    pendingDepartureRoutine.fromName = currentPlace.name
                    pendingDepartureRoutine.fromType = currentPlace.type
                    pendingDepartureRoutine.latFromPoint = currentPlace.latLng.latitude
                    pendingDepartureRoutine.lngFromPoint = currentPlace.latLng.longitude
                    pendingReturnRoutine.toAddress = currentPlace.address
                    pendingReturnRoutine.toName = currentPlace.name
                    pendingReturnRoutine.toType = currentPlace.type
                    pendingReturnRoutine.latToPoint = currentPlace.latLng.latitude
                    pendingReturnRoutine.lngToPoint = currentPlace.latLng.longitude

                    val step = RoutineStep.DEPARTURE_TRIPS
                    state.postValue(RoutinesUiState.LaunchStep(
                        step, createNavigationIntent(step), 3
                    ))

                } else {
                    pendingReturnRoutine.fromAddress = currentPlace.address
                    pendingReturnRoutine.fromName = currentPlace.name
                    pendingReturnRoutine.fromType = currentPlace.type
                    pendingReturnRoutine.latFromPoint = currentPlace.latLng.latitude
                    pendingReturnRoutine.lngFromPoint = currentPlace.latLng.longitude
                    pendingDepartureRoutine.toAddress = currentPlace.address
                    pendingDepartureRoutine.toName = currentPlace.name
                    pendingDepartureRoutine.toType = currentPlace.type
                    pendingDepartureRoutine.latToPoint = currentPlace.latLng.latitude
                    pendingDepartureRoutine.lngToPoint = currentPlace.latLng.longitude

                    val step = RoutineStep.DEPARTURE_TRIPS
                    state.postValue(RoutinesUiState.LaunchStep(
                        step, createNavigationIntent(step), 3
                    ))
                }

            }
            else {
                state.postValue(RoutinesUiState.Idle)
            }

        } else {
            if (currentPlace != null) {
                // Marks that the destination or start is already known, which changes where
                // applyPlaceSelection sends the user next.
                hasPendingPlace = true

                // Only "home" gets the home label; every other type, including unknown ones, is
                // named with the work label.
                if (currentPlace.type == "home") {
                    currentPlace.name = appContext.getString(R.string.home)
                } else {
                    currentPlace.name = appContext.getString(R.string.work)
                }

                val isDeparturePlaceSelected = intent?.getBooleanExtra("extra-place-type", false) ?: false
                if (isDeparturePlaceSelected) {
                    pendingDepartureRoutine.fromAddress = currentPlace.address
                    pendingDepartureRoutine.fromName = currentPlace.name
                    pendingDepartureRoutine.fromType = currentPlace.type
                    pendingDepartureRoutine.latFromPoint = currentPlace.latLng.latitude
                    pendingDepartureRoutine.lngFromPoint = currentPlace.latLng.longitude
                    pendingReturnRoutine.toAddress = currentPlace.address
                    pendingReturnRoutine.toName = currentPlace.name
                    pendingReturnRoutine.toType = currentPlace.type
                    pendingReturnRoutine.latToPoint = currentPlace.latLng.latitude
                    pendingReturnRoutine.lngToPoint = currentPlace.latLng.longitude

                    // A fresh return routine gets "17:00" so the days-and-times picker can split a
                    // valid time when its intent is built.
                    if (UalabeeUser.getInstance().routines.isEmpty()) returnRoutine.time = "17:00"

                    // With the start known, the flow asks for the arrival point; with the
                    // destination known, it asks for the start point.
                    val step = RoutineStep.ARRIVAL_POINT
                    state.postValue(RoutinesUiState.LaunchStepForEdit(
                        step, createNavigationIntent(step), 1,
                        EditMode.EDIT_ARRIVAL_POINT
                    ))
                } else {
                    pendingReturnRoutine.fromAddress = currentPlace.address
                    pendingReturnRoutine.fromName = currentPlace.name
                    pendingReturnRoutine.fromType = currentPlace.type
                    pendingReturnRoutine.latFromPoint = currentPlace.latLng.latitude
                    pendingReturnRoutine.lngFromPoint = currentPlace.latLng.longitude
                    pendingDepartureRoutine.toAddress = currentPlace.address
                    pendingDepartureRoutine.toName = currentPlace.name
                    pendingDepartureRoutine.toType = currentPlace.type
                    pendingDepartureRoutine.latToPoint = currentPlace.latLng.latitude
                    pendingDepartureRoutine.lngToPoint = currentPlace.latLng.longitude

                    val step = RoutineStep.START_POINT
                    state.postValue(RoutinesUiState.LaunchStepForEdit(
                        step, createNavigationIntent(step), 0,
                        EditMode.EDIT_START_POINT
                    ))
                }

            } else {
                AppUtils2.refreshAppState()

                val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
                // Login screens are shown unless the remote value is exactly 2, which turns the
                // prompt flag false.
                val showLoginScreens = remoteConfig.getLong("ex_routines_login") != 2L

                state.postValue(RoutinesUiState.ShowLoginPrompt(showLoginScreens))
            }
        }

        // Set on every path, including those that only posted a login prompt.
        initialized = true
    }

    /**
     * A favorite matches an endpoint only when address, name and both coordinates are exactly
     * equal. Its type is then written to that end of the departure and to the mirrored end of the
     * return. For example, a home favorite equal to the departure start also sets the return
     * destination's type to home.
     */
    fun applyFavPlaceTypes(favPlaces: ArrayList<FavPlace>) {
        for (place in favPlaces) {
            if (departureRoutine.fromAddress == place.address &&
                departureRoutine.fromName == place.name &&
                departureRoutine.latFromPoint == place.latLng.latitude &&
                departureRoutine.lngFromPoint == place.latLng.longitude) {
                departureRoutine.fromType = place.type
                returnRoutine.toType = place.type
            }
            if (departureRoutine.toAddress == place.address &&
                departureRoutine.toName == place.name &&
                departureRoutine.latToPoint == place.latLng.latitude &&
                departureRoutine.lngToPoint == place.latLng.longitude) {
                departureRoutine.toType = place.type
                returnRoutine.fromType = place.type
            }
        }
    }

    /**
     * Favorites passed in the intent are applied at once. Otherwise they are loaded from SQLite
     * and applied inside the completion listener, so in that path the types arrive after this
     * method has returned.
     */
    fun loadFavPlaces(intent: Intent?) {
        var favPlaces: ArrayList<FavPlace>? = intent?.getParcelableArrayListExtra("extra-fav-places")
        if (favPlaces == null) {
            FavPlace.getFavPlacesFromSQLite(appContext, CityData.instance.config)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null) {
                        favPlaces = task.result as ArrayList<FavPlace>
                        if (favPlaces != null) applyFavPlaceTypes(favPlaces!!)
                    }
                }
        }
        if (favPlaces != null) {
            applyFavPlaceTypes(favPlaces!!)
        }
    }

    /**
     * place true means the start point was chosen and fills the departure start and the return
     * destination; false fills the departure destination and the return start. Saved places keep
     * their address, and other places use the name as the address. Missing values fall back to
     * localized labels, default types and 0.0 coordinates, which commitPendingRoutines treats as
     * "not set".
     */
    fun applyPlaceSelection(
        place: Boolean, savedPlace: Boolean, address: String?,
        name: String?, type: String?, latLngLocation: LatLng?
    ) {
        if (place) {
            pendingDepartureRoutine.fromIsSavedPlace = savedPlace
            pendingDepartureRoutine.fromAddress =
                (if (savedPlace) address else name) ?: appContext.getString(R.string.unknown)
            pendingDepartureRoutine.fromName = name ?: appContext.getString(R.string.unknown)
            pendingDepartureRoutine.fromType = type ?: appContext.getString(R.string.home)
            pendingDepartureRoutine.latFromPoint = latLngLocation?.latitude ?: 0.0
            pendingDepartureRoutine.lngFromPoint = latLngLocation?.longitude ?: 0.0
            pendingReturnRoutine.toIsSavedPlace = savedPlace
            pendingReturnRoutine.toAddress = (if (savedPlace) address else name) ?: appContext.getString(R.string.unknown)
            pendingReturnRoutine.toName = name ?: appContext.getString(R.string.unknown)
            pendingReturnRoutine.toType = type ?: appContext.getString(R.string.home)
            pendingReturnRoutine.latToPoint = latLngLocation?.latitude ?: 0.0
            pendingReturnRoutine.lngToPoint = latLngLocation?.longitude ?: 0.0

            // The destination is already known from the entry intent, so the flow jumps to the
            // days-and-times picker instead of the arrival step.
            if (hasPendingPlace) {
                if (UalabeeUser.getInstance().routines.isEmpty()) returnRoutine.time = "17:00"

                state.postValue(RoutinesUiState.LaunchPickerForResult(
                    createNavigationIntent(RoutineStep.DAYS_AND_TIMES_PICKER), 2
                ))

            } else {
                val step = RoutineStep.ARRIVAL_POINT
                state.postValue(RoutinesUiState.LaunchStepForEdit(
                    step, createNavigationIntent(step), null,
                    null
                ))
            }

        } else {
            pendingDepartureRoutine.toIsSavedPlace = savedPlace
            pendingDepartureRoutine.toAddress = (if (savedPlace) address else name) ?: appContext.getString(R.string.unknown)
            pendingDepartureRoutine.toName = name ?: appContext.getString(R.string.destination)
            pendingDepartureRoutine.toType = type ?: appContext.getString(R.string.work)
            pendingDepartureRoutine.latToPoint = latLngLocation?.latitude ?: 0.0
            pendingDepartureRoutine.lngToPoint = latLngLocation?.longitude ?: 0.0
            pendingReturnRoutine.fromIsSavedPlace = savedPlace
            pendingReturnRoutine.fromAddress = (if (savedPlace) address else name) ?: appContext.getString(R.string.unknown)
            pendingReturnRoutine.fromName = name ?: appContext.getString(R.string.unknown)
            pendingReturnRoutine.fromType = type ?: appContext.getString(R.string.work)
            pendingReturnRoutine.latFromPoint = latLngLocation?.latitude ?: 0.0
            pendingReturnRoutine.lngFromPoint = latLngLocation?.longitude ?: 0.0

            // After the destination, the next step is always the days-and-times picker.
            state.postValue(RoutinesUiState.OpenPicker(
                createNavigationIntent(RoutineStep.DAYS_AND_TIMES_PICKER)
            ))
        }
    }

    /**
     * Copies each endpoint group from the pending routines only when its latitude is non-zero, so
     * a place lying exactly on latitude 0.0 is not copied. Calendars and times move only when a
     * calendar was picked, and itineraries only when options were chosen. The pending objects are
     * then replaced, while hasPendingPlace stays as it is.
     */
    fun commitPendingRoutines() {
        if (pendingDepartureRoutine.latFromPoint != 0.0) {
            departureRoutine.fromAddress = pendingDepartureRoutine.fromAddress
            departureRoutine.fromName = pendingDepartureRoutine.fromName
            departureRoutine.fromType = pendingDepartureRoutine.fromType
            departureRoutine.latFromPoint = pendingDepartureRoutine.latFromPoint
            departureRoutine.lngFromPoint = pendingDepartureRoutine.lngFromPoint
            departureRoutine.fromIsSavedPlace = pendingDepartureRoutine.fromIsSavedPlace
        }
        if (pendingDepartureRoutine.latToPoint != 0.0) {
            departureRoutine.toAddress = pendingDepartureRoutine.toAddress
            departureRoutine.toName = pendingDepartureRoutine.toName
            departureRoutine.toType = pendingDepartureRoutine.toType
            departureRoutine.latToPoint = pendingDepartureRoutine.latToPoint
            departureRoutine.lngToPoint = pendingDepartureRoutine.lngToPoint
            departureRoutine.toIsSavedPlace = pendingDepartureRoutine.toIsSavedPlace
        }
        if (pendingReturnRoutine.latFromPoint != 0.0) {
            returnRoutine.fromAddress = pendingReturnRoutine.fromAddress
            returnRoutine.fromName = pendingReturnRoutine.fromName
            returnRoutine.fromType = pendingReturnRoutine.fromType
            returnRoutine.latFromPoint = pendingReturnRoutine.latFromPoint
            returnRoutine.lngFromPoint = pendingReturnRoutine.lngFromPoint
            returnRoutine.fromIsSavedPlace = pendingReturnRoutine.fromIsSavedPlace
        }
        if (pendingReturnRoutine.latToPoint != 0.0) {
            returnRoutine.toAddress = pendingReturnRoutine.toAddress
            returnRoutine.toName = pendingReturnRoutine.toName
            returnRoutine.toType = pendingReturnRoutine.toType
            returnRoutine.latToPoint = pendingReturnRoutine.latToPoint
            returnRoutine.lngToPoint = pendingReturnRoutine.lngToPoint
            returnRoutine.toIsSavedPlace = pendingReturnRoutine.toIsSavedPlace
        }
        // Both calendars are taken together, keyed on the departure's array, and the unqualified
        // scheduleChanged here is the companion flag.
        if (pendingDepartureRoutine.routineCalendar.array.isNotEmpty()) {
            departureRoutine.routineCalendar = pendingDepartureRoutine.routineCalendar
            returnRoutine.routineCalendar = pendingReturnRoutine.routineCalendar
            departureRoutine.time = pendingDepartureRoutine.time
            returnRoutine.time = pendingReturnRoutine.time
            scheduleChanged = true
        }
        if (pendingDepartureRoutine.routineItineraries.isNotEmpty()) {
            // Options are compared with list equality, which checks element by element using the
            // elements' equals.
            if (departureRoutine.routineItineraries != pendingDepartureRoutine.routineItineraries)
                itinerariesChanged = true
            departureRoutine.routineItineraries = pendingDepartureRoutine.routineItineraries
        }
        if (pendingReturnRoutine.routineItineraries.isNotEmpty()) {
            if (returnRoutine.routineItineraries != pendingReturnRoutine.routineItineraries)
                itinerariesChanged = true
            returnRoutine.routineItineraries = pendingReturnRoutine.routineItineraries
        }

        pendingDepartureRoutine = Routine()
        pendingReturnRoutine = Routine()
    }

    fun resetPendingRoutines() {
        pendingDepartureRoutine = Routine()
        pendingReturnRoutine = Routine()
        hasPendingPlace = false
    }

    /**
     * Builds the extras for a step's screen. For each step, saved working values are written first
     * and pending values overwrite them when set. For example, a stored start A and a pending
     * start B send B as "extra-place". Steps without a branch get an empty intent.
     */
    fun createNavigationIntent(step: RoutineStep): Intent {
        return Intent().apply {
            when (step) {
                RoutineStep.START_POINT -> {
                    putExtra("extra-config-ciudad", CityData.instance.config)
                    putExtra("extra-place-type", "routine_start_point")
                    if (departureRoutine.latFromPoint != 0.0) {
                        putExtra("extra-place", LatLng(
                            departureRoutine.latFromPoint, departureRoutine.lngFromPoint))
                        putExtra("is-saved-place", true)
                        putExtra("location-name", departureRoutine.fromName)
                    }
                    if (pendingDepartureRoutine.latFromPoint != 0.0) {
                        putExtra("extra-place", LatLng(
                            pendingDepartureRoutine.latFromPoint, pendingDepartureRoutine.lngFromPoint))
                        putExtra("is-saved-place", true)
                        putExtra("location-name", pendingDepartureRoutine.fromName)
                    }
                }
                RoutineStep.ARRIVAL_POINT -> {
                    putExtra("extra-selected-place-type", pendingDepartureRoutine.fromType)
                    putExtra("extra-config-ciudad", CityData.instance.config)
                    putExtra("extra-place-type", "routine_arrival_point")
                    if (departureRoutine.latToPoint != 0.0) {
                        putExtra("extra-place", LatLng(
                            departureRoutine.latToPoint, departureRoutine.lngToPoint))
                        putExtra("is-saved-place", true)
                        putExtra("location-name", departureRoutine.toName)
                    }
                    if (pendingDepartureRoutine.latToPoint != 0.0) {
                        putExtra("extra-place", LatLng(
                            pendingDepartureRoutine.latToPoint, pendingDepartureRoutine.lngToPoint))
                        putExtra("is-saved-place", true)
                        putExtra("location-name", pendingDepartureRoutine.toName)
                    }
                }
                RoutineStep.DAYS_AND_TIMES_PICKER -> {
                    putExtra("location-name", departureRoutine.toName)
                    putExtra("selected-days", departureRoutine.routineCalendar.array)
                    // Times must have the form "hours:minutes". For example, "17:00" yields 17 and
                    // 0, while a value without a colon or with non-numeric parts throws.
                    putExtra("arrive-hours", departureRoutine.time.split(":")[0].toInt())
                    putExtra("arrive-minutes", departureRoutine.time.split(":")[1].toInt())
                    putExtra("exit-hours", returnRoutine.time.split(":")[0].toInt())
                    putExtra("exit-minutes", returnRoutine.time.split(":")[1].toInt())

                    // Defaults to the saved destination name, with a non-empty pending name
                    // overriding it.
                    if (pendingDepartureRoutine.toName != "") putExtra("location-name", pendingDepartureRoutine.toName)
                    if (pendingDepartureRoutine.routineCalendar.array.isNotEmpty()) {
                        putExtra("selected-days", pendingDepartureRoutine.routineCalendar.array)
                        putExtra("arrive-hours", pendingDepartureRoutine.time.split(":")[0].toInt())
                        putExtra("arrive-minutes", pendingDepartureRoutine.time.split(":")[1].toInt())
                        putExtra("exit-hours", pendingReturnRoutine.time.split(":")[0].toInt())
                        putExtra("exit-minutes", pendingReturnRoutine.time.split(":")[1].toInt())
                    }
                }
                RoutineStep.DEPARTURE_TRIPS -> {
                    putExtra("start_location", LatLng(
                        departureRoutine.latFromPoint, departureRoutine.lngFromPoint))
                    putExtra("end_location", LatLng(
                        departureRoutine.latToPoint, departureRoutine.lngToPoint))
                    putExtra("end_name", departureRoutine.toName)
                    // These flags travel with the trips screen. TripsSelected reads
                    // "set-trip-to-arrival-point" from the returned intent to store the chosen
                    // trips on the departure routine.
                    putExtra("extra-arrive-at", true)
                    putExtra("time", departureRoutine.time)
                    putExtra("set-trip-to-arrival-point", true)

                    if (pendingDepartureRoutine.latFromPoint != 0.0) putExtra("start_location", LatLng(
                        pendingDepartureRoutine.latFromPoint, pendingDepartureRoutine.lngFromPoint))
                    if (pendingDepartureRoutine.latToPoint != 0.0) {
                        putExtra("end_location", LatLng(
                            pendingDepartureRoutine.latToPoint, pendingDepartureRoutine.lngToPoint))
                        putExtra("end_name", pendingDepartureRoutine.toName)
                    }
                    if (pendingDepartureRoutine.routineCalendar.array.isNotEmpty())
                        putExtra("time", pendingDepartureRoutine.time)
                }
                // No "set-trip-to-arrival-point" extra is added here, so trips returned from this
                // step are stored on the return routine.
                RoutineStep.RETURN_TRIPS -> {
                    putExtra("start_location", LatLng(
                        returnRoutine.latFromPoint, returnRoutine.lngFromPoint))
                    putExtra("end_location", LatLng(
                        returnRoutine.latToPoint, returnRoutine.lngToPoint))
                    putExtra("end_name", returnRoutine.toName)
                    putExtra("time", returnRoutine.time)

                    if (pendingReturnRoutine.latFromPoint != 0.0) putExtra("start_location", LatLng(
                        pendingReturnRoutine.latFromPoint, pendingReturnRoutine.lngFromPoint))
                    if (pendingReturnRoutine.latToPoint != 0.0) {
                        putExtra("end_location", LatLng(
                            pendingReturnRoutine.latToPoint, pendingReturnRoutine.lngToPoint))
                        putExtra("end_name", pendingReturnRoutine.toName)
                    }
                    if (pendingReturnRoutine.routineCalendar.array.isNotEmpty())
                        putExtra("time", pendingReturnRoutine.time)
                }
                else -> {}
            }
        }
    }

    /**
     * Gathers the result of the first step of each option and skips options without a result.
     * Pending options replace saved ones whenever there are any. Every option must hold at least
     * one step. An empty list tells SaveRoutines that this direction has no usable trip.
     */
    fun collectItineraryResults(isDeparture: Boolean): ArrayList<CommonResult> {
        val results = ArrayList<CommonResult>()
        if (isDeparture) {
            departureRoutine.routineItineraries.forEach { it[0].result?.let(results::add) }
            if (pendingDepartureRoutine.routineItineraries.isNotEmpty()) {
                results.clear()
                pendingDepartureRoutine.routineItineraries.forEach { it[0].result?.let(results::add) }
            }
        } else {
            returnRoutine.routineItineraries.forEach { it[0].result?.let(results::add) }
            if (pendingReturnRoutine.routineItineraries.isNotEmpty()) {
                results.clear()
                pendingReturnRoutine.routineItineraries.forEach { it[0].result?.let(results::add) }
            }
        }
        return results
    }

    /**
     * Dispatches each UI intent. Most branches only update pending data or post a navigation
     * state; SaveRoutines is the one that commits and persists.
     */
    override fun onIntent(userIntent: RoutinesSetupIntent) {
        when (userIntent) {
            is RoutinesSetupIntent.PlaceSelected -> processPlaceIntent(userIntent.intent)

            is RoutinesSetupIntent.PlaceConfirmed -> {
                // The departure is marked arriveBy, which is the flag saveRoutinesToServer uses to
                // tell the two returned routine ids apart.
                departureRoutine.cityId = CityData.instance.config?.cityId ?: 1
                departureRoutine.arriveBy = true
                returnRoutine.cityId = CityData.instance.config?.cityId ?: 1
                val intent = userIntent.intent
                val place = userIntent.isStart
                val latLng = intent?.getParcelableExtra<LatLng>("location-position")
                val address = intent?.getStringExtra("extra-place-address")
                val name = intent?.getStringExtra("location-name")
                val type = intent?.getStringExtra("extra-place-type")
                val saved = intent?.getBooleanExtra("is-saved-place", false) ?: false
                var finalName = name
                if (type == "home") finalName = appContext.getString(R.string.home)
                else if (type == "work") finalName = appContext.getString(R.string.work)
                // Picking the same coordinates again for the same end changes nothing and returns.
                // The only exception is an unchanged destination on a screen opened in
                // EDIT_START_POINT mode: that case posts the picker and then still applies the
                // selection below.
                if ((place && LatLng(departureRoutine.latFromPoint, departureRoutine.lngFromPoint) == latLng) ||
                    (!place && LatLng(departureRoutine.latToPoint, departureRoutine.lngToPoint) == latLng)) {
                    val editMode = intent?.getSerializableExtra("edit-button-clicked")
                        ?: EditMode.NONE
                    if (editMode != EditMode.EDIT_START_POINT || place) {
                        return
                    }
                    state.postValue(
                        RoutinesUiState.LaunchPickerForResult(
                            createNavigationIntent(RoutineStep.DAYS_AND_TIMES_PICKER), null
                        )
                    )
                }

                // A missing type becomes "saved_place", which the save flow later stores as a
                // favorite with a null type.
                applyPlaceSelection(
                    place, saved, address, finalName,
                    type ?: "saved_place", latLng
                )
            }

            is RoutinesSetupIntent.TripsSelected -> {
                // A days-and-times result is recognized by its "selected-days" extra; any other
                // result is treated as a list of chosen trips.
                if (userIntent.intent?.getSerializableExtra("selected-days") != null) {
                    // Seven fixed slots: a shorter input leaves the trailing days false, and a
                    // longer one throws ArrayIndexOutOfBoundsException.
                    val tempArrayForDays = booleanArrayOf(false, false, false, false, false, false, false)
                    val selectedDays =
                        userIntent.intent.getSerializableExtra("selected-days") as BooleanArray? ?:
                        booleanArrayOf(false, false, false, false, false, false, false)
                    for ((i, day) in selectedDays.withIndex()) tempArrayForDays[i] = day
                    // One RoutineCalendar carrying seven 0/1 flags plus the array is shared by
                    // both pending routines, so both directions always have the same days.
                    val calendar = RoutineCalendar(
                        if (tempArrayForDays[0]) 1 else 0,
                        if (tempArrayForDays[1]) 1 else 0,
                        if (tempArrayForDays[2]) 1 else 0,
                        if (tempArrayForDays[3]) 1 else 0,
                        if (tempArrayForDays[4]) 1 else 0,
                        if (tempArrayForDays[5]) 1 else 0,
                        if (tempArrayForDays[6]) 1 else 0,
                        tempArrayForDays
                    )
                    pendingDepartureRoutine.routineCalendar = calendar
                    pendingReturnRoutine.routineCalendar = calendar
                    var minutes = userIntent.intent.getIntExtra("arrive-minutes", 0).toString().padStart(2, '0')
                    // Minutes are padded to two digits. For example, hours 8 with minute 0 give
                    // "8:00", and hours 17 with minute 30 give "17:30". The defaults are 8 for
                    // arrival and 17 for exit.
                    if (minutes == "0") minutes = "00"
                    var returnMinutes = userIntent.intent.getIntExtra("exit-minutes", 0).toString().padStart(2, '0')
                    if (returnMinutes == "0") returnMinutes = "00"
                    pendingDepartureRoutine.time = "${userIntent.intent.getIntExtra("arrive-hours", 8)}:$minutes"
                    pendingReturnRoutine.time = "${userIntent.intent.getIntExtra("exit-hours", 17)}:$returnMinutes"

                } else {
                    if (userIntent.intent != null &&
                        userIntent.intent.getBooleanExtra("set-trip-to-arrival-point", false)) {

                        // The trips are stored on the pending departure. A missing
                        // "selected-trips" extra makes the cast throw.
                        pendingDepartureRoutine.routineItineraries =
                            userIntent.intent.getParcelableArrayListExtra<Parcelable>("selected-trips") as ArrayList<ArrayList<ItinerarySteps>>

                    } else {
                        // Compared against the saved return options right away;
                        // commitPendingRoutines compares again when the options are committed.
                        val itinerariesBefore = returnRoutine.routineItineraries
                        val itinerariesAfter =
                            userIntent.intent?.getParcelableArrayListExtra<Parcelable>("selected-trips") as ArrayList<ArrayList<ItinerarySteps>>
                        if (itinerariesBefore != itinerariesAfter) itinerariesChanged = true
                        pendingReturnRoutine.routineItineraries =
                            userIntent.intent?.getParcelableArrayListExtra<Parcelable>("selected-trips") as ArrayList<ArrayList<ItinerarySteps>>
                        state.postValue(RoutinesUiState.Idle)
                    }
                }
            }

            RoutinesSetupIntent.Cancel -> {
                state.postValue(RoutinesUiState.Idle)
            }

            is RoutinesSetupIntent.SaveRoutines -> {
                // Both directions need at least one option with a result. When one is missing, the
                // state names the destination of the missing side, with the departure checked
                // first, and nothing is committed.
                val returnRoutineItineraryResults = collectItineraryResults(false)
                val departureRoutineItineraryResults = collectItineraryResults(true)
                if (departureRoutineItineraryResults.isEmpty() || returnRoutineItineraryResults.isEmpty()) {
                    viewModelScope.launch {
                        state.postValue(
                            RoutinesUiState.ShowDestinationName(
                                if (departureRoutineItineraryResults.isEmpty())
                                    departureRoutine.toName
                                else returnRoutine.toName
                            )
                        )
                    }
                    return
                }
                // The commit must come before the save so that the working routines and the
                // companion flags reflect every pending edit. The reset afterwards also clears
                // hasPendingPlace.
                commitPendingRoutines()
                resetPendingRoutines()
                viewModelScope.launch {
                    state.postValue(RoutinesUiState.Loading)
                    saveRoutinesWithChecks(
                        userIntent.force,
                        departureRoutine,
                        returnRoutine,
                        RoutinesSetupViewModel.Companion.itinerariesChanged,
                        appContext,
                        RoutinesSetupViewModel.Companion.scheduleChanged
                    ).addOnCompleteListener { saveTask ->
                        if (saveTask.isSuccessful && saveTask.result == true) {
                            // The user's routine list is replaced only when both routines carry
                            // non-zero ids.
                            if (departureRoutine.id != 0 && returnRoutine.id != 0) {
                                UalabeeUser.getInstance().routines = arrayListOf()
                                UalabeeUser.getInstance().routines.add(departureRoutine)
                                UalabeeUser.getInstance().routines.add(returnRoutine)
                            }
                            // Endpoints not picked from saved places are stored as favorites, and
                            // a "saved_place" type is stored as null.
                            if (!departureRoutine.fromIsSavedPlace)
                                FavPlace.saveFavPlace(
                                    departureRoutine.fromAddress, LatLng(
                                        departureRoutine.latFromPoint, departureRoutine.lngFromPoint
                                    ),
                                    if (departureRoutine.fromType != "saved_place") departureRoutine.fromType else null,
                                    departureRoutine.fromAddress, appContext
                                )
                            if (!departureRoutine.toIsSavedPlace)
                                FavPlace.saveFavPlace(
                                    departureRoutine.toAddress, LatLng(
                                        departureRoutine.latToPoint, departureRoutine.lngToPoint
                                    ),
                                    if (departureRoutine.toType != "saved_place") departureRoutine.toType else null,
                                    departureRoutine.toAddress, appContext
                                )

                            state.postValue(RoutinesUiState.Saved)

                            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                                .putBoolean("show-routines-on-profile", true).apply()
                            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                                .putBoolean("user-has-routines", true).apply()
                            UalabeeUser.getInstance().setUserProperty(appContext, "has_routine", "true")
                        } else {
                            // A missing battery exemption gets its own state, so the screen can
                            // tell it apart from other save errors.
                            if (saveTask.exception is BatteryOptimizationsException) {
                                state.postValue(RoutinesUiState.BatteryOptimizationError)
                            } else {
                                state.postValue(RoutinesUiState.SaveError)
                            }
                            UalabeeUser.getInstance().setUserProperty(appContext, "has_routine", "false")
                        }
                    }
                }
            }

            RoutinesSetupIntent.Reset -> {
                pendingDepartureRoutine = Routine()
                pendingReturnRoutine = Routine()
                hasPendingPlace = false
            }

            is RoutinesSetupIntent.ChangeStep -> {
                // Same default return time as in the guided flow, so a picker intent built for a
                // fresh routine has a valid time to split.
                if (UalabeeUser.getInstance().routines.isEmpty()) returnRoutine.time = "17:00"
                state.postValue(RoutinesUiState.LaunchStepForEdit(
                    userIntent.step, createNavigationIntent(userIntent.step),
                    null, null
                ))
            }

            is RoutinesSetupIntent.OpenStep -> {
                state.postValue(RoutinesUiState.LaunchPickerForResult(
                    createNavigationIntent(userIntent.step), null))
            }

            is RoutinesSetupIntent.StepRequested -> {
                state.postValue(RoutinesUiState.LaunchStep(userIntent.step, createNavigationIntent(userIntent.step), null))
            }

            RoutinesSetupIntent.LoadCity -> {
                loadCityRoutines()
            }

            RoutinesSetupIntent.Refresh -> {
                // Ignored until processPlaceIntent has run once.
                if (initialized) {
                    resetPendingRoutines()
                    state.postValue(RoutinesUiState.Unavailable)
                }
            }

            is RoutinesSetupIntent.NotificationsToggle -> {
                val bundle = AppUtils.buildAnalyticsBundle(CityData.instance.config)
                // Enabling schedules alarms from the current working routines and sets the
                // routines-on flag; disabling cancels them as a user action, which clears that
                // flag.
                if (userIntent.enabled) {
                    bundle.putString("new_state", "enabled")
                    val routines = arrayListOf(departureRoutine, returnRoutine)
                    scheduleRoutineAlarms(routines, appContext, true)
                } else {
                    bundle.putString("new_state", "disabled")
                    cancelAlarms(appContext, true)
                }
                AppUtils2.logEvent(appContext, "routine_change_notifications_state", bundle)
            }

            is RoutinesSetupIntent.StartTripModeChanged -> {
                departureRoutine.startTripMode = userIntent.enabled
                returnRoutine.startTripMode = userIntent.enabled
            }

            is RoutinesSetupIntent.CheckLocation -> {
                // Without a network, nothing is loaded. Otherwise processPlaceIntent runs with an
                // empty Intent once the pending source completes, so no place branch is taken.
                if (!AppUtils2.isNetworkAvailable(appContext)) {
                    state.postValue(RoutinesUiState.Unavailable)
                    return
                }
                val pendingSource = AppUtils.pendingSource
                pendingSource.task.addOnCompleteListener {
                    processPlaceIntent(Intent())
                }
            }

            RoutinesSetupIntent.CheckCity -> {
                if (CityData.instance.config != null) {
                    loadCityRoutines()
                } else {
                    state.postValue(RoutinesUiState.Unavailable)
                }
            }

            is RoutinesSetupIntent.CloseRequested -> {
                state.postValue(RoutinesUiState.Closed)
            }

            else -> {}
        }
    }

    /**
     * Posts Loading, restores the saved city config into CityData and, when a network is
     * available, loads the user's routines. processPlaceIntent runs only if the load succeeds with
     * true; a failed or false load posts nothing more here.
     */
    fun loadCityRoutines() {
        state.postValue(RoutinesUiState.Loading)

        val savedCity = AppUtils.loadSavedCityConfig(appContext)
        if (savedCity != null) {
            CityData.instance.config = savedCity

            if (AppUtils2.isNetworkAvailable(appContext)) {
                UalabeeUser.loadRoutines(appContext)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val profileSetupDone = task.result
                            if (profileSetupDone) processPlaceIntent(Intent())
                        }
                    }
            } else {
                state.postValue(RoutinesUiState.NoConnection)
            }
        } else {
            state.postValue(RoutinesUiState.NoCity)
        }
    }
}
