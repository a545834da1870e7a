/*
 * Animates the map camera to the bounds of the pending stops for the active leg. Before that it
 * shrinks the shared padding so it fits inside the view's measured size less its insets. The
 * shrunk padding is written back to the Ref, so later runs start from it.
 */
package com.fenrevo.fenrevo.activities

import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import kotlin.jvm.internal.Ref

class CameraBoundsFitter(
    private val view: View,
    private val padding: IntArray,
    private val cameraPadding: Ref.IntRef,
    private val activity: SearchResultDetailsActivity
) : Runnable {
    override fun run() {
        // Indices 0 and 2 are the horizontal insets; indices 1 and 3 are the vertical ones.
        val usableWidth = view.measuredWidth - padding[0] - padding[2]
        val usableHeight = view.measuredHeight - padding[1] - padding[3]
        // For example, a usable 1000x600 area with padding 320: 320 >= 300, so the padding becomes
        // 600/2-50 = 250; negative results are clamped to 0.
        if (cameraPadding.element >= usableHeight / 2 || cameraPadding.element >= usableWidth / 2) {
            cameraPadding.element = if (usableHeight < usableWidth) {
                (usableHeight / 2) - 50
            } else {
                (usableWidth / 2) - 50
            }
            if (cameraPadding.element < 0) {
                cameraPadding.element = 0
            }
        }
        // Throws if the activity has no bounds builder for activeLegCount.
        val bounds = activity.getPendingStops()[activity.activeLegCount]!!.build()
        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, cameraPadding.element)
        activity.mMap.animateCamera(cameraUpdate, 750, null)
    }
}
