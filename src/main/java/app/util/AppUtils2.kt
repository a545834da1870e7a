package app.util

import android.app.Activity
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.Color
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import com.facebook.FacebookSdk
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.login.LoginManager
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.UalabeeApplication
import com.fenrevo.fenrevo.objects.ChatMessage
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.LegPoint
import com.fenrevo.fenrevo.objects.Level
import com.fenrevo.fenrevo.objects.ModelsSQLite
import com.fenrevo.fenrevo.objects.PlaceAutocomplete
import com.fenrevo.fenrevo.objects.WarningLevel
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.maps.android.PolyUtil
import com.smartlook.android.core.api.Smartlook
import java.util.Calendar
import java.util.Locale
import java.util.Optional
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.ConnectivityManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.fenrevo.fenrevo.db.AppDatabase
import com.google.android.gms.maps.model.LatLng
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.NotifStep
import com.fenrevo.fenrevo.objects.Ranking
import com.fenrevo.fenrevo.objects.ReportType
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopArrival
import com.fenrevo.fenrevo.objects.Tarjeta
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.objects.UserReport
import entities.NotificationEntity
import org.json.JSONArray
import org.json.JSONObject
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.io.FileOutputStream
import java.text.Normalizer

/** The app's shared helpers: analytics, sizes, snackbars, connectivity, distances, bitmaps, crash-log context. */
object AppUtils2 {

    /** Link hosts the app never opens as deep links (from remote settings). */
    @JvmField
    var deeplinksBlacklist: Array<String> = emptyArray()

    // State of the live trip (trip mode), shared by the companion service and the screens.

    lateinit var currentStep: NotifStep

    // The leg and stop are null until the service sets them, and the service reads them both with and
    // without null checks: they keep the unchecked (platform) type a Java field has.

    @JvmField
    var currentLeg = Optional.empty<Leg>().orElse(null)

    @JvmField
    var nearbyStop = Optional.empty<Stop>().orElse(null)

    @JvmField
    var activeSearchResult: SearchResult? = null

    lateinit var tripModeIntent: Intent

    @JvmField
    var tripModeData: Bundle? = null

    @JvmField
    var tripModeReceiver: ResultReceiver? = null

    @JvmField
    var isTripModeActive = false

    @JvmField
    var isSharingLiveTrip = false

    @JvmField
    var liveTripDocId: String? = null

    /** The city the app shows. */
    @JvmField
    var cityId = 0

    /** Reasons a user can give to flag a stop picture (from remote settings). */
    @JvmField
    var stopPictureFlagReasons = ArrayList<HashMap<String, Any>>()

    @JvmStatic
    fun getFirestore(): FirebaseFirestore = FirebaseFirestore.getInstance()

    @JvmStatic
    fun firestore(): FirebaseFirestore = getFirestore()

    /** Whether a user is signed in with an account (not anonymously). */
    @JvmStatic
    fun isLoggedIn(context: Context?): Boolean = FirebaseAuth.getInstance().currentUser?.isAnonymous == false

    @JvmStatic
    fun isUserLoggedIn(context: Context?) = isLoggedIn(context)

    @JvmStatic
    fun isUserSignedIn(context: Context?) = isLoggedIn(context)

    /** The transport type [id] of [types] (null when there is none). */
    @JvmStatic
    fun findTransportType(types: List<TransportType>?, id: Int): TransportType? = types?.firstOrNull { it.transportTypeId == id }

    @JvmStatic
    fun getTransportationTypeById(types: List<TransportType>?, id: Int) = findTransportType(types, id)

    /** Distance in metres between two points (0 while one is unknown). */
    @JvmStatic
    fun distanceInMeters(from: LatLng?, to: LatLng?): Double = if (from == null || to == null) 0.0 else distanceBetween(from, to)

    @JvmStatic
    fun logEvent(context: Context?, name: String, params: Bundle?) {
        if (context == null) return
        FirebaseAnalytics.getInstance(context).logEvent(name, params)
    }

    @JvmStatic
    fun logFirebaseEvent(context: Context?, name: String, params: Bundle?) = logEvent(context, name, params)

    @JvmStatic
    fun logAnalyticsEvent(context: Context?, name: String, params: Bundle?) = logEvent(context, name, params)

    @JvmStatic
    fun getDatabase(context: Context): AppDatabase = AppDatabase.getDatabase(context)

    /** The Realtime Database: MapsActivity makes its report ids there. */
    @JvmStatic
    fun getDatabase(): FirebaseDatabase = FirebaseDatabase.getInstance()

    /** [dp] in pixels, rounded (Int for layout sizes; [dpToPxFloat] keeps the fraction). */
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = Math.round(dpToPxFloat(dp, context))

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

    /**
     * The map screen's tip for the city's current occupancy, given as a level from 1 (value up to
     * a quarter) to 4 (full): the value times four, rounded. Higher values count as full.
     */
    @JvmStatic
    fun getTipText(level: Int): Int = when {
        level <= 1 -> R.string.tip_occupancy_low
        level == 2 -> R.string.tip_occupancy_medium
        level == 3 -> R.string.tip_occupancy_high
        else -> R.string.tip_occupancy_full
    }

    /** The icon beside [getTipText]'s text: the same bus for every level. */
    @JvmStatic
    fun getTipIcon(level: Int): Int = R.drawable.ic_directions_bus_black_24dp

    /** A trip's crowding from its users' average occupancy report (1 few people ... 4 full), rounded. */
    @JvmStatic
    fun getCrowdedText(average: Double): String = UalabeeApplication.getInstance().getString(
        when (Math.round(average).toInt()) {
            in Int.MIN_VALUE..1 -> R.string.crowd_low
            2 -> R.string.crowd_medium
            3 -> R.string.crowd_high
            else -> R.string.crowd_full
        }
    )

    /** The icon beside [getCrowdedText]'s text. */
    @JvmStatic
    fun getCrowdedIcon(average: Double): Int = R.drawable.ic_directions_bus_black_24dp

    @JvmStatic
    fun dpToPxFloat(dp: Float, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    @JvmStatic
    fun convertDpToPixel(dp: Float, context: Context): Float = dpToPxFloat(dp, context)

    @JvmStatic
    fun makeSnackbar(view: View, resId: Int, duration: Int): Snackbar = Snackbar.make(view, resId, duration)

    @JvmStatic
    fun makeSnackbar(view: View, text: CharSequence, duration: Int): Snackbar = Snackbar.make(view, text, duration)

    @JvmStatic
    fun makeTextSnackbar(view: View, text: CharSequence, duration: Int): Snackbar = Snackbar.make(view, text, duration)

    @JvmStatic
    @Suppress("DEPRECATION")
    fun hasConnection(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        return cm.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isNetworkConnected(context: Context?) = hasConnection(context)

    @JvmStatic
    fun isNetworkAvailable(context: Context?) = hasConnection(context)

    @JvmStatic
    fun isOnline(context: Context?) = hasConnection(context)

    @JvmStatic
    fun isConnected(context: Context?) = hasConnection(context)

    /** Lower case without accents, for matching what the user typed. */
    @JvmStatic
    fun normalize(text: String?): String =
        Normalizer.normalize(text ?: "", Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

    /** Where the caller stands (class.method:line), for crash-log lines. */
    @JvmStatic
    fun getRoute(): String {
        val frame = Throwable().stackTrace.firstOrNull { it.className != AppUtils2::class.java.name }
        return if (frame == null) "" else "${frame.className}.${frame.methodName}:${frame.lineNumber}"
    }

    @JvmStatic
    fun getCurrentRoute() = getRoute()

    @JvmStatic
    fun getLineNumber() = getRoute()

    @JvmStatic
    fun currentLineNumber() = getRoute()

    @JvmStatic
    fun getLineInfo() = getRoute()

    @JvmStatic
    fun getLogContext() = getRoute()

    @JvmStatic
    fun getDebugInfo() = getRoute()

    @JvmStatic
    fun getSessionInfo() = getRoute()

    /** Distance in metres between two points. */
    @JvmStatic
    fun distanceBetween(from: LatLng, to: LatLng): Double {
        val result = FloatArray(1)
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result)
        return result[0].toDouble()
    }

    @JvmStatic
    fun getDistance(from: LatLng, to: LatLng) = distanceBetween(from, to)

    @JvmStatic
    fun calculateRadius(center: LatLng, bound: LatLng) = distanceBetween(center, bound)

    @JvmStatic
    fun drawableToBitmap(context: Context, resId: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, resId)!!
        return drawableToBitmap(context, resId, drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1))
    }

    /** The drawable [resId] drawn on a [width] x [height] bitmap. */
    @JvmStatic
    fun drawableToBitmap(context: Context, resId: Int, width: Int, height: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, resId)!!
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /** A copy of [bitmap] painted in [color] where it is not transparent. */
    @JvmStatic
    fun tintBitmap(bitmap: Bitmap, color: Int): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) }
        Canvas(result).drawBitmap(bitmap, 0f, 0f, paint)
        return result
    }

    @JvmStatic
    fun resizeBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)

    @JvmStatic
    fun saveBitmap(file: File, bitmap: Bitmap) {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Opens the app [packageName], or its store page when it is not installed. */
    @JvmStatic
    fun openAppByPackage(packageName: String, activity: Activity?) {
        if (activity == null) return
        val launch = activity.packageManager.getLaunchIntentForPackage(packageName)
        try {
            activity.startActivity(launch ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    /** User levels (Firestore `/global/maintenance/levels`), loaded by the map screen. */
    @JvmField
    var levels = ArrayList<Level>()

    /** Warning levels of the user reports, loaded by the map screen. */
    @JvmField
    var warningLevels = ArrayList<WarningLevel>()

    /** Where the camera app writes the picture taken from [getImagePickerIntent]. */
    lateinit var captureImgUri: Uri

    private var userInVehicle = false
    private var inVehicleSince = 0L

    /** Whether the live trip saw the user move at vehicle speed. */
    @JvmStatic
    fun isUserInVehicle() = userInVehicle

    @JvmStatic
    fun setUserInVehicle(inVehicle: Boolean) {
        userInVehicle = inVehicle
    }

    @JvmStatic
    fun setInVehicleSince(millis: Long) {
        inVehicleSince = millis
    }

    // Start-up: Firebase and the remote settings must be ready before a flag is read.

    /** Starts Firebase when this process has not yet, and the remote settings with their fetch interval. */
    @JvmStatic
    fun ensureInitialized() {
        val context = UalabeeApplication.getAppContext()
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(
            FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(300).build()
        )
    }

    @JvmStatic
    fun init() = ensureInitialized()

    @JvmStatic
    fun initialize() = ensureInitialized()

    @JvmStatic
    fun initRemoteConfig() = ensureInitialized()

    @JvmStatic
    fun prepareOnboarding() = ensureInitialized()

    /** Fetches and activates the remote settings (the values in force stay until the fetch ends). */
    @JvmStatic
    fun refreshAppState() {
        ensureInitialized()
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    /** Starts the SDKs the screens report to (image pipeline, session recording under the user's id). */
    @JvmStatic
    fun initLibraries(activity: Activity) {
        if (!Fresco.hasBeenInitialized()) Fresco.initialize(activity.applicationContext)
        val smartlook = Smartlook.getInstance()
        smartlook.preferences.setProjectKey(activity.getString(R.string.smartlook_project_key))
        smartlook.start()
        FirebaseAuth.getInstance().currentUser?.let { smartlook.user.setIdentifier(it.uid) }
    }

    /** Tags crash reports with the screen and the signed-in user. */
    @JvmStatic
    fun setupActivity(activity: Activity) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCustomKey("activity", activity.javaClass.simpleName)
        FirebaseAuth.getInstance().currentUser?.let { crashlytics.setUserId(it.uid) }
    }

    /** Reports the screen the user came back to. */
    @JvmStatic
    fun onActivityResumed(activity: Activity) {
        setupActivity(activity)
        logEvent(activity, FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.javaClass.simpleName)
        })
    }

    /** Logs the opening of a screen from a notification ("type" extra) once per intent. */
    @JvmStatic
    fun handleIntent(activity: Activity, intent: Intent?) {
        val type = intent?.getStringExtra("type") ?: return
        if (intent.getBooleanExtra("extra-notification-logged", false)) return
        intent.putExtra("extra-notification-logged", true)
        logEvent(activity, "notification_open", Bundle(intent.extras ?: Bundle()).apply {
            putString("notification_type", type)
            putString("screen", activity.javaClass.simpleName)
        })
    }

    @JvmStatic
    fun processIntent(activity: Activity, intent: Intent?) = handleIntent(activity, intent)

    @JvmStatic
    fun handleNotificationIntent(activity: Activity, intent: Intent?) = handleIntent(activity, intent)

    /** Lets the location button clear the navigation bar (its bottom inset added to the margin). */
    @JvmStatic
    fun adjustFabLayout(activity: Activity, fab: View) {
        val params = fab.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val baseMargin = params.bottomMargin
        ViewCompat.setOnApplyWindowInsetsListener(fab) { view, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            view.updateLayoutParams<ViewGroup.MarginLayoutParams> { bottomMargin = baseMargin + bottom }
            insets
        }
        ViewCompat.requestApplyInsets(fab)
    }

    // Sign-in and the user's state.

    /**
     * Opens the login screen (its result comes back with request code 3); [isFinished] also closes the
     * calling screen. [forTab] is the no-connection dialog's flag, which the callers pass alike.
     */
    @JvmStatic
    fun showLoginDialog(context: Context, isFinished: Boolean, forTab: Boolean) {
        val intent = Intent().setClassName(context, "com.fenrevo.fenrevo.activities.LoginActivity")
        if (context is Activity) {
            context.startActivityForResult(intent, 3)
            if (isFinished) context.finish()
        } else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @JvmStatic
    fun showLogin(context: Context, isFinished: Boolean, forTab: Boolean) = showLoginDialog(context, isFinished, forTab)

    @JvmStatic
    fun showLoginPrompt(context: Context, isFinished: Boolean, forTab: Boolean) = showLoginDialog(context, isFinished, forTab)

    @JvmStatic
    fun showLoginScreen(context: Context, isFinished: Boolean, forTab: Boolean) = showLoginDialog(context, isFinished, forTab)

    @JvmStatic
    fun showSignInDialog(context: Context, isFinished: Boolean, forTab: Boolean) = showLoginDialog(context, isFinished, forTab)

    @JvmStatic
    fun requestLogin(context: Context, isFinished: Boolean, forTab: Boolean) = showLoginDialog(context, isFinished, forTab)

    /** Favourites belong to an account: without one the login dialog is shown instead. */
    @JvmStatic
    fun showFavoritesUnavailable(context: Context, isFinished: Boolean, forTab: Boolean) = showLoginDialog(context, isFinished, forTab)

    @JvmStatic
    fun canEditFavorites(context: Context?) = isLoggedIn(context)

    /** Tells the user there is no connection; [isFinished] closes the screen when the dialog goes. */
    @JvmStatic
    fun showNoConnectionDialog(context: Context, isFinished: Boolean, forTab: Boolean) {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.no_internet)
            .setMessage(R.string.no_internet_connection)
            .setCancelable(forTab)
            .setPositiveButton(android.R.string.ok) { _, _ -> if (isFinished) (context as? Activity)?.finish() }
            .setOnCancelListener { if (isFinished) (context as? Activity)?.finish() }
            .show()
    }

    @JvmStatic
    fun showLocationDialog(context: Context, isFinished: Boolean, forTab: Boolean) = showNoConnectionDialog(context, isFinished, forTab)

    /** A dialog with [title] and [message]; its main button runs [onAccept]. */
    @JvmStatic
    fun showMessageDialog(activity: Activity, view: View?, title: String, message: String, onAccept: Runnable) {
        if (activity.isFinishing) return
        MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onAccept.run() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Signs in without an account when no one is signed in (completes at once otherwise). */
    @JvmStatic
    fun signInAnonymously(context: Context?): Task<*> {
        val auth = FirebaseAuth.getInstance()
        return if (auth.currentUser != null) Tasks.forResult(auth.currentUser) else auth.signInAnonymously()
    }

    /** Refreshes the signed-in user from the sign-in service (a fresh ID token). */
    @JvmStatic
    fun reloadUser(context: Context?): Task<*> =
        FirebaseAuth.getInstance().currentUser?.getIdToken(true) ?: Tasks.forResult(null)

    /** Signs out of the sign-in providers' own clients (Facebook), after the Firebase sign-out. */
    @JvmStatic
    fun signOutClients(context: Context): Task<*> = Tasks.call(ContextCompat.getMainExecutor(context)) {
        if (FacebookSdk.isInitialized()) LoginManager.getInstance().logOut()
        true
    }

    /**
     * Writes the signed-in user's sync mark (and city when [cityId] is not -1) to their document and,
     * with [reload], copies the account's favourite lines (of that city, or all) to the device.
     */
    @JvmStatic
    fun syncUserData(context: Context, reload: Boolean, cityId: Int): Task<*> {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null || user.isAnonymous) return Tasks.forResult(false)
        val data = HashMap<String, Any>()
        data["last_sync"] = FieldValue.serverTimestamp()
        data["os"] = "android"
        if (cityId != -1) data["city_id"] = cityId.toString()
        val tasks = arrayListOf<Task<*>>(getFirestore().document("users/" + user.uid).set(data, SetOptions.merge()))
        if (reload) {
            var lines: Query = getFirestore().collection("users/" + user.uid + "/lines")
            if (cityId != -1) lines = lines.whereEqualTo("city_id", cityId.toString())
            tasks.add(lines.get().onSuccessTask { snapshot ->
                Tasks.whenAllComplete(snapshot.documents.map { doc ->
                    Route.updateFavRouteSQLite(context, doc.getString("city_id"), doc.getString("line_id"), true)
                })
            })
        }
        return Tasks.whenAllComplete(tasks)
    }

    @JvmStatic
    fun updateLoginState(context: Context, reload: Boolean, cityId: Int) = syncUserData(context, reload, cityId)

    /** Passes the signed-in user's level and score (their Firestore document) on to the analytics user properties. */
    @JvmStatic
    fun syncUserProgress() {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val analytics = FirebaseAnalytics.getInstance(UalabeeApplication.getAppContext())
        getFirestore().document("users/" + user.uid).get().addOnSuccessListener { doc ->
            analytics.setUserProperty("user_level", doc.getString("level"))
            analytics.setUserProperty("user_score", doc.getLong("score")?.toString())
        }
    }

    /** Keeps who invited this install (from a shared link) for the invite sent once signed in. */
    @JvmStatic
    fun saveReferral(context: Context, referrerUid: String?, referrerName: String?, event: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("pref-key-referrer-uid", referrerUid)
            .putString("pref-key-referrer-name", referrerName)
            .putBoolean("pref-key-install-referred-by-link", true)
            .apply()
        if (!event.isNullOrEmpty()) logEvent(context, event, Bundle().apply { putString("referrer_user_id", referrerUid) })
    }

    @JvmStatic
    fun saveReferrer(context: Context, referrerUid: String?, referrerName: String?, event: String?) =
        saveReferral(context, referrerUid, referrerName, event)

    @JvmStatic
    fun logPlaceSelected(context: Context, place: PlaceAutocomplete, type: String, cityId: Int) {
        logEvent(context, "place_selected", Bundle().apply {
            putString("place_type", type)
            putString("place_name", place.name)
            putString("provider", place.provider)
            putString("city_id", cityId.toString())
            place.location?.let { putDouble("lat", it.latitude); putDouble("lng", it.longitude) }
        })
    }

    // Sharing: a Firebase dynamic link with its preview data, then the share sheet.

    /**
     * Shares [link] as a dynamic link whose preview shows [title], [description] and [imageUrl]; the
     * message is [message] and the link, under [subject]. [isPreviewMode] keeps the link's preview
     * page; [openShare] opens the share sheet once the link is built.
     */
    @JvmStatic
    fun shareContent(
        link: String, title: String?, description: String?, subject: String?, message: String?,
        imageUrl: String?, context: Context, isPreviewMode: Boolean, openShare: Boolean
    ) {
        val social = DynamicLink.SocialMetaTagParameters.Builder().setTitle(title ?: "").setDescription(description ?: "")
        if (!imageUrl.isNullOrEmpty()) social.setImageUrl(Uri.parse(imageUrl))
        val builder = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(Uri.parse(link))
            .setDomainUriPrefix(context.getString(R.string.invitation_deep_link))
            .setAndroidParameters(DynamicLink.AndroidParameters.Builder().build())
            .setNavigationInfoParameters(DynamicLink.NavigationInfoParameters.Builder().setForcedRedirectEnabled(!isPreviewMode).build())
            .setSocialMetaTagParameters(social.build())
        builder.buildShortDynamicLink().continueWith { task ->
            if (task.isSuccessful) task.result.shortLink else builder.buildDynamicLink().uri
        }.addOnSuccessListener { uri ->
            if (!openShare) return@addOnSuccessListener
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, listOfNotNull(message, uri.toString()).joinToString("\n"))
            try {
                context.startActivity(Intent.createChooser(intent, subject))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "No tienes una app para compartir", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JvmStatic
    fun shareLink(
        link: String, title: String?, description: String?, subject: String?, message: String?,
        imageUrl: String?, context: Context, isPreviewMode: Boolean, openShare: Boolean
    ) = shareContent(link, title, description, subject, message, imageUrl, context, isPreviewMode, openShare)

    @JvmStatic
    fun shareRouteDetails(
        link: String, title: String?, description: String?, subject: String?, message: String?,
        imageUrl: String?, context: Context, isPreviewMode: Boolean, openShare: Boolean
    ) = shareContent(link, title, description, subject, message, imageUrl, context, isPreviewMode, openShare)

    /** Shares a stop: the preview shows [socialTitle]/[socialDescription]/[bannerImageUrl]; the message defaults to [body]. */
    @JvmStatic
    fun shareStopLink(
        shareLink: String, bannerImageUrl: String?, body: String?, socialTitle: String?, socialDescription: String?,
        shareMessage: String?, context: Context, isPreviewMode: Boolean, openShare: Boolean
    ) = shareContent(shareLink, socialTitle, socialDescription, body, shareMessage ?: body, bannerImageUrl, context, isPreviewMode, openShare)

    // Favourite lines and the city's routes.

    /**
     * Adds line [routeId] of city [cityId] to the user's favourites: local cache, account (Firestore
     * `users/{uid}/lines`), [favRoutes] and its notification topic. Fails when it already is one.
     */
    @JvmStatic
    fun addFavoriteRoute(context: Context, cityId: Int, routeId: String, route: Route, favRoutes: MutableMap<String, Bundle>?): Task<*> {
        val user = FirebaseAuth.getInstance().currentUser
            ?: return Tasks.forException<Any>(IllegalStateException("no user signed in"))
        if (favRoutes?.containsKey(routeId) == true) return Tasks.forException<Any>(IllegalStateException("already a favourite"))
        val data = hashMapOf<String, Any?>("city_id" to cityId.toString(), "line_id" to routeId, "line_name" to route.routeName)
        return Route.updateFavRouteSQLite(context, cityId.toString(), routeId, true)
            .continueWithTask { getFirestore().collection("users/" + user.uid + "/lines").add(data) }
            .onSuccessTask { doc ->
                route.favorite = true
                favRoutes?.put(routeId, Bundle().apply { putString("documentId", doc.id); putString("cityId", cityId.toString()) })
                logEvent(context, "fav_line_added", Bundle().apply {
                    putString("line_id", routeId)
                    putString("city_id", cityId.toString())
                    putString("line_name", route.routeName)
                })
                FirebaseMessaging.getInstance().subscribeToTopic("city_" + cityId + "_line_" + routeId)
            }
    }

    /**
     * Marks the favourites among [routes] of the city (the device's, and with [withAccount] also the
     * account's) and sorts them favourites first.
     */
    @JvmStatic
    fun loadRoutes(context: Context, withAccount: Boolean, config: ConfigCiudad, routes: ArrayList<*>?): Task<Boolean> =
        Tasks.call(ModelsSQLite.executor) {
            val favorites = HashSet<String>()
            ModelsSQLite.get(context).readableDatabase
                .query("fav_routes", arrayOf("key"), "grp = ?", arrayOf(config.cityId.toString()), null, null, null)
                .use { c -> while (c.moveToNext()) favorites.add(c.getString(0)) }
            val user = FirebaseAuth.getInstance().currentUser
            if (withAccount && user != null) {
                val lines = getFirestore().collection("users/" + user.uid + "/lines")
                    .whereEqualTo("city_id", config.cityId.toString()).get()
                Tasks.await(lines).documents.mapNotNullTo(favorites) { it.getString("line_id") }
            }
            if (routes != null) synchronized(routes) {
                for (route in routes) if (route is Route) route.favorite = route.routeId in favorites
                @Suppress("UNCHECKED_CAST")
                (routes as ArrayList<Route>).sort()
            }
            true
        }

    // Location.

    /** Whether the device's location settings allow precise location (fails with a resolvable error when not). */
    @JvmStatic
    fun checkLocationSettings(activity: Activity): Task<LocationSettingsResponse> {
        val request = LocationSettingsRequest.Builder()
            .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY))
            .build()
        return LocationServices.getSettingsClient(activity).checkLocationSettings(request)
    }

    @JvmStatic
    @SuppressLint("MissingPermission")
    fun getLastLocation(context: Context): Task<Location> = LocationServices.getFusedLocationProviderClient(context).lastLocation

    /** The stop of [stops] nearest to [location] (the first one while the location is unknown). */
    @JvmStatic
    fun findClosestStop(stops: List<Stop>, location: LatLng?): Stop {
        if (location == null) return stops[0]
        return stops.minByOrNull { stop -> stop.latLng?.let { distanceBetween(it, location) } ?: Double.MAX_VALUE } ?: stops[0]
    }

    /**
     * The leg of [legs] whose path passes nearest to [location] ([scope] ONLY_TRIPS leaves out the
     * walks; the service's LocationScope); the current leg while the location is unknown.
     */
    @JvmStatic
    fun findCurrentLeg(legs: List<Leg>, location: LatLng?, scope: Enum<*>): Leg {
        val fallback = currentLeg ?: legs[0]
        if (location == null) return fallback
        val candidates = if (scope.name == "ONLY_TRIPS") legs.filter { it.mode != "WALK" } else legs
        return candidates.minByOrNull { leg ->
            val path = decodePolyline(leg.points).filterNotNull().ifEmpty { listOf(LatLng(leg.from.lat, leg.from.lon), LatLng(leg.to.lat, leg.to.lon)) }
            path.minOf { distanceBetween(it, location) }
        } ?: fallback
    }

    /** Points of an encoded polyline (empty for none). */
    @JvmStatic
    fun decodePolyline(encoded: String?): ArrayList<LatLng?> =
        if (encoded.isNullOrEmpty()) ArrayList() else ArrayList(PolyUtil.decode(encoded))

    /** The visited points as "lat,lng" pairs separated by ";". */
    @JvmStatic
    fun waypointsToString(points: List<LatLng>): String =
        points.joinToString(";") { String.format(Locale.US, "%.5f,%.5f", it.latitude, it.longitude) }

    /**
     * The legs as the screens show them: walks and rides alternate, starting and ending with a walk
     * (a walk without distance stands between two rides and at an end without one; walks in a row are joined).
     */
    @JvmStatic
    fun getSecondaryLegs(result: SearchResult): ArrayList<Leg> {
        val out = ArrayList<Leg>()
        for (leg in result.legs) {
            val last = out.lastOrNull()
            if (leg.mode == "WALK") {
                if (last != null && last.mode == "WALK") {
                    out[out.size - 1] = last.copy(
                        endTime = leg.endTime, to = leg.to, distance = last.distance + leg.distance,
                        duration = last.duration + leg.duration, points = last.points ?: leg.points
                    )
                } else out.add(leg)
            } else {
                if (last == null || last.mode != "WALK") out.add(emptyWalk(last, leg))
                out.add(leg)
            }
        }
        if (out.isNotEmpty() && out.last().mode != "WALK") out.add(emptyWalk(out.last(), null))
        return out
    }

    private fun emptyWalk(before: Leg?, after: Leg?): Leg {
        val time = before?.endTime ?: after?.startTime ?: 0L
        val point = before?.to ?: after?.from ?: LegPoint()
        return Leg(startTime = time, endTime = after?.startTime ?: time, mode = "WALK", from = point, to = after?.from ?: point)
    }

    // Live-trip notifications.

    /** Whether to ask if the user boarded [leg]: a ride with a trip, not yet over, at daytime hours. */
    @JvmStatic
    fun checkHourAndTrip(leg: Leg, context: Context): Boolean {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return leg.mode != "WALK" && leg.tripId != null && System.currentTimeMillis() <= leg.endTime && hour in 6..22
    }

    /** Asks in a notification whether the user is on [leg]'s vehicle; a tap opens the app on the trip. */
    @JvmStatic
    fun showTripCheckNotification(context: Context, leg: Leg, result: SearchResult?, startedFrom: String?) {
        val open = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent())
            .putExtra("type", "trip_check_notif_click")
            .putExtra("extra-started-from", startedFrom)
            .putExtra("extra-trip-id", leg.tripId)
        val pending = PendingIntent.getActivity(context, 2002, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, context.getString(R.string.trip_mode_notif_channel_id))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(leg.routeName ?: leg.route)
            .setContentText(context.getString(R.string.trip_mode_notification_on_trip_description, leg.routeName ?: leg.route, leg.headsign ?: leg.to.name))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(2002, notification)
        logEvent(context, "trip_check_notification_shown", Bundle().apply {
            putString("trip_id", leg.tripId)
            putString("route_id", leg.routeId)
            putString("started_from", startedFrom)
            putLong("search_start_time", result?.startTime ?: 0L)
        })
    }

    /** A notification channel in group [groupName]; [silent] drops the sound, [vibrate] lets it vibrate. */
    @JvmStatic
    fun createNotificationChannel(
        id: String, name: String, importance: Int, silent: Boolean, vibrate: Boolean,
        context: Context, manager: NotificationManager, groupName: String
    ) {
        if (Build.VERSION.SDK_INT < 26) return
        manager.createNotificationChannelGroup(NotificationChannelGroup(groupName, groupName))
        val channel = NotificationChannel(id, name, importance)
        channel.group = groupName
        if (silent) channel.setSound(null, null)
        channel.enableVibration(vibrate)
        manager.createNotificationChannel(channel)
    }

    /** The round picture of a trip step (the service's StepType): [bitmap] (the line's icon) or the step's own icon on the app colour. */
    @JvmStatic
    fun createStepBitmap(stepType: Enum<*>, bitmap: Bitmap?, context: Context): Bitmap {
        val size = dpToPx(40f, context)
        val icon = bitmap ?: drawableToBitmap(
            context,
            if (stepType.name == "ON_TRIP" || stepType.name == "STOP_WAIT")
                R.drawable.ic_directions_bus_black_24dp else R.drawable.ic_location
        )
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.colorPrimary) })
        val inset = size / 5
        canvas.drawBitmap(tintBitmap(icon, Color.WHITE), null, Rect(inset, inset, size - inset, size - inset), Paint(Paint.FILTER_BITMAP_FLAG))
        return result
    }

    // Marker pictures.

    /** A filled circle of [color], [widthDp] x [heightDp], with a white rim of [borderDp]. */
    @JvmStatic
    fun createCircleBitmap(context: Context, color: Int, widthDp: Int, heightDp: Int, borderDp: Int): Bitmap {
        val w = dpToPx(widthDp, context).coerceAtLeast(1)
        val h = dpToPx(heightDp, context).coerceAtLeast(1)
        val border = dpToPxFloat(borderDp.toFloat(), context)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val oval = RectF(0f, 0f, w.toFloat(), h.toFloat())
        canvas.drawOval(oval, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE })
        oval.inset(border, border)
        canvas.drawOval(oval, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        return bitmap
    }

    /** A timeline dot of [color], [sizeDp] wide. */
    @JvmStatic
    fun createMarkerBitmap(context: Context, color: Int, sizeDp: Float): Bitmap {
        val size = dpToPx(sizeDp, context).coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        return bitmap
    }

    /** [bitmap] with a ring of [borderPx] in [color] around it. */
    @JvmStatic
    fun addBorder(bitmap: Bitmap, borderPx: Int, color: Int): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width + 2 * borderPx, bitmap.height + 2 * borderPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawOval(RectF(0f, 0f, result.width.toFloat(), result.height.toFloat()), Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        canvas.drawBitmap(bitmap, borderPx.toFloat(), borderPx.toFloat(), null)
        return result
    }

    /** A report marker: the report type's [icon] in a circle of [sizeDp], rimmed in the report's status colour. */
    @JvmStatic
    fun buildReportMarkerBitmap(report: UserReport, sizeDp: Float, icon: Bitmap, context: Context): Bitmap {
        val size = dpToPx(sizeDp, context).coerceAtLeast(1)
        val rim = ContextCompat.getColor(context, if (report.statusId == 0) R.color.malo else R.color.green)
        val round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(round)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
        val inset = size / 6
        canvas.drawBitmap(icon, null, Rect(inset, inset, size - inset, size - inset), Paint(Paint.FILTER_BITMAP_FLAG))
        return addBorder(round, dpToPx(2, context), rim)
    }

    /** A bike-station marker: [icon] at [sizePx] with a badge counting [count] (bikes available). */
    @JvmStatic
    fun createCountMarkerIcon(context: Context, icon: Bitmap, count: Int, sizePx: Int): BitmapDescriptor {
        val result = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val badge = sizePx * 0.45f
        canvas.drawBitmap(icon, null, RectF(0f, badge / 3, sizePx - badge / 3, sizePx.toFloat()), Paint(Paint.FILTER_BITMAP_FLAG))
        val cx = sizePx - badge / 2
        val cy = badge / 2
        canvas.drawCircle(cx, cy, badge / 2, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.colorPrimary) })
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = badge * 0.6f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        canvas.drawText(count.toString(), cx, cy - (text.descent() + text.ascent()) / 2, text)
        return BitmapDescriptorFactory.fromBitmap(result)
    }

    /** An affected stop's marker: [bitmap] with a warning-coloured ring of [borderDp]. */
    @JvmStatic
    fun createAffectedMarkerIcon(bitmap: Bitmap, context: Context, borderDp: Int): BitmapDescriptor =
        BitmapDescriptorFactory.fromBitmap(addBorder(bitmap, dpToPx(borderDp, context), ContextCompat.getColor(context, R.color.malo)))

    /** [icon] drawn round, with a rim of colour [borderColorRes], in the middle of [background]. */
    @JvmStatic
    fun mergeMarkerIcon(background: Bitmap, icon: Bitmap, context: Context, borderColorRes: Int): Bitmap {
        val result = background.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        val side = (minOf(result.width, result.height) * 0.7f).toInt().coerceAtLeast(1)
        val left = (result.width - side) / 2f
        val top = (result.height - side) / 2f
        canvas.drawCircle(left + side / 2f, top + side / 2f, side / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, borderColorRes) })
        val border = dpToPxFloat(1.5f, context)
        val round = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val roundCanvas = Canvas(round)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        roundCanvas.drawCircle(side / 2f, side / 2f, side / 2f - border, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        roundCanvas.drawBitmap(icon, null, Rect(0, 0, side, side), paint)
        canvas.drawBitmap(round, left, top, null)
        return result
    }

    /** Lists the lines of the trip shown in the summary ([routeNames]) with the city's transport types. */
    @JvmStatic
    fun showRouteInfo(activity: Activity, routeNames: List<*>, transportTypes: List<TransportType>?) {
        val names = routeNames.filterNotNull().map { it.toString() }.distinct()
        MaterialAlertDialogBuilder(activity)
            .setTitle(transportTypes?.mapNotNull { it.name }?.joinToString(" / "))
            .setItems(names.toTypedArray(), null)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    // Pictures taken or picked by the user.

    /** A chooser between the gallery and the camera; the camera writes to [fileName] under [captureImgUri]. */
    @JvmStatic
    fun getImagePickerIntent(activity: Activity, fileName: String): Intent {
        val dir = File(activity.cacheDir, "images").apply { mkdirs() }
        captureImgUri = FileProvider.getUriForFile(activity, "com.fenrevo.fenrevo.fileprovider", File(dir, fileName))
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, captureImgUri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val gallery = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        return Intent.createChooser(gallery, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
    }

    // Listeners of the screens and adapters (method names as their callers use them).

    fun interface ItemClickListener {
        fun onItemClick(position: Int, item: Any?)
    }

    fun interface ItemClickListener2 {
        fun onItemClick(item: HashMap<String, Any>)
    }

    fun interface ReportBottomSheetListener {
        fun onResult(bundle: Bundle)
    }

    interface OnStopClickListener {
        fun onStopTap(position: Int, stop: Stop)
        fun onStopLongPress(position: Int, stop: Stop)
    }

    fun interface StopClickListener {
        fun onStopClicked(stop: Stop, leg: Leg)
    }

    fun interface SeeAllStopsListener {
        fun onSeeAllStopsClicked(position: Int)
    }

    fun interface OnReportClickListener {
        fun onReportClick(report: UserReport?)
    }

    fun interface WalkChangedListener {
        fun onWalkChanged(walk: Boolean)
    }

    fun interface ValueCallback {
        fun onValue(value: Any?)
    }

    fun interface SimpleCallback {
        fun onCall()
    }

    fun interface OptionSelectedListener {
        fun onOptionSelected(type: String)
    }

    /** An [OptionSelectedListener] passed on as the chosen option's callback. */
    fun interface StringCallback : OptionSelectedListener

    fun interface OptionsCallback {
        fun onOptionSelected(option: String, position: Int)
    }

    fun interface OptionSelectionListener {
        fun onOptionSelected(position: Int, option: Any?, isChecked: Boolean)
    }

    fun interface SendFeedbackListener {
        fun onSendFeedback(option: JSONObject?, isChecked: Boolean)
    }

    fun interface ResultCallback {
        fun onResult(result: Any?, flag: Boolean)
    }

    /** Clicks on a result row; a listener without route clicks leaves [onRouteClick] as it is. */
    fun interface ResultClickListener {
        fun onSearchResultClick(position: Int, item: Any?)
        fun onRouteClick(result: CommonResult) {}
    }

    fun interface ReportListener {
        fun onReportClick(id: String?)
    }

    fun interface PictureAddListener {
        fun onAddPicture()
    }

    fun interface ButtonClickListener {
        fun onButtonClick()
    }

    fun interface OnDeleteAccountClickListener {
        fun onDeleteAccountClick()
    }

    fun interface OnMessageClickListener {
        fun onMessageClick(message: NotificationEntity)
    }

    fun interface RankingClickListener {
        fun onRankingClick(ranking: Ranking)
    }

    fun interface ReportTypeClickListener {
        fun onReportTypeClick(reportType: ReportType)
    }

    fun interface StopArrivalDeleteListener {
        fun onDelete(stopArrival: StopArrival)
    }

    interface OnCardActionListener {
        fun onFirstAction(card: Tarjeta)
        fun onSecondAction(card: Tarjeta)
        fun onThirdAction(card: Tarjeta)
    }

    fun interface OnOptionClickListener {
        fun onOptionClick(option: JSONObject)
    }

    interface ArrivalClickListener {
        fun onArrivalDetailClick(arrival: StopArrival)
        fun onArrivalClick(arrival: StopArrival)
        fun onCrowdClick(arrival: StopArrival)
    }

    fun interface OnFuelOptionSelectedListener {
        fun onOptionSelected(option: JSONObject?, position: Int, listType: Int)
    }

    interface OnSurveyItemClickListener {
        fun onFuelOptionChanged(options: JSONObject?, fuelKey: String, isNull: Int, groupId: Int)
        fun onTransportTypeChanged(transportTypes: JSONArray?, selected: Boolean, fuelKey: String)
    }

    interface FavoriteChangeListener {
        fun onFavoriteChanged(documentId: String?, route: Route, favorite: Boolean)
    }

    fun interface EmptyStateListener {
        fun onEmptyStateChanged(hasItems: Boolean)
    }

    fun interface RouteSelectListener {
        fun onRouteSelected(position: Int, item: Any?, items: ArrayList<*>)
    }

    interface ProfileClickListener {
        fun onFullModeOptionClick()
        fun onCompactModeOptionClick()
        fun onCompactModeExtraOptionClick()
        fun onVisualOptionsClick()
        fun onStatsClick()
    }

    fun interface AddPlaceListener {
        fun onPlaceSelected(place: FavPlace, result: CommonResult?)
    }

    fun interface DeletePlaceListener {
        fun onDeletePlace(place: FavPlace)
    }

    fun interface DeleteStopListener {
        fun onDeleteStop(stop: Stop)
    }

    fun interface UpdateCallback {
        fun onUpdate()
    }

    fun interface LoadCallback {
        fun onLoad()
    }

    /** Told when a feedback form was sent (each sheet calls the name it knows). */
    interface Callback {
        fun onSuccess() {}
        fun onFeedbackSent() = onSuccess()
    }

    interface ChatActions {
        fun onNicknameSelected(userId: String?, nickname: String?, photoUrl: String?, userTypeIcon: String?, userTypeName: String?)
        fun onAvatarSelected(userId: String?, nickname: String?, photoUrl: String?, userTypeIcon: String?, userTypeName: String?)
        fun onReplySelected(message: ChatMessage)
        fun onLikeToggled(message: ChatMessage)
        fun onMessageLongPressed(messageId: String?)
        fun onQuoteSelected(message: ChatMessage)
    }
}
