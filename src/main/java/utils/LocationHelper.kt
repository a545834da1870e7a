/*
 * Animates a screen's map fragment to the device's last known position.
 */
package utils

import android.annotation.SuppressLint
import androidx.fragment.app.FragmentActivity
import com.fenrevo.fenrevo.R
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng

/** Moves a screen's map to the user. */
class LocationHelper {
    companion object {
        /** Centers the map of [activity] (its fragment R.id.map) on the device's last known position. */
        @SuppressLint("MissingPermission")
        fun centerOnMyLocation(activity: FragmentActivity) {
            // A screen without a SupportMapFragment under R.id.map is left alone.
            val mapFragment = activity.supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment ?: return
            // The lint permission check is suppressed, so the caller must already hold location
            // permission, and a null last location changes nothing.
            LocationServices.getFusedLocationProviderClient(activity).lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    // The camera moves at zoom 16 over 750 ms, with no completion callback.
                    mapFragment.getMapAsync { map ->
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 16f), 750, null)
                    }
                }
            }
        }
    }
}
