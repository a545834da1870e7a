package util

import android.animation.ValueAnimator
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.util.AppUtils
import app.util.AppUtils2
import com.fenrevo.fenrevo.db.AppDatabase
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Leg
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging

/** Helpers of the user session and notifications; the shared ones are [AppUtils2]'s. */
object Utils {

    /** When UalabeeUser.initialize last ran (ms). */
    @JvmField
    var lastInitializeTime = 0L

    /** User properties kept across a sign-in besides the "has_" ones: the device's city and country and its answers. */
    @JvmField
    val transferableProperties = arrayOf(
        "current_city", "current_city_id", "country_id", "country_name", "location_perm_granted",
        "acquisition_channel_id", "app_scoring_sent", "nps_score", "nps_category"
    )

    /** The result the user picked last (the trip the notifications speak of, e.g. the requested moto-taxi ride). */
    @JvmField
    var selectedSearchResult: SearchResult? = null

    var deeplinksBlacklist: Array<String>
        get() = AppUtils2.deeplinksBlacklist
        set(value) {
            AppUtils2.deeplinksBlacklist = value
        }

    @JvmStatic
    fun getDatabase(context: Context): AppDatabase = AppDatabase.getDatabase(context)

    @JvmStatic
    fun getFirestore(): FirebaseFirestore = AppUtils2.getFirestore()

    @JvmStatic
    fun getLogInfo(): String = AppUtils2.getRoute()

    @JvmStatic
    fun logEvent(context: Context?, name: String, params: Bundle?) = AppUtils2.logEvent(context, name, params)

    @JvmStatic
    fun signInAnonymously(context: Context): Task<AuthResult> = FirebaseAuth.getInstance().signInAnonymously()

    /** The analytics parameters of [config]'s city. */
    @JvmStatic
    fun getCityLabel(config: ConfigCiudad?): Bundle = AppUtils.buildAnalyticsBundle(config)

    /** The properties of [bundle] as the analytics client takes them. */
    @JvmStatic
    fun bundleToIdentify(bundle: Bundle): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        for (key in bundle.keySet()) map[key] = bundle.get(key)
        return map
    }

    @JvmStatic
    fun buildSecondaryLegs(result: CommonResult): ArrayList<Leg> = AppUtils2.getSecondaryLegs(result)

    @JvmStatic
    fun createNotificationChannel(
        id: String, name: String, importance: Int, showBadge: Boolean, vibrate: Boolean,
        context: Context, manager: NotificationManager, groupId: String?
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(id, name, importance)
        channel.setShowBadge(showBadge)
        channel.enableVibration(vibrate)
        channel.group = groupId
        manager.createNotificationChannel(channel)
    }

    /** Joins the notification topics of [cityId]. */
    @JvmStatic
    fun subscribeToCityTopics(context: Context, cityId: Int): List<Task<Void>> {
        val messaging = FirebaseMessaging.getInstance()
        return listOf(messaging.subscribeToTopic("city_$cityId"), messaging.subscribeToTopic("android_city_$cityId"))
    }

    /** Joins ([subscribe]) or leaves the topics of the user's favourite lines of [cityId] (-1: every city). */
    @JvmStatic
    fun updateTopicSubscriptions(context: Context, subscribe: Boolean, cityId: Int): Task<*> {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return Tasks.forResult(null)
        var query = getFirestore().collection("users/$uid/lines") as com.google.firebase.firestore.Query
        if (cityId != -1) query = query.whereEqualTo("city_id", cityId.toString())
        return query.get().continueWithTask { task ->
            val messaging = FirebaseMessaging.getInstance()
            Tasks.whenAllComplete(task.result.documents.map { doc ->
                val topic = "city_${doc.getString("city_id")}_line_${doc.get("line_id")}"
                if (subscribe) messaging.subscribeToTopic(topic) else messaging.unsubscribeFromTopic(topic)
            })
        }
    }

    /** Leaves a note of the alert on the crash log. */
    @JvmStatic
    fun onAlertReceived() {
        Log.d("Utils", "alert received")
        FirebaseCrashlytics.getInstance().log("alert received: " + getLogInfo())
    }

    /** Shows [view], growing it to its full height. */
    @JvmStatic
    fun expand(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec((view.parent as View).width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        val target = view.measuredHeight
        view.layoutParams.height = 0
        view.visibility = View.VISIBLE
        animateHeight(view, 0, target) { view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT }
    }

    /** Shrinks [view] to nothing and hides it. */
    @JvmStatic
    fun collapse(view: View) {
        animateHeight(view, view.measuredHeight, 0) { view.visibility = View.GONE }
    }

    private fun animateHeight(view: View, from: Int, to: Int, end: () -> Unit) {
        val animator = ValueAnimator.ofInt(from, to)
        animator.duration = 200
        animator.addUpdateListener {
            view.layoutParams.height = it.animatedValue as Int
            view.requestLayout()
        }
        animator.addListener(object : android.animation.AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: android.animation.Animator) {
                end()
                view.requestLayout()
            }
        })
        animator.start()
    }
}
