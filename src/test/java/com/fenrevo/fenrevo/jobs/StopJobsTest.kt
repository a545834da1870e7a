/*
 * Drives a stop's screen end to end under Robolectric against the app's backend and Firestore. One
 * test reaches the stop from its map marker and checks a realtime arrival, a new report, a
 * rotation with the report sheet open, and each action in the options sheet. The other checks
 * scheduled versus realtime arrivals at two backend clock times. Both tests set the backend clock
 * and put it back in a finally block, so a failed assertion does not leave the clock fixed for
 * later tests.
 */
package com.fenrevo.fenrevo.jobs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.styles.ApiClient
import app.util.RealtimeRepository
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.activities.StopEditActivity
import com.fenrevo.fenrevo.activities.StopPicturesActivity
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking

/** A stop's screen from its marker: arrivals, the stop's reports and a new one, the actions sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp") // a tall phone: the stop's arrivals and reports all in view
class StopJobsTest {
    /**
     * Text of every TextView that views returns under v, in that same order, so containsAll and
     * contains checks match on the strings a row or page shows.
     */
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Returns the decor view of the dialog shown by the DialogFragment tagged tag; the !! and the
     * cast throw, failing the test, if no such fragment, dialog or window exists.
     */
    private fun sheetView(screen: StopDetailsActivity, tag: String): View {
        // Running queued main-looper work first lets a click's fragment transaction commit, so
        // findFragmentByTag can see the new sheet.
        shadowOf(Looper.getMainLooper()).idle()
        return (screen.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.window!!.decorView
    }

    private val montevideo = ZoneId.of("America/Montevideo")

    /**
     * Epoch ms for today's date in Montevideo at hour:00, whatever the JVM's default zone; for
     * example today(10) is 10:00 Montevideo time on the current date.
     */
    private fun today(hour: Int) = LocalDate.now(montevideo).atTime(hour, 0).atZone(montevideo).toInstant().toEpochMilli()

    /** The stand-in backend's clock ([at] ms; null: the real one again). */
    private fun backendClock(at: Long?) =
        ApiClient.request(ApiClient.baseUrl() + "standin/clock", JSONObject().apply { if (at != null) put("now", at) }, "POST", 1, null)

    /**
     * Polls until the screen has started an activity; nextStartedActivity removes the intent it
     * returns, so each call yields the next started intent.
     */
    private fun startedFrom(screen: Activity): Intent {
        var found: Intent? = null
        waitFor { found = shadowOf(screen).nextStartedActivity; found != null }
        // A waitFor that never saw an intent leaves found null, and this turns that into a test
        // failure.
        return found ?: throw AssertionError("nothing started")
    }

    @Test
    fun stopDetails() {
        startedApp("stops@fenrevo.test")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // the profile finished, as the profile job leaves the account, and loaded as the sign-in does (LoginActivity)
        await(FirebaseFirestore.getInstance().document("users/$uid").set(mapOf("initial_profile_setup" to true, "nickname" to "parada")))
        UalabeeUser.getInstance().initialize(RuntimeEnvironment.getApplication(), false, true)
        // The map is opened only after the signed-in user's nickname and profile-setup flag are
        // loaded, since the picture check later matches on "parada".
        assertTrue(waitFor { UalabeeUser.getInstance().nickname == "parada" && UalabeeUser.getInstance().isInitProfileSetup })
        val map = openMap()
        // 10:00 at the stand-in: line 121's bus that left Plaza Independencia at 10:00 is on its way to 18 de Julio y Ejido
        backendClock(today(10))
        // The try yields the screen while the clock is fixed at 10:00, and the finally resets the
        // clock even when an arrival assertion fails.
        val screen = try {
            // The marker is picked by the Stop in its tag; first throws if no marker carries stop
            // 1002.
            MapsActivity.getMap(map).clickMarker(MapsActivity.getMap(map).markers.first { (it.tag as? Stop)?.stopId == "1002" })
            // Idling lets the marker click start its activity, whose intent then builds the
            // StopDetailsActivity under test.
            shadowOf(Looper.getMainLooper()).idle()
            val screen = Robolectric.buildActivity(StopDetailsActivity::class.java, shadowOf(map).nextStartedActivity).setup().get()

            // the next arrivals at the stop, realtime: the bus is 3 minutes away
            val arrivals = screen.findViewById<RecyclerView>(R.id.arrivals_recycler)
            // More than one row is required before searching the rows, so the list has loaded past
            // its first child.
            assertTrue(waitFor { arrivals.childCount > 1 })
            val row = (0 until arrivals.childCount).map { arrivals.getChildAt(it) }.first { texts(it).containsAll(listOf("121", "Tres Cruces")) }
            assertEquals("3 min", row.findViewById<TextView>(R.id.arrival_time).text.toString())
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.realtime_icon).visibility)
            screen
        } finally {
            backendClock(null)
        }

        // a new report: its type, then the affected arrivals, then the form; sent, it shows among the stop's reports
        screen.findViewById<View>(R.id.new_report_button).performClick()
        val report = sheetView(screen, "user_create_report")
        assertTrue(waitFor { views(report).any { it is TextView && it.text == "Refugio roto" } })
        report.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).performClick()
        assertTrue(waitFor { report.findViewById<View>(R.id.checkBox) != null })
        report.findViewById<View>(R.id.checkBox).performClick()
        report.findViewById<View>(R.id.reverseButton).performClick()
        assertTrue(waitFor { report.findViewById<View>(R.id.comment_input) != null })
        report.findViewById<EditText>(R.id.comment_input).setText("Le falta el techo")
        report.findViewById<View>(R.id.submit_button).performClick()
        val reports = screen.findViewById<RecyclerView>(R.id.reportsRecyclerView)
        // The report has to reach the backend and come back into the stop's report list, hence the
        // longer 30 000 ms wait.
        assertTrue(waitFor(30_000) { texts(reports).contains("Le falta el techo") })
        // the screen turned while a new report's types are open: a type tapped in the restored sheet leaves it running
        val turned = Robolectric.buildActivity(StopDetailsActivity::class.java, screen.intent).setup()
        turned.get().findViewById<View>(R.id.new_report_button).performClick()
        // recreate() stands for the rotation; the sheet is looked up again by its tag because the
        // fragment manager restores it into the new activity.
        val restored = sheetView(turned.recreate().get(), "user_create_report")
        assertTrue(waitFor { views(restored).any { it is TextView && it.text == "Refugio roto" } })
        restored.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The type tap in the restored sheet must not finish the rotated activity.
        assertFalse(turned.get().isFinishing)

        // the actions sheet: street view at the stop
        screen.findViewById<View>(R.id.stop_options_button).performClick()
        // In the options sheet, the stop_report_layout row is the one whose click starts the
        // ACTION_VIEW intent checked here.
        sheetView(screen, "stop_report_sheet").findViewById<View>(R.id.stop_report_layout).performClick()
        val street = startedFrom(screen)
        assertEquals(Intent.ACTION_VIEW, street.action)
        // The data string is also the assertion's message, so a failure shows the whole URI; cbll
        // must hold the stop's position.
        assertTrue(street.dataString, street.dataString!!.contains("cbll=-34.9055,-56.1890"))

        // share the stop
        screen.findViewById<View>(R.id.stop_options_button).performClick()
        sheetView(screen, "stop_report_sheet").findViewById<View>(R.id.share_stop_layout).performClick()
        val share = startedFrom(screen)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // A chooser wraps the real share intent in EXTRA_INTENT; its text is URL-decoded before
        // the stop path is searched.
        val shared = android.net.Uri.decode(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(shared, shared.contains("/stops/1/1/1002?"))

        // edit the stop: the editor opens on it
        screen.findViewById<View>(R.id.stop_options_button).performClick()
        sheetView(screen, "stop_report_sheet").findViewById<View>(R.id.report_layout).performClick()
        val edit = startedFrom(screen)
        assertEquals(StopEditActivity::class.java.name, edit.component?.className)
        // The editor receives the Stop as the "extra-stop" parcelable, and its id must be the one
        // the screen shows.
        assertEquals("1002", edit.getParcelableExtra<Stop>("extra-stop")?.stopId)

        // review the stop: the review reaches Firestore's feedback
        screen.findViewById<View>(R.id.stop_options_button).performClick()
        sheetView(screen, "stop_report_sheet").findViewById<View>(R.id.edit_report_layout).performClick()
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.edt_feedback) != null })
        val review = ShadowDialog.getLatestDialog()
        review.findViewById<EditText>(R.id.edt_feedback).setText("El cartel está tapado")
        review.findViewById<View>(R.id.btn_send).performClick()
        // Filtering on both user and stop keeps feedback from other tests or stops out of the
        // check.
        val feedback = FirebaseFirestore.getInstance().collection("feedback").whereEqualTo("user_id", uid).whereEqualTo("stop_id", "1002")
        // Each poll runs the query again, so the wait covers the write's trip to Firestore; the
        // row also has to be typed stop_review.
        assertTrue(waitFor { await(feedback.get()).documents.any { it.getString("feedback") == "El cartel está tapado" && it.getString("type") == "stop_review" } })

        // a picture of the stop from the camera: stored, and shown on the stop's screen
        val camera = ComponentName("camera.app", "camera.app.Capture")
        // Registering an activity with an ACTION_IMAGE_CAPTURE filter gives the capture intent
        // somewhere to resolve.
        shadowOf(screen.packageManager).addActivityIfNotPresent(camera)
        shadowOf(screen.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        screen.findViewById<View>(R.id.stop_options_button).performClick()
        sheetView(screen, "stop_report_sheet").findViewById<View>(R.id.upload_picture_layout).performClick()
        val capture = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // No camera actually runs, so the test writes a 64×64 WEBP to images/tmp_stop_pic.webp in
        // filesDir before sending the camera's result.
        File(screen.filesDir, "images/tmp_stop_pic.webp").outputStream().use {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP, 90, it)
        }
        // RESULT_OK with an empty Intent, as a capture that writes to a file it was given returns.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        val pictures = screen.findViewById<ViewPager>(R.id.stop_pictures_pager)
        // Two pages, with one labelled by the user's nickname, means the new picture was stored
        // and attributed to this user.
        assertTrue(waitFor { pictures.adapter?.count == 2 && texts(pictures).contains("parada") })

        // all the stop's pictures, from that picture
        (0 until pictures.childCount).map { pictures.getChildAt(it) }.first { texts(it).contains("parada") }.performClick()
        val all = Robolectric.buildActivity(StopPicturesActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent).setup().get()
        // The pictures screen opened from the tapped page must list exactly one picture.
        assertTrue(waitFor { all.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount == 1 })
    }

    /**
     * Realtime only for the buses on the road: before the first bus leaves (05:00) the stop shows the first
     * scheduled time, and the city's realtime API (Montevideo's) has nothing; at 10:00 it has line 121's bus.
     */
    @Test
    fun realtimeOnlyForBusesOnTheRoad() {
        // startedApp returns the city config that is passed to the screen and to
        // RealtimeRepository below.
        val config = startedApp(null)
        // The previous default zone is saved so the finally block can restore it for other tests.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(montevideo)) // a phone in Montevideo
        try {
            // 05:00 Montevideo time: before the first departure, so no bus is on the road yet.
            backendClock(today(5))
            val stop = Stop(stopId = "1002", stopName = "18 de Julio y Ejido")
            val screen = Robolectric.buildActivity(StopDetailsActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
                StopDetailsActivity::class.java).putExtra("extra-stop", stop).putExtra("extra-config-ciudad", config)).setup().get()
            val arrivals = screen.findViewById<RecyclerView>(R.id.arrivals_recycler)
            assertTrue(waitFor { arrivals.childCount > 1 })
            val row = (0 until arrivals.childCount).map { arrivals.getChildAt(it) }.first { texts(it).containsAll(listOf("121", "Tres Cruces")) }
            // With no bus running, the row shows the first scheduled time as a clock time and
            // hides the realtime icon.
            assertEquals("06:03", row.findViewById<TextView>(R.id.arrival_time).text.toString())
            assertEquals(View.GONE, row.findViewById<View>(R.id.realtime_icon).visibility)

            // Realtime is switched on in the config itself, so the null below comes from the
            // realtime API having no bus, not from the feature being off.
            config.conf.realtimeArrivalsEnabled = true
            assertEquals(null, runBlocking { RealtimeRepository.fetchArrivals(config, "1002", 1, null) })
            backendClock(today(10))
            val live = runBlocking { RealtimeRepository.fetchArrivals(config, "1002", 1, "121") }!!.single()
            assertEquals(true, live.getBoolean("isRealtime"))
            assertEquals("10:03", live.getString("arrivalTime"))
        } finally {
            // Both resets run even after a failure, so later tests get the original zone and the
            // backend's own clock.
            TimeZone.setDefault(zone)
            backendClock(null)
        }
    }
}
