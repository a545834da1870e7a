package com.fenrevo.fenrevo.jobs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.ChatActivity
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.objects.UserReport
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** A rider reports from the map (type, text, photo, duration); the report shows on the map, opens, is flagged, shared, chatted about and approved by another rider. */
@RunWith(RobolectricTestRunner::class)
class ReportJobsTest {
    private val db get() = FirebaseFirestore.getInstance()

    @Test
    fun reportFromTheMap() {
        startedApp("reporter@fenrevo.test")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // the profile finished (initial_profile_setup), as the profile job leaves the account
        await(db.document("users/$uid").set(mapOf("initial_profile_setup" to true, "nickname" to "reporter")))
        val activity = openMap()
        waitFor { UalabeeUser.getInstance().isInitProfileSetup }

        activity.fab.performClick()
        assertTrue("report mode", waitFor { activity.busy2 })
        activity.reportTypeList.clickRow(R.id.name, "Pozo")
        activity.reportEditText.setText("Pozo grande en la esquina")
        activity.containerLayout.performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("report_set_duration")?.view != null }
        activity.supportFragmentManager.findFragmentByTag("report_set_duration")!!.requireView()
            .findViewById<RecyclerView>(R.id.rv_duration_status)!!.clickRow(R.id.name, activity.getString(R.string.some_hours))
        takePhoto(activity)
        activity.loadingOverlay.performClick()
        // sent: the panel closes, and the thanks dialog follows the reward toast
        assertTrue("sent", waitFor { !activity.busy2 })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val thanks = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.too), thanks.findViewById<TextView>(R.id.reportTitle)!!.text.toString())
        // its share picture, drawn from the photo kept in Storage, sets up the share button
        assertTrue("share", waitFor { thanks.findViewById<View>(R.id.imageView3)!!.hasOnClickListeners() })

        // the rider looks around the map: the report comes back from the backend as a marker
        pan(activity, 200f)
        val map = MapsActivity.getMap(activity)
        assertTrue("report marker", waitFor { map.markers.any { (it.tag as? UserReport)?.reportText == "Pozo grande en la esquina" } })
        val marker = map.markers.first { (it.tag as? UserReport)?.reportText == "Pozo grande en la esquina" }
        val report = marker.tag as UserReport
        assertEquals("pothole", report.reportType)
        assertEquals("some_hours", report.duration)
        assertTrue("photo: ${report.reportPictureUrl}", report.reportPictureUrl?.isNotEmpty() == true)

        // its details open from the marker
        map.clickMarker(marker)
        assertTrue("details", waitFor { activity.reportTitleView.text.toString() == "Pozo" })
        assertEquals("Pozo grande en la esquina", activity.countText.text.toString())

        // flag it as bad information
        activity.flagButton.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.opensettings)!!.performClick()
        assertTrue("flag", waitFor { await(db.document("global/maintenance/alerts/${report.id}/disapprovals/$uid").get()).exists() })

        // share it
        activity.confirmButton.performClick()
        val share = waitForStarted(activity) { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = Uri.decode(share.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue("share: $text", text.contains("/user_reports/${report.id}?"))

        // chat about it: the message lands in the report's own thread
        activity.chatCard.performClick()
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            waitForStarted(activity) { it.component?.className == ChatActivity::class.java.name }).setup().get()
        chat.findViewById<EditText>(R.id.message_input)!!.setText("¿Sigue ahí?")
        chat.findViewById<View>(R.id.send_button)!!.performClick()
        val thread = db.collection("global/maintenance/alerts/${report.id}/messages")
        assertTrue("chat", waitFor { await(thread.get()).documents.any { it.getString("text") == "¿Sigue ahí?" } })
        // the city's chat, opened from the map meanwhile, leaves the report's chat its own message
        val rows = chat.findViewById<RecyclerView>(R.id.chat_recycler).adapter!!
        assertTrue(waitFor { rows.itemCount == 1 })
        activity.openChat("button_chat_menu")
        Robolectric.buildActivity(ChatActivity::class.java,
            waitForStarted(activity) { it.component?.className == ChatActivity::class.java.name }).setup()
        assertEquals(1, rows.itemCount)

        // another rider opens it, sees the message count and approves it
        startedApp("approver@fenrevo.test")
        val approver = FirebaseAuth.getInstance().currentUser!!.uid
        map.clickMarker(marker)
        assertTrue("approval offered", waitFor { activity.approvalCard.isEnabled })
        assertEquals("1", activity.distanceView.text.toString())
        activity.approvalCard.performClick()
        assertTrue("approve", waitFor { await(db.document("global/maintenance/alerts/${report.id}/approvals/$approver").get()).exists() })
        assertTrue("approvals shown", waitFor { activity.etaText.text.toString() == "1" })
    }

    /** The camera as a device has it: it writes the picture where the app asked and returns OK. */
    private fun takePhoto(activity: MapsActivity) {
        val pm = shadowOf(activity.packageManager)
        val camera = ComponentName("camera.app", "camera.app.Capture")
        pm.addActivityIfNotPresent(camera)
        pm.addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        activity.findViewById<View>(2131363245)!!.performClick()
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val file = File(activity.filesDir, "images/reports/tmp_report_pic.webp")
        file.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A finger drags the map [dx] pixels to the left. */
    private fun pan(activity: MapsActivity, dx: Float) {
        val view = activity.supportFragmentManager.findFragmentById(R.id.map)!!.requireView()
        val t = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 250f - if (i == 0) 0f else dx, 200f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitForStarted(activity: MapsActivity, match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        waitFor {
            generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull(match)?.let { found = it }
            found != null
        }
        return found ?: throw AssertionError("not started")
    }
}
