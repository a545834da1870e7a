package com.fenrevo.fenrevo.host

import android.location.Address
import android.location.Geocoder
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.URL
import java.util.Locale

/**
 * The host's geocoder. A device asks the platform's geocoding service; Robolectric's ShadowGeocoder answers no
 * address. This one answers getFromLocation from the backend stand-in's reverse geocoding, whose host name
 * stubs/standin/hosts resolves as it does the app's own calls. (robolectric.properties: shadows=)
 */
@Implements(Geocoder::class)
class StandinGeocoder {
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        val found = JSONObject(URL("https://geocoding.fenrevo.test:8089/reverse?format=json&lat=$latitude&lon=$longitude").readText())
        val parts = found.getJSONObject("address")
        val address = Address(Locale.getDefault()).apply {
            thoroughfare = parts.optString("road")
            subThoroughfare = parts.optString("house_number").ifEmpty { null }
            locality = parts.optString("city")
            featureName = found.optString("name").ifEmpty { subThoroughfare }
            setAddressLine(0, listOfNotNull(thoroughfare, subThoroughfare).joinToString(" ") + ", " + locality)
            this.latitude = latitude
            this.longitude = longitude
        }
        return listOf(address).take(maxResults)
    }
}
