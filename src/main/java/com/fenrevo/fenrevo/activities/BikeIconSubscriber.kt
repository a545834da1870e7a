/*
 * Draws bike-station markers on the activity's map once an image-pipeline bitmap request finishes.
 * The bitmap becomes the base of every station's icon, built with a normal style, or a selected
 * style for the activity's selected station. Each marker is added on the UI thread and tagged with
 * its station. The data source is closed after a failure or after all stations are handled.
 */
package com.fenrevo.fenrevo.activities

import android.graphics.Bitmap
import android.util.Log
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.objects.CityBikesStation
import kotlin.jvm.internal.Ref
import utils.MapIcons

class BikeIconSubscriber(
    private val source: DataSource<CloseableReference<CloseableImage>>,
    private val request: ImageRequest,
    private val activity: SearchResultDetailsActivity,
    private val normalStyle: Int,
    private val selectedStyle: Int
) : BaseBitmapDataSubscriber() {
    override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        dataSource.close()
    }

    override fun onNewResultImpl(bitmap: Bitmap?) {
        // Intermediate or empty results return early and leave the source open; only the final
        // non-null bitmap builds icons.
        if (!source.isFinished || bitmap == null) {
            return
        }
        Log.d(
            "SearchResultDetailsAct",
            "drawClosestBikeStations / onNewResultImpl, configCiudad!!.conf.bikeIcon: ${request.sourceUri}"
        )
        // Each station has its own try, so an icon or marker error is recorded and the loop goes
        // on to the next station.
        for (station in activity.getBikeMarkers() as ArrayList<CityBikesStation>) {
            try {
                val markerIcon = Ref.ObjectRef<Any?>()
                markerIcon.element = MapIcons.createBikeIcon(
                    activity, bitmap, station.bikesAvailable, normalStyle
                )
                // The selected station (matched with equals) gets its normal icon replaced by one
                // built with selectedStyle.
                if (station == activity.getSelectedBikeStation()) {
                    markerIcon.element = MapIcons.createBikeIcon(
                        activity, bitmap, station.bikesAvailable, selectedStyle
                    )
                }
                // Map markers must be added on the UI thread, so each add is posted there, after
                // its icon has already been built.
                activity.runOnUiThread {
                    addBikeStationMarker(activity, station, markerIcon)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        // The source is closed only after every station's add has been posted.
        source.close()
    }

    companion object {
        private fun addBikeStationMarker(
            activity: SearchResultDetailsActivity,
            station: CityBikesStation,
            markerIcon: Ref.ObjectRef<Any?>
        ) {
            // zIndex 5 draws these markers above markers left at the default zIndex of 0.
            val marker = activity.mMap.addMarker(
                MarkerOptions().position(
                    LatLng(
                        station.lat,
                        station.lng
                    )
                )
                    .icon(markerIcon.element as BitmapDescriptor).visible(true).zIndex(5f)
            )
            // The station is stored as the tag so it can be read back from the marker; addMarker
            // may return null, so the tag is only set on a real marker.
            marker?.tag = station
        }
    }
}
