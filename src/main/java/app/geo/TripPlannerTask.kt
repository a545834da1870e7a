/*
 * Wraps one trip-planning request as a Runnable that can be handed to a Thread or executor: the
 * constructor captures every argument, and run forwards all of them, in the same order, to
 * TripPlanner.planTrip.
 */
package app.geo

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.TaskCompletionSource
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.tasks.TripPlanner
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * Runnable that hands its captured arguments to [TripPlanner]'s trip planning routine.
 */
class TripPlannerTask(
    val cityConfig: ConfigCiudad,
    val origin: LatLng,
    val destination: LatLng,
    val context: Context,
    val maxResults: Int,
    val maxWalkDistance: Double,
    val departureTime: String,
    val taskCompletionSource: TaskCompletionSource<Any?>,
    val adsTiming: Ref.ObjectRef<JSONArray?>,
    val travelDate: String,
    val travelTime: String,
    val travelMode: String,
    val searchResult: SearchResult
) : Runnable {

    /**
     * run returns nothing, so any result must reach the caller through objects it shares, such as
     * the TaskCompletionSource and the Ref holder passed along here.
     */
    override fun run() {
        TripPlanner.planTrip(cityConfig, origin, destination, context, maxResults, maxWalkDistance, departureTime, taskCompletionSource, adsTiming, travelDate, travelTime, travelMode, searchResult)
    }
}
