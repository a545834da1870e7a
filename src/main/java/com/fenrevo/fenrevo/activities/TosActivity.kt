/*
 * Shows the terms-of-service screen and, once the user accepts, runs an optional
 * notification-permission step, then city detection, then navigation onward. Control goes from
 * onAcceptClicked through the system permission prompt or a custom settings dialog into
 * detectCity. detectCity reuses a config found earlier, looks the city up from an IP-based
 * location, or fetches the company's default city config. The outcome sets useRemoteCityCheck,
 * which navigateNext and onLoginResult read to choose between the map, login and country selection
 * screens. Each city config found is stored in default shared preferences as its city id plus a
 * JSON copy.
 */
package com.fenrevo.fenrevo.activities

import base.BaseActivity

import app.databinding.ActivityTosBinding
import app.databinding.DialogPermissionBinding

import util.AppUtils
import app.util.AppUtils2

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.fetchCityByLocation
import com.fenrevo.fenrevo.tasks.fetchCityConfig

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * TOS screen
 *
 * If configured, does city detection (by IP address) and redirects the user
 * based on availability (or not) of transit data.
 *
 * Unless the onboarding experiment group is "b", redirects to log in screen
 * before moving on to maps.
 */
class TosActivity : BaseActivity() {
    companion object

    /**
     * Assigned in onCreate before any view access, so every later method may touch it freely.
     */
    private lateinit var binding: ActivityTosBinding

    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Becomes true once a permission or settings round trip has come back, so a later accept tap
     * goes straight to detectCity instead of prompting again.
     */
    private var returnedFromPermission = false

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches the started state.
     */
    private val countriesLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onCountriesResult(it) }

    private val loginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onLoginResult(it)
        }

    /**
     * Set only after a successful IP-based lookup, letting a repeated detectCity call skip the
     * network and navigate at once.
     */
    private var cityConfig: ConfigCiudad? = null
    /**
     * Starts true and becomes false once a usable city config is found; onLocationError sets it
     * back to true. While true, navigateNext consults the remote city-unavailable flag and
     * onLoginResult sends the user to country selection.
     */
    private var useRemoteCityCheck = true
    /**
     * Replaced in onCreate by the remote experiment value; only "b" skips the login screen.
     */
    private var onboardingGroup: String = "a"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTosBinding.inflate(layoutInflater)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        onboardingGroup = FirebaseRemoteConfig.getInstance()
            .getString("exp_onboarding_clean")
        // Records the group as a user property so analytics can be split by experiment group.
        UalabeeUser.getInstance().setUserProperty(
            this, "ex_onboarding_clean_group", onboardingGroup,
        )
        setContentView(binding.root)
        setupViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result for request code 8 counts as a finished permission round trip, whatever the
        // result code.
        if (requestCode == 8) {
            returnedFromPermission = true
            detectCity()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 7 matches the system notification prompt sent from onAcceptClicked; detection
        // continues whether or not the user granted it.
        if (requestCode == 7) {
            returnedFromPermission = true
            detectCity()
        }
    }

    private fun setupViews() {
        binding.mainText.text = getString(R.string.mainTxtSetup, getString(R.string.appName))

        // The terms string is formatted with the terms label and link, then turned into clickable
        // spans that open in-app.
        setLinkedText(
            binding.tosLabel,
            getString(
                R.string.privacyTxt,
                getString(R.string.terms),
                getString(R.string.tosLink),
            )
        )

        // A failure here is only recorded, so the screen still shows and the accept button still
        // works.
        try {
            binding.tosLabel.movementMethod = LinkMovementMethod.getInstance()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        binding.acceptButton.setOnClickListener {
            onAcceptClicked(it)
        }
    }

    /**
     * Function to navigate next
     */
    private fun navigateNext() {
        // Example: after a failed IP lookup useRemoteCityCheck is true, so a remote flag of true
        // sends the user to country selection; after a successful lookup the remote flag is
        // ignored.
        val cityUnavailable = useRemoteCityCheck && FirebaseRemoteConfig.getInstance().getBoolean(
            "ex_city_not_available"
        )
        // The branches are checked in order, so city unavailability wins over the experiment
        // group.
        when {
            // City not available and maps shouldn't be open
            cityUnavailable -> onCityUnavailable()
            // opened maps
            onboardingGroup == "b" -> {
                launchMapsActivity()
            }
            // opened login
            else -> {
                val intent = Intent(this, LoginActivity::class.java)
                // Asks the login screen to offer a guest option; its result comes back through
                // onLoginResult.
                intent.putExtra("extra-show-guest-login-button", true)
                loginLauncher.launch(intent)
            }
        }
    }

    private fun onAcceptClicked(view: View) {
        AppUtils2.logEvent(
            this,
            "tos_accept_button_click",
            AppUtils.buildAnalyticsBundle(CityData.getInstance().config)
        )

        // Based on SDK version, check if user has asked previously to user to allow notification
        val notificationsRequested =
            sharedPreferences.contains(PermissionsRequestActivity.NOTIFICATION_REQUESTED_KEY)
        // The prompt path is taken when the key is missing or stored as false. Once either prompt
        // path has stored true, later taps skip straight to detectCity.
        if (!notificationsRequested ||
            !sharedPreferences.getBoolean(
                PermissionsRequestActivity.NOTIFICATION_REQUESTED_KEY, false,
            )
        ) {
            // Even when never asked, a permission already granted skips the prompt and goes to
            // detectCity.
            if (ContextCompat.checkSelfPermission(
                    this,
                    "android.permission.POST_NOTIFICATIONS"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                AppUtils2.logEvent(
                    this,
                    "request_permission",
                    AppUtils.buildAnalyticsBundle(CityData.getInstance().config).apply {
                        putString("permission_name", "notifications")
                    })

                // More than SDK version 32 we use standard Android dialog to request permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On the first tap the system prompt is shown and detection continues from
                    // onRequestPermissionsResult; a tap after returning goes directly to
                    // detection.
                    if (!returnedFromPermission) {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf("android.permission.POST_NOTIFICATIONS"),
                            7
                        )
                        // Persist that we have asked for notification permission.
                        sharedPreferences.edit()
                            .putBoolean(PermissionsRequestActivity.NOTIFICATION_REQUESTED_KEY, true)
                            .apply()
                    } else {
                        detectCity()
                    }
                    // when SDK version is 32 or less, we show our own dialog then redirect user to app setting to enable notifications
                } else {
                    // Below API 33 there is no runtime notification permission, so a custom dialog
                    // offers the app settings instead.
                    if (!returnedFromPermission) {
                        showNotificationDialog()
                    } else {
                        detectCity()
                    }
                }
                // Returning here keeps detectCity from running twice, because the prompt or dialog
                // callbacks start it.
                return
            }
        }
        detectCity()
    }

    /**
     * Marking the welcome screen as seen here means any path that reaches the map also skips it on
     * later launches.
     */
    private fun launchMapsActivity() {
        // Mark welcome screen seen
        sharedPreferences
            .edit()
            .putBoolean(PermissionsRequestActivity.welcomeSeenKey(), true)
            .apply()

        val intent = Intent(this@TosActivity, MapsActivity::class.java)
        intent.putExtra("first-launch", true)
        startActivity(intent)

        // Finishing removes this screen from the back stack, so Back from the map does not return
        // to the terms.
        finish()
    }

    /**
     * Shows the loading indicators, then resolves a city config by one of three routes and hands
     * off to navigateNext, launchMapsActivity or launchCountries. Each route hides the indicators
     * itself once it finishes, except where navigation moves away from the screen.
     */
    fun detectCity() {
        binding.loadingBar.visibility = View.VISIBLE
        binding.loadingTxt.visibility = View.VISIBLE

        // A config already found by an earlier call is reused, so navigation happens without any
        // network request.
        if (cityConfig != null) {
            useRemoteCityCheck = false
            navigateNext()
            binding.loadingTxt.visibility = View.GONE
            binding.loadingBar.visibility = View.GONE
            return
        }

        // This is invoked only when detect_user_location is false. A config with cityId above 0 is
        // cached and opens maps. Otherwise the fetch is repeated once through handleCityTask.
        val fetchDefaultCityConfig = {
            fetchCityConfig(this, resources.getInteger(R.integer.company_id)).addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    // The config is stored both as an id and as JSON so later screens can restore
                    // it without fetching again.
                    val config = task.result
                    // if result is not null, save configuration, otherwise redirect to country
                    // selection screen
                    if (config != null && config.cityId > 0) {
                        sharedPreferences.edit()
                            .putInt("pref-current-city", config.cityId).apply()
                        sharedPreferences.edit()
                            .putString("last-city-config-v1", Gson().toJson(config)).apply()
                        launchMapsActivity()
                    } else {
                        // Given the condition under which this lambda runs, this check picks the
                        // second fetch via handleCityTask.
                        if (resources.getBoolean(R.bool.detect_user_location)) {
                            launchCountries()
                        } else {
                            fetchCityConfig(this, resources.getInteger(R.integer.company_id))
                                .addOnCompleteListener { handleCityTask(it) }
                        }
                    }
                } else {
                    // On a failed fetch the indicators are hidden and the user stays here and can
                    // tap accept again.
                    binding.loadingTxt.visibility = View.GONE
                    binding.loadingBar.visibility = View.GONE
                }
            }
        }

        // Driven by a resource flag, so detection by IP or by default config is a build-time
        // choice.
        if (resources.getBoolean(R.bool.detect_user_location)) {
            AppUtils2.logEvent(
                this,
                "get_location_by_ip",
                AppUtils.buildAnalyticsBundle(null)
            )

            val client = OkHttpClient()
            val request = Request.Builder()
                .url("http://ip-api.com/json")
                .build()
            // Collects the country, region and city names from the IP response and passes them
            // along with the coordinates to fetchCityByLocation.
            val params = JSONObject()

            /*
              We use ip-api to get an approximated user location.

              The location obtained is used to look up the city configuration, which
              shortcuts the typical intro flow.
             */
            FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {
                // Network failure leads to navigateNext with the remote city check on, not to an
                // error screen.
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    onLocationError("OkHttpClient onFailure method")
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val responseBody = response.body?.string()
                        val jsonResponse = responseBody?.let { JSONObject(it) }
                        // optDouble returns NaN when a key is missing or not numeric, which is why
                        // the NaN checks below exist; for example, a response without "lat" goes
                        // to onLocationError.
                        val lat = jsonResponse?.optDouble("lat")
                        val lng = jsonResponse?.optDouble("lon")
                        params.put("country", jsonResponse?.optString("country"))
                        params.put("region_name", jsonResponse?.optString("regionName"))
                        params.put("city", jsonResponse?.optString("city"))

                        if (lat != null && lng != null && !lat.isNaN() && !lng.isNaN()) {
                            val latLng = LatLng(lat, lng)
                            val ualabeeUser = UalabeeUser.getInstance()
                            // The approximate location is stored on the user singleton so later
                            // code has a position before any real location fix.
                            val location = Location("ip-api-com-provider")
                                .apply { latitude = lat; longitude = lng }
                            ualabeeUser.location = location

                            fetchCityByLocation(latLng, this@TosActivity, "TosActivity", params)
                                .addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        val resultConfig = task.result
                                        // The result is handled inside runOnUiThread because it
                                        // changes views and starts activities.
                                        runOnUiThread {
                                            if (resultConfig != null && resultConfig.cityId > 0) {
                                                sharedPreferences.edit()
                                                    .putInt(
                                                        "pref-current-city",
                                                        resultConfig.cityId
                                                    )
                                                    .apply()
                                                sharedPreferences.edit()
                                                    .putString(
                                                        "last-city-config-v1",
                                                        Gson().toJson(resultConfig)
                                                    )
                                                    .apply()

                                                CityData.getInstance().config = resultConfig
                                                // Turning off the remote check makes navigateNext
                                                // ignore the city-unavailable flag, since a city was
                                                // found.
                                                useRemoteCityCheck = false
                                                navigateNext()
                                                binding.loadingTxt.visibility = View.GONE
                                                binding.loadingBar.visibility = View.GONE
                                                // Cached only after navigation, so a later call to
                                                // detectCity reuses this config without asking the
                                                // network.
                                                this@TosActivity.cityConfig = resultConfig
                                            } else {
                                                // A result with no city or a cityId of 0 or below
                                                // counts as a failed detection.
                                                onLocationError("configCiudad obtained by getCityByLocation null")
                                            }
                                        }
                                    } else {
                                        onLocationError("getCityByLocation unsuccessful")
                                    }
                                }
                        } else {
                            onLocationError("latitude or longitude null")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        onLocationError("OkHttpClient onResponse method catch")
                    }
                }
            })
        } else {
            fetchDefaultCityConfig()
        }
    }

    /**
     * Every failed detection route ends here: the failure is recorded with its reason and
     * navigation continues with the remote city check on.
     */
    fun onLocationError(message: String) {
        FirebaseCrashlytics.getInstance()
            .recordException(Exception("Failed to get user location via IP - $message"))
        useRemoteCityCheck = true
        navigateNext()
    }

    /**
     * Handles the repeated default fetch: a valid city goes to the map, a missing one to country
     * selection, and a failed task only hides the indicators.
     */
    private fun handleCityTask(task: Task<*>) {
        if (task.isSuccessful && task.result != null) {
            // The task is typed with a wildcard, so its result is cast back to the city config
            // type.
            val result = task.result as ConfigCiudad?
            if (result != null && result.cityId > 0) {
                sharedPreferences
                    .edit()
                    .putInt("pref-current-city", result.cityId)
                    .apply()

                sharedPreferences.edit()
                    .putString("last-city-config-v1", Gson().toJson(result)).apply()
                launchMapsActivity()
            } else {
                // City not found, also on the repeated fetch: the rider picks one
                launchCountries()
            }
        } else {
            binding.loadingTxt.visibility = View.GONE
            binding.loadingBar.visibility = View.GONE
        }
    }

    /**
     * Handles city not available case, by marking the welcome screen as seen
     * and opening the country selection screen.
     */
    fun onCityUnavailable() {
        sharedPreferences
            .edit()
            .putBoolean(PermissionsRequestActivity.welcomeSeenKey(), true)
            .apply()

        launchCountries()
    }

    /**
     * The banner text is passed as a string resource id, not as text.
     */
    private fun launchCountries() {
        val intent = Intent(this, CountriesActivity::class.java)
        intent.putExtra("show-banner-text", R.string.countrySelection_subwayWarning)
        countriesLauncher.launch(intent)
    }

    /**
     * Any result other than OK leaves the user on this screen to accept again.
     */
    private fun onCountriesResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            launchMapsActivity()
        }
    }

    /**
     * Only a successful login moves on; the remaining choice depends on whether detection found a
     * city.
     */
    private fun onLoginResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            if (useRemoteCityCheck) {
                onCityUnavailable()
            } else {
                launchMapsActivity()
            }
        }
    }

    /**
     * Parses the HTML, then swaps each URL span for a UrlClickSpan over the same range with the
     * same flags, so links open in-app rather than in a browser.
     */
    private fun setLinkedText(textView: TextView, text: String?) {
        val html = if (text != null) HtmlCompat.fromHtml(text, 0) else null
        val spannable = SpannableStringBuilder(html)
        // With null text the end index is 0, so no spans are found and the view gets empty text.
        val urlSpans =
            spannable.getSpans(0, html?.length ?: 0, URLSpan::class.java)
        for (urlSpan in urlSpans) {
            val spanStart = spannable.getSpanStart(urlSpan)
            val spanEnd = spannable.getSpanEnd(urlSpan)
            val spanFlags = spannable.getSpanFlags(urlSpan)
            val clickableSpan = UrlClickSpan(urlSpan, this)
            spannable.setSpan(clickableSpan, spanStart, spanEnd, spanFlags)
            // The original span is removed so only the in-app handler reacts to the tap.
            spannable.removeSpan(urlSpan)
        }
        textView.text = spannable
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Logs the clicked link, then opens it in WebViewActivity with sharing hidden and a title
     * chosen by the URL.
     */
    private class UrlClickSpan(
        private val urlSpan: URLSpan,
        private val activity: TosActivity,
    ) : ClickableSpan() {

        override fun onClick(view: View) {
            val analyticsBundle = AppUtils.buildAnalyticsBundle(
                CityData.getInstance().config
            )
                .apply { putString("url_clicked", urlSpan.url) }
            AppUtils2.logEvent(activity, "link_click", analyticsBundle)
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("extra-hide-share-action", true)
            // Only an exact match with the terms link gets the terms title; any other link is
            // titled as the privacy policy.
            if (urlSpan.url == activity.getString(R.string.tosLink)) {
                intent.putExtra("title", activity.getString(R.string.tosTitle))
            } else {
                intent.putExtra("title", activity.getString(R.string.privacyPolicy))
            }
            intent.putExtra("url", urlSpan.url)
            activity.startActivity(intent)
        }
    }

    /**
     * Shows our own dialog offering to open the app settings to enable notifications.
     */
    fun showNotificationDialog() {
        // Reuses the shared permission dialog layout, hiding the parts it doesn't need and using
        // the neutral button for opening settings.
        val dialog = Dialog(this)
        val binding = DialogPermissionBinding.inflate(LayoutInflater.from(this))
        dialog.setContentView(binding.root)
        val window = dialog.window
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    this,
                    R.color.transparent,
                )
            )
        )

        // preparing dialog's layout
        binding.titleTxt.visibility = View.GONE
        binding.closeBtn.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources, R.drawable.close_circle, null,
            )
        )
        binding.radarView.visibility = View.GONE

        // fill dialog's texts
        binding.goButton.visibility = View.GONE
        // The neutral container holds the settings button that replaces the hidden go button.
        binding.neutralContainer.visibility = View.VISIBLE
        binding.neutralButton.text = getString(R.string.permission_request_settings)
        binding.mainTxt.text = getString(R.string.permission_request_notificationMainText)
        binding.neutralButton.setOnClickListener {
            onNotificationRationaleAccept(dialog, it)
        }
        binding.runInBackbroundBtn.setOnClickListener {
            onNotificationRationaleDecline(
                dialog,
                it
            )
        }
        // Cancelling by Back or an outside tap continues detection just like declining. The
        // notification key is stored right after show, so later accept taps skip this dialog.
        dialog.setOnCancelListener { onRationaleDismiss(it) }

        // show dialog
        dialog.show()

        // Persist that we have asked for notification permission.
        sharedPreferences.edit()
            .putBoolean(PermissionsRequestActivity.NOTIFICATION_REQUESTED_KEY, true)
            .apply()
    }

    /**
     * Handle user's decision for enabling notification
     * @param dialog dialog confirming user interest
     * @param view button that triggered the callback
     */
    private fun onNotificationRationaleAccept(dialog: Dialog, view: View) {
        // Opens the system settings screen with request code 7. Detection runs from
        // onActivityResult when that screen returns with a matching code, not from this handler.
        PermissionsRequestActivity.startSettingActivity(
            this,
            7
        )
        dialog.dismiss()
    }

    /**
     * Handles user's decision for disabling notification.
     * @param dialog dialog confirming user not interested
     * @param view button that triggered the callback
     */
    private fun onNotificationRationaleDecline(dialog: Dialog, view: View) {
        // We move on with results, there's nothing else we can do.
        detectCity()
        // Detection has already started before the dialog is dismissed.
        dialog.dismiss()
    }

    /**
     * Handles the dialog being cancelled by moving on with city detection
     * @param dialog the cancelled dialog
     */
    private fun onRationaleDismiss(dialog: DialogInterface?) {
        // Without this, cancelling the dialog would leave the user on the terms screen with
        // detection never started.
        detectCity()
    }
}
