package com.fenrevo.fenrevo.jobs

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.activities.TosActivity
import com.fenrevo.fenrevo.objects.AdMarker
import com.fenrevo.fenrevo.objects.Stop
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The map screen, opened by the start flow, draws the city's nearby stops on the map. */
@RunWith(RobolectricTestRunner::class)
class MapJobsTest {
    @Test
    fun mapOpensFromTheStartAndDrawsNearbyStops() {
        startedApp(email = null)
        await(FirebaseAuth.getInstance().createUserWithEmailAndPassword("rider@fenrevo.test", "secret-1"))
        // the launcher: terms accepted, notifications allowed, the city detected, the map started
        val tos = Robolectric.buildActivity(TosActivity::class.java).setup().get()
        tos.findViewById<View>(R.id.accept_button).performClick()
        tos.onRequestPermissionsResult(7, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { shadowOf(tos).peekNextStartedActivity()?.component?.className == MapsActivity::class.java.name }
        val activity = Robolectric.buildActivity(MapsActivity::class.java, shadowOf(tos).nextStartedActivity).setup().get()
        waitFor { MapsActivity.getMap(activity)?.markers?.any { (it.tag as? Stop)?.stopId == "1001" } == true }
        val map = MapsActivity.getMap(activity)
        val stops = map.markers.mapNotNull { (it.tag as? Stop)?.stopId }
        assertTrue("stop markers: $stops", stops.contains("1001"))

        // the city's ads are on the map; a camera move loads the stops around the new centre, drawn with their transport icon up close
        assertTrue(map.markers.any { it.tag is AdMarker })
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-34.9146, -56.1655), 16.5f))
        waitFor { map.markers.any { (it.tag as? Stop)?.stopId == "2002" } }
        val tags = map.markers.map { it.tag }
        assertTrue("markers: $tags", tags.any { (it as? Stop)?.stopId == "2002" })

        // a tap on a stop's marker opens the stop's details
        map.clickMarker(map.markers.first { (it.tag as? Stop)?.stopId == "2002" })
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(StopDetailsActivity::class.java.name, started?.component?.className)
        assertEquals("2002", started.getParcelableExtra<Stop>("extra-stop")!!.stopId)
    }
}
