/*
 * Takes the same steps as the route version: draws the bundle's "polyline" in black and widens the
 * activity's boundsBuilder with every returned point.
 */
package com.fenrevo.fenrevo.activities

import android.os.Bundle
import com.google.android.gms.maps.model.LatLng
import com.fenrevo.fenrevo.R

suspend fun WalkPolylineBoundsCoroutine(activity: SearchResultDetailsActivity, bundle: Bundle) {
    // Both casts throw if the bundle has no "polyline" string or the result is not LatLng points.
    val points = activity.pollDriverSuspend(
        bundle.getString("polyline") as String,
        true,
        activity.resources.getColor(R.color.black),
        true
    ) as Iterable<LatLng>

    for (point in points) {
        activity.boundsBuilder.include(point)
    }
}
