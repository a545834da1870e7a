package com.fenrevo.fenrevo.jobs

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.preference.PreferenceManager
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.objects.Stop
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The map screen, opened as the start flow opens it, draws the city's nearby stops on the map. */
@RunWith(RobolectricTestRunner::class)
class MapJobsTest {
    @Test
    fun mapDrawsNearbyStops() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref-current-city", 1).commit()
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val here = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -34.9060; longitude = -56.1950; time = System.currentTimeMillis()
        }
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(here)
        val activity = Robolectric.buildActivity(MapsActivity::class.java,
            Intent(app, MapsActivity::class.java).putExtra("first-launch", true)).setup().get()
        val end = System.currentTimeMillis() + 20_000
        var stops = emptyList<String>()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val map = MapsActivity.getMap(activity)
            stops = map?.markers?.mapNotNull { (it.tag as? Stop)?.stopId } ?: emptyList()
            if (stops.contains("1001")) break
            Thread.sleep(50)
        }
        assertTrue("stop markers: $stops", stops.contains("1001"))
    }
}
