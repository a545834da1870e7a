/*
 * Shows a city's information pages, one per document in the Firestore collection
 * cities/<city>/info. The config comes from the intent or, failing that, from the JSON stored
 * under "last-city-config-v1". The city id is taken from "city-id" when present, else from that
 * config, and with neither the screen closes. A failed read also closes it with a message.
 */
package com.fenrevo.fenrevo.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.CityInfoAdapter
import app.databinding.ActivityCountriesBinding
import com.google.firebase.firestore.FirebaseFirestore
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CityInfo
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.tasks.configCiudadType
import com.google.gson.Gson

/**
 * The information pages of a city (Firestore `cities/<city>/info`); a tap opens one in
 * WebViewActivity. The city comes from "extra-config-ciudad" / "city-id", else from the last
 * city config kept in the prefs (the `city_info` deep link without a page).
 */
class CityInfoActivity : BaseActivity() {

	private lateinit var binding: ActivityCountriesBinding
	private var config: ConfigCiudad? = null
	private var cityId: Int = -1

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = ActivityCountriesBinding.inflate(layoutInflater)
		setContentView(binding.root)

		config = intent.getParcelableExtra("extra-config-ciudad")
		if (config == null) {
			// Fallback for openings that bring no config. An empty or missing value leaves config
			// null.
			val json = PreferenceManager.getDefaultSharedPreferences(this).getString("last-city-config-v1", null)
			if (!json.isNullOrEmpty()) config = Gson().fromJson(json, configCiudadType)
		}
		// The explicit "city-id" extra wins over the config's id.
		cityId = intent.getIntExtra("city-id", config?.cityId ?: -1)

		binding.toolbarInclude.titleText.text = config?.cityName
		binding.toolbarInclude.searchInput.visibility = View.GONE
		binding.actionButton.visibility = View.GONE
		setSupportActionBar(binding.toolbarInclude.toolbar)
		findViewById<ImageView>(R.id.btnHomeUp).setOnClickListener { finish() }
		binding.recyclerView.layoutManager = LinearLayoutManager(this)

		// -1 means no city could be found from either source.
		if (cityId == -1) {
			Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_SHORT).show()
			finish()
			return
		}
		loadCityInfo()
	}

	private fun loadCityInfo() {
		binding.progressBar.visibility = View.VISIBLE
		// Read once. Failed or empty-result tasks close the screen.
		FirebaseFirestore.getInstance().collection("cities/$cityId/info").get().addOnCompleteListener { task ->
			binding.progressBar.visibility = View.GONE
			if (!task.isSuccessful || task.result == null) {
				Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show()
				finish()
				return@addOnCompleteListener
			}
			val items = ArrayList<CityInfo>()
			// Each document becomes one item, tagged with the city id as text.
			for (doc in task.result!!.documents) items.add(CityInfo(doc, cityId.toString()))
			binding.recyclerView.adapter = CityInfoAdapter(this, items, config)
		}
	}
}
