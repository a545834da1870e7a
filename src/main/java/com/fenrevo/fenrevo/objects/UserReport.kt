/*
 * Models a user report read by Gson only, with no kotlinx annotations, so each SerializedName
 * accepts the camelCase key or its snake_case alternate, and transportTypeId takes any of three
 * keys. Sorting relies on compareTo, which compares the other report's createdAt against this
 * one's, so lists come out newest first: reports created at 1000 and 2000 sort as 2000, 1000.
 * Equal createdAt values compare as 0, so a stable sort such as Collections.sort keeps their
 * earlier order. Missing statusId, createdAt, lat and lng read as 0.
 */
package com.fenrevo.fenrevo.objects

import com.google.gson.annotations.SerializedName

/** A report a user sent about a stop, route or place (reports endpoints). [createdAt] is epoch ms. */
class UserReport(
    var id: String? = null,
    @SerializedName(value = "reportType", alternate = ["report_type"]) var reportType: String? = null,
    @SerializedName(value = "reportText", alternate = ["report_text"]) var reportText: String? = null,
    @SerializedName(value = "reportPictureUrl", alternate = ["report_picture_url"]) var reportPictureUrl: String? = null,
    @SerializedName(value = "iconUrl", alternate = ["icon_url"]) var iconUrl: String? = null,
    var reason: String? = null,
    @SerializedName(value = "statusId", alternate = ["status_id"]) var statusId: Int = 0,
    @SerializedName(value = "statusName", alternate = ["status_name"]) var statusName: String? = null,
    var duration: String? = null,
    @SerializedName(value = "optionValue", alternate = ["option_value"]) var optionValue: String? = null,
    @SerializedName(value = "userId", alternate = ["user_id"]) var userId: String? = null,
    @SerializedName(value = "userNickname", alternate = ["user_nickname"]) var userNickname: String? = null,
    @SerializedName(value = "userDisplayName", alternate = ["user_display_name"]) var userDisplayName: String? = null,
    @SerializedName(value = "userPhotoUrl", alternate = ["user_photo_url"]) var userPhotoUrl: String? = null,
    var address: String? = null,
    @SerializedName(value = "createdAt", alternate = ["created_at"]) var createdAt: Long = 0,
    var lat: Double = 0.0,
    var lng: Double = 0.0,
    @SerializedName(value = "cityId", alternate = ["city_id"]) var cityId: Int? = null,
    @SerializedName(value = "transportTypeId", alternate = ["transportation_type_id", "transport_type_id"]) var transportTypeId: Int? = null,
    @SerializedName(value = "affectedRoutesJsonArray", alternate = ["affected_routes"])
    var affectedRoutesJsonArray: ArrayList<AffectedRoute>? = ArrayList()
) : GsonParcelable(), Comparable<UserReport> {
    /** Newest first. */
    override fun compareTo(other: UserReport): Int = other.createdAt.compareTo(createdAt)

    companion object {
        // The static CREATOR lets Android rebuild reports from a Parcel through the Gson-based
        // creator.
        @JvmField val CREATOR = GsonCreator(UserReport::class.java)
    }
}
