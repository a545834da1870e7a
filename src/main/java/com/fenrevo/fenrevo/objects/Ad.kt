package com.fenrevo.fenrevo.objects

/** An advertiser's ad of a city (`sda/getByCity`), with its map markers. JSON names as fields. */
class Ad(
    var ad_id: Int = 0,
    var ad_type_id: Int = 0,
    var name: String? = null,
    var description: String? = null,
    var color: String? = null,
    var action_uri: String? = null,
    var background_picture_uri: String? = null,
    var marker_icon_uri: String? = null,
    var categories_key: String? = null,
    var subcategories_key: String? = null,
    var isHighlighted: Boolean = false,
    var markers: List<AdMarker>? = null
) : GsonParcelable() {
    companion object {
        @JvmField val CREATOR = GsonCreator(Ad::class.java)
    }
}
