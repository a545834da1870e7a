/*
 * Shows a searchable list of countries and hands the chosen country and city back to the calling
 * screen, or a city found from the device location. loadCountries first fills the list from
 * SQLite, then compares it with the server list and shows it, offers it in a snackbar, or stores
 * it. populateCountryList builds the adapter; a tap opens CitiesActivity with request code 18, and
 * that screen's result is passed back through setResult. A banner driven by bannerMessageId can
 * ask for location permission (code 0) or start a location settings check; its resolution dialog
 * returns with code 1 and leads to fetchAwarenessLocation, which looks up and saves the city for
 * the coordinates. Leaving without a choice is blocked while currentCountryId is -1.
 */
package com.fenrevo.fenrevo.activities

import app.adapters.CountryAdapter
import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.styles.ApiClient
import app.styles.BuildConfig
import base.BaseActivity
import com.google.android.gms.awareness.Awareness
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.City
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Country
import com.fenrevo.fenrevo.objects.UalabeeUser
import app.databinding.ActivityCountriesBinding
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import util.AppUtils as AppHelpers
import util.AppUtils

class CountriesActivity : BaseActivity() {

	private var preferences: SharedPreferences? = null
	/**
	 * Holds -1 when the caller passed no current country; at that value both back navigation and
	 * the home button refuse to leave the screen.
	 */
	private var currentCountryId: Int = 0
	private var currentCityId: Int = 0
	/**
	 * Holds the list last loaded from SQLite; the server comparison in loadCountries reads it to
	 * decide whether the server list differs.
	 */
	private var countries: ArrayList<Country?>? = null
	private var cityLocation: ConfigCiudad? = null
	/**
	 * Set by a tap in the list and put in the result Intent as extra-country once CitiesActivity
	 * returns.
	 */
	private var selectedCountry: Country? = null
	private var myLocation: Location? = null
	/**
	 * Either a string resource id for the banner or -1, which makes showBanner do nothing.
	 */
	private var bannerMessageId: Int = 0
	/**
	 * Both jobs run in GlobalScope, which is not tied to this activity, so onDestroy cancels them
	 * by hand.
	 */
	private var countriesJob: Job? = null
	private var locationJob: Job? = null
	private lateinit var binding: ActivityCountriesBinding



	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = ActivityCountriesBinding.inflate(layoutInflater)
		val view = binding.root
		setContentView(view)

		preferences = PreferenceManager.getDefaultSharedPreferences(this)
		// The -1 defaults are read later as "nothing selected", both here and for bannerMessageId.
		currentCountryId = intent.getIntExtra("extra-pref-current-country-id", -1)
		currentCityId = intent.getIntExtra("extra-pref-current-city-id", -1)
		myLocation = intent.getParcelableExtra("extra-my-location")
		cityLocation = intent.getParcelableExtra("extra-city-location")
		bannerMessageId = intent.getIntExtra("show-banner-text", -1)
		countries = ArrayList()

		// The intent extras must be read before setupViews, because the list click handler and
		// showBanner use them.
		setupViews()
	}


	override fun onDestroy() {
		countriesJob?.cancel()
		locationJob?.cancel()
		super.onDestroy()
	}


	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == android.R.id.home) {
			finish()
			return true
		}
		return super.onOptionsItemSelected(item)
	}


	override fun onBackPressed() {
		// Without a current country the user has to pick one from the list, so the system back
		// action is swallowed and a hint is shown instead.
		if (currentCountryId == -1) {
			Toast.makeText(
					this,
					"Para continuar debe seleccionar uno de los paises de la lista",
					Toast.LENGTH_SHORT).show()

		} else {
			onBackPressedDispatcher.onBackPressed()
		}
	}


	override fun onRequestPermissionsResult(
			requestCode: Int,
			permissions: Array<String>,
			grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		println("requestCode = [$requestCode], permissions = [${permissions}], grantResults = [${grantResults}]")
		// Request code 0 matches the permission request made from the banner button in showBanner.
		if (requestCode == 0) {
			// A value of 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only when
			// both fine and coarse location are granted; it then switches the banner to the
			// detect-location prompt and starts the settings check.
			if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0 &&
					ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
				UalabeeUser.getInstance().setUserProperty(this, "location_perm_granted", "true")
				bannerMessageId = R.string.txt_banner_new_location_available
				showBanner()
				checkLocationSettings2()
			} else {
				UalabeeUser.getInstance().setUserProperty(this, "location_perm_granted", "false")
			}
		}
	}


	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		when (requestCode) {
			// Code 1 is the location settings resolution dialog started in checkLocationSettings2;
			// both outcomes are logged with the current city config.
			1 -> {
				when (resultCode) {
					RESULT_OK -> AppHelpers.logEvent(this, "accept_action_on_GLS_dialog", AppUtils.configBundle(CityData.getInstance().config))
					RESULT_CANCELED -> AppHelpers.logEvent(this, "cancel_action_on_GLS_dialog", AppUtils.configBundle(CityData.getInstance().config))

				}
				// Once the user accepts the dialog, location services are on, so the device
				// location is looked up and this handler ends here.
				if (resultCode == RESULT_OK) {
					// fetchAwarenessLocation only starts an asynchronous lookup, which handles
					// the result itself when it reports back.
					fetchAwarenessLocation()
					return
				}
				if (resultCode == RESULT_OK) {
					try {
						val config = data?.getParcelableExtra<ConfigCiudad>("extra-config-ciudad")
						val city = data?.getParcelableExtra<City>("extra-city")
						val resultIntent = Intent()
						resultIntent.putExtra("extra-country", selectedCountry)
						resultIntent.putExtra("extra-city", city)
						resultIntent.putExtra("extra-config-ciudad", config)
						if (data != null && data.data != null && data.scheme != null) {
							resultIntent.data = data.data
						}
						if (preferences!!.getInt("pref-current-city", -1) == -1) {
							if (config != null) {
								preferences!!.edit().putInt("pref-current-city", config.cityId).apply()
							}
							preferences!!.edit().putString("last-city-config-v1", Gson().toJson(config)).apply()

						}
						setResult(RESULT_OK, resultIntent)
						finish()
					} catch (e: Exception) {
						e.printStackTrace()
					}

				} else {
					// When the dialog is declined, the banner returns to the detect-location
					// prompt and its spinner is hidden, so the user can try again.
					val bannerText = binding.bannerText.findViewById<TextView?>(R.id.bannerText)
					bannerText?.setText(R.string.txt_banner_new_location_available)
					val progressBar = findViewById<RelativeLayout>(R.id.bannerLayout).findViewById<View?>(R.id.progressBar)
					progressBar?.visibility = View.GONE
				}
			}
			// Code 18 is the CitiesActivity launch from a list tap; a successful result is passed
			// back together with the selected country and any data URI that has a scheme.
			18 -> {
				if (resultCode == RESULT_OK) {
					try {
						val config = data?.getParcelableExtra<ConfigCiudad>("extra-config-ciudad")
						val city = data?.getParcelableExtra<City>("extra-city")
						val resultIntent = Intent()
						resultIntent.putExtra("extra-country", selectedCountry)
						resultIntent.putExtra("extra-city", city)
						resultIntent.putExtra("extra-config-ciudad", config)
						if (data != null && data.data != null && data.scheme != null) {
							resultIntent.data = data.data
						}
						// The city and its config JSON are saved only when no city is stored yet;
						// if pref-current-city already holds, say, 7, it is left unchanged.
						if (preferences!!.getInt("pref-current-city", -1) == -1) {
							if (config != null) {
								preferences!!.edit().putInt("pref-current-city", config.cityId).apply()
							}
							preferences!!.edit().putString("last-city-config-v1", Gson().toJson(config)).apply()

						}

						setResult(RESULT_OK, resultIntent)
						finish()
					} catch (e: Exception) {
						e.printStackTrace()
					}

				} else if (preferences!!.getInt("pref-current-city", -1) == -1) {
					Toast.makeText(this, R.string.msg_no_active_cities, Toast.LENGTH_SHORT).show()
					finish()
				}
			}
		}
	}


	private fun setupViews() {
		// Starts the SQLite read and the server request; both finish later and call
		// populateCountryList.
		loadCountries()
		binding.toolbarInclude.titleText.setText(R.string.txt_countries)
		// Screen readers announce the country-list label for the search field instead of its
		// current text.
		val accessibilityDelegate: View.AccessibilityDelegate = object : View.AccessibilityDelegate() {
			override fun onInitializeAccessibilityNodeInfo(
					host: View,
					info: AccessibilityNodeInfo
			) {
				super.onInitializeAccessibilityNodeInfo(host, info)
				info.text = getString(R.string.txt_country_list)
			}
		}
		binding.toolbarInclude.searchInput.setAccessibilityDelegate(accessibilityDelegate)
		// Search stays disabled until populateCountryList has set an adapter and turned it back
		// on.
		binding.toolbarInclude.searchInput.setEnabled(false)
		// Clearing needs the adapter to be set; an empty filter string brings back the whole list.
		binding.toolbarInclude.clearButton.setOnClickListener {
			binding.toolbarInclude.searchInput.getText()?.clear()
			val adapter = binding.recyclerView.getAdapter() as CountryAdapter?
			adapter!!.filter.filter("")
		}
		setSupportActionBar(binding.toolbarInclude.toolbar)
		// The toolbar home button has the same rule as back, but when a country exists it finishes
		// with RESULT_OK and no extras.
		findViewById<ImageView>(R.id.btnHomeUp).setOnClickListener(View.OnClickListener {
			if (currentCountryId == -1) {
				Toast.makeText(
						this@CountriesActivity,
						"Para continuar debe seleccionar uno de los paises de la lista",
						Toast.LENGTH_SHORT).show()
			} else {
				setResult(RESULT_OK)
				finish()
			}
		})
		binding.recyclerView.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
	}


	/**
	 * Checks whether the device settings allow a high-accuracy location request (10 s interval, 5
	 * s fastest) and shows a detecting spinner meanwhile. Success goes straight to
	 * fetchAwarenessLocation. A resolvable failure opens the system dialog, whose answer comes
	 * back in onActivityResult with code 1. Any other failure, or a failure to launch the dialog,
	 * resets the banner to the detect-location prompt.
	 */
	fun checkLocationSettings2() {
		val locationRequest = LocationRequest.create()
		locationRequest.setInterval(10000)
		locationRequest.setFastestInterval(5000)
		locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
		val builder = LocationSettingsRequest.Builder()
				.addLocationRequest(locationRequest)
		val client = LocationServices.getSettingsClient(this)
		val task = client.checkLocationSettings(builder.build())
		val bannerLayout = findViewById<RelativeLayout>(R.id.bannerLayout)
		bannerLayout.findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
		val bannerText = bannerLayout.findViewById<TextView>(R.id.bannerText)
		bannerText.setText(R.string.txt_banner_detect_location)
		task.addOnSuccessListener(this) { locationSettingsResponse -> fetchAwarenessLocation() }
		task.addOnFailureListener(this) { e ->
			if (e is ResolvableApiException) {
				try {
					AppHelpers.logEvent(this@CountriesActivity, "GLS_dialog_open", AppUtils.configBundle(CityData.getInstance().config))
					e.startResolutionForResult(this@CountriesActivity, 1)
				} catch (sendEx: IntentSender.SendIntentException) {
					bannerText.setText(R.string.txt_banner_new_location_available)
					bannerLayout.findViewById<View>(R.id.progressBar).visibility = View.GONE
				}
			} else {
				bannerText.setText(R.string.txt_banner_new_location_available)
				bannerLayout.findViewById<View>(R.id.progressBar).visibility = View.GONE
			}
		}
	}


	@SuppressLint("MissingPermission")
	fun fetchAwarenessLocation() {
		// Returns early only when both permissions are denied; either one alone is enough to ask
		// the Awareness snapshot client for a location.
		if (ContextCompat.checkSelfPermission(this@CountriesActivity, "android.permission.ACCESS_FINE_LOCATION") != 0 &&
				ContextCompat.checkSelfPermission(this@CountriesActivity, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
			return
		}
		val client = Awareness.getSnapshotClient(this@CountriesActivity)
		client.location.addOnCompleteListener { locationResponseTask ->
			if (locationResponseTask.isSuccessful) {
				val latLng = LatLng(locationResponseTask.result.location.latitude, locationResponseTask.result.location.longitude)
				// The coroutine runs on Main so it can touch views, while
				// getConfigCiudadByLocation moves the network call onto IO. Any city it finds is
				// saved to preferences; a cityId above 0 ends the screen at once, and 0 or below
				// shows the not-available banner. A null config changes nothing.
				locationJob = GlobalScope.launch(Dispatchers.Main) {
						val configCiudad = getConfigCiudadByLocation(latLng)
						if (configCiudad != null) {
							val preferences = PreferenceManager.getDefaultSharedPreferences(this@CountriesActivity)
							preferences.edit().putInt("pref-current-city", configCiudad.cityId).apply()
							preferences.edit().putString("last-city-config-v1", Gson().toJson(configCiudad)).apply()
							if (configCiudad.cityId > 0) {
								returnFirstLaunchResult()
							} else {
								bannerMessageId = R.string.txt_banner_ex_city_not_available
								showBanner()
								findViewById<View>(R.id.progressBar).visibility = View.GONE
							}
						}
				}
			} else {
				bannerMessageId = R.string.txt_banner_ex_city_not_available
				showBanner()
				findViewById<View>(R.id.progressBar).visibility = View.GONE
			}
		}
	}


	/**
	 * POSTs the coordinates as lat and lng and parses the response's result object into a
	 * ConfigCiudad. It returns null when that key is missing or when any exception is thrown.
	 */
	suspend fun getConfigCiudadByLocation(latLng: LatLng): ConfigCiudad? {
		return withContext(Dispatchers.IO) {
			val url = ApiClient.getBaseUrl() + "cities/getByLatLng";
			val configCiudadType = object : TypeToken<ConfigCiudad>() {}.type
			var result: ConfigCiudad? = null;
			try {
				val params = JSONObject()
				params.put("lat", latLng.latitude)
				params.put("lng", latLng.longitude)
				val response = ApiClient.request(url, params, "POST", BuildConfig.VERSION_CODE.toInt(), null)
				if (response.has("result")) {
					val resultJson = response["result"].toString()
					result = Gson().fromJson<ConfigCiudad>(resultJson, configCiudadType)
				}
			}
			catch (e: Exception) {
				e.printStackTrace()
			}
			return@withContext result;
		}
	}

	/**
	 * Closes with only a first-launch flag; the city found by location has already been written to
	 * pref-current-city and last-city-config-v1.
	 */
	fun returnFirstLaunchResult() {
		val resultIntent = Intent()
		resultIntent.putExtra("first-launch", true)
		setResult(RESULT_OK, resultIntent)
		finish()
	}


	/**
	 * POSTs an empty JSON body and turns the result array into a country list with Gson. Any
	 * failure, including a missing result key, is logged and gives null, which loadCountries reads
	 * as "server unavailable".
	 */
	suspend fun loadCountriesFromServer(): ArrayList<Country?>? {
		return withContext(Dispatchers.IO)  {
			val tag = this.javaClass.name
			val url = ApiClient.getBaseUrl() + "countries/getAll"
			val listCountryType = TypeToken.getParameterized(ArrayList::class.java, Country::class.java).type
			try {
				val json = ApiClient.request(url,
						JSONObject(),
						"POST",
						BuildConfig.VERSION_CODE.toInt(),
						null)
				val result = json.getJSONArray("result")
				return@withContext Gson().fromJson<ArrayList<Country?>>(result.toString(), listCountryType)
			} catch (e: Exception) {
				Log.e(tag, e.toString())
				return@withContext null
			}
		}
	}


	/**
	 * The not-available message hides the action button. Every other message installs a click
	 * listener, and only the new-location message also sets the button's label. The listener reads
	 * bannerMessageId at click time, so the action follows whatever message is showing then: the
	 * permission message asks for both location permissions with code 0, and the new-location
	 * message runs the settings check.
	 */
	fun showBanner() {
		if (bannerMessageId == -1) return
		binding.bannerText.visibility = View.VISIBLE
		binding.bannerText.setText(bannerMessageId)
		if (bannerMessageId == R.string.txt_banner_ex_city_not_available) {
			binding.actionButton.visibility = View.GONE
		} else  {
			if (bannerMessageId == R.string.txt_banner_new_location_available) {
				binding.actionButton.setText(R.string.txt_banner_detect_location_action)
				binding.actionButton.visibility = View.VISIBLE
			}
			binding.actionButton.setOnClickListener {
				val params = AppUtils.configBundle(CityData.getInstance().config)
				if (bannerMessageId == R.string.txt_permission_required) {
					AppHelpers.logEvent(
							this@CountriesActivity,
							"grant_permission_button_click",
							params)
					ActivityCompat.requestPermissions(
							this@CountriesActivity,
							arrayOf<String>(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
							0)
				} else if (bannerMessageId == R.string.txt_banner_new_location_available) {
					AppHelpers.logEvent(
							this@CountriesActivity,
							"detect_location_button_click",
							params)
					checkLocationSettings2()
				}

			}
		}
	}


	fun loadCountries() {
		/**
		 * Cargar paises desde SqLite
		 */
		Country.loadCountriesSQLite(this).addOnCompleteListener { task ->
			val result = task.result
			if (result != null && !result.isEmpty()) {
				countries = ArrayList(task.result)
				populateCountryList(countries)
			}
		}

		/**
		 * Cargar paises desde Servidor Web
		 */
		countriesJob = GlobalScope.launch(Dispatchers.Main) {
            val countriesFromServer = loadCountriesFromServer()
            // The lists differ when their sizes differ or a server country is missing locally
            var listsDiffer = countriesFromServer != null && countries?.size != countriesFromServer.size
            // Equal sizes are checked entry by entry. With 5 local and 5 server countries where
            // one server entry is not contained locally, listsDiffer becomes true. Membership
            // relies on Country equality.
            if (countries?.size == countriesFromServer?.size) {
                if (countriesFromServer != null) for (i in countriesFromServer.indices) {
                    if (!countries!!.contains(countriesFromServer[i])) {
                        listsDiffer = true
                    }
                }
            }
            if (listsDiffer) {
                // The stored table is replaced only when the delete reports true and the server
                // actually returned a list.
                Country.deleteCountriesSQLite(this@CountriesActivity).addOnCompleteListener { task ->
                    if (task.result as Boolean && countriesFromServer != null) {
                        Country.insertCountriesSQLite(this@CountriesActivity, countriesFromServer)
                    }
                }

                val currentCountries = countries
                // With nothing shown yet, the server list is displayed at once. Otherwise an
                // indefinite snackbar lets the user swap in the new list when they choose, so the
                // list does not change under their finger.
                if (currentCountries != null && currentCountries.isEmpty()) {
                    populateCountryList(countriesFromServer)
                } else {
                    val snackbar = AppHelpers.makeSnackbar(findViewById(android.R.id.content), R.string.update_available, Snackbar.LENGTH_INDEFINITE)
                    snackbar.setAction(R.string.txt_update_now) { populateCountryList(countriesFromServer) }
                    snackbar.show()
                }

            } else if (countriesFromServer == null && countries.isNullOrEmpty()) {
                // Nothing cached and the server failed: the empty-list message, and the screen closes.
                populateCountryList(null)
            }
        }

		if (countries != null && countries!!.size > 1) {
			countries!!.sortWith(compareBy { it?.name })
		}
	}


	fun setupSearch() {
		if (binding.recyclerView.adapter == null) {
			return
		}
		// Returning false lets the field still handle the touch normally; the listener only logs
		// the tap on ACTION_UP.
		binding.toolbarInclude.searchInput.setOnTouchListener(View.OnTouchListener { v, event ->
			if (event.action == MotionEvent.ACTION_UP) {
				val params = AppUtils.configBundle(CityData.getInstance().config)
				AppHelpers.logEvent(this@CountriesActivity, "countries_autocomplete_click", params)
			}
			false
		})
		binding.toolbarInclude.searchInput.addTextChangedListener(object : TextWatcher {
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			}
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
			}
			override fun afterTextChanged(s: Editable) {
				binding.toolbarInclude.clearButton.visibility =
						if (s.toString().length == 0) View.GONE else View.VISIBLE
				// Strip accents so the search ignores diacritics
				val normalized = Normalizer.normalize(s.toString(), Normalizer.Form.NFD)
				// NFD splits "é" into "e" plus a combining accent, and the regex then drops the
				// accent, so "México" becomes "Mexico" before filtering.
				val filter = normalized!!.replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
				val adapter = binding.recyclerView.adapter as CountryAdapter?
				adapter?.filter?.filter(filter)
			}
		})
	}


	/**
	 * Sorts the given list in place by name, drops null entries, builds the adapter and enables
	 * search. A null or empty list shows the no-active-cities message and closes the screen.
	 */
	fun populateCountryList(countries: ArrayList<Country?>?) {

        if (countries != null && !countries.isEmpty()) {

            if (countries.size > 1) {
                countries.sortWith(compareBy { it?.name })
            }

            binding.progressBar.visibility = View.VISIBLE
            binding.toolbarInclude.searchInput.isEnabled = true

            // Nulls are removed so that the cast to ArrayList<Country> passed to the adapter
            // holds.
            val iterator = countries.iterator()
            while (iterator.hasNext()) {
                val country = iterator.next()
                if (country == null) {
                    iterator.remove()
                }
            }

            // The remote config flag ex_city_not_available is passed to the adapter when it is
            // built, so a later change in that flag only shows up after the list is rebuilt.
            @Suppress("UNCHECKED_CAST") binding.recyclerView.setAdapter(CountryAdapter(this, countries as ArrayList<Country>, FirebaseRemoteConfig.getInstance().getBoolean("ex_city_not_available"),
                { position, item ->
                    selectedCountry = item as Country?
                    var lastCountryName: String? = null
                    // Looks up the Spanish name of the previous country for the change_country
                    // event; it stays null when the id is -1 or not found in the list.
                    if (currentCountryId != -1) {
                        for (country in countries) {
                            if (country!!.id == currentCountryId) {
                                lastCountryName = country.nameEs;
                                break;
                            }
                        }
                    }
                    val bundle = Bundle()
                    bundle.putString("last_country_id", currentCountryId.toString())
                    bundle.putString("last_country_name", lastCountryName)
                    bundle.putString("country_id", selectedCountry!!.id.toString())
                    bundle.putString("country_name", selectedCountry!!.nameEs)
                    bundle.putString("user_id", UalabeeUser.getInstance().userId)
                    bundle.putString("os", "android")
                    if (UalabeeUser.getInstance().location != null) {
                        bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                        bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                    }
                    bundle.putLong(
                        "user_birthday_timestamp",
                        UalabeeUser.getInstance().getBirthdayTimestamp()
                    )
                    bundle.putString("user_gender", UalabeeUser.getInstance().getGender())

                    AppHelpers.logEvent(this, "change_country", bundle)

                    // The first chosen country is saved only if none is stored yet; later choices
                    // leave pref-current-country unchanged.
                    if (preferences!!.getInt("pref-current-country", -1) == -1) {
                        preferences!!.edit().putInt("pref-current-country", selectedCountry!!.id)
                            .apply()
                    }
                    val cityListIntent = Intent(this, CitiesActivity::class.java)
                    cityListIntent.putExtra("extra-pref-current-city-id", currentCityId)
                    cityListIntent.putExtra("extra-city-location", cityLocation)
                    cityListIntent.putExtra("extra-my-location", myLocation)
                    cityListIntent.putExtra("extra-country", selectedCountry)
                    // Request code 18 sends the city screen's result to the code-18 branch of
                    // onActivityResult, which forwards it with selectedCountry.
                    startActivityForResult(cityListIntent, 18)
                }))
            // setupSearch returns early without an adapter, so it has to run after setAdapter
            // above.
            setupSearch()
            binding.progressBar.visibility = View.GONE
            // The banner requested through the show-banner-text extra appears only once a list has
            // been shown.
            showBanner()
        } else {
            Toast.makeText(this, R.string.msg_no_active_cities, Toast.LENGTH_SHORT).show()
            finish()
        }

	}

	companion object

}
