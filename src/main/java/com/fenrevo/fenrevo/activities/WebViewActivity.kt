/*
 * Shows either a web page or a block of HTML in a WebView under a toolbar. The content comes from
 * intent extras or, when neither "html-content" nor "url" is given, from a deep link in the
 * intent's data. Every navigation the page starts is checked against a JSON array of blocked
 * substrings from Firebase Remote Config and against a fixed set of external schemes; matches go
 * to other apps instead of loading in place. When openedBy is 0, a recharge banner and a one-time
 * disclaimer dialog are shown. Pages the WebView downloads go through DownloadManager, and a
 * snackbar offers to open the finished file. onCreate has to read the extras before handleIntent
 * or loadContent run, because both read url, htmlContent, pageTitle and openedBy.
 */
package com.fenrevo.fenrevo.activities

import base.BaseActivity
import app.databinding.DialogRechargeBinding
import app.databinding.WebScreenBinding
import app.styles.ApiClient
import util.AppUtils
import util.CommonUtils
import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.DrawableCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CardType
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.CityInfo
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.configCiudadType
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

class WebViewActivity : BaseActivity() {

    /**
     * View binding, inflated first thing in onCreate. Every view access in this class goes through
     * it.
     */
    private lateinit var binding: WebScreenBinding
    /**
     * Assigned only from the "extra-config-ciudad" extra or from the cached city config in the
     * card_recharge deep link branch. A caller that passes open-by 0 must also pass that extra,
     * because the banner code reads configCiudad.cardTypes[0] right away.
     */
    lateinit var configCiudad: ConfigCiudad

    /**
     * Takes precedence over url in loadContent. It may hold real HTML or a single https link
     * wrapped in paragraph tags, which loadContent unwraps and loads as a URL.
     */
    var htmlContent: String? = null
    var cityInfo: CityInfo? = null
    /**
     * -1 means no city is known. It is set from configCiudad.cityId only when the config extra is
     * present.
     */
    var cityId = -1
    private var menu: Menu? = null
    /**
     * The start URL. Only onCreate, the live_trip_share and card_recharge deep link branches, and
     * the token callback write it. Pages the user later navigates to never update it, so the plain
     * share action sends this value.
     */
    var url: String? = null
    var pageTitle: String? = null
    private lateinit var connectivityReceiver: BroadcastReceiver
    private lateinit var preferences: SharedPreferences

    /**
     * City id parsed from a city_info deep link. When it is not -1, it wins over cityId in the
     * open_webview and share_city_info analytics parameters.
     */
    private var pathCityId = -1

    // 0: Opened by user, recharge card
    // 1: Opened by notification click
    var openedBy = -1

    /**
     * Name guessed for the most recent download and read by openDownloadedFile. Each new download
     * overwrites it, so "Open" on an older snackbar opens the newest file.
     */
    private var downloadFileName: String? = null

    companion object {}

    /**
     * The order matters: read the extras, configure the WebView and its client, set up the banner
     * for openedBy 0, then load content. Only after that are the analytics logged, so a pathCityId
     * set synchronously by handleIntent is already available.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WebScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Back walks through the WebView's history before leaving the screen. After stepping back,
        // originalUrl is compared with the remote marketplace_url prefix to hide the recharge
        // banner, except when the screen was opened for recharge (openedBy 0).
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.browserWebview.canGoBack()) {
                    binding.browserWebview.goBack()
                    val url = binding.browserWebview.originalUrl.toString()
                    if (url.startsWith(FirebaseRemoteConfig.getInstance().getString("marketplace_url"))) {
                        if (openedBy != 0) {
                            hideRechargeBanner()
                        }
                    }
                } else {
                    navigateBack()
                }
            }
        })

        // Registered in onResume and unregistered in onPause, so it only listens while the screen
        // is in the foreground. Any connectivity change that leaves no connected network shows a
        // toast and closes the screen.
        connectivityReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!isNetworkAvailable()) {
                    Toast.makeText(this@WebViewActivity, R.string.error_new_connection, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        htmlContent = intent.getStringExtra("html-content")
        url = intent.getStringExtra("url")
        // Checking for the extra before assigning keeps configCiudad uninitialized, and cityId at
        // -1, when the caller did not send a config.
        if (intent.getParcelableExtra<Parcelable>("extra-config-ciudad") != null) {
            configCiudad = intent.getParcelableExtra("extra-config-ciudad")!!
            cityId = configCiudad.cityId
        }
        cityInfo = intent.getParcelableExtra("city-info")
        pageTitle = intent.getStringExtra("title")

        // Missing extra gives -1. Only 0 (recharge) and 1 (notification) change behaviour below,
        // and resetToDefaultTitle can later switch the value to 0.
        openedBy = intent.getIntExtra("open-by", -1)

        setSupportActionBar(binding.browserToolbar.toolbar)
        binding.browserProgress.visibility = View.VISIBLE
        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)

        // Scripts, script-opened windows, multiple windows and DOM storage are turned on for the
        // hosted pages. Local file access stays off.
        binding.browserWebview.settings.javaScriptEnabled = true
        binding.browserWebview.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.browserWebview.settings.allowFileAccess = false
        binding.browserWebview.settings.setSupportMultipleWindows(true)
        binding.browserWebview.settings.domStorageEnabled = true
        binding.browserWebview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                binding.browserProgress.visibility = View.GONE
            }

            // Returning true stops the WebView from loading the request, and false lets it load in
            // place. The remote "webview_url_blacklist" value must be a JSON array of strings. It
            // is parsed again on every navigation and stored in CommonUtils.deeplinksBlacklist,
            // which loadContent overwrites the same way.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                var shouldAddCloseExtra = false
                var proceed = true
                val urlBlackList = FirebaseRemoteConfig.getInstance().getString("webview_url_blacklist")
                val arrayBlackList = JSONArray(urlBlackList)
                val blacklist: MutableList<String> = ArrayList()
                for (i in 0 until arrayBlackList.length()) {
                    blacklist.add(arrayBlackList.getString(i))
                }
                CommonUtils.deeplinksBlacklist = blacklist.toTypedArray<String>()
                var isBlackListed = false
                for (item in CommonUtils.deeplinksBlacklist) {
                    if (request?.url.toString().contains(item, true)) {
                        isBlackListed = true
                    }
                }
                val url = request?.url.toString()
                try {
                    // Blocked URLs and app-store, mail, phone, ualabee and WhatsApp links are
                    // handed to the system with ACTION_VIEW in a new task. true is returned so the
                    // WebView does not try to load them itself.
                    if (isBlackListed ||
                        url.startsWith("market://") ||
                        url.startsWith("https://play.google.com/store/apps/details") ||
                        url.startsWith("mailto://") ||
                        url.startsWith("tel://") ||
                        url.startsWith("ualabee://") ||
                        url.startsWith("whatsapp://") ||
                        url.startsWith("https://api.whatsapp.com")
                    ) {
                        val viewIntent = Intent(Intent.ACTION_VIEW, request?.url)
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(viewIntent)
                        return true
                    } else if (url.startsWith("intent://")) {
                        // Parses the intent: URI, including its extras. If no activity can handle
                        // the result, startActivity throws ActivityNotFoundException, and the
                        // catch block below handles it.
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        // Only let web links open browsable activities, never an explicit component
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        startActivity(intent)
                        return true
                    } else {
                        if (url.startsWith(FirebaseRemoteConfig.getInstance().getString("marketplace_url")) &&
                            openedBy != 0
                        ) {
                            hideRechargeBanner()
                        } else {
                            shouldAddCloseExtra = url.startsWith("fb://")
                        }
                        proceed = shouldAddCloseExtra
                    }
                } catch (e: Exception) {
                    if (!url.startsWith("intent://")) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        return true
                    } else {
                        try {
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            if (intent != null) {
                                // Only let web links open browsable activities, never an explicit component
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.component = null
                                intent.selector = null
                                startActivity(intent)
                            }
                        } catch (notFoundE: ActivityNotFoundException) {
                            val fallbackUrl = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url")
                            if (fallbackUrl != null) {
                                binding.browserWebview.loadUrl(fallbackUrl)
                                return true
                            }
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            return true
                        }
                    }
                }
                if (shouldAddCloseExtra) {
                    return true
                }
                return proceed
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                try {
                    if (url!!.startsWith("http://app.example") ||
                        url.startsWith("https://app.example")
                    ) {
                        return false
                    } else if (url.startsWith("ualabee://") ||
                        url.startsWith("whatsapp://") ||
                        url.startsWith("https://api.whatsapp.com")) {
                        // Overwrites the data of the activity's own intent so that handleIntent,
                        // which reads only the intent, dispatches this link as if the app had been
                        // opened by it.
                        intent.data = Uri.parse(url)
                        handleIntent()
                    } else {
                        view!!.loadUrl(url)
                        if (url.startsWith(FirebaseRemoteConfig.getInstance().getString("marketplace_url"))
                        ) {
                            hideRechargeBanner()
                        }
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
                return true
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
            }

            // The super call already cancels the request. Both dialog buttons also call cancel, so
            // a page with a certificate error never proceeds and the dialog only informs the user.
            // It is shown only while the activity is not finishing, because adding a window to a
            // finishing activity can throw.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                val builder = AlertDialog.Builder(this@WebViewActivity)
                builder.setMessage(R.string.allow_ssl_error)
                builder.setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int -> handler?.cancel() }
                builder.setNegativeButton(R.string.cancel) { _: DialogInterface?, _: Int -> handler?.cancel() }
                val dialog = builder.create()
                if (!isFinishing) {
                    dialog.show()
                }
            }
        }

        // The recharge entry point needs configCiudad with at least one card type; the first
        // card's name fills the banner text. Tapping the status text always reopens the
        // disclaimer.
        if (openedBy == 0) {
            binding.browserErrorLayout.visibility = View.VISIBLE
            binding.browserErrorText.text = getString(R.string.recharge_banner_generic_text, getString(R.string.app_name), configCiudad.cardTypes[0].name)
            binding.browserStatusText.setOnClickListener {
                showRechargeDisclaimer(configCiudad.cardTypes[0], true)
            }
            // The disclaimer opens by itself until the user accepts it once. The accept button in
            // showRechargeDisclaimer sets this flag.
            if (!preferences.getBoolean("pref-key-online-recharge-disclaimer", false)) {
                showRechargeDisclaimer(configCiudad.cardTypes[0], false)
            }
        }

        if (openedBy == 1) {
            CommonUtils.logFirebaseEvent(this, "pmf_notification_clicked", AppUtils.cityEventParams(CityData.instance.config))
        }

        // A deep link is handled only when the caller supplied neither inline HTML nor a URL.
        // Otherwise the extras are loaded directly.
        if (htmlContent == null && url == null) {
            handleIntent()
        } else {
            loadContent()
        }
        // The city id prefers the deep-link id. For example, pathCityId 12 and cityId 5 log "12",
        // while pathCityId -1 and cityId 5 log "5". With both at -1, no city_id is logged.
        val params = Bundle()
        if (pathCityId != -1) {
            params.putString("city_id", pathCityId.toString())
        } else if (cityId != -1) {
            params.putString("city_id", cityId.toString())
        }
        if (UalabeeUser.getInstance().location != null) {
            params.putDouble("lat", UalabeeUser.getInstance().location.latitude)
            params.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        params.putString("url", url)
        params.putString("user_gender", UalabeeUser.getInstance().gender)
        params.putString("user_id", UalabeeUser.getInstance().userId)
        CommonUtils.logFirebaseEvent(this, "open_webview", params)
    }

    override fun onResume() {
        super.onResume()
        CommonUtils.checkDeeplink(this, intent)
        // The receiver is registered on every resume and released in onPause, which keeps
        // registrations paired one to one.
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    public override fun onPause() {
        super.onPause()
        unregisterReceiver(connectivityReceiver)
    }

    /**
     * Returns false when the system reports no active network, or when the active one is not
     * connected.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that handleIntent, which reads only the activity's intent,
        // sees the new link's data.
        setIntent(intent)
        handleIntent()
    }

    /**
     * Dispatches on the scheme of the intent data, and does nothing when the data or the scheme is
     * null. Some branches finish the screen and return early. The city_info branch finishes its
     * work asynchronously in a Firestore callback.
     */
    private fun handleIntent() {
        if (intent.data != null && intent.scheme != null) {
            println("getIntent().getData() = " + intent.data)
            println("getIntent().getScheme() = " + intent.scheme)
            // Targets the main package first, then the business package, and launches only when
            // the package lookup succeeds. If neither is installed, nothing is started.
            if (intent.scheme == "whatsapp") {
                val pkgName = "com.whatsapp"
                try {
                    packageManager.getPackageInfo(pkgName, PackageManager.GET_META_DATA)
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_VIEW
                    sendIntent.type = "text/plain"
                    sendIntent.setPackage(pkgName)
                    sendIntent.data = intent.data!!
                    startActivity(sendIntent)
                } catch (e: PackageManager.NameNotFoundException) {
                    try {
                        val pkgNameB = "com.whatsapp.w4b"
                        packageManager.getPackageInfo(pkgNameB, PackageManager.GET_META_DATA)
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_VIEW
                        sendIntent.type = "text/plain"
                        sendIntent.setPackage(pkgNameB)
                        sendIntent.data = intent.data!!
                        startActivity(sendIntent)
                    } catch (e: PackageManager.NameNotFoundException) {
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_VIEW
                        sendIntent.type = "text/plain"
                        sendIntent.data = intent.data!!
                        e.printStackTrace()
                    }
                }
            } else if (intent.scheme != "ualabee" && intent.scheme != "http" && intent.scheme != "https") {
                startActivity(Intent(Intent.ACTION_VIEW).setData(intent.data))
            } else {
                // For http, https and ualabee links, an api.whatsapp.com host is first handed to
                // that package when it is installed. Matching on the path then continues either
                // way.
                val uri = intent.data!!
                if (uri.host == "api.whatsapp.com") {
                    val pkgName = "com.whatsapp"
                    try {
                        packageManager.getPackageInfo(pkgName, PackageManager.GET_META_DATA)
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_VIEW
                        sendIntent.type = "text/plain"
                        sendIntent.setPackage(pkgName)
                        sendIntent.data = intent.data
                        startActivity(sendIntent)
                    } catch (e: PackageManager.NameNotFoundException) {
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_VIEW
                        sendIntent.type = "text/plain"
                        sendIntent.data = intent.data
                        e.printStackTrace()
                    }
                }

                val deepLink = intent.data!!
                if ((deepLink.pathSegments.size >= 1 && deepLink.pathSegments[0] == "city_info") || deepLink.host == "city_info") {
                    if (intent.data!!.host == "city_info") {
                        if (intent.data!!.pathSegments.isEmpty()) {
                            startActivity(Intent(this, CityInfoActivity::class.java))
                            finish()
                            return
                        }
                        if (intent.data!!.pathSegments[0] != null) {
                            if (intent.data!!.pathSegments[0] != "") {
                                pathCityId = intent.data!!.pathSegments[0].toInt()
                            }
                        }
                    } else {
                        val cityInfoUri = intent.data!!
                        if (cityInfoUri.pathSegments.size > 1 && cityInfoUri.pathSegments[1] != null) {
                            if (intent.data!!.pathSegments[1] != "") {
                                pathCityId = intent.data!!.pathSegments[1].toInt()
                            }
                        }
                    }
                    // A link with an empty or missing city segment leaves pathCityId at -1, so the
                    // user gets a retry toast and the screen closes.
                    if (pathCityId == -1) {
                        Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_SHORT).show()
                        finish()
                        return
                    }
                    val infoId = intent.data!!.lastPathSegment
                    // Uses the last city config cached in preferences as JSON under
                    // "last-city-config-v1". When that entry is missing or empty, the user is sent
                    // to MapsActivity instead.
                    val ciudadJson = preferences.getString("last-city-config-v1", "")

                    val inCity: ConfigCiudad? =
                        if (preferences.contains("last-city-config-v1") && ciudadJson != null && ciudadJson != "") {
                            Gson().fromJson<ConfigCiudad>(ciudadJson, configCiudadType)
                        } else {
                            null
                        }
                    if (inCity != null) {
                        // Reads "/cities/{pathCityId}/info/{infoId}". The CityInfo it builds
                        // carries the cached city's id, not pathCityId. The screen stays blank
                        // until the read completes, and a failed or missing document shows an
                        // error and finishes.
                        CommonUtils.getFirestore().document("/cities/$pathCityId/info/$infoId").get()
                            .addOnCompleteListener { cityInfoDocTask: Task<DocumentSnapshot> ->
                                if (cityInfoDocTask.isSuccessful && cityInfoDocTask.result != null && cityInfoDocTask.result!!.exists()) {
                                    cityInfo = CityInfo(cityInfoDocTask.result!!, inCity.cityId.toString())
                                    // Missing content or title becomes an empty string.
                                    // loadContent then loads an empty HTML page and sets an empty
                                    // title.
                                    htmlContent = if (cityInfo!!.content != null) cityInfo!!.content else ""
                                    pageTitle = if (cityInfo != null && cityInfo!!.title != null) cityInfo!!.title else ""
                                    loadContent()
                                } else {
                                    Toast.makeText(this@WebViewActivity, R.string.error_unknown, Toast.LENGTH_LONG).show()
                                    finish()
                                }

                            }
                        return
                    } else {
                        startActivity(Intent(this, MapsActivity::class.java))
                        finish()
                        return
                    }
                } else if (deepLink.pathSegments.size >= 1 && deepLink.pathSegments[0] == "live_trip_share" || deepLink.host == "live_trip_share") {
                    url = intent.data.toString()
                    pageTitle = getString(R.string.share_action)
                    loadContent()
                } else if (deepLink.pathSegments.size >= 1 && deepLink.pathSegments[0] == "card_recharge" || deepLink.host == "card_recharge") {
                    // Recharge needs the cached city config with a first card type that has a
                    // rechargeUrl. Anything less sends the user to MapsActivity.
                    if (preferences.contains("last-city-config-v1") &&
                        preferences.getString("last-city-config-v1", "") != null &&
                        preferences.getString("last-city-config-v1", "") != ""
                    ) {
                        val ciudadJson = preferences.getString("last-city-config-v1", "")
                        configCiudad = Gson().fromJson(ciudadJson, configCiudadType)
                        if (configCiudad.cardTypes.size > 0 &&
                            configCiudad.cardTypes[0].rechargeUrl != null) {
                            binding.browserErrorLayout.visibility = View.VISIBLE
                            binding.browserErrorText.text = getString(R.string.recharge_banner_generic_text, getString(R.string.app_name), configCiudad.cardTypes[0].name)
                            binding.browserStatusText.setOnClickListener {
                                showRechargeDisclaimer(configCiudad.cardTypes[0], true)
                            }
                            if (!preferences.getBoolean("pref-key-online-recharge-disclaimer", false)) {
                                showRechargeDisclaimer(configCiudad.cardTypes[0], false)
                            }
                            url = configCiudad.cardTypes[0].rechargeUrl
                            UalabeeUser.getInstance().ensureValidToken(this).addOnCompleteListener {
                                if (it.isSuccessful) {
                                    ApiClient.post(ApiClient.getBaseUrl() + "auth/getCustomToken", "{}").addOnCompleteListener {
                                        if (it.isSuccessful) {
                                            val result: JSONObject? = it.result
                                            val customToken = result!!.getString("customToken")
                                            url += "&custom_token=$customToken"
                                            resetToDefaultTitle()
                                        } else {
                                            resetToDefaultTitle()
                                            if (it.exception != null) {
                                                it.exception!!.printStackTrace()
                                            }
                                            FirebaseCrashlytics.getInstance()
                                                .recordException(it.exception
                                                    ?: Exception("Unknown exception getCustomToken recharge_card"))
                                        }
                                    }
                                } else {
                                    resetToDefaultTitle()
                                    if (it.exception != null) {
                                        it.exception!!.printStackTrace()
                                    }
                                    FirebaseCrashlytics.getInstance()
                                        .recordException(it.exception
                                            ?: Exception("Unknown exception ensureValidToken recharge_card"))
                                }
                            }
                        } else {
                            startActivity(Intent(this, MapsActivity::class.java))
                            finish()
                        }
                    } else {
                        startActivity(Intent(this, MapsActivity::class.java))
                        finish()
                    }
                }
            }
        }
    }

    private fun loadContent() {
        if (pageTitle != null) {
            setTitle(pageTitle)
        } else {
            setTitle(getString(R.string.app_name))
        }
        if (htmlContent != null) {
            var f = htmlContent!!.replace("<p>", "")
            f = f.replace("</p>", "")
            f = f.trim()
            val lower = f.lowercase(Locale.getDefault())
            if (lower.startsWith("https://")) {
                if (f.startsWith(FirebaseRemoteConfig.getInstance().getString("marketplace_url"))) {
                    if (openedBy != 0) {
                        hideRechargeBanner()
                    }
                }
                binding.browserWebview.loadUrl(f)
            } else {
                binding.browserWebview.loadData(htmlContent!!, "text/html", "UTF-8")
            }
        } else if (url != null) {
            if (url!!.startsWith(FirebaseRemoteConfig.getInstance().getString("marketplace_url"))) {
                if (openedBy != 0) {
                    hideRechargeBanner()
                }
            }
            // When a start URL matches the remote blacklist, it is opened by another app and this
            // screen finishes. When the screen is the task root, finishAndRemoveTask also removes
            // the now-empty task.
            val urlBlackList = FirebaseRemoteConfig.getInstance().getString("webview_url_blacklist")
            val arrayBlackList = JSONArray(urlBlackList)
            val blacklist: MutableList<String> = ArrayList()
            for (i in 0 until arrayBlackList.length()) {
                blacklist.add(arrayBlackList.getString(i))
            }
            CommonUtils.deeplinksBlacklist = blacklist.toTypedArray<String>()
            var isBlackListed = false
            for (item in CommonUtils.deeplinksBlacklist) {
                if (url.toString().contains(item, true)) {
                    isBlackListed = true
                }
            }

            if (!isBlackListed) {
                binding.browserWebview.loadUrl(url!!)
            } else {
                val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                this@WebViewActivity.startActivity(viewIntent)
                if (isTaskRoot) {
                    finishAndRemoveTask()
                }
                this@WebViewActivity.finish()
            }
        }

        // The listener is replaced on each loadContent call. Each download registers its own
        // completion receiver. That receiver ignores broadcasts for other download ids and
        // unregisters itself after its own download completes.
        binding.browserWebview.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            downloadFileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            val request = DownloadManager.Request(Uri.parse(url))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Saves to the public Downloads directory under the guessed name. openDownloadedFile
            // rebuilds the same path from downloadFileName.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName)
            val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = downloadManager.enqueue(request)
            Toast.makeText(applicationContext, getString(R.string.state_file_download_started), Toast.LENGTH_LONG).show()
            registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
                    unregisterReceiver(this)
                    CommonUtils.makeSnackbar(binding.browserLayout, getString(R.string.state_file_download_completed), Snackbar.LENGTH_SHORT)
                        .setAction(getString(R.string.action_open)) { _: View? -> requestStoragePermission() }
                        .show()
                }
            }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
    }

    /**
     * The share icon is tinted with the primary color unless the caller passed
     * "extra-hide-share-action". On the rewards tickets page, share is hidden and help is shown
     * instead. menu_share is inflated if needed, because help is looked up in the same menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu

        if (!intent.getBooleanExtra("extra-hide-share-action", false)) {
            menuInflater.inflate(R.menu.menu_share, menu)
            val icon = menu.findItem(R.id.share).icon
            val wrappedIcon = DrawableCompat.wrap(icon!!)
            DrawableCompat.setTint(wrappedIcon, ContextCompat.getColor(this, R.color.colorPrimary))
            val shareItem: MenuItem = menu.findItem(R.id.share)
            shareItem.icon = wrappedIcon
        }

        if (url != null && url!!.startsWith("https://" + getString(R.string.web_domain) + "/rewards/tickets")) {
            if (menu.findItem(R.id.share) == null) {
                menuInflater.inflate(R.menu.menu_share, menu)
            }
            menu.findItem(R.id.share).isVisible = false
            menu.findItem(R.id.help).isVisible = true
        }
        return true
    }

    private fun openDownloadedFile() {
        val path = Environment.getExternalStorageDirectory().toString() + "/" +
                Environment.DIRECTORY_DOWNLOADS + "/" + downloadFileName
        val file = File(path)
        var uri = Uri.fromFile(file)
        val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val openFileIntent = Intent(Intent.ACTION_VIEW)
            openFileIntent.setDataAndType(uri, mimeType)
            openFileIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(openFileIntent)
        } else {
            uri = FileProvider.getUriForFile(this, "com.fenrevo.fenrevo.fileprovider", file)
            val openFileIntent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType)
            openFileIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(openFileIntent)
        }
    }

    /**
     * Request code 1 must match the branch in onRequestPermissionsResult, which opens the file
     * once the permission is granted.
     */
    private fun requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                1)
        } else {
            openDownloadedFile()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openDownloadedFile()
                } else {
                    Toast.makeText(this, R.string.error_permission_deny, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Routes through the dispatcher, so the toolbar's Up button follows the same
                // WebView-history back logic as the system Back button.
                onBackPressedDispatcher.onBackPressed()
                return true
            }
            R.id.help -> {
                // Clicks the page's "faq_button" element. If the page has no such element, the
                // script fails inside the page and nothing happens in the app.
                binding.browserWebview.evaluateJavascript("document.getElementById('faq_button').click();", null);
                return true
            }
            R.id.share -> {
                // Sharing takes one of three forms. City info needs both cityInfo and cityId other
                // than -1. The recharge link is used when openedBy is 0. Otherwise a plain-text
                // link to the start URL is shared, not the page currently shown.
                if (cityInfo != null && cityId != -1) {
                    val params = Bundle()
                    params.putString("id", cityInfo!!.cityInfoId)
                    params.putString("title", cityInfo!!.title)
                    if (pathCityId != -1) {
                        params.putString("city_id", pathCityId.toString())
                    } else {
                        params.putString("city_id", cityId.toString())
                    }
                    if (UalabeeUser.getInstance().location != null) {
                        params.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                        params.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                    }
                    params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
                    params.putString("user_gender", UalabeeUser.getInstance().gender)
                    params.putString("user_id", UalabeeUser.getInstance().userId)
                    CommonUtils.logFirebaseEvent(this, "share_city_info", params)
                    // Needs a signed-in Firebase user, because the display name is read with !!.
                    // The name is URI-encoded before it goes into the query string.
                    val referrerName = FirebaseAuth.getInstance().currentUser!!.displayName
                    var url = "https://app.example/city_info/" + cityId + "/" + cityInfo!!.cityInfoId +
                            "?invitedby=" + UalabeeUser.getInstance().userId +
                            "&referrerName=" + Uri.encode(referrerName) +
                            "&logEvent=share_city_info"
                    val title: String? = "Información de " + getString(R.string.app_name) + " - " + cityInfo!!.title
                    val description: String? = cityInfo!!.description
                    val deeplink: String? = getString(R.string.deeplink_generic_title)
                    val shareTitle: String? = getString(R.string.deeplink_generic_text, getString(R.string.app_name))
                    CommonUtils.shareDeeplink(url, title, description, deeplink, shareTitle, null, this, false, true)
                } else if (openedBy == 0) {
                    val title: String? = getString(R.string.recharge_dialog_title)
                    val description: String? = getString(R.string.recharge_dialog_disclaimer_text, getString(R.string.app_name), configCiudad.cardTypes[0].name)
                    val deeplink: String? = getString(R.string.deeplink_recharge_card_title)
                    val shareText: String? = ""
                    CommonUtils.shareDeeplink("https://app.example/card_recharge", title, description, deeplink, shareText, null, this, false, true)
                } else {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Mira este link compartido desde " + getString(R.string.app_name) + ": " + url)
                    try {
                        startActivity(Intent.createChooser(shareIntent, url))
                    } catch (ex: ActivityNotFoundException) {
                        CommonUtils.makeSnackbar(binding.browserLayout, "No tienes una app para compartir", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show()
                    }
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /** Leaves the page once the web view has no history left to go back through. */
    private fun navigateBack() {
        finish()
    }

    /**
     * Called when the token request finishes, whether it succeeded or failed. Setting openedBy to
     * 0 keeps the banner visible on marketplace URLs and makes sharing use the recharge branch;
     * loadContent then loads the possibly token-extended url.
     */
    private fun resetToDefaultTitle() {
        pageTitle = getString(R.string.recharge_banner_title)
        openedBy = 0
        loadContent()
    }

    private fun hideRechargeBanner() {
        // Hides the banner and switches the toolbar title to the recharge title. Callers skip this
        // when openedBy is 0.
        binding.browserErrorLayout.visibility = View.GONE
        setTitle(getString(R.string.recharge_banner_title))
    }

    /**
     * Every caller passes configCiudad.cardTypes[0], so the disclaimer text and the logged card
     * fields describe the same card. Only the accept button stores the preference flag. Closing
     * the dialog any other way leaves the flag unset, so onCreate (when open-by is 0) and the
     * card_recharge deep link branch open the disclaimer again.
     */
    private fun showRechargeDisclaimer(type: CardType, fromButton: Boolean) {
        val dialog = Dialog(this)
        val dialogBinding = DialogRechargeBinding.inflate(LayoutInflater.from(this))
        dialog.setContentView(dialogBinding.root)
        dialogBinding.titleView.visibility = View.GONE
        dialogBinding.disclaimerText.text = type.rechargeDisclamerText
        (dialog.window?.setBackgroundDrawableResource(R.color.colorBackgroundDarkTransparent))
        dialogBinding.acceptButton.setOnClickListener {
            preferences.edit().putBoolean("pref-key-online-recharge-disclaimer", true).apply()
            dialog.dismiss()
            val params = Bundle()
            params.putString("user_id", UalabeeUser.getInstance().userId)
            params.putString("os", "android")
            if (UalabeeUser.getInstance().location != null) {
                params.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                params.putDouble("lng", UalabeeUser.getInstance().location.longitude)
            }
            params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
            params.putString("user_gender", UalabeeUser.getInstance().gender)
            params.putString("city_id", configCiudad.cityId.toString())
            params.putInt("card_type_id", configCiudad.cardTypes[0].cardTypeId)
            params.putString("card_type_name", configCiudad.cardTypes[0].name)
            CommonUtils.logFirebaseEvent(this, "card_recharge_online_accept", params)
        }
        dialog.show()
    }
}
