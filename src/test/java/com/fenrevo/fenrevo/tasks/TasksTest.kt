package com.fenrevo.fenrevo.tasks

import android.os.Looper
import org.robolectric.RobolectricTestRunner
import com.fenrevo.fenrevo.objects.CommonResult
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.ZoneId
import java.time.ZonedDateTime

/** The app's backend calls (tasks over ApiClient) against the backend stand-in, as the screens make them. */
@RunWith(RobolectricTestRunner::class)
class TasksTest {
    /**
     * Polls for up to 10 s, idling the main looper between 10 ms sleeps. A task still pending at
     * the deadline is not successful, so a timeout ends in the same AssertionError as a failed
     * task.
     */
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
    fun cityConfigByIdAndByPoint() {
        val ctx = RuntimeEnvironment.getApplication()
        val config = await(fetchCityConfig(ctx, 1))!!
        assertEquals("Montevideo", config.cityName)
        assertEquals(-34.9058, config.mapConf.mapCenterLat, 1e-6)
        assertEquals(3, config.transportTypes.size)
        assertEquals(1, await(fetchCityByLocation(LatLng(-34.90, -56.18), ctx, "test", null))!!.cityId)
        // a point outside every city: a configuration without a city, which the screens read as "not available"
        assertEquals(-1, await(fetchCityByLocation(LatLng(40.4, -3.7), ctx, "test", null))!!.cityId)
    }

    @Test
    fun tripSearchReachesThePlannerAndDecodesItineraries() {
        val ctx = RuntimeEnvironment.getApplication()
        // This is 10:00 on 16 December 2026 in Montevideo time, as epoch milliseconds. The last
        // check requires the first itinerary to start no earlier than this.
        val tenAm = ZonedDateTime.of(2026, 12, 16, 10, 0, 0, 0, ZoneId.of("America/Montevideo")).toInstant().toEpochMilli()
        val bundle = await(TripPlanner.searchRoutes(ctx, 1000, LatLng(-34.9070, -56.2000), LatLng(-34.8935, -56.1655),
            ArrayList(), true, 2, "-1f", 1, -1f, null, null, tenAm, false, "test"))
        val results = bundle.getParcelableArrayList<CommonResult>("from_to_routes")!!
        assertTrue(results.isNotEmpty())
        // first throws NoSuchElementException when the first itinerary has no BUS leg, which fails
        // the test.
        val ride = results[0].legs.first { it.mode == "BUS" }
        assertEquals("121", ride.routeName)
        assertEquals("1001", ride.from.stopId)
        assertTrue(results[0].startTime >= tenAm)
    }
}
