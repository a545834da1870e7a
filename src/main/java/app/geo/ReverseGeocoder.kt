/*
 * Turns a coordinate into a display address on a background thread. The reverse-geocoding request
 * goes to a geocoding host built from a string resource and carries the current user's Firebase ID
 * token. When the city's country id is 4 it goes to OpenStreetMap Nominatim instead, without a
 * token, and both use the same lat, lon, jsonv2 and address-details query. The parsed response is
 * then given "address", "street" and "housenumber" keys and resolves the task as a success, even
 * when the request failed and left an empty object. A non-null cancellation token ties the task to
 * that token.
 */
package app.geo

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object ReverseGeocoder {

	@Suppress("BlockingMethodInNonBlockingContext")
	@JvmStatic
	fun reverseGeocode(
		configCiudad: ConfigCiudad,
		location: LatLng,
		context: Context,
		cancellationToken: CancellationToken?
	): Task<JSONObject> {

		// The when(null) form takes the first branch whose value equals null, so a null token
		// creates a plain source and a non-null token creates a source that is cancelled when the
		// token fires.
		val taskCompletionSource = when (null) {
			cancellationToken -> TaskCompletionSource<JSONObject>()
			else -> TaskCompletionSource<JSONObject>(cancellationToken)
		}

		var addressName: String? = null
		var addressRoad: String? = null
		var addressHouseNumber: String? = null

		Thread {

			// A when with only an else branch just runs the block, which yields the parsed
			// response or, on any exception, an empty JSONObject.
			var searchResults: JSONObject = when {
				else -> {
					try {

						val client = OkHttpClient()

						var httpBuilder =
							("https://geocoding." + context.getString(R.string.here_map_prefix) + "/reverse").toHttpUrlOrNull()
								?.newBuilder()

						val country = configCiudad.country
						val usesOpenStreetMap = null != country && country.id == 4
						if (usesOpenStreetMap) {
							httpBuilder =
								"https://nominatim.openstreetmap.org/reverse".toHttpUrlOrNull()?.newBuilder()
						}

						httpBuilder?.addQueryParameter("lat", location.latitude.toString())
						httpBuilder?.addQueryParameter("lon", location.longitude.toString())
						httpBuilder?.addQueryParameter("format", "jsonv2")
						httpBuilder?.addQueryParameter("addressdetails", "1")
						val httpUrl = httpBuilder?.build().toString()

						val requestBuilder = Request.Builder()
							.url(httpUrl)
						if (!usesOpenStreetMap) {
							requestBuilder.addHeader(
								"Authorization",
								"Bearer " + UalabeeUser.getInstance().getFirebaseIdToken()
							) // Add token for web service authorization
						}
						val request: Request = requestBuilder.build()

						val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
						val responseString: String = response.body?.string() ?: "{}"
						JSONObject(responseString)
					} catch (e: Exception) {
						e.printStackTrace()
						JSONObject()
					}
				}
			}

			try {
				// A non-empty "name" other than the literal text "null" takes priority, and the
				// address fields are then not read.
				if (searchResults.has("name") && searchResults.getString("name").isNotEmpty()
					&& searchResults.getString("name") != "null"
				) {
					addressName = searchResults.getString("name")
				} else if (searchResults.has("address")
					&& searchResults.getString("address") != "null"
				) {
					// Format the address
					val addressObj = searchResults.getJSONObject("address")
					if (addressObj.has("road") && addressObj.getString("road").isNotEmpty()
						&& addressObj.getString("road") != "null"
					) {
						addressRoad = addressObj.getString("road")
					}
					if (addressObj.has("house_number")
						&& addressObj.getString("house_number").isNotEmpty()
						&& addressObj.getString("house_number") != "null"
					) {
						addressHouseNumber = addressObj.getString("house_number")
					}
				}

				// For example, with no name, road "Main St" and house number "12", the address
				// becomes "Main St 12"; a road without a number gives "Main St", and no road gives
				// the fetching_address placeholder.
				searchResults.put(
					"address",
					when (addressName) {
						null -> when (addressRoad) {
							null -> context.getString(R.string.fetching_address)
							else -> addressRoad.let {
								when (addressHouseNumber) {
									null -> it
									else -> "$addressRoad $addressHouseNumber"
								}
							}
						}
						else -> addressName!!
					}
				)

				// In org.json, putting a null value removes the key, so "street" and "housenumber"
				// are absent when they were not found.
				searchResults.put("street", addressRoad)
				searchResults.put("housenumber", addressHouseNumber)
				taskCompletionSource.trySetResult(searchResults)

			} catch (e: Exception) {
				e.printStackTrace()
				// On an exception the task still resolves with searchResults as it stands at that
				// point.
				taskCompletionSource.trySetResult(searchResults)
			}

		}.start()

		return taskCompletionSource.task
	}
}
