/*
 * Shows a user's statistics for one city: distances, saved time, money, CO2 and trees, plus a list
 * of routes, with a button to share them as an image. The city config comes from the launching
 * intent or, when the activity is opened from a link, from the last config saved in shared
 * preferences. If no usable config is found, the link path sends the user to MapsActivity and
 * finishes. setupViews fetches the statistics off the main thread, stores the "result" object in
 * PrefsStore and fills the views from PrefsStore.getConfig(). The share button reads that same
 * stored object, renders a separate layout to a PNG in the cache folder and sends it through a
 * FileProvider URI.
 */
package com.fenrevo.fenrevo.activities

import app.styles.ApiClient
import app.styles.BuildConfig
import app.store.PrefsStore
import app.adapters.TransitRouteAdapter
import app.databinding.UserProfileStatisticsBinding
import base.BaseActivity
import util.AppUtils
import app.util.AppUtils2
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.tasks.cityConfigType
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * Views only get their listeners and data once setupViews runs, which happens only after a
 * non-null cityConfig is found.
 */
class UserProfileStatisticsActivity : BaseActivity() {
    /**
     * Stays null until it is read from the intent or from the stored JSON. The event params, the
     * share text and the help screen all read it later.
     */
    private var cityConfig: ConfigCiudad? = null
    private lateinit var binding: UserProfileStatisticsBinding
    /**
     * Main-thread scope that runs the statistics load. It is tied to this activity so the load can
     * be cancelled in onDestroy.
     */
    private val uiScope = MainScope()

    override fun onDestroy() {
        // Cancelled before super so a suspended await in setupViews does not resume into the views
        // of a destroyed activity.
        uiScope.cancel()
        super.onDestroy()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = UserProfileStatisticsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Uses the same extra key that the help button below passes to WebViewActivity.
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        if (cityConfig != null) {
            setupViews()
        } else {
            // handleDeepLink dereferences PrefsStore.prefs with !!, so it must be set first. Only
            // this branch sets it.
            PrefsStore.prefs =  PreferenceManager.getDefaultSharedPreferences(this)
            handleDeepLink()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, such as after returning from the share chooser, and always passes
        // the intent that started the activity.
        AppUtils2.handleIntent(this, intent)
    }

    private fun handleDeepLink() {
        // Both data and scheme must be present. Otherwise nothing is set up and the activity stays
        // on its bare layout.
        if (intent.data != null && intent.scheme != null) {
            println("getIntent().getData() = " + intent.data)
            println("getIntent().getScheme() = " + intent.scheme)
            // Only these three schemes are handled. Any other scheme falls through without action.
            when (intent.scheme) {
                "https", "http", "examplebus" -> {
                    // cityConfig is still null at this point because the stored config is loaded
                    // below, so the event params are built from null.
                    AppUtils2.logEvent(this, "check_stats_detail", AppUtils.cityEventParams(cityConfig))
                    // There are four outcomes: a signed-in non-anonymous user with a stored config
                    // sees the statistics; one without a stored config goes to MapsActivity; an
                    // anonymous user goes to MapsActivity with the login invite; and with no user
                    // at all, an anonymous sign-in runs first.
                    if (FirebaseAuth.getInstance().currentUser != null) {
                        if (!FirebaseAuth.getInstance().currentUser!!.isAnonymous) {
                            // The getString default is "", so a missing key or an empty stored
                            // value both fail this check.
                            if (PrefsStore.prefs!!.contains("last-city-config-v1")
                                    && PrefsStore.prefs!!.getString("last-city-config-v1","") != null
                                    && PrefsStore.prefs!!.getString("last-city-config-v1","") != ""
                                    ) {
                                val jsonCiudad = PrefsStore.prefs!!.getString("last-city-config-v1","")
                                // If parsing yields null, control falls through to the plain
                                // MapsActivity redirect below.
                                cityConfig = Gson().fromJson(jsonCiudad, cityConfigType)
                                if (cityConfig != null) {
                                    setupViews()
                                    return
                                }
                            }
                            // Reached when there is no stored config or it parsed to null.
                            // finish() removes this activity from the back stack.
                            startActivity(Intent(this, MapsActivity::class.java))
                            finish()
                            return
                        }
                        // Reached only for an anonymous user, who is asked to log in.
                        val intent = Intent(this, MapsActivity::class.java)
                        intent.putExtra("extra-show-login-invite", true)
                        startActivity(intent)
                        finish()
                        return
                    }
                    // Used when there is no current user. The redirect with the login invite waits
                    // until the sign-in call completes.
                    AppUtils2.signInAnonymously(this).addOnCompleteListener {
                        val intent = Intent(this, MapsActivity::class.java)
                        intent.putExtra("extra-show-login-invite", true)
                        startActivity(intent)
                        finish()
                    }
                }
            }
        }

    }

    private fun setupViews() {
        setSupportActionBar(binding.toolbarLayout.toolbar)
        // The loading view stays visible until the coroutine below has filled every field.
        binding.loadingView.visibility = View.VISIBLE
        val window: Window = window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = resources.getColor(R.color.status_bar_color)

        val subtitle = findViewById<TextView>(R.id.tv_user_name_actionbar);
        subtitle.text = getString(R.string.user_profile_stats_subtitle_actionbar,getString(R.string.app_name));
        val activity = this

        // A false value for this resource flag hides the help button. If the flag is true, the
        // button opens a web page instead.
        if (activity.resources?.getBoolean(R.bool.enable_sustainability_kpis_help) == false){
            binding.helpButtonContainer.visibility = View.GONE
        }
        else {
            findViewById<FrameLayout>(R.id.fl_help_btn_stats).setOnClickListener(View.OnClickListener {
                AppUtils2.logEvent(activity, "check_stats_help", AppUtils.cityEventParams(activity.cityConfig))
                val intent = Intent(
                    activity,
                    WebViewActivity::class.java
                )
                intent.putExtra("title", getString(R.string.sustainability_kpis_help_title))
                // The help URL is taken as-is from the remote config key and passed to
                // WebViewActivity.
                val urlHelp =
                    FirebaseRemoteConfig.getInstance().getString("sustainability_kpis_help_url")
                intent.putExtra("url", urlHelp)
                intent.putExtra("extra-config-ciudad", activity.cityConfig)
                activity.startActivity(intent)

            })
        }


        // The await suspends without blocking the UI while requestGeneralStatistics runs on the IO
        // dispatcher.
        uiScope.launch(Dispatchers.Main) {
            val response = requestGeneralStatistics(cityConfig).await()
            // The stored object is the single source for every field below and for the share
            // button. Sharing before this line runs reads whatever PrefsStore held before,
            // possibly null. A null response passes null through the ?. chain.
            PrefsStore.setConfig(response?.getJSONObject("result"))
            binding.toolbarLayout.toolbarTitle.text = getString(R.string.app_user_profile)
            binding.toolbarLayout.toolbarImage.visibility = View.GONE

            // get returns an untyped value that is turned into text. If the config is null, the ?.
            // chain gives null and toString() produces the text "null".
            binding.totalDistanceText.text = activity.resources.getString(
                R.string.distance_traveled_total,
                PrefsStore.getConfig()?.getJSONObject("distance_traveled")?.get("total")
                    .toString()
            )
            binding.walkDistanceText.text = activity.resources.getString(
                R.string.distance_traveled_km,
                PrefsStore.getConfig()?.getJSONObject("distance_traveled")?.get("walk")
                    .toString()
            )
            // Unlike walk and total, transit goes through getInt, so a value such as 12.7 is cut
            // to 12.
            binding.transitDistanceText.text = activity.resources.getString(
                R.string.distance_traveled_km,
                PrefsStore.getConfig()?.getJSONObject("distance_traveled")?.getInt("transit")
                    .toString()
            )
            binding.savedTimeText.text = activity.resources.getString(
                R.string.saved_time,
                PrefsStore.getConfig()?.getJSONObject("saved")?.getInt("time").toString()
            )
            binding.savedMoneyText.text = activity.resources.getString(
                R.string.saved_money,
                PrefsStore.getConfig()?.getJSONObject("saved")?.getInt("money").toString()
            )
            // getDouble keeps the decimals, so 3.5 is shown as "3.5".
            binding.savedCo2Text.text = activity.resources.getString(
                R.string.saved_co2,
              PrefsStore.getConfig()?.getJSONObject("saved")?.getDouble("co2").toString()
            )
            // Trees are shown as the bare number, with no format string.
            binding.savedTreesText.text =
                PrefsStore.getConfig()?.getJSONObject("saved")?.getInt("trees").toString()
            binding.routesList.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            // The adapter receives the "routes" array, or null when no config is stored.
            binding.routesList.adapter =
                TransitRouteAdapter(
                    activity,
                    PrefsStore.getConfig()?.getJSONObject("distance_traveled")?.getJSONArray(
                        "routes"
                    )
                )

            binding.loadingView.visibility =  View.GONE
        }

        binding.toolbarLayout.backButton.setOnClickListener { view: View? -> onBackPressedDispatcher.onBackPressed() }
        binding.shareButton.setOnClickListener(View.OnClickListener {

            AppUtils2.logEvent(activity, "share_stats", AppUtils.cityEventParams(activity.cityConfig))

            // API 30 and above asks for MANAGE_EXTERNAL_STORAGE, while older versions ask for
            // WRITE_EXTERNAL_STORAGE. The code continues right away without waiting for the user's
            // answer.
            if (Build.VERSION.SDK_INT >= 30){
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions(activity,
                        arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE), 0)
                }
            } else {
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions(activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
                }
            }

            //AL COMPARTIR LAS ESTADISTICAS GENERAMOS UNA RELATIVELAYOUT, LA PINTAMOS EN UN CANVAS, CONVERTIMOS EL CANVAS EN UNA
            // IMAGEN Y LUEGO CONVERTIMOS ESTA ULTIMA EN UN ARCHIVO PARA COMPARTIR CON EL USUARIO

            val relativeLayout = RelativeLayout(activity)
            // The share layout is inflated into a RelativeLayout that is never attached to a
            // window. That is why renderToBitmap must measure and lay it out by hand.
            val inflater = LayoutInflater.from(activity)
            inflater.inflate(R.layout.profile_statistics_share_alt, relativeLayout, true)

            val minsSavedValue = relativeLayout
                .findViewById<TextView>(R.id.saved_mins_stat)
            // Uses integer division, so a stored value of 125 becomes 2. With no config, null is
            // passed to the format.
            minsSavedValue.text =
                activity.getString(
                    R.string.share_mins_safe,
                    PrefsStore.getConfig()?.getJSONObject("saved")?.getInt("time")?.div(60)
                )

            val socialTitle = relativeLayout.findViewById<TextView>(R.id.title_same_profile)
            socialTitle.text = getString(R.string.share_stats_title);

            val moneySavedValue = relativeLayout
                .findViewById<TextView>(R.id.saved_money_stat)
            // Pairs the money value with the coin symbol of the city's country.
            moneySavedValue.text = getString(
                R.string.share_money_safe,PrefsStore.getConfig()?.getJSONObject("saved")
                    ?.getInt("money").toString(),activity.cityConfig?.country?.coinSymbol )

            val co2SavedValue = relativeLayout
                .findViewById<TextView>(R.id.saved_co2_stat)
            co2SavedValue.text = activity.getString(
                R.string.saved_co2,
                PrefsStore.getConfig()?.getJSONObject("saved")?.getDouble("co2")
                    .toString()
            )

            val treesSavedValue = relativeLayout
                .findViewById<TextView>(R.id.saved_trees_stat)
            treesSavedValue.text = activity.getString(
                R.string.trees_thanks_to_you,
                PrefsStore.getConfig()?.getJSONObject("saved")?.getInt("trees")
                    .toString()
            )
            // Builds a one-word brand from the app name. For example, "my bus app" becomes "My Bus
            // App" and then "MyBusApp".
            val keywords = activity.resources.getString(R.string.app_name).split(" ")
            var upperCaseProper = keywords.joinToString(" ") {
                it.replaceFirstChar { ch -> ch.uppercaseChar() }
            }
            upperCaseProper = upperCaseProper.filterNot { it.isWhitespace() }

            val br = relativeLayout.findViewById<TextView>(R.id.br_url_on_share)
            br.text = activity.resources.getString(R.string.download_brand_on_share,upperCaseProper)




            // Draws the layout into a fixed 1080x1990 bitmap.
            val bitmap = renderToBitmap(relativeLayout)
            val imagesFolder = File(activity.cacheDir, "images")
            // mkdirs is harmless when the folder already exists.
            imagesFolder.mkdirs()

            // The file name is fixed, so each share overwrites the previous image. PNG is
            // lossless, so the quality value 100 has no effect.
            val stream = FileOutputStream(imagesFolder.toString() + "/examplebus_statistics.png")
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            // Closing the stream flushes the image to disk before its URI is handed to another
            // app.
            stream.close()
            // Rebuilds the path of the file just written so that FileProvider can map it to a
            // content URI.
            val imagePath = File(activity.cacheDir, "images")
            val newFile = File(imagePath, "examplebus_statistics.png")
            // The authority must match a FileProvider declared with a path covering
            // cacheDir/images. Otherwise getUriForFile throws.
            val providerFiles = activity.applicationContext.packageName + ".fileprovider"
            val uri = FileProvider.getUriForFile(activity, providerFiles, newFile)



            if (uri != null) {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                // This grant lets the receiving app read the content URI without any storage
                // permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The MIME type comes from the provider. For a .png file that is image/png.
                shareIntent.setDataAndType(uri, activity.contentResolver.getType(uri))
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                shareIntent.putExtra(Intent.EXTRA_TEXT, activity.resources.getString(R.string.share_short_msg,activity.resources.getString(R.string.app_name)))
                activity.startActivity(Intent.createChooser(shareIntent, activity.resources.getString(R.string.share_msg_title)))
            }



        })
    }

    /**
     * Measures with UNSPECIFIED so the children report their natural sizes, then forces the bounds
     * to 1080x1990 whatever was measured. With ARGB_8888 at 4 bytes per pixel, the bitmap takes
     * 1080*1990*4 = 8,596,800 bytes.
     */
    fun renderToBitmap(view: View): Bitmap {
        // Measure and layout the view with the desired width and height
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        view.measure(
            View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED
            ),
            View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED
            )
        )
        val height = 1990
        val width = 1080
        // Layout gives the view and its children their positions. Without it, draw would paint
        // nothing at size zero.
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(
            width, height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.save()
        canvas.translate(0f, 0f)
        view.draw(canvas)
        canvas.restore()
        return bitmap
    }

    /**
     * POSTs {"city_id": id} and returns a Deferred that the caller awaits. With a null ciudad,
     * org.json's put drops the key, so the body is {}.
     */
    fun requestGeneralStatistics(ciudad: ConfigCiudad?): Deferred<JSONObject?> {
        val urlGeneralStats =
            ApiClient.getBaseUrl() + "sustainability/getGeneralStatistics"
        return GlobalScope.async(Dispatchers.IO) {
            try {
            val jsonBody = JSONObject()
            jsonBody.put("city_id", ciudad?.cityId)
            // The value returned by sendRequest becomes the result of the try expression and
            // therefore of the Deferred.
            ApiClient.sendRequest(
                urlGeneralStats,
                jsonBody,
                "POST",
                BuildConfig.VERSION_CODE,
                null
            )}
            catch (ex:Exception){
                // Any exception turns into a null result. setupViews then stores null, and every
                // field shows "null".
                ex.printStackTrace()
                null
            }
        }
    }


}
