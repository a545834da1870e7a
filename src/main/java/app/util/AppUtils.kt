package app.util

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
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
    }

    // Listeners of the route details, favourites and affected-routes screens.

    fun interface EditPathClickListener {
        fun onClick()
    }

    fun interface ReportRouteClickListener {
        fun onClick()
    }

    fun interface ShareRouteClickListener {
        fun onClick()
    }

    fun interface DeletePlaceListener {
        fun onDeletePlace(place: FavPlace)
    }

    fun interface DeleteStopListener {
        fun onDeleteStop(stop: Stop)
    }

    fun interface RouteSelectListener {
        fun onRouteSelected(position: Int, route: AffectedRoute, routes: ArrayList<AffectedRoute>)
    }
}
