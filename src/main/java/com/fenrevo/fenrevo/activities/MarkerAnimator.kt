/*
 * Moves the driver marker along a list of points, one segment per duration milliseconds, eased by
 * an accelerate-decelerate curve. All progress is kept in Refs shared with the creator, so each
 * reposted run continues where the last one stopped. After the last point it wraps back to the
 * first segment, and it stops once the marker is hidden.
 */
package com.fenrevo.fenrevo.activities

import android.os.SystemClock
import android.view.animation.AccelerateDecelerateInterpolator
import app.styles.LatLngInterpolator
import com.google.android.gms.maps.model.LatLng
import kotlin.jvm.internal.Ref

class MarkerAnimator(
    private val elapsed: Ref.LongRef,
    private val startTime: Ref.LongRef,
    private val fraction: Ref.FloatRef,
    private val duration: Float,
    private val interpolated: Ref.FloatRef,
    private val interpolator: AccelerateDecelerateInterpolator,
    private val activity: SearchResultDetailsActivity,
    private val latLngInterpolator: LatLngInterpolator,
    private val from: Ref.ObjectRef<LatLng>,
    private val to: Ref.ObjectRef<LatLng>,
    private val index: Ref.IntRef,
    private val points: ArrayList<LatLng>
) : Runnable {
    override fun run() {
        elapsed.element = SystemClock.uptimeMillis() - startTime.element
        // With duration 1000 and elapsed 250, fraction is 0.25. Fraction can pass 1 on the frame
        // that ends a segment.
        fraction.element = elapsed.element / duration
        interpolated.element = interpolator.getInterpolation(fraction.element)
        activity.getDriverMarker()?.position = latLngInterpolator.interpolate(
            interpolated.element, from.element, to.element
        )
        // At the last point it wraps back to the segment from point 0 to point 1, so at least two
        // points are required.
        if (index.element == points.size - 1) {
            index.element = 0
            from.element = points[0]
            to.element = points[1]
        }
        // Reposts about every 16 ms only while the marker is visible, so hiding the marker ends
        // the loop.
        if (activity.getDriverMarker()?.isVisible == true) {
            activity.handler.postDelayed(this, 16L)
        }
        // The segment is done: restart the clock and advance the index. The repost above only runs
        // later, so the next frame sees this update. When no next point exists, to is kept and the
        // next frame wraps.
        if (fraction.element >= 1.0f) {
            startTime.element = SystemClock.uptimeMillis()
            from.element = points[++index.element]
            if (index.element < points.size - 1) {
                to.element = points[index.element + 1]
            }
        }
    }
}
