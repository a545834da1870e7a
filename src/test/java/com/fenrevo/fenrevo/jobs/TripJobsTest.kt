package com.fenrevo.fenrevo.jobs

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.SearchPreviewActivity
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.activities.SearchResultsActivity
import com.fenrevo.fenrevo.services.TripCompanionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Search a place from the map, plan the trip, open an itinerary and ride it in trip mode. */
@RunWith(RobolectricTestRunner::class)
class TripJobsTest {
    @Test
    fun searchPlanAndRideATrip() {
        val app = RuntimeEnvironment.getApplication()
        startedApp()
        val map = openMap()
        map.searchInput.setText("Tres Cruces")
        waitFor { map.searchAdapter.count > 0 }
        val picked = (0 until map.searchAdapter.count).first { map.searchAdapter.getItem(it).toString() == "Terminal Tres Cruces" }
        map.searchInput.onItemClickListener.onItemClick(null, null, picked, 0)
        waitFor { shadowOf(map).peekNextStartedActivity() != null }
        val preview = shadowOf(map).nextStartedActivity
        assertEquals(SearchPreviewActivity::class.java.name, preview.component!!.className)

        val search = Robolectric.buildActivity(SearchPreviewActivity::class.java, preview).setup().get()
        waitFor { search.findViewById<TextView>(R.id.start_location_edit_text).text.isNotEmpty() }
        search.findViewById<View>(R.id.search_button).performClick()
        val results = Robolectric.buildActivity(SearchResultsActivity::class.java, shadowOf(search).nextStartedActivity).setup().get()
        val list = results.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detailsIntent = shadowOf(results).nextStartedActivity
        assertEquals(SearchResultDetailsActivity::class.java.name, detailsIntent.component!!.className)

        val details = Robolectric.buildActivity(SearchResultDetailsActivity::class.java, detailsIntent).setup().get()
        details.findViewById<View>(R.id.start_trip_button).performClick()
        val service = Robolectric.buildService(TripCompanionService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun shown(): Notification = shadowOf(nm).getNotification(2000)
        fun view(): View = shown().contentView.apply(app, FrameLayout(app))
        fun title() = view().findViewById<TextView>(R.id.title).text.toString()
        fun click(id: Int) { view().findViewById<View>(id).performClick(); waitFor(2000) { false } }
        assertEquals(app.getString(R.string.getting_location), shadowOf(shown()).contentTitle)
        setLocation()
        waitFor { shown().contentView != null }
        println("[trip] 0 ${title()} / ${shadowOf(shown()).contentTitle} / ${shadowOf(shown()).contentText}")
        click(R.id.prev_search_result)
        println("[trip] prev ${title()}")
        click(R.id.next_search_result)
        println("[trip] next ${title()}")
        click(R.id.next_search_result)
        println("[trip] next ${title()}")
        click(R.id.next_search_result)
        println("[trip] next ${title()}")
        click(R.id.next_search_result)
        println("[trip] next ${title()}")
        click(R.id.prev_search_result)
        println("[trip] prev ${title()}")
        click(R.id.close_button_im)
        println("[trip] stopped ${shadowOf(service).isStoppedBySelf} ${shadowOf(nm).getNotification(2000)}")
    }
}
