/*
 * Shows one checklist row per distinct headsign among a stop's arrivals and returns the arrivals
 * the user marks. newInstance puts the Stop into the arguments and sets the result listener on the
 * instance. onCreate reads the Stop back, and onCreateView inflates the layout once and wires
 * everything through setupArrivals. Row toggles from the adapter and clicks on the master checkbox
 * both edit the shared selectedArrivals list, and each keeps the checkbox and action button in
 * step with it. The action button passes the current selection to the listener in a Bundle.
 */
package app.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.R
import app.adapters.AffectedRoutesAdapter
import app.databinding.CheckableListBinding
import app.util.AppUtils2
import com.fenrevo.fenrevo.objects.AffectedRoute
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopArrival
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

class AffectedRoutesFragment : Fragment() {
    companion object {
        fun newInstance(
            stop: Stop,
            reportBottomSheetInterface: AppUtils2.ReportBottomSheetListener
        ) = AffectedRoutesFragment().apply {
            arguments = Bundle().apply {
                putParcelable("stop_arrivals", stop)
            }
            // The listener is kept only in this field, not in the arguments, so only instances
            // built here have it; the action button checks that it is initialized before calling
            // it.
            this.reportBottomSheetInterface = reportBottomSheetInterface
        }
    }

    private lateinit var stop: Stop
    /**
     * Arrivals the user has marked, in the order they were marked, with no duplicates; this is the
     * list the action button sends back.
     */
    private val selectedArrivals = ArrayList<StopArrival>()
    private lateinit var reportBottomSheetInterface: AppUtils2.ReportBottomSheetListener
    private var rootView: View? = null
    private lateinit var binding: CheckableListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Requires the arguments to carry a Stop under this key, as newInstance puts it; a
            // missing value throws here.
            this.stop = it.getParcelable<Stop>("stop_arrivals")!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // rootView is kept across view recreation, so inflation and listener setup run only
            // once per fragment instance and the selection survives.
            binding = CheckableListBinding.inflate(layoutInflater)
            rootView = binding.root

            setupArrivals(rootView!!)
        }

        return rootView!!
    }

    private fun setupArrivals(view: View) {
        val list = ArrayList<JsonObject>()
        val affectedRoutes = ArrayList<AffectedRoute>()
        // Keeps the first arrival for each headsign, so rows map to arrivals by index: arrivals
        // with headsigns A, A, B give two rows, where row 0 is the first A and row 1 is B. A null
        // arrivals list gives no rows.
        val arrivals = stop.arrivals?.distinctBy { it.trip.tripHeadSign }
        if(arrivals != null) {
            for (arrival in arrivals) {
                val routeJson = buildJsonObject {
                    put("id", arrival.trip.shapeId)
                    put("Color", arrival.trip.route?.routeColor)
                    put("Sentido", arrival.trip.route?.routeDesc)
                    put("Nombre", arrival.trip.route?.routeShortName)
                }
                // Nullable route fields go through toString, so a missing value becomes the text
                // null; the direction is sent as the text true when directionId is 0 and false
                // otherwise.
                val affectedRoute = AffectedRoute(
                    arrival.trip.route?.routeId.toString(),
                    arrival.trip.route?.routeShortName.toString(),
                    arrival.trip.route?.routeLongName.toString(),
                    arrival.trip.route?.routeColor.toString(),
                    arrival.trip.tripHeadSign.toString(),
                    (arrival.trip.directionId == 0).toString(),
                    arrival.trip.shapeId
                )
                list.add(routeJson)
                affectedRoutes.add(affectedRoute)
            }
        }

        binding.recyclerView.adapter =
            AffectedRoutesAdapter(affectedRoutes, { itemOffset, isChecked, component ->
                val arrival = arrivals?.get(itemOffset)
                arrival?.let {
                    // Toggling one row while everything is selected starts a fresh selection: with
                    // three rows all chosen, tapping row 1 clears the list and then adds row 1,
                    // leaving one arrival selected.
                    if (binding.checkBox.isChecked) {
                        selectedArrivals.clear()
                        binding.checkBox.isChecked = false
                    }

                    if (!selectedArrivals.contains(it)) {
                        selectedArrivals.add(it)
                        val arrivalsCount = arrivals?.size
                        // The box checks itself only once the selection size equals the row
                        // count.
                        if (arrivalsCount != null && arrivalsCount == selectedArrivals.size) {
                            binding.checkBox.isChecked = true
                        }
                    } else {
                        // A second toggle of the same row removes it, so the selection can no
                        // longer be complete and the master box is cleared.
                        selectedArrivals.remove(it)
                        binding.checkBox.isChecked = false
                    }
                }

                // The action button is enabled and colored only while at least one arrival is
                // selected.
                if (selectedArrivals.size > 0) {
                    binding.actionButton.isEnabled = true
                    binding.actionButton.setBackgroundColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.miau_color5
                        )
                    )
                } else {
                    binding.actionButton.isEnabled = false
                    binding.actionButton.setBackgroundColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.disabled
                        )
                    )
                }
            }, false)

        binding.checkBox.setOnClickListener {
            // A CheckBox has already flipped its state when its click listener runs, so isChecked
            // here is the new state. The selection and the adapter's own marks are reset first,
            // then rebuilt from that state.
            selectedArrivals.clear()

            if (binding.recyclerView.adapter != null) {
                (binding.recyclerView.adapter as AffectedRoutesAdapter).clearSelection()
            }

            if (!binding.checkBox.isChecked) {
                for (i in list.indices) {
                    // JsonObject is immutable, so the flag is set on a mutable copy and the row's
                    // object is replaced.
                    val route = list[i].toMutableMap()

                    route["affected"] = Json.encodeToJsonElement(false)

                    list[i] = JsonObject(route)
                    val arrival = stop.arrivals?.get(i)
                    arrival?.let { selectedArrivals.remove(it) }
                }
            } else {
                // Each row index i picks the i-th displayed arrival. The contains check keeps the selection
                // free of duplicates.
                for (i in list.indices) {
                    val route = list[i].toMutableMap()

                    route["affected"] = Json.encodeToJsonElement(true)

                    list[i] = JsonObject(route)
                    val arrival = arrivals?.get(i)
                    if (arrival != null && !selectedArrivals.contains(arrival)) {
                        selectedArrivals.add(arrival)
                    }
                }
            }

            if (selectedArrivals.size > 0) {
                binding.actionButton.isEnabled = true
                binding.actionButton.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.miau_color5
                    )
                )
            } else {
                binding.actionButton.isEnabled = false
                binding.actionButton.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.disabled
                    )
                )
            }

            if (binding.recyclerView.adapter != null) {
                // Redraws every row so the cleared or full selection shows.
                binding.recyclerView.adapter?.notifyDataSetChanged()
            }
        }

        binding.actionButton.setOnClickListener {
            val bundle = Bundle().apply {
                // The selected StopArrival items are packed as Parcelables under this key for the
                // listener.
                putParcelableArrayList("affected_arrivals", selectedArrivals)
            }
            if (::reportBottomSheetInterface.isInitialized) reportBottomSheetInterface.onResult(bundle)
        }
    }
}
