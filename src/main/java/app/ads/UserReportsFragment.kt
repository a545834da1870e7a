/*
 * Shows the user reports list, using reports passed in the hosting activity's intent if there are
 * any, and otherwise fetching validated reports for the city also taken from that intent.
 * onCreateView reads the three extras into fields. loadValidatedReports fills userReports from the
 * fetch result and builds the adapter when data arrives. A failed or unparsable fetch replaces the
 * progress bar with animationView.
 */
package app.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.UserReportAdapter
import app.databinding.LoadingListBinding
import app.geo.UserReportsFetcher
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.ReportType
import com.fenrevo.fenrevo.objects.UserReport

class UserReportsFragment : Fragment() {
    private lateinit var binding: LoadingListBinding
    private var userReports: ArrayList<UserReport>? = null
    private var reportTypes: ArrayList<ReportType>? = null
    private var configCiudad: ConfigCiudad? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = LoadingListBinding.inflate(layoutInflater)
        val view: View = binding.root

        // All three values come from the activity's intent rather than fragment arguments, so each
        // is null when the activity did not set that extra.
        userReports = activity?.intent?.getParcelableArrayListExtra("extra-user-reports")
        reportTypes = activity?.intent?.getParcelableArrayListExtra("extra-report_types")
        configCiudad = activity?.intent?.getParcelableExtra("extra-config-ciudad")

        binding.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // A null or empty report list counts as no data and triggers the fetch.
        if ((userReports?.size ?: 0) > 0) {
            binding.recyclerView.adapter =
                context?.let {
                    UserReportAdapter(
                        it,
                        userReports,
                        reportTypes
                    )
                }
        }
        else {
            binding.progressBar.visibility = View.VISIBLE
            loadValidatedReports()
        }

        return view
    }

    private fun loadValidatedReports() {
        // Without a city config nothing is fetched and the progress bar stays visible.
        configCiudad?.let { city ->
            UserReportsFetcher.fetchValidatedReports(city)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        task.result?.let {
                            try {
                                // A response without a result array returns from the listener
                                // early and leaves the progress bar as it is.
                                val jsonArray = it.optJSONArray("result") ?: return@addOnCompleteListener
                                // The anonymous TypeToken keeps the ArrayList element type at
                                // runtime, so Gson builds UserReport objects rather than generic
                                // maps.
                                userReports = Gson().fromJson(jsonArray.toString(), object : TypeToken<ArrayList<UserReport>>() {}.type)

                                // If the fragment has no context at this point, the adapter is set
                                // to null.
                                binding.recyclerView.adapter =
                                    context?.let { fragmentContext ->
                                        UserReportAdapter(
                                            fragmentContext,
                                            userReports,
                                            reportTypes
                                        )
                                    }
                                binding.progressBar.visibility = View.GONE
                            } catch (e: Exception) {
                                // Any parsing or adapter error shows animationView in place of the
                                // list.
                                e.printStackTrace()
                                binding.animationView.visibility = View.VISIBLE
                                binding.progressBar.visibility = View.GONE
                            }
                        } ?: run {
                            // A successful task with a null result is handled the same way as a
                            // failure.
                            binding.animationView.visibility = View.VISIBLE
                            binding.progressBar.visibility = View.GONE
                        }
                    } else {
                        binding.animationView.visibility = View.VISIBLE
                        binding.progressBar.visibility = View.GONE
                    }
                }
        }
    }
}
