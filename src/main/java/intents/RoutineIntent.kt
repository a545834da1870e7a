package intents

import base.BaseIntent
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.SearchResult
import com.google.android.gms.maps.model.LatLng

/** What the routine trips screen asks of RoutineViewModel. */
sealed class RoutineIntent : BaseIntent {
    class OpenRouteDetail(private val route: Route?) : RoutineIntent() { fun route() = route }
    object OpenTripPlanner : RoutineIntent()
    /** time is "HH:mm"; arriveAt: the trips arrive by that time (else they leave at it). */
    class SearchTrips(
        private val time: String, private val origin: LatLng, private val destination: LatLng,
        private val arriveAt: Boolean
    ) : RoutineIntent() {
        fun time() = time
        fun origin() = origin
        fun destination() = destination
        fun arriveAt() = arriveAt
    }
    class SelectResult(private val result: SearchResult) : RoutineIntent() { fun result() = result }
    object ClearSelection : RoutineIntent()
    class SetItineraries(private val itineraries: ArrayList<ArrayList<ItinerarySteps>>) : RoutineIntent() {
        fun itineraries() = itineraries
    }
}
