package com.fenrevo.fenrevo.jobs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.objects.Stop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A stop's screen from its marker: arrivals, the stop's reports and a new one, the actions sheet. */
@RunWith(RobolectricTestRunner::class)
class StopJobsTest {
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    private fun sheetView(screen: StopDetailsActivity, tag: String): View {
        shadowOf(Looper.getMainLooper()).idle()
        return (screen.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.window!!.decorView
    }

    @Test
    fun stopDetails() {
        startedApp()
        val map = openMap()
        MapsActivity.getMap(map).clickMarker(MapsActivity.getMap(map).markers.first { (it.tag as? Stop)?.stopId == "1001" })
        shadowOf(Looper.getMainLooper()).idle()
        val screen = Robolectric.buildActivity(StopDetailsActivity::class.java, shadowOf(map).nextStartedActivity).setup().get()

        // the next arrivals at the stop
        val arrivals = screen.findViewById<RecyclerView>(R.id.arrivals_recycler)
        assertTrue(waitFor { texts(arrivals).containsAll(listOf("121", "Tres Cruces")) })

        // the actions sheet: street view at the stop
        screen.findViewById<View>(R.id.stop_options_button).performClick()
        var sheet = sheetView(screen, "stop_report_sheet")
        sheet.findViewById<View>(R.id.stop_report_layout).performClick()
        val street = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, street.action)
        assertTrue(street.dataString, street.dataString!!.contains("cbll=-34.9064,-56.1996"))

        // a new report: its type, then the affected arrivals, then the form
        screen.findViewById<View>(R.id.new_report_button).performClick()
        sheet = sheetView(screen, "user_create_report")
        assertTrue(waitFor { views(sheet).any { it is TextView && it.text == "Refugio roto" } })
        sheet.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).performClick()
        assertTrue(waitFor { sheet.findViewById<View>(R.id.checkBox) != null })
        sheet.findViewById<View>(R.id.checkBox).performClick()
        sheet.findViewById<View>(R.id.reverseButton).performClick()
        assertTrue(waitFor { sheet.findViewById<View>(R.id.comment_input) != null })
    }
}
