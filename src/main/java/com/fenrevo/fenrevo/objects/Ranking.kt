/*
 * Holds one user's ranking entry. Gson accepts camelCase or snake_case keys for the photo and
 * level fields, and the entry crosses a Parcel as its Gson JSON through the static CREATOR.
 */
package com.fenrevo.fenrevo.objects

import com.google.gson.annotations.SerializedName

/** One user's place in a city's ranking. */
class Ranking(
    var id: String? = null,
    var nickname: String? = null,
    @SerializedName(value = "photoUrl", alternate = ["photo_url"]) var photoUrl: String? = null,
    @SerializedName(value = "levelName", alternate = ["level_name"]) var levelName: String? = null,
    @SerializedName(value = "levelColor", alternate = ["level_color"]) var levelColor: String? = null,
    var score: Long = 0,
    var podium: Int = 0
) : GsonParcelable() {
    companion object {
        @JvmField val CREATOR = GsonCreator(Ranking::class.java)
    }
}
