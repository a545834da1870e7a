/*
 * Adds one map marker at a bike station's coordinates, using the icon held in the shared Ref, and
 * tags the marker with the station. It uses the same marker options as BikeIconSubscriber's
 * helper. run never suspends.
 */
package com.fenrevo.fenrevo.activities

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.fenrevo.fenrevo.objects.CityBikesStation
import kotlin.jvm.internal.Ref

class BikeMarkerCoroutine(
    private val activity: SearchResultDetailsActivity,
    private val station: CityBikesStation,
    private val markerIcon: Ref.ObjectRef<Any?>
) {
    suspend fun run() {
        // markerIcon.element must already hold a BitmapDescriptor, or the cast throws.
        val marker = activity.mMap.addMarker(
            MarkerOptions().position(
                LatLng(
                    station.lat,
                    station.lng
                )
            )
                .icon(markerIcon.element as BitmapDescriptor).visible(true).zIndex(5f)
        )
        marker?.tag = station
    }
}
