package com.fenrevo.fenrevo.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.StopArrivalsAdapter
import com.google.gson.Gson
import org.json.JSONObject
import app.databinding.FragmentStopDetailsBinding
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.objects.StopArrival
import kotlinx.coroutines.launch

/** The arrivals part of the stop screen: loads the stop and its next arrivals. */
class StopDetailsFragment : Fragment() {
    lateinit var binding: FragmentStopDetailsBinding
    private var loaded = false
    private var shownArrivals: List<StopArrival> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentStopDetailsBinding.inflate(inflater, container, false)
        binding.arrivalsRecycler.layoutManager = LinearLayoutManager(requireContext())
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // The first load shows the progress; coming back to the screen reloads quietly.
        if (!loaded) {
            loaded = true
            lifecycleScope.launch { ProgressCoroutine(this@StopDetailsFragment).run() }
        } else {
            lifecycleScope.launch { ReloadCoroutine(this@StopDetailsFragment).run() }
        }
    }

    /** Loads the stop again (stops/getStop), then its arrivals. */
    suspend fun reloadStop() {
        StopDetailsActivity.loadStop(requireActivity() as StopDetailsActivity)
    }

    /** The arrivals list, closed by the feedback button's row. */
    fun showArrivals(arrivals: List<StopArrival>) {
        shownArrivals = arrivals
        val activity = requireActivity() as StopDetailsActivity
        val rows = ArrayList(arrivals).apply { add(StopArrival(isFeedbackButton = true)) }
        binding.arrivalsRecycler.adapter = StopArrivalsAdapter(activity.cityConfig.cityId, JSONObject(Gson().toJson(activity.stop)),
            rows, activity, activity, true, false, true, activity.cityConfig, false)
    }
}
