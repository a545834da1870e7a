package com.fenrevo.fenrevo.jobs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.AlertsActivity
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.PlacePickerActivity
import com.fenrevo.fenrevo.activities.SearchPreviewActivity
import com.fenrevo.fenrevo.objects.BocaExpendio
import app.dialog.AlertDetailsDialog
import app.styles.ApiClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Links that open the app, sharing the app and inviting, feedback and the NPS survey. */
@RunWith(RobolectricTestRunner::class)
class LinkJobsTest {
    /** The app opened with [link], as Android resolves it through the manifest's filters. */
    private fun openLink(link: String): MapsActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
        assertEquals(link, MapsActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        val map = Robolectric.buildActivity(MapsActivity::class.java, intent).setup().get()
        waitFor { MapsActivity.getMap(map)?.markers?.isNotEmpty() == true }
        return map
    }

    private fun MapsActivity.started(): String? = shadowOf(this).nextStartedActivity?.let { it.component?.className ?: it.action }

    @Test
    fun eachLinkOpensWhatItNames() {
        startedApp("links-rider@fenrevo.test")
        val report = JSONObject().put("report_type", "Demora").put("report_location", JSONObject().put("lat", -34.9062).put("lng", -56.1952))
        val reportId = await(ApiClient.post(ApiClient.getBaseUrl() + "userReports/sendReport", JSONObject().put("user_report", report).toString())).getString("report_id")

        var map = openLink("ualabee://user_reports/$reportId")
        assertTrue(waitFor { map.selectedReportId == null })
        map = openLink("https://fenrevo.test:8089/news/paro-parcial")
        assertTrue(waitFor { ShadowDialog.getLatestDialog() is AlertDetailsDialog })
        map = openLink("ualabee://news")
        assertTrue(waitFor { map.started() == AlertsActivity::class.java.name })
        map = openLink("ualabee://share_app")
        assertTrue(waitFor { map.started() == Intent.ACTION_CHOOSER })
        map = openLink("ualabee://new_map_report")
        waitFor(5000) { false }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(map.busy2)
        map = openLink("ualabee://add_fav_place")
        assertEquals(PlacePickerActivity::class.java.name, map.started())
        map = openLink("https://fenrevo.test:8089/send_feedback")
        assertTrue(ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.feedback_your_opinion) != null)
        map = openLink("ualabee://recharge_spots")
        assertTrue(waitFor { MapsActivity.getMap(map)!!.markers.any { it.tag is BocaExpendio } })
        map = openLink("ualabee://fav_lines/line/1/R121")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.contains("121") == true })
        map = openLink("geo:-34.9060,-56.1950")
        assertTrue(waitFor { map.started() == SearchPreviewActivity::class.java.name })
    }
}
