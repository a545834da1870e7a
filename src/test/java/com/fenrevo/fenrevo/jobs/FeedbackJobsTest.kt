package com.fenrevo.fenrevo.jobs

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.styles.ApiClient
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.SurveyTransportType
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.hsalf.smilerating.SmileRating
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Rating the app from the map's prompt, and the transport-type survey the map opens. */
@RunWith(RobolectricTestRunner::class)
class FeedbackJobsTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** Remote Config as the console would serve [values] (the server can't be reached), over the in-app defaults. */
    private fun remoteConfig(vararg values: Pair<String, Any>) {
        val config = FirebaseRemoteConfig.getInstance()
        await(config.setDefaultsAsync(config.all.mapValues { it.value.asString() as Any } + values))
    }

    @After
    fun inAppDefaults() {
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults))
    }

    /** The map's rating prompt answered with [level] faces; the map and the dialog it leads to. */
    private fun rate(level: Int): Pair<MapsActivity, Dialog> {
        prefs.edit().remove("app_review_dialog_shown").commit()
        val map = openMap()
        val prompt = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.smile_rating) != null }
        prompt.findViewById<SmileRating>(R.id.smile_rating).getChildAt(level - 1).performClick()
        prompt.findViewById<View>(R.id.button_twitter).performClick()
        return map to ShadowDialog.getLatestDialog()
    }

    /** What [map] started, in order. */
    private fun started(map: MapsActivity) = generateSequence { shadowOf(map).nextStartedActivity }.toList()

    @Test
    fun ratingTheAppFromTheMap() {
        startedApp("rating-rider@fenrevo.test")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        remoteConfig("show_review_dialog" to true)

        // a good rating thanks the rider and opens the store page
        val (map, thanks) = rate(5)
        thanks.findViewById<View>(R.id.rating_thanks_dialog_continue).performClick()
        assertTrue(started(map).any { it.action == Intent.ACTION_VIEW && it.dataString == "market://details?id=" + map.packageName })
        // a poor one asks what went wrong, with the rating
        val form = rate(2).second
        form.findViewById<EditText>(R.id.feedback_your_opinion).setText("Tarda mucho en pasar")
        form.findViewById<View>(R.id.contact_dialog_continue).performClick()

        val reviews = await(FirebaseFirestore.getInstance().collection("feedback").whereEqualTo("user_id", uid).get()).documents
        assertEquals(setOf(Triple("app_review", 5L, ""), Triple("app_review", 2L, "Tarda mucho en pasar")),
            reviews.map { Triple(it.getString("type"), it.getLong("score"), it.getString("feedback")) }.toSet())
        assertTrue(await(FirebaseFirestore.getInstance().document("users/$uid").get()).contains("app_last_review"))
    }

    @Test
    fun transportSurveyFromTheMapReachesTheBackend() {
        startedApp("survey-rider@fenrevo.test")
        prefs.edit().remove("was-transport-type-survey-completed").remove("transport-type-survey-timestamp").commit()
        remoteConfig("show_transport_type_survey" to true)
        val map = openMap()
        var opened: Intent? = null
        assertTrue(waitFor { started(map).firstOrNull { it.component?.className == SurveyTransportType::class.java.name }?.also { opened = it } != null })
        val survey = Robolectric.buildActivity(SurveyTransportType::class.java, opened).setup().get()
        val list = survey.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.findViewHolderForAdapterPosition(1) != null }
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<android.widget.TextView>(R.id.title).text == "Bicicleta" }
            .findViewById<View>(R.id.select_layout).performClick()
        survey.findViewById<View>(R.id.action_button).performClick()

        assertTrue(waitFor { answers(uid()).isNotEmpty() })
        assertEquals("[{\"transport_type_id\":5}]", answers(uid()).first().getJSONArray("transport_types").toString())
        assertTrue(prefs.getBoolean("was-transport-type-survey-completed", false))
    }

    private fun uid() = FirebaseAuth.getInstance().currentUser!!.uid

    /** The transport surveys the backend stand-in kept from [user]. */
    private fun answers(user: String): List<JSONObject> {
        val a: JSONArray = ApiClient.request(ApiClient.baseUrl() + "standin/kept?collection=transportSurveys", JSONObject(), "POST", 1, null)
            .getJSONArray("result")
        return (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optString("user_id") == user }
    }
}
