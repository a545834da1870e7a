/*
 * A screen driven entirely by RoutineViewModel's state: onCreate sends a SearchTrips intent, and
 * render reacts to each TripViewStyleable the view model posts. Row taps send SelectResult, and
 * the OK button sends ClearSelection. The screen returns itineraries only when a Ready state
 * arrives. `results` is shared: render fills it and TripAdapter reads from it by position. Back,
 * up and missing extras all go through cancel, which sends the caller's own extras back with
 * RESULT_CANCELED.
 */
package com.fenrevo.fenrevo.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.MessageItemBinding
import app.databinding.ScreenListBinding
import app.routines.RoutineViewModel
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CommonResult
import com.google.android.gms.maps.model.LatLng
import intents.RoutineIntent
import states.TripViewStyleable
import java.text.DateFormat
import java.util.Date

/**
 * Picks up to three trips of a routine: plans start_location -> end_location at "time" (arriving
 * then with extra-arrive-at) through RoutineViewModel and returns the chosen itineraries as
 * selected-trips, with the caller's extras (set-trip-to-arrival-point tells which routine). Leaving
 * without choosing returns RESULT_CANCELED.
 */
class RoutinesTripsPickerActivity : BaseActivity() {
    private lateinit var binding: ScreenListBinding
    private lateinit var viewModel: RoutineViewModel
    /**
     * A copy of the latest search results. Rows are bound from it and it is replaced whole on each
     * Results state.
     */
    private val results = ArrayList<CommonResult>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ScreenListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbarLayout.toolbar)
        title = intent.getStringExtra("end_name")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // ViewModelProvider keeps the same view model across recreation, and the observer is
        // removed with this activity's lifecycle.
        viewModel = ViewModelProvider(this)[RoutineViewModel::class.java]
        viewModel.getUiState().observe(this) { render(it) }

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        // Set before any results exist, so the list starts empty.
        binding.recyclerView.adapter = TripAdapter()
        binding.emptyText.setText(R.string.no_trips_found)
        binding.actionButton.setText(R.string.ok)
        binding.actionButton.visibility = View.VISIBLE
        // This only sends an intent. Whether the screen closes depends on the state the view model
        // posts back.
        binding.actionButton.setOnClickListener { viewModel.dispatchIntent(RoutineIntent.ClearSelection) }
        // Back goes through cancel, so the caller always gets a result carrying its own extras.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = cancel()
        })

        val origin = intent.getParcelableExtra<LatLng>("start_location")
        val destination = intent.getParcelableExtra<LatLng>("end_location")
        val time = intent.getStringExtra("time")
        // If any of the three extras is missing, no search runs and the caller gets
        // RESULT_CANCELED at once.
        if (origin == null || destination == null || time == null) {
            cancel()
            return
        }
        binding.progressBar.visibility = View.VISIBLE
        // Without extra-arrive-at, `time` is read as a departure time.
        viewModel.dispatchIntent(
            RoutineIntent.SearchTrips(time, origin, destination, intent.getBooleanExtra("extra-arrive-at", false))
        )
    }

    private fun render(state: TripViewStyleable) {
        when (state) {
            is TripViewStyleable.Results -> {
                binding.progressBar.visibility = View.GONE
                results.clear()
                // Replaces the whole list, so rows from an earlier search never stay.
                results.addAll(state.searchResults)
                binding.emptyText.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
                // The whole list is rebound because the old results were swapped out all at once.
                binding.recyclerView.adapter?.notifyDataSetChanged()
            }
            TripViewStyleable.Loading -> {
                // The search found nothing.
                binding.progressBar.visibility = View.GONE
                binding.emptyText.visibility = View.VISIBLE
            }
            is TripViewStyleable.Selected, TripViewStyleable.Deselected ->
                binding.recyclerView.adapter?.notifyDataSetChanged()
            TripViewStyleable.Full -> Toast.makeText(this, R.string.max_trips_selected, Toast.LENGTH_SHORT).show()
            TripViewStyleable.Ready -> {
                // The caller's own extras, set-trip-to-arrival-point among them, come back next to
                // selected-trips.
                val data = Intent().putExtras(intent)
                // Read back with getParcelableArrayListExtra: a list of lists of ItinerarySteps.
                @Suppress("UNCHECKED_CAST")
                data.putParcelableArrayListExtra("selected-trips", viewModel.routineItineraries as ArrayList<Parcelable>)
                // The result is set before finish, so the caller receives it.
                setResult(RESULT_OK, data)
                finish()
            }
            TripViewStyleable.Empty -> Toast.makeText(this, R.string.select_a_trip, Toast.LENGTH_SHORT).show()
            TripViewStyleable.Idle -> {}
        }
    }

    private fun cancel() {
        // The extras are copied here too, so the caller can tell which routine the cancel belongs
        // to.
        setResult(RESULT_CANCELED, Intent().putExtras(intent))
        finish()
    }

    private inner class TripAdapter : RecyclerView.Adapter<TripAdapter.Holder>() {
        inner class Holder(val binding: MessageItemBinding) : RecyclerView.ViewHolder(binding.root)

        override fun getItemCount() = results.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(MessageItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val result = results[position]
            // Short time format in the device's default locale.
            val time = DateFormat.getTimeInstance(DateFormat.SHORT)
            holder.binding.messageIcon.visibility = View.GONE
            // Names of every leg that is not a walk, joined with " > ". Each uses routeName, then
            // route, then "". For example, buses "12" and "60" give "12 > 60", and a trip that is
            // all walking gets an empty title.
            holder.binding.messageTitle.text = result.secondaryLegs.filter { it.mode != "WALK" }
                .joinToString(" > ") { it.routeName ?: it.route ?: "" }
            holder.binding.messageContent.text =
                "${time.format(Date(result.startTime))} - ${time.format(Date(result.endTime))}"
            // Selected rows get a tint; 0 leaves every other row transparent.
            holder.binding.root.setBackgroundColor(if (result.selectedByUser) 0x3300897B else 0)
            // The row does not change selectedByUser itself. The view model decides, and the list
            // is redrawn on its Selected or Deselected state.
            holder.binding.root.setOnClickListener { viewModel.dispatchIntent(RoutineIntent.SelectResult(result)) }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up cancels, just like back.
            cancel()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            // Starts the screen with a bare intent, not for a result.
            context.startActivity(Intent(context, RoutinesTripsPickerActivity::class.java))
        }
    }
}
