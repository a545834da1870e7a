package com.fenrevo.fenrevo.jobs

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.preference.PreferenceManager
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.tasks.fetchCityConfig
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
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
    private fun <T> await(task: Task<T>): T {
        val end = System.currentTimeMillis() + 10_000
        while (!task.isComplete && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        if (!task.isSuccessful) throw AssertionError("task failed", task.exception)
        return task.result
    }

    @Test
    fun mapDrawsNearbyStops() {
        val app = RuntimeEnvironment.getApplication()
        // a device creates the manifest's providers at process start; Robolectric only on first use
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // as the start flow leaves it: signed in (an account), the city saved (TosActivity/CountriesActivity)
        await(FirebaseAuth.getInstance().createUserWithEmailAndPassword("rider@fenrevo.test", "secret-1"))
        val config = await(fetchCityConfig(app, 1))!!
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref-current-city", config.cityId)
            .putString("last-city-config-v1", Gson().toJson(config)).commit()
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

        // a tap on a stop's marker opens the stop's details
        val map = MapsActivity.getMap(activity)
        map.clickMarker(map.markers.first { (it.tag as? Stop)?.stopId == "1001" })
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(StopDetailsActivity::class.java.name, started?.component?.className)
        assertEquals("1001", started.getParcelableExtra<Stop>("extra-stop")!!.stopId)
    }
}
