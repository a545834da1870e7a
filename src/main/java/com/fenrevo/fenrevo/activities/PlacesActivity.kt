/*
 * Lets the user pick a trip origin or destination from typed search, recent history, favourites,
 * the current GPS fix or a map picker. Every route ends in handlePlaceChosen, which rejects points
 * outside the city's search bounds and stores the point as origin or destination according to
 * autocompleteType. It then either returns the result to the caller or opens
 * SearchPreviewActivity, whose result is copied back into the same fields. The city config is read
 * in onCreate, which finishes the activity without it, so all later code may dereference
 * cityConfig. Recent history is loaded off the main thread into placesList and pushed to the
 * adapter by refreshPlacesAdapter.
 */
package com.fenrevo.fenrevo.activities

import app.adapters.MapBottomBar as BottomSheetController
import app.adapters.PlaceAutocompleteAdapter2
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.PlaceAutocomplete
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.UalabeeUser
import app.databinding.ActivityPlacesBinding
import app.geo.PointOfInterestApi
import entities.SearchHistory
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import app.util.AddressResolver
import util.AppUtils
import app.util.AppUtils2
import app.util.AutocompleteUtils
import java.math.BigDecimal
import java.text.Normalizer
import java.util.Comparator
import java.util.HashMap
import java.util.Locale

/**
 * Receives taps on autocomplete rows through onItemSelected, which resolves full place details
 * before the place is chosen.
 */
class PlacesActivity : BaseActivity(), PlaceAutocompleteAdapter2.OnPlaceSelectedListener {

    /**
     * Registered in setupViews, which runs inside onCreate; registration has to happen before the
     * activity is started. The map picker's result is routed to onPickPlaceResult.
     */
    private lateinit var pickPlaceOnMapActivityResultLauncher: ActivityResultLauncher<Intent>

    /**
     * Defaults to an empty list in onCreate. When it is empty, setupViews fetches stops from the
     * server. populateFavorites casts it to a list of Stop.
     */
    private var favoriteStops: ArrayList<Parcelable>? = null

    /**
     * Stays null when the preview screen sent back the sentinel -1, or sent nothing. It is
     * forwarded to the next preview launch.
     */
    private var fromToTransfer: Int? = null

    /**
     * Transport type selection handed back by the preview screen and passed into the next preview
     * launch unchanged.
     */
    private var transportTypes: java.util.ArrayList<Parcelable>? = null

    /**
     * Holds null when the preview screen returned -1 or left the extra out.
     */
    private var radius: Float? = null

    /**
     * Text to restore into the search box. setupViews sets it after the text watcher is attached,
     * so restoring it also starts a search.
     */
    private var userEnteredText: String? = null

    /**
     * Created in setupViews with the history-first comparator. Both query filtering and "super
     * mode" refreshes go through it.
     */
    private lateinit var placesAdapter: PlaceAutocompleteAdapter2
    /**
     * Origin coordinates. handlePlaceChosen writes this only when autocompleteType is FROM. The
     * paired address is startAddress.
     */
    private var positionA: LatLng? = null

    private var startAddress: String? = null
    /**
     * Destination coordinates, written when autocompleteType is anything other than FROM. The
     * paired address is endAddress.
     */
    private var positionB: LatLng? = null
    private var endAddress: String? = null

    /**
     * Registered in onCreate. When it is null, openSearchPreview does nothing.
     */
    private var searchPreviewLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Decides which of the two address/position pairs a chosen place fills, and which hint the
     * search box shows. It falls back to TO when the intent does not carry it.
     */
    private var autocompleteType: Autocomplete? = Autocomplete.TO
    /**
     * Built in onCreate from the city's corner coordinates. handlePlaceChosen passes it with the
     * config to AppUtils.getSearchBounds to reject far-away places.
     */
    private lateinit var bounds: LatLngBounds
    private var cityConfig: ConfigCiudad? = null
    private lateinit var binding: ActivityPlacesBinding
    /**
     * Favourites passed in by the caller, or an empty list. When it is empty the favourites list
     * is hidden. It is sent back in both returnResult and openSearchPreview.
     */
    private lateinit var favPlaces: ArrayList<FavPlace>

    /**
     * Recent searches for the current city. It is replaced as a whole by loadPlacesAsync on a
     * background dispatcher and emptied by the clear-history menu item. Null entries are removed
     * only when it is pushed to the adapter.
     */
    private var placesList: java.util.ArrayList<PlaceAutocomplete?> = java.util.ArrayList()

    /**
     * The label depends on the favourite's type. "saved_place" keeps its own name, "home" uses the
     * home string, and every other type gets the work string.
     */
    private fun onFavPlaceClicked(place: FavPlace, result: CommonResult?) {
        val position = LatLng(place.location.latitude, place.location.longitude)
        if (place.type == "saved_place") {
            handlePlaceChosen(place.name, position)
        } else if (place.type == "home") {
            handlePlaceChosen(this.getString(R.string.txt_home), position)
        } else {
            handlePlaceChosen(this.getString(R.string.txt_work), position)
        }
    }

    /**
     * Always returns true, which marks the click as handled. The visible list and the views are
     * reset right away. The database clear runs on Dispatchers.Default and is not awaited.
     */
    private fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_recientes_clear_history) {
            GlobalScope.launch(Dispatchers.Default) {
                val db = AppUtils2.getDatabase(this@PlacesActivity)
                db.getSearchHistoryDao().clear()
            }

            placesList = java.util.ArrayList()

            binding.recentPlacesHeader.visibility = View.GONE
            binding.recentPlacesRv.visibility = View.GONE
            binding.emptyHistoryView.visibility = View.VISIBLE
            binding.emptyHistoryText.visibility = View.VISIBLE
        }
        return true
    }

    /**
     * The anchor view is not used; the menu is already anchored to menuButton when it is built in
     * setupViews.
     */
    private fun showPopupMenu(popupMenu: PopupMenu, v: View) {
        popupMenu.show()
    }

    private fun compareAutocomplete(
        first: PlaceAutocomplete,
        second: PlaceAutocomplete
    ): Int {
        // A history entry weighs Integer.MAX_VALUE and any other entry weighs 0. When only the
        // first argument comes from history its weight is larger, so it sorts ahead. When
        // both or neither come from history the two weights are equal and compareTo decides alone.
        val firstPriority = if (first.fromHistory) Integer.MAX_VALUE else 0
        val secondPriority = if (second.fromHistory) Integer.MAX_VALUE else 0
        // The weights are compared in reverse order so that the larger, history-backed weight
        // gives a negative result and sorts first. For example, history vs non-history gives
        // 0.compareTo(MAX_VALUE) = -1.
        return if (firstPriority != secondPriority) secondPriority.compareTo(firstPriority)
        else first.compareTo(second)
    }

    /**
     * Must run after onCreate has read cityConfig, favPlaces, favoriteStops and autocompleteType,
     * because all of them are read here and cityConfig is dereferenced with !!. The order matters
     * further down: the text watcher is attached before the saved text is restored, and history
     * loading is started last.
     */
    private fun setupViews() {
        pickPlaceOnMapActivityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onPickPlaceResult(result) }

        // A single location client is created here and captured by the button listener, so every
        // click reuses it.
        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        binding.currentLocationButton.setOnClickListener(View.OnClickListener { v ->
            onCurrentLocationClick(
                fusedLocationProviderClient, v
            )
        })

        binding.pickOnMapButton.setOnClickListener(View.OnClickListener { v -> openPlacePicker(v) })

        binding.moreResults.moreResultsButton.setOnClickListener(View.OnClickListener { v ->
            this.onSuperModeClick(v)
        })

        // The hint follows the direction being edited: origin for FROM, destination otherwise.
        binding.searchBar.searchInput.hint = if (autocompleteType == Autocomplete.FROM) this.getString(
            R.string.txt_origin
        ) else this.getString(R.string.txt_destination)

        binding.searchBar.searchInput.requestFocus()
        // Screen readers announce this string as the node's text in place of the field's real
        // content.
        binding.searchBar.searchInput.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(v: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(v, info)
                info.text = this@PlacesActivity.getString(R.string.speak_from_center_map)
            }
        }

        binding.searchBar.searchInput.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                return this@PlacesActivity.onEditorAction(v, actionId, event)
            }
        })
        binding.searchBar.backButton.setOnClickListener(View.OnClickListener { v -> onBackClick(v) })

        // Three cases. With no favourite places, the list is hidden. With an empty favourite-stop
        // list, the stops are fetched and populated when the task completes; if cityConfig were
        // null, nothing is populated. Otherwise the stops from the intent are used directly.
        if (favPlaces.size == 0) {
            binding.favPlacesRv.visibility = View.GONE
        } else if (favoriteStops != null && favoriteStops!!.isEmpty()) {
            if (cityConfig != null) {
                AppUtils.fetchFavoriteStops(cityConfig!!)
                    .addOnCompleteListener { res -> onFavoritesLoaded(res) }
            }
        } else {
            populateFavorites()
        }

        // The menu is built once and reused on every click of menuButton.
        val popupMenu = PopupMenu(this, binding.menuButton)
        popupMenu.menuInflater.inflate(R.menu.search_location, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener { item -> onMenuItemClick(item) }

        binding.menuButton.setOnClickListener(View.OnClickListener { v -> this.showPopupMenu(popupMenu, v) })

        // The comparator passes both elements to compareAutocomplete with !!, so the adapter must
        // never compare null entries.
        val comparator: Comparator<PlaceAutocomplete> =
            Comparator { first, second ->
                compareAutocomplete(
                    first!!,
                    second!!
                )
            }

        placesAdapter = PlaceAutocompleteAdapter2(comparator, cityConfig!!, this, this)
        binding.recentPlacesRv.setAdapter(placesAdapter)

        binding.searchBar.clearButton.setOnClickListener(View.OnClickListener { v -> clearSearchText(v) })

        binding.searchBar.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // 1. Verificar si el texto del EditText tiene contenido.
                // Aplicar trim para considerar espacios en blanco como vacío.
                var shouldShowTrailingIcon: Boolean = s.toString().trim { it <= ' ' }.length > 0

                // 2. Mostrar u ocultar el botón de borrar según corresponda.
                if (shouldShowTrailingIcon) {
                    // Texto contiene algo más que espacios: Mostrar botón de borrar.
                    binding.searchBar.clearButton.visibility = View.VISIBLE
                } else {
                    // Texto está vacío o solo espacios: Ocultar botón de borrar.
                    binding.searchBar.clearButton.visibility = View.GONE
                }

                // Se considera vacío si no tiene caracteres (sin aplicar trim).
                val isTextEmpty = s.toString().isEmpty()

                // Los favoritos se muestran sólo si el texto está vacío.
                val shouldShowFavorites = isTextEmpty

                // Favourites appear only for a truly empty box. A box holding only spaces counts
                // as non-empty here, even though it hides the clear button.
                if (shouldShowFavorites) {
                    binding.favPlacesRv.visibility =
                        if (favPlaces.size == 0) View.GONE else View.VISIBLE
                } else {
                    binding.favPlacesRv.visibility = View.GONE
                }

                // Empty text with history restores the recent list and stops here, so the query is
                // not updated. Empty text with no history falls to the other branch, which shows
                // the empty-history view and still refreshes with an empty query.
                if (s.toString().isEmpty() && placesList.size != 0) {
                    // Lógica para texto vacío, usando la lista de lugares recientes/existentes
                    binding.moreResults.moreResultsContainer.visibility = View.GONE
                    binding.emptyHistoryText.visibility = View.GONE
                    binding.emptyHistoryView.visibility = View.GONE
                    binding.recentPlacesRv.visibility = View.VISIBLE
                    binding.recentPlacesHeader.visibility = View.VISIBLE

                    refreshPlacesAdapter()

                    return
                } else {
                    // Lógica para texto con contenido
                    binding.moreResults.moreResultsContainer.visibility = View.GONE
                    binding.emptyHistoryText.visibility = View.VISIBLE
                    binding.emptyHistoryView.visibility = View.VISIBLE
                    binding.recentPlacesRv.visibility = View.GONE
                    binding.recentPlacesHeader.visibility = View.GONE

                    // Any non-empty text reverses the empty-history state set just above, so
                    // results and the "more results" button are shown.
                    if (s.toString().isNotEmpty()) {
                        binding.moreResults.moreResultsContainer.visibility = View.VISIBLE
                        binding.recentPlacesRv.visibility = View.VISIBLE
                        binding.emptyHistoryText.visibility = View.GONE
                        binding.emptyHistoryView.visibility = View.GONE
                    }

                    // NFD decomposition splits an accented letter into a base letter plus a
                    // combining mark, and the regex then removes the mark. For example, "café"
                    // becomes "cafe", so searches ignore accents.
                    val normalized =
                        Normalizer.normalize(s.toString(), Normalizer.Form.NFD)
                    val diacriticMarks = "[\\p{InCombiningDiacriticalMarks}]".toRegex()
                    // Remove all diacritics (accents)
                    val query = normalized.replace(diacriticMarks, "")
                    placesAdapter.query = query

                    AutocompleteUtils.refreshPlaces(binding.recentPlacesRv, this@PlacesActivity)
                }
            }
        })

        // Setting the text fires the watcher attached above, so the restored query is searched at
        // once.
        if (userEnteredText != null && userEnteredText!!.isNotEmpty()) {
            binding.searchBar.searchInput.setText(userEnteredText)
        }

        // Runs on the main thread once the background history load completes. It shows either the
        // empty-history view or the loaded list, whatever the text state is at that moment.
        lifecycleScope.launch(Dispatchers.Main) {
            loadPlacesAsync().await()

            if (placesList.size == 0) {
                binding.moreResults.moreResultsContainer.visibility = View.GONE
                binding.recentPlacesRv.visibility = View.GONE
                binding.recentPlacesHeader.visibility = View.GONE
                binding.emptyHistoryText.visibility = View.VISIBLE
                binding.emptyHistoryView.visibility = View.VISIBLE
            } else {
                refreshPlacesAdapter()
            }
        }
    }

    /**
     * Clearing the text triggers the watcher's empty-text branch, which brings back favourites and
     * history.
     */
    private fun clearSearchText(v: View?) {
        binding.searchBar.searchInput.setText("")
    }

    private fun onPickPlaceResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val data = result.data

            // From API 33 the type-checked getParcelableExtra overload is used; older versions
            // need the deprecated untyped call. A cancelled pick or a missing extra selects
            // nothing.
            val picked = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                data?.getParcelableExtra<PlaceAutocomplete>(
                    "picked-place",
                    PlaceAutocomplete::class.java
                )
            else
                @Suppress("DEPRECATION") data?.getParcelableExtra<PlaceAutocomplete>("picked-place")

            if (picked != null) onItemSelected(picked)
        }
    }

    @SuppressLint("MissingPermission")
    private fun onCurrentLocationClick(fusedLocationProviderClient: FusedLocationProviderClient, v: View) {
        // A permission request is made only when neither fine nor coarse location is granted. The
        // request result is not handled here, so the user has to tap again after granting.
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ),
                0
            )
            return
        }

        fusedLocationProviderClient.getLastLocation().addOnCompleteListener(object : OnCompleteListener<Location?> {
            override fun onComplete(task: Task<Location?>) {
                if (task.isSuccessful) {
                    val lastLocation = task.getResult()
                    // A successful task can still give a null last location. Coordinates 0.0, 0.0
                    // are then used, and the bounds check in handlePlaceChosen rejects them unless
                    // the city's bounds contain that point.
                    val currentPosition = LatLng(
                        if (lastLocation != null) lastLocation.getLatitude() else 0.0,
                        if (lastLocation != null) lastLocation.getLongitude() else 0.0
                    )
                    val geocoder = Geocoder(
                        this@PlacesActivity,
                        Locale.getDefault()
                    )

                    try {
                        // Asks the geocoder for at most one address. A null or empty list, or a
                        // null first address line, throws; the catch block below turns that into
                        // the error toast.
                        val listAddresses =
                            geocoder.getFromLocation(currentPosition.latitude, currentPosition.longitude, 1)
                        var address: String? = listAddresses!![0].getAddressLine(0)

                        // Only the text before the first comma is kept. For example, "Main St 12,
                        // Springfield, State" becomes "Main St 12".
                        address = address!!.split(",")[0]

                        handlePlaceChosen(address, currentPosition)
                    } catch (e: Exception) {
                        Toast.makeText(
                            this@PlacesActivity,
                            R.string.last_location_error,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // A failed task is logged and reported with the session info. The user sees no
                    // message in this branch.
                    if (task.exception != null) {
                        Log.e(
                            "PlacesActivity",
                            task.exception.toString(),
                            task.exception
                        )
                        val session: String = AppUtils2.getSessionInfo()
                        FirebaseCrashlytics.getInstance().log("E/" + javaClass.getName() + "PlacesActivity.onComplete:Route: " + session)
                        FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                    }
                }
            }
        })
    }

    /**
     * The map picker's result comes back through pickPlaceOnMapActivityResultLauncher to
     * onPickPlaceResult, and from there the normal place-selection path.
     */
    private fun openPlacePicker(view: View) {
        val intent: Intent = Intent(
            this@PlacesActivity,
            PlacePickerActivity::class.java
        )
        intent.putExtra("extra-config-ciudad", cityConfig)
        intent.putExtra("extra-place-type", "add_place_placeholder")
        intent.putExtra("extra-from-places", true)
        // This put replaces the value set on the line above under the same key. The picker
        // therefore receives true only when the origin is being edited.
        intent.putExtra("extra-from-places", autocompleteType == Autocomplete.FROM)
        pickPlaceOnMapActivityResultLauncher.launch(intent)
    }

    /**
     * Turns on a flag on the adapter class and re-runs the autocomplete. The flag is turned off,
     * and a request event logged, when the job stored in sharedService completes. If no job is
     * stored, no completion handler is attached.
     */
    private fun onSuperModeClick(v: View) {
        binding.moreResults.moreResultsContainer.visibility = View.GONE
        println("SWITCH TO SUPER MODE!")
        PlaceAutocompleteAdapter2.setEnabled(true)
        AutocompleteUtils.refreshPlaces(binding.recentPlacesRv, this@PlacesActivity)
        sharedService?.invokeOnCompletion {
            PlaceAutocompleteAdapter2.setEnabled(false)

            val params = Bundle()
            AppUtils2.logEvent(this@PlacesActivity, "here_maps_request", params)
        }
    }

    /**
     * Acts only on the keyboard's search action. The choice of geocoder depends on whether quota
     * is available for the autosuggest service. Returning false lets the editor carry out its
     * default action as well.
     */
    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            val isHereMaps = AutocompleteUtils.isHereMapsQuotaAvailable(this)
            lifecycleScope.launch(Dispatchers.Main) {
                var result: HashMap<String?, Any?>
                if (!isHereMaps) {
                    val street = v.text.toString()
                    // With the fallback geocoder, the box shows a progress string during the
                    // request and the typed text is put back afterwards. Each setText also fires
                    // the text watcher.
                    binding.searchBar.searchInput.setText(R.string.activity_geocode_geocoding)
                    result = searchPhoton(street)
                    binding.searchBar.searchInput.setText(street)
                } else {
                    result = searchHere(v.text.toString())
                }

                // A place is chosen only when both a location and an address came back. A location
                // without an address does nothing, and only a missing location shows the failure
                // snackbar.
                if (result.containsKey("location")) {
                    if (result.containsKey("address")) {
                        val position = result["location"] as LatLng
                        val address = result["address"].toString()
                        handlePlaceChosen(address, position)
                    }
                } else {
                    AppUtils2.makeSnackbar(binding.rootLayout, R.string.geocode_fail, Snackbar.LENGTH_SHORT)
                        .show()
                }
            }

            // Runs straight away, before the launched search has finished, because launch does not
            // suspend this method.
            refreshPlacesAdapter()
        }
        return false
    }

    private fun onBackClick(v: View?) {
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * On failure favoriteStops keeps its previous value, the empty list from onCreate, and the
     * list is still populated.
     */
    private fun onFavoritesLoaded(res: Task<*>) {
        if (res.isSuccessful) {
            favoriteStops = res.result as ArrayList<Parcelable>?
        }

        populateFavorites()
    }

    /**
     * Copies the preview screen's current state back into the fields, so the next search reopens
     * the preview with it. Missing positions fall back to the city's origin marker, and missing
     * addresses and text become empty strings.
     */
    private fun onSearchPreviewResult(result: ActivityResult?) {
        if (result!!.resultCode == RESULT_OK) {
            val data = result.data

            startAddress = data?.getStringExtra("extra-start-location-address") ?: ""
            positionA = data?.getParcelableExtra<LatLng>("position-a") ?: LatLng(
                cityConfig!!.mapConf.originMarkerLat,
                cityConfig!!.mapConf.originMarkerLng
            )
            endAddress = data?.getStringExtra("extra-end-location-address") ?: ""
            positionB = data?.getParcelableExtra<LatLng>("position-b") ?: LatLng(
                cityConfig!!.mapConf.originMarkerLat,
                cityConfig!!.mapConf.originMarkerLng
            )
            userEnteredText = data?.getStringExtra("extra-user-entered-text") ?: ""
            transportTypes = data?.getParcelableArrayListExtra<Parcelable>("search-transport-type-select")
            // getFloatExtra returns the -1f default when the extra is absent, and that sentinel is
            // turned into null. For example, a missing "radius" leaves radius null, while 500f is
            // kept.
            radius = data?.getFloatExtra("radius", -1f)
            if (radius == -1f) {
                radius = null
            }

            fromToTransfer = data?.getIntExtra("from-to-transfer", -1)
            if (fromToTransfer == -1) {
                fromToTransfer = null
            }
        }
    }

    /**
     * Shows an error toast when the lookup task fails or when the resolved place has no location.
     * Otherwise it saves the place to history, records it as a point of interest when it has a
     * provider, logs it and chooses it.
     */
    private fun onPlaceDetailsLoaded(task: Task<PlaceAutocomplete>) {
        if (!task.isSuccessful) {
            Toast.makeText(
                this@PlacesActivity,
                "Error al buscar direccion. Por favor, reintente nuevamente",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val lugar = task.result as PlaceAutocomplete

        print("PLACE CLICKED!")

        if (lugar.location != null) {
            // Places without a name are labelled from street and house number. For example, street
            // "Main" with number "12" becomes "Main 12".
            if (lugar.name.isNullOrEmpty()) {
                lugar.setName(lugar.street + " " + lugar.housenumber)
            }

            // The current search text is stored as the query that led to this place.
            saveRecentPlace(lugar, binding.searchBar.searchInput.text.toString())

            if ((lugar.provider != null && lugar.provider!!.length > 0)) {
                PointOfInterestApi.addPointOfInterest(lugar, cityConfig?.cityId)
            }

            AppUtils2.logPlaceSelected(this, lugar, "destination", cityConfig!!.cityId)

            handlePlaceChosen(lugar.toString(), lugar.location!!)
        } else {
            Toast.makeText(
                this@PlacesActivity,
                "Error al buscar direccion. Por favor, reintente nuevamente",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Used when this screen was opened from the search preview. Both address/position pairs and
     * the current text are handed back to it, and the activity closes.
     */
    fun returnResult() {
        val newIntent: Intent = Intent()
        newIntent.putExtra("extra-start-location-address", startAddress)
        newIntent.putExtra("extra-end-location-address", endAddress)
        newIntent.putExtra("extra-user-entered-text", binding.searchBar.searchInput.getText().toString())
        newIntent.putExtra("position-a", positionA)
        newIntent.putExtra("position-b", positionB)
        newIntent.putExtra("extra-config-ciudad", cityConfig)
        newIntent.putExtra("extra-fav-places", favPlaces)
        setResult(RESULT_OK, newIntent)

        finish()
    }

    /**
     * Passes a null adapter, which empties the list, when either the config or the stop list is
     * missing. The remote-config boolean is forwarded to the adapter unchanged.
     */
    fun populateFavorites() {
        // data to populate the RecyclerView with
        var adapter: BottomSheetController? = null
        if (cityConfig != null && favoriteStops != null) {
            adapter = BottomSheetController(
                favPlaces,
                AppUtils2.AddPlaceListener { place, result -> onFavPlaceClicked(place, result) },
                favoriteStops as ArrayList<Stop>?,
                false,
                cityConfig!!,
                this,
                FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign")
            )
        }
        binding.favPlacesRv.setAdapter(adapter)
    }

    /**
     * Copies placesList without its null entries into the adapter. The list is replaced only on
     * calls to this method, so changes to placesList do not show up by themselves.
     */
    fun refreshPlacesAdapter() {
        placesAdapter.updateModels(placesList.filterNotNull())
    }

    /**
     * The extras this activity was started with are copied first, and the current state then
     * overwrites any key they share. The preview therefore sees this screen's latest choices.
     */
    fun openSearchPreview(address: String?, coordinates: LatLng?) {
        val intent = Intent(this, SearchPreviewActivity::class.java)

        val bundle = getIntent().extras
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        intent.putExtra("extra-config-ciudad", cityConfig)
        intent.putExtra("extra-fav-places", favPlaces)
        intent.putExtra("extra-autocomplete", autocompleteType as Parcelable)
        intent.putExtra("extra-user-entered-text", userEnteredText)
        intent.putExtra("extra-start-location-address", startAddress)
        intent.putExtra("position-a", positionA)
        intent.putExtra("extra-end-location-address", endAddress)
        intent.putExtra("position-b", positionB)
        intent.putExtra("search-transport-type-select", transportTypes)
        intent.putExtra("radius", radius)
        intent.putExtra("from-to-transfer", fromToTransfer)

        if (searchPreviewLauncher != null) {
            searchPreviewLauncher!!.launch(intent)
        }
    }

    /**
     * Runs on a background dispatcher without waiting. A place whose category contains
     * "saved_place" is deleted from the saved-places table by name and gets no history entry. Any
     * other place is stored as a one-use history record for the current city.
     */
    private fun saveRecentPlace(lugar: PlaceAutocomplete, query: String?) {
        GlobalScope.launch(Dispatchers.Default) {
            if (lugar.category != null && lugar.category!!.contains("saved_place")) {
                val dao = AppUtils2.getDatabase(this@PlacesActivity).getSavedPlacesDao()
                dao.deleteByName(lugar.name)
            } else {
                val history = SearchHistory()
                history.name = lugar.toString()
                history.frequency = 1
                history.timestamp = System.currentTimeMillis()
                history.latitude = lugar.location!!.latitude
                history.longitude = lugar.location!!.longitude
                history.category = lugar.category
                history.city = lugar.city
                history.cityId = cityConfig!!.cityId
                history.state = lugar.state
                history.street = lugar.street
                history.housenumber = lugar.housenumber
                history.placeId = lugar.placeId.toString()
                history.provider = lugar.provider.toString()
                history.query = query

                AutocompleteUtils.saveSearchHistoryAsync(
                    history,
                    cityConfig!!,
                    this@PlacesActivity
                )
            }
        }
    }

    /**
     * Runs the request on the IO dispatcher and returns a map with "location" and, when a
     * non-empty title came back, "address". Any network or JSON error is swallowed and gives an
     * empty map.
     */
    private suspend fun searchHere(street: String?): HashMap<String?, Any?> {
        return withContext(Dispatchers.IO) {
            var position: LatLng? = null
            var address: String? = null
            var category: String? = null

            val result: HashMap<String?, Any?> = HashMap()

            try {
                val client = OkHttpClient()

                var httpBuilder = "https://places.api.here.com/places/v1/autosuggest".toHttpUrlOrNull()
                    ?.newBuilder()
                httpBuilder?.addQueryParameter("q", street)
                // "at" biases results toward the city's map centre.
                httpBuilder?.addQueryParameter(
                    "at",
                    cityConfig!!.mapConf.mapCenterLat.toString() + "," + cityConfig!!.mapConf.mapCenterLng
                )

                val center =
                    cityConfig?.mapConf?.let { LatLng(it.mapCenterLat, it.mapCenterLng) }
                val bound =
                    cityConfig?.mapConf?.let { LatLng(it.mapNortheastLat, it.mapNortheastLng) }
                // The search circle is centred on the city's map centre with a radius worked out
                // from the centre to the northeast corner. The "in" value is "lat,lng;r=radius".
                val radius = AppUtils2.calculateRadius(center!!, bound!!)
                val geofence = cityConfig?.mapConf?.let {
                    it.mapCenterLat.toString() + "," + it.mapCenterLng + ";r=" + radius
                }
                httpBuilder?.addQueryParameter("in", geofence)
                httpBuilder?.addQueryParameter("app_id", getString(R.string.here_app_id))
                httpBuilder?.addQueryParameter("app_code", getString(R.string.here_app_code))
                httpBuilder?.addQueryParameter("size", "1")

                val requestUrl = httpBuilder?.build().toString()

                val request = Request.Builder()
                    .url(requestUrl)
                    .build()

                val response = FirebasePerfOkHttpClient.execute(
                    client.newCall(request)
                )
                val responseObj = response.body

                // A null body becomes "{}". Reading "results" from it then throws, and the catch
                // turns that into an empty result.
                val responseStr = if (responseObj == null) "{}" else responseObj.string()

                val singleObj = JSONObject(responseStr)
                val resultsArray = singleObj.getJSONArray("results")

                if (resultsArray.length() > 0) {
                    val firstResultObj = resultsArray.getJSONObject(0)
                    address = firstResultObj.getString("title")
                    category = firstResultObj.getString("category")
                    val positionArray = firstResultObj.getJSONArray("position")
                    position = LatLng(positionArray.getDouble(0), positionArray.getDouble(1))
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            // An empty result means that no position was found. The caller then shows the
            // geocode-failure snackbar.
            if (position == null) {
                return@withContext result
            }

            result.put("location", position)
            // Only a titled result is stored in search history, under the typed text as its query.
            if (address != null && address.length > 0) {
                result.put("address", address)

                val history = SearchHistory()
                history.name = address
                history.frequency = 1
                history.timestamp = System.currentTimeMillis()
                history.latitude = position.latitude
                history.longitude = position.longitude
                history.category = category
                history.city = cityConfig!!.cityName
                history.cityId = cityConfig!!.cityId
                history.query = street

                AutocompleteUtils.saveSearchHistoryAsync(
                    history,
                    cityConfig!!,
                    this@PlacesActivity
                )
            }

            // The usage event is logged only for requests that produced a position.
            val params = Bundle()
            AppUtils2.logEvent(this@PlacesActivity, "here_maps_request_single", params)

            try {
                val view = this@PlacesActivity.currentFocus

                if (view != null) {
                    val imm =
                        this@PlacesActivity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            return@withContext result
        }
    }

    /**
     * Forward-geocodes through a GeoJSON endpoint on the IO dispatcher. Position errors give an
     * empty map. When a position is found, the address is resolved separately from its
     * coordinates, so the returned text does not come from the search hit.
     */
    private suspend fun searchPhoton(street: String?): HashMap<String?, Any?> {
        return withContext(Dispatchers.IO) {
            var position: LatLng? = null
            var address: String?

            val result: HashMap<String?, Any?> = HashMap()

            try {
                val client = OkHttpClient()

                // 1. Configurar la URL base y el constructor
                var httpBuilder =
                    "https://places.${getString(R.string.url_base)}/api".toHttpUrlOrNull()?.newBuilder()

                // A country id of 4 switches to the public Photon server and drops the language
                // parameter. Every other country uses the app's own host with language "es".
                if (cityConfig!!.country != null && cityConfig!!.country!!.id == 4) {
                    httpBuilder = "https://photon.komoot.io/api".toHttpUrlOrNull()?.newBuilder()
                } else {
                    httpBuilder?.addQueryParameter("lang", "es")
                }

                // 2. Añadir todos los parámetros de consulta
                httpBuilder?.addQueryParameter("q", "${street}, ${cityConfig!!.cityName}")
                httpBuilder?.addQueryParameter("lat", cityConfig!!.mapConf.mapCenterLat.toString())
                httpBuilder?.addQueryParameter("lon", cityConfig!!.mapConf.mapCenterLng.toString())
                httpBuilder?.addQueryParameter("location_bias_scale", "2")
                httpBuilder?.addQueryParameter("limit", "1")

                val requestUrl = httpBuilder?.build().toString()

                // 3. Construir la solicitud (Request)
                val request = Request.Builder()
                    .url(requestUrl)
                    .addHeader("Authorization", "Bearer ${UalabeeUser.getInstance().firebaseIdToken}")
                    .build()

                // 4. Ejecutar la solicitud
                val response = FirebasePerfOkHttpClient.execute(
                    client.newCall(request)
                )
                val responseObj = response.body

                val responseStr = responseObj?.string() ?: "{}"

                // 5. Procesar la respuesta
                val singleObj = JSONObject(responseStr)
                val resultsArray = singleObj.getJSONArray("features")

                if (resultsArray.length() > 0) {
                    val coordinates = resultsArray.getJSONObject(0)
                        .getJSONObject("geometry")
                        .getJSONArray("coordinates")
                    // GeoJSON stores coordinates as [longitude, latitude], so index 1 is read as
                    // latitude and index 0 as longitude.
                    position = LatLng(coordinates.getDouble(1), coordinates.getDouble(0))
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // 'position' se mantiene nula, lo que resultará en una
                // devolución de HashMap vacío.
            }

            // 6. Comprobar si se obtuvo la posición
            if (position == null) {
                return@withContext result
            }

            result.put("location", position)

            // 7. Obtener la dirección
            address = AddressResolver.resolveAddress(
                position,
                cityConfig!!,
                this@PlacesActivity
            )

            result.put("address", address)

            return@withContext result
        }
    }

    /**
     * Blocking database read, called from loadPlacesAsync on a background dispatcher. Returns at
     * most ten recent searches for the current city id, each marked as coming from history so that
     * the comparator sorts it first.
     */
    fun loadRecentPlaces(): ArrayList<PlaceAutocomplete?> {
        val lugares = ArrayList<PlaceAutocomplete?>()

        val db = AppUtils2.getDatabase(this)
        val dao = db.getSearchHistoryDao()

        val coreSearches: List<SearchHistory?>? = dao.queryRecent(cityConfig!!.cityId.toString(), 10)


        coreSearches?.forEach { history: SearchHistory? ->
            val lugar = PlaceAutocomplete()
            lugar.setMoreButton(false)
            lugar.setName(history!!.name)
            lugar.setLocation(LatLng(history.latitude, history.longitude))
            lugar.setCategory(history.category)
            lugar.setStreet(history.street)
            lugar.setState(history.state)
            lugar.setHousenumber(history.housenumber)
            lugar.setCity(history.city)
            lugar.setPlaceId(history.placeId)
            lugar.setFromHistory(true)
            lugar.setProvider(history.provider)

            // The distance is in kilometres rounded half-up to two decimals. For example, 1234.5 m
            // becomes 1.2345 km and then 1.23. When the user location is unknown, -1 is stored.
            if (UalabeeUser.getInstance().location != null) {
                val placeLocation = Location("")
                placeLocation.setLatitude(history.latitude)
                placeLocation.setLongitude(history.longitude)
                placeLocation.setAltitude(0.0)
                val distance = (placeLocation.distanceTo(UalabeeUser.getInstance().location) / 1000).toString()
                        .toBigDecimal().setScale(2, BigDecimal.ROUND_HALF_UP).toFloat()
                lugar.setDistance(distance)
            } else {
                lugar.setDistance(-1f)
            }

            lugares.add(lugar)
        }

        return lugares
    }

    /**
     * The place is fetched in full before anything else happens, and the rest continues in
     * onPlaceDetailsLoaded. A null argument throws.
     */
    override fun onItemSelected(tempPlaceAutocomplete: PlaceAutocomplete?) {
        tempPlaceAutocomplete!!.completePlaceDetails(this@PlacesActivity)
            .addOnCompleteListener { it -> onPlaceDetailsLoaded(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPlacesBinding.inflate(
            getLayoutInflater()
        )
        val view = binding.getRoot()
        setContentView(view)
        // The theme is applied after the content view has already been inflated and set.
        setTheme(R.style.AppThemeNew)

        favPlaces =
            getIntent().getParcelableArrayListExtra("extra-fav-places") ?: java.util.ArrayList()
        cityConfig = getIntent().getParcelableExtra<ConfigCiudad>("extra-config-ciudad")
        startAddress = getIntent().getStringExtra("extra-start-location-address")
        positionA = getIntent().getParcelableExtra<LatLng>("position-a")
        endAddress = getIntent().getStringExtra("extra-end-location-address")
        positionB = getIntent().getParcelableExtra<LatLng>("position-b")
        userEnteredText = getIntent().getStringExtra("extra-user-entered-text")
        favoriteStops =
            getIntent().getParcelableArrayListExtra<Parcelable>("extra-favorite_stops")
                ?: java.util.ArrayList()

        // Without a city config the activity closes before any launcher or view is set up, and
        // everything later may use cityConfig!! safely.
        if (cityConfig == null) {
            finish()
            return
        }

        autocompleteType = getIntent().getParcelableExtra<Autocomplete>("extra-autocomplete") ?: Autocomplete.TO

        // Registered in onCreate, because result launchers must be registered before the activity
        // reaches the started state.
        searchPreviewLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onSearchPreviewResult(result) }

        val northeast = LatLng(
            cityConfig!!.mapConf.mapNortheastLat,
            cityConfig!!.mapConf.mapNortheastLng
        )
        val southwest = LatLng(
            cityConfig!!.mapConf.mapSouthwestLat,
            cityConfig!!.mapConf.mapSouthwestLng
        )
        // The LatLngBounds constructor throws when the southwest latitude is north of the
        // northeast latitude. In that case the corners are tried in swapped order.
        try {
            bounds = LatLngBounds(southwest, northeast)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                bounds = LatLngBounds(northeast, southwest)
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }

        // setupViews depends on every field read above, so it has to come last.
        setupViews()
    }

    /**
     * Reloads history into placesList on each resume without refreshing the adapter. The new list
     * appears at the next refreshPlacesAdapter call.
     */
    override fun onResume() {
        super.onResume()
        GlobalScope.launch {
            loadPlacesAsync().await()
        }
    }

    /**
     * Replaces placesList from a background thread and also returns it. Callers that await it and
     * then refresh the adapter see the new list.
     */
    fun loadPlacesAsync(): Deferred<java.util.ArrayList<PlaceAutocomplete?>> {
        return GlobalScope.async(Dispatchers.Default) {
            placesList = loadRecentPlaces()
            return@async placesList
        }
    }

    /**
     * Handles the selection of a place, whether from the map or autocomplete service.
     *
     * @param address  The address of the place.
     * @param position The geographical coordinates of the place.
     */
    fun handlePlaceChosen(address: String?, position: LatLng) {
        // The city bounds gate every choice. A place outside them clears the search box and is
        // dropped. Any pending "super mode" search job is cancelled before the point is stored.
        if (cityConfig == null) return

        if (!AppUtils.getSearchBounds(cityConfig!!, bounds).contains(position)) {
            AppUtils2.makeSnackbar(
                binding.rootLayout,
                "El destino debe estar dentro de " + cityConfig!!.cityName + "!",
                Snackbar.LENGTH_LONG
            ).show()
            binding.searchBar.searchInput.setText("")
            return
        }

        if (sharedService != null && sharedService!!.isActive) {
            sharedService!!.cancel()
        }

        if (autocompleteType == Autocomplete.FROM) {
            startAddress = address
            positionA = position
        } else {
            endAddress = address
            positionB = position
        }

        // The caller's extra picks the exit. A screen opened from the search preview returns to
        // it; otherwise a new preview is opened.
        val fromSearchPreview =
            getIntent().getBooleanExtra("extra-from-search-preview", false)
        if (fromSearchPreview) {
            returnResult()
        } else {
            openSearchPreview(address, position)
        }
    }

    companion object {
        /**
         * Shared by every instance because it lives in the companion object. onSuperModeClick
         * waits for it and handlePlaceChosen cancels it. Other code reaches it through getService
         * and setService.
         */
        private var sharedService: Job? = null

        fun getService(): Job? {
            return sharedService
        }

        fun setService(service: Job?) {
            sharedService = service
        }

        /**
         * Written to a Parcel as its constant name and read back with valueOf. An unknown name
         * would throw when it is read.
         */
        enum class Autocomplete : Parcelable {
            FROM,
            TO;

            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(out: Parcel, flags: Int) {
                out.writeString(this.name)
            }

            class AutocompleteCreator : Parcelable.Creator<Autocomplete> {
                override fun createFromParcel(parcel: Parcel): Autocomplete {
                    return valueOf(parcel.readString()!!)
                }

                override fun newArray(size: Int): Array<Autocomplete?> {
                    return arrayOfNulls(size)
                }
            }

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Autocomplete> = AutocompleteCreator()
            }
        }
    }
}
