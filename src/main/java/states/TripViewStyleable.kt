package states

import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.SearchResult

/** The states of the routine trips screen that RoutineViewModel publishes. */
sealed class TripViewStyleable {
    object Idle : TripViewStyleable()
    /** A search found nothing. */
    object Loading : TripViewStyleable()
    object Deselected : TripViewStyleable()
    /** Three itineraries are chosen already. */
    object Full : TripViewStyleable()
    object Ready : TripViewStyleable()
    object Empty : TripViewStyleable()
    data class Results(val searchResults: ArrayList<CommonResult>, val lastSearchResult: SearchResult?) : TripViewStyleable()
    data class Selected(val result: CommonResult?) : TripViewStyleable()
}
