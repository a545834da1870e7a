/*
 * Shows the list of cancel reasons with a keep-trip button and forwards the rider's choice through
 * callbacks. create stores both callbacks in companion fields, so every instance uses the ones
 * from the latest create. The options come from AppUtils.buildCancelReasonsJson and are shown by
 * AlertOptionAdapter, which receives the cancel callback. The button calls the keep-trip callback.
 */
package app.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.AlertOptionAdapter
import app.databinding.ReasonListBinding
import app.util.AppUtils
import app.util.AppUtils2
import com.fenrevo.fenrevo.R

class ReasonListFragment : Fragment() {
    private lateinit var binding: ReasonListBinding

    companion object {
        private var onKeepTrip: AppUtils2.SimpleCallback? = null
        /**
         * This callback is handed to the adapter when the view is built, so a later create does
         * not change an adapter that already exists.
         */
        private var onCancelTrip: AppUtils2.StringCallback? = null

        fun create(
            onButtonKeepTrip: AppUtils2.SimpleCallback,
            onOptionCancelTrip: AppUtils2.StringCallback,
        ): ReasonListFragment {
            return ReasonListFragment().apply {
                onKeepTrip = onButtonKeepTrip
                onCancelTrip = onOptionCancelTrip
            }
        }

        /**
         * It sits in the companion, so it reads the shared callback rather than anything held by
         * this instance.
         */
        private fun onKeepTripClick(view: View?) {
            onKeepTrip?.onCall()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ReasonListBinding.inflate(layoutInflater)

        val recyclerView: RecyclerView = binding.recyclerView
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val optionsArray = AppUtils.buildCancelReasonsJson(recyclerView.context)
        val adapter = AlertOptionAdapter(optionsArray, onCancelTrip)
        recyclerView.adapter = adapter

        binding.keepTripButton.text = getString(R.string.keep_trip)
        binding.keepTripButton.setOnClickListener { onKeepTripClick(it) }

        return binding.root
    }


}
