/*
 * Handles the result of a device-location request for SearchPreviewActivity. On success it pans
 * the map to the fix and stores it as the current location. It then reverse-geocodes the fix and
 * uses the first address segment as the origin text and marker A position. On failure it logs the
 * task's exception locally and sends it to Crashlytics.
 */
package com.fenrevo.fenrevo.activities

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.util.Log
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.R
import util.AppUtils
import java.util.Locale

class LocationCompleteListener(private val activity: SearchPreviewActivity) : OnCompleteListener<Location?> {
    override fun onComplete(task: Task<Location?>) {
        if (task.isSuccessful) {
            // A null result (no recent fix) leaves the camera and the current location as they are.
            val location = task.result ?: return
            val latitude = location.latitude
            val longitude = location.longitude
            val googleMap = activity.mMap
            // Pans to the fix over 750 ms, with no completion callback.
            googleMap.animateCamera(
                CameraUpdateFactory.newLatLng(
                    LatLng(
                        latitude,
                        longitude
                    )
                ), 750, null
            )
            activity.currentLocation = LatLng(latitude, longitude)
            val geocoder = Geocoder(activity, Locale.getDefault())
            val listAddresses: MutableList<Address>?
            val currentLocation: LatLng?
            try {
                // Asks for at most one address; a null or empty list makes the [0] access throw,
                // which reaches the catch and shows the toast.
                listAddresses = geocoder.getFromLocation(
                    activity.currentLocation!!.latitude,
                    activity.currentLocation!!.longitude, 1
                )
                val address = listAddresses!![0].getAddressLine(0)
                // Keeps only the text before the first comma, e.g. "Main St 5, City, Country"
                // gives "Main St 5".
                val addressArr = address.split(",")
                activity.setAddressText(true, addressArr[0])
                currentLocation = activity.currentLocation
                if (currentLocation != null) {
                    // markerA may be absent; the safe call then skips moving it while the origin
                    // is still set.
                    activity.markerA?.position = currentLocation
                    activity.setOriginAddressAndPoint(addressArr[0], currentLocation, true)
                }
            } catch (e: Exception) {
                // Any geocoding or parsing failure shows this toast, but the camera move and
                // currentLocation set above remain in place.
                Toast.makeText(activity, R.string.filters_location_denied, Toast.LENGTH_SHORT).show()
            }
        } else {
            Log.e("SearchPreviewActivity", task.exception.toString(), task.exception)
            // Adds a breadcrumb with the class name and the current route before the exception is
            // recorded.
            FirebaseCrashlytics.getInstance().log(
                "E/" + LocationCompleteListener::class.java.name + "SearchPreviewActivity" + ".onComplete" + ":" + "Route" + ": " + AppUtils.currentRoute()
            )
            FirebaseCrashlytics.getInstance().recordException(task.exception!!)
        }
    }
}
