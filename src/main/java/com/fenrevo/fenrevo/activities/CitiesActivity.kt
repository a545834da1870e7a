/*
 * Lists the active cities of the country passed in "extra-country" and lets the user filter them
 * by name. The list is fetched from the server in a coroutine: the IO work runs in
 * loadCitiesFromServer and the UI is updated back on the main thread. A tap logs the change,
 * fetches that city's config, and only when both are in hand finishes with them as the result.
 * With no cities the screen shows a toast and closes.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.CityAdapter
import app.databinding.ActivityCountriesBinding
import app.styles.ApiClient
import app.styles.BuildConfig
import app.util.AppUtils2
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.City
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Country
import com.fenrevo.fenrevo.tasks.fetchCityConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.Normalizer

/**
 * City picker of the country chosen in CountriesActivity (its request 18). It finishes with
 * RESULT_OK carrying "extra-city" and that city's "extra-config-ciudad"; up or back cancel.
 */
class CitiesActivity : BaseActivity() {

	private lateinit var binding: ActivityCountriesBinding
	private var country: Country? = null
	/**
	 * -1 when the caller sends no current city. The adapter receives it together with the city
	 * location.
	 */
	private var currentCityId: Int = -1
	private var cityLocation: ConfigCiudad? = null
	private var myLocation: Location? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = ActivityCountriesBinding.inflate(layoutInflater)
		setContentView(binding.root)

		country = intent.getParcelableExtra("extra-country")
		currentCityId = intent.getIntExtra("extra-pref-current-city-id", -1)
		cityLocation = intent.getParcelableExtra("extra-city-location")
		myLocation = intent.getParcelableExtra("extra-my-location")

		binding.toolbarInclude.titleText.text = country?.nameEs ?: country?.name
		setSupportActionBar(binding.toolbarInclude.toolbar)
		findViewById<ImageView>(R.id.btnHomeUp).setOnClickListener { finish() }
		binding.actionButton.visibility = View.GONE
		// Search stays disabled until the adapter exists, since the filter is reached through it.
		binding.toolbarInclude.searchInput.isEnabled = false
		binding.toolbarInclude.clearButton.setOnClickListener {
			binding.toolbarInclude.searchInput.text?.clear()
		}
		binding.toolbarInclude.searchInput.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
			// The clear button shows only while there is text.
			override fun afterTextChanged(s: Editable) {
				binding.toolbarInclude.clearButton.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
				// accents dropped, as the countries' search does: "Paysandú" finds Paysandú
				val folded = Normalizer.normalize(s.toString(), Normalizer.Form.NFD).replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
				(binding.recyclerView.adapter as CityAdapter?)?.getFilter()?.filter(folded)
			}
		})
		binding.recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
		// The list is loaded once per creation, with no reload on resume.
		loadCities()
	}

	private fun loadCities() {
		binding.progressBar.visibility = View.VISIBLE
		// Runs on the main thread, so the UI updates below are safe. The network call switches to
		// IO inside loadCitiesFromServer.
		GlobalScope.launch(Dispatchers.Main) {
			val cities = loadCitiesFromServer()
			// If the user left while the request was running, the result is dropped.
			if (isFinishing) return@launch
			binding.progressBar.visibility = View.GONE
			// A failure (null) and an empty country are treated alike: toast, then close.
			if (cities.isNullOrEmpty()) {
				Toast.makeText(this@CitiesActivity, R.string.msg_no_active_cities, Toast.LENGTH_SHORT).show()
				finish()
				return@launch
			}
			binding.toolbarInclude.searchInput.isEnabled = true
			// The click callback gets an untyped item, which is cast back to City.
			binding.recyclerView.adapter = CityAdapter(this@CitiesActivity, cities, true, currentCityId, cityLocation) { _, item ->
				onCityClicked(item as City)
			}
		}
	}

	/** The country's active cities; their distances are from [myLocation] when it is known. Null on any failure. */
	private suspend fun loadCitiesFromServer(): ArrayList<City>? = withContext(Dispatchers.IO) {
		try {
			val params = JSONObject()
			// JSONObject.put with a null value removes the key, so without a country no country_id
			// is sent.
			params.put("country_id", country?.id)
			// Coordinates are sent only when the caller passed a location.
			myLocation?.let {
				params.put("lat", it.latitude)
				params.put("lng", it.longitude)
			}
			val json = ApiClient.request(ApiClient.getBaseUrl() + "cities/getAll", params, "POST", BuildConfig.VERSION_CODE, null)
			// A parameterized type is needed for Gson to build City objects inside the ArrayList.
			val type = TypeToken.getParameterized(ArrayList::class.java, City::class.java).type
			// A response without "result" throws JSONException, which the catch turns into null.
			Gson().fromJson<ArrayList<City>>(json.getJSONArray("result").toString(), type)
		} catch (e: Exception) {
			Log.e("CitiesActivity", e.toString())
			null
		}
	}

	private fun onCityClicked(city: City) {
		val bundle = Bundle()
		bundle.putString("city_id", city.cityId.toString())
		bundle.putString("city_name", city.cityName)
		bundle.putString("country_id", country?.id?.toString())
		AppUtils2.logEvent(this, "change_city", bundle)

		binding.progressBar.visibility = View.VISIBLE
		// On failure, or when the task gives no config, the screen stays open so the user can tap
		// again.
		fetchCityConfig(this, city.cityId).addOnCompleteListener { task ->
			binding.progressBar.visibility = View.GONE
			val config = if (task.isSuccessful) task.result else null
			if (config == null) {
				Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_SHORT).show()
				return@addOnCompleteListener
			}
			// The city and its config travel together, so the caller never gets a city without its
			// config.
			val result = Intent()
			result.putExtra("extra-city", city)
			result.putExtra("extra-config-ciudad", config)
			setResult(RESULT_OK, result)
			finish()
		}
	}
}
