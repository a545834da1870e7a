/*
 * Holds a city's whole configuration as Gson reads it: identity and country, the feature switches
 * in Conf, the map bounds and markers in MapConf, and the lists of transport and card types. Each
 * class has a default for every parameter, so Kotlin gives it a no-arg constructor. A JSON object
 * that lacks a key then keeps the default: false switches, zero coordinates and zoom, empty lists,
 * and non-null conf and mapConf. realtimeHubEnabled is the only nullable Boolean switch, so an
 * absent key leaves it null, not false. Each name is written in camelCase and also read from its
 * snake_case form, so server JSON and JSON written back by Gson both parse.
 */
package com.fenrevo.fenrevo.objects

import com.google.gson.annotations.SerializedName

/**
 * A city's configuration from `cities/getConfig` (also kept as JSON in the prefs).
 * [cityId] must stay a plain field of that name: LegBundleHelper reads it by reflection.
 */
class ConfigCiudad(
    @SerializedName(value = "cityId", alternate = ["city_id"]) var cityId: Int = 0,
    @SerializedName(value = "cityName", alternate = ["city_name"]) var cityName: String? = null,
    var country: Country? = null,
    var conf: Conf = Conf(),
    @SerializedName(value = "mapConf", alternate = ["map_conf"]) var mapConf: MapConf = MapConf(),
    @SerializedName(value = "transportTypes", alternate = ["transport_types"])
    var transportTypes: ArrayList<TransportType> = ArrayList(),
    @SerializedName(value = "cardTypes", alternate = ["card_types"]) var cardTypes: ArrayList<CardType> = ArrayList()
) : GsonParcelable() {

    /** Feature switches of the city. */
    class Conf(
        @SerializedName(value = "realtimeHubEnabled", alternate = ["realtime_hub_enabled"]) var realtimeHubEnabled: Boolean? = null,
        @SerializedName(value = "realtimeArrivalsEnabled", alternate = ["realtime_arrivals_enabled"]) var realtimeArrivalsEnabled: Boolean = false,
        @SerializedName(value = "bikeNetworks", alternate = ["bike_networks"]) var bikeNetworks: String? = null,
        @SerializedName(value = "bikeIcon", alternate = ["bike_icon"]) var bikeIcon: String? = null,
        @SerializedName(value = "bikeFlatIcon", alternate = ["bike_flat_icon"]) var bikeFlatIcon: String? = null,
        @SerializedName(value = "bikePackageName", alternate = ["bike_package_name"]) var bikePackageName: String? = null,
        @SerializedName(value = "marketplaceEnabled", alternate = ["marketplace_enabled"]) var marketplaceEnabled: Boolean = false,
        @SerializedName(value = "streetViewEnabled", alternate = ["street_view_enabled"]) var streetViewEnabled: Boolean = false,
        @SerializedName(value = "stopPicturesEnabled", alternate = ["stop_pictures_enabled"]) var stopPicturesEnabled: Boolean = false
    )

    /** Map bounds, centre, zoom and the default origin/destination marker points. */
    class MapConf(
        @SerializedName(value = "mapCenterLat", alternate = ["map_center_lat"]) var mapCenterLat: Double = 0.0,
        @SerializedName(value = "mapCenterLng", alternate = ["map_center_lng"]) var mapCenterLng: Double = 0.0,
        @SerializedName(value = "mapNortheastLat", alternate = ["map_northeast_lat"]) var mapNortheastLat: Double = 0.0,
        @SerializedName(value = "mapNortheastLng", alternate = ["map_northeast_lng"]) var mapNortheastLng: Double = 0.0,
        @SerializedName(value = "mapSouthwestLat", alternate = ["map_southwest_lat"]) var mapSouthwestLat: Double = 0.0,
        @SerializedName(value = "mapSouthwestLng", alternate = ["map_southwest_lng"]) var mapSouthwestLng: Double = 0.0,
        @SerializedName(value = "mapZoomLevel", alternate = ["map_zoom_level"]) var mapZoomLevel: Int = 0,
        @SerializedName(value = "originMarkerLat", alternate = ["origin_marker_lat"]) var originMarkerLat: Double = 0.0,
        @SerializedName(value = "originMarkerLng", alternate = ["origin_marker_lng"]) var originMarkerLng: Double = 0.0,
        @SerializedName(value = "destinationMarkerLat", alternate = ["destination_marker_lat"]) var destinationMarkerLat: Double = 0.0,
        @SerializedName(value = "destinationMarkerLng", alternate = ["destination_marker_lng"]) var destinationMarkerLng: Double = 0.0
    )

    companion object {
        @JvmField val CREATOR = GsonCreator(ConfigCiudad::class.java)
    }
}
