package com.fenrevo.fenrevo.objects

import com.google.gson.annotations.SerializedName

/** A city row of the city picker; [distance] is from the user (0 when unknown). */
class City(
    @SerializedName(value = "cityId", alternate = ["city_id"]) var cityId: Int = 0,
    @SerializedName(value = "cityName", alternate = ["city_name"]) var cityName: String = "",
    var distance: Float = 0f,
    @SerializedName(value = "parImageCity", alternate = ["par_image_city"]) var parImageCity: String? = null
) : GsonParcelable() {
    companion object {
        @JvmField val CREATOR = GsonCreator(City::class.java)
    }
}
