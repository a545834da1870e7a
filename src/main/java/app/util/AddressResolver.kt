/*
 * Reverse-geocodes a coordinate into a short, readable address on the IO dispatcher. It sends a
 * GET request to either a default geocoding endpoint or Nominatim, depending on the city's
 * country, then parses the JSON reply. A place name wins, then road plus house number, otherwise
 * the localized not-found string. Request and parse failures are printed, not thrown.
 */
package app.util

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

abstract class AddressResolver {
    companion object {
        suspend fun resolveAddress(latLng: LatLng, ciudad: ConfigCiudad, context: Context): String =
            withContext(Dispatchers.IO) {
                var name: String? = null
                var road: String? = null
                var houseNumber: String? = null
                // Null when building, sending or parsing throws, which leads straight to the
                // not-found text.
                val response: JSONObject? = try {
                    val client = OkHttpClient()
                    var urlBuilder = "https://geocoding.service.example/reverse".toHttpUrlOrNull()?.newBuilder()
                    val country = ciudad.country
                    // Country with id 4 is resolved through the public Nominatim service
                    val usesNominatim = country != null && country.id == 4
                    if (usesNominatim) {
                        urlBuilder = "https://nominatim.openstreetmap.org/reverse".toHttpUrlOrNull()?.newBuilder()
                    }
                    urlBuilder?.addQueryParameter("lat", latLng.latitude.toString())
                    urlBuilder?.addQueryParameter("lon", latLng.longitude.toString())
                    urlBuilder?.addQueryParameter("format", "jsonv2")
                    urlBuilder?.addQueryParameter("addressdetails", "1")
                    val url = urlBuilder?.build().toString()
                    val requestBuilder = Request.Builder()
                        .url(url)
                    // Only the default endpoint gets the user's Firebase ID token as a bearer
                    // token; Nominatim requests go without it.
                    if (!usesNominatim) {
                        requestBuilder.header("Authorization",
                            "Bearer ${UalabeeUser.getInstance().firebaseIdToken}")
                    }
                    val request = requestBuilder.build()
                    val body = FirebasePerfOkHttpClient.execute(client.newCall(request)).body
                    // A missing body parses as an empty object and ends as the not-found text; a
                    // non-JSON body throws here and gives null.
                    JSONObject(body?.string() ?: "{}")
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                var resultText: String = context.getString(R.string.address_not_found)
                try {
                    if (response != null) {
                        // A non-empty top-level name wins and the address object is then not read;
                        // the literal text "null" counts as absent.
                        if (response.has("name") && response.getString("name").isNotEmpty()
                            && response.getString("name") != "null"
                        ) {
                            name = response.getString("name")
                        } else if (response.has("address") && response.getString("address") != "null") {
                            val address = response.getJSONObject("address")
                            if (address.has("road") && address.getString("road").isNotEmpty()
                                && address.getString("road") != "null"
                            ) {
                                road = address.getString("road")
                            }
                            if (address.has("house_number") && address.getString("house_number").isNotEmpty()
                                && address.getString("house_number") != "null"
                            ) {
                                houseNumber = address.getString("house_number")
                            }
                        }
                    }
                    // Example: no name, road "Main St", house_number "12" gives "Main St 12"; with
                    // no road the result is not-found even if a house number exists.
                    if (name != null) {
                        resultText = name
                    } else if (road == null) {
                        resultText = context.getString(R.string.address_not_found)
                    } else {
                        resultText = road
                        if (houseNumber != null) {
                            resultText = "$road $houseNumber"
                        }
                    }
                } catch (e: Exception) {
                    // A parse error leaves resultText at the not-found text set above.
                    e.printStackTrace()
                }
                resultText
            }
    }
}
