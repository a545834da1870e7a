package com.fenrevo.fenrevo.jobs

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.styles.ApiClient
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.RouteDetailsActivity
import com.fenrevo.fenrevo.activities.RoutesActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.activities.TosActivity
import com.fenrevo.fenrevo.activities.WebViewActivity
import com.fenrevo.fenrevo.objects.AdMarker
import com.fenrevo.fenrevo.objects.CityBikesStation
import com.fenrevo.fenrevo.objects.ConnectionHeartbeat
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.UserReport
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONObject
import org.junit.After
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
import java.net.URL

/** The map screen, opened by the start flow, draws the city's nearby stops, reports, ads and bike stations, and lists its alerts. */
@RunWith(RobolectricTestRunner::class)
class MapJobsTest {
    @Test
    fun mapOpensFromTheStartAndDrawsNearbyStops() {
        startedApp(email = null)
        await(FirebaseAuth.getInstance().createUserWithEmailAndPassword("rider@fenrevo.test", "secret-1"))
        // a map opened while no city is cached (the start found none) fetches the built-in city
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .remove("last-city-config-v1").remove("pref-current-city").commit()
        val early = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        assertTrue(waitFor { early.cityConfig?.cityId == 1 })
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
        // and shows the ads with their icon
        assertTrue(waitFor { map.markers.any { it.tag is AdMarker && it.isVisible } })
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

    @Test
    fun mapComesBackOnceARoutineIsSaved() {
        startedApp()
        // what saving a routine leaves (RoutinesSetupViewModel): the routines show on the profile in place of the ad container
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("show-routines-on-profile", true).commit()
        val controller = Robolectric.buildActivity(MapsActivity::class.java).setup()
        val map = controller.get()
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.profile_routines_view).visibility)
        assertEquals(View.GONE, map.findViewById<View>(R.id.ad_container).visibility)
        // back from another screen
        controller.pause().stop().restart().start().resume()
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.profile_routines_view).visibility)
    }

    @Test
    fun rechargePromptFromTheProfilePicture() {
        startedApp()
        val activity = openMap()
        val map = MapsActivity.getMap(activity)
        // "Recargar" opens the card's recharge page
        activity.findViewById<View>(R.id.profile_image).performClick()
        val prompt = ShadowDialog.getLatestDialog()
        prompt.findViewById<View>(R.id.bConfirm).performClick()
        assertFalse(prompt.isShowing)
        assertTrue(waitFor { shadowOf(activity).peekNextStartedActivity()?.component?.className == WebViewActivity::class.java.name })
        val page = shadowOf(activity).nextStartedActivity.getStringExtra("url")!!
        assertTrue(page.startsWith("https://fenrevo.test:8089/cards/recharge?city_id=1&custom_token="))
        // the page is there
        assertTrue(URL(page).readText().contains("<h1>"))

        // the other button closes it and goes back to the rider's place
        activity.findViewById<View>(R.id.profile_image).performClick()
        val again = ShadowDialog.getLatestDialog()
        again.findViewById<View>(R.id.bCancel).performClick()
        assertFalse(again.isShowing)
        // a move of the map then lists the lines that pass there (121 at 18 de Julio y Tristán Narvaja)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-34.9030, -56.1780), 17f))
        val lines = activity.findViewById<RecyclerView>(R.id.stop_list)
        assertTrue(waitFor { (lines.adapter?.itemCount ?: 0) > 0 })
    }

    @Test
    fun ridersLevelsInTheHeaderAndOnAnotherRidersMarker() {
        // another rider near by on a trip, their heartbeat sent as TripCompanionService sends it
        startedApp("second-rider@fenrevo.test")
        val other = FirebaseAuth.getInstance().currentUser!!.uid
        val heartbeat = JSONObject().put("trip_heartbeat", JSONObject().put("city_id", 1).put("lat", -34.9062).put("lng", -56.1955))
        ApiClient.request(ApiClient.baseUrl() + "users/sendConnectionHeartbeat", heartbeat, "PUT", 1, null)
        startedApp()
        val activity = openMap()
        // the header names the rider's level (a new rider's: the first)
        assertTrue(waitFor { MapsActivity.getLevelText(activity).text == "Novato" })
        // a tap on the other rider's marker shows their level
        val map = MapsActivity.getMap(activity)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-34.9061, -56.1951), 17f))
        assertTrue(waitFor { map.markers.any { (it.tag as? ConnectionHeartbeat)?.user_id == other } })
        map.clickMarker(map.markers.first { (it.tag as? ConnectionHeartbeat)?.user_id == other })
        val level = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.user_level)
        assertTrue(waitFor { level.text.contains("Novato") })
    }

    @Test
    fun linesListToALinesDetails() {
        startedApp()
        val map = openMap()
        map.findViewById<BottomNavigationView>(R.id.bottom_nav).menu.performIdentifierAction(R.id.action_favorite_family, 0)
        val screen = next<RoutesActivity>(map)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(waitFor { list.adapter?.itemCount == 3 })
        // the search finds a line by its name
        screen.findViewById<EditText>(R.id.search_input).setText("D5")
        assertTrue(waitFor { list.adapter?.itemCount == 1 })
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.getChildAt(0).findViewById<View>(R.id.card_primary).performClick()
        val details = next<RouteDetailsActivity>(screen)
        val title = details.findViewById<TextView>(R.id.title_text)
        assertTrue(title.text.toString(), waitFor { title.text.contains("D5") })
    }
}
