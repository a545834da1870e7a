package com.fenrevo.fenrevo.jobs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.util.AppUtils2
import com.fenrevo.fenrevo.R
import androidx.fragment.app.DialogFragment
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.PathEditActivity
import com.fenrevo.fenrevo.activities.RouteDetailsActivity
import com.fenrevo.fenrevo.activities.RouteFrequenciesActivity
import com.fenrevo.fenrevo.activities.SearchPreviewActivity
import com.fenrevo.fenrevo.activities.SearchResultsActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A line's screen, reached from a stop's arrivals: its trip and coming buses on the map, favourite, frequencies; the trip search preview. */
@RunWith(RobolectricTestRunner::class)
class RouteJobsTest {
    private fun favLines() = await(AppUtils2.getFirestore()
        .collection("/users/" + FirebaseAuth.getInstance().currentUser!!.uid + "/lines").get()).documents.map { it.getString("line_id") }

    /** Line 121 to Tres Cruces, opened from its row in the arrivals of stop 1003 (the rider stands there). */
    private fun lineFromStopArrivals(): RouteDetailsActivity {
        setLocation(-34.9030, -56.1780) // at 18 de Julio y Tristán Narvaja (1003)
        val map = openMap()
        MapsActivity.getMap(map).clickMarker(MapsActivity.getMap(map).markers.first { (it.tag as? Stop)?.stopId == "1003" })
        val stopScreen = next<StopDetailsActivity>(map)
        val arrivals = stopScreen.findViewById<RecyclerView>(R.id.arrivals_recycler)
        assertTrue(waitFor { arrivals.adapter?.itemCount ?: 0 > 1 })
        (0 until arrivals.adapter!!.itemCount).firstNotNullOf { i ->
            arrivals.scrollToPosition(i)
            shadowOf(Looper.getMainLooper()).idle()
            arrivals.findViewHolderForAdapterPosition(i)?.itemView?.takeIf { it.findViewById<TextView>(R.id.head_sign)?.text == "Tres Cruces" }
        }.findViewById<View>(R.id.route_item).performClick()
        return next<RouteDetailsActivity>(stopScreen)
    }

    @Test
    fun routeFromStopArrivals() {
        startedApp()
        // the line's screen: its name and direction, the trip's path and stops on the map
        val route = lineFromStopArrivals()
        val title = route.findViewById<TextView>(R.id.title_text)
        assertTrue(title.text.toString(), waitFor { title.text.contains("121") && title.text.contains("Tres Cruces") })
        val routeMap = route.routeDetailsFragment.googleMap!!
        assertTrue(waitFor { routeMap.polylines.size == 1 && routeMap.markers.map { it.title }.contains("Plaza Independencia") })
        // the next three buses to reach the rider's stop, on their way from Plaza Independencia (1001)
        val buses = route.routeDetailsFragment.busMarkers
        assertTrue(waitFor { buses.size == 3 })
        buses.forEach { assertTrue(it.position.toString(), it.position.latitude in -34.9064..-34.9030 && it.position.longitude in -56.1996..-56.1780) }

        // favourite on and off: the user's lines in Firestore follow
        route.binding.header.favoriteButton.performClick()
        assertTrue(waitFor { favLines() == listOf("R121") })
        assertEquals(route.cityConfig!!.cityId.toString(), UalabeeUser.getInstance().favRoutes["R121"]?.getString("cityId"))
        route.binding.header.favoriteButton.performClick()
        assertTrue(waitFor { favLines().isEmpty() })

        // the trip's frequencies, weekdays tab
        views(route.routeDetailsFragment.requireView()).filterIsInstance<Button>()
            .first { it.text == route.getString(R.string.navigation_frequencies) }.performClick()
        val freqs = next<RouteFrequenciesActivity>(route)
        val pager = freqs.findViewById<ViewPager>(R.id.view_pager)
        assertTrue(waitFor { views(pager).any { it is TextView && it.text == "06:00" } })
    }

    @Test
    fun pathEditorFromALine() {
        startedApp("editor@fenrevo.test")
        // the profile finished (initial_profile_setup), as the profile job leaves the account: editing asks for it
        await(AppUtils2.getFirestore().document("users/" + FirebaseAuth.getInstance().currentUser!!.uid)
            .set(mapOf("initial_profile_setup" to true, "nickname" to "editor")))
        val route = lineFromStopArrivals()
        waitFor { route.trip != null && UalabeeUser.getInstance().isInitProfileSetup }
        // the line's options, "edit path": no edit of this path yet, so the editor opens on the line's path
        route.binding.header.optionsButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (route.supportFragmentManager.findFragmentByTag("route_details_options") as DialogFragment)
            .requireView().findViewById<View>(R.id.edit_path_btn).performClick()
        assertTrue(waitFor { shadowOf(route).peekNextStartedActivity() != null })
        val editor = next<PathEditActivity>(route)
        var ready: GoogleMap? = null
        (editor.supportFragmentManager.fragments.single() as SupportMapFragment).getMapAsync { ready = it }
        assertTrue(waitFor { ready != null })
        val map = ready!!
        val path = AppUtils2.decodePolyline(route.trip!!.shape).filterNotNull()
        assertTrue(waitFor { map.markers.size == path.size })
        // the camera on the path once the map has its size
        val bounds = LatLngBounds.Builder().apply { path.forEach { include(it) } }.build()
        assertTrue(waitFor { bounds.contains(map.cameraPosition.target) && map.cameraPosition.zoom > 10 })
        // the edit, sent as it is, is kept pending for review
        map.dragMarker(map.markers.first(), LatLng(-34.9070, -56.2000))
        views(editor.window.decorView).first { it is Button && it.text == editor.getString(R.string.send) }.performClick()
        assertTrue(waitFor { editor.isFinishing })
        val edits = await(AppUtils2.getFirestore().collection("/global/maintenance/paths/").whereEqualTo("path_id", route.trip!!.shapeId).get()).documents
        assertEquals("pending", edits.single().getString("status"))
        // "edit path" again, the screen turned while its options are open: the edit resumes, in an editor titled with the line
        val turned = Robolectric.buildActivity(RouteDetailsActivity::class.java, route.intent).setup()
        waitFor { turned.get().trip != null }
        turned.get().binding.header.optionsButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val again = turned.recreate().get()
        waitFor { again.trip != null }
        (again.supportFragmentManager.findFragmentByTag("route_details_options") as DialogFragment)
            .requireView().findViewById<View>(R.id.edit_path_btn).performClick()
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.dialogButtonEdit) != null })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogButtonEdit).performClick()
        assertEquals(again.route!!.routeName, next<PathEditActivity>(again).title)
    }

    @Test
    fun searchPreviewFromTheMap() {
        startedApp()
        val map = openMap()
        // the map's "where to" bar opens the trip preview: the origin at the rider's position, the destination tapped on its map
        map.findViewById<View>(R.id.search_bar).findViewById<View>(R.id.bottom_layout).performClick()
        val preview = next<SearchPreviewActivity>(map)
        assertTrue(waitFor { preview.markerA?.position == LatLng(-34.9060, -56.1950) })
        preview.mMap.clickMap(LatLng(-34.8940, -56.1660))
        assertTrue(waitFor { preview.binding.endLocationEditText.text.toString() == "Terminal Tres Cruces" })
        preview.binding.searchButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val search = shadowOf(preview).nextStartedActivity
        assertEquals(SearchResultsActivity::class.java.name, search?.component?.className)
        assertEquals(LatLng(-34.9060, -56.1950), search.getParcelableExtra<LatLng>("position-a"))
        assertEquals("Terminal Tres Cruces", search.getStringExtra("extra-end-location-address"))
        assertEquals(LatLng(-34.8940, -56.1660), search.getParcelableExtra<LatLng>("position-b"))
    }
}
