/*
 * Shows a map in a frame built in code, starting at the city's configured centre and zoom, and
 * looks up the address under the camera centre each time the camera stops. `address` is shared
 * between the lookup callback and returnPlace. It is cleared at every stop, so an address found
 * for an earlier position never goes out with a new one. Confirming returns the current centre
 * with the last address found, or with the coordinates as text when none has come in.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.geo.ReverseGeocoder
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.PlaceAutocomplete
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.CancellationTokenSource

/**
 * Picks a place on the map: the point under the map's centre, with its address. Answers RESULT_OK with
 * picked-place (PlacesActivity), location-name / location-position / extra-place-address (MapsActivity, routines)
 * and the extra-place-type it was given.
 */
class PlacePickerActivity : BaseActivity() {
    /**
     * Null until the map is ready, so a tap on OK before then does nothing.
     */
    private var map: GoogleMap? = null
    /**
     * Null while a lookup is pending, when it did not succeed, or when no city config was given.
     */
    private var address: String? = null
    /**
     * Saved in the instance state so the frame keeps its id after recreation.
     */
    private var mapFrameId = View.NO_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config: ConfigCiudad? = intent.getParcelableExtra("extra-config-ciudad")
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        mapFrameId = savedInstanceState?.getInt("map-frame-id", View.NO_ID)?.takeIf { it != View.NO_ID } ?: View.generateViewId()
        val mapFrame = FrameLayout(this).apply { id = mapFrameId }
        val addressText = TextView(this)
        val confirm = Button(this).apply { setText(R.string.ok) }
        layout.addView(mapFrame, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        layout.addView(addressText)
        layout.addView(confirm)
        setContentView(layout)
        // A new fragment every time. `replace` swaps out any fragment restored into the same
        // frame.
        val mapFragment = SupportMapFragment()
        supportFragmentManager.beginTransaction().replace(mapFrame.id, mapFragment).commitNow()
        mapFragment.getMapAsync { googleMap ->
            map = googleMap
            config?.mapConf?.let {
                // The camera moves only when the config has map settings; otherwise the map keeps
                // its default view.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.mapCenterLat, it.mapCenterLng), it.mapZoomLevel.toFloat()))
            }
            // The pending lookup's cancellation source. It lives only inside the map callback.
            var lookup: CancellationTokenSource? = null
            googleMap.setOnCameraIdleListener {
                // Cleared before the new lookup, so a confirm made meanwhile sends coordinates
                // instead of the previous address.
                address = null
                addressText.setText(R.string.fetching_address)
                // Without a config no lookup runs, and the text keeps saying the address is being
                // fetched.
                if (config != null) {
                    // only the address of where the map stopped last: an earlier lookup's answer is dropped
                    lookup?.cancel()
                    lookup = CancellationTokenSource()
                    ReverseGeocoder.reverseGeocode(config, googleMap.cameraPosition.target, this, lookup!!.token).addOnSuccessListener {
                        address = it.optString("address")
                        addressText.text = address
                    }
                }
            }
        }
        // The target is read when OK is tapped, so it is wherever the map sits at that moment.
        confirm.setOnClickListener { map?.cameraPosition?.target?.let { returnPlace(it) } }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("map-frame-id", mapFrameId)
    }

    private fun returnPlace(position: LatLng) {
        val place = PlaceAutocomplete()
        // For example, with no address this gives "-34.6, -58.4" for latitude -34.6 and longitude
        // -58.4.
        place.name = address ?: "${position.latitude}, ${position.longitude}"
        place.location = position
        setResult(RESULT_OK, Intent()
            .putExtra("picked-place", place)
            .putExtra("location-name", place.name)
            .putExtra("location-position", position)
            .putExtra("extra-place-address", address)
            // the "add a place" entry's type is no place type: without one the map screen asks for the place's name
            .putExtra("extra-place-type", intent.getStringExtra("extra-place-type")?.takeIf { it != "add_place_placeholder" }))
        // Closes right after setting the result, with no second confirmation.
        finish()
    }
}
