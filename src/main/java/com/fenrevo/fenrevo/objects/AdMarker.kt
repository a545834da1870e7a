package com.fenrevo.fenrevo.objects

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/** One place of an [Ad] on the map; [marker] is the map marker drawn for it (not serialised). */
class AdMarker(
    var id: Int = 0,
    var ad_id: Int = 0,
    var name: String? = null,
    var description: String? = null,
    var address: String? = null,
    var position: LatLng? = null,
    var isHidden: Boolean = false,
    var isHighlighted: Boolean = false
) {
    @Transient
    var marker: Marker? = null
}
