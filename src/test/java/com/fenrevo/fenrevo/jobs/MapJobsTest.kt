package com.fenrevo.fenrevo.jobs

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.activities.TosActivity
import com.fenrevo.fenrevo.objects.AdMarker
import com.fenrevo.fenrevo.objects.CityBikesStation
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.UserReport
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The map screen, opened by the start flow, draws the city's nearby stops, reports, ads and bike stations, and lists its alerts. */
@RunWith(RobolectricTestRunner::class)
class MapJobsTest {
    @Test
    fun mapOpensFromTheStartAndDrawsNearbyStops() {
        startedApp(email = null)
        await(FirebaseAuth.getInstance().createUserWithEmailAndPassword("rider@fenrevo.test", "secret-1"))
        // the launcher: terms accepted, notifications allowed, the city detected, the map started (onboarding group
        // "b" goes to the map without the sign-in)
        remoteConfig("exp_onboarding_clean" to "b")
        val tos = Robolectric.buildActivity(TosActivity::class.java).setup().get()
        tos.findViewById<View>(R.id.accept_button).performClick()
        tos.onRequestPermissionsResult(7, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { shadowOf(tos).peekNextStartedActivity()?.component?.className == MapsActivity::class.java.name }
        val activity = Robolectric.buildActivity(MapsActivity::class.java, shadowOf(tos).nextStartedActivity).setup().get()
        waitFor { MapsActivity.getMap(activity)?.markers?.any { (it.tag as? Stop)?.stopId == "1001" } == true }
        val map = MapsActivity.getMap(activity)
        val stops = map.markers.mapNotNull { (it.tag as? Stop)?.stopId }
        assertTrue("stop markers: $stops", stops.contains("1001"))

        // the riders' validated reports are on the map; the city's alerts are listed in the map's panel
        waitFor { map.markers.any { (it.tag as? UserReport)?.id == "seed-r1" } }
        assertTrue("markers: ${map.markers.map { it.tag }}", map.markers.any { (it.tag as? UserReport)?.id == "seed-r1" })
        val panel = activity.findViewById<RecyclerView>(R.id.private_activity_rview)
        val alerts = { (0 until panel.childCount).map { panel.getChildAt(it).findViewById<TextView>(R.id.notification_title_textview).text.toString() } }
        assertTrue("alerts: ${alerts()}", waitFor { alerts().contains("Desvío en 18 de Julio") })

        // the city's ads are on the map; a camera move loads the stops around the new centre, drawn with their transport icon up close
        assertTrue(map.markers.any { it.tag is AdMarker })
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-34.9146, -56.1655), 16.5f))
        waitFor { map.markers.any { (it.tag as? Stop)?.stopId == "2002" } }
        val tags = map.markers.map { it.tag }
        assertTrue("markers: $tags", tags.any { (it as? Stop)?.stopId == "2002" })
        // up close, the bike network's stations near the centre are drawn with their free bikes
        waitFor { map.markers.any { (it.tag as? CityBikesStation)?.name == "Parque Rodó" } }
        assertTrue("markers: ${map.markers.map { it.tag }}", map.markers.any { (it.tag as? CityBikesStation)?.name == "Parque Rodó" })

        // a tap on a stop's marker opens the stop's details
        map.clickMarker(map.markers.first { (it.tag as? Stop)?.stopId == "2002" })
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(StopDetailsActivity::class.java.name, started?.component?.className)
        assertEquals("2002", started.getParcelableExtra<Stop>("extra-stop")!!.stopId)
    }

    @After
    fun inAppDefaults() {
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults))
    }
}
