/*
 * Shows one transit route's details and status in two tabs, and lets the user favorite, share,
 * report or edit its path. A launch either carries a city config and route as extras, or is a deep
 * link that this screen parses into city, route and shape ids; in the deep-link case the city
 * config and the user's favorites are loaded through a chain of task callbacks before
 * initComponents runs. initComponents fetches the route JSON in a main-thread coroutine, rebuilds
 * the Route and chooses a Trip, then hands both to the two tab fragments. Static helpers in the
 * companion object handle the asynchronous Firestore, messaging and dialog callbacks. Those
 * helpers reach the screen's state through an explicit activity argument, so they share
 * cityConfig, route, trip and prefs with the instance methods.
 */
package com.fenrevo.fenrevo.activities

import base.BaseActivity
import app.ads.RouteStatusFragment
import app.databinding.RouteDetailsBinding
import app.dialog.RateAppSheet
import app.dialog.RouteDetailsDialog
import app.styles.BuildConfig
import utils.AppUtils
import app.util.AppUtils2
import app.util.AppUtils.EditPathClickListener
import app.util.AppUtils.ReportRouteClickListener
import app.util.AppUtils.ShareRouteClickListener
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.fragments.RouteDetailsFragment
import com.fenrevo.fenrevo.objects.ActionType
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.PuntoRecorrido
import com.fenrevo.fenrevo.objects.Recorrido
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.objects.Trip
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.cityConfigType
import com.fenrevo.fenrevo.tasks.fetchCityConfig
import com.fenrevo.fenrevo.tasks.fetchRoute
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Most work ends in callbacks on the companion object, which read and write this activity's
 * fields, so those fields act as the shared state of the whole screen.
 */
class RouteDetailsActivity : BaseActivity() {
    /**
     * Set to this in onCreate; the companion helpers pass self.self wherever they need a Context.
     */
    lateinit var self: RouteDetailsActivity
    lateinit var binding: RouteDetailsBinding
    /**
     * Comes from the "extra-config-ciudad" extra or, for deep links, from cached prefs or a fetch;
     * a null value in onCreate is what marks a launch as a deep link.
     */
    var cityConfig: ConfigCiudad? = null
    /**
     * Starts as the "extra-route" extra, which may be null, and is replaced by the Route that
     * initComponents builds from the fetched JSON.
     */
    var route: Route? = null
    var prefs: SharedPreferences? = null

    var connectivityReceiver: BroadcastReceiver? = null
    lateinit var editPathClickListener: EditPathClickListener
    lateinit var reportRouteClickListener: ReportRouteClickListener
    lateinit var shareRouteClickListener: ShareRouteClickListener

    lateinit var routeDetailsFragment: RouteDetailsFragment
    lateinit var routeStatusFragment: RouteStatusFragment

    /**
     * Assigned only inside the initComponents coroutine; reading it before the fetch succeeds
     * throws UninitializedPropertyAccessException.
     */
    lateinit var routeTripsObj: JSONObject
    var trips: ArrayList<Trip>? = null
    /**
     * True only for deep-link launches; it makes initComponents call onDeepLinkRouteLoaded and is
     * passed to RouteDetailsFragment.
     */
    var fromLink = false
    var trip: Trip? = null
    var tripsArray: JSONArray? = null
    /**
     * Raw route JSON text, kept so that RouteDetailsFragment can parse trips from the same
     * payload.
     */
    var routeJson = ""
    /**
     * "-1" (and -1 for cityId) marks a value that was not given; the deep-link checks and the
     * shapeId filter compare against these sentinels.
     */
    var routeId = "-1"
    var shapeId = "-1"
    var openStatus = false
    var cityId: Int = -1

    /**
     * Parses intent data into cityId, routeId, shapeId and openStatus, then starts the loading
     * chain that ends in initComponents. It finishes the screen when the link is unusable or no
     * cached config exists.
     */
    private fun handleDeepLink() {
        if (intent.data != null && intent.scheme != null) {
            System.out.println("getIntent().getData() = " + intent.data)
            System.out.println("getIntent().getScheme() = " + intent.scheme)
            // Referral handling runs before parsing, so every deep link, valid or not, gets a
            // chance to record a referrer.
            handleReferral()
            when (intent.scheme) {
                "ualabee", "http", "https" -> {
                    // The custom scheme puts the ids at path index 0, 1, 2 and an optional
                    // "status" flag at 3. For example, segments ["12","R5","S9","status"] give
                    // cityId 12, routeId "R5", shapeId "S9" and openStatus true.
                    if (intent.data?.scheme == "ualabee") {
                        // Integer.parseInt throws on a non-numeric segment; this branch does not
                        // fall back to -1 the way the web branch does.
                        if (intent.data?.pathSegments?.get(0)?.isNotEmpty() == true) {
                            cityId = Integer.parseInt(intent.data?.pathSegments?.get(0) ?: "-1")
                        }
                        if (intent.data?.pathSegments?.get(1)?.isNotEmpty() == true) {
                            routeId = intent.data?.pathSegments?.get(1) ?: "-1"
                        }
                        // The shape and status segments are optional; the status flag counts only
                        // when exactly four segments exist.
                        if (intent.data?.pathSegments?.size!! >= 3) {
                            if (intent.data?.pathSegments?.get(2)?.isNotEmpty() == true) {
                                shapeId = if (intent.data?.pathSegments?.get(2)?.isNotEmpty() == true) {
                                    intent.data?.pathSegments?.get(2).toString()
                                } else {
                                    "-1"
                                }
                            }
                            if (intent.data?.pathSegments?.size == 4 && intent.data?.pathSegments?.get(3)?.isNotEmpty() == true) {
                                if (intent.data?.pathSegments?.get(3) == "status") {
                                    openStatus = true
                                }
                            }
                        }
                    } else {
                        // Web links carry a prefix segment first, so every index is shifted by
                        // one. The share link built in onShareRoute, "/routes/12/R5/S9", parses to
                        // cityId 12, routeId "R5" and shapeId "S9"; a fifth segment "status" sets
                        // openStatus.
                        if (intent.data!!.pathSegments.size >= 1) {
                            // This path only closes the screen and loads no route.
                            if (intent.data?.pathSegments?.get(0).equals("share_app_from_route_details")) {
                                finish()
                                return
                            }
                        }
                        // toIntOrNull keeps a non-numeric city segment at -1, which the check
                        // below turns into an error toast and finish.
                        if (intent.data?.pathSegments?.getOrNull(1)?.isNotEmpty() == true) {
                            cityId = (
                                intent.data?.pathSegments?.get(1) ?: "-1"
                            ).toIntOrNull() ?: -1
                        }
                        if (intent.data?.pathSegments?.getOrNull(2)?.isNotEmpty() == true) {
                            routeId = intent.data?.pathSegments?.get(2) ?: "-1"
                        }
                        // Only with four or more segments can a shape id be present, and only with
                        // exactly five is the status flag read.
                        if (intent.data?.pathSegments?.size!! >= 4) {
                            if (intent.data?.pathSegments?.get(3)?.isNotEmpty() == true) {
                                shapeId = if (intent.data?.pathSegments?.get(3)?.isNotEmpty() == true) {
                                    intent.data?.pathSegments?.get(3).toString()
                                } else {
                                    "-1"
                                }
                            }
                            if (intent.data?.pathSegments?.size == 5 && intent.data?.pathSegments?.get(4)?.isNotEmpty() == true) {
                                if (intent.data?.pathSegments?.get(4) == "status") {
                                    openStatus = true
                                }
                            }
                        }
                    }
                    // A link without a usable city id or route id cannot be loaded, so the screen
                    // shows the error and closes.
                    if (cityId == -1) {
                        Toast.makeText(
                            this,
                            R.string.error_deep_link,
                            Toast.LENGTH_SHORT
                        ).show()
                        finish()
                        return
                    }
                    if (routeId == "-1") {
                        Toast.makeText(
                            this,
                            R.string.error_deep_link,
                            Toast.LENGTH_SHORT
                        ).show()
                        finish()
                        return
                    }
                    // The last city config is cached in prefs as JSON; without it this screen
                    // cannot fetch anything, so the code falls through to the map screen.
                    if (prefs != null && prefs?.contains("last-city-config-v1") == true) {
                        if (prefs?.getString("last-city-config-v1", "") != null && prefs?.getString(
                                "last-city-config-v1",
                                ""
                            ) != ""
                        ) {
                            cityConfig = Gson().fromJson<ConfigCiudad>(
                                prefs?.getString("last-city-config-v1", ""),
                                cityConfigType
                            )
                            // The cached config is published globally even when it belongs to
                            // another city; onCityConfigLoaded overwrites it once the linked
                            // city's config arrives.
                            CityData.getInstance().config = cityConfig
                            if (cityConfig != null) {
                                // Same city: only favorites are reloaded before initComponents.
                                // Other city: its config is fetched first, then favorites, then
                                // initComponents.
                                if (cityConfig!!.cityId == cityId) {
                                    UalabeeUser.getInstance().loadFavRoutes(this)
                                        .addOnCompleteListener { task -> onFavRoutesRefreshed(this, task) }
                                } else {
                                    fetchCityConfig(this, cityId).addOnCompleteListener { task ->
                                        onCityConfigLoaded(
                                            this,
                                            task
                                        )
                                    }
                                }
                                // The loading chain now owns the rest of the flow, so this method
                                // must not fall through to the map-screen redirect.
                                return
                            }
                            // Reached when the cached JSON parses to null.
                            startActivity(Intent(this, MapsActivity::class.java))
                            finish()
                            return
                        }
                    }
                    // No cached config, or a blank one: open the map screen instead.
                    startActivity(Intent(this, MapsActivity::class.java))
                    finish()
                }
            }
        }
    }

    /**
     * Builds the two-page pager: page 0 shows route details, page 1 shows route status. The
     * fragments are created with whatever cityConfig and route hold now, which on a deep link may
     * still be null; initComponents fills them in later through setTrip, parseTripsByRoute and
     * setReportsAffected.
     */
    private fun setupTabs() {
        val list = ArrayList<Fragment>()

        this.routeDetailsFragment = RouteDetailsFragment.newInstance(
            cityConfig, route, fromLink
        )
        // Assigns the lateinit routeStatusFragment that updateTrip and the initComponents
        // coroutine use; calling those before setupTabs throws.
        this.routeStatusFragment = RouteStatusFragment.newInstance(route, cityConfig)
        list.add(this.routeDetailsFragment)
        list.add(this.routeStatusFragment)
        this.binding.viewPager.adapter = RouteDetailsPagerAdapter(
            list, this, supportFragmentManager
        )
        this.binding.tabLayout.setupWithViewPager(this.binding.viewPager)
        // Logs one analytics event per tab switch; reselecting the current tab logs nothing.
        this.binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val position = tab?.position
                // Anything other than position 0, including a null tab, is logged as the status
                // tab.
                if (position != 0) {
                    AppUtils2.logEvent(
                        this@RouteDetailsActivity,
                        "route_details_tab_status",
                        AppUtils.buildAnalyticsBundle(cityConfig)
                    )
                } else {
                    AppUtils2.logEvent(
                        this@RouteDetailsActivity,
                        "route_details_tab_route", AppUtils.buildAnalyticsBundle(
                            cityConfig
                        )
                    )
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    /**
     * Wires the header, then launches the route fetch and calls setupTabs. The coroutine body runs
     * after setupTabs because Dispatchers.Main posts it to the main looper instead of running it
     * inline, so the fragments it touches are already assigned.
     */
    private fun initComponents() {
        setSupportActionBar(this.binding.header.toolbar)
        this.binding.header.backButton.setOnClickListener { view -> onBackClicked(this, view) }

        // Every failure inside the body (network, missing JSON key, no trip for the shape) lands
        // in the outer catch. It only prints, so the screen stays on whatever state it had
        // reached.
        GlobalScope.launch(Dispatchers.Main) {
            // Without a city config no route can be fetched; the screen keeps its empty tabs.
            val config = cityConfig ?: return@launch
            try {
                // A deep link has no route object yet, so the parsed routeId is used; otherwise
                // the id of the route passed in the intent is used.
                routeJson = if (route == null) fetchRoute(config, routeId).toString()
                else
                    fetchRoute(config, route!!.routeId).toString()
                routeTripsObj = JSONObject(routeJson)
                // The type token tells Gson the element type, so the trips array parses into
                // ArrayList<Trip> rather than a list of maps.
                val tripListType = TypeToken.getParameterized(ArrayList::class.java, Trip::class.java).type
                trips = Gson().fromJson(routeTripsObj.getJSONArray("trips").toString(), tripListType)
                var transportType: TransportType? = null
                // The route's numeric route_type selects the city's TransportType; when several
                // match, the last one wins.
                for (cityTransportType in cityConfig?.transportTypes!!) {
                    if (cityTransportType.routeType != null && cityTransportType.routeType == routeTripsObj.getInt("route_type")) {
                        transportType = cityTransportType
                    }
                }
                // The route is rebuilt from the fetched JSON. If no transport type matches, route
                // becomes null, and later steps that read route fields get null values.
                route = if (transportType != null) Route(
                    0, cityConfig?.cityId.toString(),
                    routeTripsObj.getString("route_id"),
                    routeTripsObj.getString("agency_id"),
                    routeTripsObj.getString("route_short_name"),
                    routeTripsObj.getString("route_long_name"),
                    routeTripsObj.getString("route_desc"),
                    routeTripsObj.getInt("route_type"),
                    routeTripsObj.getString("route_color"),
                    false,
                    routeTripsObj.getString("route_sort_order"),
                    routeTripsObj.getString("continuous_pickup"),
                    routeTripsObj.getString("continuous_drop_off"),
                    null,
                    transportType,
                    false,
                    routeTripsObj.getJSONObject("agency").getString("provider"),
                    false,
                    null,
                    null
                ) else null
                // Marquee scrolling needs single-line mode and a selected view; the title scrolls
                // at most 5 times.
                binding.header.titleText.ellipsize = TextUtils.TruncateAt.MARQUEE
                binding.header.titleText.setSingleLine(true)
                binding.header.titleText.marqueeRepeatLimit = 5
                binding.header.titleText.isSelected = true
                try {
                    var direction = ""
                    // The title uses the headsign of the last trip with direction_id 0. If no trip
                    // has that direction, direction stays "" and only the short name shows.
                    val tripsJson = routeTripsObj["trips"] as JSONArray
                    for (j in 0 until tripsJson.length()) {
                        val item = tripsJson.getJSONObject(j)
                        if (item.getInt("direction_id") == 0)
                            direction = item.getString("trip_headsign")
                    }
                    binding.header.titleText.text = getString(
                        R.string.title_route_dynamic,
                        route?.routeShortName,
                        direction
                    )
                } catch (e: Exception) {
                    // A trip missing direction_id or trip_headsign lands here, and route_desc, or
                    // "" when it is empty, replaces the headsign in the title.
                    e.printStackTrace()
                    binding.header.titleText.text = getString(
                        R.string.title_route_dynamic,
                        route?.routeShortName,
                        if ((route?.routeDesc == null || route?.routeDesc?.isEmpty() == true)) "" else route?.routeDesc
                    )
                }
                // Runs after route is rebuilt, so the favorite check compares against the fetched
                // route id.
                refreshFavoriteState()
                binding.header.favoriteButton.setOnClickListener { view ->
                    onFavoriteClick(
                        this@RouteDetailsActivity,
                        view
                    )
                }
                // The default trip is the last direction-0 entry, parsed separately from the trips
                // list built above.
                val type = TripTypeToken().type
                tripsArray = routeTripsObj.getJSONArray("trips")
                for (i in 0 until (tripsArray?.length() ?: 0)) {
                    val currentTrip: JSONObject? = tripsArray?.getJSONObject(i)
                    if (currentTrip != null && currentTrip.getInt("direction_id") == 0) {
                        trip = Gson().fromJson(currentTrip.toString(), type)
                    }
                }
                // A shape id from the intent or the link replaces the default with the first trip
                // on that shape. If none matches, get(0) throws and the outer catch skips every
                // step below.
                if (shapeId != "-1") {
                    trip = trips?.filter { it.shapeId == shapeId }?.get(0)
                    routeDetailsFragment.setTrip(trip)
                }
                // Page 1 is the status tab.
                if (openStatus) {
                    binding.viewPager.currentItem = 1
                }
                // Reports are passed only when the list is non-empty; updateTrip passes them
                // unconditionally.
                if (trip?.reportsAffected != null && trip?.reportsAffected?.isEmpty() != true) {
                    routeStatusFragment.setReportsAffected(trip?.reportsAffected)
                }
                // The details fragment gets the same raw JSON this method parsed, not the Trip
                // objects.
                routeDetailsFragment.parseTripsByRoute(routeJson)
                if (fromLink) {
                    routeDetailsFragment.onDeepLinkRouteLoaded(route)
                }
                // Runs last so the status tab icon reflects the trip finally chosen above.
                updateTabIcons()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The options button opens the bottom sheet, whose actions route back through the three
        // listeners below.
        this.binding.header.optionsButton.setOnClickListener { view ->
            onEditPathClicked(
                this,
                view
            )
        }
        // The listeners are fields so showOptionsDialog can reuse them, and so a restored sheet
        // can be re-bound below.
        editPathClickListener = EditPathClickListener { onEditPathCheck(this) }
        reportRouteClickListener = ReportRouteClickListener { onReportRouteCheck(this) }
        shareRouteClickListener = ShareRouteClickListener { onShareRoute(this) }
        // An options sheet the system restored with this screen gets the new listeners
        (supportFragmentManager.findFragmentByTag("route_details_options") as? RouteDetailsDialog)
            ?.setListeners(editPathClickListener, reportRouteClickListener, shareRouteClickListener)
        // Must run before the coroutine body, which calls methods on both fragments that this
        // assigns.
        setupTabs()
    }

    /**
     * Uses the deprecated activeNetworkInfo; true only when an active network exists and reports
     * connected.
     */
    fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Called when another trip is chosen; it updates the status reports, the header title and the
     * tab icon together, so all three follow the same trip.
     */
    fun updateTrip(trip: Trip?) {
        routeStatusFragment.setReportsAffected(trip?.reportsAffected)
        this.trip = trip
        binding.header.titleText.text =
            getString(
                R.string.title_route_dynamic,
                route?.routeShortName,
                this.trip?.tripHeadSign
            )
        updateTabIcons()
    }

    /**
     * Tab 1 shows the warning icon when the current trip has at least one affected report,
     * otherwise the OK icon; a null trip or a null list counts as no reports.
     */
    fun updateTabIcons() {
        val tab: TabLayout.Tab?

        if (trip?.reportsAffected != null && trip?.reportsAffected?.isEmpty() != true) {
            tab = binding.tabLayout.getTabAt(1)
            if (tab != null) {
                tab.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_route_status_tab))
            }
        } else {
            tab = binding.tabLayout.getTabAt(1)
            if (tab != null) {
                tab.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_route_status_ok_tab))
            }
        }
    }

    /**
     * Builds the shared analytics bundle from city, user, route and trip. Missing values are
     * stored as null strings, and the city id and location are left out when unknown.
     */
    fun logEvent(event: String, deleteBoolean: Boolean?) {
        val bundle = Bundle()
        if (cityConfig != null) {
            bundle.putInt("city_id", cityConfig!!.cityId)
        }
        bundle.putString("city_name", cityConfig?.cityName)
        bundle.putString("user_id", UalabeeUser.getInstance().userId)
        bundle.putString("os", "android")
        if (UalabeeUser.getInstance().location != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
            bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        bundle.putString("user_gender", UalabeeUser.getInstance().gender)
        bundle.putString("from", RouteDetailsActivity::class.java.name)
        bundle.putString("line_id", route?.routeId)
        bundle.putString("line_color", route?.routeColor)
        bundle.putString("line_name", route?.routeName)
        bundle.putString("line_pathway", "")
        bundle.putString("path_id", trip?.shapeId)
        // A null deleteBoolean leaves the "delete" key out, which the dialog-open events rely on;
        // the send callbacks pass true or false.
        if (deleteBoolean != null) {
            bundle.putBoolean("delete", deleteBoolean)
        }
        AppUtils2.logEvent(this, event, bundle)
    }

    /**
     * Only turns the checked state on when the route id is among the user's favorite keys;
     * clearing happens in onRemoveFavoriteSuccess.
     */
    fun refreshFavoriteState() {
        for (fav in UalabeeUser.getInstance().favRoutes.keys) {
            if (fav == route?.routeId) {
                this.binding.header.favoriteButton.isChecked = true
                route?.favorite = true
            }
        }
    }

    /**
     * Result code 24 is returned to the caller on every back press, including presses forwarded by
     * the header back button through the dispatcher.
     */
    override fun onBackPressed() {
        setResult(24, Intent())
        super.onBackPressed()
    }

    /**
     * Reads the launch extras, then either initializes directly or, with no city config extra,
     * treats the launch as a deep link. The connectivity receiver is created before that split, so
     * onResume and onPause can register and unregister it in both cases.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        self = this
        binding = RouteDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must be set before handleDeepLink, which reads the cached city config and referral flags
        // from these prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        route = intent.getParcelableExtra("extra-route")
        openStatus = intent.getBooleanExtra("extra-open-status", false)
        // "-1" is the sentinel initComponents checks before filtering trips by shape.
        shapeId = intent.getStringExtra("extra-shape-id") ?: "-1"

        val window = this.window

        // Drawing the system bar background is required for statusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        window.statusBarColor = resources.getColor(R.color.alt_white)

        // Sets up the favorite button before any route is known; refreshFavoriteState later sets
        // its checked state.
        AppUtils.updateFavouriteButton(this, binding.header.favoriteButton)
        // Closes the screen as soon as a connectivity broadcast finds no network.
        connectivityReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!isNetworkAvailable()) {
                    Toast.makeText(this@RouteDetailsActivity, R.string.no_internet,
                        Toast.LENGTH_SHORT)
                        .show()
                    finish()
                }
            }
        }
        // The return skips initComponents here; the deep-link chain calls it once the config and
        // favorites are loaded.
        if (cityConfig == null) {
            fromLink = true
            handleDeepLink()
            return
        }
        initComponents()
    }

    /**
     * Paired with the registration in onResume, so the receiver is only active while the screen is
     * in the foreground.
     */
    override fun onPause() {
        super.onPause()
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver!!)
        }
    }

    /**
     * The favorite state is rechecked on every resume, so a favorite added elsewhere shows as
     * checked when the user returns.
     */
    override fun onResume() {
        super.onResume()
        AppUtils2.handleIntent(this, this.intent)
        if (connectivityReceiver != null) {
            registerReceiver(
                connectivityReceiver!!,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
        }
        this.refreshFavoriteState()
    }

    /**
     * The callbacks take the activity as an argument instead of capturing it, and read and write
     * its public fields.
     */
    companion object {
        fun getRoute(activity: RouteDetailsActivity) = activity.route
        fun getCityConfig(activity: RouteDetailsActivity) = activity.cityConfig
        fun getSelf(activity: RouteDetailsActivity) = activity.self

        /**
         * Trims the typed text, then stores a "path_review" feedback document with delete=false
         * and status "pending". The send button stays disabled until the write completes or the
         * text proves empty.
         */
        private fun sendPathReview(
            sendButton: Button,
            reportText: EditText,
            self: RouteDetailsActivity,
            dialog: Dialog,
            v: View,
        ) {
            sendButton.isEnabled = false
            val sentence = reportText.text.toString()
            var result = ""
            if (sentence != "") {
                var startIndex = 0
                var endIndex = sentence.length - 1
                var trimStartIndex = false
                // Trims from both ends every char with code <= 32, the same rule as Java's
                // String.trim. Example: "  ab \n" moves startIndex from 0 to 2, then endIndex from
                // 5 down to 3, giving "ab". For all-blank input, startIndex passes endIndex, so
                // the result is "".
                while (startIndex <= endIndex) {
                    val index = if (!trimStartIndex) startIndex else endIndex
                    val match = sentence[index].code <= 32
                    if (!trimStartIndex) {
                        if (!match) {
                            trimStartIndex = true
                        } else {
                            startIndex++
                        }
                    } else {
                        if (!match) {
                            break
                        }
                        endIndex--
                    }
                }
                result = sentence.subSequence(startIndex, endIndex + 1).toString()
            }
            // An empty or all-blank report re-enables the button and shows the form error; nothing
            // is written.
            if (result.isNotEmpty()) {
                val feedback = HashMap<String, Any?>()
                feedback["feedback"] = result
                feedback["user_id"] = FirebaseAuth.getInstance().currentUser?.uid
                feedback["os"] = "Android"
                feedback["os_version"] = Build.VERSION.SDK_INT
                feedback["os_version_name"] = Build.VERSION.RELEASE
                feedback["app_version"] = BuildConfig.VERSION_NAME
                // A server timestamp is used so the two-hour check in onReviewCheckQueried
                // compares against server time, not the device clock.
                feedback["timestamp"] = FieldValue.serverTimestamp()
                feedback["type"] = "path_review"
                feedback["current_city_id"] = self.cityConfig?.cityId
                feedback["path_id"] = self.trip?.shapeId
                feedback["delete"] = false
                feedback["status"] = "pending"
                // The write's completion listener is what drives the UI; the list itself is not
                // read afterward.
                val tasks = ArrayList<Task<*>>()
                tasks.add(
                    AppUtils2.getFirestore().collection("feedback")
                        .add(feedback)
                        .addOnCompleteListener { task ->
                            onPathReviewSent(sendButton, dialog, self, task)
                        }
                )
            } else {
                sendButton.isEnabled = true
                Toast.makeText(self,
                    R.string.error_support_form,
                    Toast.LENGTH_SHORT)
                    .show()
            }
        }

        /**
         * Re-enables the button and, on success, shows a custom toast with the points the report
         * earns.
         */
        private fun onPathReviewSent(
            sendButton: Button,
            dialog: Dialog,
            self: RouteDetailsActivity,
            task: Task<*>,
        ) {
            sendButton.isEnabled = true
            if (task.isSuccessful) {
                dialog.dismiss()
                // Action types are re-read from the "pref-action-types" JSON and stored in the
                // MapsActivity static before the score is looked up.
                val type = TypeToken.getParameterized(ArrayList::class.java, ActionType::class.java).type
                MapsActivity.actionTypes = Gson().fromJson(
                    self.prefs?.getString("pref-action-types", ""),
                    type
                )
                var pathReviewScore: Long = 0
                // The "path_review" action's pendingScore is used; the score stays 0 if no action
                // has that id.
                for (action in MapsActivity.actionTypes!!) {
                    if (action.id.equals("path_review")) {
                        pathReviewScore = action.pendingScore
                    }
                }
                val layout: View? =
                    self.layoutInflater.inflate(R.layout.toast_external_report, self.findViewById<ViewGroup>(R.id.toast_layout_root))
                var scoreText = "+ $pathReviewScore "
                // Example: a score of 1 gives "+ 1 " followed by the singular string; 0 or 5 take
                // the plural.
                scoreText += if (pathReviewScore == 1L) {
                    self.getString(R.string.point)
                } else {
                    self.getString(R.string.points)
                }
                val imageView = layout?.findViewById<ImageView>(R.id.avatar)
                val user = FirebaseAuth.getInstance().currentUser
                imageView?.setImageURI(user?.photoUrl)
                val textView = layout?.findViewById<TextView>(R.id.toast_text)
                textView?.text = scoreText
                val toast = Toast(self)
                toast.view = layout
                toast.show()
                // false marks this as a review rather than a removal in the "delete" analytics
                // field.
                self.logEvent("path_report_button_send", false)
            } else {
                // A failed write is logged locally and to Crashlytics, and the dialog stays open
                // so the user can retry.
                task.exception?.printStackTrace()
                task.exception?.let { FirebaseCrashlytics.getInstance().recordException(it) }
                Toast.makeText(self,
                    R.string.error_sending_report,
                    Toast.LENGTH_SHORT)
                    .show()
            }
        }

        /**
         * Uses the same trim and field layout as sendPathReview, but with delete=true. Here the
         * button is disabled only after the text passes the empty check.
         */
        private fun sendPathRemoval(
            reportText: EditText,
            sendButton: Button,
            self: RouteDetailsActivity,
            removalButton: Button,
            dialog: Dialog,
            v: View,
        ) {
            val sentence = reportText.text.toString()
            var result = ""
            if (sentence != "") {
                var startIndex = 0
                var endIndex = sentence.length - 1
                var trimStartIndex = false
                while (startIndex <= endIndex) {
                    val index = if (!trimStartIndex) startIndex else endIndex
                    val match = sentence[index].code <= 32
                    if (!trimStartIndex) {
                        if (!match) {
                            trimStartIndex = true
                        } else {
                            startIndex++
                        }
                    } else {
                        if (!match) {
                            break
                        }
                        endIndex--
                    }
                }
                result = sentence.subSequence(startIndex, endIndex + 1).toString()
            }
            if (result.isNotEmpty()) {
                sendButton.isEnabled = false
                val feedback = HashMap<String, Any?>()
                feedback["feedback"] = result
                feedback["user_id"] = FirebaseAuth.getInstance().currentUser?.uid
                feedback["os"] = "Android"
                feedback["os_version"] = Build.VERSION.SDK_INT
                feedback["os_version_name"] = Build.VERSION.RELEASE
                feedback["app_version"] = BuildConfig.VERSION_NAME
                feedback["timestamp"] = FieldValue.serverTimestamp()
                feedback["type"] = "path_review"
                feedback["current_city_id"] = self.cityConfig?.cityId
                feedback["path_id"] = self.trip?.shapeId
                // delete=true is the only field that tells a removal request apart from a plain
                // review; both use type "path_review".
                feedback["delete"] = true
                feedback["status"] = "pending"
                val tasks = ArrayList<Task<*>>()
                tasks.add(
                    AppUtils2.getFirestore().collection("feedback")
                        .add(feedback)
                        .addOnCompleteListener { task ->
                            onPathRemovalSent(sendButton, dialog, self, task)
                        }
                )
            } else {
                Toast.makeText(self,
                    R.string.error_support_form,
                    Toast.LENGTH_SHORT)
                    .show()
            }
        }

        /**
         * Works like onPathReviewSent, but looks up the "path_removal" action score, shows the
         * toast for the long duration and logs delete=true.
         */
        private fun onPathRemovalSent(
            sendButton: Button,
            dialog: Dialog,
            self: RouteDetailsActivity,
            task: Task<*>,
        ) {
            sendButton.isEnabled = true
            if (task.isSuccessful) {
                dialog.dismiss()
                val type = TypeToken.getParameterized(ArrayList::class.java, ActionType::class.java).type
                MapsActivity.actionTypes = Gson().fromJson(
                    self.prefs?.getString("pref-action-types", ""),
                    type
                )
                var pathReviewScore: Long = 0
                for (action in MapsActivity.actionTypes!!) {
                    if (action.id.equals("path_removal")) {
                        pathReviewScore = action.pendingScore
                    }
                }
                val layout: View? =
                    self.layoutInflater.inflate(R.layout.toast_external_report, self.findViewById<ViewGroup>(R.id.toast_layout_root))
                var scoreText = "+ $pathReviewScore "
                scoreText += if (pathReviewScore == 1L) {
                    self.getString(R.string.point)
                } else {
                    self.getString(R.string.points)
                }
                val imageView = layout?.findViewById<ImageView>(R.id.avatar)
                val user = FirebaseAuth.getInstance().currentUser
                imageView?.setImageURI(user?.photoUrl)
                val textView = layout?.findViewById<TextView>(R.id.toast_text)
                textView?.text = scoreText
                val toast = Toast(self)
                toast.view = layout
                toast.duration = Toast.LENGTH_LONG
                toast.show()
                self.logEvent("path_report_button_send", true)
            } else {
                task.exception?.printStackTrace()
                task.exception?.let { FirebaseCrashlytics.getInstance().recordException(it) }
                Toast.makeText(self,
                    R.string.error_sending_report,
                    Toast.LENGTH_SHORT)
                    .show()
            }
        }

        private fun onCityConfigLoaded(self: RouteDetailsActivity, task: Task<*>) {
            // On failure or a null result the main map screen opens instead. Only a loaded config
            // proceeds to favorites and then to initComponents.
            if (task.isSuccessful && task.result != null) {
                // The fetched config replaces the cached one, both on the activity and in the
                // global CityData.
                self.cityConfig = task.result as ConfigCiudad
                CityData.getInstance().config = self.cityConfig
                UalabeeUser.getInstance().loadFavRoutes(self)
                    .addOnCompleteListener { task -> onFavRoutesLoaded(self, task) }
            } else {
                Toast.makeText(self, R.string.error_deep_link, Toast.LENGTH_SHORT).show()
                self.startActivity(Intent(self, MapsActivity::class.java))
                self.finish()
            }
        }

        /**
         * Last step of the fetch-config branch: initComponents runs only if a config is present.
         */
        private fun onFavRoutesLoaded(self: RouteDetailsActivity, task: Task<*>) {
            if (self.cityConfig != null) {
                self.initComponents()
            } else if (!self.isNetworkAvailable()) {
                Toast.makeText(self,
                    R.string.no_internet,
                    Toast.LENGTH_SHORT)
                    .show()
            }
        }

        /**
         * Last step of the cached-config branch: the config was already checked non-null, so
         * initComponents runs whatever the favorites task's outcome.
         */
        private fun onFavRoutesRefreshed(self: RouteDetailsActivity, task: Task<*>) {
            self.initComponents()
        }

        /**
         * Routed through the dispatcher so the overridden onBackPressed, and with it result code
         * 24, still applies.
         */
        private fun onBackClicked(self: RouteDetailsActivity, view: View) {
            self.onBackPressedDispatcher.onBackPressed()
        }

        /**
         * Toggles the favorite based on route.favorite. The local database update runs first, and
         * its callback then writes Firestore and changes the topic subscription.
         */
        private fun onFavoriteClick(self: RouteDetailsActivity, view: View) {
            // The button is re-enabled at the end of this method, right after the async call is
            // started, not when the update completes.
            self.binding.header.favoriteButton.isClickable = false
            self.binding.header.favoriteButton.isFocusable = false
            // Without a network the login prompt is shown instead of changing the favorite.
            if (AppUtils2.isNetworkConnected(self.self)) {
                // A null route, or one not yet marked favorite, takes the add branch.
                if (self.route != null && self.route?.favorite == true) {
                    Route.updateFavRouteSQLite(
                        self.self,
                        self.cityConfig?.cityId.toString(),
                        self.route?.routeId,
                        false
                    ).addOnCompleteListener { task ->
                        onRemoveFavoriteSuccess(
                            self,
                            task
                        )
                    }
                } else {
                    Route.updateFavRouteSQLite(
                        self.self,
                        self.cityConfig?.cityId.toString(),
                        self.route?.routeId,
                        true
                    ).addOnCompleteListener { task ->
                        onAddFavoriteSuccess(
                            self,
                            task
                        )
                    }
                }
            } else {
                AppUtils2.showLoginPrompt(self.self, false, true)
            }
            self.binding.header.favoriteButton.isClickable = true
            self.binding.header.favoriteButton.isFocusable = true
        }

        /**
         * Unchecks the button locally first, then deletes the Firestore favorite document and
         * unsubscribes from the route's topic. If the user's favorites hold no document id for
         * this route, only the local state changes.
         */
        private fun onRemoveFavoriteSuccess(self: RouteDetailsActivity, task: Task<*>) {
            self.route?.favorite = false
            self.binding.header.favoriteButton.isChecked = false
            val tasks = ArrayList<Task<*>>()
            // The favorites map, keyed by route id, stores the Firestore document id that was
            // saved when the favorite was added.
            val documentId = UalabeeUser.getInstance().favRoutes[self.route?.routeId]
                ?.getString("documentId")
            if (documentId != null) {
                tasks.add(
                    AppUtils2.getFirestore()
                        .collection("/users/" + FirebaseAuth.getInstance().currentUser?.uid + "/lines")
                        .document(documentId).delete()
                        .addOnSuccessListener(RemoveFavoriteAction(self))
                        .addOnFailureListener { e ->
                            e.printStackTrace()
                            FirebaseCrashlytics.getInstance().recordException(e)
                            Toast.makeText(self,
                                self.getString(R.string.error_update_favorite),
                                Toast.LENGTH_SHORT)
                                .show()
                            // A failed delete sets the favorite flag back to true; the button's
                            // checked state is not restored here.
                            self.route?.favorite = true
                        }
                )
                // Topic format example: city 12 and route "R5" give "city_12_line_R5";
                // onAddFavoriteSuccess subscribes to the same name.
                tasks.add(
                    FirebaseMessaging.getInstance()
                        .unsubscribeFromTopic("city_" + self.cityConfig?.cityId + "_line_" + self.route?.routeId)
                )
                // whenAllComplete waits for both tasks whether each succeeds or fails, then hands
                // the results to RemoveFavoriteListener.
                Tasks.whenAllComplete(tasks)
                    .addOnCompleteListener(RemoveFavoriteListener(self) as OnCompleteListener<List<Task<*>>>)
            }
        }

        /**
         * Proceeds only when the local update returns true; then it checks and animates the
         * button, adds a Firestore favorite and subscribes to the route topic.
         */
        private fun onAddFavoriteSuccess(self: RouteDetailsActivity, task: Task<*>) {
            // The task result is cast to Boolean; a false result leaves the button and Firestore
            // untouched.
            if (task.result as Boolean) {
                self.route?.favorite = true
                self.binding.header.favoriteButton.isChecked = true
                self.binding.header.favoriteButton.playAnimation()
                // Replaces the button's event listener with a no-op after the animation starts.
                self.binding.header.favoriteButton.setEventListener(NoOpButtonListener())
                val fav = HashMap<String, Any?>()
                fav["city_id"] = self.cityConfig?.cityId.toString()
                fav["color"] = self.route?.routeColor
                fav["line_id"] = self.route?.routeId
                fav["line_name"] = self.route?.routeName
                fav["timestamp"] = FieldValue.serverTimestamp()
                val tasks = ArrayList<Task<*>>()
                tasks.add(
                    AppUtils2.getFirestore()
                        .collection("/users/" + FirebaseAuth.getInstance().currentUser?.uid + "/lines")
                        .add(fav)
                        .addOnSuccessListener(AddFavoriteAction(self))
                        .addOnFailureListener { e ->
                            e.printStackTrace()
                            FirebaseCrashlytics.getInstance().recordException(e)
                            Toast.makeText(self, R.string.error_update_favorite,
                                Toast.LENGTH_SHORT)
                                .show()
                            // On a failed Firestore add the flag drops back to false, but the
                            // button stays checked.
                            self.route?.favorite = false
                        }
                )
                // Subscribing lets this device receive messages for the route; the topic name must
                // match the one used on removal.
                tasks.add(
                    FirebaseMessaging.getInstance()
                        .subscribeToTopic("city_" + self.cityConfig?.cityId + "_line_" + self.route?.routeId)
                )
                Tasks.whenAllComplete(tasks)
                    .addOnCompleteListener(AddFavoriteListener(self) as OnCompleteListener<List<Task<*>>>)
            }
        }

        private fun onEditPathClicked(self: RouteDetailsActivity, v: View) {
            self.showOptionsDialog()
        }

        /**
         * Path editing needs an up-to-date app; otherwise the update sheet is shown instead.
         */
        private fun onEditPathCheck(self: RouteDetailsActivity) {
            if (!AppUtils.isAppVersionUpToDate()) {
                RateAppSheet.newInstance().show(self.supportFragmentManager,
                    "update_app_request")
            } else {
                self.checkEditPath()
            }
        }

        /**
         * Same version gate as path editing, in front of the report-cooldown check.
         */
        private fun onReportRouteCheck(self: RouteDetailsActivity) {
            if (!AppUtils.isAppVersionUpToDate()) {
                RateAppSheet.newInstance().show(self.supportFragmentManager,
                    "update_app_request")
            } else {
                self.checkReportRoute()
            }
        }

        /**
         * Logs the share, builds a link with the same "/routes/city/route/shape" layout that
         * handleDeepLink parses on the web branch, and hands it to the shared share helper.
         */
        private fun onShareRoute(self: RouteDetailsActivity) {
            val params = Bundle()
            params.putString("path_id", self.trip?.shapeId)
            params.putString("line_id", self.route?.routeId)
            params.putString("line_name", self.route?.routeName)
            // "going" is true only for direction 0; a null trip counts as not going.
            params.putBoolean("going", (self.trip?.directionId == 0))
            params.putString("city_id", self.cityConfig?.cityId.toString())
            if (UalabeeUser.getInstance().location != null) {
                params.putDouble("user_lat", UalabeeUser.getInstance().location.latitude)
                params.putDouble("user_lng", UalabeeUser.getInstance().location.longitude)
            }
            params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
            params.putString("user_gender", UalabeeUser.getInstance().gender)
            params.putString("user_id", UalabeeUser.getInstance().userId)
            AppUtils2.logEvent(self, "path_share_clicked", params)
            val user = FirebaseAuth.getInstance().currentUser
            val displayName = user?.displayName
            val link = "https://" + self.getString(R.string.dlink_domain) +
                    "/routes/" + self.cityConfig?.cityId + "/" + self.route?.routeId +
                    "/" + self.trip?.shapeId + "?invitedby=" + UalabeeUser.getInstance().userId +
                    "&referrerName=" + Uri.encode(displayName) + "&logEvent=path_share_clicked"
            // With no route description the bus message is used; otherwise the direction word
            // depends on directionId 0 versus any other value.
            val message: String = if (self.route?.routeDesc == null) {
                self.getString(R.string.share_route_bus, self.route?.routeName)
            } else {
                if (self.trip?.directionId == 0) {
                    self.getString(R.string.share_route_dynamic, self.route?.routeName, "ida")
                } else {
                    self.getString(R.string.share_route_dynamic, self.route?.routeName, "vuelta")
                }
            }
            val messageFooter = self.route?.routeDesc
            val messageHeader = self.getString(R.string.big_highlight_info)
            val shareTitle = self.getString(R.string.share_fixed, self.getString(R.string.app_name))
            val iconUrl = self.route?.transportType?.icon
            AppUtils2.shareRouteDetails(link, message, messageFooter, messageHeader, shareTitle, iconUrl, self, false, true)
        }

        /**
         * Second step of the edit check: with the pending query already done, it looks for the
         * user's latest "revising" edit of this path, then hands both results on.
         */
        private fun onEditPathQueried(self: RouteDetailsActivity, pendingQuery: Task<*>) {
            val revisingQuery = AppUtils2.getFirestore().collection("/global/maintenance/paths/")
                .whereEqualTo("user_id", FirebaseAuth.getInstance().currentUser?.uid)
                .whereEqualTo("city_id", self.cityConfig?.cityId)
                .whereEqualTo("path_id", self.trip?.shapeId)
                .whereEqualTo("status", "revising")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(1L)
                .get()
            revisingQuery.addOnCompleteListener { task -> onEditDocsQueried(pendingQuery, self, task) }
        }

        /**
         * Decides between a fresh editor and resuming an earlier edit. It proceeds only when both
         * queries succeeded; any failure is only logged.
         */
        private fun onEditDocsQueried(pendingQuery: Task<*>, self: RouteDetailsActivity, revisingQuery: Task<*>) {
            if (revisingQuery.isSuccessful) {
                if (pendingQuery.isSuccessful) {
                    // With no pending and no revising edit for this path, a new editor opens with
                    // the trip's current shape.
                    if ((pendingQuery.result as QuerySnapshot).isEmpty && (revisingQuery.result as QuerySnapshot).isEmpty) {
                        self.openNewPathEditor()
                    } else {
                        // A pending edit is preferred over a revising one; in both cases the
                        // newest document comes first because of the descending timestamp order
                        // with limit 1.
                        val doc = (if ((pendingQuery.result as QuerySnapshot).isEmpty) {
                            revisingQuery.result
                        } else {
                            pendingQuery.result
                        } as QuerySnapshot).documents[0]
                        val dialog = Dialog(self)
                        dialog.setContentView(R.layout.dialog_edit_path)
                        dialog.setCancelable(true)
                        dialog.window?.setBackgroundDrawableResource(R.color.translucent)
                        val okButton = dialog.findViewById<Button>(R.id.dialogButtonEdit)
                        okButton.setOnClickListener { v -> openPathEditor(dialog, self, doc, v) }
                        dialog.show()
                    }
                    // Logged only when both queries succeed, whichever branch ran.
                    self.logEvent("path_edit_report_button", null)
                } else {
                    Log.d("RouteDetailsActivity", "Error getting documents: ", pendingQuery.exception)
                }
            } else {
                Log.d("RouteDetailsActivity", "Error getting documents: ", revisingQuery.exception)
            }
        }

        /**
         * Opens the path editor on an existing edit document. The trip's current shape goes in as
         * the base points, and the document's saved "polyline_after" goes in as the edit points.
         */
        private fun openPathEditor(dialog: Dialog, self: RouteDetailsActivity, editDoc: DocumentSnapshot, v: View) {
            dialog.dismiss()
            val intent = Intent(self, PathEditActivity::class.java)
            val currentRecorrido = Recorrido(self.trip?.shapeId, self.route?.routeName)
            // The trip's encoded shape is decoded into the base points for the editor.
            val currentPolyline = AppUtils2.decodePolyline(self.trip?.shape)
            intent.putExtra("extra-route", self.route as Parcelable?)
            intent.putExtra("extra-config-ciudad", self.cityConfig)
            intent.putExtra("extra-trip", self.trip as Parcelable?)
            intent.putExtra("extra-route-desc", self.route?.routeDesc)
            intent.putParcelableArrayListExtra("extra-path-points", currentPolyline)
            intent.putExtra("extra-edit-doc-id", editDoc.id)
            intent.putExtra("extra-path-type", (self.trip?.directionId == 0))
            // A missing or empty "polyline_after" leaves the edit point list empty, and the editor
            // still opens.
            val newPolyline: MutableList<LatLng?>? =
                AppUtils2.decodePolyline(editDoc["polyline_after"] as String?)
            val pathEditPoints: ArrayList<PuntoRecorrido> = ArrayList<PuntoRecorrido>()
            if (newPolyline != null && !newPolyline.isEmpty()) {
                run {
                    var i = 0
                    val iEnd = newPolyline.size
                    while (i < iEnd) {
                        val pathEditPoint = newPolyline[i]
                        // Each decoded point keeps its position i as its index and uses -1L where
                        // openNewPathEditor uses 0L. Null entries in the decoded list are
                        // dereferenced with !!.
                        pathEditPoints.add(
                            PuntoRecorrido(
                                true,
                                pathEditPoint!!.latitude.toString(),
                                pathEditPoint.longitude.toString(),
                                i,
                                -1L,
                                self.trip?.shapeId,
                                0L,
                                true,
                                false
                            )
                        )
                        i++
                    }
                }
            }
            // Passed even when empty, so the editor always receives this extra from this path.
            intent.putParcelableArrayListExtra("extra-edit-path-points", pathEditPoints)
            self.startActivity(intent)
        }

        /**
         * Gates a new report on the user's latest pending path review. No earlier review, or one
         * at least 120 minutes old, opens the dialog; a newer one shows the cooldown error.
         */
        private fun onReviewCheckQueried(self: RouteDetailsActivity, task: Task<*>) {
            if (task.isSuccessful) {
                if ((task.result as QuerySnapshot).isEmpty) {
                    self.showReportDialog()
                } else {
                    // Example: a review stamped 90 minutes ago gives 90 < 120 and the error toast;
                    // one from 3 hours ago gives 180 and opens the dialog. A document without a
                    // timestamp counts from 0, so it always passes.
                    val now: Long = Date(System.currentTimeMillis()).time
                    val millis =
                        now - ((task.result as QuerySnapshot).documents[0].getTimestamp("timestamp")
                            ?.toDate()?.time ?: 0L)
                    val minutes = TimeUnit.MILLISECONDS.toMinutes(millis)
                    if (minutes >= 120) {
                        self.showReportDialog()
                    } else {
                        Toast.makeText(self,
                            R.string.error_report_code_131,
                            Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            } else {
                Log.d("RouteDetailsActivity", "Error getting documents: ", task.exception)
            }
        }
    }

    /**
     * Shows the free-text report dialog. Its two buttons send the same text either as a plain path
     * review or as a removal request, and opening it logs "path_report_button".
     */
    fun showReportDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_edittext)
        val title = dialog.findViewById<TextView>(R.id.dialogTitle)
        title.setText(R.string.dialog_description_path_report)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawableResource(R.color.translucent)
        val reportText = dialog.findViewById<EditText>(R.id.dialogEditText)
        val sendButton = dialog.findViewById<Button>(R.id.dialogButton)
        // sendPathReview re-enables this button itself, on empty input or once the write
        // completes.
        sendButton.setOnClickListener { v -> sendPathReview(sendButton, reportText, this, dialog, v) }
        val removalButton = dialog.findViewById<Button>(R.id.dialogButtonRemove)
        removalButton.setText(R.string.delete_path)
        // The arguments are passed in sendPathRemoval's parameter order, so the removal button
        // arrives as its sendButton and the send button as its removalButton.
        removalButton.setOnClickListener { v -> sendPathRemoval(reportText, removalButton, this, sendButton, dialog, v) }
        dialog.show()
        this.logEvent("path_report_button", null)
    }

    /**
     * Builds the options sheet with the three listeners set in initComponents; calling this before
     * initComponents throws on the lateinit fields.
     */
    fun showOptionsDialog() {
        val dialog = RouteDetailsDialog.newInstance(
            editPathClickListener,
            reportRouteClickListener,
            shareRouteClickListener,
            this
        )
        // The tag must match the one initComponents looks up to re-bind listeners on a restored
        // sheet.
        dialog.show(this.supportFragmentManager, "route_details_options")
    }

    /**
     * Opens the path editor with only the trip's current shape, for a path with no earlier edit.
     */
    fun openNewPathEditor() {
        val intent = Intent(this, PathEditActivity::class.java)
        val currentPolyline = AppUtils2.decodePolyline(this.trip?.shape)
        val pathEditPoints = ArrayList<PuntoRecorrido>()
        intent.putExtra("extra-route", this.route as Parcelable?)
        intent.putExtra("extra-config-ciudad", this.cityConfig)
        intent.putExtra("extra-trip", this.trip as Parcelable?)
        // Null points are skipped. Each point's index comes from indexOf, so a coordinate that
        // appears twice gets the index of its first occurrence.
        for (latLng in currentPolyline.filterNotNull()) {
            pathEditPoints.add(
                PuntoRecorrido(
                    true,
                    latLng.latitude.toString(),
                    latLng.longitude.toString(),
                    currentPolyline.indexOf(latLng),
                    0L,
                    this.trip?.shapeId,
                    0L,
                    true
                )
            )
        }
        intent.putParcelableArrayListExtra("extra-path-points", pathEditPoints)
        startActivity(intent)
    }

    /**
     * Editing needs both a connection and a finished profile setup. It then chains the pending
     * query here, the revising query in onEditPathQueried and the decision in onEditDocsQueried.
     */
    fun checkEditPath() {
        if (AppUtils2.isNetworkConnected(this)
            && UalabeeUser.getInstance().isInitProfileSetup) {
            val task = AppUtils2.getFirestore().collection("/global/maintenance/paths/")
                .whereEqualTo("user_id", FirebaseAuth.getInstance().currentUser?.uid)
                .whereEqualTo("city_id", this.cityConfig?.cityId)
                .whereEqualTo("path_id", this.trip?.shapeId)
                .whereEqualTo("status", "pending")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(1L)
                .get()
            task.addOnCompleteListener { pendingQuery -> onEditPathQueried(this, pendingQuery) }
        } else {
            // Without a network the login prompt is shown. With a network but an unfinished
            // profile, the profile dialog opens, but only if the city is known.
            if (!AppUtils2.isNetworkConnected(this)) {
                AppUtils2.showLoginPrompt(this, false, true)
            } else if (this.cityConfig != null) {
                AppUtils.showCompleteProfileDialog(this.cityConfig!!.cityId, this)
            }
            // The button event is logged on the blocked path too, so analytics counts every
            // attempt.
            this.logEvent("path_edit_report_button", null)
        }
    }

    /**
     * Looks up the user's newest pending "path_review" feedback for this city and shape, then
     * hands it to onReviewCheckQueried for the two-hour check.
     */
    fun checkReportRoute() {
        if (AppUtils2.isNetworkConnected(this)) {
            // Returns silently without a city config, since the query needs the city id.
            if (cityConfig == null) {
                return
            }
            val task = AppUtils2.getFirestore().collection("feedback")
                .whereEqualTo("user_id", FirebaseAuth.getInstance().currentUser?.uid)
                .whereEqualTo("current_city_id", this.cityConfig?.cityId)
                .whereEqualTo("type", "path_review")
                .whereEqualTo("path_id", this.trip?.shapeId)
                .whereEqualTo("status", "pending")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(1L)
                .get()
            // The query filters on fields written by sendPathReview and sendPathRemoval, so both
            // kinds of report count toward the cooldown.
            task.addOnCompleteListener { reviewQuery -> onReviewCheckQueried(this, reviewQuery) }
        } else {
            AppUtils2.showLoginPrompt(this, false, true)
        }
    }

    /**
     * Records who shared the link, once per install: it reads the dynamic link behind the intent
     * and saves the referrer only when none is stored yet.
     */
    fun handleReferral() {
        println("PREF_KEY_REFERRER_UID = " + prefs?.getString("pref-key-referrer-uid", ""))
        println("PREF_KEY_INSTALL_REFERRED_BY_LINK = " + prefs?.getBoolean("pref-key-install-referred-by-link", false))
        // Runs only when no referrer uid is saved and the install is not marked as link-referred;
        // the !! throws if prefs is null.
        if (prefs?.getString("pref-key-referrer-uid", "")!!.isEmpty()
            && prefs?.getBoolean("pref-key-install-referred-by-link", false) != true) {
            val pendingDynamicLinkData = FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
            pendingDynamicLinkData.addOnSuccessListener(this) { linkData ->
                val deepLink: Uri? = linkData?.link
                // getBooleanQueryParameter returns false when a parameter is absent or equals
                // "false" or "0", so a link missing either invitedby or referrerName is ignored.
                if (deepLink != null && deepLink.getBooleanQueryParameter("invitedby", false)
                    && deepLink.getBooleanQueryParameter("referrerName", false)) {
                    val referrer = deepLink.getQueryParameter("invitedby")
                    val referrerName = deepLink.getQueryParameter("referrerName")
                    // A missing logEvent parameter becomes "", so saveReferral always receives a
                    // string for the event.
                    val deepLinkAnalyticsEvent = if (!deepLink.getBooleanQueryParameter("logEvent", false)) {
                        ""
                    } else {
                        deepLink.getQueryParameter("logEvent")
                    }
                    // Registered with this activity, so the success callback is dropped if the
                    // screen stops before the link resolves.
                    AppUtils2.saveReferral(this@RouteDetailsActivity, referrer, referrerName, deepLinkAnalyticsEvent)
                }
            }
        }
    }
}
