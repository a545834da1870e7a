package app.util

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.provider.MediaStore
import android.provider.Settings
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import androidx.work.WorkManager
import app.styles.ApiClient
import app.styles.BuildConfig
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.Alert
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.ModelsSQLite
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.tasks.configCiudadType
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import util.Utils
import java.io.File
import java.util.Calendar
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import com.fenrevo.fenrevo.UalabeeApplication
import com.fenrevo.fenrevo.db.AppDatabase
import com.fenrevo.fenrevo.objects.AffectedRoute
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.Stop
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth

/** The app's helper hub (also reached as util.AppUtils and utils.AppUtils); shared members delegate to [AppUtils2]. */
class AppUtils {
    companion object {

        /** Completes once the user's state has loaded at start-up. */
        @JvmField
        var pendingSource = TaskCompletionSource<Any?>()

        /** Completes (true/false) once the user's routines have been loaded. */
        @JvmField
        var routinesLoadedSource = TaskCompletionSource<Boolean>()

        @JvmField
        var loadRoutinesTask: Task<*>? = null

        /** The common analytics parameters: the signed-in user, the OS and the city of [config]. */
        @JvmStatic
        fun buildAnalyticsBundle(config: ConfigCiudad?): Bundle = Bundle().apply {
            putString("user_id", FirebaseAuth.getInstance().currentUser?.uid)
            putString("os", "android")
            if (config != null) {
                putString("city_id", config.cityId.toString())
                putString("city_name", config.cityName)
            }
        }

        @JvmStatic
        fun buildCityBundle(config: ConfigCiudad?) = buildAnalyticsBundle(config)

        @JvmStatic
        fun getCityBundle(config: ConfigCiudad?) = buildAnalyticsBundle(config)

        @JvmStatic
        fun bundleFromConfig(config: ConfigCiudad?) = buildAnalyticsBundle(config)

        @JvmStatic
        fun configBundle(config: ConfigCiudad?) = buildAnalyticsBundle(config)

        @JvmStatic
        fun cityEventParams(config: ConfigCiudad?) = buildAnalyticsBundle(config)

        @JvmStatic
        fun getCityParams(config: ConfigCiudad?) = buildAnalyticsBundle(config)

        @JvmStatic
        fun cityBundle(config: ConfigCiudad?) = buildAnalyticsBundle(config)

        /** The city's map bounds, or [fallback] when its configuration has none. */
        @JvmStatic
        fun coverageBounds(config: ConfigCiudad, fallback: LatLngBounds): LatLngBounds {
            val map = config.mapConf
            if (map.mapSouthwestLat == 0.0 && map.mapSouthwestLng == 0.0 && map.mapNortheastLat == 0.0 && map.mapNortheastLng == 0.0) {
                return fallback
            }
            return LatLngBounds(LatLng(map.mapSouthwestLat, map.mapSouthwestLng), LatLng(map.mapNortheastLat, map.mapNortheastLng))
        }

        /** A short message with [iconRes] beside its text, at the bottom of [activity]'s screen. */
        @JvmStatic
        fun showIconMessage(activity: Activity, message: String, iconRes: Int) {
            val snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
            val text = snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            text.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
            text.compoundDrawablePadding = AppUtils2.dpToPx(8, activity)
            snackbar.show()
        }

        /** Distance in metres between two points. */
        @JvmStatic
        fun distanceBetween(from: LatLng, to: LatLng): Double = AppUtils2.distanceBetween(from, to)

        @JvmStatic
        fun logEvent(context: Context?, name: String, params: Bundle?) = AppUtils2.logEvent(context, name, params)

        @JvmStatic
        fun logEventFA(context: Context?, name: String, params: Bundle?) = AppUtils2.logEvent(context, name, params)

        @JvmStatic
        fun getDatabase(context: Context): AppDatabase = AppDatabase.getDatabase(context)

        @JvmStatic
        fun dpToPx(dp: Float, context: Context): Int = AppUtils2.dpToPx(dp, context)

        @JvmStatic
        fun dpToPxInt(dp: Int, context: Context): Int = AppUtils2.dpToPx(dp, context)

        @JvmStatic
        fun dpToPxFloat(dp: Float, context: Context): Float = AppUtils2.dpToPxFloat(dp, context)

        @JvmStatic
        fun makeSnackbar(view: View, resId: Int, duration: Int): Snackbar = Snackbar.make(view, resId, duration)

        @JvmStatic
        fun makeSnackbar(view: View, text: CharSequence, duration: Int): Snackbar = Snackbar.make(view, text, duration)

        @JvmStatic
        fun isConnected(): Boolean = AppUtils2.hasConnection(UalabeeApplication.getContext())

        @JvmStatic
        fun isConnected(context: Context?): Boolean = AppUtils2.hasConnection(context)

        @JvmStatic
        fun isNetworkAvailable(context: Context?): Boolean = AppUtils2.hasConnection(context)

        @JvmStatic
        fun currentRoute(): String = AppUtils2.getRoute()

        @JvmStatic
        fun getDebugInfo(): String = AppUtils2.getRoute()

        @JvmStatic
        fun getLineNumber(): String = AppUtils2.getRoute()

        @JvmStatic
        fun getRouteDebugInfo(): String = AppUtils2.getRoute()

        @JvmStatic
        fun getRouteTrace(): String = AppUtils2.getRoute()

        @JvmStatic
        fun logLine(): String = AppUtils2.getRoute()

        @JvmStatic
        fun prepareCrashReport(): String = AppUtils2.getRoute()

        /** Fires [pendingIntent] at [triggerAtMillis], exactly where the system allows it. */
        @JvmStatic
        fun scheduleExactAlarm(context: Context, triggerAtMillis: Long, pendingIntent: PendingIntent) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
            }
        }

        /** Shows a favourite toggle in its state: full when the line is a favourite, dimmed when it is not. */
        @JvmStatic
        fun updateFavouriteButton(context: Context, button: com.varunest.sparkbutton.SparkButton) {
            button.alpha = if (button.isChecked) 1f else 0.6f
            button.contentDescription = context.getString(com.fenrevo.fenrevo.R.string.add_favorite)
        }

        @JvmStatic
        fun isDarkColor(color: Int): Boolean = ColorUtils.calculateLuminance(color) < 0.5

        @JvmStatic
        fun getBitmapFromVectorDrawable(context: Context, resId: Int): Bitmap {
            val drawable = ContextCompat.getDrawable(context, resId)!!
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

        @JvmStatic
        fun getTintedDrawable(resId: Int, color: Int, context: Context): Drawable {
            val drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId)!!.mutate())
            DrawableCompat.setTint(drawable, color)
            return drawable
        }

        @JvmStatic
        fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap = AppUtils2.resizeBitmap(bitmap, width, height)

        /** Whether a user report's details are on screen. */
        @JvmStatic
        var isShowingUserReport = false

        @JvmStatic
        fun getFirestore(): FirebaseFirestore = AppUtils2.getFirestore()

        @JvmStatic
        fun firestore(): FirebaseFirestore = AppUtils2.getFirestore()

        @JvmStatic
        fun isLoggedIn(context: Context?): Boolean = AppUtils2.isLoggedIn(context)

        /** Whether the signed-in user has a profile (a non-anonymous account with a nickname or a name). */
        @JvmStatic
        fun hasUserProfile(): Boolean {
            val user = FirebaseAuth.getInstance().currentUser ?: return false
            return !user.isAnonymous && !user.displayName.isNullOrEmpty()
        }

        /** Users of these e-mail domains (remote config "email_verification_exempt_domains", comma separated) need no verified e-mail. */
        @JvmStatic
        fun isEmailVerificationExempt(): Boolean {
            val email = FirebaseAuth.getInstance().currentUser?.email ?: return false
            return FirebaseRemoteConfig.getInstance().getString("email_verification_exempt_domains").split(',')
                .map { it.trim() }.any { it.isNotEmpty() && email.endsWith("@$it") }
        }

        /** Whether this build is at least the remote config's "min_version_code". */
        @JvmStatic
        fun isAppVersionUpToDate(): Boolean =
            BuildConfig.VERSION_CODE >= FirebaseRemoteConfig.getInstance().getLong("min_version_code")

        @JvmStatic
        fun isAppUpToDate() = isAppVersionUpToDate()

        @JvmStatic
        fun isAppVersionSupported() = isAppVersionUpToDate()

        @JvmStatic
        fun initRemoteConfig() = AppUtils2.initRemoteConfig()

        /** Sets up the app-wide services the map screen needs before it builds its menu, and the sites links open outside the app. */
        @JvmStatic
        fun initialize() {
            AppUtils2.initialize()
            // The sites that open outside the app: remote config "webview_url_blacklist", a JSON array of strings.
            val sites = try {
                JSONArray(FirebaseRemoteConfig.getInstance().getString("webview_url_blacklist"))
            } catch (e: JSONException) {
                JSONArray()
            }
            AppUtils2.deeplinksBlacklist = Array(sites.length()) { sites.getString(it) }
        }

        /** The city configuration saved on this device by the last city load ("last-city-config-v1"), or null. */
        @JvmStatic
        fun loadSavedCityConfig(context: Context): ConfigCiudad? {
            val json = PreferenceManager.getDefaultSharedPreferences(context).getString("last-city-config-v1", null)
            if (json.isNullOrEmpty()) return null
            return Gson().fromJson(json, configCiudadType)
        }

        /** The loaded city, or the one saved on this device. */
        @JvmStatic
        fun getCityConfig(context: Context): ConfigCiudad? = CityData.getInstance().config ?: loadSavedCityConfig(context)

        /** Whether a city configuration is loaded in this process. */
        @JvmStatic
        fun isCityLoaded(context: Context?): Boolean = CityData.getInstance().config != null

        @JvmStatic
        fun getCityBounds(config: ConfigCiudad, fallback: LatLngBounds) = coverageBounds(config, fallback)

        @JvmStatic
        fun getSearchBounds(config: ConfigCiudad, fallback: LatLngBounds) = coverageBounds(config, fallback)

        /** Stores the current city for the services that read the default preferences (topics, alarms). */
        @JvmStatic
        fun storeCityId(context: Context, cityId: Int) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref-current-city", cityId).apply()
        }

        /** Like [storeCityId], and records whether the city's line topics are subscribed. */
        @JvmStatic
        fun storeCityIdFlag(context: Context, subscribed: Boolean, cityId: Int) {
            storeCityId(context, cityId)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref-city-line-topics-subscribed", subscribed).apply()
        }

        /** Leaves the notification topics of [oldCityId] and joins those of the current city. */
        @JvmStatic
        fun loadCityTasks(context: Context, oldCityId: Int): List<Task<Void>> {
            val cityId = getCityConfig(context)?.cityId ?: return emptyList()
            if (cityId == oldCityId) return Utils.subscribeToCityTopics(context, cityId)
            val messaging = FirebaseMessaging.getInstance()
            return listOf(messaging.unsubscribeFromTopic("city_$oldCityId"), messaging.unsubscribeFromTopic("android_city_$oldCityId")) +
                Utils.subscribeToCityTopics(context, cityId)
        }

        /** Moves the favourite-line topics from [oldCityId] to the current city. */
        @JvmStatic
        fun requestCityData(context: Context, keepOld: Boolean, oldCityId: Int): Task<*> {
            val cityId = getCityConfig(context)?.cityId ?: -1
            val tasks = ArrayList<Task<*>>()
            if (!keepOld && oldCityId != cityId) tasks.add(Utils.updateTopicSubscriptions(context, false, oldCityId))
            if (cityId != -1) tasks.add(Utils.updateTopicSubscriptions(context, true, cityId))
            return Tasks.whenAllComplete(tasks)
        }

        /** The modal the map screen shows at start: "show_nps_survey", "show_app_review" or "" (none). */
        @JvmStatic
        fun getStartupModal(context: Context, intent: Intent?, config: ConfigCiudad?): String {
            // A screen opened from a link or a notification shows what it was opened for. The map asks at its start,
            // before it loads the city (config is still null then).
            if (intent?.data != null || intent?.getBooleanExtra("nps_request", false) == true) return ""
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val day = 24 * 60 * 60 * 1000L
            val npsShownAt = context.getSharedPreferences(context.getString(R.string.com_fenrevo_gtfs_shared_preferences), Context.MODE_PRIVATE)
                .getLong("pref-key-nps-dialog-shown-at", 0L)
            if (remoteConfig.getBoolean("enable_nps_survey") &&
                System.currentTimeMillis() - npsShownAt > remoteConfig.getLong("nps_survey_interval_days") * day) {
                return "show_nps_survey"
            }
            if (remoteConfig.getBoolean("show_review_dialog") && !prefs.getBoolean("app_review_dialog_shown", false)) {
                return "show_app_review"
            }
            return ""
        }

        /** Opens the sign-in screen. */
        @JvmStatic
        fun openLogin(context: Context) = AppUtils2.showLoginDialog(context, false, false)

        /** Invites the user to sign in; [finishOnDismiss] closes [context]'s screen when declined. */
        @JvmStatic
        fun showLoginInvite(context: Context, finishOnDismiss: Boolean, cancelable: Boolean) {
            val dialog = Dialog(context)
            dialog.setContentView(R.layout.dialog_login_invite)
            dialog.setCancelable(cancelable)
            dialog.findViewById<View>(R.id.btnLoginInviteAccept).setOnClickListener {
                dialog.dismiss()
                openLogin(context)
            }
            dialog.findViewById<View>(R.id.btnLoginInviteDismiss).setOnClickListener {
                dialog.dismiss()
                if (finishOnDismiss && context is Activity) context.finish()
            }
            dialog.show()
        }

        /** Opens the city's marketplace (remote config "marketplace_url") in the in-app browser. */
        @JvmStatic
        fun openMarketplace(activity: Activity, config: ConfigCiudad?) {
            val intent = Intent().setClassName(activity, "com.fenrevo.fenrevo.activities.WebViewActivity")
            intent.putExtra("url", FirebaseRemoteConfig.getInstance().getString("marketplace_url"))
            intent.putExtra("title", activity.getString(R.string.marketplace_title))
            if (config != null) intent.putExtra("extra-config-ciudad", config)
            activity.startActivity(intent)
        }

        @JvmStatic
        fun openNetworkSettings(context: Context, isFinished: Boolean, forTab: Boolean) = AppUtils2.showNoConnectionDialog(context, isFinished, forTab)

        /** Asks a user without a profile to complete it, and opens the profile setup. */
        @JvmStatic
        fun showCompleteProfileDialog(cityId: Int, context: Context) {
            AlertDialog.Builder(context)
                .setTitle(R.string.app_user_profile)
                .setMessage(R.string.nickname_required)
                .setPositiveButton(R.string.setup_now) { _, _ -> openProfileSetup(cityId, context) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        /** Opens the profile screen to set up the user's profile for [cityId]. */
        @JvmStatic
        fun openProfileSetup(cityId: Int, context: Context) {
            val intent = Intent().setClassName(context, "com.fenrevo.fenrevo.activities.UserDetailsActivity")
            intent.putExtra("city-id", cityId)
            intent.putExtra("extra-profile-setup", true)
            context.startActivity(intent)
        }

        /** Refreshes the signed-in account's ID token (and so its claims); the result says whether it was refreshed. */
        @JvmStatic
        fun refreshUser(context: Context): Task<Boolean> {
            val user = FirebaseAuth.getInstance().currentUser ?: return Tasks.forResult(false)
            return user.getIdToken(true).continueWith { it.isSuccessful }
        }

        /** Whether favourite places are kept on this device (no signed-in account) instead of in the user's documents. */
        @JvmStatic
        fun useLocalFavPlaces(context: Context): Boolean = !isLoggedIn(context)

        /** Deletes a favourite place where it is kept. */
        @JvmStatic
        fun deleteFavPlace(context: Context, place: FavPlace) {
            if (useLocalFavPlaces(context)) {
                Tasks.call(ModelsSQLite.executor) { ModelsSQLite.get(context).delete("fav_places", place.id, null) }
            } else {
                // home and work are kept in global/users/saved_places (MapsActivity.saveFavPlace)
                val path = if (place.type == "home" || place.type == "work") "global/users/saved_places"
                    else "users/${FirebaseAuth.getInstance().currentUser!!.uid}/places"
                getFirestore().document("$path/${place.id}").delete()
            }
        }

        /** The user's favourite stops of [config]'s city (users/{uid}/stops). */
        @JvmStatic
        fun fetchFavoriteStops(config: ConfigCiudad): Task<ArrayList<Stop>> {
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return Tasks.forResult(ArrayList())
            return getFirestore().collection("users/$uid/stops").whereEqualTo("city_id", config.cityId.toString()).get()
                .continueWith { task ->
                    val gson = Gson()
                    ArrayList(task.result.documents.map { gson.fromJson(gson.toJsonTree(it.data), Stop::class.java) })
                }
        }

        /** Removes a stop from the user's favourite stops. */
        @JvmStatic
        fun removeFavoriteStop(config: ConfigCiudad, stop: Stop, context: Context) {
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
            getFirestore().document("users/$uid/stops/${stop.stopId}").delete()
            logEvent(context, "remove_favorite_stop", buildAnalyticsBundle(config).apply { putString("stop_id", stop.stopId) })
        }

        /** The alert document alerts/{alertId}. */
        @JvmStatic
        fun fetchAlert(alertId: String?): TaskCompletionSource<Alert> {
            val source = TaskCompletionSource<Alert>()
            getFirestore().document("/alerts/$alertId").get().addOnCompleteListener { task ->
                if (!task.isSuccessful) source.trySetException(task.exception ?: Exception("alert not loaded"))
                else source.trySetResult(if (task.result.exists()) Alert(task.result) else null)
            }
            return source
        }

        /** The lines of [config]'s city, from the backend (routes/getByCity), as routes. */
        @JvmStatic
        fun fetchRoutes(config: ConfigCiudad): Task<ArrayList<com.fenrevo.fenrevo.objects.Route>> =
            com.fenrevo.fenrevo.tasks.postForResult("routes/getByCity", JSONObject().put("city_id", config.cityId)).continueWith { task ->
                val lines = task.result as? JSONArray ?: JSONArray()
                (0 until lines.length()).mapTo(ArrayList()) { Gson().fromJson(lines.getJSONObject(it).toString(), com.fenrevo.fenrevo.objects.Route::class.java) }
            }

        /** The image of a report to share: its icon drawn with the report's texts. */
        @JvmStatic
        fun loadReportImage(title: String?, subtitle: String?, type: String?, iconUrl: String?, withBackground: Boolean, context: Context): Task<Bitmap> =
            Tasks.call(ModelsSQLite.executor) {
                val size = AppUtils2.dpToPx(320, context)
                val bitmap = Bitmap.createBitmap(size, size / 2, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                if (withBackground) canvas.drawColor(Color.WHITE)
                val icon = iconUrl?.let { ApiClient.getBitmap(it) }
                val iconSize = size / 5
                if (icon != null) canvas.drawBitmap(Bitmap.createScaledBitmap(icon, iconSize, iconSize, true), iconSize / 4f, iconSize / 4f, null)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = AppUtils2.dpToPxFloat(16f, context) }
                val x = iconSize * 1.5f
                listOfNotNull(title, subtitle, type).forEachIndexed { i, line -> canvas.drawText(line, x, iconSize / 2f + i * paint.textSize * 1.4f, paint) }
                bitmap
            }

        @JvmStatic
        fun getBitmap(context: Context, resId: Int): Bitmap = AppUtils2.drawableToBitmap(context, resId)

        /** A round dot of [color] with a white ring of [stroke] px, [width]x[height] px. */
        @JvmStatic
        fun createColoredBitmap(context: Context, color: Int, width: Int, height: Int, stroke: Int): Bitmap {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val radius = minOf(width, height) / 2f
            paint.color = Color.WHITE
            canvas.drawCircle(width / 2f, height / 2f, radius, paint)
            paint.color = color
            canvas.drawCircle(width / 2f, height / 2f, radius - stroke, paint)
            return bitmap
        }

        /** The camera intent that writes its picture to [fileName] in the app's files, or null when no camera app is there. */
        @JvmStatic
        fun getTakePictureIntent(context: Context, fileName: String): Intent? {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (intent.resolveActivity(context.packageManager) == null) return null
            val dir = File(context.filesDir, "images")
            dir.mkdirs()
            val uri = FileProvider.getUriForFile(context, "com.fenrevo.fenrevo.fileprovider", File(dir, fileName))
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            return intent
        }

        /** The footer of the city list: asks for a city that is not listed yet (the in-app browser on "request_city_url"). */
        @JvmStatic
        fun getFooterClickListener(context: Context, cityId: Int?): View.OnClickListener = View.OnClickListener {
            val intent = Intent().setClassName(context, "com.fenrevo.fenrevo.activities.WebViewActivity")
            intent.putExtra("url", FirebaseRemoteConfig.getInstance().getString("request_city_url") + (cityId?.let { "?city_id=$it" } ?: ""))
            context.startActivity(intent)
        }

        @JvmStatic
        fun createClickListener(context: Context, cityId: Int) = getFooterClickListener(context, cityId.takeIf { it != -1 })

        /** The reasons offered when cancelling a trip (remote config "cancel_trip_reasons", a JSON array). */
        @JvmStatic
        fun buildCancelReasonsJson(context: Context): JSONArray =
            try {
                JSONArray(FirebaseRemoteConfig.getInstance().getString("cancel_trip_reasons"))
            } catch (e: JSONException) {
                JSONArray()
            }

        /** What a route badge shows: the line's name, colour, transport type and whether it is affected. */
        @JvmStatic
        fun buildRoute(name: String?, color: String?, transportTypeId: Int?, affected: Boolean): JSONObject =
            JSONObject().put("route_name", name).put("route_color", color).put("transport_type_id", transportTypeId).put("affected", affected)

        @JvmStatic
        fun buildRouteJson(name: String?, color: String?, transportTypeId: Int?, affectedRoute: AffectedRoute?) =
            buildRoute(name, color, transportTypeId, affectedRoute != null)

        /** Shows a taxi result with the city's third-party (taxi) transport type: its name, icon and colour. */
        @JvmStatic
        fun bindTaxiCard(context: Context, modeText: TextView, logo: SimpleDraweeView, card: CardView) {
            val type = CityData.getInstance().config?.transportTypes?.firstOrNull { it.thirdPartySearch } ?: return
            modeText.text = type.name
            logo.setImageURI(type.flatIcon)
            type.color?.let { card.setCardBackgroundColor(Color.parseColor(it)) }
        }

        @JvmStatic
        fun getTransportType(types: List<TransportType>?, id: Int): TransportType =
            AppUtils2.findTransportType(types, id) ?: TransportType()

        /** The transport types' ids, comma separated (the trip planner's "transport_types"). */
        @JvmStatic
        fun formatTransportTypes(types: List<TransportType>): String = types.joinToString(",") { it.transportTypeId.toString() }

        /** The leg's boarding and alighting stop names. */
        @JvmStatic
        fun getNextStopNames(leg: Leg?): List<String> = listOfNotNull(leg?.from?.name, leg?.to?.name)

        /** Whether the two times fall on the same minute. */
        @JvmStatic
        fun isSameTime(a: Calendar, b: Calendar): Boolean =
            a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR) &&
                a.get(Calendar.HOUR_OF_DAY) == b.get(Calendar.HOUR_OF_DAY) && a.get(Calendar.MINUTE) == b.get(Calendar.MINUTE)

        @JvmStatic
        fun cancelScheduledWork(context: Context, tag: String) {
            WorkManager.getInstance(context).cancelAllWorkByTag(tag)
        }

        @JvmStatic
        fun getSecondaryLegs(result: SearchResult): ArrayList<Leg> = AppUtils2.getSecondaryLegs(result)

        /** The request for a stop's details (stops/getStop of the city in use); its result is the stop. */
        @JvmStatic
        fun createDataSource(context: Context, stopId: Any): Task<JSONObject> {
            val body = JSONObject().put("city_id", getCityConfig(context)?.cityId).put("stop_id", stopId)
            return ApiClient.post(ApiClient.getBaseUrl() + "stops/getStop", body)
        }

        /** Remembers that the user sent feedback (default preferences "pref-feedback-sent-at"). */
        @JvmStatic
        fun markFeedbackSent(context: Context?) {
            if (context == null) return
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("pref-feedback-sent-at", System.currentTimeMillis()).apply()
        }

        @JvmStatic
        fun onFeedbackSent(context: Context?) = markFeedbackSent(context)

        /** Puts the user's ids and city on crash reports. */
        @JvmStatic
        fun logUserCrashlyticsKeys() {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setUserId(FirebaseAuth.getInstance().currentUser?.uid ?: "-1")
            crashlytics.setCustomKey("city_id", CityData.getInstance().config?.cityId?.toString() ?: "null")
        }

        @JvmStatic
        fun toUserProperties(bundle: Bundle): Map<String, Any?> = Utils.bundleToIdentify(bundle)

        @JvmStatic
        fun getLastLocation(activity: Activity): Task<Location> = AppUtils2.getLastLocation(activity)

        @JvmStatic
        fun handleResumeIntent(activity: Activity, intent: Intent?) = AppUtils2.handleIntent(activity, intent)

        @JvmStatic
        fun expand(view: View) = Utils.expand(view)

        @JvmStatic
        fun collapse(view: View) = Utils.collapse(view)

        @JvmStatic
        fun bindStopOrPlace(holder: UiHelpers.Companion.StopViewHolder, place: FavPlace, compact: Boolean) = UiHelpers.bindStopOrPlace(holder, place, compact)

        @JvmStatic
        fun bindStopOrPlace(holder: UiHelpers.Companion.StopViewHolder, stop: Stop, compact: Boolean) = UiHelpers.bindStopOrPlace(holder, stop, compact)
    }

    fun interface OnCancelListener {
        fun onCancel()
    }

    // Listeners of the route details and affected-routes screens.

    fun interface EditPathClickListener {
        fun onClick()
    }

    fun interface ReportRouteClickListener {
        fun onClick()
    }

    fun interface ShareRouteClickListener {
        fun onClick()
    }

    fun interface RouteSelectListener {
        fun onRouteSelected(position: Int, route: AffectedRoute, routes: ArrayList<AffectedRoute>)
    }
}
