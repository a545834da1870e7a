/*
 * Turns a bitmap fetched by the Fresco image pipeline into a Google Maps marker for
 * RouteDetailsFragment. When the data source finishes with a bitmap, onNewResultImpl moves to the
 * UI thread and calls addMarkerIcon. addMarkerIcon scales the bitmap and either renders it inside
 * a bubble layout with an optional route label or hands it to the fragment's buildStopIcon. The
 * icon is set on the supplied MarkerOptions, and the marker is added to the fragment's googleMap
 * and kept in busMarkers. The data source is closed on failure and after a finished bitmap is
 * handled.
 */
package com.fenrevo.fenrevo.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.util.AppUtils2
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.R

/**
 * Apart from dataSource, which is closed once the result is handled, the constructor values are
 * passed through unchanged to addMarkerIcon.
 */
class MarkerIconSubscriber(
    private val dataSource: DataSource<CloseableReference<CloseableImage?>?>,
    private val url: String?,
    private val fragment: RouteDetailsFragment,
    private val isBubble: Boolean?,
    private val showLabel: Boolean,
    private val route: String?,
    private val transportRotation: Int?,
    private val useDirectIcon: Boolean,
    private val markerOptions: MarkerOptions) : BaseBitmapDataSubscriber() {

    /**
     * Closes the data source the pipeline passes in; a failed load adds no marker and reports no
     * error.
     */
    override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage?>?>) {
        dataSource.close()
    }

    /**
     * Acts only when the source has finished and produced a non-null bitmap; intermediate results
     * are ignored.
     */
    override fun onNewResultImpl(bitmap: Bitmap?) {
        if (dataSource.isFinished && bitmap != null) {
            Log.d("RouteDetailsFragment", "setMarkerOptionsIcon / onNewResultImpl, URL: $url")
            // Marker work touches views and the map, so it runs on the UI thread, and closing
            // after addMarkerIcon keeps the pipeline's bitmap alive until it has been scaled. With
            // no activity, the elvis branch closes the source directly.
            fragment.activity?.runOnUiThread {
                addMarkerIcon(fragment, bitmap, isBubble, showLabel, route, transportRotation, useDirectIcon, markerOptions)
                dataSource.close()
            } ?: dataSource.close()
        }
    }

    companion object {
        /**
         * Being in the companion object, it needs no subscriber instance and takes every input as
         * a parameter; it does nothing once the fragment is detached or has no activity.
         */
        fun addMarkerIcon(fragment: RouteDetailsFragment, bitmap: Bitmap, isBubble: Boolean?, showLabel: Boolean,
                          route: String?, rotation: Int?, useDirectIcon: Boolean, markerOptions: MarkerOptions) {
            try {
                if (fragment.isAdded && fragment.activity != null) {
                    // Each pixel dimension is divided by ten and passed as dp to AppUtils2.dpToPx,
                    // so a 200 x 120 bitmap passes 20 and 12; filtering is on for smoother
                    // downscaling.
                    val bitmapFinal = Bitmap.createScaledBitmap(bitmap,
                        AppUtils2.dpToPx(bitmap.width/10f,fragment.requireContext()),
                        AppUtils2.dpToPx(bitmap.height/10f,fragment.requireContext()),
                        true)
                    if (isBubble == true)
                    {
                        // Bubble path: inflates marker_icon_layout into a new LinearLayout, fills
                        // in the label and image, then renders the view offscreen into a bitmap.
                        val parentView = LinearLayout(fragment.context)
                        LayoutInflater.from(fragment.context).inflate(R.layout.marker_icon_layout, parentView, true)
                        val markerLabel = parentView.findViewById<TextView>(R.id.marker_text)
                        val markerImage = parentView.findViewById<ImageView>(R.id.marker_icon)
                        // The label is cleared first, so it shows empty text when showLabel is
                        // false or the route is null.
                        markerLabel.text = ""
                        if (showLabel) markerLabel.text = route ?: ""
                        markerImage.setImageBitmap(bitmapFinal)
                        // Rotation, in degrees, is applied to the image view only, so the label
                        // keeps its orientation.
                        if (rotation != null) {
                            markerImage.rotation = rotation.toFloat()
                        }
                        parentView.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                        // UNSPECIFIED specs let the view take its natural wrap-content size;
                        // without measure and layout the size would stay zero, createBitmap would
                        // throw, and the catch below would drop the marker.
                        parentView.measure(
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                        parentView.layout(0, 0, parentView.measuredWidth, parentView.measuredHeight)
                        val myBitmap = Bitmap.createBitmap(parentView.measuredWidth, parentView.measuredHeight,
                            Bitmap.Config.ARGB_8888)
                        val newBitmap = Bitmap.createBitmap(myBitmap.width, myBitmap.height, Bitmap.Config.ARGB_8888)
                        // With useDirectIcon and no label, the offscreen render is skipped and the
                        // scaled bitmap goes through buildStopIcon, the same as the non-bubble
                        // path.
                        if (useDirectIcon && !showLabel) {
                            markerOptions.icon(fragment.buildStopIcon(bitmapFinal))
                        } else {
                            // Draws the laid-out view into myBitmap, then copies it onto
                            // newBitmap, which becomes the marker icon.
                            val canvas = Canvas(myBitmap)
                            canvas.save()

                            //Cambia la ubicación de la imagen desde la esquina
                            canvas.translate(0F, 0F)
                            parentView.draw(canvas)
                            canvas.restore()
                            val newCanvas = Canvas(newBitmap)
                            newCanvas.drawBitmap(myBitmap, 0f, 0f, null)
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(newBitmap)
                            )
                        }
                    }
                    else {
                        markerOptions.icon(fragment.buildStopIcon(bitmapFinal))
                    }
                    // With a null map no marker is added; each added marker is kept in busMarkers
                    // so the fragment holds a reference to it.
                    fragment.googleMap?.addMarker(markerOptions)?.let {
                        fragment.busMarkers.add(it)
                    }
                }
            } catch (ex: Exception) {
                // Any failure while building or adding the marker is printed and recorded in
                // Crashlytics instead of propagating, so only that marker is lost.
                ex.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
        }
    }

}
