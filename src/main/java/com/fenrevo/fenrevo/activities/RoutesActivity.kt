/*
 * Reads the city config, alerts and user reports from the intent, loads the city's routes, and
 * marks each route with the first report or alert that names it. It then waits for
 * AppUtils2.loadRoutes before it builds RouteAdapter2 over the same `routes` list. Text typed in
 * the search box goes to the adapter's filter. The adapter's callbacks open a line's details,
 * update the user's favourite map, return a report id to the caller, or toggle the empty text.
 * Control runs onCreate, then loadRoutes, then markReports for each route, then
 * AppUtils2.loadRoutes, then showRoutes.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.RouteAdapter2
import app.databinding.ScreenListBinding
import app.util.AppUtils
import app.util.AppUtils2
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.Alert
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.objects.UserReport

/**
 * The city's lines (MapsActivity request 14): favourites first, then by transport type. A line opens
 * RouteDetailsActivity; a line's user report is handed back to the map (extra-user-report_id).
 */
class RoutesActivity : BaseActivity() {
    private lateinit var binding: ScreenListBinding
    private var cityConfig: ConfigCiudad? = null
    /**
     * Null when the extra is missing, in which case no route gets an alert.
     */
    private var alerts: ArrayList<Alert>? = null
    /**
     * Null when the extra is missing, in which case no route is marked affected.
     */
    private var userReports: ArrayList<UserReport>? = null
    /**
     * One list is filled here, then passed to AppUtils2.loadRoutes and to the adapter.
     */
    private val routes = ArrayList<Route>()
    /**
     * Null until showRoutes runs, so text typed before then filters nothing.
     */
    private var adapter: RouteAdapter2? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ScreenListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        // filterIsInstance drops every parcelable of another type.
        alerts = intent.getParcelableArrayListExtra<Parcelable>("extra-alerts")?.filterIsInstance<Alert>()?.let { ArrayList(it) }
        userReports = intent.getParcelableArrayListExtra<Parcelable>("extra-user-reports")?.filterIsInstance<UserReport>()?.let { ArrayList(it) }

        setSupportActionBar(binding.toolbarLayout.toolbar)
        setTitle(R.string.lines)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.searchInput.visibility = View.VISIBLE
        binding.searchInput.setHint(R.string.search_line)
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // The search text is passed to the adapter's filter, with "" given as getFilter's
                // argument.
                adapter?.getFilter("")?.filter(s.toString())
            }
        })
        binding.emptyText.setText(R.string.no_lines_found)
        // Called once per onCreate; there is no refresh.
        loadRoutes()
    }

    private fun loadRoutes() {
        // Without a city config the screen closes, because nothing can be loaded.
        val config = cityConfig ?: run { finish(); return }
        binding.progressBar.visibility = View.VISIBLE
        AppUtils.fetchRoutes(config).addOnCompleteListener { task ->
            routes.clear()
            // On failure `routes` stays empty, but loadRoutes and showRoutes still run, so the
            // empty text shows.
            if (task.isSuccessful) {
                for (route in task.result) {
                    markReports(route)
                    routes.add(route)
                }
            }
            // Favourites of the device and of the account are marked, and the list sorted favourites first.
            AppUtils2.loadRoutes(this, true, config, routes).addOnCompleteListener { showRoutes(config) }
        }
    }

    /** A line named by a user report carries the report's id; one named by an alert carries the alert. */
    private fun markReports(route: Route) {
        // Only the first matching report counts. If two reports name the same route, the first
        // one's id is kept.
        userReports?.firstOrNull { report -> report.affectedRoutesJsonArray?.any { it.routeId == route.routeId } == true }?.let {
            route.affected = true
            route.userReportId = it.id
        }
        // The alert's `route_id` is compared by its toString, so it matches only when that text
        // equals routeId exactly.
        alerts?.firstOrNull { alert -> alert.affectedLines?.any { it["route_id"]?.toString() == route.routeId } == true }?.let {
            route.alert = it
        }
    }

    private fun showRoutes(config: ConfigCiudad) {
        // The load may finish after the screen has closed. In that case the views are left alone.
        if (isFinishing) return
        binding.progressBar.visibility = View.GONE
        // The first state of the empty text. The adapter's last callback changes it whenever
        // filtering shows or hides items.
        binding.emptyText.visibility = if (routes.isEmpty()) View.VISIBLE else View.GONE
        adapter = RouteAdapter2(
            routes, config, this,
            { _, item -> openRouteDetails(item as Route) },
            object : AppUtils2.FavoriteChangeListener {
                override fun onFavoriteChanged(documentId: String?, route: Route, favorite: Boolean) {
                    // When the user has no favRoutes map, nothing is recorded.
                    val favRoutes = UalabeeUser.getInstance().favRoutes ?: return
                    if (favorite) {
                        // Keyed by routeId, with the favourite's document id and the city id as
                        // text.
                        favRoutes[route.routeId] = Bundle().apply {
                            putString("documentId", documentId)
                            putString("cityId", config.cityId.toString())
                        }
                    } else {
                        favRoutes.remove(route.routeId)
                    }
                }
            },
            { reportId -> returnUserReport(reportId) },
            false,
            { hasItems -> binding.emptyText.visibility = if (hasItems) View.GONE else View.VISIBLE }
        )
        binding.recyclerView.adapter = adapter
    }

    private fun openRouteDetails(route: Route) {
        val intent = Intent(this, RouteDetailsActivity::class.java)
        // The cast picks the Parcelable overload of putExtra.
        intent.putExtra("extra-route", route as Parcelable)
        intent.putExtra("extra-config-ciudad", cityConfig)
        startActivity(intent)
    }

    /** MapsActivity scrolls to the report whose id comes back under request code 14. */
    private fun returnUserReport(reportId: String?) {
        // With a null or empty id the screen stays open and nothing is returned.
        if (reportId.isNullOrEmpty()) return
        setResult(RESULT_OK, Intent().putExtra("extra-user-report_id", reportId))
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button closes the screen the same way back does.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
