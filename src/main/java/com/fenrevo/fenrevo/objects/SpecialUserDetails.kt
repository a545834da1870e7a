package com.fenrevo.fenrevo.objects

import com.google.gson.Gson

/** The public name and picture of a special (institutional) user; toString() is its JSON (Room column). */
class SpecialUserDetails(
    var name: String? = null,
    var pictureUri: String? = null
) : GsonParcelable() {
    override fun toString(): String = Gson().toJson(this)

    companion object {
        @JvmField val CREATOR = GsonCreator(SpecialUserDetails::class.java)
    }
}
