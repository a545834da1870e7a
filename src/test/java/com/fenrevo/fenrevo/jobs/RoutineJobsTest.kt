package com.fenrevo.fenrevo.jobs

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.PlacePickerActivity
import com.fenrevo.fenrevo.activities.RoutinesDaysAndTimesPickerActivity
import com.fenrevo.fenrevo.activities.RoutinesSetupActivity
import com.fenrevo.fenrevo.activities.RoutinesTripsPickerActivity
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.receivers.RoutineAlarmReceiver
import com.fenrevo.fenrevo.services.RoutineService
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import android.widget.TimePicker
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * A rider sets up a routine from the map screen: home and work on the place picker, days and times,
 * the departure and return trips; saving schedules the routine's alarm, whose firing shows the next
 * departures in a notification.
 */
@RunWith(RobolectricTestRunner::class)
class RoutineJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Answers the screen [from] started for a result with [cls], run by [act] until it finishes. */
    private fun <T : Activity> answer(from: Activity, cls: Class<T>, act: (T) -> Unit) {
        waitFor { shadowOf(from).peekNextStartedActivityForResult() != null }
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(cls.name, started.intent.component?.className)
        val screen = Robolectric.buildActivity(cls, started.intent).setup().get()
        act(screen)
        assertTrue(waitFor { screen.isFinishing })
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        waitFor(500) { false }
    }

    private fun pickPlace(from: Activity, at: LatLng) = answer(from, PlacePickerActivity::class.java) { picker ->
        (picker.supportFragmentManager.fragments.first() as SupportMapFragment).getMapAsync {
            it.moveCamera(CameraUpdateFactory.newLatLng(at))
        }
        waitFor(500) { false }
        picker.findViewsWithText(picker.getString(R.string.ok)).performClick()
    }

    private fun Activity.findViewsWithText(text: String): View {
        val out = ArrayList<View>()
        window.decorView.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT)
        return out.first()
    }

    private fun pickTrip(from: Activity) = answer(from, RoutinesTripsPickerActivity::class.java) { picker ->
        val list = picker.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue("trips found", waitFor { (list.adapter?.itemCount ?: 0) > 0 })
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.getChildAt(0).performClick()
        waitFor(200) { false }
        picker.findViewById<View>(R.id.action_button).performClick()
    }

    /**
     * As a device starts the app's process: named after its package (WorkManager runs work only there), with
     * WorkManager made for this application (an earlier test's stays in the JVM), and its network on line
     * (validated, as WorkManager's network constraint wants it).
     */
    private fun deviceOnline() {
        app.applicationInfo.processName = app.packageName
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, (app as Configuration.Provider).workManagerConfiguration))
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun routineFromSetupToNextDepartures() {
        deviceOnline()
        startedApp()
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(app.packageName, true)
        val map = openMap()
        map.findViewById<View>(R.id.setup_routine_container).performClick()
        val setupIntent = shadowOf(map).nextStartedActivity
        val setup = Robolectric.buildActivity(RoutinesSetupActivity::class.java, setupIntent).setup().get()
        val next = setup.findViewById<Button>(R.id.next_button)
        assertTrue(waitFor { setup.findViewById<View>(R.id.loading_view).visibility == View.GONE })
        next.performClick()
        waitFor(300) { false }
        next.performClick()

        pickPlace(setup, LatLng(-34.9064, -56.1996))
        pickPlace(setup, LatLng(-34.8940, -56.1660))
        next.performClick()
        answer(setup, RoutinesDaysAndTimesPickerActivity::class.java) { picker ->
            picker.findViewById<android.view.ViewGroup>(R.id.days_of_week).getChildAt(5).performClick()
            picker.findViewById<TimePicker>(R.id.arrive_time_picker).apply { hour = 9; minute = 15 }
            picker.findViewById<View>(R.id.save_button).performClick()
        }
        pickTrip(setup)
        pickTrip(setup)

        assertTrue(waitFor { setup.findViewById<View>(R.id.summary_container).visibility == View.VISIBLE })
        setup.findViewById<View>(R.id.start_routine_button).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == setup.getString(R.string.tile_routines_created) })

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.scheduledAlarms.single()
        val fired = shadowOf(alarm.operation).savedIntent
        RoutineAlarmReceiver().onReceive(app, fired)
        val search = alarms.scheduledAlarms.first { shadowOf(it.operation).savedIntent.getIntExtra("type", -1) == 3 }
        RoutineAlarmReceiver().onReceive(app, shadowOf(search.operation).savedIntent)
        // the rider's routines as the app loads them at its start (setup leaves them on the backend only)
        await(UalabeeUser.loadRoutines(app))
        val service = shadowOf(app).nextStartedService
        Robolectric.buildService(RoutineService::class.java, service).create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(waitFor { nm.getNotification(1004) != null })
        // the next departure of the chosen trip, from the trip planner
        val text = nm.getNotification(1004).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(text, text.startsWith("121 "))
        // its title names where the rider goes: the planner's end, no stop here, has no name, so the routine's own
        val title = nm.getNotification(1004).extras.getCharSequence(Notification.EXTRA_TITLE).toString()
        val departing = shadowOf(search.operation).savedIntent.getIntExtra("alarm_type", -1) == 0
        val goesTo = UalabeeUser.getInstance().routines[if (departing) 0 else 1].toName
        assertTrue("$goesTo", !goesTo.isNullOrBlank())
        assertEquals(app.getString(if (departing) R.string.routine_departure_notification_title
            else R.string.routine_return_notification_title, goesTo), title)
        // its "start trip" action opens the trip itself (a receiver started by it may open no screen on Android 12+)
        val start = shadowOf(nm.getNotification(1004).actions[0].actionIntent)
        assertEquals(SearchResultDetailsActivity::class.java.name, if (start.isActivityIntent) start.savedIntent.component!!.className else null)

        // the alarm's itineraries can't be read back (a new process of an updated app, no routines in memory): the
        // recovery work loads the rider's routines from the backend and schedules the search of the next departures again
        UalabeeUser.getInstance().routines = arrayListOf()
        // nor a load of an earlier test's that never came back in this JVM
        UalabeeUser::class.java.getDeclaredField("isGetRoutinesByUserInProgress").apply { isAccessible = true }.set(null, false)
        (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(search.operation)
        RoutineAlarmReceiver().onReceive(app, Intent(fired).apply {
            removeExtra("departure_itineraries"); removeExtra("return_itineraries")
        })
        val work = WorkManager.getInstance(app)
        assertTrue(waitFor { work.getWorkInfosForUniqueWork("recoveryRoutinesItineraries").get().singleOrNull()?.state == WorkInfo.State.SUCCEEDED })
        val again = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getIntExtra("type", -1) == 3 }
        assertEquals(routeIds(search), routeIds(again))
    }

    private fun routeIds(alarm: ShadowAlarmManager.ScheduledAlarm) = shadowOf(alarm.operation).savedIntent
        .getParcelableArrayListExtra<ItinerarySteps>("itineraries")!!.map { it.routeId }
}
