package app.styles

import com.google.android.gms.maps.model.LatLng

/** How a moving marker's position is placed between two points at a fraction of the way (MarkerAnimator). */
interface LatLngInterpolator {
    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng
}
