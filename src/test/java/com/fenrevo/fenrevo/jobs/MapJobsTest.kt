package com.fenrevo.fenrevo.jobs

import android.os.Looper
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.objects.Stop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The map screen, opened as the start flow opens it, draws the city's nearby stops on the map. */
@RunWith(RobolectricTestRunner::class)
class MapJobsTest {
    @Test
    fun mapDrawsNearbyStops() {
        startedApp()
        val activity = openMap()
        val map = MapsActivity.getMap(activity)
        val stops = map.markers.mapNotNull { (it.tag as? Stop)?.stopId }
        assertTrue("stop markers: $stops", stops.contains("1001"))

        // a tap on a stop's marker opens the stop's details
        map.clickMarker(map.markers.first { (it.tag as? Stop)?.stopId == "1001" })
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(StopDetailsActivity::class.java.name, started?.component?.className)
        assertEquals("1001", started.getParcelableExtra<Stop>("extra-stop")!!.stopId)
    }
}
