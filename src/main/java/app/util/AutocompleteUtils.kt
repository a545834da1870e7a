/*
 * Builds place-search suggestions for a city by merging local results with results from one remote
 * geocoding provider. autocomplete first collects matching search-history rows, removing repeated
 * names, and saved places from the local database. It then adds remote results from Google Places,
 * the HERE autosuggest endpoint, a Photon endpoint or Amplify Geo, most of them limited to the
 * city's map bounds. getProvider picks the provider name from Firebase Remote Config.
 * refreshPlaces runs a search for the adapter's current query, and saveSearchHistoryAsync stores
 * picked places so that later searchHistory calls can find them.
 */
package app.util

import android.content.Context
import android.location.Location
import android.text.format.DateUtils
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.amplifyframework.core.Amplify
import com.amplifyframework.geo.GeoException
import com.amplifyframework.geo.location.models.AmazonLocationPlace
import com.amplifyframework.geo.models.Coordinates
import com.amplifyframework.geo.models.CountryCode
import com.amplifyframework.geo.models.SearchArea
import com.amplifyframework.geo.options.GeoSearchByTextOptions
import com.amplifyframework.geo.result.GeoSearchResult
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.PlacesActivity
import app.adapters.PlaceAutocompleteAdapter2 as PlaceAdapter
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.PlaceAutocomplete
import com.fenrevo.fenrevo.objects.UalabeeUser
import entities.SavedPlace
import entities.SearchHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.math.RoundingMode
import java.util.concurrent.TimeUnit

/**
 * Stateless holder; all behaviour and shared state live in the companion object, so every caller
 * shares the Places client, session token and HTTP client.
 */
abstract class AutocompleteUtils {
    companion object {
        /**
         * Created lazily by the first autocomplete call and reused after that.
         */
        private var placesClient: PlacesClient? = null
        /**
         * Attached to every Google Places request; replacing it starts a new autocomplete session
         * for later calls.
         */
        var sessionToken: AutocompleteSessionToken = AutocompleteSessionToken.newInstance()
        /**
         * One client reused for both the HERE and the Photon requests, so they share its
         * connection pool.
         */
        private val httpClient = OkHttpClient()
        private val logTag = "AutocompleteUtils"
        /**
         * When non-null, isHereMapsQuotaAvailable returns it directly and skips the preference
         * counters.
         */
        var hereMapsEnabled: Boolean? = null
            private set

        /**
         * Reruns the adapter's current query and swaps the results into the list. The job is
         * stored through PlacesActivity so the next call can cancel it.
         */
        fun refreshPlaces(placesRv: RecyclerView, context: Context) {
            val service = PlacesActivity.getService()
            // Cancelling the previous job keeps a slow earlier search from overwriting the results
            // of a newer query.
            if (service != null && service.isActive) {
                service.cancel()
            }

            PlacesActivity.setService(GlobalScope.launch(Dispatchers.Main) {
                val adapter = placesRv.adapter as PlaceAdapter
                // A null result leaves the current list as it is, but the list still scrolls to
                // the top.
                val placesList = PlaceAdapter.search(adapter.query, context) as List<PlaceAutocomplete>?
                if (placesList != null) (placesRv.adapter as PlaceAdapter).updateModels(placesList)
                placesRv.scrollToPosition(0)
            })
        }

        /**
         * Returns local matches first (history, then saved places), followed by remote matches
         * from the chosen provider. Callers must tolerate a null return: the HERE and Photon
         * branches give null when the response has no result array, and that also drops the local
         * matches.
         */
        @JvmStatic
        fun autocomplete(
            constraint: CharSequence,
            TAG: String,
            isFirstRun: Boolean,
            maxResults: Int,
            configCiudad: ConfigCiudad,
            context: Context,
            placesProvider: String,
        ): ArrayList<PlaceAutocomplete>? {
            // Kept mutable so a first run can override the configured provider while logging still
            // shows the one requested.
            var provider = placesProvider
            // May be null when the city's corners cannot form bounds; several branches below then
            // add no remote results.
            val bounds = getBounds(configCiudad)
            if (placesClient == null) {
                placesClient = Places.createClient(context)
            }
            Log.i(TAG, "Starting autocomplete query for: $constraint and provider $placesProvider")
            val predictionsArrayList = ArrayList<PlaceAutocomplete>()
            // The search is done before any network work, so local matches are available even when
            // the remote call fails.
            val tempHistoryArrayList: Collection<PlaceAutocomplete> = searchHistory(constraint, configCiudad, context)
            // The set is typed String? so all history rows without a name count as one entry. Only
            // the first row for each name is kept, in query order.
            val nameSet = HashSet<String?>()
            val historyArrayList = ArrayList<PlaceAutocomplete>()
            for (historyPlace in tempHistoryArrayList) {
                if (nameSet.add(historyPlace.name)) {
                    historyArrayList.add(historyPlace)
                }
            }
            predictionsArrayList.addAll(historyArrayList)
            val tempSavedList: Collection<PlaceAutocomplete> = searchSavedPlaces(constraint, configCiudad, context)
            predictionsArrayList.addAll(tempSavedList)

            // The first run always queries HERE Maps
            if (isFirstRun) {
                provider = "here_maps_autocomplete"
            }
            when (provider) {
                "google_places_autocomplete" -> {
                    // When offline, only local history and saved places are returned.
                    if (!ConnectivityChecker.isConnected(context)) {
                        return predictionsArrayList
                    }
                    val token = sessionToken

                    // Use the builder to create a FindAutocompletePredictionsRequest.
                    val requestBuilder = FindAutocompletePredictionsRequest.builder() // Call either setLocationBias() OR setLocationRestriction().
                            .setSessionToken(token)
                            .setQuery(constraint.toString())
                    // Bias, not restriction: Places may still return results outside the box,
                    // which is why they are filtered again below.
                    if (bounds != null) {
                        requestBuilder.setLocationBias(RectangularBounds.newInstance(bounds))
                    }
                    // The origin lets Places compute each prediction's distance. Without a user
                    // location, the city's map centre is used as the origin.
                    if (UalabeeUser.getInstance().location != null) {
                        requestBuilder.setOrigin(
                                LatLng(
                                        UalabeeUser.getInstance().location.latitude,
                                        UalabeeUser.getInstance().location.longitude
                                )
                        )
                    } else {
                        requestBuilder.setOrigin(LatLng(configCiudad.mapConf.mapCenterLat, configCiudad.mapConf.mapCenterLng))
                    }
                    val request = requestBuilder.build()
                    val findAutocompletePredictionsTask = placesClient?.findAutocompletePredictions(request)

                    try {
                        // Tasks.await throws a TimeoutException after 500 ms. The catch below then
                        // leaves only the local matches in the list.
                        val predictionsResponse = Tasks.await(findAutocompletePredictionsTask!!, 500, TimeUnit.MILLISECONDS)
                        for (prediction in predictionsResponse.autocompletePredictions) {
                            Log.i(TAG, prediction.placeId)
                            Log.i(TAG, prediction.getPrimaryText(null).toString())
                            val p = PlaceAutocomplete(prediction, provider)
                            // When bounds is null, no prediction is added, so the result holds
                            // only local matches.
                            if (bounds != null) {
                                // The cut-off is distanceMeters between the two bound corners
                                // divided by 1000, compared with the prediction's distance. For
                                // example, a corner-to-corner value of 25,000 gives 25.0, so a
                                // prediction 30 units away is dropped.
                                val distance = distanceMeters(bounds.southwest, bounds.northeast) / 1000.0f
                                if (p.distance < distance) {
                                    predictionsArrayList.add(p)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e(logTag, e.toString(), e)
                        println("")
                        // Every failure, including a timeout, is logged to Crashlytics with the
                        // caller information and then recorded as a non-fatal exception.
                        FirebaseCrashlytics.getInstance()
                                .log("E/$logTag" + "getAutocomplete:Line: " + getCallerInfo())
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                    Log.i(TAG, "Received " + predictionsArrayList.size + " predictions for provider " + placesProvider)
                    return predictionsArrayList
                }
                "here_maps_autocomplete" -> {
                    // Starts empty so that a network or parse failure falls through to the
                    // missing-array check and returns null.
                    var json = JSONObject()
                    try {
                        val urlBuilder: HttpUrl.Builder? = "https://places.api.here.com/places/v1/autosuggest".toHttpUrlOrNull()?.newBuilder()
                        urlBuilder?.addQueryParameter("q", constraint.toString())
                        urlBuilder?.addQueryParameter("at", configCiudad.mapConf.mapCenterLat.toString() + "," + configCiudad.mapConf.mapCenterLng)
                        // The search radius is distanceMeters from the map centre to the northeast
                        // corner, sent as centre;r=radius in the "in" parameter.
                        val radius = distanceMeters(LatLng(configCiudad.mapConf.mapCenterLat, configCiudad.mapConf.mapCenterLng), LatLng(configCiudad.mapConf.mapNortheastLat, configCiudad.mapConf.mapNortheastLng))
                        val geo = configCiudad.mapConf.mapCenterLat.toString() + "," + configCiudad.mapConf.mapCenterLng + ";r=" + radius
                        urlBuilder?.addQueryParameter("in", geo)
                        // The credentials come from string resources, so every request carries the
                        // app's HERE identifiers.
                        urlBuilder?.addQueryParameter("app_id", context.getString(R.string.HERE_SDK_APP_ID))
                        urlBuilder?.addQueryParameter("app_code", context.getString(R.string.HERE_SDK_APP_CODE))
                        urlBuilder?.addQueryParameter("size", maxResults.toString())
                        val urlOverride = urlBuilder?.build().toString()
                        val request = Request.Builder()
                                .url(urlOverride)
                                .addHeader("Accept-Language", "es-ES")// add request headers
                                .build()
                        // Synchronous execute: this blocks the calling thread until the response
                        // arrives or an IOException is thrown.
                        val response = httpClient.newCall(request).execute()
                        val responseBody = response.body
                        // A missing body becomes an empty object, and the "results" lookup then
                        // fails.
                        json = JSONObject(responseBody?.string() ?: "{}")
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    var placeList: JSONArray?
                    try {
                        placeList = json.getJSONArray("results")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        placeList = null
                    }
                    // Returning null here discards the local matches collected above, unlike the
                    // Google branch.
                    if (placeList == null) {
                        return null
                    }
                    var p: PlaceAutocomplete
                    for (i in 0 until placeList.length()) {
                        try {
                            val item = placeList.getJSONObject(i)
                            // Items whose resultType is "query" are skipped; the key is checked
                            // first because reading a missing key would throw.
                            if (item.has("resultType") && item["resultType"] != "query") {
                                p = PlaceAutocomplete(item, isFirstRun, provider)
                                p.provider = "here_maps_autocomplete"
                                p.category = item["category"].toString()
                                p.placeId = item["id"].toString()
                                p.remoteId = item["id"].toString()
                                // Places without a location, or outside the city bounds, are
                                // dropped. With null bounds every item is dropped.
                                if (p.location != null && bounds != null && bounds.contains(p.location)) {
                                    predictionsArrayList.add(p)
                                }
                            }
                        } catch (e: JSONException) {
                            // A malformed item only skips that item; the loop goes on with the
                            // next index.
                            e.printStackTrace()
                        }
                    }
                    Log.i(TAG, "Received " + predictionsArrayList.size + " predictions for provider " + placesProvider)
                    return predictionsArrayList
                }
                "photon_ualabee", "photon_komoot" -> {
                    var json = JSONObject()
                    try {
                        // The default base URL is built from a string resource. The komoot option
                        // replaces the whole builder, so only the default endpoint gets the
                        // lang=es parameter.
                        var urlBuilder: HttpUrl.Builder? = "https://places.${context.getString(R.string.uala_tld)}/api".toHttpUrlOrNull()?.newBuilder()
                        if (provider == "photon_komoot") urlBuilder = "https://photon.komoot.io/api".toHttpUrlOrNull()?.newBuilder() else urlBuilder?.addQueryParameter("lang", "es")
                        // The city name is appended to the text so that the search leans toward
                        // places in that city.
                        urlBuilder?.addQueryParameter("q", "$constraint, ${configCiudad.cityName}")
                        urlBuilder?.addQueryParameter("lat", configCiudad.mapConf.mapCenterLat.toString())
                        urlBuilder?.addQueryParameter("lon", configCiudad.mapConf.mapCenterLng.toString())
                        urlBuilder?.addQueryParameter("location_bias_scale", "2")
                        urlBuilder?.addQueryParameter("limit", maxResults.toString())
                        // The bbox order is minimum longitude, minimum latitude, maximum
                        // longitude, maximum latitude, taken from the southwest then the northeast
                        // corner.
                        urlBuilder?.addQueryParameter("bbox", "${configCiudad.mapConf.mapSouthwestLng},${configCiudad.mapConf.mapSouthwestLat},${configCiudad.mapConf.mapNortheastLng},${configCiudad.mapConf.mapNortheastLat}")
                        val urlOverride = urlBuilder?.build().toString()
                        val request = Request.Builder()
                            .url(urlOverride)
                            .build()
                        val response = httpClient.newCall(request).execute()
                        val responseBody = response.body
                        json = JSONObject(responseBody?.string() ?: "{}")
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    val placeList: JSONArray?
                    try {
                        // Unlike the HERE branch, this returns null straight from the catch when
                        // "features" is absent.
                        placeList = json.getJSONArray("features")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        return null
                    }
                    for (i in 0 until placeList.length()) {
                        try {
                            val item = placeList.getJSONObject(i)
                            val p = PlaceAutocomplete(item, isFirstRun, provider)
                            // Duplicates are found with PlaceAutocomplete equality, so repeated
                            // features, or results equal to a local match, are added only once.
                            if (!predictionsArrayList.contains(p)) predictionsArrayList.add(p)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    Log.i(TAG, "Received " + predictionsArrayList.size + " predictions for provider " + placesProvider)
                    return predictionsArrayList
                }
                "aws_here_maps_autocomplete" -> {
                    // search the text
                    val countries = ArrayList<CountryCode>()
                    // The text search is limited to these seven country codes, whatever the
                    // current city is.
                    countries.add(CountryCode.ARG)
                    countries.add(CountryCode.CHL)
                    countries.add(CountryCode.BRA)
                    countries.add(CountryCode.BOL)
                    countries.add(CountryCode.URY)
                    countries.add(CountryCode.MEX)
                    countries.add(CountryCode.PER)

                    // The search is centred on the city's map centre by default.
                    var searchArea = SearchArea.near(Coordinates(configCiudad.mapConf.mapCenterLat, configCiudad.mapConf.mapCenterLng))

                    // The user's position replaces the centre only when it lies inside the city
                    // bounds, so a user far away still gets results near the city.
                    if (UalabeeUser.getInstance().location != null) {
                        if (bounds != null && bounds.contains(LatLng(UalabeeUser.getInstance().location.latitude, UalabeeUser.getInstance().location.longitude))) {
                            searchArea = SearchArea.near(Coordinates(UalabeeUser.getInstance().location.latitude, UalabeeUser.getInstance().location.longitude))
                        }
                    }

                    val searchByTextOptions =
                            GeoSearchByTextOptions.builder().maxResults(maxResults).countries(countries).searchArea(searchArea)

                    // Turns the callback API into a Task the calling thread can block on;
                    // trySetResult makes sure only the first completion counts.
                    val searchSource = TaskCompletionSource<ArrayList<PlaceAutocomplete>?>()
                    val awsSuccess: (GeoSearchResult) -> Unit = {
                        for (place in it.places) {
                            // Each result is cast to AmazonLocationPlace and kept only if it has a
                            // location inside the bounds.
                            val p = PlaceAutocomplete(place as AmazonLocationPlace)
                            if (p.location != null && bounds != null && bounds.contains(p.location)) {
                                predictionsArrayList.add(p)
                            }
                        }
                        searchSource.trySetResult(predictionsArrayList)
                    }
                    // On a search error the list still completes with the local matches, so the
                    // await below returns.
                    val awsError: (GeoException) -> Unit = {
                        Log.e(Companion.javaClass.name, "Failed to search AWS Places", it)
                        searchSource.trySetResult(predictionsArrayList)
                        FirebaseCrashlytics.getInstance().recordException(it)
                    }

                    // If searchByText throws synchronously, the source is completed here so the
                    // await does not wait forever.
                    try {
                        Amplify.Geo.searchByText(
                                constraint.toString(),
                                searchByTextOptions.build(),
                                { awsSuccess(it) },
                                { awsError(it) }
                        )
                    } catch (e: Exception) {
                        searchSource.trySetResult(predictionsArrayList)
                        e.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                    Log.i(TAG, "Received " + predictionsArrayList.size + " predictions for provider " + placesProvider)

                    // Waits with no timeout until a callback or the catch completes the source.
                    Tasks.await(searchSource.task)
                    return predictionsArrayList
                }
                else -> {
                    // An unknown provider name returns only the local history and saved-place
                    // matches.
                    Log.i(TAG, "Received " + predictionsArrayList.size + " predictions for provider " + placesProvider)
                    return predictionsArrayList
                }
            }
        }

        /**
         * Returns the Remote Config provider. During an improvement window after install, when
         * enabled, it returns the improvement provider instead.
         */
        @JvmStatic
        fun getProvider(context: Context): String {
            var provider = FirebaseRemoteConfig.getInstance().getString("places_autocomplete_provider")
            // The window is compared in milliseconds: a threshold of 7 days is 604,800,000 ms, so
            // an install 3 days old (259,200,000 ms) falls inside it. With no stored install time,
            // the default Long.MAX_VALUE makes the difference negative, so the check also passes.
            if (((System.currentTimeMillis() - context.getSharedPreferences("not_backup_preferences", Context.MODE_PRIVATE).getLong("pref-key-installed-at", Long.MAX_VALUE)) <= (FirebaseRemoteConfig.getInstance().getLong("days_threshold_for_autocomplete_improvement") * DateUtils.DAY_IN_MILLIS)) && FirebaseRemoteConfig.getInstance().getBoolean("autocomplete_improvement_enabled")) {
                provider = FirebaseRemoteConfig.getInstance().getString("provider_for_autocomplete_improvement")
            }
            return provider
        }

        /**
         * Builds the city rectangle from the configured corners. Returns null when neither corner
         * order is accepted.
         */
        @JvmStatic
        fun getBounds(configCiudad: ConfigCiudad): LatLngBounds? {
            val southwest = LatLng(configCiudad.mapConf.mapSouthwestLat, configCiudad.mapConf.mapSouthwestLng)
            val northeast = LatLng(configCiudad.mapConf.mapNortheastLat, configCiudad.mapConf.mapNortheastLng)
            var bounds: LatLngBounds? = null
            try {
                // LatLngBounds throws when the southwest latitude is north of the northeast
                // latitude. The second attempt swaps the corners for configs entered in the wrong
                // order.
                bounds = LatLngBounds(southwest, northeast)
            } catch (e: Exception) {
                try {
                    bounds = LatLngBounds(northeast, southwest)
                    e.printStackTrace()
                } catch (swappedError: Exception) {
                    e.printStackTrace()
                }
            }
            return bounds
        }

        /**
         * Maps saved places whose stored text matches the query into suggestion rows, labelled by
         * their kind.
         */
        private fun searchSavedPlaces(query: CharSequence, configCiudad: ConfigCiudad, context: Context): Collection<PlaceAutocomplete> {
            val savedList = ArrayList<PlaceAutocomplete>()
            // The escaped query is wrapped in % wildcards, so it matches anywhere in the stored
            // text for this city.
            val tempSavedList: List<SavedPlace> = getDatabase(context).savedPlaceDao().search(
                    "%" + escapeLike(query.toString()) + "%",
                    configCiudad.cityId
            )
            var p: PlaceAutocomplete
            for (sp in tempSavedList) {
                p = PlaceAutocomplete()
                p.remoteId = sp.remoteId
                p.street = sp.street
                p.city = sp.city
                p.moreButton = false
                p.name = sp.name
                p.location = LatLng(sp.lat, sp.lng)
                p.category = sp.category
                // Home, work and generic saved places show a localized label in the city line; any
                // other category shows the street.
                p.city = when (sp.category) {
                    "saved_place" -> context.getString(R.string.saved_place)
                    "saved_place_work" -> context.getString(R.string.work)
                    "saved_place_home" -> context.getString(R.string.home)
                    else -> sp.street
                }
                p.category = sp.category
                p.fromHistory = false
                // Distance is in kilometres rounded to two decimals: 1234.5 m gives 1.2345 km,
                // which becomes 1.23. Without a user location it is set to -1.
                if (UalabeeUser.getInstance().location != null) {
                    p.distance = ((Location("").apply {
                        latitude = sp.lat
                        longitude = sp.lng
                        altitude = 0.0
                    }.distanceTo(UalabeeUser.getInstance().location) / 1000).toString().toBigDecimal().setScale(2, RoundingMode.HALF_UP)).toFloat()
                } else {
                    p.distance = -1f
                }
                savedList.add(p)
            }
            return savedList
        }

        /**
         * Same matching as searchSavedPlaces but over history rows, marked fromHistory and
         * carrying their full address fields.
         */
        private fun searchHistory(query: CharSequence, configCiudad: ConfigCiudad, context: Context): Collection<PlaceAutocomplete> {
            val arrayList = ArrayList<PlaceAutocomplete>()
            // The city id is passed as a string here, while the saved-place search passes it
            // unchanged.
            val historyList = getDatabase(context)
                    .searchHistoryDao()
                    .search("%" + escapeLike(query.toString()) + "%", configCiudad.cityId.toString())

            var p: PlaceAutocomplete
            for (tmpHistory in historyList) {
                p = PlaceAutocomplete()
                p.moreButton = false
                p.name = tmpHistory.name
                p.location = LatLng(tmpHistory.lat, tmpHistory.lng)
                p.category = tmpHistory.category
                p.street = tmpHistory.street
                p.state = tmpHistory.state
                p.housenumber = tmpHistory.housenumber
                p.city = tmpHistory.city
                p.placeId = tmpHistory.placeId
                p.fromHistory = true
                // Same rounding as for saved places; -1 means no user location was known.
                if (UalabeeUser.getInstance().location != null) {
                    p.distance = (((Location("").apply {
                        latitude = tmpHistory.lat
                        longitude = tmpHistory.lng
                        altitude = 0.0
                    }.distanceTo(UalabeeUser.getInstance().location) / 1000).toString().toBigDecimal().setScale(2, RoundingMode.HALF_UP)).toFloat())
                } else {
                    p.distance = -1f
                }
                arrayList.add(p)
            }
            return arrayList
        }

        /**
         * Compares the stored request count with the stored limit. With neither preference set, 0
         * < 0 is false, so the quota counts as used up.
         */
        fun isHereMapsQuotaAvailable(context: Context): Boolean {
            if (hereMapsEnabled != null) {
                return hereMapsEnabled!!
            }
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getLong("here-maps-request-count", 0) < prefs.getLong("here-maps-request-limit", 0)
        }

        /**
         * Runs on the IO dispatcher and returns the Job so callers can wait for or cancel the
         * write.
         */
        @JvmStatic
        fun saveSearchHistoryAsync(searchHistory: SearchHistory, configCiudad: ConfigCiudad, context: Context): Job = GlobalScope.launch(Dispatchers.IO) {

            val database = getDatabase(context)

            // The lookup is by name within the city, so one name is stored at most once per city.
            val localSearchHistory = database.searchHistoryDao().findByNameAndCity(
                    searchHistory.name,
                    configCiudad.cityId.toString()
            )
            if (localSearchHistory == null) {
                database.searchHistoryDao().insert(searchHistory)
            } else {
                // deleteByName receives only the name, then the new row is inserted, replacing the
                // old entry with the new one.
                database.searchHistoryDao().deleteByName(searchHistory.name)
                database.searchHistoryDao().insert(searchHistory)
            }
        }
    }

}
