/*
 * Drives the map screen's report button into AlertsActivity and checks the alerts passed in the
 * intent and listed on screen. It then starts AlertsActivity with no alerts but one rider report,
 * to check which page it opens on.
 */
package com.fenrevo.fenrevo.jobs

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.AlertsActivity
import com.fenrevo.fenrevo.objects.Alert
import com.fenrevo.fenrevo.objects.UserReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Alerts and service reports, as the map screen opens them. */
@RunWith(RobolectricTestRunner::class)
class AlertsJobsTest {
    @Test
    fun alertsScreenListsTheCityAlertsNewestFirst() {
        startedApp("alerts-rider@fenrevo.test")
        val map = openMap()
        // The map loads its alerts in the background, so waiting for two keeps the click from
        // sending a partial list.
        waitFor { map.alerts.size >= 2 }
        map.findViewById<View>(R.id.new_report_button)!!.performClick()
        val started = shadowOf(map).nextStartedActivity
        assertEquals(AlertsActivity::class.java.name, started?.component?.className)
        // The extra must carry the alert ids in newest-first order.
        assertEquals(listOf("paro-parcial", "desvio-18-de-julio"),
            started.getParcelableArrayListExtra<Alert>("extra-alerts")!!.map { it.alertId })

        val alerts = Robolectric.buildActivity(AlertsActivity::class.java, started).setup().get()
        val pager = alerts.findViewById<ViewPager>(R.id.viewPager)!!
        // With alerts present, the pager starts on its first page, the alerts list.
        assertEquals(0, pager.currentItem)
        // Rows are bound after layout, so the child count is polled before their titles are read.
        waitFor { alerts.findViewById<RecyclerView>(R.id.recyclerView)?.childCount == 2 }
        val list = alerts.findViewById<RecyclerView>(R.id.recyclerView)!!
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(android.R.id.text1)!!.text.toString() }
        assertEquals(listOf("Paro parcial de 10 a 12", "Desvío en 18 de Julio"), titles)

        // a city without alerts opens on its riders' reports
        val reportsOnly = Robolectric.buildActivity(AlertsActivity::class.java, Intent(started)
            .putParcelableArrayListExtra("extra-alerts", ArrayList<Alert>())
            .putParcelableArrayListExtra("extra-user-reports", arrayListOf(UserReport(id = "r1", reportText = "Pozo en Ejido")))).setup().get()
        // An empty alerts list must not close the screen; instead it opens on page 1, the riders'
        // reports.
        assertFalse(reportsOnly.isFinishing)
        assertEquals(1, reportsOnly.findViewById<ViewPager>(R.id.viewPager)!!.currentItem)
    }
}
