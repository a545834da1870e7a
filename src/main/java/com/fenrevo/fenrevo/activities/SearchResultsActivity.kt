/*
 * Lists the itineraries of one trip search and opens the chosen one in full. onCreate either shows
 * itineraries handed over ready in the intent or calls search, which starts two independent tasks:
 * the trip plan, whose answer replaces the itinerary list through showResults, and the moto-taxi
 * lookup, whose ride is added to the second adapter. The inner ResultAdapter reads the activity's
 * results list, so that list changes only in showResults, followed by a data-set notification.
 * Both adapters share one RecyclerView, with the ride card placed after every itinerary.
 * openDetails copies this screen's own search extras into the details intent, so both kinds of
 * rows open with the same points and addresses.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.MessageItemBinding
import app.databinding.ScreenListBinding
import app.adapters.ResultsAdapter
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.tasks.TripPlanner
import com.google.android.gms.maps.model.LatLng
import java.text.DateFormat
import java.util.Date

/**
 * The itineraries of a trip search. SearchPreviewActivity passes the two points (position-a/-b, their
 * addresses, the transport types and extra-arrive-at) and the trips are planned here; a routine
 * notification passes its itineraries ready as search-results. A row opens SearchResultDetailsActivity.
 * Where the city offers moto-taxis, the ride's card (ResultsAdapter) follows the itineraries and opens as result type 9.
 */
class SearchResultsActivity : BaseActivity() {
    private lateinit var binding: ScreenListBinding
    private var cityConfig: ConfigCiudad? = null
    /**
     * Backing list of ResultAdapter; showResults clears and refills it, so the newest answer
     * always replaces the old rows.
     */
    private val results = ArrayList<CommonResult>()
    private val itineraries = ResultAdapter()
    /**
     * Starts empty and is filled only by search. A tap casts the ride to SearchResult and opens it
     * as result type 9.
     */
    private val rides = ResultsAdapter(ArrayList<SearchResult>(), null, this, { _, ride -> openDetails(ride as SearchResult, 9) }, false, false, false, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ScreenListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")

        setSupportActionBar(binding.toolbarLayout.toolbar)
        title = intent.getStringExtra("extra-end-location-address") ?: getString(R.string.trip_results)
        supportActionBar?.subtitle = intent.getStringExtra("extra-start-location-address")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        rides.setConfig(cityConfig)
        binding.recyclerView.adapter = ConcatAdapter(itineraries, rides)
        binding.emptyText.setText(R.string.no_trips_found)

        // Only CommonResult entries are kept from the ready list; any other parcelable in it is
        // dropped silently.
        val ready = intent.getParcelableArrayListExtra<Parcelable>("search-results")
        if (ready != null) {
            showResults(ready.filterIsInstance<CommonResult>())
        } else {
            search()
        }
    }

    private fun search() {
        val config = cityConfig
        val from = intent.getParcelableExtra<LatLng>("position-a")
        val to = intent.getParcelableExtra<LatLng>("position-b")
        // With no city config or either point missing, nothing is planned: the empty list shows
        // the no-trips text and hides the progress bar.
        if (config == null || from == null || to == null) {
            showResults(emptyList())
            return
        }
        @Suppress("UNCHECKED_CAST")
        val chosen = intent.getSerializableExtra("search-transport-type-select") as? ArrayList<TransportType>
        // An absent or empty choice falls back to every city transport type except the third-party
        // ones. For example, an empty list from the preview screen searches all first-party types.
        val transportTypes = chosen?.takeIf { it.isNotEmpty() }
            ?: ArrayList(config.transportTypes.filter { !it.thirdPartySearch })
        // extra-arrive-at is the time (ms) to arrive by; without it the trip leaves now.
        val arriveAt = (intent.getSerializableExtra("extra-arrive-at") as? Number)?.toLong()
        // The transfer option (0 recommended, 1 and 2 as Settings' older switch off and on) and the walking radius
        val transfer = intent.getIntExtra("from-to-transfer", 0)
        // Walking radius, 500 when the extra is absent.
        val radius = intent.getFloatExtra("radius", 500f)
        binding.progressBar.visibility = View.VISIBLE
        // The transfer flag is passed as transfer != 1, so options 0 and 2 give true and 1 gives
        // false. With arriveAt, that time and true are sent; without it, the current time and
        // false.
        TripPlanner.findTrips(
            this, 0, from, to, transportTypes, transfer != 1, 0, "-1f", config.cityId, -1f, null,
            intent.getStringExtra("extra-start-location-address"), arriveAt ?: System.currentTimeMillis(),
            arriveAt != null, intent.getStringExtra("extra-open-from") ?: SearchPreviewActivity.OpenFromType.ACTIVITY_BUTTON.toString(),
            radius
        ).addOnCompleteListener { task ->
            val found = if (task.isSuccessful) task.result?.getParcelableArrayList<Parcelable>("from_to_routes") else null
            // A failed task or a bundle without from_to_routes gives an empty list, so the
            // no-trips text appears instead of a spinner that never ends.
            showResults(found?.filterIsInstance<CommonResult>() ?: emptyList())
        }
        // the moto-taxi only where the rider's choice holds its (third-party) type, or no type is chosen
        if (chosen.isNullOrEmpty() || chosen.any { it.thirdPartySearch }) TripPlanner.findMotoTaxiRide(config, from, to, intent.getStringExtra("extra-start-location-address"),
            intent.getStringExtra("extra-end-location-address")).addOnSuccessListener { ride ->
            if (ride != null) {
                // The two tasks finish in either order. The ride's position 0 is local to its own
                // adapter, and ConcatAdapter shifts it past all itinerary rows.
                rides.results.add(ride)
                rides.notifyItemInserted(0)
            }
        }
    }

    private fun showResults(found: List<CommonResult>) {
        binding.progressBar.visibility = View.GONE
        results.clear()
        results.addAll(found)
        // Only the itineraries decide the empty text, so it can show while a moto-taxi card is
        // listed.
        binding.emptyText.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
        itineraries.notifyDataSetChanged()
    }

    private fun openDetails(result: SearchResult, resultType: Int = 0) {
        val intent = Intent(this, SearchResultDetailsActivity::class.java)
        intent.putExtra("extra-config-ciudad", cityConfig)
        intent.putExtra("result-type", resultType)
        intent.putExtra("extra-result", result as Parcelable)
        // -1 when this screen was opened without an alarm type.
        intent.putExtra("extra-alarm-type", this.intent.getIntExtra("extra-alarm-type", -1))
        intent.putExtra("position-a", this.intent.getParcelableExtra<LatLng>("position-a"))
        intent.putExtra("position-b", this.intent.getParcelableExtra<LatLng>("position-b"))
        intent.putExtra("extra-start-location-address", this.intent.getStringExtra("extra-start-location-address"))
        intent.putExtra("extra-end-location-address", this.intent.getStringExtra("extra-end-location-address"))
        startActivity(intent)
    }

    private inner class ResultAdapter : RecyclerView.Adapter<ResultAdapter.Holder>() {
        inner class Holder(val binding: MessageItemBinding) : RecyclerView.ViewHolder(binding.root)

        override fun getItemCount() = results.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(MessageItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val result = results[position]
            val time = DateFormat.getTimeInstance(DateFormat.SHORT)
            val legs = result.legs.filter { it.mode != "WALK" }
            holder.binding.messageIcon.visibility = View.GONE
            holder.binding.messageTitle.text =
                if (legs.isEmpty()) getString(R.string.walk_only) else legs.joinToString(" > ") { it.routeName ?: it.route ?: "" }
            holder.binding.messageContent.text = getString(
                R.string.trip_result_times, time.format(Date(result.startTime)), time.format(Date(result.endTime)),
                (result.duration / 60).toString()
            )
            holder.binding.root.setOnClickListener { openDetails(result) }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow only closes this screen and starts no parent activity.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
