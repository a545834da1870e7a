package com.fenrevo.fenrevo.jobs

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.TripSurveyFragment
import app.dialog.SatisfactionSurveyDialog
import app.dialog.TransportFilterDialogFragment
import app.styles.ApiClient
import app.util.AppUtils2
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.SearchPreviewActivity
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.activities.SearchResultsActivity
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.receivers.GeofenceReceiver
import com.fenrevo.fenrevo.services.TripCompanionService
import com.google.android.gms.maps.model.LatLng
import com.hsalf.smilerating.SmileRating
import com.google.android.material.chip.Chip
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Search a place from the map, plan the trip, open an itinerary and ride it in trip mode; its survey; the transfer option. */
@RunWith(RobolectricTestRunner::class)
class TripJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The map's search for Terminal Tres Cruces, up to the trip preview it opens. */
    private fun preview(): SearchPreviewActivity {
        startedApp()
        return previewToTresCruces(openMap())
    }

    /** The first itinerary's details, from the preview's search. */
    private fun details(): SearchResultDetailsActivity {
        val preview = preview()
        val results = Robolectric.buildActivity(SearchResultsActivity::class.java,
            searchIntent(preview) { preview.binding.searchButton.performClick() }).setup().get()
        val list = results.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return next<SearchResultDetailsActivity>(results)
    }

    /** Trip mode started from [details], with the rider at the trip's start. */
    private fun tripMode(details: SearchResultDetailsActivity): ServiceController<TripCompanionService> {
        waitFor { details.getPendingStops().any { it != null } }
        details.findViewById<View>(R.id.start_trip_button).performClick()
        val service = Robolectric.buildService(TripCompanionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals(app.getString(R.string.getting_location), shadowOf(shadowOf(nm).getNotification(2000)).contentTitle)
        setLocation()
        waitFor { shadowOf(nm).getNotification(2000).contentView != null }
        return service
    }

    @Test
    fun searchPlanAndRideATrip() {
        val details = details()
        val destination = details.positionB!!
        val service = tripMode(details)
        fun view(): View = shadowOf(nm).getNotification(2000).contentView.apply(app, FrameLayout(app))
        fun text(id: Int) = view().findViewById<TextView>(id).text.toString()
        fun click(id: Int) { view().findViewById<View>(id).performClick(); waitFor(2000) { false } }
        // the steps: the first walk, the ride's wait and ride, the last walk to the searched address
        val steps = (0..4).map { (text(R.id.title) to text(R.id.description)).also { click(R.id.next_search_result) } }
        println("[trip] $steps")
        assertEquals(app.getString(R.string.trip_step_walk), steps.last().first)
        assertEquals(app.getString(R.string.trip_step_until, "Terminal Tres Cruces"), steps.last().second)
        // the details' step cards say where each leg ends
        val cards = details.findViewById<RecyclerView>(R.id.trip_step_recycler)
        val lastCard = cards.findViewHolderForAdapterPosition(cards.adapter!!.itemCount - 1)!!.itemView
        assertEquals(app.getString(R.string.onTrip_instruction_continue, "Terminal Tres Cruces"), lastCard.findViewById<TextView>(R.id.step_tv).text.toString())

        // near the destination the arrival alert tells so
        setLocation(destination.latitude, destination.longitude)
        assertTrue(waitFor { shadowOf(nm).getNotification(GeofenceReceiver.GEOFENCE_NOTIFICATION_ID) != null })
        assertEquals(app.getString(R.string.geofence_destination_near),
            shadowOf(shadowOf(nm).getNotification(GeofenceReceiver.GEOFENCE_NOTIFICATION_ID)).contentTitle)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun surveyFromTheTripEndNotification() {
        val service = tripMode(details())
        // ended 40 m from its destination: the service stops itself
        val end = service.get().requireSearchResult().secondaryLegs.last().to
        setLocation(end.lat + 0.00036, end.lon)
        assertTrue(waitFor { shadowOf(service.get()).isStoppedBySelf })
        // its end asks for the survey after more than five minutes and half the stops (the seed's ride is short:
        // the trip took six minutes, and the rider left at the alighting stop the service keeps last)
        TripCompanionService::class.java.getDeclaredField("startedAtMillis").apply { isAccessible = true }
            .setLong(service.get(), System.currentTimeMillis() - 6 * 60_000)
        AppUtils2.nearbyStop = (TripCompanionService::class.java.getDeclaredField("stops").apply { isAccessible = true }
            .get(service.get()) as List<Stop>).last()
        service.destroy()
        val survey: Notification = shadowOf(nm).getNotification(2002)!!
        val opened = Robolectric.buildActivity(SearchResultDetailsActivity::class.java,
            shadowOf(survey.contentIntent).savedIntent).setup().get()
        waitFor(1000) { false }
        val sheet = opened.supportFragmentManager.findFragmentByTag("trip_survey") as TripSurveyFragment
        assertEquals("Terminal Tres Cruces", sheet.requireView().findViewById<TextView>(R.id.end_location_address).text.toString())
        sheet.requireView().findViewById<View>(R.id.rate_button).performClick()
        waitFor(1000) { false }
        val rating = opened.supportFragmentManager.findFragmentByTag("trip_satisfaction_survey") as SatisfactionSurveyDialog
        val form = views(rating.requireView())
        form.filterIsInstance<SmileRating>().single().getChildAt(3).performClick()
        form.first { it is TextView && it.text == app.getString(R.string.send) }.performClick()
        val uuid = JSONObject(androidx.preference.PreferenceManager.getDefaultSharedPreferences(app)
            .getString("pref-key-save-trip-data", null)!!).getString("search_uuid")
        assertTrue(waitFor { kept("feedback").any { it.optInt("rating") == 4 && it.optString("search_uuid") == uuid } })
    }

    @Test
    fun transferChoiceReachesThePlanner() {
        val preview = preview()
        preview.binding.filtersButton.performClick()
        waitFor(1000) { false }
        val filters = preview.supportFragmentManager.findFragmentByTag("user_set_filter") as TransportFilterDialogFragment
        val sheet = filters.requireView()
        // walking transfers off (the first option), 800 m of walk
        sheet.findViewById<RadioButton>(R.id.m_option_1).performClick()
        sheet.findViewById<android.widget.SeekBar>(R.id.progress_bar).progress = 8
        // the bus alone chosen (the sheet starts with the city's every type)
        views(sheet).filter { it is Chip && it.isChecked && it.text != "Ómnibus" }.forEach { it.performClick() }
        val results = searchIntent(preview) { sheet.findViewById<View>(R.id.apply_button).performClick() }
        val screen = Robolectric.buildActivity(SearchResultsActivity::class.java, results).setup().get()
        assertTrue(waitFor { kept("tripSearches").lastOrNull()?.let { !it.getBoolean("transfer") && it.getDouble("radius") == 800.0 } == true })
        // the itineraries, and no moto-taxi ride after them
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(waitFor { (list.adapter?.itemCount ?: 0) > 0 })
        waitFor(3000) { false }
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitFor(500) { false }
        assertFalse(views(list).any { it is TextView && it.text == "MotoTaxi" })
    }

    /** What the backend stand-in kept of the app's posts to [collection]. */
    private fun kept(collection: String): List<JSONObject> {
        val r = ApiClient.request(ApiClient.baseUrl() + "standin/kept?collection=$collection", JSONObject(), "POST", 1, null)
        val a = r.getJSONArray("result")
        return (0 until a.length()).map { a.getJSONObject(it) }
    }
}
