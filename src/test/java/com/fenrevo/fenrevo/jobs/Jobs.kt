package com.fenrevo.fenrevo.jobs

import android.Manifest
import android.app.Application
import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import android.view.ViewGroup
import android.view.View
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.SearchPreviewActivity
import com.fenrevo.fenrevo.activities.SearchResultsActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.tasks.fetchCityConfig
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the job tests share: waiting on the main looper, and the state the start flow leaves behind. */

fun waitFor(millis: Long = 20_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return true
        Thread.sleep(10)
    }
    return cond()
}

fun <T> await(task: Task<T>): T {
    waitFor(10_000) { task.isComplete }
    if (!task.isSuccessful) throw AssertionError("task failed", task.exception)
    return task.result
}

/** Montevideo, where the seed's lines run. */
fun setLocation(lat: Double = -34.9060, lng: Double = -56.1950) {
    val app = RuntimeEnvironment.getApplication()
    val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
    })
}

/**
 * As the start flow leaves the app: the manifest's providers created (a device does that at process start,
 * Robolectric only on first use), location granted and known, a rider signed in with an account
 * (none when [email] is null), the city saved (TosActivity/CountriesActivity).
 */
fun startedApp(email: String? = "rider@fenrevo.test"): ConfigCiudad {
    val app: Application = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
    // FileProvider keeps its roots in a static cache: an earlier test's files folder, unless cleared as in a new process
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    if (email != null) {
        // the Auth stand-in keeps its accounts for the JVM's life: a test after another signs in again
        val created = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-1")
        waitFor(10_000) { created.isComplete }
        if (!created.isSuccessful) await(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret-1"))
    }
    val config = await(fetchCityConfig(app, 1))!!
    PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref-current-city", config.cityId)
        .putString("last-city-config-v1", Gson().toJson(config)).commit()
    setLocation()
    return config
}

/** The map screen as the start flow opens it, once it has drawn the stops around the rider. */
fun openMap(): MapsActivity {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(MapsActivity::class.java,
        Intent(app, MapsActivity::class.java).putExtra("first-launch", true)).setup().get()
    waitFor { MapsActivity.getMap(activity)?.markers?.any { it.tag is Stop } == true }
    return activity
}

/** A tap on the list's row that shows [text] in its view [textId]. */
fun RecyclerView.clickRow(textId: Int, text: String) {
    waitFor { findViewHolderForAdapterPosition(0) != null }
    (0 until childCount).map { getChildAt(it) }
        .first { row -> row.findViewById<TextView>(textId)?.text == text }.performClick()
}

/**
 * Remote Config as the console would serve [values] (the server can't be reached), over the in-app defaults. The
 * app puts those at its start, asynchronously: the values go on again if that lands after them.
 */
fun remoteConfig(vararg values: Pair<String, Any>) {
    val config = FirebaseRemoteConfig.getInstance()
    repeat(3) {
        await(config.setDefaultsAsync(config.all.mapValues { it.value.asString() as Any } + values))
        waitFor(500) { false }
        if (values.all { (key, value) -> config.getString(key) == value.toString() }) return
    }
}

/** The screen [from] started last, set up as the system would start it. */
inline fun <reified T : Activity> next(from: Activity): T {
    shadowOf(Looper.getMainLooper()).idle()
    val intent = shadowOf(from).nextStartedActivity
    org.junit.Assert.assertEquals(T::class.java.name, intent?.component?.className)
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

/** [v] and every view under it. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** The trip preview that the map's search opens for Terminal Tres Cruces; the preview starts nothing unasked. */
fun previewToTresCruces(map: MapsActivity): SearchPreviewActivity {
    map.searchInput.setText("Tres Cruces")
    waitFor { map.searchAdapter.count > 0 }
    val picked = (0 until map.searchAdapter.count).first { map.searchAdapter.getItem(it).toString() == "Terminal Tres Cruces" }
    map.searchInput.onItemClickListener.onItemClick(null, null, picked, 0)
    waitFor { shadowOf(map).peekNextStartedActivity() != null }
    val preview = next<SearchPreviewActivity>(map)
    // the address fields open the place search only when tapped
    org.junit.Assert.assertNull(shadowOf(preview).peekNextStartedActivity())
    return preview
}

/** The results' intent that [tap] starts; a tap while the origin's address is still looked up only says so, and the rider taps again. */
fun searchIntent(preview: SearchPreviewActivity, tap: () -> Unit): Intent {
    var started: Intent? = null
    org.junit.Assert.assertTrue(waitFor { tap(); waitFor(300) { false }; started = shadowOf(preview).nextStartedActivity; started != null })
    org.junit.Assert.assertEquals(SearchResultsActivity::class.java.name, started!!.component!!.className)
    return started!!
}
