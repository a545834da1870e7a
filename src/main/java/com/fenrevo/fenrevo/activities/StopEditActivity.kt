/*
 * Lets the user edit a copy of the stop's lines and send it. The adapter's remove callback deletes
 * a line from editArrivals, and addLine offers back only the lines of stopArrivals that the edit
 * no longer has. save converts the edited list to plain maps and writes a single Firestore
 * document. Both lists arrive as Serializable ArrayLists inside bundle extras, and a non-empty
 * previous edit is used in place of the stop's current lines. Sending disables the button until
 * Firestore answers, then closes the screen on success or re-enables the button on failure.
 */
package com.fenrevo.fenrevo.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.StopArrivalAdapter
import app.databinding.ScreenListBinding
import app.util.AppUtils2
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopArrival
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.SetOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

/**
 * Proposes a change to the lines that call at a stop (StopReportSheet). The edit is kept in
 * global/maintenance/stops as a pending report (extra-id-report-stop names the user's pending one,
 * empty for a new one), with the lines after the change in arrivals_after_change.
 */
class StopEditActivity : BaseActivity() {
    private lateinit var binding: ScreenListBinding
    private lateinit var stop: Stop
    private var cityConfig: ConfigCiudad? = null
    /**
     * When null or empty, save adds a new document; otherwise save merges into the document with
     * this id.
     */
    private var reportId: String? = null
    /**
     * The location written with the edit. When absent, the stop's own coordinates are used.
     */
    private var location: LatLng? = null

    /** The stop's lines as they are. */
    private var stopArrivals = ArrayList<StopArrival>()

    /** The stop's lines after the change. */
    private var editArrivals = ArrayList<StopArrival>()
    private var adapter: StopArrivalAdapter? = null

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ScreenListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Without a stop the screen closes at once.
        stop = intent.getParcelableExtra("extra-stop") ?: run { finish(); return }
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        reportId = intent.getStringExtra("extra-id-report-stop")
        location = intent.getParcelableExtra("extra-latlng-stop")
        // A missing bundle, or a value of another type, gives an empty list.
        stopArrivals = intent.getBundleExtra("extra-stop-arrivals")?.getSerializable("stop_arrivals") as? ArrayList<StopArrival> ?: ArrayList()
        editArrivals = intent.getBundleExtra("extra-edit-stop-arrivals")?.getSerializable("stop_edit_arrivals") as? ArrayList<StopArrival> ?: ArrayList()
        // A new edit starts from the lines the stop has now.
        if (editArrivals.isEmpty()) editArrivals = ArrayList(stopArrivals)

        setSupportActionBar(binding.toolbarLayout.toolbar)
        title = stop.stopName
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        // The row is found with indexOf, which relies on StopArrival's equals, so the first equal
        // entry is the one removed.
        adapter = StopArrivalAdapter(editArrivals, this) { arrival ->
            val index = editArrivals.indexOf(arrival)
            if (index >= 0) {
                editArrivals.removeAt(index)
                adapter?.notifyItemRemoved(index)
            }
        }
        binding.recyclerView.adapter = adapter
        binding.emptyText.setText(R.string.stop_edit_add_line)
        // The empty text stays visible even when the list has rows, and acts as the add-line
        // button.
        binding.emptyText.visibility = View.VISIBLE
        binding.emptyText.setOnClickListener { addLine() }
        binding.actionButton.setText(R.string.send)
        binding.actionButton.visibility = View.VISIBLE
        binding.actionButton.setOnClickListener { save() }
    }

    /** Adds back one of the stop's lines that the edit removed. */
    private fun addLine() {
        // Two arrivals count as the same line when both the route id and the head sign match. For
        // example, with stop lines A-North and A-South and an edit holding only A-North, the
        // dialog offers A-South alone.
        val missing = stopArrivals.filter { arrival -> editArrivals.none { it.trip.route?.routeId == arrival.trip.route?.routeId && it.trip.tripHeadSign == arrival.trip.tripHeadSign } }
        // When there is nothing to add back, no dialog is shown.
        if (missing.isEmpty()) return
        val names = missing.map { "${it.trip.route?.routeName} - ${it.trip.tripHeadSign}" }.toTypedArray()
        AlertDialog.Builder(this)
            .setItems(names) { _, which ->
                editArrivals.add(missing[which])
                // The line is appended, so its position is the last index.
                adapter?.notifyItemInserted(editArrivals.size - 1)
            }
            .show()
    }

    private fun save() {
        // Without a signed-in user or a city config, the send does nothing.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val config = cityConfig ?: return
        val gson = Gson()
        val mapType = TypeToken.getParameterized(HashMap::class.java, String::class.java, Any::class.java).type
        // Each arrival goes through a Gson tree into a HashMap, so Firestore is given plain maps
        // and lists instead of StopArrival objects.
        val arrivals = editArrivals.map { gson.fromJson<HashMap<String, Any>>(gson.toJsonTree(it), mapType) }
        // Coordinates that are missing or not numbers become 0.0.
        val point = location ?: LatLng(stop.stopLat?.toDoubleOrNull() ?: 0.0, stop.stopLon?.toDoubleOrNull() ?: 0.0)
        val data = HashMap<String, Any?>()
        data["user_id"] = user.uid
        data["city_id"] = config.cityId
        data["stop_id"] = stop.stopId
        data["stop_name"] = stop.stopName
        data["status"] = "pending"
        data["stop_date"] = Date()
        data["location"] = GeoPoint(point.latitude, point.longitude)
        data["arrivals_after_change"] = ArrayList(arrivals)
        // Disabled so that a second send cannot start while the write is pending.
        binding.actionButton.isEnabled = false
        val stops = AppUtils2.getFirestore().collection("global/maintenance/stops")
        // A merge keeps any fields of the existing document that this map does not set.
        val task = if (reportId.isNullOrEmpty()) stops.add(data) else stops.document(reportId!!).set(data, SetOptions.merge())
        task.addOnCompleteListener {
            if (it.isSuccessful) {
                Toast.makeText(this, R.string.stop_edit_sent, Toast.LENGTH_SHORT).show()
                finish()
            } else {
                binding.actionButton.isEnabled = true
                Toast.makeText(this, R.string.report_save_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
