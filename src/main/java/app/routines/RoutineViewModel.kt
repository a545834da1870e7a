/*
 * Keeps a routine's chosen trip itineraries (three at most) and the latest trip search results,
 * and turns user intents into LiveData states for the screen. Intents come in through
 * dispatchIntent and handleUserIntent. A search asks TripPlanner for trips and stores what comes
 * back in searchResults. It then calls buildResultsBundle, which marks the results that match each
 * stored itinerary and drops itineraries with no match. Selecting a result adds its leg at index
 * 1, plus its leg at index 3 for trips with transfers, as a new itinerary; selecting it again
 * removes that itinerary. Both lists are shared mutable state that the search and selection paths
 * read and change.
 */
package app.routines

import base.BaseIntent
import base.BaseViewModel
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.fenrevo.fenrevo.UalabeeApplication
import com.fenrevo.fenrevo.activities.SearchPreviewActivity
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.TripPlanner
import intents.RoutineIntent
import app.util.AnalyticsHelper
import utils.AppUtils
import app.util.AppUtils2
import states.TripViewStyleable
import android.util.Log
import java.util.Calendar

class RoutineViewModel(application: Application) : BaseViewModel(application) {
    // Logic variables
    val searchResults: ArrayList<CommonResult> = arrayListOf()
    /**
     * Each inner list is one chosen itinerary: one step for a direct trip, two for a trip with a
     * transfer. A search removes entries that no longer match a result, so afterwards entry i
     * lines up with the i-th filtered result.
     */
    var routineItineraries: ArrayList<ArrayList<ItinerarySteps>> = arrayListOf()

    // UI state
    private val uiState = MutableLiveData<TripViewStyleable>().apply {
        value = TripViewStyleable.Idle
    }
    override fun getUiState(): MutableLiveData<TripViewStyleable> = uiState

    /**
     * The application context is used for analytics, the trip planner call, event logging and
     * shared preferences; the getApplication cast throws if the application is not a
     * UalabeeApplication.
     */
    val appContext: Context = getApplication<UalabeeApplication>().applicationContext

    companion object {
        /**
         * Filters a list of search results to only those that match the selected routine itineraries.
         * Ensures that the order of legs matches the itinerary and that no more than 3 itineraries are selected.
         * Itineraries without a matching result are removed from [routineItineraries].
         * @param routineItineraries The list of selected itineraries (each is a list of ItinerarySteps)
         * @param searchResults The list of search results to filter
         * @return Bundle containing the last selected SearchResult and the filtered list of SearchResults
         */
        @JvmStatic
        fun buildResultsBundle(
            routineItineraries: ArrayList<ArrayList<ItinerarySteps>>,
            searchResults: ArrayList<CommonResult>
        ): Bundle {
            // A list iterator lets unmatched itineraries be removed while walking, so the list
            // passed in is changed in place.
            val iterator = routineItineraries.listIterator()
            // Ends up as the result matched by the last itinerary that found one, or null if none
            // did.
            var lastSearchResult: CommonResult? = null
            val newList = ArrayList<CommonResult>()
            while (iterator.hasNext()) {
                val itinerary = iterator.next()
                var foundResult = false
                // A one-step itinerary is only matched against results with zero transfers; longer
                // itineraries only against results with transfers.
                if (itinerary.size == 1) {
                    // Direct trip (no transfers)
                    val directResults = searchResults
                        .filter { it.transfers == 0 }
                    for (result in directResults) {
                        // Legs are recomputed and stored on the result object itself, so the
                        // caller sees the fresh list after this returns.
                        result.secondaryLegs = AppUtils2.getSecondaryLegs(result)
                        val legs: ArrayList<Leg> = result.secondaryLegs
                        // The leg at index 1 is compared with the single step by both route and
                        // shape, and a leg list with fewer than two entries throws here. The first
                        // match wins, and this branch does not check the three-selection limit.
                        if (legs[1].routeId == itinerary[0].routeId && legs[1].shapeId == itinerary[0].shapeId) {
                            lastSearchResult = result
                            foundResult = true
                            result.selectedByUser = true
                            newList.add(result)
                            break
                        }
                    }
                } else {
                    // Trip with transfers
                    val transferResults = searchResults
                        .filter { it.transfers > 0 }

                    for (result in transferResults) {
                        result.secondaryLegs = AppUtils2.getSecondaryLegs(result)
                        // Walking legs are dropped so only the remaining legs are compared against
                        // the steps, in order.
                        val legs = result.secondaryLegs
                            .filter { it.mode != "WALK" }
                        var legsMatch = false
                        var countTrips = 0
                        for (leg in legs) {
                            // Example with steps [A, B]: legs [A, B] raise countTrips from 0 to 1
                            // to 2 and end as a match. Legs [A, B, C] fail on C because countTrips
                            // already equals the step count. Legs [A, X] fail on X.
                            if (countTrips < itinerary.size && leg.routeId == itinerary[countTrips].routeId && leg.shapeId == itinerary[countTrips].shapeId) {
                                countTrips++
                                legsMatch = true
                            } else {
                                legsMatch = false
                                break
                            }
                        }
                        // Only add result if less than 3 are selected
                        if (searchResults.filter { it.selectedByUser }.size < 3) {
                            if (legsMatch) {
                                result.selectedByUser = true
                                lastSearchResult = result
                                newList.add(result)
                                foundResult = true
                                break
                            }
                        }
                    }
                }
                // Remove itinerary if no matching result found for this step of the itinerary
                if (!foundResult) {
                    // Removing here keeps routineItineraries and the returned list the same length
                    // and order, which the SearchTrips handler relies on when it pairs them by
                    // index.
                    iterator.remove()
                }
            }
            // Return a bundle with the last selected result and the filtered list
            return bundleOf(
                "last_search_result" to lastSearchResult,
                "search_results_filtered" to newList
            )
        }
    }

    /** Forwards the intent to [handleUserIntent] */
    override fun dispatchIntent(intent: BaseIntent) {
        // The cast throws ClassCastException for any intent that is not a RoutineIntent.
        handleUserIntent(intent as RoutineIntent)
    }

    /**
     * Handles a user intent and updates the view model's state accordingly.
     *
     * @param userIntent The user intent to process (e.g., open trip planner, search trips, select result)
     */
    fun handleUserIntent(userIntent: RoutineIntent) {
        when (userIntent) {
            // Open route detail
            is RoutineIntent.OpenRouteDetail -> {
                AnalyticsHelper.openRouteDetail(appContext, userIntent.route(), null)
            }
            // Open trip planner
            is RoutineIntent.OpenTripPlanner -> {
                AnalyticsHelper.openTripPlanner(appContext)
            }

            // Triggers a new search for trips
            is RoutineIntent.SearchTrips -> {
                // Get allowed transport types from city config
                val cityTransportTypes = arrayListOf<TransportType>()
                // Types flagged thirdPartySearch are kept out of the search filter. With no city
                // config the list stays empty, and no search starts below.
                CityData.getInstance().config?.transportTypes?.forEach { transportType ->
                    if (!transportType.thirdPartySearch) cityTransportTypes.add(transportType)
                }

                // Set departure date/time
                val departureCalendar = Calendar.getInstance()
                // time() is read as hour and minute split by a colon, on today's date: "07:45"
                // gives 07:45:00.000. Text without a colon or with non-digit parts throws before
                // any search starts.
                departureCalendar.set(Calendar.HOUR_OF_DAY, userIntent.time().split(":")[0].toInt())
                departureCalendar.set(Calendar.MINUTE, userIntent.time().split(":")[1].toInt())
                departureCalendar.set(Calendar.SECOND, 0)
                departureCalendar.set(Calendar.MILLISECOND, 0)

                // When the city config is missing nothing is posted, so the UI state stays as it
                // was.
                CityData.getInstance().config?.let {
                    TripPlanner.findTrips(
                        /* context = */ appContext,
                        /*track_id = */ 1000,
                        /*fromPoint = */ userIntent.origin(),
                        /*toPoint = */ userIntent.destination(),
                        /*transportationTypesFilter = */ cityTransportTypes,
                        /*walkingTransfer = */ true,
                        /*maxTransfers = */ 0,
                        /*walkSpeed = */ "-1f",
                        /*cityId = */ it.cityId,
                        /*walkReluctance = */ -1f,
                        /*onlyStop = */ null,
                        /*fromName = */ null,
                        /*timestamp = */ departureCalendar.timeInMillis,
                        /*arriveBy = */ userIntent.arriveAt(),
                        /*openedFrom = */ SearchPreviewActivity.OpenFromType.ACTIVITY_BUTTON.toString()
                    ).addOnCompleteListener {
                        // A failed task or a null result is ignored without posting any state.
                        if (it.isSuccessful && it.result != null) {
                            it.result?.let { bundle ->
                                val result: ArrayList<CommonResult>? = bundle.getParcelableArrayList("from_to_routes")
                                if (result.isNullOrEmpty()) {
                                    // A missing or empty list posts Loading rather than Results,
                                    // and the query parameters are logged as an analytics event.
                                    uiState.postValue(TripViewStyleable.Loading)
                                    AppUtils2.logEvent(
                                        appContext, "routines_results_not_found",
                                        bundleOf(
                                            // Add user's ID
                                            "user_id" to UalabeeUser.getInstance().userId,
                                            // Specify OS
                                            "os" to "android",
                                            // Origin and destination
                                            "origin_latitude" to userIntent.origin().latitude,
                                            "origin_longitude" to userIntent.origin().longitude,
                                            "destination_latitude" to userIntent.destination().latitude,
                                            "destination_longitude" to userIntent.destination().longitude,
                                            // Extra query parameters to default values
                                            "radius" to 500,
                                            "best_route" to true,
                                            // Selected transport types
                                            "transportTypes" to AppUtils.formatTransportTypes(cityTransportTypes),
                                            // User info
                                            "user_birthday_timestamp" to UalabeeUser.getInstance().birthdayTimestamp,
                                            "user_gender" to UalabeeUser.getInstance().gender,
                                            // Add city_id
                                            "city_id" to CityData.getInstance().config?.cityId.toString()
                                        ).apply {
                                            // Add location if available
                                            UalabeeUser.getInstance().location?.let { location ->
                                                putDouble("lat", location.latitude)
                                                putDouble("lng", location.longitude)
                                            }
                                        }
                                    )
                                } else {
                                    // Replaces searchResults, so entries from earlier searches
                                    // are dropped.
                                    searchResults.clear()
                                    searchResults.addAll(result)

                                    // The per-city key holds the transport type chosen on the
                                    // results screen; it reads -1 when none is stored, and every
                                    // result gets the same value.
                                    val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
                                    val transportTypeSelected = preferences.getInt(
                                        "pref-key-transport-type-results-activity_${CityData.getInstance().config?.cityId}",
                                        -1
                                    )
                                    searchResults.onEach {
                                        it.transportationTypeSelect = transportTypeSelected
                                        // Legs are computed here before filtering.
                                        // buildResultsBundle recomputes them on the same
                                        // objects.
                                        it.secondaryLegs = AppUtils2.getSecondaryLegs(it)
                                    }

                                    // Logs the whole result list at verbose level on every
                                    // successful search.
                                    Log.v("RoutineViewModel", searchResults.toString())

                                    // This marks the matching results, removes itineraries with no
                                    // match from routineItineraries and returns the matches in
                                    // itinerary order.
                                    val bundle = buildResultsBundle(routineItineraries, searchResults)
                                    val lastSearchResult = bundle.getParcelable<SearchResult>("last_search_result")
                                    val searchResultsFiltered = bundle.getParcelableArrayList<CommonResult>("search_results_filtered")

                                    // Because unmatched itineraries were removed, index i names
                                    // the result matched by itinerary i, and every step of that
                                    // itinerary is pointed at it.
                                    routineItineraries.onEachIndexed { index, itinerarySteps ->
                                        itinerarySteps.onEach { step ->
                                            step.result = searchResultsFiltered?.get(index)
                                        }
                                    }
                                    // The full result list is posted, not the filtered one;
                                    // lastSearchResult is null when no itinerary matched.
                                    uiState.postValue(TripViewStyleable.Results(searchResults, lastSearchResult))
                                }
                            }
                        }
                    }
                }
            }
            // Select a new result/itinerary
            is RoutineIntent.SelectResult -> {
                // Only allow up to 3 selected itineraries
                val matchingResult = searchResults.firstOrNull { it == userIntent.result() }
                // Index 1 is the leg buildResultsBundle compares with a direct itinerary's step.
                // Index 3 is read only for results with transfers. Shorter leg lists throw here.
                val firstLeg = userIntent.result().secondaryLegs[1]
                val transferLeg = if ((userIntent.result() as CommonResult).transfers > 0) userIntent.result().secondaryLegs[3] else null

                // Determine if this result is already selected (allow deselection)
                if (matchingResult?.selectedByUser == true) {
                    // Remove from selected results and set selectedByUser to false
                    matchingResult.selectedByUser = false
                    // A value of -1 means no stored itinerary matched, and the removal below is
                    // then skipped.
                    var itineraryIndexToDelete = -1

                    // Only route ids are compared here, not shape ids as in buildResultsBundle.
                    routineItineraries.forEach { itinerary ->
                        if (itinerary[0].routeId == firstLeg.routeId) {
                            if (transferLeg == null) {
                                // indexOf compares lists by content, so two identical itineraries
                                // both give the index of the first one.
                                if (itinerary.size == 1) itineraryIndexToDelete = routineItineraries.indexOf(itinerary)
                                // return@forEach only ends this element's lambda and the loop goes
                                // on, so when several itineraries qualify, the last one found sets
                                // the index.
                                return@forEach
                            } else if (itinerary.size != 1 && itinerary[1].routeId == transferLeg.routeId) {
                                itineraryIndexToDelete = routineItineraries.indexOf(itinerary)
                            }
                        }
                    }

                    // At most one itinerary is removed per deselection.
                    if (itineraryIndexToDelete != -1 && itineraryIndexToDelete < routineItineraries.size) {
                        routineItineraries.removeAt(itineraryIndexToDelete)
                    }

                    uiState.postValue(TripViewStyleable.Deselected)
                } else {
                    // If already have 3 selected results, do not allow more
                    if (routineItineraries.size == 3) {
                        // The cap is counted on stored itineraries; the result is left unmarked
                        // and nothing is added.
                        uiState.postValue(TripViewStyleable.Full)
                    } else {
                        // Mark as selected and add to results/itineraries
                        matchingResult?.selectedByUser = true

                        // Step 1 comes from the index-1 leg and step 2 from the index-3 leg,
                        // giving the one- and two-step shapes that buildResultsBundle matches
                        // against.
                        val itinerarySteps = ArrayList<ItinerarySteps>()
                        itinerarySteps.add(
                            ItinerarySteps(
                                routeId = firstLeg.routeId,
                                shapeId = firstLeg.shapeId,
                                stopIdFrom = firstLeg.from.stopId,
                                stopIdTo = firstLeg.to.stopId,
                                step = 1,
                                matchingResult
                            )
                        )
                        transferLeg?.let {
                            itinerarySteps.add(
                                ItinerarySteps(
                                    routeId = it.routeId,
                                    shapeId = it.shapeId,
                                    stopIdFrom = it.from.stopId,
                                    stopIdTo = it.to.stopId,
                                    step = 2,
                                    result = matchingResult
                                )
                            )
                        }

                        // New itineraries go last, so routineItineraries keeps the order in which
                        // results were selected.
                        routineItineraries.add(itinerarySteps)
                        uiState.postValue(TripViewStyleable.Selected(matchingResult))
                    }
                }
            }

            // Post the state depending on whether any itineraries are selected
            RoutineIntent.ClearSelection -> {
                // Nothing is cleared here; only the posted state is picked, based on whether any
                // itineraries remain.
                if (routineItineraries.size > 0) uiState.postValue(TripViewStyleable.Ready) else uiState.postValue(TripViewStyleable.Empty)
            }
            // Replace the selected itineraries
            is RoutineIntent.SetItineraries -> {
                // The given list is stored by reference, so later searches and selections change
                // the caller's list in place.
                routineItineraries = userIntent.itineraries()
            }
        }
    }

}
