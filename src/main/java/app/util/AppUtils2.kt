package app.util

import android.app.Activity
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

    @JvmField
    var currentLeg: Leg? = null

    @JvmField
    var nearbyStop: Stop? = null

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

    /** [dp] in pixels, rounded (Int for layout sizes; [dpToPxFloat] keeps the fraction). */
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = Math.round(dpToPxFloat(dp, context))

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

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

    // Listeners of the screens and adapters (method names as their callers use them).

    fun interface ItemClickListener {
        fun onItemClick(position: Int, item: Any?)
    }

    fun interface ItemClickListener2 {
        fun onItemClick(item: HashMap<String, Any>)
    }

    interface ReportBottomSheetListener {
        fun onResult(bundle: Bundle)
        fun onSubmit(bundle: Bundle)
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

    interface ResultClickListener {
        fun onSearchResultClick(position: Int, item: Any?)
        fun onRouteClick(result: CommonResult)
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
}
