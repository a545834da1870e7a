/*
 * Collects one answer per transport-type group and then saves and sends them. SurveyGroupAdapter
 * reports each choice through the two listener callbacks. These add or drop an entry in answers
 * under the group's key, and the send button is enabled only while at least one answer exists.
 * submit writes the completed flag and the answers to the default shared preferences, sends the
 * request and then calls finish. The finish override reads that flag, so the order of these steps
 * decides whether a timestamp is written.
 */
package com.fenrevo.fenrevo.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.SurveyGroupAdapter
import app.databinding.ScreenListBinding
import app.geo.TransportSurveyApi
import app.util.AppUtils2
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import org.json.JSONArray
import org.json.JSONObject

/**
 * The transport-type survey (extra-survey-items: the groups of cities/getSurveyTransportTypes). The
 * answers go to PUT cities/surveyTransportTypes and are kept, with the completed flag, for
 * UalabeeUser.transferUserProperties; leaving without answering stamps the time so the map asks
 * again after its delay.
 */
class SurveyTransportType : BaseActivity(), AppUtils2.OnSurveyItemClickListener {
    private lateinit var binding: ScreenListBinding
    private var cityConfig: ConfigCiudad? = null

    /** One answer per group (its property_name), in the order the groups were answered. */
    private val answers = LinkedHashMap<String, JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ScreenListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing config leaves cityConfig null, and submit then sends no city_id.
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        // When the extra is missing, the adapter gets an empty array.
        val items = intent.getStringExtra("extra-survey-items")?.let { JSONArray(it) } ?: JSONArray()

        setSupportActionBar(binding.toolbarLayout.toolbar)
        setTitle(R.string.select_transport_type)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // selectedViews belongs to the adapter class, not to one adapter, so it is cleared before
        // the new adapter is built. Otherwise selections from an earlier run of this screen could
        // carry over.
        SurveyGroupAdapter.selectedViews.clear()
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = SurveyGroupAdapter(items, this)
        binding.actionButton.setText(R.string.send)
        binding.actionButton.visibility = View.VISIBLE
        // The button stays disabled until a callback records the first answer.
        binding.actionButton.isEnabled = false
        binding.actionButton.setOnClickListener { submit() }
    }

    /**
     * fuelKey is the group's key in answers, so a later choice for the same group replaces the
     * earlier one. A LinkedHashMap keeps the group's first position when a key is replaced.
     */
    override fun onFuelOptionChanged(options: JSONObject?, fuelKey: String, isNull: Int, groupId: Int) {
        // -1 deselects; a null option means the type still waits for its fuel.
        if (options == null || isNull == -1) answers.remove(fuelKey) else answers[fuelKey] = options
        // This is recomputed after every change, so removing the last answer disables sending
        // again.
        binding.actionButton.isEnabled = answers.isNotEmpty()
    }

    override fun onTransportTypeChanged(transportTypes: JSONArray?, selected: Boolean, fuelKey: String) {
        // The id is read from the first element's transport_type object. A null or empty array, or
        // a missing object, gives null, and the group's answer is then dropped as if it were
        // deselected.
        val transportTypeId = transportTypes?.optJSONObject(0)?.optJSONObject("transport_type")?.optInt("transport_type_id")
        if (selected && transportTypeId != null) {
            // A plain type answer holds only transport_type_id. A later fuel choice for the same
            // key overwrites it with the full options object.
            answers[fuelKey] = JSONObject().put("transport_type_id", transportTypeId)
        } else {
            answers.remove(fuelKey)
        }
        binding.actionButton.isEnabled = answers.isNotEmpty()
    }

    private fun submit() {
        // For example, answers under keys a and b give a two-element array in the order the keys
        // were first added.
        val transportTypes = JSONArray(answers.values)
        // The flag is written before finish runs. The in-memory preferences change at once, so the
        // finish override already sees the completed flag and skips the timestamp.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putBoolean("was-transport-type-survey-completed", true)
            .putString("transport-type-survey-answers", transportTypes.toString())
            .apply()
        val body = JSONObject()
        // JSONObject.put with a null value removes the key, so a null config sends no city_id.
        body.put("city_id", cityConfig?.cityId)
        body.put("transport_types", transportTypes)
        TransportSurveyApi.submitTransportSurvey(body)
        finish()
    }

    override fun finish() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The flag is never cleared here, so once a survey has been submitted, no later exit
        // writes a timestamp.
        if (!prefs.getBoolean("was-transport-type-survey-completed", false)) {
            prefs.edit().putLong("transport-type-survey-timestamp", System.currentTimeMillis()).apply()
        }
        super.finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow goes through finish, so an unanswered exit this way is stamped
        // too.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
