/*
 * Shows the reports that affect one route, with a report button that opens the map. Route and city
 * config come from arguments set by newInstance. The list comes from setReportsAffected, which may
 * run before or after the view exists: it always stores the list and renders it only once binding
 * is ready, and setupViews renders whatever was stored. The report button logs an analytics event
 * and launches MapsActivity for a result, or shows RateAppSheet when the app is outdated. A result
 * code of 1 clears the list, shows loading and calls loadRoutes on the IO dispatcher.
 */
package app.ads

import app.adapters.RouteReportAdapter
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.loadRoutes
import app.databinding.RouteStatusBinding
import app.dialog.RateAppSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import util.AppUtils
import app.util.AppUtils2

class RouteStatusFragment : Fragment() {

    /**
     * Set in onCreate only when the argument holds a Route; if newInstance got null, onMapResult
     * throws UninitializedPropertyAccessException on access.
     */
    private lateinit var route: Route
    private lateinit var binding: RouteStatusBinding
    /**
     * Same rule as route; the adapter and the report click both read it, so a null city makes them
     * throw.
     */
    private lateinit var configCiudad: ConfigCiudad

    /**
     * Both null and empty show the not-found message.
     */
    private var routes: List<Any>? = null

    /**
     * Registered in a field initializer, so before the fragment reaches CREATED, as the Activity
     * Result API requires.
     */
    private val mapLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){ result ->
        onMapResult(result)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        arguments?.let {
            it.getParcelable<Route>("route")?.let { parcelable -> route = parcelable }
            it.getParcelable<ConfigCiudad>("config-ciudad")?.let { parcelable -> configCiudad = parcelable }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        binding = RouteStatusBinding.inflate(inflater, container, false)
        setupViews()
        return binding.root
    }

    private fun setupViews() {
        // The button starts extended and shrinks 6000 ms later through collapseButton.
        binding.buttonReport.extend()
        binding.buttonReport.show()

        Handler(Looper.getMainLooper()).postDelayed({
            collapseButton()
        }, 6000)

        binding.buttonReport.setOnClickListener {
            onReportButtonClicked(it)
        }

        // routes may already have been delivered by setReportsAffected before the view existed. A null
        // or empty list shows the not-found message.
        if (routes == null || routes!!.isEmpty()) {
            binding.recyclerViewReports.adapter = null
            // The first string is a format pattern and the second fills its placeholder.
            val routeNotFound = String.format(resources.getString(R.string.activity_main_third_page_route_not_found), getString(R.string.activity_main_third_page_route_not_found_grammar_correction))
            binding.textNoRoutes.text = routeNotFound
            binding.layoutNoRoutes.visibility = View.VISIBLE
        } else {
            binding.recyclerViewReports.adapter = RouteReportAdapter(routes!!, configCiudad)
            binding.layoutNoRoutes.visibility = View.GONE
        }
        // Loading is hidden in both branches, since a list or the empty message is now shown.
        binding.loadingView.visibility = View.GONE
    }

    private fun collapseButton() {
        binding.buttonReport.shrink()
    }

    private fun onReportButtonClicked(view: View) {
        // An outdated app gets the update sheet instead of the map, and no event is logged.
        if (!AppUtils.isAppVersionUpToDate()) {
            val dialogFragment = RateAppSheet.newInstance()
            val activity = requireContext() as AppCompatActivity
            dialogFragment.show(activity.supportFragmentManager, "update_app_request")

            return
        }
        val bundle = Bundle()
        bundle.putString("user_id", UalabeeUser.getInstance().userId)
        bundle.putString("os", "android")
        // Coordinates are added only when a location is known.
        if (UalabeeUser.getInstance().location != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
            bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        bundle.putString("user_gender", UalabeeUser.getInstance().gender)
        bundle.putString("city_id", configCiudad.cityId.toString())
        bundle.putString("from", "RouteStatusFragment")

        AppUtils2.logEvent(context, "map_report_button_clicked", bundle)

        val mapIntent = Intent(context, MapsActivity::class.java)
        // Tells MapsActivity it was opened from this screen.
        mapIntent.putExtra("is_from_activity_routes", true)
        mapLauncher.launch(mapIntent)
    }

    private fun onMapResult(result: ActivityResult) {
        // Only result code 1 triggers a reload; any other code leaves the list unchanged. The
        // loading view stays visible until setReportsAffected hides it.
        if (result.resultCode == 1) {
            // Clear the list and show the loading view while the routes are loaded again
            binding.recyclerViewReports.adapter = null
            binding.loadingView.visibility = View.VISIBLE
            // GlobalScope on Dispatchers.IO keeps loadRoutes off the main thread and outside the
            // fragment's lifecycle.
            GlobalScope.launch(Dispatchers.IO) {
                loadRoutes(configCiudad, route.routeId)
            }
        }
    }

    companion object {
        /**
         * Either argument may be null; putParcelable stores the null, and onCreate then leaves the
         * matching lateinit field unset.
         */
        fun newInstance(route: Route?, ciudad: ConfigCiudad?): RouteStatusFragment {
            val fragment = RouteStatusFragment()

            val args = Bundle()
            args.putParcelable("route", route)
            args.putParcelable("config-ciudad", ciudad)
            fragment.arguments = args

            return fragment
        }
    }

    fun setReportsAffected(list: List<Any>?) {
        this.routes = list
        // Before onCreateView the list is only stored, and setupViews renders it later.
        if (!::binding.isInitialized) {
            return
        }
        // Mirrors the branch in setupViews; both must stay in step so early and late deliveries
        // look the same.
        if (list == null || list.isEmpty()) {
            binding.recyclerViewReports.adapter = null
            val routeNotFound = String.format(resources.getString(R.string.activity_main_third_page_route_not_found), getString(R.string.activity_main_third_page_route_not_found_grammar_correction))
            binding.textNoRoutes.text = routeNotFound
            binding.layoutNoRoutes.visibility = View.VISIBLE
        } else {
            binding.recyclerViewReports.adapter = RouteReportAdapter(list, configCiudad)
            binding.layoutNoRoutes.visibility = View.GONE
        }
        binding.loadingView.visibility = View.GONE
    }
}
