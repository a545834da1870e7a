/*
 * Lets the user fix an origin and a destination on a map, plus an optional arrival time and
 * transport filters, then starts SearchResultsActivity with them. onCreate reads preferences and
 * intent extras, then runs setupScreen, either directly or through startFromDeepLink with a stored
 * city config; setupScreen wires the views and the date dialog and requests the map last.
 * onMapReady creates the two draggable markers. Picker results, map taps, marker drags, swaps and
 * the startup location fix update positionA/positionB, startAddress/endAddress and the
 * originSet/destinationSet flags, which drive the marker labels, the dashed curve and the search
 * button. Markers and mMap exist only after onMapReady, so earlier calls reach them through
 * null-safe calls or caught exceptions.
 */
package com.fenrevo.fenrevo.activities

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.ImageViewCompat
import androidx.preference.PreferenceManager
import base.BaseActivity
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.GeoPoint
import com.google.gson.Gson
import com.google.maps.android.SphericalUtil
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.cityConfigType
import app.databinding.ActivitySearchPreviewBinding
import app.dialog.TransportFilterDialogFragment
import app.geo.ReverseGeocoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONObject
import app.util.AddressResolver
import app.util.AnalyticsHelper
import utils.AppUtils
import app.util.AppUtils2
import app.coroutines.CoroutineUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Hosts the map through OnMapReadyCallback. Most handlers take the activity as an explicit
 * argument, which is the same instance they could reach as this.
 */
class SearchPreviewActivity : BaseActivity(), OnMapReadyCallback {

    /**
     * Where the search was opened from. onResume resets it to ACTIVITY_BUTTON, and onSearchClick
     * sends it to SearchResultsActivity as its name string.
     */
    enum class OpenFromType {
        FILTERS_BUTTON, ACTIVITY_BUTTON
    }

    /**
     * City configuration, taken from the intent or, on the deep-link path, from the stored JSON.
     * setupScreen and onMapReady dereference it with !!, and both run only after a non-null value
     * was found.
     */
    private var cityConfig: ConfigCiudad? = null
    lateinit var mMap: GoogleMap
    private lateinit var prefs: SharedPreferences
    /**
     * True until the filter button is tapped for the first time. It shows filtersHint in
     * setupScreen and the one-time toast in onFilterClick, which then persists false.
     */
    private var firstTimeResults = false
    /**
     * Registered in setupScreen. Every launch of PlacesActivity goes through it, so results arrive
     * in onPlacePickerResult.
     */
    private lateinit var placePickerLauncher: ActivityResultLauncher<Intent>
    /**
     * Within this class it is written only by onLastLocationComplete, after the origin-location
     * button moved the camera.
     */
    var currentLocation: LatLng? = null
    /**
     * Walking radius handed to filterSheet.totalDistance. It comes from the saved walk preference,
     * then the legacy key, then 500, and a radius extra other than -1 overrides all of them.
     */
    private var walkRadius = 500f
    /**
     * Transfer mode handed to filterSheet.selectedMode. onCreate maps a legacy boolean preference
     * to 2 (true) or 1 (false); otherwise it reads an int that defaults to 0.
     */
    private var transferOption = 0
    /**
     * Chosen arrival time in epoch milliseconds, or null when the search should leave now.
     * onTimePickerConfirm sets it, and the spinner returning to position 0 clears it.
     */
    private var arriveAt: Double? = null
    private lateinit var dateTimePickerDialog: Dialog
    /**
     * Day part of the arrival time: now plus dayOffset whole days, kept in step by the next,
     * previous and reset handlers of the dialog.
     */
    private var selectedDate = Date()
    /**
     * Favourite places, from the intent or loaded from SQLite. While null, setupScreen leaves the
     * address fields as they are, and onFavPlacesLoaded enables them.
     */
    private var favPlaces: ArrayList<FavPlace>? = null
    private var startAddress: String? = null
    private var endAddress: String? = null
    /**
     * Origin and destination coordinates. setupScreen fills them from the intent or the city
     * defaults before the map is requested, so onMapReady can place the markers with !!.
     */
    private var positionA: LatLng? = null
    private var positionB: LatLng? = null
    /**
     * Base marker bitmaps. setupScreen loads the default vector drawables before getMapAsync, and
     * MarkerIconSubscriber swaps in a downloaded custom icon when one arrives.
     */
    private lateinit var markerABitmapIcon: Bitmap
    private lateinit var markerBBitmapIcon: Bitmap
    /**
     * Transport types preselected in the filter sheet. The intent extra wins, then the saved
     * preference, then the city list, which is copied only when it has more than one entry.
     */
    private var transportTypes = ArrayList<TransportType>()
    /**
     * Public and mutable; onResume puts it back to ACTIVITY_BUTTON on every resume.
     */
    var openFrom = OpenFromType.ACTIVITY_BUTTON
    /**
     * Set from the filter sheet's callback through setSelfSearch and forwarded as the self-search
     * extra.
     */
    private var selfSearch = true
    /**
     * Passed through untouched to SearchResultsActivity. onCreate takes them from the intent or
     * from CityData.
     */
    private var bikeStations: ArrayList<*>? = ArrayList<Any?>()
    private var adsArray: ArrayList<*>? = ArrayList<Any?>()
    /**
     * Custom marker properties: A is the origin, B the destination. onCreate takes each from the
     * intent, else from CityData's customMarkersProperties at index 0 for A or 1 for B, with 0 as
     * the size and anchor default. getIntExtra and getFloatExtra return primitives, so the sizes
     * and anchors are non-null after onCreate, which the !! in createMarkerIcon relies on.
     */
    private var iconAUri: String? = null
    private var iconBUri: String? = null
    private var iconAHeight: Int? = null
    private var iconAWidth: Int? = null
    private var iconBHeight: Int? = null
    private var iconBWidth: Int? = null
    private var iconAAnchorX: Float? = null
    private var iconAAnchorY: Float? = null
    private var iconBAnchorX: Float? = null
    private var iconBAnchorY: Float? = null
    /**
     * Whether an origin or destination has been accepted. They gate onSearchClick and pick the
     * search button colour in updateRouteLine. setAddressText and the two set*AddressAndPoint
     * methods raise them.
     */
    private var originSet = false
    private var destinationSet = false
    /**
     * Created once in onCreate and reused for every opening, so its selections carry over between
     * openings and are read back on search and on back.
     */
    private var filterSheet: TransportFilterDialogFragment? = null
    /**
     * Text typed in PlacesActivity. It is sent back to the picker on its next launch and returned
     * to the caller on back.
     */
    private var userEnteredText: String? = null
    /**
     * Recomputed on every global layout pass. While it is true, map taps do not move the
     * destination.
     */
    private var keyboardVisible = false

    /**
     * Address lookups in flight. A new point cancels the previous job, so an older result cannot
     * overwrite a newer one, and onSearchClick uses isActive to tell a pending lookup from a
     * failed one.
     */
    private var originJob: Job? = null
    private var destinationJob: Job? = null

    /**
     * Loaded in setupScreen and replayed by onSwapClick. The swapped flag picks which rotation
     * runs, so the icon turns back and forth on successive taps.
     */
    private var startFieldAnimation: Animation? = null
    private var endFieldAnimation: Animation? = null
    private var swapAnimationForward: Animation? = null
    private var swapAnimationBackward: Animation? = null
    private var swapped = false

    companion object

    /** Puts a custom origin (or destination) icon, once loaded, in place of the default one. */
    class MarkerIconSubscriber(
        private val source: DataSource<CloseableReference<CloseableImage>>,
        private val activity: SearchPreviewActivity,
        private val isMarkerA: Boolean
    ) : BaseBitmapDataSubscriber() {
        /**
         * Called by Fresco with the decoded bitmap for one marker. After storing it, the marker is
         * relabelled so the new base icon is combined with the current address.
         */
        override fun onNewResultImpl(bitmap: Bitmap?) {
            // Intermediate results of a progressive load are skipped, so only the finished bitmap
            // is used.
            if (!source.isFinished || bitmap == null) return
            // The pipeline recycles its bitmap after this call, so the marker keeps a copy.
            val icon = bitmap.copy(Bitmap.Config.ARGB_8888, false)
            // The subscription uses CallerThreadExecutor, so this runs on whatever thread the
            // pipeline delivers on. Marker updates are therefore posted to the UI thread.
            activity.runOnUiThread {
                // Storing the copy means later createMarkerIcon calls, for example after a new
                // address, keep using the custom icon.
                if (isMarkerA) activity.markerABitmapIcon = icon else activity.markerBBitmapIcon = icon
                val marker = if (isMarkerA) activity.markerA else activity.markerB
                // Passes the address that belongs to this marker, so its label survives the icon
                // swap.
                marker?.setIcon(activity.createMarkerIcon(if (isMarkerA) activity.startAddress else activity.endAddress, isMarkerA))
            }
            // Closing the data source releases Fresco's reference to the image, while the marker
            // keeps its copy.
            source.close()
        }

        /**
         * On failure the bitmap already stored stays in use, and only the source is closed.
         */
        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            dataSource.close()
        }
    }

    /**
     * Fallback service area, used until onMapReady builds serviceBounds from the city
     * configuration.
     */
    private val defaultSouthwest = LatLng(-31.531726144517155, -64.37301635742188)
    private val defaultNortheast = LatLng(-31.26798707870068, -63.98162841796875)
    private var serviceBounds = LatLngBounds(defaultSouthwest, defaultNortheast)
    /**
     * Set in onMapReady before the camera listener is installed, so onCameraMoved can read it.
     */
    private lateinit var defaultMapCenter: LatLng
    /**
     * Zoom read in onMapReady after the style is applied and the camera has moved.
     */
    private var mapZoom = 11f
    /**
     * City zoom level from the config. onCameraMoved snaps back to it.
     */
    private var mapZoomLevel = 0
    var markerA: Marker? = null
    private var markerB: Marker? = null
    /**
     * The current dashed curve. drawCurvedRoute removes it before adding a new one, so at most one
     * such curve is on the map.
     */
    private var routePolyline: Polyline? = null

    lateinit var binding: ActivitySearchPreviewBinding


    /**
     * Handles a launch without a city config in the intent. For http, https or ualabee links it
     * restores the last stored config and sets up the screen. When no config comes out of the
     * stored JSON, it opens MapsActivity and finishes. Intents without data, or with another
     * scheme, fall through without further setup.
     */
    private fun startFromDeepLink() {
        if (intent.data != null && intent.scheme != null) {
            println("getIntent().getData() = ${intent.data}")
            println("getIntent().getScheme() = ${intent.scheme}")
            val scheme = intent.scheme
            if (scheme == "https" || scheme == "http" || scheme == "ualabee") {
                val cityConfigJson = prefs.getString(
                    "last-city-config-v1",
                    ""
                )
                // Gson with cityConfigType turns the stored JSON into a ConfigCiudad, and
                // setupScreen requires a non-null result.
                cityConfig = Gson().fromJson<ConfigCiudad>(cityConfigJson, cityConfigType)
                if (cityConfig != null) {
                    setupScreen()
                } else {
                    val intent = Intent(
                        this,
                        MapsActivity::class.java
                    )
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    /**
     * Applies what PlacesActivity returns, reading each extra under the same key the launch intent
     * used. A missing string or position sets that field to null, while the let blocks leave the
     * label or marker untouched. The camera is fitted before the route line is redrawn.
     */
    private fun onPlacePickerResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val data = result.data

            startAddress = data?.getStringExtra("extra-start-location-address")
            startAddress?.let { setAddressText(true, it) }

            // Markers are null before onMapReady. In that case only positionA changes, and the
            // marker is created from it later.
            positionA = data?.getParcelableExtra<LatLng>("position-a")
            positionA?.let { markerA?.position = it }

            endAddress = data?.getStringExtra("extra-end-location-address")
            endAddress?.let { setAddressText(false, it) }

            positionB = data?.getParcelableExtra<LatLng>("position-b")
            positionB?.let { markerB?.position = it }

            fitCameraToMarkers()
            userEnteredText = data?.getStringExtra("extra-user-entered-text")

            updateRouteLine()
        }
    }

    /**
     * Centres the camera on the last known fix. When neither fine nor coarse permission is held,
     * it only requests both with request code 0. The fix is read on a tap made once either
     * permission is granted.
     */
    private fun onOriginLocationClick(
        activity: SearchPreviewActivity,
        fusedLocationProviderClient: FusedLocationProviderClient,
        view: View
    ) {
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ), 0
            )
        } else {
            // lastLocation can complete successfully with a null location when no cached fix
            // exists, and onLastLocationComplete ignores that case.
            fusedLocationProviderClient.lastLocation
                .addOnCompleteListener { task ->
                    onLastLocationComplete(
                        activity,
                        task
                    )
                }
        }
    }

    /**
     * Animates the camera to the fix over 750 ms and stores the fix in currentLocation. On failure
     * the exception is logged, and it goes to Crashlytics together with the route trace from
     * AppUtils. A successful task with no location does nothing.
     */
    private fun onLastLocationComplete(
        activity: SearchPreviewActivity,
        task: Task<Location>
    ) {
        if (task.isSuccessful) {
            val location = task.result
            if (location != null) {
                mMap.animateCamera(
                    CameraUpdateFactory
                        .newLatLng(
                            LatLng(
                                location.latitude,
                                location.longitude
                            )
                        ), 750, null
                )
                currentLocation = LatLng(location.latitude, location.longitude)
            }
        } else {
            val exception = task.exception
            if (exception != null) {
                Log.e(
                    "SearchPreviewActivity",
                    exception.toString(),
                    task.exception
                )
                FirebaseCrashlytics.getInstance()
                    .log("E/" + activity.javaClass.name + "SearchPreviewActivity.onComplete:Route: " + AppUtils.getRouteTrace())
                FirebaseCrashlytics.getInstance().recordException(exception)
            }
        }
    }

    /**
     * Uses the same permission gate as onOriginLocationClick, but the fix goes to
     * onLocationFetched. That method stores the fix on the user and toggles the my-location button
     * instead of moving the camera.
     */
    private fun onMyLocationClick(
        activity: SearchPreviewActivity,
        fusedLocationProviderClient: FusedLocationProviderClient,
        view: View
    ) {
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ), 0
            )
        } else {
            fusedLocationProviderClient.lastLocation
                .addOnCompleteListener { task -> onLocationFetched(activity, task) }
        }
    }

    /**
     * With no arrival time chosen yet, clicking the dialog's reset button first sets the dialog to
     * today and the current time, so it opens on now. An existing choice is shown as it was left.
     */
    private fun onTimeButtonClick(
        activity: SearchPreviewActivity,
        view: View
    ) {
        if (arriveAt == null) {
            dateTimePickerDialog.findViewById<ImageView>(R.id.reset_to_now).performClick()
        }
        dateTimePickerDialog.show()
    }



    /**
     * Treats the soft keyboard as open when the part of the root view below the visible frame
     * exceeds 15% of its height. Example: a height of 2000 px with a visible bottom of 1200 gives
     * 800 > 300, so it is open. A bottom of 1900 gives 100, so it is closed, which keeps a
     * navigation bar alone from counting.
     */
    private fun updateKeyboardVisibility(activity: SearchPreviewActivity) {
        val visibleFrame = Rect()
        binding.rootLayout.getWindowVisibleDisplayFrame(visibleFrame)
        val screenHeight = binding.rootLayout.rootView.height
        val keypadHeight = screenHeight - visibleFrame.bottom
        keyboardVisible = keypadHeight > screenHeight * 0.15
    }

    /**
     * Delegates to the onBackPressed override, so the result intent is set before leaving.
     */
    private fun onBackClick(
        activity: SearchPreviewActivity,
        view: View
    ) {
        onBackPressed()
    }

    /**
     * Swaps origin and destination: field texts, stored addresses, marker labels and marker
     * positions, with a logged event and animations. setAddressText on the start field raises
     * originSet. The end field gets a plain setText, so destinationSet is not touched here.
     */
    private fun onSwapClick(
        activity: SearchPreviewActivity,
        view: View
    ) {
        // The event needs cityConfig.cityId, so nothing happens without a config.
        if (cityConfig == null) return

        val data = bundleOf(
            "user_id" to UalabeeUser.getInstance().userId,
            "os" to "android",
            "user_birthday_timestamp" to UalabeeUser.getInstance().birthdayTimestamp,
            "user_gender" to UalabeeUser.getInstance().gender,
            "city_id" to cityConfig!!.cityId.toString(),
        )
        // The device location is added only when the user object holds one.
        if (UalabeeUser.getInstance().location != null) {
            data.putDouble("lat", UalabeeUser.getInstance().location.latitude)
            data.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }
        AppUtils.logEvent(this, "swap_location", data)

        // Animar icono y alternar estado
        if (swapped) {
            binding.swapButton.startAnimation(swapAnimationForward)
            swapped = false
        } else {
            binding.swapButton.startAnimation(swapAnimationBackward)
            swapped = true
        }

        // Intercambiar textos de ambos campos
        val currentStartText = binding.startLocationEditText.getText().toString()
        // setAddressText runs the old end text through Html.fromHtml and relabels marker A with
        // it.
        setAddressText(true, binding.endLocationEditText.getText().toString())
        binding.endLocationEditText.setText(currentStartText)

        // toString on a null startAddress yields the text "null", which is mapped to an empty
        // string. createMarkerIcon treats an empty address as no label, so marker B then shows its
        // bare icon.
        var end = startAddress.toString()
        if (end == "null") {
            end = ""
        }

        // Intercambiar startAddress y endAddress
        startAddress = endAddress
        this.endAddress = end

        markerB?.setIcon(
            createMarkerIcon(
                end,
                false
            )
        )

        // Animar texto "Desde"
        binding.startLocationEditText.startAnimation(startFieldAnimation)

        // Animar texto "Hasta"
        binding.endLocationEditText.startAnimation(endFieldAnimation)

        // Intercambiar las posiciones de los marcadores
        val tempPosition: LatLng? = markerA?.position ?: positionA
        val newPositionA: LatLng? = markerB?.position ?: positionB

        // Establecer la nueva posición para el primer marcador
        newPositionA?.let { markerA?.position = it }

        // Establecer la nueva posición para el segundo marcador
        tempPosition?.let { markerB?.position = it }
        // The fields take the swapped points, read from the markers when they exist.
        positionA = newPositionA
        positionB = tempPosition
    }

    /**
     * Gaining focus behaves like a tap, so moving focus into the field opens the place picker.
     */
    private fun onEndFocusChange(
        activity: SearchPreviewActivity,
        view: View,
        hasFocus: Boolean
    ) {
        if (hasFocus) {
            binding.endLocationEditText.performClick()
        }
    }

    /**
     * Opens PlacesActivity for the destination with the city, the favourites, the typed text and
     * both current points. The result returns through placePickerLauncher to onPlacePickerResult.
     */
    private fun onEndAddressClick(
        activity: SearchPreviewActivity,
        view: View
    ) {
        val placesHistoryActivityIntent = Intent(
            activity,
            PlacesActivity::class.java
        )
        placesHistoryActivityIntent.putExtra("extra-config-ciudad", cityConfig)
        placesHistoryActivityIntent.putExtra(
            "extra-fav-places",
            favPlaces
        )
        placesHistoryActivityIntent.putExtra(
            "extra-user-entered-text",
            userEnteredText
        )
        placesHistoryActivityIntent.putExtra(
            "extra-autocomplete",
            PlacesActivity.Companion.Autocomplete.TO as Parcelable
        )
        // Field text is sent only when it differs from the hint string, so a placeholder is not
        // passed on as an address.
        if (binding.startLocationEditText.text.toString() != getString(R.string.hint_address)) {
            placesHistoryActivityIntent.putExtra("extra-start-location-address", binding.startLocationEditText.text.toString())
        }
        if (binding.endLocationEditText.text.toString() != getString(R.string.hint_address_end)) {
            placesHistoryActivityIntent.putExtra("extra-end-location-address", binding.endLocationEditText.text.toString())
        }
        // Both positions are read from the markers, so they are null before onMapReady.
        placesHistoryActivityIntent.putExtra("position-b", markerB?.position)
        placesHistoryActivityIntent.putExtra("position-a", markerA?.position)
        placesHistoryActivityIntent.putExtra("extra-from-search-preview", true)
        placePickerLauncher.launch(placesHistoryActivityIntent)
    }

    private fun onStartFocusChange(
        activity: SearchPreviewActivity,
        view: View,
        hasFocus: Boolean
    ) {
        if (hasFocus) {
            binding.startLocationEditText.performClick()
        }
    }

    /**
     * Mirror of onEndAddressClick for the origin, using the FROM autocomplete mode.
     */
    private fun onStartAddressClick(
        activity: SearchPreviewActivity,
        view: View
    ) {
        val placesHistoryActivityIntent = Intent(
            activity,
            PlacesActivity::class.java
        )
        placesHistoryActivityIntent.putExtra(
            "extra-config-ciudad",
            cityConfig
        )
        placesHistoryActivityIntent.putExtra(
            "extra-fav-places",
            favPlaces
        )
        placesHistoryActivityIntent.putExtra(
            "extra-user-entered-text",
            userEnteredText
        )
        placesHistoryActivityIntent.putExtra(
            "extra-autocomplete",
            PlacesActivity.Companion.Autocomplete.FROM as Parcelable
        )
        if (binding.startLocationEditText.text.toString() != getString(R.string.hint_address)) {
            placesHistoryActivityIntent.putExtra("extra-start-location-address", binding.startLocationEditText.text.toString())
        }
        if (binding.endLocationEditText.text.toString() != getString(R.string.hint_address_end)) {
            placesHistoryActivityIntent.putExtra("extra-end-location-address", binding.endLocationEditText.text.toString())
        }
        placesHistoryActivityIntent.putExtra("position-a", markerA?.position)
        placesHistoryActivityIntent.putExtra("position-b", markerB?.position)
        placesHistoryActivityIntent.putExtra("extra-from-search-preview", true)
        placePickerLauncher.launch(placesHistoryActivityIntent)
    }

    /**
     * Opens the transport filter sheet. The first tap ever clears the first-time flag in
     * preferences and shows a hint toast; later taps skip that step.
     */
    private fun onFilterClick(
        activity: SearchPreviewActivity,
        view: View
    ) {
        if (firstTimeResults) {
            firstTimeResults = false
            prefs
                .edit()
                .putBoolean("first-time-results-activity", false)
                .apply()
            showToast(
                R.string.hint_transport_choice, Toast.LENGTH_LONG,
                Gravity.BOTTOM, 0, 0
            )
        }
        binding.filtersHint.visibility = View.GONE
        // The sheet gets the city's transport types and a maximum progress of 10 on every opening.
        // Its current selections persist in the single instance.
        filterSheet?.transportTypes = cityConfig?.transportTypes as ArrayList<TransportType?>?
        filterSheet?.maxProgress = 10
        filterSheet?.applyListener = FiltersClickListener(this)
        filterSheet?.show(supportFragmentManager, "user_set_filter")
        val filterDataUser = AppUtils.cityBundle(cityConfig)
        AppUtils.logEvent(this, "search_filters_button_clicked", filterDataUser)
    }

    /**
     * Builds the screen once a city config is known. It resolves the start points, loads
     * favourites, registers the picker launcher, wires every listener, restores transport filters,
     * prepares icons and toolbar, fills or derives the origin and finally requests the map. Both
     * callers reach it only with a non-null cityConfig, and the !! uses below depend on that.
     */
    private fun setupScreen() {
        if (cityConfig != null) {
            // Positions from the intent win; otherwise the city's configured default marker
            // positions are used.
            positionA = intent.getParcelableExtra<LatLng>("position-a")
                ?: LatLng(
                    cityConfig!!.mapConf.originMarkerLat,
                    cityConfig!!.mapConf.originMarkerLng
                )
            positionB = intent.getParcelableExtra<LatLng>("position-b")
                ?: LatLng(
                    cityConfig!!.mapConf.destinationMarkerLat,
                    cityConfig!!.mapConf.destinationMarkerLng
                )
            // The address fields are enabled only once favourites are available, either passed in
            // or after the SQLite load finishes.
            if (favPlaces == null) {
                FavPlace.getFavPlacesFromSQLite(this, cityConfig)
                    .addOnCompleteListener { task ->
                        onFavPlacesLoaded(
                            this,
                            task
                        )
                    }
            } else {
                binding.startLocationEditText.setEnabled(true)
                binding.endLocationEditText.setEnabled(true)
            }
        }
        // registerForActivityResult must be called before the activity reaches STARTED.
        // setupScreen runs from onCreate on both paths, which meets that requirement.
        placePickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onPlacePickerResult(
                result
            )
        }
        // One location client is shared by the two location buttons.
        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(
            this
        )
        binding.originLocationButton
            .setOnClickListener { view ->
                onOriginLocationClick(this, fusedLocationProviderClient, view)
            }
        findViewById<View>(R.id.my_location)
            .setOnClickListener { view ->
                onMyLocationClick(this, fusedLocationProviderClient, view)
            }
        binding.arriveAtText
            .setOnClickListener { view -> onTimeButtonClick(this, view) }

        setupDateTimePickerDialog()
        // Position 1 of routes_options_array opens the arrival-time dialog. Any other position
        // drops the arrival time and resets the date to now. onTimePickerConfirm and
        // onDateDialogDismissed move the spinner back to 0 to reach that branch.
        binding.routeOptionsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Android also reports the initial selection once the spinner is laid out, which
                // runs the else branch for position 0.
                if (position == 1) {
                    if (arriveAt == null) {
                        dateTimePickerDialog.findViewById<ImageView>(R.id.reset_to_now).performClick()
                    }
                    dateTimePickerDialog.show()
                } else {
                    binding.arriveAtText.visibility = View.GONE
                    arriveAt = null
                    selectedDate = Date()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        val optionsAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.routes_options_array, R.layout.simple_list_item_1
        )
        optionsAdapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item
        )
        binding.routeOptionsSpinner.adapter = optionsAdapter
        // Every layout pass re-measures the keyboard, which keeps keyboardVisible current for
        // reverseGeocode.
        binding.rootLayout.viewTreeObserver.addOnGlobalLayoutListener { updateKeyboardVisibility(this) }

        // The start watcher turns the search text to onSurface once both fields have text, and it
        // hides the soft keyboard on every change, including programmatic setText calls.
        binding.startLocationEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                if (s.toString().isNotEmpty()) {
                    if (binding.endLocationEditText.text.toString().isNotEmpty()) {
                        binding.searchButton.setTextColor(
                            ContextCompat.getColor(this@SearchPreviewActivity, R.color.onSurface)
                        )
                    }
                }
                val focusedView = currentFocus
                if (focusedView != null) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
                }
            }

            // Clearing focus after each change lets the next focus on the field reach the focus
            // listeners again.
            override fun afterTextChanged(s: Editable?) {
                val focusedView = currentFocus
                if (focusedView != null) {
                    focusedView.clearFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
                }
            }
        })

        // Same colour check as the start watcher. Here the keyboard is hidden and focus cleared
        // only after the change.
        binding.endLocationEditText.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    if (s.toString().isNotEmpty()) {
                        if (binding.startLocationEditText.text.toString().isNotEmpty()) {
                            binding.searchButton.setTextColor(
                                ContextCompat.getColor(this@SearchPreviewActivity, R.color.onSurface)
                            )
                        }
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                    val focusedView = currentFocus
                    if (focusedView != null) {
                        focusedView.clearFocus()
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
                    }
                }
            })

        // The filter hint stays visible until onFilterClick hides it.
        if (firstTimeResults) {
            binding.filtersHint.visibility = View.VISIBLE
        }
        // Starts from the city's list only when it offers more than one type.
        if (cityConfig!!.transportTypes
                .size > 1
        ) {
            transportTypes.addAll(
                cityConfig!!.transportTypes
            )
        }
        // ignoreUnknownKeys lets a saved list with extra fields still decode.
        val json = Json { ignoreUnknownKeys = true }
        val transportTypesString = prefs.getString(
            "transport-types-filter-preference", null
        )
        // A filter saved by saveTransportFilters replaces the city list.
        if (transportTypesString != null) {
            @Suppress("UNCHECKED_CAST")
            transportTypes = json.decodeFromString(
                ListSerializer(TransportType.serializer()),
                transportTypesString
            ) as ArrayList<TransportType>
        }
        // An explicit selection passed in the intent wins over both.
        val extraTransportType = intent.getParcelableArrayListExtra<TransportType>("search-transport-type-select")
        if (extraTransportType != null) {
            transportTypes = extraTransportType
        }
        // filterSheet is created in onCreate before this runs, so the selection does reach it.
        filterSheet?.selectedTransports = transportTypes
        swapAnimationForward = AnimationUtils.loadAnimation(this, R.anim.rotate_forward)
        swapAnimationBackward = AnimationUtils.loadAnimation(this, R.anim.rotate_backward)

        endFieldAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left)
        startFieldAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right)

        // The default marker bitmaps are lateinit and must exist before onMapReady calls
        // createMarkerIcon. Calling getMapAsync at the end of this method keeps that order.
        markerABitmapIcon = AppUtils.getBitmapFromVectorDrawable(
            this,
            R.drawable.marker_origin
        )
        markerBBitmapIcon = AppUtils.getBitmapFromVectorDrawable(
            this,
            R.drawable.marker_destination
        )

        binding.toolbar.actionButton.setVisibility(View.GONE)
        binding.toolbar.backButton.setOnClickListener { view -> onBackClick(this, view) }

        ImageViewCompat.setImageTintList(
            binding.toolbar.backButton, ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.near_black)
            )
        )

        binding.toolbar.toolbarLayout.setBackgroundColor(-0x1)

        binding.toolbar.toolbarTitle.text = getString(R.string.search_preview_label)
        binding.toolbar.toolbarTitle.setTextColor(
            ContextCompat.getColor(this, R.color.black)
        )
        binding.toolbar.toolbarTitle.setTypeface(binding.toolbar.toolbarTitle.getTypeface(), Typeface.BOLD)

        val commonTint = ContextCompat.getColor(this, R.color.purple_dark)

// Drawable para swap
        val swapDrawable = AppUtils.getTintedDrawable(R.drawable.ic_swap, commonTint, this)
        binding.swapButton.background = swapDrawable

        // A destination address from the intent is shown as plain text. Its marker label is
        // applied when onMapReady creates marker B.
        if (endAddress != null) {
            binding.endLocationEditText.setText(endAddress)
        }

        binding.swapButton.setOnClickListener { view -> onSwapClick(this, view) }

        binding.endLocationEditText.setOnFocusChangeListener { view, hasFocus ->
            onEndFocusChange(
                this,
                view,
                hasFocus
            )
        }

        binding.endLocationEditText.setOnClickListener { view -> onEndAddressClick(this, view) }

        binding.startLocationEditText.setOnFocusChangeListener { view, hasFocus ->
            onStartFocusChange(
                this,
                view,
                hasFocus
            )
        }

        binding.startLocationEditText.setOnClickListener { view -> onStartAddressClick(this, view) }

        binding.filtersButton.setOnClickListener { view -> onFilterClick(this, view) }

        // With an origin address from the intent, the hint colour is dimmed and the text set.
        // Otherwise, only when both location permissions are granted, the last fix becomes the
        // origin, labelled with the location_position string.
        if (startAddress != null && !startAddress.isNullOrEmpty()) {
            binding.startLocationInputLayout.setDefaultHintTextColor(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        this,
                        R.color.disable
                    )
                )
            )
            setAddressText(true, startAddress!!)
        } else {
            val lastLocationClient = LocationServices
                .getFusedLocationProviderClient(this)
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                lastLocationClient.lastLocation
                    .addOnCompleteListener(object : OnCompleteListener<Location?> {
                        override fun onComplete(task: Task<Location?>) {
                            if (task.isSuccessful) {
                                if (task.getResult() != null) {
                                    // positionA is stored before setOriginAddressAndPoint runs.
                                    // That method returns early without touching it when the point
                                    // is outside coverage, and silent = true suppresses the
                                    // snackbar in that case.
                                    positionA = LatLng(
                                        task.getResult()!!.latitude,
                                        task.getResult()!!.longitude
                                    )
                                    // A non-null label is passed, so the resolved street address
                                    // lands only in startAddress and the field keeps the label.
                                    setOriginAddressAndPoint(
                                        getString(R.string.location_position),
                                        positionA!!,
                                        true
                                    )

                                    // Markers may not exist yet. updateRouteLine then draws
                                    // nothing, and fitCameraToMarkers fails inside its try when
                                    // mMap is not initialised.
                                    updateRouteLine()
                                    fitCameraToMarkers()
                                }
                            } else {
                                // Failures are logged with the route trace and recorded in
                                // Crashlytics.
                                Log.e(
                                    "PreviousSearchActivity",
                                    task.getException().toString(),
                                    task.getException()
                                )
                                val className: String = javaClass.getName()
                                val routeTrace: String = AppUtils.getRouteTrace()
                                FirebaseCrashlytics.getInstance()
                                    .log("E/" + className + "PreviousSearchActivity.onComplete:Route: " + routeTrace)
                                FirebaseCrashlytics.getInstance().recordException(task.getException()!!)
                            }
                        }
                    })
            }
        }

        binding.filtersButton.setEnabled(true)

        binding.searchButton.setOnClickListener { view -> onSearchClick(this, view) }

        (supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
                ).getMapAsync(this)
    }

    /**
     * Starts SearchResultsActivity when both ends are set and both addresses have resolved. If an
     * address is still null, a running lookup gives a busy toast; otherwise a search_button_failed
     * event is logged. If a flag is missing, a message names the missing end, checking the origin
     * first. Example: originSet true and destinationSet false shows the destination subject with
     * the destination marker icon.
     */
    private fun onSearchClick(
        activity: SearchPreviewActivity,
        view: View
    ) {
        if (originSet && destinationSet) {
            println("endAddress = $endAddress")
            println("startAddress = $startAddress")
            // A flag can be true while its address is null, because set*AddressAndPoint clear the
            // address until their lookup finishes.
            if (endAddress != null && startAddress != null) {
                val searchResultsActivityIntent = Intent(
                    activity,
                    SearchResultsActivity::class.java
                )
                searchResultsActivityIntent.putExtra(
                    "extra-start-location-address",
                    startAddress
                )
                searchResultsActivityIntent.putExtra(
                    "extra-end-location-address",
                    endAddress
                )
                searchResultsActivityIntent.putExtra("position-a", positionA)
                searchResultsActivityIntent.putExtra("position-b", positionB)
                searchResultsActivityIntent.putExtra("bike-stations", bikeStations)
                searchResultsActivityIntent.putExtra(
                    "extra-bitmap-icon-b",
                    iconBUri
                )
                searchResultsActivityIntent.putExtra(
                    "extra-bitmap-icon-a",
                    iconAUri
                )
                searchResultsActivityIntent.putExtra(
                    "extra-icon-a-height",
                    iconAHeight
                )
                searchResultsActivityIntent.putExtra(
                    "extra-icon-a-width",
                    iconAWidth
                )
                searchResultsActivityIntent.putExtra(
                    "extra-icon-b-height",
                    iconBHeight
                )
                searchResultsActivityIntent.putExtra(
                    "extra-icon-b-width",
                    iconBWidth
                )
                searchResultsActivityIntent.putExtra(
                    "extra-icon-a-anchor-x",
                    iconAAnchorX
                )
                searchResultsActivityIntent.putExtra(
                    "extra-icon-a-anchor-y",
                    iconAAnchorY
                )
                searchResultsActivityIntent.putExtra(
                    "extra-icon-b-anchor-x",
                    iconBAnchorX
                )
                searchResultsActivityIntent.putExtra(
                    "extra-icon-b-anchor-y",
                    iconBAnchorY
                )
                // Ads, bike stations and the rotation time, which defaults to 8000, are forwarded
                // as received.
                searchResultsActivityIntent.putExtra("ads-array", adsArray)
                searchResultsActivityIntent.putExtra(
                    "ads-rotation-time-stop-details",
                    activity.intent.getLongExtra(
                        "ads-rotation-time-stop-details",
                        8000L
                    )
                )
                searchResultsActivityIntent.putExtra("extra-config-ciudad", cityConfig!!)
                searchResultsActivityIntent.putExtra(
                    "search-transport-type-select",
                    filterSheet?.selectedTransports
                )
                searchResultsActivityIntent.putExtra("radius", filterSheet?.totalDistance)
                searchResultsActivityIntent.putExtra("from-to-transfer", filterSheet?.selectedMode)
                // When the sheet's flag is checked, the transfer mode and transport filters are
                // persisted. The mode is matched by comparing selectedMode as text with each entry
                // of transfer_options_array_values. The map takes key and name from the matching
                // index and stays empty when nothing matches.
                if (filterSheet != null && filterSheet!!.flagChecked) {
                    val transferModes =
                        activity.resources
                            .getStringArray(R.array.transfer_options_array)
                    val optionsValues =
                        activity.resources
                            .getStringArray(R.array.transfer_options_array_values)
                    val transferModesMap = HashMap<String?, String?>()
                    for (index in transferModes.indices) {
                        if (optionsValues[index] == filterSheet?.selectedMode.toString()) {
                            transferModesMap["key"] =
                                optionsValues[index]
                            transferModesMap["name"] =
                                transferModes[index]
                        }
                    }
                    SettingsActivity.FragmentCompanion.saveTransferChoice(
                        transferModesMap,
                        cityConfig?.cityId,
                        activity
                    )
                    // Saved under the keys that setupScreen and onCreate read, so the next opening
                    // starts from these filters.
                    saveTransportFilters(filterSheet?.selectedTransports, filterSheet?.totalDistance)
                }
                searchResultsActivityIntent.putExtra("self-search", selfSearch)
                searchResultsActivityIntent.putExtra("extra-arrive-at", arriveAt)
                searchResultsActivityIntent.putExtra("extra-open-from", openFrom.toString())
                activity.startActivity(searchResultsActivityIntent)
            } else {
                if ((destinationJob == null || !destinationJob!!.isActive) && (originJob == null || !originJob!!.isActive)) {
                    val data = AppUtils.cityBundle(cityConfig)
                    data.putString("end_address", endAddress)
                    data.putString("start_address", startAddress)
                    AppUtils.logEvent(activity, "search_button_failed", data)
                } else {
                    Toast.makeText(
                        activity,
                        R.string.search_busy,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else {
            val messageSubject = activity.getString(if (!activity.originSet) R.string.search_missing_origin_subject else R.string.search_missing_destination_subject)
            val message =
                activity.getString(R.string.search_missing_template, messageSubject.lowercase(Locale.ROOT))
            AppUtils.showIconMessage(
                activity,
                message,
                if (!activity.originSet) R.drawable.marker_origin else R.drawable.marker_destination
            )
        }
    }

    /**
     * Keeps only favourites whose location differs from GeoPoint(0.0, 0.0), then enables both
     * address fields. favPlaces is replaced, not appended to.
     */
    private fun onFavPlacesLoaded(
        activity: SearchPreviewActivity,
        favPlacesFromSqlTask: Task<ArrayList<FavPlace>>
    ) {
        favPlaces = ArrayList()
        for (favPlace in favPlacesFromSqlTask.result) {
            if (favPlace.location != GeoPoint(0.0, 0.0)) {
                favPlaces?.add(favPlace)
            }
        }
        binding.startLocationEditText.setEnabled(true)
        binding.endLocationEditText.setEnabled(true)
    }

    /**
     * Deep-link destination: the reverse geocoder's "address" value becomes endAddress. It is
     * shown through setAddressText, which also raises destinationSet. A failed task leaves the
     * destination as it was.
     */
    private fun onGeoPointResolved(
        activity: SearchPreviewActivity,
        task: Task<JSONObject>
    ) {
        if (task.isSuccessful) {
            endAddress = task.result.getString("address")
            if (endAddress != null) {
                setAddressText(false, endAddress!!)
            }
        }
    }

    /**
     * Callback given to TransportFilterDialogFragment.newInstance; its value is forwarded as
     * self-search.
     */
    private fun setSelfSearch(activity: SearchPreviewActivity, selfSearch: Boolean) {
        this.selfSearch = selfSearch
    }

    /**
     * Runs on every camera move. Once the target leaves serviceBounds, the camera jumps back to
     * the city centre and zoom, so panning cannot leave the service area.
     */
    private fun onCameraMoved(activity: SearchPreviewActivity) {
        if (!serviceBounds.contains(mMap.cameraPosition.target)) {
            mMap
                .moveCamera(
                    CameraUpdateFactory
                        .newLatLngZoom(defaultMapCenter, mapZoomLevel.toFloat())
                )
        }
    }

    /**
     * Stores the fix on UalabeeUser, where the event bundles read it. The my-location button is
     * shown only when the fix lies inside serviceBounds. Failed or empty results change nothing.
     */
    private fun onLocationFetched(
        activity: SearchPreviewActivity,
        task: Task<Location>
    ) {
        if (task.isSuccessful && task.result != null) {
            UalabeeUser.getInstance().location = task.result
            val location = LatLng(
                UalabeeUser.getInstance().location.latitude,
                UalabeeUser.getInstance().location.longitude
            )
            val myLocationButton = findViewById<View>(R.id.my_location)
            if (!serviceBounds.contains(location)) {
                myLocationButton.visibility = View.GONE
            } else {
                myLocationButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * By the time the map has loaded it has a size, so the bounds-based camera update can be
     * applied.
     */
    private fun onMapLoaded(activity: SearchPreviewActivity) {
        fitCameraToMarkers()
    }

    /**
     * Persists the filter choices: the transport list as JSON under the key setupScreen decodes,
     * and the walking distance under the key onCreate prefers. A null argument leaves its
     * preference as it was.
     */
    fun saveTransportFilters(
        transportTypes: ArrayList<TransportType>?,
        totalDistance: Float?
    ) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val jsonFormat = Json { ignoreUnknownKeys = true }
        if (transportTypes != null) {
            val json: String = jsonFormat.encodeToString(ListSerializer(TransportType.serializer()), transportTypes)
            preferences.edit().putString("transport-types-filter-preference", json).apply()
        }
        if (totalDistance != null) {
            preferences
                .edit()
                .putFloat("walk-filter-preference", totalDistance)
                .apply()
        }
    }

    /**
     * Map taps and long presses both set the destination, and both are ignored while
     * keyboardVisible is true. The progress bar is hidden as soon as setDestinationAddressAndPoint
     * returns, which is before its own lookup job finishes.
     */
    private fun reverseGeocode(latLng: LatLng) {
        if (keyboardVisible) return
        binding.loadingProgress.visibility = View.VISIBLE
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                setDestinationAddressAndPoint(latLng)
                binding.loadingProgress.visibility = View.GONE
            }
        }
    }

    /**
     * Moves the destination to point if it lies inside AppUtils.coverageBounds for the config and
     * serviceBounds, then starts an address lookup. Outside coverage only a snackbar appears and
     * the destination stays where it was. In both cases the field is cleared and marker B loses
     * its label. Inside coverage, the job is dispatched to Main rather than run inline, so it
     * writes the resolved address and label after that clearing.
     */
    fun setDestinationAddressAndPoint(point: LatLng) {
        val config = cityConfig
        if (config != null) {
            if (!AppUtils.coverageBounds(config, serviceBounds).contains(point)) {
                AppUtils.makeSnackbar(
                    binding.rootLayout,
                    getString(R.string.error_outside_coverage, config.cityName),
                    0
                ).show()
            } else {
                binding.endLocationEditText.setTextColor(
                    ContextCompat.getColor(this, R.color.black)
                )
                destinationSet = true
                positionB = point
                markerB?.setPosition(point)
                // endAddress stays null until the lookup finishes, and onSearchClick reports that
                // state as busy.
                endAddress = null
                // Cancelling the older job keeps a slower earlier lookup from overwriting the
                // newer address.
                if (destinationJob != null && destinationJob!!.isActive) {
                    destinationJob!!.cancel()
                }
                destinationJob = GlobalScope.launch(Dispatchers.Main) {
                    endAddress = AddressResolver.resolveAddress(point, config, this@SearchPreviewActivity)
                    binding.endLocationEditText.setText(endAddress)
                    markerB?.setIcon(createMarkerIcon(endAddress, false))
                }
            }
            binding.endLocationEditText.setText("")
            markerB?.setIcon(createMarkerIcon(null, false))
        }
        // Runs even without a config and recolours the button from the current flags.
        updateRouteLine()
    }


    /**
     * Sets the origin to point when it lies in coverage. Outside coverage the field is cleared, a
     * snackbar shows unless silent is set, and no state changes. A given address is shown at once,
     * and the resolved address only fills startAddress. With null, the resolved address is shown
     * as well; a marker drag passes null, so the field ends up showing the looked-up street.
     */
    fun setOriginAddressAndPoint(address: String?, point: LatLng, silent: Boolean) {
        val config = cityConfig ?: return

        if (!AppUtils.coverageBounds(config, serviceBounds).contains(point)) {
            if (!silent) {
                AppUtils.makeSnackbar(
                    binding.rootLayout, getString(R.string.error_outside_coverage, config.cityName),
                    0
                )
                    .show()
            }
            binding.startLocationEditText.text?.clear()
            return
        }

        positionA = point

        markerA?.setPosition(point)

        if (address != null) {
            setAddressText(true, address)
        }
        binding.startLocationEditText.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.black
            )
        )
        originSet = true

        // startAddress stays null until the lookup finishes, so a search made meanwhile is
        // reported as busy.
        startAddress = null

        // Only the newest origin lookup may write startAddress.
        if (originJob != null && originJob!!.isActive) {
            originJob!!.cancel()
        }
        originJob = GlobalScope.launch(Dispatchers.Main) {
            startAddress = AddressResolver.resolveAddress(point, cityConfig!!, this@SearchPreviewActivity)
            // Sin dirección dada, mostrar la resuelta
            if (address == null) {
                setAddressText(true, startAddress!!)
            }
        }

        updateRouteLine()
    }

    /**
     * Animates the camera over 750 ms to show both points with 100 dp of padding, but only while
     * positionA lies inside serviceBounds. Null positions, an uninitialised mMap or a map without
     * a size all throw. Each is caught and recorded in Crashlytics, and onMapLoaded calls this
     * again once the map has a size.
     */
    fun fitCameraToMarkers() {
        try {
            val builder = LatLngBounds.Builder()
            builder.include(positionB!!)
            builder.include(positionA!!)
            val bounds = builder.build()
            val padding = 100f
            val padPx = AppUtils.dpToPx(padding, this).toInt()
            val cameraUpdate: CameraUpdate = CameraUpdateFactory
                .newLatLngBounds(bounds, padPx)
            if (serviceBounds.contains(positionA!!))
                mMap.animateCamera(cameraUpdate, 750, null)
        } catch (npe: NullPointerException) {
            npe.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(npe)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Colours the search button purple when both ends are set and with the disable colour
     * otherwise. Only in the first case does it draw the dashed curve between the markers, with
     * curvature 0.3.
     */
    fun updateRouteLine() {
        val twoMarkersSet = (destinationSet && originSet)
        val colorId = if (twoMarkersSet) R.color.purple else R.color.disable
        binding.searchButton.setBackgroundColor(
            ContextCompat.getColor(this, colorId)
        )
        if (twoMarkersSet) {
            val aPos = markerA?.position
            val bPos = markerB?.position
            drawCurvedRoute(aPos, bPos, 0.3)
        }
    }

    /**
     * Builds the arrival-time dialog once. dayOffset counts days after today, from 0 to 6, and is
     * shared by the next, previous, reset and confirm handlers; selectedDate follows it. The
     * previous button starts disabled because the dialog opens on today.
     */
    fun setupDateTimePickerDialog() {
        val dayOffset = Ref.IntRef()

        dateTimePickerDialog = Dialog(this)
        dateTimePickerDialog.setContentView(R.layout.date_time_picker)
        dateTimePickerDialog.window!!
            .setBackgroundDrawableResource(R.color.onSurfaceVariant)
        dateTimePickerDialog.window!!
            .setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

        val timePicker = dateTimePickerDialog.findViewById<TimePicker>(R.id.time_picker)
        val dateText = dateTimePickerDialog.findViewById<TextSwitcher>(R.id.date_text)
        // Same view as timePicker, so the 24-hour setting applies to the one picker.
        val timePickerToggle = dateTimePickerDialog.findViewById<TimePicker>(R.id.time_picker)
        timePickerToggle.setIs24HourView(true)
        // TextSwitcher needs a factory for the two views it alternates between.
        dateText.setFactory { createDateTextView(this@SearchPreviewActivity) }

        val nextDate = dateTimePickerDialog.findViewById<ImageView>(R.id.next_date)
        val previousDate = dateTimePickerDialog.findViewById<ImageView>(R.id.previous_date)

        // setCurrentText changes the label without playing the animations.
        dateText.setCurrentText(getString(R.string.today))
        dateText.setInAnimation(
            this,
            android.R.anim.slide_in_left
        )
        dateText.setOutAnimation(
            this,
            android.R.anim.slide_out_right
        )

        ImageViewCompat.setImageTintMode(previousDate, PorterDuff.Mode.SRC_IN)
        ImageViewCompat.setImageTintList(
            previousDate, ColorStateList.valueOf(
                ContextCompat.getColor(
                    this,
                    R.color.disable
                )
            )
        )
        previousDate.isEnabled = false
        previousDate.isClickable = false

        nextDate.setOnClickListener { view ->
            onNextDayClick(dayOffset, nextDate, this@SearchPreviewActivity, dateText, previousDate, view)
        }
        previousDate.setOnClickListener { view ->
            onPreviousDayClick(nextDate, this@SearchPreviewActivity, dateText, dayOffset, previousDate, view)
        }

        val resetToNowButton = dateTimePickerDialog.findViewById<ImageView>(R.id.reset_to_now)
        resetToNowButton.setOnClickListener { view ->
            onResetToNowClick(dayOffset, this@SearchPreviewActivity, dateText, timePicker, view)
        }

        dateTimePickerDialog.findViewById<View>(R.id.time_picker_confirm).setOnClickListener { view ->
            onTimePickerConfirm(this@SearchPreviewActivity, timePicker, dayOffset, view)
        }
        dateTimePickerDialog.findViewById<View>(R.id.time_picker_cancel).setOnClickListener { view ->
            onTimePickerCancel(this@SearchPreviewActivity, view)
        }

        // Every dismissal ends in onDateDialogDismissed, which resets the spinner when no time was
        // confirmed.
        dateTimePickerDialog.setOnDismissListener { dialog -> onDateDialogDismissed(this@SearchPreviewActivity, dialog) }
    }

    /**
     * Builds each TextSwitcher child as a single-line, centred 15 sp label in the DateSwitcherText
     * style.
     */
    private fun createDateTextView(activity: SearchPreviewActivity): View {
        val view = TextView(activity, null, 0, R.style.DateSwitcherText)
        view.setSingleLine(true)
        view.marqueeRepeatLimit = 5
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        view.gravity = Gravity.CENTER
        return view
    }

    /**
     * Advances one day and re-enables the previous button. At offset 6 the next button is disabled
     * and greyed, which caps the choice at six days ahead. selectedDate becomes now plus offset ×
     * 86,400,000 ms; offset 2, for example, gives now + 172,800,000 ms. Offset 1 is labelled
     * tomorrow, and larger offsets use date_format.
     */
    private fun onNextDayClick(
        dateCont: Ref.IntRef,
        nextDate: ImageView,
        activity: SearchPreviewActivity,
        dateTextSwitcher: TextSwitcher,
        previousDate: ImageView,
        view: View
    ) {
        dateCont.element++
        if (dateCont.element == 6) {
            nextDate.isEnabled = false
            nextDate.isClickable = false
            ImageViewCompat.setImageTintMode(nextDate, PorterDuff.Mode.SRC_IN)
            ImageViewCompat.setImageTintList(
                nextDate, ColorStateList
                    .valueOf(
                        ContextCompat.getColor(
                            activity,
                            R.color.disable
                        )
                    )
            )
        }
        dateTextSwitcher.setInAnimation(
            activity,
            android.R.anim.slide_in_left
        )
        dateTextSwitcher.setOutAnimation(
            activity,
            android.R.anim.slide_out_right
        )

        previousDate.isEnabled = true
        previousDate.isClickable = true
        ImageViewCompat.setImageTintMode(previousDate, PorterDuff.Mode.SRC_IN)
        ImageViewCompat.setImageTintList(
            previousDate, ColorStateList
                .valueOf(
                    ContextCompat.getColor(
                        activity,
                        R.color.black
                    )
                )
        )
        activity.selectedDate = Date(Date().time + dateCont.element * 86400000L)
        if (dateCont.element == 1) {
            dateTextSwitcher.setText(activity.getString(R.string.tomorrow))
        } else {
            dateTextSwitcher.setText(
                SimpleDateFormat(
                    activity.getString(R.string.date_format),
                    Locale.getDefault()
                ).format(activity.selectedDate)
            )
        }
    }

    /**
     * Steps back one day and re-enables next. Offset 0 shows today and disables previous, offset 1
     * shows tomorrow, and others show the formatted date. The back animations mirror the forward
     * ones.
     */
    private fun onPreviousDayClick(
        nextDate: ImageView,
        activity: SearchPreviewActivity,
        dateTextSwitcher: TextSwitcher,
        dateCont: Ref.IntRef,
        previousDate: ImageView,
        view: View
    ) {
        nextDate.isEnabled = true
        nextDate.isClickable = true
        ImageViewCompat.setImageTintMode(nextDate, PorterDuff.Mode.SRC_IN)
        ImageViewCompat.setImageTintList(
            nextDate, ColorStateList
                .valueOf(
                    ContextCompat.getColor(
                        activity,
                        R.color.black
                    )
                )
        )
        dateTextSwitcher.setInAnimation(
            activity,
            R.anim.slide_back_in
        )
        dateTextSwitcher.setOutAnimation(
            activity,
            R.anim.slide_back_out
        )
        dateCont.element--
        activity.selectedDate = Date(Date().time + dateCont.element * 86400000L)
        when (dateCont.element) {
            0 -> {
                dateTextSwitcher.setText(activity.getString(R.string.today))
                previousDate.isEnabled = false
                previousDate.isClickable = false
                ImageViewCompat.setImageTintMode(previousDate, PorterDuff.Mode.SRC_IN)
                ImageViewCompat.setImageTintList(
                    previousDate, ColorStateList
                        .valueOf(
                            ContextCompat.getColor(
                                activity,
                                R.color.disable
                            )
                        )
                )
            }

            1 -> {
                dateTextSwitcher.setText(activity.getString(R.string.tomorrow))
            }

            else -> {
                dateTextSwitcher.setText(
                    SimpleDateFormat(
                        activity.getString(R.string.date_format),
                        Locale.getDefault()
                    ).format(activity.selectedDate)
                )
            }
        }
    }

    /**
     * Returns the dialog to now: offset 0, selectedDate now, the today label without animation and
     * the picker at the current hour and minute. onTimeButtonClick and the spinner click it before
     * showing the dialog when no time is chosen.
     */
    private fun onResetToNowClick(
        dateCont: Ref.IntRef, activity: SearchPreviewActivity,
        dateTextSwitcher: TextSwitcher,
        timePicker: TimePicker,
        view: View
    ) {
        dateCont.element = 0
        activity.selectedDate = Date()
        dateTextSwitcher.setCurrentText(activity.getString(R.string.today))

        val calendar = Calendar.getInstance()
        timePicker.setHour(calendar[Calendar.HOUR_OF_DAY])
        timePicker.setMinute(calendar[Calendar.MINUTE])
    }

    /**
     * Combines selectedDate with the picker's hour and minute. A result equal to the current
     * minute counts as leaving now: the spinner returns to 0 and the dialog closes without setting
     * arriveAt. Otherwise arriveAt gets the epoch milliseconds, and arriveAtText shows the time
     * for offset 0, tomorrow plus time for offset 1, or date and time above that.
     */
    private fun onTimePickerConfirm(
        activity: SearchPreviewActivity,
        timePicker: TimePicker,
        dateCont: Ref.IntRef,
        view: View
    ) {
        val todayShortFormat = SimpleDateFormat(
            activity.getString(R.string.short_date_format),
            Locale.getDefault()
        )
        val selectedDateTime = Calendar.getInstance()
        selectedDateTime.time = activity.selectedDate
        selectedDateTime[Calendar.HOUR_OF_DAY] = timePicker.getCurrentHour()
        selectedDateTime[Calendar.MINUTE] = timePicker.getCurrentMinute()

        // Current time with the selected seconds and milliseconds,
        // so an unchanged date and time compares as equal
        val nowWithoutSeconds = Calendar.getInstance()
        // Example: selectedDate carries 12.100 s and the picker reads 14:05 on today at 14:05 now.
        // Both sides become 14:05:12.100, so they match, while a picker at 14:06 would not.
        nowWithoutSeconds[Calendar.SECOND] = selectedDateTime[Calendar.SECOND]
        nowWithoutSeconds[Calendar.MILLISECOND] = selectedDateTime[Calendar.MILLISECOND]
        val selectedTimeInMillis = selectedDateTime.timeInMillis
        val nowWithoutSecondsTimeInMillis = nowWithoutSeconds.timeInMillis
        if (selectedTimeInMillis == nowWithoutSecondsTimeInMillis) {
            binding.routeOptionsSpinner.setSelection(0)
            dateTimePickerDialog.dismiss()
            return
        }

        // Kept as a Double and sent as the extra-arrive-at extra.
        activity.arriveAt = selectedDateTime.timeInMillis.toDouble()
        when (dateCont.element) {
            0 -> {
                binding.arriveAtText.text = todayShortFormat.format(selectedDateTime.timeInMillis)
            }

            1 -> {
                binding.arriveAtText
                    .text = activity.getString(
                    R.string.schedule_time,
                    activity.getString(R.string.tomorrow),
                    todayShortFormat.format(selectedDateTime.timeInMillis)
                )
            }

            else -> {
                binding.arriveAtText
                    .text = SimpleDateFormat(
                    activity.getString(
                        R.string.date_template,
                        activity.getString(R.string.date_format),
                        activity.getString(R.string.short_date_format)
                    ), Locale.getDefault()
                ).format(selectedDateTime.timeInMillis)
            }
        }
        binding.arriveAtText.visibility = View.VISIBLE
        dateTimePickerDialog.dismiss()
    }

    /**
     * Dismissing runs onDateDialogDismissed.
     */
    private fun onTimePickerCancel(activity: SearchPreviewActivity, view: View) {
        dateTimePickerDialog.dismiss()
    }

    /**
     * Covers cancel, back and outside taps. With no confirmed time, the spinner goes back to 0,
     * and its listener then clears the arrival state.
     */
    private fun onDateDialogDismissed(activity: SearchPreviewActivity, dialog: DialogInterface) {
        if (activity.arriveAt == null) {
            binding.routeOptionsSpinner.setSelection(0)
        }
    }

    /**
     * Builds a marker bitmap. A non-empty address is drawn from the inflated simple_text_view at
     * its natural size, above the icon; otherwise the icon appears alone. With a custom URI, the
     * icon is scaled to the configured dp size; without one, the base bitmap is used as is. The
     * base bitmap stays the default drawable until MarkerIconSubscriber stores the downloaded one.
     */
    fun createMarkerIcon(address: String?, isMarkerA: Boolean): BitmapDescriptor {
        val labelBitmap: Bitmap? = if (address != null && address.isNotEmpty()) {
            // inflamos simple_text_view.xml en un LinearLayout
            val layout = LinearLayout(this).apply {
                LayoutInflater.from(this@SearchPreviewActivity)
                    .inflate(R.layout.simple_text_view, this, true)
                (findViewById<TextView>(R.id.title_text_view)).text = address
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // UNSPECIFIED specs let the label take the width and height its text needs, since
                // it has no parent to size it.
                measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                layout(0, 0, measuredWidth, measuredHeight)
            }
            Bitmap.createBitmap(
                layout.measuredWidth,
                layout.measuredHeight,
                Bitmap.Config.ARGB_8888
            ).also { bmp ->
                val canvas = Canvas(bmp)
                canvas.save()
                canvas.translate(
                    0f,
                    0f
                )
                layout.draw(canvas)
                canvas.restore()
            }
        } else null

        // icono personalizado
        val customUri = if (isMarkerA) iconAUri else iconBUri
        val hasCustom = (customUri != null)

        // si no hay texto
        if (labelBitmap == null) {
            return if (hasCustom) {
                val base = if (isMarkerA) markerABitmapIcon else markerBBitmapIcon
                val widthPx = (if (isMarkerA) iconAWidth else iconBWidth)!!
                val heightPx = (if (isMarkerA) iconAHeight else iconBHeight)!!
                val scaled = Bitmap.createScaledBitmap(
                    base,
                    AppUtils.dpToPxInt(widthPx, baseContext),
                    AppUtils.dpToPxInt(heightPx, baseContext),
                    true
                )
                BitmapDescriptorFactory.fromBitmap(scaled)
            } else {
                val base = if (isMarkerA) markerABitmapIcon else markerBBitmapIcon
                BitmapDescriptorFactory.fromBitmap(base)
            }
        }

        // si hay texto:
        // determinado alto/ancho del icono (custom o default)
        val iconH = when {
            hasCustom -> AppUtils.dpToPxInt((if (isMarkerA) iconAHeight else iconBHeight)!!, baseContext)
            isMarkerA  -> markerABitmapIcon.height
            else       -> markerBBitmapIcon.height
        }
        val iconW = when {
            hasCustom -> AppUtils.dpToPxInt((if (isMarkerA) iconAWidth else iconBWidth)!!, baseContext)
            isMarkerA  -> markerABitmapIcon.width
            else       -> markerBBitmapIcon.width
        }

        // composición en un bitmap combinado
        val w = labelBitmap.width
        val h = labelBitmap.height
        val combined = Bitmap.createBitmap(
            w,
            iconH + h,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(combined)
        canvas.drawBitmap(labelBitmap, 0f, 0f, null)
        val baseIcon = if (isMarkerA) markerABitmapIcon else markerBBitmapIcon
        val icon = if (hasCustom) Bitmap.createScaledBitmap(baseIcon, iconW, iconH, true) else baseIcon
        canvas.drawBitmap(
            icon,
            w / 2 - iconW / 2f,
            h.toFloat(),
            null
        )

        return BitmapDescriptorFactory.fromBitmap(combined)
    }

    /**
     * Draws a dashed circular arc from a to b. The circle's centre lies on the perpendicular
     * through the midpoint, offDown metres away, and offSide is the radius. With h = d/2 and c =
     * curvature, offSide² − offDown² = h², so the circle passes through both points and bulges by
     * c·h. Example: d = 1000 m and c = 0.3 put the centre 758 m from the midpoint, with a 908 m
     * radius and a 150 m bulge.
     */
    fun drawCurvedRoute(
        a: LatLng?,
        b: LatLng?,
        curvature: Double
    ) {
        // The guard checks the markers, so no curve is drawn before onMapReady.
        if (markerA?.position == null || markerB?.position == null) return
        routePolyline?.remove()
        val d = SphericalUtil.computeDistanceBetween(a, b)
        val heading = SphericalUtil.computeHeading(a, b)
        val mid = SphericalUtil.computeOffset(a, d * 0.5, heading)
        val sep = curvature * curvature
        val offSide = d * 0.5 * (1 + sep) / (2 * curvature)
        val offDown =
            d * 0.5 * (1 - sep) / (2 * curvature)
        // Headings run from −180 to 180. Above 40 the centre goes 90° clockwise of the heading,
        // otherwise 90° anticlockwise, and the arc bulges to the opposite side.
        val offAng = if (heading > 40) heading + 90 else heading - 90
        val virtual = SphericalUtil.computeOffset(mid, offDown, offAng)
        val opts = PolylineOptions()
        val pattern = listOf<PatternItem>(Dash(30f), Gap(20f))
        val startBearing = SphericalUtil.computeHeading(virtual, a)
        val endBearing = SphericalUtil.computeHeading(virtual, b)
        // The arc is sampled at 100 points, starting at the bearing towards a and adding one
        // hundredth of the angle towards b at each step.
        val steps = 100
        val stepDeg = (endBearing - startBearing) / steps
        for (i in 0 until steps) {
            opts.add(SphericalUtil.computeOffset(virtual, offSide, startBearing + i * stepDeg))
        }
        // geodesic(false) keeps the segments between sampled points straight, and the pattern
        // alternates 30 px dashes with 20 px gaps.
        opts
            .width(10f)
            .color(ContextCompat.getColor(this, R.color.purple))
            .geodesic(false)
            .pattern(pattern)
        routePolyline = mMap.addPolyline(opts)
    }

    /**
     * Shows a toast at an explicit position; onFilterClick uses it for the bottom-anchored hint.
     */
    fun showToast(messageRes: Int, duration: Int, gravity: Int, xOffset: Int, yOffset: Int) {
        val toast = Toast.makeText(this, messageRes, duration)
        toast.setGravity(gravity, xOffset, yOffset)
        toast.show()
    }

    /**
     * Shows an address in the start or end field, relabels the matching marker with it and marks
     * that end as set. The field gets the HTML-interpreted text, while the marker label gets the
     * raw string. Changing the field text also fires its TextWatcher.
     */
    fun setAddressText(isStart: Boolean, address: String) {
        if (isStart) {
            binding.startLocationEditText.setText(Html.fromHtml(address))
            markerA?.setIcon(createMarkerIcon(address, true))
            binding.startLocationEditText.setTextColor(ContextCompat.getColor(this, R.color.black))
            originSet = true
        } else {
            binding.endLocationEditText.setText(Html.fromHtml(address))
            markerB?.setIcon(createMarkerIcon(address, false))
            binding.endLocationEditText.setTextColor(ContextCompat.getColor(this, R.color.black))
            destinationSet = true
        }
    }

    /**
     * Returns the current state to the caller: city, favourites, start text and position, typed
     * text and filter choices. It then proceeds with the normal back handling.
     */
    override fun onBackPressed() {
        val data = Intent().apply {
            putExtra("extra-config-ciudad", cityConfig)
            putExtra("extra-fav-places", favPlaces)
            putExtra("extra-start-location-address", binding.startLocationEditText.text.toString())
            putExtra("position-a", markerA?.position)
            putExtra("extra-user-entered-text", userEnteredText)
            putExtra("from-to-transfer", filterSheet?.selectedMode)
            putExtra("search-transport-type-select", filterSheet?.selectedTransports)
            putExtra("radius", filterSheet?.totalDistance)
            putExtra("from-to-transfer", filterSheet?.selectedMode)
        }
        setResult(RESULT_OK, data)
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Reads preferences and intent extras into the fields and prepares the filter sheet and icon
     * settings. It then either sets up the screen or, without a city config, tries the deep-link
     * path. The fields must be filled first, because setupScreen and onMapReady read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before the binding inflates the layout, so the views take it.
        setTheme(R.style.Theme_FenreVo)
        binding = ActivitySearchPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        firstTimeResults = prefs
            .getBoolean(
                "first-time-results-activity", true
            )

        // The preference may hold an older boolean or an int. A stored true gives 2, false gives
        // 1, an int 3 gives 3, and nothing stored gives 0.
        transferOption = if (prefs.contains(
                "pref_key_transfer_results_activity"
            ) && prefs.all["pref_key_transfer_results_activity"] is Boolean
        ) {
            if (prefs.getBoolean(
                    "pref_key_transfer_results_activity",
                    false
                )
            ) 2 else 1
        } else {
            prefs.getInt("pref_key_transfer_results_activity", 0)
        }
        // Example: with no saved walk filter but a legacy value of 800 the radius is 800; with
        // neither it is 500.
        walkRadius = prefs.getFloat(
            "walk-filter-preference",
            prefs.getFloat("pref-key-walk-results-activity", 500f)
        )
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")

        favPlaces = intent.getParcelableArrayListExtra("extra-fav-places")
        endAddress = intent.getStringExtra("extra-end-location-address")
        startAddress = intent.getStringExtra("extra-start-location-address")
        // An address passed in counts as set, and its field is shown in black.
        originSet = startAddress != null
        destinationSet = endAddress != null
        if (originSet) {
            binding.startLocationEditText.setTextColor(ContextCompat.getColor(this, R.color.black))
            originSet = true
        }
        if (destinationSet) {
            binding.endLocationEditText.setTextColor(ContextCompat.getColor(this, R.color.black))
            destinationSet = true
        }
        // A geo deep link carries only a destination point. Its address is looked up and shown
        // when the reverse geocoder completes.
        if (intent.getBooleanExtra("extra-geo-deeplink", false)) {
            val geoDestination = intent.getParcelableExtra<LatLng>("position-b")
            if (cityConfig != null && geoDestination != null) {
                ReverseGeocoder.reverseGeocode(
                    cityConfig!!,
                    geoDestination,
                    this,
                    null
                )
                    .addOnCompleteListener { task -> onGeoPointResolved(this, task) }
            }
        }
        // -1 marks an absent extra for the radius and the transfer mode, which keeps the
        // preference values.
        val radiusExtra = intent.getFloatExtra("radius", -1f)
        if (radiusExtra != -1f) walkRadius = radiusExtra
        // The sheet is created once here, and setupScreen and onFilterClick then configure the
        // same instance.
        filterSheet =
            TransportFilterDialogFragment.newInstance { walk -> setSelfSearch(this, walk) }
        filterSheet?.totalDistance = walkRadius
        val transferExtra = intent.getIntExtra("from-to-transfer", -1)
        if (transferExtra != -1) transferOption = transferExtra
        filterSheet?.selectedMode = transferOption
        userEnteredText = intent.getStringExtra("extra-user-entered-text")
        iconAUri = intent.getStringExtra("extra-bitmap-icon-a")
        // Only when custom markers are enabled and the intent has no URI does CityData supply one:
        // its first entry for the origin icon, its second for the destination icon.
        if (CityData.Companion.getInstance().customMarkersEnabled && iconAUri == null) {
            iconAUri =
                CityData.Companion.getInstance()
                    .customMarkersProperties?.get(0)?.uri
        }
        iconBUri = intent.getStringExtra("extra-bitmap-icon-b")
        if (CityData.Companion.getInstance().customMarkersEnabled && iconBUri == null) {
            iconBUri =
                CityData.Companion.getInstance()
                    .customMarkersProperties?.get(1)?.uri
        }
        // Sizes in dp and anchors fall back to CityData's values, then to 0.
        iconAHeight =
            intent.getIntExtra(
                "extra-icon-a-height",
                CityData.Companion.getInstance().customMarkersProperties?.get(0)?.height ?: 0
            )
        iconAWidth =
            intent.getIntExtra(
                "extra-icon-a-width",
                CityData.Companion.getInstance().customMarkersProperties?.get(0)?.width ?: 0
            )
        iconBHeight =
            intent.getIntExtra(
                "extra-icon-b-height",
                CityData.Companion.getInstance().customMarkersProperties?.get(1)?.height ?: 0
            )
        iconBWidth =
            intent.getIntExtra(
                "extra-icon-b-width",
                CityData.Companion.getInstance().customMarkersProperties?.get(1)?.width ?: 0
            )
        iconAAnchorX =
            intent.getFloatExtra(
                "extra-icon-a-anchor-x", CityData.Companion.getInstance()
                    .customMarkersProperties?.get(0)?.anchorX ?: 0f
            )
        iconAAnchorY =
            intent.getFloatExtra(
                "extra-icon-a-anchor-y", CityData.Companion.getInstance()
                    .customMarkersProperties?.get(0)?.anchorY ?: 0f
            )
        iconBAnchorX =
            intent.getFloatExtra(
                "extra-icon-b-anchor-x", CityData.Companion.getInstance()
                    .customMarkersProperties?.get(1)?.anchorX ?: 0f
            )
        iconBAnchorY =
            intent.getFloatExtra(
                "extra-icon-b-anchor-y", CityData.Companion.getInstance()
                    .customMarkersProperties?.get(1)?.anchorY ?: 0f
            )
        // Taken from the intent or from CityData, and only forwarded on search.
        bikeStations =
            intent.getParcelableArrayListExtra<Parcelable>("bike-stations")
                ?: CityData.Companion.getInstance().bikeStations
        adsArray =
            intent.getParcelableArrayListExtra<Parcelable>("ads-array")
                ?: CityData.Companion.getInstance().ads
        // Without a city config in the intent, the deep-link path may load one from preferences.
        if (cityConfig == null) {
            startFromDeepLink()
        } else {
            setupScreen()
        }
    }

    /**
     * Finishes setup once the map exists. It centres the map on the city and installs the camera,
     * tap and drag listeners. It then derives serviceBounds, enables the location layer, creates
     * both markers with their labels and starts the custom icon downloads. cityConfig is non-null
     * here, because getMapAsync is requested only from setupScreen.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mapZoomLevel = cityConfig!!.mapConf.mapZoomLevel
        defaultMapCenter = LatLng(
            cityConfig!!.mapConf.mapCenterLat,
            cityConfig!!.mapConf.mapCenterLng
        )
        mMap.moveCamera(
            CameraUpdateFactory
                .newLatLngZoom(defaultMapCenter, mapZoomLevel.toFloat())
        )
        // Camera moves are clamped to serviceBounds by onCameraMoved.
        mMap
            .setOnCameraMoveListener { onCameraMoved(this) }

        mMap.setOnMapClickListener { latLng -> reverseGeocode(latLng) }
        mMap.setOnMapLongClickListener { latLng -> reverseGeocode(latLng) }
        // Drag start only logs an event. Drag end applies the new point the way a tap would, logs,
        // and resets to the city default when the marker ended outside serviceBounds.
        mMap.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {
                val data: Bundle = bundleOf(
                    "marker_lat" to marker.position.latitude,
                    "marker_lng" to marker.position.longitude,
                    "user_birthday_timestamp"
                            to UalabeeUser.getInstance().birthdayTimestamp,
                    "user_gender" to UalabeeUser.getInstance().gender,
                    "city_id" to cityConfig!!.cityId.toString(),
                    "user_id" to UalabeeUser.getInstance().userId,
                    "os" to "android"
                )
                val location = UalabeeUser.getInstance().location
                if (location != null) {
                    data.putDouble("lat", location.latitude)
                    data.putDouble("lng", location.longitude)
                }
                if (marker == markerA) {
                    AppUtils.logEvent(this@SearchPreviewActivity, "origin_marker_drag_start", data)
                } else if (marker == markerB) {
                    AppUtils.logEvent(
                        this@SearchPreviewActivity,
                        "destination_marker_drag_start",
                        data
                    )
                }
            }

            override fun onMarkerDrag(marker: Marker) {
            }

            override fun onMarkerDragEnd(marker: Marker) {
                val data: Bundle = bundleOf(
                    "marker_lat" to marker.position.latitude,
                    "marker_lng" to marker.position.longitude,
                    "user_birthday_timestamp"
                            to UalabeeUser.getInstance().birthdayTimestamp,
                    "user_gender" to UalabeeUser.getInstance().gender,
                    "city_id" to cityConfig!!.cityId.toString(),
                    "user_id" to UalabeeUser.getInstance().userId,
                    "os" to "android"
                )
                if (UalabeeUser.getInstance().location != null) {
                    data.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                    data.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                }
                if (marker == markerA) {
                    // Origin drags pass silent = false, so a drop outside coverage shows the
                    // snackbar.
                    markerA?.position?.let { setOriginAddressAndPoint(null, it, false) }
                    AppUtils.logEvent(this@SearchPreviewActivity, "origin_marker_drag_end", data)
                    // Outside serviceBounds, the marker, positionA and the address return to the
                    // city's default origin.
                    if (!serviceBounds.contains(marker.position)) {
                        setOriginAddressAndPoint(
                            null,
                            LatLng(
                                cityConfig!!.mapConf.originMarkerLat,
                                cityConfig!!.mapConf.originMarkerLng
                            ),
                            false
                        )
                    }
                } else if (marker == markerB) {
                    markerB?.position?.let { setDestinationAddressAndPoint(it) }
                    AppUtils.logEvent(
                        this@SearchPreviewActivity,
                        "destination_marker_drag_end",
                        data
                    )
                    // Outside serviceBounds, the marker, positionB and the address return to the
                    // city's default destination.
                    if (!serviceBounds.contains(marker.position)) {
                        setDestinationAddressAndPoint(
                            LatLng(
                                cityConfig!!.mapConf.destinationMarkerLat,
                                cityConfig!!.mapConf.destinationMarkerLng
                            )
                        )
                    }
                }
                // Redraws the curve from the final marker positions after either drag.
                updateRouteLine()
            }
        })
        // Buildings and indoor maps are on. The map toolbar, compass and built-in my-location
        // button are off, since the screen has its own location buttons.
        mMap.setBuildingsEnabled(true)
        mMap.setIndoorEnabled(true)
        mMap.uiSettings.setMapToolbarEnabled(false)
        mMap.uiSettings.isCompassEnabled = false
        mMap.uiSettings.setAllGesturesEnabled(true)
        mMap.uiSettings.setIndoorLevelPickerEnabled(true)
        mMap.uiSettings.setTiltGesturesEnabled(true)
        mMap.uiSettings.isScrollGesturesEnabled = true
        mMap.uiSettings.isMyLocationButtonEnabled = false
        val northeast = LatLng(
            cityConfig!!.mapConf.mapNortheastLat,
            cityConfig!!.mapConf.mapNortheastLng
        )
        val southwest = LatLng(
            cityConfig!!.mapConf.mapSouthwestLat,
            cityConfig!!.mapConf.mapSouthwestLng
        )
        // LatLngBounds requires the southwest latitude not to exceed the northeast one. When the
        // configured corners are reversed, the second try swaps them; if both fail, the default
        // bounds stay.
        try {
            serviceBounds = LatLngBounds(southwest, northeast)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                serviceBounds = LatLngBounds(northeast, southwest)
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
        // With both permissions granted, the last fix decides whether the my-location button is
        // shown.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            AppUtils2.getLastLocation(this)
                .addOnCompleteListener { task ->
                    onLocationFetched(
                        this,
                        task
                    )
                }
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            AnalyticsHelper.enableMyLocation(
                mMap,
                this
            )
        }
        // mapZoom is read after the style is applied and the camera has moved to the city zoom.
        MapsActivity.applyMapStyle(mMap, this)
        mapZoom = mMap.cameraPosition.zoom
        // Markers are created with labels from the addresses known now; positionA and positionB
        // were set in setupScreen.
        markerA = mMap.addMarker(
            MarkerOptions()
                .draggable(true)
                .position(positionA!!)
                .zIndex(7f)
                .icon(createMarkerIcon(startAddress, true))
        )
        markerB = mMap.addMarker(
            MarkerOptions()
                .draggable(true)
                .position(positionB!!)
                .zIndex(7f)
                .icon(createMarkerIcon(endAddress, false))
        )
        // Custom icons are fetched only when both URIs are present, since the sizes and anchors
        // are already non-null after onCreate. Each request gets its own subscriber, which
        // replaces that marker's base bitmap and relabels it.
        if (iconAUri != null && iconBUri != null && iconAHeight != null && iconAWidth != null && iconBHeight != null && iconBWidth != null && iconAAnchorX != null && iconAAnchorY != null && iconBAnchorX != null && iconBAnchorY != null) {
            var request = ImageRequestBuilder
                .newBuilderWithSource(
                    (Uri.parse(iconAUri))
                )
                .build()
            var source: DataSource<CloseableReference<CloseableImage>> = Fresco.getImagePipeline()
                .fetchDecodedImage(request, baseContext)
            source.subscribe(
                MarkerIconSubscriber(source, this, true),
                CallerThreadExecutor.getInstance()
            )
            request = ImageRequestBuilder
                .newBuilderWithSource(
                    (Uri.parse(iconBUri))
                )
                .build()
            source = Fresco.getImagePipeline().fetchDecodedImage(request, baseContext)
            source.subscribe(
                MarkerIconSubscriber(source, this, false),
                CallerThreadExecutor.getInstance()
            )
        }
        // Once the map has loaded, the camera is fitted to both markers.
        mMap
            .setOnMapLoadedCallback { onMapLoaded(this@SearchPreviewActivity) }
    }

    /**
     * Location updates are paused while the screen is in the background and resumed in onResume.
     */
    override fun onPause() {
        super.onPause()
        AnalyticsHelper.pauseLocationUpdates(this)
    }

    /**
     * openFrom returns to ACTIVITY_BUTTON on every resume, before the intent is handled. mMap may
     * not be ready on the first resume, in which case null is passed.
     */
    override fun onResume() {
        openFrom =
            OpenFromType.ACTIVITY_BUTTON
        super.onResume()
        AppUtils2.handleIntent(this, intent)
        AnalyticsHelper.resumeLocationUpdates(this, if (::mMap.isInitialized) mMap else null, null)
    }
}
