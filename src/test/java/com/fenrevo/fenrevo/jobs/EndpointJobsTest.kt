package com.fenrevo.fenrevo.jobs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.styles.ApiClient
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.PlacePickerActivity
import com.fenrevo.fenrevo.activities.PlacesActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The web services the screens call besides the backend's own: place search (HERE) with points of interest, reverse geocoding. */
@RunWith(RobolectricTestRunner::class)
class EndpointJobsTest {
    @Test
    fun morePlacesComeFromHereAndThePickedOneIsRegistered() {
        startedApp("here-search@fenrevo.test")
        val map = openMap()
        map.findViewById<View>(R.id.linear_layout42).performClick()
        val search = next<PlacesActivity>(map)
        search.findViewById<EditText>(R.id.search_input).setText("Solis")
        val list = search.findViewById<RecyclerView>(R.id.recent_places_rv)
        fun rows(vararg texts: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .filter { r -> texts.all { t -> views(r).any { it is TextView && it.text == t } } }
        assertTrue(waitFor { rows("Teatro Solís").isNotEmpty() }) // the city's own search (photon)
        // "more results": the same words asked of HERE, which tells how far the place is from the city's centre
        search.findViewById<View>(R.id.more_results_button).performClick()
        val km = search.getString(R.string.place_distance_km, 0.889f)
        assertTrue(waitFor { rows("Teatro Solís", km).isNotEmpty() })
        rows("Teatro Solís", km).first().performClick()

        // the place picked reaches the backend as a point of interest of HERE's
        fun kept() = ApiClient.request(ApiClient.baseUrl() + "standin/kept?collection=pointsOfInterest", JSONObject(), "POST", 1, null)
            .getJSONArray("result").let { a -> (0 until a.length()).map { a.getJSONObject(it).getJSONObject("point_of_interest") } }
        assertTrue(waitFor { kept().any { it.optString("provider_id") == "p1" } })
        val poi = kept().last { it.optString("provider_id") == "p1" }
        assertEquals(listOf("Teatro Solís", "here_maps_autocomplete", "theatre"), listOf(poi.getString("name"), poi.getString("provider_name"), poi.getString("category")))
        assertEquals(-34.9072, poi.getDouble("latitude"), 1e-9)
    }

    @Test
    fun pickedPointIsNamedByReverseGeocoding() {
        startedApp("geocoding@fenrevo.test")
        val map = openMap()
        map.findViewById<RecyclerView>(R.id.favRecycler).clickRow(R.id.card_item_title, map.getString(R.string.add_a_fav))
        val intent = shadowOf(map).nextStartedActivityForResult.intent
        /** The picker shows [address] for the point [at]. */
        fun picked(intent: Intent, at: LatLng, address: String) {
            val picker = Robolectric.buildActivity(PlacePickerActivity::class.java, intent).setup().get()
            val text = (picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout).getChildAt(1) as TextView
            (picker.supportFragmentManager.fragments[0] as SupportMapFragment).getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLng(at)) }
            assertTrue("${text.text}", waitFor { text.text == address })
        }
        // on a place: its name; off places: the street and number of the nearest
        picked(intent, LatLng(-34.9072, -56.2009), "Teatro Solís")
        picked(intent, LatLng(-34.8945, -56.1670), "Bv. Artigas 1825")
        // a city of country 4 asks Nominatim
        val config = intent.getParcelableExtra<ConfigCiudad>("extra-config-ciudad")!!.apply { country!!.id = 4 }
        picked(Intent(intent).putExtra("extra-config-ciudad", config), LatLng(-34.9072, -56.2009), "Teatro Solís")
    }
}
