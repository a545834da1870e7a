/*
 * Covers a moto-taxi ride from a trip search to Tres Cruces: the search's last result card, the
 * request stored by the backend, and driver pushes fed through FcmMessagingService. The pushes
 * update the open screen and lead to MotoTaxiTripService and notifications whose content intents
 * reopen the ride. The rider then cancels with a reason. A second test checks that a pickup
 * outside coverage gives a card that opens nothing. Backend state is read back through the kept
 * endpoint, and started() must run first so CityData holds the city config.
 */
package com.fenrevo.fenrevo.jobs

import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.styles.ApiClient
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.SearchPreviewActivity
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.activities.SearchResultsActivity
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.services.FcmMessagingService
import com.fenrevo.fenrevo.services.MotoTaxiTripService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Moto-taxi rides from a trip search, with the ride's pushes. */
@RunWith(RobolectricTestRunner::class)
class TaxiJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use gets the shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Each push builds and creates a new FcmMessagingService and hands it a RemoteMessage whose
     * data is the given string pairs.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(FcmMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    /** The moto-taxi card that a trip search from where the rider stands to Tres Cruces ends with. */
    private fun searchTaxi(): Pair<SearchResultsActivity, RecyclerView.ViewHolder> {
        val map = openMap()
        val search = previewToTresCruces(map)
        val results = Robolectric.buildActivity(SearchResultsActivity::class.java,
            searchIntent(search) { search.findViewById<View>(R.id.search_button).performClick() }).setup().get()
        val list = results.findViewById<RecyclerView>(R.id.recycler_view)
        // Scrolls to the last item so the RecyclerView lays it out and has a holder for it; an
        // empty adapter gives null.
        fun last() = list.adapter!!.itemCount.takeIf { it > 0 }?.let { list.scrollToPosition(it - 1); list.findViewHolderForAdapterPosition(it - 1) }
        // This waitFor's result is not asserted; if the list never fills, the last()!! below fails
        // instead.
        waitFor { last()?.itemView?.findViewById<TextView>(R.id.line_text)?.text == "MotoTaxi" }
        return results to last()!!
    }

    /**
     * POSTs to the backend's kept endpoint and returns its result array as JSON objects, in the
     * order the backend gives them.
     */
    private fun kept(collection: String): List<JSONObject> {
        val a = ApiClient.request(ApiClient.baseUrl() + "standin/kept?collection=$collection", JSONObject(), "POST", 1, null)
            .getJSONArray("result")
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    /** As the start flow (TosActivity) leaves the app: the city's config loaded for the whole app too. */
    private fun started() {
        CityData.getInstance().config = startedApp()
    }

    @Test
    fun rideAMotoTaxiFromATripSearchAndCancelIt() {
        started()
        val (results, card) = searchTaxi()
        // The card's title is a price: "$ " and digits ending in .00 or ,00, so a price like "$
        // 150,00" passes.
        assertTrue(card.itemView.findViewById<TextView>(R.id.title_text).text.matches(Regex("\\$ \\d+[.,]00")))
        card.itemView.performClick()
        val details = next<SearchResultDetailsActivity>(results)
        val summary = details.findViewById<TextView>(R.id.summary_view)
        val button = details.findViewById<TextView>(R.id.start_trip_button)

        // the ride requested: the backend has it, the rider waits for a driver
        assertEquals(details.getString(R.string.request_moto_taxi), button.text)
        button.performClick()
        assertTrue(waitFor { summary.visibility == View.VISIBLE && summary.text == details.getString(R.string.looking_for_driver) })
        // The newest stored ride is taken as the one just requested.
        val ride = kept("taxiRides").last()
        assertEquals("requested", ride.getString("ride_state"))

        // a driver takes it: the open screen shows them, and the ride goes on in its service with a notification
        val id = ride.getString("taxi_ride_id")
        push("action" to "taxi_ride_accepted", "taxi_ride_id" to id, "driver_display_name" to "Raúl", "vehicle_plate" to "MTX 104",
            "driver_lat" to "-34.904", "driver_lng" to "-56.19", "driver_to_pickup_duration" to "120",
            "pickup_address" to ride.getString("pickup_address"), "dropoff_address" to ride.getString("dropoff_address"))
        assertTrue(waitFor { summary.text.startsWith("Raúl (MTX 104)") })
        // Pulls started services until the MotoTaxiTripService one; a null ends the sequence, so
        // first throws if the accept push started none.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == MotoTaxiTripService::class.java.name }
        // The service is created and started by hand, with flags 0 and start id 1, so it posts its
        // notification.
        Robolectric.buildService(MotoTaxiTripService::class.java, started).create().startCommand(0, 1)
        // The ongoing ride is reopened from the intent inside the service notification's
        // PendingIntent, and the new screen must stay open.
        val ongoing = Robolectric.buildActivity(SearchResultDetailsActivity::class.java,
            shadowOf(notifications.getNotification(MotoTaxiTripService.NOTIFICATION_ID).contentIntent).savedIntent).setup().get()
        assertFalse(ongoing.isFinishing)

        // the driver at the pickup point: its notification opens the ride with the driver, where the rider cancels it
        push("action" to "driver_arrived_to_pickup", "taxi_ride_id" to id)
        // The arrival push's notification is read by its id, and its content intent reopens the
        // ride.
        val arrived = Robolectric.buildActivity(SearchResultDetailsActivity::class.java,
            shadowOf(notifications.getNotification(2003).contentIntent).savedIntent).setup().get()
        assertEquals(arrived.getString(R.string.taxi_driver_at_meeting_point, "Raúl", "MTX 104", ride.getString("pickup_address")),
            arrived.findViewById<TextView>(R.id.summary_view).text)
        arrived.findViewById<View>(R.id.start_trip_button).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The cancel reasons are the first RecyclerView in the dialog's view tree.
        val reasons = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<RecyclerView>().first()
        reasons.clickRow(R.id.tv_option, "El conductor no viene")
        assertTrue(waitFor { kept("taxiRides").last().optString("ride_state") == "canceled" })
        // The reason tapped on screen must reach the backend as its reason_id.
        assertEquals("driver_wont_come", kept("taxiRides").last().getString("reason_id"))
        // Once canceled, the button returns to offering a new moto-taxi request.
        assertTrue(waitFor { arrived.findViewById<TextView>(R.id.start_trip_button).text == arrived.getString(R.string.request_moto_taxi) })
    }

    @Test
    fun aPickupOutsideTheCoverageAreaGetsNoRide() {
        started()
        // A pickup point outside the moto-taxi coverage area, as the test's name says.
        setLocation(-34.9153, -56.1655)
        val (results, card) = searchTaxi()
        assertFalse(card.itemView.isClickable)
        card.itemView.performClick()
        // The click must start no activity, not even through a listener that ignores clickability.
        assertEquals(null, shadowOf(results).nextStartedActivity)
    }
}
