package com.fenrevo.fenrevo.objects

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A user report that affects a leg, trip or arrival; [entityTypeId] says what it is about ("stop", ...). */
@Serializable
class ReportAffected(
    @SerialName("report_id") @SerializedName(value = "reportId", alternate = ["report_id"]) var reportId: String? = null,
    @SerialName("entity_type_id") @SerializedName(value = "entityTypeId", alternate = ["entity_type_id"]) var entityTypeId: String? = null,
    @SerialName("entity_id") @SerializedName(value = "entityId", alternate = ["entity_id"]) var entityId: String? = null
) : GsonParcelable(), java.io.Serializable {
    companion object {
        @JvmField val CREATOR = GsonCreator(ReportAffected::class.java)
    }
}
