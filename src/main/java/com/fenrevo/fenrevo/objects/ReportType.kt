/*
 * Describes a kind of report a city offers, built either by Gson from camelCase or snake_case keys
 * or from a Firestore document with snake_case fields. The document constructor turns each
 * transport type number into a Long, whatever numeric type Firestore holds. It leaves isSelected
 * at false, because that flag is list selection state. Equality and hashing use id alone.
 */
package com.fenrevo.fenrevo.objects

import com.google.firebase.firestore.DocumentSnapshot
import com.google.gson.annotations.SerializedName

/**
 * A kind of user report a city offers. Equal when the ids are (`indexOf(ReportType(id))`);
 * adapters destructure components 1, 2 and 8.
 */
data class ReportType(
    var id: String? = null,
    var name: String? = null,
    @SerializedName(value = "optionName", alternate = ["option_name"]) var optionName: String? = null,
    @SerializedName(value = "arrayOptions", alternate = ["array_options"]) var arrayOptions: List<String>? = null,
    @SerializedName(value = "itHasDuration", alternate = ["it_has_duration"]) var itHasDuration: Boolean? = null,
    @SerializedName(value = "requiredComment", alternate = ["required_comment"]) var requiredComment: Boolean? = null,
    @SerializedName(value = "selectArrivals", alternate = ["select_arrivals"]) var selectArrivals: Boolean? = null,
    @SerializedName(value = "iconUrl", alternate = ["icon_url"]) var iconUrl: String? = null,
    @SerializedName(value = "sendPush", alternate = ["send_push"]) var sendPush: Boolean? = null,
    @SerializedName(value = "intentAction", alternate = ["intent_action"]) var intentAction: String? = null,
    @SerializedName(value = "arrayTransportationType", alternate = ["array_transportation_type"])
    var arrayTransportationType: List<Long>? = null,
    var isSelected: Boolean = false
) : GsonParcelable() {

    /** From a report type document of the city (Firestore, snake_case fields). */
    @Suppress("UNCHECKED_CAST")
    constructor(doc: DocumentSnapshot) : this(
        doc.id, doc.getString("name"), doc.getString("option_name"), doc.get("array_options") as? List<String>,
        doc.getBoolean("it_has_duration"), doc.getBoolean("required_comment"), doc.getBoolean("select_arrivals"),
        doc.getString("icon_url"), doc.getBoolean("send_push"), doc.getString("intent_action"),
        (doc.get("array_transportation_type") as? List<*>)?.map { (it as Number).toLong() }
    )

    /**
     * Replaces the generated data-class equality, so two report types with the same id but
     * different names are equal, and two null ids are equal too.
     */
    override fun equals(other: Any?): Boolean = other is ReportType && other.id == id

    /**
     * Matches equals by hashing only the id; a null id hashes to 0.
     */
    override fun hashCode(): Int = id?.hashCode() ?: 0

    companion object {
        /**
         * The static CREATOR rebuilds a report type from the Gson JSON written into the Parcel.
         */
        @JvmField val CREATOR = GsonCreator(ReportType::class.java)
    }
}
