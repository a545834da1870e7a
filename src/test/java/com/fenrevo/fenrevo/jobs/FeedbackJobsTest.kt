/*
 * Drives three feedback paths under Robolectric: the map's app-rating prompt, the question sheet
 * under a stop's arrivals, and the transport-type survey that the map opens. Each test first calls
 * startedApp to sign in a rider and save the city. It then sets Remote Config flags or clears
 * preference keys so the map shows its prompt, and only then opens the map. Answers are checked
 * where they end up: the Firestore feedback collection and user document for ratings, and the
 * backend's kept posts, read through kept, for the stop question and the survey.
 */
package com.fenrevo.fenrevo.jobs

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.styles.ApiClient
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.activities.SurveyTransportType
import com.fenrevo.fenrevo.objects.Stop
import androidx.fragment.app.DialogFragment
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

/** Rating the app from the map's prompt, the question about a stop below its arrivals, and the transport-type survey. */
@RunWith(RobolectricTestRunner::class)
class FeedbackJobsTest {
    /**
     * Read on each access from the Robolectric application, so a test's edits and the app's own
     * reads share the default preferences file.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /**
     * Runs after every test: remoteConfig works by rewriting the defaults, so loading
     * R.xml.remote_config_defaults again keeps flags such as show_review_dialog from reaching
     * later tests.
     */
    @After
    fun inAppDefaults() {
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults))
    }

    /** The map's rating prompt answered with [level] faces; the map and the dialog it leads to. */
    private fun rate(level: Int): Pair<MapsActivity, Dialog> {
        // Removing app_review_dialog_shown lets the map show its prompt again;
        // ratingTheAppFromTheMap calls rate twice and the second call depends on this.
        prefs.edit().remove("app_review_dialog_shown").commit()
        val map = openMap()
        // The last shown dialog with a smile_rating view is taken, because the shown-dialog list
        // still holds the prompt from an earlier rate call.
        val prompt = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.smile_rating) != null }
        // SmileRating children are indexed from zero, so level 5 clicks child 4 and level 2 clicks
        // child 1.
        prompt.findViewById<SmileRating>(R.id.smile_rating).getChildAt(level - 1).performClick()
        // The dialog shown after this click is returned as the latest dialog: the thanks dialog
        // after a 5, the opinion form after a 2.
        prompt.findViewById<View>(R.id.button_twitter).performClick()
        return map to ShadowDialog.getLatestDialog()
    }

    /** What [map] started, in order. */
    private fun started(map: MapsActivity) = generateSequence { shadowOf(map).nextStartedActivity }.toList()

    @Test
    fun ratingTheAppFromTheMap() {
        startedApp("rating-rider@fenrevo.test")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Set before openMap so the map reads the flag when it starts; remoteConfig retries until
        // getString reports the value.
        remoteConfig("show_review_dialog" to true)

        // a good rating thanks the rider and opens the store page
        val (map, thanks) = rate(5)
        // Continuing from the thanks dialog is what starts the store intent checked next.
        thanks.findViewById<View>(R.id.rating_thanks_dialog_continue).performClick()
        // started drains every intent the map started, so the check passes even if the map opened
        // other screens first.
        assertTrue(started(map).any { it.action == Intent.ACTION_VIEW && it.dataString == "market://details?id=" + map.packageName })
        // a poor one asks what went wrong, with the rating
        val form = rate(2).second
        form.findViewById<EditText>(R.id.feedback_your_opinion).setText("Tarda mucho en pasar")
        form.findViewById<View>(R.id.contact_dialog_continue).performClick()

        // Both ratings are expected under this uid: 5 with empty feedback text and 2 with the
        // typed opinion. They are compared as a set, so Firestore's order doesn't matter.
        val reviews = await(FirebaseFirestore.getInstance().collection("feedback").whereEqualTo("user_id", uid).get()).documents
        assertEquals(setOf(Triple("app_review", 5L, ""), Triple("app_review", 2L, "Tarda mucho en pasar")),
            reviews.map { Triple(it.getString("type"), it.getLong("score"), it.getString("feedback")) }.toSet())
        // Rating also adds app_last_review to the rider's user document.
        assertTrue(await(FirebaseFirestore.getInstance().document("users/$uid").get()).contains("app_last_review"))
    }

    @Test
    fun feedbackOnAStopFromItsArrivals() {
        startedApp("stop-feedback-rider@fenrevo.test")
        val map = openMap()
        // Taps the marker whose Stop tag has id 1001. Idling the main looper next lets the tap
        // start its intent before nextStartedActivity reads it.
        MapsActivity.getMap(map).clickMarker(MapsActivity.getMap(map).markers.first { (it.tag as? Stop)?.stopId == "1001" })
        shadowOf(Looper.getMainLooper()).idle()
        val screen = Robolectric.buildActivity(StopDetailsActivity::class.java, shadowOf(map).nextStartedActivity).setup().get()
        val arrivals = screen.findViewById<RecyclerView>(R.id.arrivals_recycler)
        // Waits for at least two rows; the feedback button is looked up in the last one.
        assertTrue(waitFor { (arrivals.adapter?.itemCount ?: 0) > 1 })
        arrivals.scrollToPosition(arrivals.adapter!!.itemCount - 1)
        // The scroll only asks for a layout; the last holder exists once the looper has run, which
        // waitFor's idling provides.
        assertTrue(waitFor { arrivals.findViewHolderForAdapterPosition(arrivals.adapter!!.itemCount - 1) != null })
        arrivals.findViewHolderForAdapterPosition(arrivals.adapter!!.itemCount - 1)!!.itemView.findViewById<View>(R.id.feedback_fab).performClick()

        // the server's question, answered with one of its options
        var sheet: View? = null
        // The sheet is a DialogFragment tagged stop_feedback; its decor view is captured once the
        // fragment, its dialog and its window all exist.
        assertTrue(waitFor { (screen.supportFragmentManager.findFragmentByTag("stop_feedback") as? DialogFragment)?.dialog?.window?.decorView?.also { sheet = it } != null })
        val options = sheet!!.findViewById<RecyclerView>(R.id.recycler_view_options)
        assertTrue(waitFor { options.findViewHolderForAdapterPosition(0) != null })
        options.clickRow(R.id.labelText, "Regular")
        sheet!!.findViewById<View>(R.id.button_send).performClick()
        // Filtered by uid so that posts from other riders in the same kept list don't count.
        val mine = { kept("feedback").filter { it.optString("user_id") == uid() } }
        // The whole kept list is the failure message, showing what did arrive.
        assertTrue(kept("feedback").toString(), waitFor { mine().isNotEmpty() })
        // Exactly one answer: question 1, option 2 (the Regular row clicked above), with a stop
        // object whose JSON contains 1001.
        assertEquals(listOf(Triple(1, 2, true)), mine().map { Triple(it.getInt("question_id"), it.getInt("option_id"), it.getJSONObject("stop").toString().contains("1001")) })
    }

    @Test
    fun transportSurveyFromTheMapReachesTheBackend() {
        startedApp("survey-rider@fenrevo.test")
        // Both keys are removed so the survey counts as neither completed nor shown before.
        prefs.edit().remove("was-transport-type-survey-completed").remove("transport-type-survey-timestamp").commit()
        remoteConfig("show_transport_type_survey" to true)
        val map = openMap()
        var opened: Intent? = null
        // The map may start other screens too, so the survey intent is found by class name among
        // everything started and saved in opened.
        assertTrue(waitFor { started(map).firstOrNull { it.component?.className == SurveyTransportType::class.java.name }?.also { opened = it } != null })
        val survey = Robolectric.buildActivity(SurveyTransportType::class.java, opened).setup().get()
        val list = survey.findViewById<RecyclerView>(R.id.recycler_view)
        // The result is ignored; if rows are still unbound, the first() lookup below throws.
        waitFor { list.findViewHolderForAdapterPosition(1) != null }
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<android.widget.TextView>(R.id.title).text == "Bicicleta" }
            .findViewById<View>(R.id.select_layout).performClick()
        survey.findViewById<View>(R.id.action_button).performClick()

        val answers = { kept("transportSurveys").filter { it.optString("user_id") == uid() } }
        assertTrue(waitFor { answers().isNotEmpty() })
        // Choosing Bicicleta sends one transport type, with id 5.
        assertEquals("[{\"transport_type_id\":5}]", answers().first().getJSONArray("transport_types").toString())
        // The app also marks the survey as completed in local preferences.
        assertTrue(prefs.getBoolean("was-transport-type-survey-completed", false))
    }

    /**
     * Depends on startedApp having signed someone in; otherwise the !! throws.
     */
    private fun uid() = FirebaseAuth.getInstance().currentUser!!.uid

    /** What the backend stand-in kept of the app's posts to [collection]. */
    private fun kept(collection: String): List<JSONObject> {
        // Asks the backend's kept endpoint for the collection through ApiClient.request and
        // unwraps its result array into a list; an empty array gives an empty list.
        val a: JSONArray = ApiClient.request(ApiClient.baseUrl() + "standin/kept?collection=$collection", JSONObject(), "POST", 1, null)
            .getJSONArray("result")
        return (0 until a.length()).map { a.getJSONObject(it) }
    }
}
